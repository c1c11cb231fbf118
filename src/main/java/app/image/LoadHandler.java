package app.image;

/**
 * An item a page view draws once its image has loaded.
 */
public interface LoadHandler {
}
