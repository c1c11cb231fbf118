package ji.streamer.client;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The server side of one viewer client: its HTTP session, which holds the client's jobs (as
 * session attributes, so they are released with the session) and the documents cached for it.
 */
public class ClientSession
{
	private static final String ATTRIBUTE = ClientSession.class.getName();

	private final HttpSession session;
	private final Map<String, Object> documents = new HashMap<String, Object>();

	private ClientSession(HttpSession session)
	{
		this.session = session;
	}

	/**
	 * The client session of the request, made with its HTTP session on first use.
	 */
	public static ClientSession get(HttpServletRequest request)
	{
		HttpSession session = request.getSession(true);
		synchronized (session) {
			ClientSession client = (ClientSession) session.getAttribute(ATTRIBUTE);
			if (client == null) {
				client = new ClientSession(session);
				session.setAttribute(ATTRIBUTE, client);
			}
			return client;
		}
	}

	public HttpSession getSession()
	{
		return session;
	}

	/**
	 * Stores a value (such as a job handle) in the HTTP session; a value that is a
	 * HttpSessionBindingListener is told when the session drops it.
	 */
	public void put(String key, Object value)
	{
		session.setAttribute(key, value);
	}

	public Object get(String key)
	{
		return session.getAttribute(key);
	}

	public void remove(String key)
	{
		session.removeAttribute(key);
	}

	/**
	 * A document cached for this client under its id, or null.
	 */
	public synchronized Object getDocument(String documentId)
	{
		return documents.get(documentId);
	}

	public synchronized void putDocument(String documentId, Object document)
	{
		documents.put(documentId, document);
	}
}
