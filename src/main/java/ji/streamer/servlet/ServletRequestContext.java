package ji.streamer.servlet;

import app.document.PageCountProvider;
import ji.streamer.cache.CachedPages;
import ji.streamer.cache.DocumentCache;
import ji.streamer.client.ClientSession;
import ji.v1event.PageCountEvent;
import ji.v1event.DocumentChangeListener;

/**
 * The document a job works on: its id (the document URL), its name, and its cached copy when the
 * client's session already holds one. It is told of changes to the document while it renders.
 */
public class ServletRequestContext implements PageCountProvider, DocumentChangeListener
{
	private final WorkerServlet servlet;
	private final ServletSession session;
	private final ClientSession client;

	public ServletRequestContext(WorkerServlet servlet, ServletSession session, ClientSession client)
	{
		this.servlet = servlet;
		this.session = session;
		this.client = client;
	}

	public String getDocumentId()
	{
		return session.getDocumentId();
	}

	/**
	 * The key the document is cached under: its id.
	 */
	public String getDocumentKey()
	{
		return getDocumentId();
	}

	/**
	 * The name of the document: the last part of its URL or path.
	 */
	public String getSourceName()
	{
		String id = getDocumentId();
		if (id == null) {
			return null;
		}
		int end = id.indexOf('?');
		String path = end < 0 ? id : id.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public java.util.Map<String, String> getSplitParameters()
	{
		return session.getParameters();
	}

	/**
	 * The copy of the document cached for the client, or null.
	 */
	public CachedPages getCachedPages()
	{
		String id = getDocumentId();
		Object cached = id == null ? null : client.getDocument(id);
		return cached instanceof CachedPages ? (CachedPages) cached : null;
	}

	public DocumentCache getDocumentCache()
	{
		return getCachedPages();
	}

	/**
	 * The pages the job asks for reach this far.
	 */
	@Override
	public int getNumPages()
	{
		return session.getPrintSettings().getPages().length;
	}

	@Override
	public void documentChanged(PageCountEvent event)
	{
		servlet.log("Document " + getDocumentId() + " changed: " + event);
	}
}
