package com.ibm.dv.render;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.filter.FilterContext;
import app.filter.FilterRequest;
import app.image.ColorMode;
import app.image.ImageBuffer;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.image.PageCanvas;
import app.io.CacheManager;
import ji.net.multipart.MimeTypes;

import valritor.logging.jiLogManager;

/**
 * Per-document session that holds loaded images, cached rendered pages and every stream opened for
 * the document; all of them stay in use until close().
 */
public class RenderSession {

	// stores image data for the document
	private final ConcurrentMap<Integer, ImageResult> images = new ConcurrentHashMap<Integer, ImageResult>();

	// stores rendered pages, keyed by page index
	private final ConcurrentMap<Integer, RenderSession.CacheEntry> pages = new ConcurrentHashMap<Integer, RenderSession.CacheEntry>();

	// filter handling this document
	private final FilterContext filter;
	
	private final SimpleFilterContext context;
	
	// keeps all open readers open until the close of the session
	private final List<BinaryReader> openStreams = Collections.synchronizedList(new ArrayList<BinaryReader>());

	// sentry used to indicate that a cache entry is waiting for completion
	private static final RenderSession.CacheEntry PENDING = new RenderSession.CacheEntry(null);

	
	/**
	 * The filter is read from the initial image's filterContext and the image is stored under its pageIndex
	 * key, so both must be set on the image passed in.
	 */
	public RenderSession(ImageResult image, SimpleFilterContext ctx) {
		super();
		this.context = ctx;
		this.filter = image.filterContext;
		this.images.put(image.pageIndex, image);
	}

	
	/**
	 * ConcurrentHashMap gives no iteration order, so this returns an arbitrary loaded image. It
	 * returns null only when nothing is loaded.
	 */
	public ImageResult getAnyImage() {
		ImageResult first = null;
		for(ImageResult result: images.values()){
			if(result != null){
				first = result;
				break;
			}
		}
		return first;
	}

	public FilterContext getFilter() {
		return filter;
	}

	
	/**
	 * Releases the filter with a loaded image first, then drops cached pages, then closes streams.
	 * A stream that fails to close is logged and the rest are still closed.
	 */
	public void close(){
		filter.attachDecoder(getAnyImage(), context);
		clearPending();
		synchronized(openStreams){
			for(BinaryReader reader: openStreams){
				try {
					reader.close();
				} catch (IOException e) {
					jiLogManager.handleException(getDocumentId(), e);
				}
			}
		}
	}
	
	/**
	 * Takes a fresh iterator on each pass and removes one key at a time, so pages added while
	 * draining are removed too. Returns only once the map is empty.
	 */
	public void clearPending(){		
		while(true){
			Iterator<Integer> keys = pages.keySet().iterator();
			if(!keys.hasNext()){
				return;
			}
			RenderSession.CacheEntry removed = pages.remove(keys.next());
			if(removed != null && removed.image != null){
				removed.image.reset();
			}
		}
	}
	
	/**
	 * Loads the image for the given page of this document, or any loaded image if no page is given
	 * @param pageIndex the page, or null
	 * @return the image, or null if the filter returned none
	 * @throws Exception 
	 */
	public ImageResult loadImage(Integer pageIndex) throws Exception {
		if(pageIndex == null){
			return getAnyImage();
		}else{
			ImageResult image = images.get(pageIndex);
			if(image != null){
				return image;
			}else{
				FilterRequest request = createImageRequest(pageIndex);
				// The filter's image is tagged with this filter if it has none. putIfAbsent keeps
				// an image another thread already stored, but this call still returns its own
				// instance.
				image = filter.decode(request, false);
				if(image != null){
					if(image.filterContext == null){
						image.filterContext = filter;
					}
					images.putIfAbsent(image.pageIndex, image);
				}
				return image;
			}
		}
	}

	public app.io.ViewerSettings getDocumentInfo() {
		return CacheManager.getCache(context.getParentId());
	}
	
	/**
	 * Creates a new connection to the data source and a new request
	 * @param pageIndex the page to request
	 * @return the request
	 * @throws IOException
	 */
	private FilterRequest createImageRequest(int pageIndex) throws IOException{
		// Every request opens a new source that stays open until close().
		BinaryReader source = context.getLocalDocumentSource().openWriter(false, true, 4096, context.getParentId(), false, false, false);
		openStreams.add(source);
		
		String mime = MimeTypes.getMimeType(context.getMimeType());
				
		return new FilterRequest(
				context.getDocId(), 
				source, 
				context.getDocId(),
				context.getLocalDocumentSource(),
				context, 
				pageIndex, false, 
				mime, 
				context.getMimeType(),
				context, 
				false, 
				120, 120, 
				context.getParentId(),
				-1,
				new Dimension(0, 0), false, false, 
				false, 
				null, null, false
				);
	}
	
