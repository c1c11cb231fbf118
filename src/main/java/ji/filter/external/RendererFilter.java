/*
 * Wraps a lazily created PageRenderer as a document filter: decode measures a page and sets the
 * output size and scale on an ImageResult, and postProcess then paints that page into the canvas
 * through renderToDib, one horizontal band at a time. The renderer field is the state the methods
 * share; it is built once per instance by createRenderer and never cleared, and most other methods
 * return null, -1 or empty results while it is missing. Search, region text and annotations are
 * passed to the renderer when it offers the matching interface. The two font lists are static, so
 * every instance shares them, and loadFontResources fills them on its first successful check.
 */
package ji.filter.external;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import ji.annotate.api.Annotation;
import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import ji.annotate.api.AnnotationVisitor;
import ji.annotate.api.SelectionState;
import app.document.Document2;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.AbortCheck;
import app.filter.AnnotationHost;
import app.filter.BaseFilter;
import app.filter.DecoderEnvironment;
import app.filter.EntryStore;
import app.filter.FilterContext2;
import app.filter.FilterOptions;
import app.filter.FilterParams;
import app.filter.FilterRequest;
import app.filter.FontFilter;
import app.filter.LabelSource;
import app.filter.FilterCapabilities;
import app.filter.PageProvider;
import app.filter.PageRenderer;
import app.filter.PdfFilterConfig;
import app.filter.PdfRecombiner;
import app.filter.Releasable;
import app.filter.RenderHints;
import app.filter.ResolutionSettings;
import app.filter.SearchHit;
import app.filter.TileSource;
import ji.filter.output.PageSource;
import app.filter.search.SearchEngine;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import font.FontResourceLoader;
import app.image.ColorMode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.CacheManager;
import app.io.ModuleException;
import ji.logging.jiLogger;
import ji.res.Messages;
import ji.secure.SecureSettings;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;
import valritor.logging.jiLoggingLogger;

public class RendererFilter extends BaseFilter implements AnnotationHost, TileSource, jiLogger, FilterParams, PageSource, ResolutionSettings {
	/**
	 * Supplies the name, the timeout used to size bands, the priority used as the resolution, the
	 * reusable flag that decides whether that resolution applies, the cacheable flag used as text
	 * smoothing, and the option lookup.
	 */
	private final DecoderDefinition settings;
	private final DecoderEnvironment context;

	/**
	 * Null until the first createRenderer call, then kept; attachDecoder and releaseImage release
	 * or reset it but never set it back to null.
	 */
	protected PageRenderer  renderer = null;
	/**
	 * Set by setLogger; while it is non-null both log methods send their messages here instead of
	 * to jiLogManager.
	 */
	protected jiLogger 		logDelegate = null;

	private boolean			filling = false;

	// we store the font resource names to avoid rechecking for each render
	private static String[] installedFonts = null;
	/**
	 * Null means the installed resources have not been listed yet; loadFontResources skips its
	 * work once either list is non-null.
	 */
	private static String[] fontResourceNames = null;
	private String 			formatName = "pdf";
	private EntryStore		helper;

	/**
	 * Only stores its arguments; the renderer is built later, on the first decode, postProcess or
	 * openDocument call.
	 */
	public RendererFilter(DecoderDefinition settings, DecoderEnvironment context) {
		this.settings = settings;
		this.context = context;
	}

	@Override
	public String getFormatName() {
		return settings.getName();
	}

