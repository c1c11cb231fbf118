package app.image;

/**
 * Where a page view takes its images from.
 */
public interface ImageSource {
}
