/*
 * Builds a ready RenderSession for one document page. call() first sets up the per-document
 * environment, cache, client settings and log writer, all keyed by the context's parent id. It
 * then opens a reader on the local document source, decodes the starting page through renderImage
 * and wraps the result in a session. The session takes ownership of the reader and closes it
 * later.
 */
package com.ibm.dv.render;

import java.awt.Dimension;
import java.util.concurrent.Callable;

import app.document.ViewerSettings;
import app.document.DocumentFileCallbacks;
import app.filter.FilterFactory;
import app.image.ImageResult;
import app.io.CacheManager;
import app.io.BinaryReader;
import app.io.PreferenceStore;
import app.util.AppEnvironment;
import ji.net.multipart.MimeTypes;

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
	
	public RenderSessionTask(SimpleFilterContext ctx, int pageIndex){
		this.pageIndex = pageIndex;
		this.context = ctx;
	}

	@Override
	public RenderSession call() throws Exception {
		AppEnvironment environment = AppEnvironment.getOrCreate(
				context.getParentId(), 
				false, false,
				true,
				false, context.getTemporaryFileCreator(), PreferenceStore.FACTORY, null);
	    environment.setProvider(context.getLicense());
	    
    	valritor.io.CacheManager.initialize(context.getParentId(), context.getCachePath(), null, new DocumentFileCallbacks(context.getParentId()), environment);
		
		CacheManager.getCache(context.getParentId());
		
		// apply the document settings from the client
		if(context.getDocumentConfig() != null){						
			ViewerSettings.register(context.getParentId(), context.getDocumentConfig());
		}
		
        jiLogManager.setLogWriter(context.getParentId(), context.getLogWriter());

		// initial image source
		BinaryReader source = context.getLocalDocumentSource().openWriter(false, true, 4096, context.getParentId(), false, false, false);
		RenderSession session;
		try {
			String mimeType = MimeTypes.getMimeType(context.getMimeType());
			ImageResult result = renderImage(source, mimeType);
			
			// RenderSession keys the image by its pageIndex and takes its filter from
			// filterContext, so the decoded result must carry both.
			session = new RenderSession(result, context);
		} catch (Exception e) {
			// No session owns the reader yet, so it is closed here; errors from close are
			// swallowed so the original decode exception is the one rethrown.
			try {
				source.close();
			} catch (Exception ignored) {
			}
			throw e;
		}
		// the source is closed with the session
		session.trackStream(source);
		
		return session;
	}

	protected ImageResult renderImage(BinaryReader source, String type) throws Exception {
		// Only pageIndex varies per task, so decoding starts at the page this task was built for;
		// subclasses may override to decode differently.
		return FilterFactory.create(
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
				jiLogManager.isTrace(jiLogManager.TRACE_PERFORMANCE),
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
