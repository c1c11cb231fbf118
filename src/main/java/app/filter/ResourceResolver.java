package app.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the resources (images, style sheets) that rendered content refers to by name.
 */
public interface ResourceResolver {

	/** Opens the named resource; throws or returns null when it cannot be found. */
	InputStream open(String name) throws IOException;

	/**
	 * What the resolver knows about a URI or name: the URI to use for it, or the content type the
	 * last fetch of that URL reported; null when nothing is known.
	 */
	String resolveUri(String uri);

	/** The local file path of the named resource, or null. */
	String getResourcePath(String name);
}
