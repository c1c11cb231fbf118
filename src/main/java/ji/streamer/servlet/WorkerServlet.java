package ji.streamer.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.document.ViewerConfig;
import app.document.ViewerSettings;
import app.io.ProductInfo;
import app.net.NetException;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import ji.logging.jiLogger;
import ji.server.util.ServerException;
import ji.streamer.cache.CachedPages;
import ji.streamer.cache.DocumentCache;
import ji.streamer.client.ClientSession;
import ji.streamer.splitter.DocumentSplitter;
import ji.streamer.splitter.SplitRequest;
import ji.streamer.splitter.SplitterException;
import valritor.io.LicenseCheck;
import valritor.logging.jiLogWriter;

/**
 * A servlet that runs long jobs for the viewer and answers the polling protocol of
 * PollingWorkerClient: <code>sub_op=start</code> (POST, the job's options as parameters and its
 * data as the body) creates a job, keeps its handle in the client's HTTP session and answers with
 * the job's status; <code>sub_op=status&amp;workerid=&lt;id&gt;</code> answers the status again;
 * <code>sub_op=result&amp;workerid=&lt;id&gt;</code> sends the result. Status answers are the
 * subclass's workstatus XML; errors also carry an X-Error header. A job is only started while the
 * product is licensed (LicenseCheck); otherwise start answers with an error naming
 * getServerLicenseName().
 */
public abstract class WorkerServlet extends jiServerModuleServlet implements jiLogger, jiLogWriter
{
	private static final long serialVersionUID = 1L;

	/** The steps of a job that status messages are chosen for. */
	public enum MessageType
	{
		STARTING, QUEUED, PROCESSING, PAGE_PROGRESS, COMPLETE, ERROR
	}

	/** The handle of a job: its id is the workerid of the protocol. */
	public interface JobKey
	{
		long getId();
	}

	/** The store of job results; made by getCache. */
	protected DocumentCache cache;
	/** The template splitter, set at initialisation. */
	protected Object splitter;
	private int maxWorkers = 1;
	private int documentCount;

	// --- what a subclass supplies

	protected abstract String getServerLicenseName();

	protected abstract JobKey createJob(String handlerId, ServletRequestContext resource, AnnotationItem item,
			WorkerServlet servlet);

	protected abstract WorkerTask getJobResult(JobKey job);

	protected abstract void writeStatusByCode(JobKey job, HttpServletRequest request, HttpServletResponse response,
			AnnotationItem item) throws IOException;

	protected abstract void writeErrorStatus(JobKey job, String message, HttpServletResponse response)
			throws IOException;

	protected abstract InputStream openResultStream(JobKey job) throws IOException;

	protected abstract String getResultFileName(JobKey job);

	protected abstract String getContentType(JobKey job);

	// --- initialisation and settings

	@Override
	public boolean initSubParameters(ServletConfig config) throws ServerException, ServletException
	{
		boolean result = super.initSubParameters(config);
		splitter = new DocumentSplitter(this, null);
		return result;
	}

	/**
	 * The most jobs the servlet runs at once; the job classes queue the rest.
	 */
	public void setMaxWorkers(int maxWorkers)
	{
		this.maxWorkers = maxWorkers;
	}

	/**
	 * The name of the servlet's settings; jobs log under it.
	 */
	public String getSessionName()
	{
		return getSettings();
	}

	public String getServerSettings()
	{
		return getSettings();
	}

	/**
	 * The viewer settings the documents of a job are loaded with: the servlet's.
	 */
	public ViewerSettings getViewerOptions(ServletSession options)
	{
		return ViewerConfig.find(getSettings());
	}

	/**
	 * The licence a job's documents are rendered under. The servlet holds none, so none is given.
	 */
	public ProductInfo createStreamSettings(ServletSession options)
	{
		return null;
	}

	/**
	 * Jobs render pages themselves (PrintTask) when the init parameter usePrintTask is true;
	 * otherwise they print through the viewer toolkit.
	 */
	public boolean usePrintTask()
	{
		return Boolean.parseBoolean(getInitParameter("usePrintTask"));
	}

	// --- caches and splitters

	/**
	 * A result store in the work directory, in a folder of the given name.
	 */
	protected DocumentCache createCache(String name) throws IOException
	{
		return new DocumentCache(new File(getWorkDirectory(), name));
	}

	public DocumentCache getCache() throws IOException
	{
		if (cache == null) {
			cache = createCache(getServletName());
		}
		return cache;
	}

