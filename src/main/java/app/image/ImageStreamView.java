package app.image;

import ji.document.datasource.DocumentSource;

/**
 * A page as the printing view loads it: the page's fields plus the stream name and source to read
 * it from.
 */
public class ImageStreamView extends ImageResult {

	public String stream;
	public DocumentSource streamInfo;
}
