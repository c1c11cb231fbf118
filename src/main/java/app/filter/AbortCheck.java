package app.filter;

import app.image.ImageResult;

/**
 * Tells a long rendering loop whether the page it renders has been given up.
 */
public interface AbortCheck {

	boolean isAborted(ImageResult result, String logId);
}
