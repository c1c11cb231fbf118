package ji.streamer.servlet;

import java.io.File;
import java.net.HttpURLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import ji.logging.jiLogger;
import ji.server.util.ServerException;

/**
 * A viewer servlet with a server module: the work area (under the container's temporary
 * directory) its jobs cache documents and results in.
 */
public abstract class jiServerModuleServlet extends jiAbstractRootViewoneServlet
{
	private static final long serialVersionUID = 1L;

	/** Set by initSubParameters once the work area exists. */
	protected StreamContext serverModule;

	@Override
	public boolean initSubParameters(ServletConfig config) throws ServerException, ServletException
	{
		boolean result = super.initSubParameters(config);
		File dir = getWorkDirectory();
		if (dir.isDirectory() || dir.mkdirs()) {
			serverModule = new StreamContext(dir.getAbsolutePath(), null);
		} else {
			log("Unable to create work directory " + dir);
		}
		return result;
	}

	/**
	 * The servlet's work area: the container's temporary directory (or java.io.tmpdir), sub folder
	 * named after the servlet.
	 */
	protected File getWorkDirectory()
	{
		Object tmp = getServletContext().getAttribute("javax.servlet.context.tempdir");
		File base = tmp instanceof File ? (File) tmp : new File(System.getProperty("java.io.tmpdir"));
		return new File(base, getServletName());
	}

	public StreamContext getStreamContext()
	{
		return serverModule;
	}

	/**
	 * Sends the cookies (as one Cookie header) with a request this servlet makes to another server.
	 */
	public static void applyCookies(HttpURLConnection connection, Cookie[] cookies, jiLogger logger)
	{
		if (cookies == null || cookies.length == 0) {
			return;
		}
		StringBuilder value = new StringBuilder();
		for (Cookie cookie : cookies) {
			if (value.length() > 0) {
				value.append("; ");
			}
			value.append(cookie.getName()).append('=').append(cookie.getValue());
		}
		if (logger != null) {
			logger.log("Forwarding " + cookies.length + " cookie(s) to " + connection.getURL());
		}
		connection.setRequestProperty("Cookie", value.toString());
	}
}