	@Override
	protected ImageResult decode(FilterRequest req) throws Exception {
		createRenderer(req.listener, req.context);

		if(renderer instanceof FilterOptions) {
			PdfRecombiner.recombine(req, sourceName, this);
		}

		int limit = req.limit;
		// A multi-page request uses the fixed preview scale below, unless its limit is 6.
		boolean pageAsRequested = req.multiPage && limit!=6;

		if(renderer instanceof FontFilter)  {
			boolean addFontResources = PropertyAccess.getBooleanProperty(ViewerSettings.PDFfontResourcesSupplied, sourceName);

			loadFontResources(req, addFontResources);
		}

		ImageResult img = null;

		log("Opening " + req.dataSource.getDisplayName());

		// The renderer gets the data source's location when there is no owner, and the owner's
		// string form otherwise.
		if (renderer.acceptsSource(req.dataSource, (req.owner==null) ? req.dataSource.getLocation() : req.owner.toString())) {
			img = new ImageResult();
			img.pageFormat = renderer.getName();

			configureSource(renderer, req.pageIndex, req.owner, img, req.context.isMultipleFilesMode());

			// The page that is measured is whatever img.pageIndex holds after configureSource has
			// attached the source.
			int ix = img.pageIndex;

			int rotation = renderer.getPageRotation(ix);
			// Quarter turns swap the axes, so the output is as wide as the rotated page; a 612 x
			// 792 point page at 90 degrees gives width 792 and height 612.
			if (rotation==90 || rotation==270) {
				img.setHeight((int) renderer.getPageWidth(ix));
				img.setWidth((int) renderer.getPageHeight(ix));
			} else {
				img.setWidth((int) renderer.getPageWidth(ix));
				img.setHeight((int) renderer.getPageHeight(ix));
			}

			// renderToDib divides the scaled width by baseWidth to get its points-to-pixels
			// factor, so these must keep the unscaled point size.
			img.baseWidth = img.getWidth();
			img.baseHeight = img.getHeight();

			img.resolutionX = 72.0;
			img.resolutionY = 72.0;

			app.io.ViewerSettings viewerSettings = CacheManager.getCache(sourceName);

			// Fixed at 24 here, so the byte estimate below always uses 4 bytes per pixel and the
			// result always reports 3 channels.
			int bitsPerSample = 24;

			//get limit flag
			boolean renderAtLimit = viewerSettings.isFlagSet(ViewerUtil.RENDER_AT_LIMIT);

			// Dots per inch: each branch divides the size in points by 72 and multiplies by this.
			double scale = getResolution();

			if (pageAsRequested) {
				// For example, a 612 x 792 point page at 36 dpi becomes 8.5*36 by 11*36, which is
				// 306 x 396 pixels.
				scale = 36;

				double cx = img.getWidth()/72.0;
				double cy = img.getHeight()/72.0;

				int w = (int) Math.ceil(cx *scale);
				int h = (int) Math.ceil(cy *scale);

				img.setWidth(w);
				img.setHeight(h);
				img.setScaleX(scale);
				img.setScaleY(scale);

			} else if(renderAtLimit) {

				// These truncated sizes only feed the memory estimate; the stored size is
				// recomputed with ceil once the scale is final.
				int w = (int) (img.getWidth()/72.0 * scale);
				int h = (int) (img.getHeight()/72.0 * scale);

				//flag that we have scaled back
				img.setScaled(true);
				img.scale = scale;

				//check for out of memory
				long imageLimit = viewerSettings.getLong(ViewerUtil.IMAGE_SIZE_LIMIT);

				long bytesRequired = (long) w * h;

				if (bitsPerSample > 8) {
					bytesRequired *= 4; //all RGB*
					imageLimit *= 2;
				}

				// Dividing by the square root of the ratio shrinks the area by the ratio. For
				// example, 612 x 792 points at 300 dpi is 2550 x 3300 pixels, or 33,660,000 bytes;
				// with a limit of 10,000,000, doubled to 20,000,000, the ratio is 1.683, and the
				// scale becomes round(300/1.297) = 231, giving 1964 x 2541 pixels.
				if (bytesRequired > imageLimit) {
					//we have to scale this
					double ratio = (double)bytesRequired / (double)imageLimit;
					scale = Math.round(scale / Math.sqrt(ratio));
				}

				double cx = img.getWidth()/72.0;
				double cy = img.getHeight()/72.0;

				int width = (int) Math.ceil(cx *scale);
				int height = (int) Math.ceil(cy *scale);

				img.setWidth(width);
				img.setHeight(height);
				img.setScaleX(scale);
				img.setScaleY(scale);

			} else {
				double cx = img.getWidth()/72.0;
				double cy = img.getHeight()/72.0;

				// Ceil rounds any fractional pixel up; at 150 dpi a 612-point width gives exactly
				// 1275 pixels.
				int width = (int) Math.ceil(cx *scale);
				int height = (int) Math.ceil(cy *scale);

				img.setWidth(width);
				img.setHeight(height);
			}

			//allow for scaling forced by limit
			img.setScaleX(scale);
			img.setScaleY(scale);

			img.pageCount = renderer.getPageCount();

			// Three 8-bit channels, matching the 24-bit depth.
			img.bitsPerSample = 8;
			img.channels = (bitsPerSample>8) ? 3 : 1;
			img.depth = bitsPerSample;

			img.attributes = new HashMap<String, Object>();
			img.inputSize = req.input.lengthOf(sourceName);
			img.dataSource = req.dataSource;
			img.setType(5);
			img.pixelFormat = renderer.getVersion();
			img.renderFormat = renderer.getName();
		} else
			log("Unable to open file");

		return img;
	}

