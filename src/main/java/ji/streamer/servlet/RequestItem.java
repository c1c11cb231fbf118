package ji.streamer.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * A copy of one request to a worker servlet that outlives it: its URL, parameters, headers that
 * matter to jobs, and body (unzipped when sent with Content-Encoding gzip).
 */
public class RequestItem extends AnnotationItem
{
	private final String requestUrl;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final byte[] body;
	private final String contentType;
	private final String encoding;
	private final String clientInfo;

	public RequestItem(HttpServletRequest request) throws IOException
	{
		requestUrl = request.getRequestURL().toString();
		for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			parameters.put(name, request.getParameter(name));
		}
		String type = request.getContentType();
		contentType = type == null ? null : type.split(";")[0].trim();
		encoding = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
		String client = request.getHeader("X-Client-Version");
		clientInfo = client != null ? client : request.getHeader("User-Agent");
		if ("POST".equals(request.getMethod()) && !"application/x-www-form-urlencoded".equals(contentType)) {
			InputStream in = request.getInputStream();
			if ("gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				body = out.toByteArray();
			} finally {
				in.close();
			}
		} else {
			body = new byte[0];
		}
	}

	public String getRequestUrl()
	{
		return requestUrl;
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	/**
	 * The request body as text, or null when there was none.
	 */
	public String getRequestData()
	{
		if (body.length == 0) {
			return null;
		}
		try {
			return new String(body, encoding);
		} catch (IOException e) {
			return new String(body);
		}
	}

	/**
	 * The media type of the body, without parameters.
	 */
	public String getRequestDataType()
	{
		return contentType;
	}

	/**
	 * The character encoding of the body (UTF-8 when the request names none).
	 */
	public String getRequestDataEncoding()
	{
		return encoding;
	}

	/**
	 * The client's version header, or its user agent.
	 */
	public String getClientInfo()
	{
		return clientInfo;
	}
}
