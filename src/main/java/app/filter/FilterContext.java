/*
 * Declares what a document filter offers on top of FilterCore and DocumentWriter. It covers
 * opening a document from a BinaryReader, decoding and post-processing images into ImageResult and
 * ImageCanvas, and reading dimensions and annotations. It also covers text search, page counts,
 * cancellation and named revisions. Most methods take a docId, and some also take a clientId,
 * alongside the data they work on, and the decoding and reading methods declare Exception.
 */
package app.filter;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import app.document.DocumentWriter;
import app.document.ViewerConfig;
import ji.document.datasource.DocumentSource;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import ji.v1event.StatusListener2;

public interface FilterContext extends FilterCore, DocumentWriter {
	
	ImageResult decode(FilterRequest request, boolean resetReferences) throws Exception;
	
	ImageCanvas postProcess(ImageCanvas decodedImage, FilterRequest request, boolean save) throws Exception;

	int[] readDimensions(BinaryReader source, ImageResult bufList, String docId) throws Exception;

	void releaseImage(ImageResult bufList);

	void setOutputFormat(ImageResult bufList, String outputFormat);
	
	boolean canConvert();
	
	void attachDecoder(ImageResult bufList, FilterContext2 decoder);
		
	AnnotationList readAnnotations(BinaryReader source, AnnotationList annotPool, ImageResult bufList, StatusListener2 l, AnnotationContext annotFilter, String docId, int clientId, boolean saveAnnots, int basePage) throws Exception;

	void setMode(String newMode);

	boolean isReady();

	boolean isComplete();

	String getFormatName();

	boolean isMultiPage();

	boolean supportsSearch();

	boolean supportsTextSelection();

	boolean isEncrypted();

	void search(SearchNode clue, FilterContext2 decoder, SearchListener listener, ImageResult bufList, String docId, int clientId) throws Exception;

	int getPageCount();

	void setPageCount(int arg0);

	boolean isCancelled();

	void setCancelled(boolean arg0);
	
	boolean hasOption(String optName);

	/**
	 * Unlike the other document-reading methods, openDocument declares no checked exception and
	 * reports its outcome through an int result.
	 */
	int openDocument(BinaryReader source, String jobReference, String sessionReference, FilterContext2 info, boolean secure, String docId, DocumentSource segment, StatusListener2 l, boolean isNewDoc);

	/**
	 * Revisions are addressed by a string throughout; getRevision and getRevisionCount take no
	 * argument.
	 */
	boolean hasRevision(String revision);
	
	String getRevisionName(String revision);

	boolean isRevisionLoaded(String revision);
	
	String getRevision();

	boolean selectRevision(String revision);

	void mergeResults(ImageResult bufList, ImageResult cpgBufList);

	boolean isLoaded();

	String getDescription();

	String getVersion();

	boolean removeRevision(String revision);

	int getRevisionCount();
	
	boolean hasText();	
	
	String getCharacterName(int charData);
	
	ViewerConfig.Option[] getOptions();
	
	FilterCapabilities getCapabilities();
}
