package ji.streamer.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import app.document.ViewerConfig;
import app.document.ViewerSettings;
import app.printer.PrintSettings;
import ji.document.datasource.DataSource;

/**
 * The options of one job, taken from the request that starts it. Parameters: X-CId (the job name,
 * the client's id), documentId (the document's URL), the PrintSettings parameters (printerName,
 * pages, margins, paperSizeName, copies, orientation, printOriginalSize, printToFile), pageOption,
 * renderMode, annotate (false for no annotations), userAdmin and userId; the body is the job's
 * request data (the annotations, as XML).
 */
public class ServletSession extends RequestItem
{
	private final WorkerServlet servlet;
	private final PrintSettings printSettings;

	public ServletSession(HttpServletRequest request, WorkerServlet servlet) throws IOException
	{
		super(request);
		this.servlet = servlet;
		printSettings = new PrintSettings(request);
	}

	public String getJobName()
	{
		String name = getParameter("X-CId");
		return name != null ? name : servlet.getSessionName();
	}

	public String getDocumentId()
	{
		return getParameter("documentId");
	}

	/**
	 * The URLs of the job's document (its documentId), or null when the request names none.
	 */
	public DataSource getDataSource() throws MalformedURLException
	{
		String id = getDocumentId();
		if (id == null) {
			return null;
		}
		final List<URL> urls = new ArrayList<URL>();
		urls.add(new URL(id));
		return new DataSource()
		{
			@Override
			public List<URL> getUrls()
			{
				return urls;
			}
		};
	}

	public PrintSettings getPrintSettings()
	{
		return printSettings;
	}

	/**
	 * The servlet's settings.
	 */
	public ViewerSettings getViewerSettings()
	{
		return ViewerConfig.find(servlet.getSettings());
	}

	/**
	 * The page to show, or -1 for all pages.
	 */
	public int getPageOption()
	{
		return intParameter("pageOption", -1);
	}

	public int getRenderMode()
	{
		return intParameter("renderMode", 0);
	}

	/**
	 * Whether the user may see everything (userAdmin=true).
	 */
	public boolean getPageIndex()
	{
		return Boolean.parseBoolean(getParameter("userAdmin"));
	}

	/**
	 * The user the document is shown to.
	 */
	public String getView()
	{
		return getParameter("userId");
	}

	public boolean isAnnotated()
	{
		return !"false".equals(getParameter("annotate"));
	}

	/**
	 * The annotations sent with the job (the request body when it is XML), or null.
	 */
	public String getAnnotationXml()
	{
		String type = getRequestDataType();
		return type != null && type.endsWith("xml") ? getRequestData() : null;
	}

	/**
	 * Pages are scaled to the paper unless printed at their original size.
	 */
	public boolean isFitToPage()
	{
		return !printSettings.isPrintOriginalSize();
	}

	/**
	 * The options the document is split with: the job's parameters.
	 */
	public Map<String, String> getSplitOptions()
	{
		return new HashMap<String, String>(getParameters());
	}

	/**
	 * The options the document is shown with: the job's parameters.
	 */
	public Map<String, String> getDisplayOptions()
	{
		return new HashMap<String, String>(getParameters());
	}

	/**
	 * The options the document is printed with: the job's parameters.
	 */
	public Map<String, String> getPrintOptions()
	{
		return new HashMap<String, String>(getParameters());
	}

	private int intParameter(String name, int dflt)
	{
		try {
			String value = getParameter(name);
			return value == null ? dflt : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
