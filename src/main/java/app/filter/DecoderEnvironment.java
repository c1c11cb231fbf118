package app.filter;

import ji.annotate.api.RegionFactory;
import app.conversation.Settings;
import ji.logging.jiLogger;

/**
 * What a rendering engine may ask of the filter that hosts it: a logger, the cached file of the
 * document, the viewer's image decoder, a factory for annotations, settings, child decoders for
 * embedded content, and resolvers for the resources the content refers to.
 */
public interface DecoderEnvironment {

	jiLogger getLogger();

	PageRenderer loadChildDecoder(String base);

	String getFileName();

	ImageDecoder getDecoder();

	RegionFactory getRegionFactory();

	Settings getSettings();

	/** Lets go of the viewer's image decoder. */
	void releaseDecoder();

	/** The resolver for resources of the given type or base location. */
	ResourceResolver getResolver(String fileType);
}