	private synchronized void createRenderer(StatusListener2 auditListener, FilterContext2 viewerProperties) throws Exception {
		// Synchronized so two first calls build only one renderer. When the loader returns null
		// the field stays null and the exception is thrown, so the next call tries again.
		if (renderer!=null)
			return;

		DecoderLoader loader = new DecoderLoader(this);
		renderer = loader.createDecoder(settings, context, viewerProperties, auditListener, viewerProperties);

		if (renderer==null)
			throw new Exception("Unable to create renderer");
	}

	@Override
	public ImageCanvas postProcess(final ImageCanvas mainBuf, final FilterRequest req) throws Exception {
		createRenderer(req.listener, req.context);

		try {
			final StatusListener2 startStatusListener = req.listener;
			try {
				ImageResult img = req.output;
				int					pageIndex = img.pageIndex;

				// Passed to renderToDib as timeoutSeconds, where it sets the band height.
				int timeout = settings.getTimeout();

				if(req.context instanceof Document2)
					notifyStatus(startStatusListener, new StatusEvent(this, 9, Messages.getMessage(1727, sourceName, new Object[]{((Document2)req.context).getPageLabel(pageIndex, null)}), 0), req);

				renderToDib(sourceName, this, renderer, mainBuf, req.raw, img, pageIndex, timeout, this);

			} finally {
				log("Finished Filling Dib");
				notifyStatus(startStatusListener, new StatusEvent(this, 10), req);
			}

			return mainBuf;
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
			throw e;
		}
	}

