/*
 * Turns field data into request attributes and forwards to a page instead of writing a multipart
 * body. Each field goes into an attribute map, which writeResponse stores under pageKey before
 * forwarding to pagePath, so setPageKey and resolvePagePath must run first. A failure is logged
 * and returned as a message; success returns null.
 */
package ji.net.multipart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.util.AttributeMap;
import app.util.ViewoneMessage;
import app.util.ResourceMessage;

import valritor.logging.jiLogManager;

public class MultipartForwardResponse extends MultipartPageResponse {

	private HttpServletRequest request;
	private AttributeMap attributes;
	private List errors;

	// Constructor
	public MultipartForwardResponse(String name, jiLogger logger, HttpServletRequest request, HttpServletResponse response) {
		super(name, (PartFactory)null, logger, response);
		this.request = request;
		this.attributes = new AttributeMap();
	}

	protected void addFieldPart(String fieldName, String value, String dataName, int transCode, int transCodeValue, String labelText) throws IOException {
		attributes.put(fieldName, value);
	}

	public ViewoneMessage writeResponse() {
		ViewoneMessage message = null;
		try {
			request.setAttribute(pageKey, attributes);
			request.getRequestDispatcher(pagePath).forward(request, response);
		}
		catch (Exception e) {
			jiLogManager.handleException(name, e);
			message = new ResourceMessage(name, 1755, new String[] { e.getMessage() });
		}
		return message;
	}

	/**
	 * The list is created and stored as the errorMessages attribute on the first error; later
	 * errors are added to that same list object.
	 */
	public void writeError(ViewoneMessage message, String language) {
		if (errors == null) {
			errors = new ArrayList();
			request.setAttribute("errorMessages", errors);
		}
		errors.add(message);
	}

}
