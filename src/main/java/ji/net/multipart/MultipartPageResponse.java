/*
 * Sends the built multipart content as a servlet response. The headers held in requestHeaders,
 * including the multipart Content-Type, are copied onto the response with status 200. Then
 * writeParts streams every part and closes the output stream, so fields, errors and the client
 * type must be added before writeResponse. The client type and page key also choose a JSP path for
 * subclasses that forward.
 */
package ji.net.multipart;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
import app.util.ViewoneMessage;
import app.util.WritablePropertyMap;

import valritor.logging.jiLogManager;

public class MultipartPageResponse extends MultipartBuilder {

	protected HttpServletResponse response;
	protected String clientType;
	protected String pagePath;
	protected String pageKey;

	// Constructor
	public MultipartPageResponse(String name, PartFactory factory, jiLogger logger, HttpServletResponse response) {
		super(name, factory, logger, null);
		this.response = response;
		clientType = null;
		pageKey = null;
	}

	public void setServicedHeader(String value) {
		putHeader("X-Op-Serviced", value);
	}

	public void setPageKey(String pageKey) {
		this.pageKey = pageKey;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
		try {
			if (clientType != null) {
				// Each call with a non-null value adds another clienttype field.
				writeField("clienttype", clientType);
			}
		} catch (IOException e) {
			jiLogManager.handleException(name, e);
		}
	}

	public void resolvePagePath(WritablePropertyMap propertyMap) {
		// Both values must be set, otherwise pagePath stays as it was. Example: if pageKey maps to
		// pages/view and clientType is web, the path is pages/view_web.jsp.
		if (clientType != null && pageKey != null) {
			pagePath = propertyMap.getProperty(pageKey) + '_' + clientType + ".jsp";
		}
	}

	public ViewoneMessage writeResponse() {
		jiMessageNode message = null;
		try {
			response.setStatus(200);
			String key = null;
			for (Enumeration<?> e = requestHeaders.getHeaderNames(); e.hasMoreElements();) {
				key = (String)e.nextElement();
				response.addHeader(key, requestHeaders.getHeaderValue(key));
			}
			writeParts(response.getOutputStream());
		}
		catch (IOException e) {
			jiLogManager.handleException(name, e);
			// An empty node marks failure; null means success.
			message = new jiMessageNode();
		}
		return message;
	}

	public void writeError(ViewoneMessage message, String language) {
		try {
			writeField("errormessage", message.getMessageWithLanguage(language));
		} catch (IOException e) {
			jiLogManager.handleException(this.name, e);
		}
	}

}
