package app.filter;

import app.image.ImageResult;

/**
 * A document made of items (a message and its attachments) whose pages can be loaded for a
 * request.
 */
public interface DocumentItemSource {

	ImageResult loadImage(FilterRequest request) throws Exception;
}
