package app.image;

/**
 * The pixel size of a page image, as annotations and filters read it.
 */
public interface ImageHeader {

	int getWidth();

	int getHeight();
}