	/**
	 * Static, so any renderer, abort check and log can be used. It sizes mainBuf to the full
	 * output, paints the page into a reusable band image one strip of rows at a time, and has
	 * imageRenderer copy each strip into mainBuf. Any failure while painting comes back as a
	 * ModuleException, and renderer.endRender runs in either case.
	 */
	public static void renderToDib(final String sourceName, AbortCheck abortCheck, final PageRenderer renderer, final ImageCanvas mainBuf, boolean forPrinting, final ImageResult img, int pageIndex, int timeoutSeconds, final jiLogger log) throws Exception, ModuleException {
		float			ratioX	= 1.0F;

		// Output pixels per point; a 1275-pixel width over a 612-point base gives about 2.083.
		float scaleFactor = (float) img.getWidth() / (float) img.baseWidth;
		log.log("Scale Factor = " + scaleFactor);

		// Four bytes for each output pixel in one row: 612 * 4 * 2.083 is about 5100.
		int basePageRowBytes = (int) (img.baseWidth * 4 * scaleFactor);

		// The band height in base rows is clamped to at least 1 and at most the full base page
		// height, then converted to output rows, of which a band keeps at least one when the
		// scale is below 1.
		int bandHeightPdf = (int) (timeoutSeconds / scaleFactor / basePageRowBytes);
		if(bandHeightPdf < 1)
			bandHeightPdf = 1;
		else if(bandHeightPdf > img.baseHeight)
			bandHeightPdf = img.baseHeight;

		int bandHeight = (int) Math.floor(bandHeightPdf * scaleFactor);
		if(bandHeight < 1)
			bandHeight = 1;

		// One band-sized RGB image, reused and cleared for every band.
		BufferedImage pageImageBand = new BufferedImage(img.getWidth(), bandHeight, BufferedImage.TYPE_INT_RGB);

		Graphics2D g2D = null;
		app.image.PageRenderer imageRenderer = null;

		try {
			mainBuf.moveTo(img.getWidth(), img.getHeight());
			mainBuf.save(ColorMode.C_24BIT, false);

			// Copies from the band image's pixel source into mainBuf, one band per processBand
			// call.
			imageRenderer = new app.image.PageRenderer(sourceName, img, null, pageImageBand.getSource(), 0, 0, pageImageBand.getWidth(), pageImageBand.getHeight(), 0, mainBuf, 1);

			try {

				log.log("renderStart: " + pageIndex);
				renderer.setPageScale(pageIndex, scaleFactor);

				Rectangle bandRect = new Rectangle(0, 0, img.getWidth(), bandHeight);
				// Clip in point space: the full base width, with y and height set per band.
				Rectangle renderClip = new Rectangle(0, 0, img.baseWidth, 0);
				double inverseScale = 1.0F / scaleFactor;

				//Draw the Image
				int linesDone = 0;
				// An abort stops the loop between bands, leaving the remaining rows unpainted.
				while (linesDone<img.getHeight() && !abortCheck.isAborted(img, sourceName)) {

					//we may have a smaller area at the end to redraw
					int rows = bandHeight;
					// The final band may be shorter; a 1650-row page with 400-row bands ends with
					// 50 rows.
					if ((linesDone + rows)>img.getHeight())
						rows = img.getHeight() - linesDone;

					bandRect.height = rows;
					// Converts output rows to points. At scale 2.0 with linesDone 400 and 400
					// rows, y = 200 and height = ceil(401/2) = 201. The extra row takes in points
					// that straddle the edge of the band.
					renderClip.y = (int) Math.floor(linesDone * inverseScale);
					renderClip.height = (int) Math.ceil((bandRect.height + 1) * inverseScale);

					// A fresh Graphics per band is cleared to white so no pixels from the last
					// band remain. Translating by -linesDone makes drawing in whole-page output
					// coordinates land at row 0 of the band.
					g2D = pageImageBand.createGraphics();
					g2D.setColor(Color.white);
					g2D.fillRect(0, 0, bandRect.width, bandRect.height);
					g2D.translate(0, -linesDone);

					imageRenderer.startBand();

					// forPrinting receives req.raw from postProcess.
					if (forPrinting)
						g2D.setRenderingHint(RenderHints.KEY_PRINTING, Boolean.TRUE);

					log.log("render: " + bandRect);
					log.log("render 72: " + renderClip);

					// A copy, so changes to bandRect in later passes do not alter a hint the
					// renderer may keep.
					g2D.setRenderingHint(RenderHints.KEY_BAND, new Rectangle(bandRect));

					//paint content
					renderer.renderPage(g2D, pageIndex, scaleFactor, renderClip);

					//copy image band to imageRenderer
					imageRenderer.processBand(0L, true);
					imageRenderer.nextBand(0, bandHeight);

					g2D.dispose();

					linesDone += bandRect.height;
				}

				// The 24-bit depth is recorded only when imageRenderer reports the page complete,
				// so an aborted page keeps its earlier depth.
				if(imageRenderer.isComplete())
					img.depth = 24;

			} catch (Throwable e) {
				//catch everything
				log.log(null, e);
				throw new ModuleException(e);
			} finally {
				// Runs on success, abort and failure, so the renderer's endRender and the disposal
				// of the band resources happen in every case.
				log.log("renderEnd: " + pageIndex);
				renderer.endRender();

				if (pageImageBand!=null) {
					pageImageBand.flush();
					pageImageBand = null;
				}

				if(imageRenderer!=null)
					imageRenderer.dispose();
			}

		} finally {
			if(g2D!=null) {
				g2D.dispose();
			}
		}
	}

	@Override
	public void attachDecoder(ImageResult img, FilterContext2 dp) {
		if (this instanceof Releasable)
			return;

		filling = false;
		if (renderer!=null)
			renderer.release();

		if (settings!=null)
			settings.reset();

		if(context!=null) {
			context.releaseDecoder();
		}
	}

	@Override
	public int[] readDimensions(BinaryReader reader, ImageResult img, String userPassword) throws Exception {
		return null;
	}