	public DocumentCache getDocumentCache() throws IOException
	{
		return getCache();
	}

	public DocumentCache loadDocumentCache(String documentKey) throws IOException, SplitterException
	{
		return createCachedPages(documentKey);
	}

	/**
	 * Fetches a document (its id is its URL) into the work directory.
	 */
	public CachedPages createCachedPages(String documentId) throws IOException, SplitterException
	{
		if (documentId == null) {
			throw new SplitterException("Document source not specified");
		}
		int n;
		synchronized (this) {
			n = ++documentCount;
		}
		URL url = new URL(documentId);
		String path = url.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		File dir = new File(getWorkDirectory(), "documents");
		dir.mkdirs();
		File file = new File(dir, n + "_" + (name.length() == 0 ? "document" : name));
		InputStream in = url.openStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		List<DocumentSource> sources = new ArrayList<DocumentSource>();
		sources.add(new FileSource(file));
		List<String> names = new ArrayList<String>();
		names.add(name);
		return new CachedPages(dir, sources, names);
	}

	public Object getSplitter()
	{
		return splitter;
	}

	/**
	 * A splitter for one job.
	 */
	public Object createSplitter(SplitRequest request, Object template)
	{
		return new DocumentSplitter(this, request);
	}

	public void releaseSplitter(Object splitter)
	{
	}

	// --- the protocol

	@Override
	protected void handleOperation(HttpServletRequest request, HttpServletResponse response, ClientSession session)
			throws NetException, ServletException, SplitterException, IOException, ServerException
	{
		if (!handleRequest(request, response, new ServletSession(request, this))) {
			super.handleOperation(request, response, session);
		}
	}

	protected boolean handleRequest(HttpServletRequest request, HttpServletResponse response, AnnotationItem item)
			throws ServletException, IOException
	{
		return handleItemRequest(request, response, (RequestItem) item, false);
	}

	/**
	 * Serves start, status and result. With wait set, start answers only once the job has ended.
	 * Returns false for any other sub_op.
	 */
	protected boolean handleItemRequest(HttpServletRequest request, HttpServletResponse response, RequestItem item,
			boolean wait) throws ServletException, IOException
	{
		String op = item.getParameter("sub_op");
		ClientSession client = ClientSession.get(request);
		if ("start".equals(op)) {
			if (LicenseCheck.isUnlicensed()) {
				writeErrorStatus(null, getServerLicenseName() + ": no licence", response);
				return true;
			}
			ServletSession options = (ServletSession) item;
			JobKey job = createJob(item.getParameter("X-CId"), new ServletRequestContext(this, options, client), item, this);
			client.put(jobAttribute(job.getId()), job);
			while (wait && getJobResult(job) != null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
			writeStatusByCode(job, request, response, item);
			return true;
		}
		if ("status".equals(op) || "result".equals(op)) {
			JobKey job = findJob(client, item.getParameter("workerid"));
			if (job == null) {
				writeErrorStatus(null, "Unknown job: " + item.getParameter("workerid"), response);
			} else if ("status".equals(op)) {
				writeStatusByCode(job, request, response, item);
			} else {
				writeResult(job, response);
			}
			return true;
		}
		return false;
	}

	/**
	 * The URL the result of a job is fetched from: this servlet with sub_op=result.
	 */
	protected String buildResultUrl(JobKey job, AnnotationItem item, String prefix)
	{
		String base = ((RequestItem) item).getRequestUrl();
		return base + "?sub_op=result&workerid=" + job.getId() + "&name=" + prefix;
	}

	private void writeResult(JobKey job, HttpServletResponse response) throws IOException
	{
		InputStream in = openResultStream(job);
		try {
			response.setContentType(getContentType(job));
			response.setHeader("Content-Disposition", "inline; filename=\"" + getResultFileName(job) + "\"");
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	private static String jobAttribute(long id)
	{
		return "workerjob_" + id;
	}

	private static JobKey findJob(ClientSession client, String workerId)
	{
		try {
			Object job = client.get(jobAttribute(Long.parseLong(workerId)));
			return job instanceof JobKey ? (JobKey) job : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// --- logging (GenericServlet.log serves jiLogger, logStackTrace comes from the root servlet)

	@Override
	public boolean createFormattedMessage()
	{
		return false;
	}

	@Override
	public void logText(String text)
	{
		log(text);
	}
}
