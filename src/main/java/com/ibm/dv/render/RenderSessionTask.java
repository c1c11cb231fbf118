package com.ibm.dv.render;

import java.awt.Dimension;
import java.util.concurrent.Callable;

import app.document.ab;
import app.document.t;
import app.filter.ai;
import app.image.v;
import app.io.a0;
import app.io.ac;
import app.io.av;
import app.util.a5;
import app.util.b5;

import valritor.io.i;
import valritor.logging.jiLogManager;

/**
 * Responsible for creating a new {@link RenderSession} object ready for use by the
 * renderer.
 *
 */
public class RenderSessionTask implements Callable<RenderSession> {
	
	/**
	 * The index into the document for the first page we are rendering
	 */
	protected final int pageIndex;
	
	protected final SimpleFilterContext context;
	
	/**
	 * pageIndex selects the page rendered first when the session is built.
	 */
	public RenderSessionTask(SimpleFilterContext ctx, int pageIndex){
		this.pageIndex = pageIndex;
		this.context = ctx;
	}

	/**
	 * Sets up the per-document state keyed by the parent id, including environment, license,
	 * document settings and log writer, before the first image is rendered.
	 */
	@Override
	public RenderSession call() throws Exception {
		b5 environment = b5.b(
				context.getParentId(), 
				false, false,
				true,
				false, context.getTemporaryFileCreator(), av.c, null);
	    environment.d(context.getLicense());
	    
    	i.___2(context.getParentId(), context.getCachePath(), null, new t(context.getParentId()), environment);
		
		a0.a(context.getParentId());
		
		// apply the document settings from the client
		if(context.getDocumentConfig() != null){						
			// Client document settings are applied only when some were sent.
			ab.d(context.getParentId(), context.getDocumentConfig());
		}
		
        jiLogManager.setLogWriter(context.getParentId(), context.getLogWriter());

		// initial image source
		ac source = context.getLocalDocumentSource().m(false, true, 4096, context.getParentId(), false, false, false);
		String mimeType = a5.n(context.getMimeType());
		// The RenderSession constructor reads this image's bu and ae fields, so the render must
		// return an image.
		v result = renderImage(source, mimeType);
		
		// The initial source is handed to the session so that close() closes it.
		RenderSession session = new RenderSession(result, context);
		// the source is closed with the session
		session.trackStream(source);
		
		return session;
	}

	/**
	 * Overridable hook that produces the first image of the session.
	 */
	protected v renderImage(ac source, String type) throws Exception {
		return ai.c(
				context.getCurrentDoc(), source, context.getDocId(), context.getLocalDocumentSource(), context, context,
				type, context.getMimeType(), 
				context.getParentId(), 
				false, 
				-1,
				-1,
				pageIndex,
				false,
				-1,
				new Dimension(0, 0),
				false,
				jiLogManager.isTrace(7),
				false,
				null, null,
				false,
				false,
				false,
				null,
				null, null,
				null, null
				);
	}

}