	@Override
	public void search(SearchNode node, FilterContext2 viewerProperties, final SearchListener resultHandler, ImageResult img, String userPassword, final int offset) throws Exception {
		if (renderer instanceof SearchEngine) {
			// The matches come in the page's pixels at the scale the page is drawn at (renderToDib),
			// though this page may not have been drawn yet.
			if (img != null && img.baseWidth > 0)
				renderer.setPageScale(img.pageIndex, (float) img.getWidth() / (float) img.baseWidth);
			// An entry of a file list (offset, from 1) shows its first page: only that page's
			// matches are reported, at the entry's page.
			((SearchEngine) renderer).search(node, offset < 1 ? resultHandler : new SearchListener() {
				// Events that are not tied to a page pass through unchanged; page events are kept
				// only for page 1 and renumbered to offset.
				@Override public void onScore(SearchNode n, double score, int page, boolean isImage) { if (page == 1) resultHandler.onScore(n, score, offset, isImage); }
				@Override public boolean acceptNode(SearchNode n) { return resultHandler.acceptNode(n); }
				@Override public void onStart(SearchNode n) { resultHandler.onStart(n); }
				@Override public void onProgress(SearchNode n, int startPage, int endPage) { resultHandler.onProgress(n, startPage, endPage); }
				@Override public void onMatchFound(SearchNode n, int page, int pageKey) { if (page == 1) resultHandler.onMatchFound(n, offset, offset); }
				@Override public void onResults(int page, java.util.Vector<? extends java.awt.geom.Rectangle2D> found, String operation, SearchNode n, int x, double score) { if (page == 1) resultHandler.onResults(offset, found, operation, n, x, score); }
				@Override public void onBestScore(double score, SearchNode n) { resultHandler.onBestScore(score, n); }
			});
		}
	}


	/**
	 * Builds the text before and after the given region of a page.
	 */
	@Override
	public String[] getNames(final int pageNumber, final int x1, final int y1, final int x2, final int y2) {

		// Both elements stay null when the renderer is not a SearchEngine; otherwise element 0 is
		// the text before the region and element 1 the text after it.
		String[] queries = new String[2];

		if (renderer instanceof SearchEngine) {
			boolean isFront = true;
			queries[0] = ((SearchEngine) renderer).buildQuery(pageNumber, x1, y1, x2, y2, isFront);
			isFront = false;
			queries[1] = ((SearchEngine) renderer).buildQuery(pageNumber, x1, y1, x2, y2, isFront);
		}

		return queries;
	}


	@Override
	public ArrayList<SearchHit> getItems(final int pageNumber) {
		boolean textOnly = false;

		if (renderer instanceof SearchEngine) {
			return ((SearchEngine) renderer).findFilters(pageNumber, textOnly);
		}
		return null;
	}