	public String getDocumentId() {
		return context.getParentId();
	}
	
	/**
	 * Caching key for the rendered page
	 * @param pageIndex the page
	 * @return the key
	 */
	public String getCacheKey(int pageIndex){
		// Example: parent "P", doc id "D" and page 3 give "PdibD3falsefalsenull", because the two
		// booleans and the null print as text.
		return 
				getDocumentId() +
				"dib" + 
				context.getDocId() + 
				pageIndex + 
				false +
				false +
				((String)null);
	}
	
	/**
	 * Retrieves the requested pageIndex 
	 * @param pageIndex the page
	 * @param image the image result for this page, maybe from the session, or directly from the specific image render
	 * @param imageType the type to render, or null to only look up a finished render
	 * @param waiting true if pageIndex renders should load synchronously if another thread has begun the render at the same time
	 * @return the rendered page, or null if it is not available
	 * @throws Exception 
	 */
	public ImageBuffer getPage(int pageIndex, ImageResult image, String imageType, boolean waiting) throws Exception{
		// Waiting for another thread's render of the same page is bounded at 120 seconds.
		long timeout = System.currentTimeMillis() + 120000L;
		
		CacheEntry entry;
		// Storing PENDING claims the page; a null return means this thread owns the render. While
		// another thread holds the claim, waits up to 1 s for finishRender's notify and then tries
		// again.
		while( (entry = pages.putIfAbsent(pageIndex, PENDING)) == PENDING && waiting && System.currentTimeMillis() < timeout){
			synchronized(PENDING){
				try {
					PENDING.wait(1000);
				} catch (InterruptedException ignored) {
					return null;
				}
			}
		}
		// After a timeout, or when not waiting, a page that is still pending is rendered here as
		// well. finishRender keeps the first result stored.
		if(entry != null && entry != PENDING){
			return entry.image;
		}else if(imageType != null){
			return renderPage(pageIndex, image, imageType);
		}else{
			if(entry == null){
				finishRender(pageIndex, null);
			}
			return null;
		}
	}

	/**
	 * finishRender runs even when the render throws, so the PENDING marker is cleared and waiting
	 * threads wake.
	 */
	private ImageBuffer renderPage(int pageIndex, ImageResult image, String imageType) throws Exception {
		ImageBuffer result = null;
		
		try{
			if(image == null){
				image = loadImage(pageIndex);
			}
			
			String docId = getDocumentId();
			PageCanvas version = new PageCanvas(docId, image.getWidth(), image.getHeight(),
					image.bitDepth == 1 ? ColorMode.C_MONO : ColorMode.C_24BIT);
			
			FilterRequest request = createImageRequest(pageIndex);
			request.output = image;
			// Fills missing source fields on the image from the context and the new request before
			// rendering.
			if(image.source == null){
				image.source = context.getLocalDocumentSource();
			}
			if(image.dataSource == null){
				image.dataSource = request.dataSource;
			}
			
			result = getFilter().postProcess(version, request, false);

			return result;
		}finally{
			finishRender(pageIndex, result);
		}
		
	}

	/**
	 * With no output, only the PENDING marker is removed, never a finished entry. The notify on
	 * the shared PENDING wakes waiters for every page, and each one rechecks its own page.
	 */
	public  void finishRender(int pageIndex, ImageBuffer output) {
		if(output == null){
			pages.remove(pageIndex, PENDING);
		}else{
			RenderSession.CacheEntry entry = new RenderSession.CacheEntry(output);
			if(!pages.replace(pageIndex, PENDING, entry)){
				// the pending marker is gone, store the result unless another one is present
				pages.putIfAbsent(pageIndex, entry);
			}
		}									
		
		synchronized(PENDING){
			PENDING.notifyAll();
		}
	}

	public SimpleFilterContext getContext() {
		return context;
	}

	public void trackStream(BinaryReader source) {
		openStreams.add(source);
	}
	
	/****************************************************************************
	 * Rendered page held in the cache
	 ****************************************************************************/
	private final static class CacheEntry {
		
		private final ImageBuffer image;

		private CacheEntry(ImageBuffer image){
			this.image = image;
		}
		
	}
}
