package app.filter;

import java.io.OutputStream;

import app.document.ImageRef;
import app.document.ViewerConfig;
import app.image.ImageResult;

/**
 * A filter for messages: it accepts its MIME type, opens the message for a request, reports the
 * message's identity and file name, lays out pages at a default width, and writes attachments.
 */
public interface ImageFilter {

	boolean acceptsFormat(String mimeType);

	String getTitle3();

	int getTypeCode();

	ImageResult renderPage(FilterRequest request) throws Exception;

	int getDefaultWidth();

	void setDefaultWidth(int width);

	boolean isShrinkToFit();

	void setShrinkToFit(boolean shrink);

	boolean isSeparateFiles();

	String getMessageId();

	void writeAttachment(ImageRef image, OutputStream output) throws Exception;

	String getFileName();

	String getDisplayName(String logName);

	ViewerConfig.Option[] getAnnotationTypes();
}
