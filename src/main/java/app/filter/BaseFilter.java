package app.filter;

import java.io.IOException;
import java.io.OutputStream;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import app.document.ImageRef;
import app.document.ViewerConfig;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.net.DataSourceLoader;
import ji.document.datasource.DocumentSource;
import ji.v1event.StatusListener2;

/**
 * Common base of the format filters. It keeps the id the filter logs and reads its settings
 * under, and the page count and cancel state, and it answers the parts of the filter contract
 * that a format has nothing to say about. A filter supplies the open step, the header step
 * (decode of a single request) and the pixel step (postProcess of a decoded canvas).
 */
public abstract class BaseFilter implements Filter, AbortCheck {

	/** The id (parent id) the filter logs and reads its settings under. */
	protected String sourceName;

	/** Set while the filter fills the pixels of a page. */
	protected volatile boolean running = false;

	private int pageCount = 0;
	private volatile boolean cancelled = false;

	/**
	 * Builds the header of the requested page. The id is taken from the request's context when
	 * the filter was created without one. The result is attached to the request and knows its
	 * filter.
	 */
	@Override
	public ImageResult decode(FilterRequest request, boolean resetReferences) throws Exception {
		if (sourceName == null && request.context != null)
			sourceName = request.context.getParentId();
		ImageResult result = decode(request);
		if (result != null) {
			request.output = result;
			result.filterContext = this;
		}
		return result;
	}

	/** Opens the requested page and returns its header, or null when there is none. */
	protected abstract ImageResult decode(FilterRequest request) throws Exception;

	/** The filter's description. */
	@Override
	public String getTitle() {
		return getDescription();
	}

	@Override
	public Filter getFilter() {
		return this;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public ImageCanvas postProcess(ImageCanvas decodedImage, FilterRequest request, boolean save) throws Exception {
		return postProcess(decodedImage, request);
	}

	/** Fills the pixels of the page in request.output into the canvas and returns the canvas. */
	public abstract ImageCanvas postProcess(ImageCanvas decodedImage, FilterRequest request) throws Exception;

	/**
	 * Throws when there is no page header to render into.
	 */
	protected void checkImage(ImageResult result, String logId) throws Exception {
		if (result == null)
			throw new IllegalStateException("No page header to render (" + logId + ")");
	}

	/**
	 * Whether rendering of the page has to stop: there is no header any more or the filter was
	 * cancelled.
	 */
	@Override
	public boolean isAborted(ImageResult result, String logId) {
		return result == null || cancelled;
	}

	@Override
	public int[] readDimensions(BinaryReader source, ImageResult bufList, String docId) throws Exception {
		return null;
	}

	/** Marks the page as no longer loaded. */
	@Override
	public void releaseImage(ImageResult bufList) {
		if (bufList != null)
			bufList.loaded = false;
	}

	@Override
	public void setOutputFormat(ImageResult bufList, String outputFormat) {
	}

	@Override
	public boolean canConvert() {
		return false;
	}

	@Override
	public void attachDecoder(ImageResult bufList, FilterContext2 decoder) {
	}

	@Override
	public AnnotationList readAnnotations(BinaryReader source, AnnotationList annotPool, ImageResult bufList, StatusListener2 l,
			AnnotationContext annotFilter, String docId, int clientId, boolean saveAnnots, int basePage) throws Exception {
		return annotPool;
	}

	@Override
	public void setMode(String newMode) {
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public String getFormatName() {
		return getClass().getSimpleName();
	}

	@Override
	public boolean isMultiPage() {
		return pageCount > 1;
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public boolean supportsTextSelection() {
		return false;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}

	@Override
	public void search(SearchNode clue, FilterContext2 decoder, SearchListener listener, ImageResult bufList, String docId,
			int clientId) throws Exception {
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public void setPageCount(int count) {
		pageCount = count;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	@Override
	public boolean hasOption(String optName) {
		return false;
	}

	@Override
	public abstract int openDocument(BinaryReader source, String jobReference, String sessionReference, FilterContext2 info,
			boolean secure, String docId, DocumentSource segment, StatusListener2 l, boolean isNewDoc);

	@Override
	public boolean hasRevision(String revision) {
		return false;
	}

	@Override
	public String getRevisionName(String revision) {
		return null;
	}

	@Override
	public boolean isRevisionLoaded(String revision) {
		return false;
	}

	@Override
	public String getRevision() {
		return null;
	}

	@Override
	public boolean selectRevision(String revision) {
		return false;
	}

	@Override
	public void mergeResults(ImageResult bufList, ImageResult cpgBufList) {
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public String getDescription() {
		return getFormatName();
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public boolean removeRevision(String revision) {
		return false;
	}

	@Override
	public int getRevisionCount() {
		return 0;
	}

	@Override
	public boolean hasText() {
		return false;
	}

	@Override
	public String getCharacterName(int charData) {
		return null;
	}

	@Override
	public ViewerConfig.Option[] getOptions() {
		return null;
	}

	@Override
	public FilterCapabilities getCapabilities() {
		return null;
	}

	@Override
	public boolean canProcess(ImageResult image, String logSource) {
		return true;
	}

	@Override
	public boolean isStreamable() {
		return false;
	}

	@Override
	public ImageRef[] getItems() throws Exception {
		return new ImageRef[0];
	}

	@Override
	public ImageRef[] getAlternates() throws Exception {
		return new ImageRef[0];
	}

	/** A filter that can write its document out overrides this. */
	@Override
	public void writeDocument(ImageRef ds, OutputStream os, DataSourceLoader dsl) throws Exception {
		throw new UnsupportedOperationException(getFormatName() + " cannot write documents");
	}

	/** Whether the filter reads documents of the given MIME type. */
	public boolean supportsMimeType(String mimeType) {
		return false;
	}

	/** Whether the filter may be used from several threads at once. */
	public boolean isThreadSafe() {
		return false;
	}

	/** Whether decoded pages of this filter may be kept in the page cache. */
	protected boolean allowsCaching() {
		return true;
	}

	/** Whether the given page was laid out again since it was last read. */
	public boolean hasPage(int pageNumber) {
		return false;
	}

	/**
	 * Writes the document, or one page of it, in the named output format. A filter that can
	 * convert overrides this.
	 */
	public void convertTo(OutputStream stream, int page, String format) throws IOException {
		throw new IOException(getFormatName() + " cannot convert to " + format);
	}
}