	@Override
	public ArrayList<SearchHit> getRegions(final int pageNumber, int x1, int y1, int x2, int y2,
										   final boolean isComplexSearch) {
		int temp;
		if (x2<x1) {//switch
			temp = x1;
			x1 = x2;
			x2 = temp;
		}
		if (y2<y1) {//switch
			temp = y1;
			y1 = y2;
			y2 = temp;
		}

		Point topLeft = new Point(x1, y1);
		Point bottomRight = new Point(x2, y2);
		Rectangle bounds = new Rectangle(x1, y1, x2 - x1, y2 - y1);

		ArrayList<SearchHit> results = ((SearchEngine) renderer).findFilters(pageNumber, false);
		ArrayList<SearchHit> newResults = new ArrayList<>();

		//Iterate through co-ordinate list to see if there are any words to add to the region list
		for (SearchHit result : results) {
			Rectangle blockBounds = result.getBounds();
			if (bounds.intersects(blockBounds) || bounds.contains(blockBounds)) {
				// inside the region
			} else if (blockBounds.y>=y1 && blockBounds.y<=y2) {
				// on one of the region's lines
			} else//else its not included
				continue;

			// The new hit carries only trimmed bounds; no other field of the found hit is copied.
			SearchHit newItem = new SearchHit();
			Rectangle newRect = new Rectangle(blockBounds.x, blockBounds.y, blockBounds.width, blockBounds.height);

			// The trim applies only where a corner falls inside the hit. A hit at x 10 with width
			// 100 that holds the top-left corner (40, y) becomes x 40 with width 70, and one
			// holding the bottom-right corner is cut at x2.
			if (newRect.contains(topLeft)) {
				int diff = topLeft.x - newRect.x;
				newRect.x = topLeft.x;
				newRect.width -= diff;
			}
			if (newRect.contains(bottomRight)) {
				int diff = newRect.x + newRect.width - bottomRight.x;
				newRect.width -= diff;
			}

			newItem.setBounds(newRect);
			newResults.add(newItem);
		}

		if (isComplexSearch && newResults!=null) {
			ArrayList<SearchHit> complexResults = null;

			boolean newLine = true;

			// With more than 50 hits, the first and last hits are kept as they are and all middle
			// hits are merged. Because newLine is never set back to true, they become a single
			// item.
			if (newResults.size()>50) {
				complexResults = new ArrayList<>();

				int minX = -1, restrictedMaxX = -1, minWidth = -1;

				// Finds the smallest left edge and the span to the largest right edge. For hits at
				// x 10 w 50, x 5 w 20 and x 30 w 100, minX ends at 5 and minWidth at 125.
				for (SearchHit result : newResults) {
					Rectangle blockBounds = result.getBounds();

					if (minX==-1 || blockBounds.x<minX) {
						minX = blockBounds.x;
						if (restrictedMaxX==-1) {
							restrictedMaxX = blockBounds.x + blockBounds.width;
						} else if (restrictedMaxX>blockBounds.x + blockBounds.width) {
							minWidth = restrictedMaxX - blockBounds.x;
						}
					}

					if (minWidth==-1 || (blockBounds.x + blockBounds.width)>restrictedMaxX) {
						restrictedMaxX = blockBounds.x + blockBounds.width;
						minWidth = blockBounds.x + blockBounds.width - minX;
					}
				}

				boolean firstSet = false;
				SearchHit currentItem = null;
				Rectangle currentBounds = null;

				Iterator<SearchHit> el = newResults.iterator();
				while (el.hasNext()) {
					SearchHit result = el.next();
					Rectangle blockBounds = result.getBounds();

					if (!firstSet) {
						//Add first line
						complexResults.add(result);
						firstSet = true;
					} else {
						//the middle lines are merged into one item
						if (el.hasNext()) {

							// The merged item spans the full horizontal extent and starts at the
							// top of the first middle hit.
							if (newLine) { //Lets create a new item for this line of text!
								currentItem = new SearchHit();
								currentItem.setKeywords(result.getKeywords());
								currentBounds = new Rectangle(minX, blockBounds.y, minWidth, blockBounds.height);
								currentItem.setBounds(currentBounds);
								complexResults.add(currentItem);

								newLine = false;
							}

							//See if this is a new bottom line
							if ((blockBounds.y + blockBounds.height)>(currentBounds.y + currentBounds.height))
								currentBounds.height = blockBounds.y + blockBounds.height - currentBounds.y;

						} else {
							//Add the last item to complete region list
							complexResults.add(result);
						}
					}

				}
			} else
				complexResults = newResults;

			// Each rectangle is widened by 1 pixel on each side and 2 pixels downward before its
			// text is queried; (20,30,100,12) is queried as (19,30)-(121,44).
			for (SearchHit result : complexResults) {
				Rectangle blockBounds = result.getBounds();

				int x1inc = blockBounds.x - 1;
				int y1inc = blockBounds.y;
				int x2inc = x1inc + blockBounds.width + 2;
				int y2inc = y1inc + blockBounds.height + 2;

				boolean isFront = true;

				String prefix = ((SearchEngine) renderer).buildQuery(pageNumber, x1inc, y1inc, x2inc, y2inc, isFront);

				isFront = false;
				String suffix = ((SearchEngine) renderer).buildQuery(pageNumber, x1inc, y1inc, x2inc, y2inc, isFront);

				result.setPrefix(prefix);
				result.setSuffix(suffix);
			}
			return complexResults;
		}

		// Hits returned without a complex search get no prefix or suffix.
		return newResults;
	}


	@Override
	public boolean supportsSearch()  {
		return renderer instanceof SearchEngine;
	}

