package ji.streamer.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.document.ViewerConfig;
import app.net.NetException;
import ji.server.util.ServerException;
import ji.streamer.client.ClientSession;
import ji.streamer.splitter.SplitterException;
import valritor.logging.jiLogManager;

/**
 * The root of the viewer's servlets: the servlet's settings are its init parameters, kept as viewer
 * settings registered under the servlet's name (the settings field, passed to ViewerSettings and
 * Messages as that name). GET and POST go to handleOperation with the client's session.
 */
public abstract class jiAbstractRootViewoneServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/** The name the servlet's settings are registered under. */
	public String settings;

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		settings = config.getServletName();
		Map<String, String> parameters = new HashMap<String, String>();
		for (Enumeration<?> e = config.getInitParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			parameters.put(name, config.getInitParameter(name));
		}
		ViewerConfig.load(settings).loadFromMap(parameters);
		boolean ready;
		try {
			ready = initSubParameters(config);
		} catch (ServerException e) {
			throw new ServletException(e);
		}
		if (!ready) {
			throw new UnavailableException("Servlet " + settings + " could not be initialised");
		}
	}

	/**
	 * Reads the parameters of a subclass; false means the servlet cannot serve.
	 */
	public boolean initSubParameters(ServletConfig config) throws ServerException, ServletException
	{
		return true;
	}

	public String getSettings()
	{
		return settings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		dispatch(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		dispatch(request, response);
	}

	private void dispatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try {
			handleOperation(request, response, ClientSession.get(request));
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			logStackTrace(e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Serves one request; this base answers 400 (no operation).
	 */
	protected void handleOperation(HttpServletRequest request, HttpServletResponse response, ClientSession session)
			throws NetException, ServletException, SplitterException, IOException, ServerException
	{
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown operation");
	}

	/**
	 * The file system path of a web application resource, or null when mustExist is set and the
	 * file is not there.
	 */
	public static String resolveWebResource(ServletContext context, String path, boolean mustExist)
	{
		String real = context.getRealPath(path.startsWith("/") ? path : "/" + path);
		if (real == null || (mustExist && !new File(real).isFile())) {
			return null;
		}
		return real;
	}

	public void logStackTrace(Throwable t)
	{
		jiLogManager.handleException(settings, t);
	}
}
