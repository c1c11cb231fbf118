package com.ibm.dv.server.virtual;

import java.util.HashMap;
import java.util.Map;

import com.ibm.dv.render.RenderSession;
import com.ibm.dv.render.RenderSessionTask;
import com.ibm.dv.render.SimpleFilterContext;
import ji.streamer.servlet.WorkerServlet;

/**
 * The renderer of a server module (one per settings name): it opens a document at a page for
 * rendering, as a RenderSession built by a RenderSessionTask.
 */
public class VirtualRenderer
{
	private static final Map<String, VirtualRenderer> instances = new HashMap<String, VirtualRenderer>();

	private final WorkerServlet servlet;

	private VirtualRenderer(WorkerServlet servlet)
	{
		this.servlet = servlet;
	}

	public static synchronized VirtualRenderer getInstance(String settings, WorkerServlet servlet)
	{
		VirtualRenderer renderer = instances.get(settings);
		if (renderer == null) {
			renderer = new VirtualRenderer(servlet);
			instances.put(settings, renderer);
		}
		return renderer;
	}

	/**
	 * A session on the context's document, with the given (1-based) page rendered first.
	 */
	public RenderSession createSession(SimpleFilterContext context, int pageNumber) throws Exception
	{
		servlet.log("Render session for " + context.getParentId() + ", page " + pageNumber);
		return new RenderSessionTask(context, pageNumber).call();
	}
}
