package ji.res;

import java.awt.image.BufferedImage;

/**
 * Told by ImageFetcher when a queued image is ready; the requester is the value the request was
 * queued with (for example the state of the button the image is for).
 */
public interface ImageCallback<S> {
	public void onImageLoaded(final S pRequester, final BufferedImage pBufferedImage);
}
