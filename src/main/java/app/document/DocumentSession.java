/*
 * Declares the operations a document session offers its callers: loading and opening files,
 * paging, zoom and title, creating and counting annotations, saving page images, undo, commit and
 * revision queries, and registering StatusListener2 listeners. Only signatures are declared, so
 * behaviour and call order depend on the implementing class.
 */
package app.document;

import java.io.File;
import java.util.Properties;

import app.annotate.BaseAnnotation;
import ji.conversation.control.ConversionException;
import app.filter.FilterContext;
import ji.filter.output.jiImageSaveFailedException;
import app.image.ImageResult;
import app.util.MultiValueMap2;
import ji.v1event.BurnerListener;
import ji.v1event.StatusListener2;
import ji.v1event.ViewEvent;

public interface DocumentSession
{
	void applyConfig(ViewerConfig.BooleanOption key, boolean value);

	boolean isSaved();

	boolean acceptsEvent(ViewEvent evt);

	void refresh();

	void goToPage(int page);

	void setTitle(String title);

	void setZoom(double multiplier);

	void setDirty(boolean isDirty);

	void setLocked(boolean isLocked);

	void setFileName(String tempFileName);

	/**
	 * Declares checked jiImageSaveFailedException and ConversionException, so every caller must
	 * catch or rethrow them. The result is a String.
	 */
	String saveImage(int currentPage, File file, BurnerListener burnerListener, String callId, int outFmt,
			int compressionLevel, int bitDepth, Properties p, long start, String zipEntryName, boolean isTransform,
			boolean isProgress, boolean isRenderingToPDF) throws jiImageSaveFailedException, ConversionException;

	ViewerConfig getDocumentConfig();

	void addAnnotation(BaseAnnotation al);

	ImageResult getPageImage();

	void openFile(String fileName, int currentPage) throws Exception;

	void runCommand(Object[] consumer, int currentPage) throws Exception;

	FilterContext getFilter();

	int countAnnotations(boolean burnt);

	void addListener(StatusListener2 listener);

	void removeListener(StatusListener2 listener);

	boolean loadDocument(String title, Properties properties) throws Exception;

	void clearState();

	void flush();

	void repaintAll();

	/**
	 * The qualified name is ji.annotate.api.AnnotationList, not the app.annotate.AnnotationList
	 * that other classes in this package import.
	 */
	ji.annotate.api.AnnotationList createAnnotations(String type, int page, StatusListener2 listener)
			throws Exception;

	String getPath();

	void deletePage(int page) throws Exception;

	void undo();

	int getRevision();

	long getLastModified();

	void commit();

	void setAnnotationVisible(int page, boolean burnt);

	boolean isPageLocked(int pgIndex);

	void setPrintOptions(MultiValueMap2 printOptions);
}
