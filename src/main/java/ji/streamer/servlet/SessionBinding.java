package ji.streamer.servlet;

import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A job's handle in the client's HTTP session: a unique id (its key is the id in decimal), stored
 * as a session attribute, so the job's data is dropped when the session ends.
 */
public class SessionBinding implements HttpSessionBindingListener
{
	private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

	private final WorkerServlet servlet;
	private final long id;

	public SessionBinding(WorkerServlet servlet)
	{
		this.servlet = servlet;
		this.id = nextId.incrementAndGet();
	}

	public long getId()
	{
		return id;
	}

	/**
	 * The key of the job's data in the servlet's cache.
	 */
	public String getKey()
	{
		return Long.toString(id);
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		servlet.log("Job " + id + " released");
	}

	@Override
	public String toString()
	{
		return getKey();
	}
}