	@Override
	public boolean isSupported() {
		// The reusable flag decides whether getResolution and setResolution use the settings'
		// priority.
		return settings.isReusable();
	}

	private final void configureSource(final PageRenderer renderer, int pageIndex, Object owner, final ImageResult img, boolean isMultiPageMode) {
		// A null renderer or image leaves img untouched.
		if (renderer!=null && img!=null)
			img.attachSource(renderer.getFilter(), pageIndex, owner, isMultiPageMode, sourceName);
	}

	@Override
	public int getResolution() {
		if(isSupported())
			return settings.getPriority();
		else {
			return ViewerUtil.DEFAULT_RESOLUTION;
		}
	}

	@Override
	public void setResolution(int resolution) {
		if(isSupported())
			settings.setPriority(resolution);
	}
	/**
	 * set text smoothing on
	 */
	@Override
	public void setSmoothing(final boolean smoothText) {
		settings.setCacheable(smoothText);
	}

	@Override
	public boolean isSmoothing() {
		return settings.isCacheable();
	}

	/**
	 * The listener is called only for requests that are neither raw nor multi-page; a null request
	 * or a null listener sends nothing.
	 */
	protected final void notifyStatus(StatusListener2 auditListener, StatusEvent event, FilterRequest req) {
		if(req!=null && !req.raw && !req.multiPage){
			if(auditListener!=null)
				auditListener.statusChanged(event);
		}
	}

