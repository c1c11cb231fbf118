package app.filter;

import app.image.ImageResult;

/**
 * The least a format filter answers before the document is opened: whether it can process a
 * given page image and whether it can read its source as a stream.
 */
public interface FilterCore {

	boolean canProcess(ImageResult image, String logSource);

	boolean isStreamable();
}
