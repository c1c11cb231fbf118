package ji.streamer.splitter;

import java.util.Map;

import app.annotate.AnnotationList;
import app.document.Document2;
import app.util.AppEnvironment;
import ji.net.multipart.MimeTypes;
import ji.streamer.cache.CachedPages;
import ji.streamer.cache.DocumentCache;
import ji.streamer.servlet.ServletRequestContext;
import ji.streamer.servlet.WorkerServlet;
import ji.toolkit.ViewerToolkit;

/**
 * Prepares the document of one job: fetches it into the cache (unless the request brings a cached
 * copy), opens it in a viewer toolkit (a Document2 without a window; it has no licence information
 * of its own) and holds what the job adds to it: request data (annotations), the page to show and
 * the display options. The servlet keeps one as a template and makes one per job with
 * createSplitter.
 */
public class DocumentSplitter
{
	private final WorkerServlet servlet;
	private final SplitRequest request;
	private DocumentCache document;
	private String sourceName;
	private ViewerToolkit toolkit;
	private Document2 viewer;
	private String requestData;
	private String requestDataType;
	private String requestDataEncoding;
	private boolean pageOptionSet;
	private int page;
	private Map<String, String> displayOptions;

	public DocumentSplitter(WorkerServlet servlet, SplitRequest request)
	{
		this.servlet = servlet;
		this.request = request;
		this.document = request == null ? null : request.getCache();
	}

	/**
	 * Loads the job's document (the cached copy, or one fetched for the context's document id)
	 * into a viewer toolkit, opened at its first page. Later calls (without a context) return the
	 * toolkit made first.
	 */
	public Object load(ServletRequestContext context, boolean reload, Object viewerOptions, String clientInfo)
			throws Exception
	{
		if (context != null) {
			sourceName = context.getSourceName();
		}
		if (toolkit == null || reload) {
			if (document == null || reload) {
				if (context == null || context.getDocumentId() == null) {
					throw new SplitterException("Document source not specified");
				}
				document = servlet.createCachedPages(context.getDocumentId());
			}
			String name = request == null ? servlet.getSessionName() : request.getJobKey();
			// the decoders find the job's environment by its name, as a server render session registers it
			AppEnvironment.getOrCreate(name, false, false, true, false, null, null, null);
			viewer = new Document2(name, null);
			viewer.open(((CachedPages) document).getDocumentSource(), MimeTypes.getMimeTypeForName(sourceName), 1);
			toolkit = new ViewerToolkit(viewer);
		}
		return toolkit;
	}

	/**
	 * Takes the job's request data (annotations) in the given type and encoding: the annotations of
	 * the toolkit's document, which print with its pages.
	 */
	public void loadRequestData(String data, String type, String encoding) throws Exception
	{
		setRequestData(data, type, false);
		requestDataEncoding = encoding;
		AnnotationList annotations = viewer.viewer.parseAnnotationText(data, viewer, viewer, viewer.getSaveKey());
		if (annotations != null) {
			viewer.getAnnotations().addAnnotations(annotations, viewer);
		}
	}

	public void setRequestData(String data, String type, boolean encoded)
	{
		requestData = data;
		requestDataType = type;
		requestDataEncoding = null;
	}

	/**
	 * Limits the document to one page (set) or shows all.
	 */
	public void setPageOption(boolean set, int page)
	{
		pageOptionSet = set;
		this.page = page;
	}

	public void setDisplayOptions(Map<String, String> options)
	{
		displayOptions = options;
	}
}