	@Override
	public void log(String message) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			if(logDelegate != null)
				logDelegate.log(message);
			else {
				message = settings.getName()+": "+message;
				jiLogManager.logText(sourceName, message);

			}
		}
	}

	@Override
	public void log(String message, Throwable exception) {
		if(logDelegate != null)
			logDelegate.log(message, exception);
		else{
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				message = settings.getName()+": "+message;
				jiLogManager.logText(sourceName, message);
			}
			jiLogManager.handleException(sourceName, exception);
		}
	}


	@Override
	public int openDocument(BinaryReader reader, String objectName, String mapLocation, FilterContext2 viewerProperties, boolean loadData, String label, DocumentSource dataSource, StatusListener2 auditListener, boolean ignoreRejection) {

		int status = 6;

		try{
			createRenderer(auditListener, viewerProperties);
		}catch(Exception e){
			log(null, e);
			return status;
		}
		
		if(renderer != null){
			status = renderer.getStartOffset(reader);
		}

		return status;
	}

	@Override
	public boolean hasOption(String type) {
		return settings.hasParameter(type);
	}

	@Override
	public void setLogger(jiLogger logger) {
		this.logDelegate = logger;
	}

	@Override
	public void setListener(LabelSource listener) {

	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

	@Override
	public Hashtable getDefaults() {

		Hashtable userValues = null;

		if (helper != null)
			helper.getAll();

		return userValues;
	}

	@Override
	public Map<String, String> getParameters() {
		return null;
	}

	@Override
	public Hashtable getOptionMap() {
		return null;
	}

	@Override
	public AnnotationList readAnnotations(BinaryReader input_stream, final AnnotationList annotations, final ImageResult image, StatusListener2 auditListener, final AnnotationContext annotationContext, String user_password, int pageus, boolean forHTML, int pageIndex) throws Exception {

		if(renderer!=null){

			AnnotationVisitor visitor = new AnnotationVisitor() {
				@Override
				public void visitAnnotation(SelectionState state) throws Exception {

					Annotation current = (Annotation) state.getAnnotationReference();

					// Width and height are read before prepare and finish run, so the bounds use
					// the size the image had on entry.
					int w = image.getWidth(),
							h = image.getHeight();

					image.prepare();
					image.finish();

					current.setPageBounds(new Dimension(w, h), image.getOffsetX(), image.getOffsetY(), image.getZoom());

					annotations.addItem(current, annotationContext);

					// Each annotation read here is marked as not printable, copyable, editable or
					// exportable.
					SecureSettings security = current.getAttributes();
					security.setPrintable(false);
					security.setCopyable(false);
					security.setEditable(false);
					security.setExportable(false);
				}
			};

			int imagePage = image.pageIndex;

			renderer.readAnnotations(input_stream, visitor, image, imagePage);
		}

		return annotations;
	}

	/**
	 * Does nothing when the pre-scan setting is off, or once either static list is set; if both
	 * list calls return null, the check runs again on the next decode. Base fonts load only when
	 * the font list is non-null and empty. A renderer that is an EntryStore must also be a
	 * jiLoggingLogger for the cast below.
	 */
	private void loadFontResources(FilterRequest req, boolean addFontResources){

		if(!ViewerSettings.isEnabledFor(sourceName, ViewerSettings.PDFPreScan)){
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log("PDF font recording and resource upload disabled");

			return;
		}

		if (installedFonts!=null || fontResourceNames!=null) {  // not first use
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log("Already checked for installed font resources...");

			return;
		}

		Component parentFrame = (req.context==null) ? null : req.context.getComponent();

		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			log("Checking for installed font resources...");

		installedFonts = FontResourceLoader.listInstalledCmaps(formatName, sourceName);
		fontResourceNames = FontResourceLoader.listInstalledFonts(formatName, sourceName);

		if(fontResourceNames!=null && fontResourceNames.length==0) {

			if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log("Loading base fonts...");

			//load the base set of fonts
			FontResourceLoader.loadFontResource(parentFrame, sourceName, req.listener, req.raw, req.multiPage, "basefonts.zip", null);
		}

		if (addFontResources) {
			if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				log("Checking document for missing font resources...");

			FontResourceLoader.loadIndex(
					req.listener, parentFrame, sourceName, jiLogManager.isTrace(jiLogManager.TRACE_FILTER));
		}

		if(renderer instanceof EntryStore){
			boolean uploaded = FontResourceLoader.buildFontList(req,  addFontResources, parentFrame, sourceName, (jiLoggingLogger)renderer, installedFonts, fontResourceNames, (EntryStore)renderer, formatName, null);

			// After an upload, both lists are read again so that other instances see the new
			// resources.
			if(uploaded) {
				//refresh list of installed fonts
				installedFonts = FontResourceLoader.listInstalledCmaps(formatName, sourceName);
				fontResourceNames = FontResourceLoader.listInstalledFonts(formatName, sourceName);
			}
		}
	}

	@Override
	public void releaseImage(ImageResult img) {
		super.releaseImage(img);
		if(renderer!=null)
			renderer.reset();
	}

	@Override
	public float getPageHeight(int index) {
		return renderer!=null ? renderer.getPageHeight(index) : -1;
	}

	@Override
	public float getPageWidth(int index) {
		return renderer!=null ? renderer.getPageWidth(index) : -1;
	}

	@Override
	public boolean isAvailable() {
		return !(settings instanceof PdfFilterConfig);
	}

	@Override
	public int renderPage(final Graphics2D g2, final int pageNumber, final float scaling, final Rectangle imageBounds) {
		if(renderer!=null) {
			try{
				return renderer.renderPage(g2, pageNumber, scaling, imageBounds);
			}catch (Throwable e) {
				return -1;
			}
		}

		return -1;
	}

	@Override
	public void setOutputFormat(ImageResult img, String userPassword) {
		super.setOutputFormat(img, userPassword);

		if(renderer!=null) {
			//allow clean up of resources
			renderer.endDocument();
		}
	}

	@Override
	public FilterCapabilities getCapabilities() {
		if(renderer!=null) {
			return renderer.getFontFinder();
		}

		return null;
	}

	/**
	 * The pages of the document as the renderer has them; the renderer reads the whole document
	 * when it opens it, so its pages are complete. Without a renderer the document has failed.
	 */
	@Override
	public PageProvider getSource() {
		// Each call returns a new view that reads the renderer field at query time, so it reflects
		// a renderer created later; hasPageChanged is always false.
		return new PageProvider() {
			@Override
			public int getPageCount() {
				return renderer != null ? renderer.getPageCount() : 0;
			}

			@Override
			public boolean hasPageChanged(int pageNumber) {
				return false;
			}

			@Override
			public boolean isComplete() {
				return renderer != null;
			}

			@Override
			public boolean isFailed() {
				return renderer == null;
			}
		};
	}
}
