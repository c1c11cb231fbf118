package app.image;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A place an image is written to, in the format it asks for.
 */
public interface ImageBlock {

	/** The formats an image block can take. */
	enum ImageFormat {
		PNG, JPEG
	}

	OutputStream openStream(ImageFormat format) throws IOException;
}
