/*
 * Decodes Word, PowerPoint and Excel documents into page images through a renderer engine that
 * each subclass creates. renderPage creates the engine once and starts a DocumentOpener thread
 * that feeds the input to engine.renderStream. It then waits, using wait/notify on this object,
 * for a PageWaiter thread that blocks on the engine until the requested page is ready, and
 * computes the output size, possibly lowering the DPI to fit a memory limit. fillBitmap later
 * draws the resolved page into a canvas. Engine callbacks update the shared page count, open flag,
 * truncation state and error code, and forward events to the registered DocumentChangeListeners.
 */
package doc.filter.office;

import com.renririx.util.api.StatusListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.ThreadUtil;
import ui.awt.Worker;
import app.document.Document2;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.EntryStore;
import app.filter.FilterContext2;
import app.filter.FilterMarker;
import app.filter.FilterRequest;
import app.filter.ImageDecoder;
import app.filter.AbortCheck;
import app.filter.PageView;
import ji.filter.external.RendererFilter;
import ji.fontfinder.FontFinder2;
import app.graphic.Dialogs;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.SeekableInputStream;
import app.io.CacheManager;
import app.io.ModuleException;
import ji.logging.jiLogger;
import ji.res.Messages;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1event.PageCountEvent;
import ji.v1event.DocumentChangeListener;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * OfficeDecoder - An abstract class providing support for decoding Office Open
 * XML and legacy Microsoft Office documents.
 */
public abstract class OfficeDecoder implements jiLogger, StatusListener,
		EntryStore {
	/**
	 * When true, renderPage prints a notice and uses a page wait timeout of 100000 seconds instead
	 * of the configured one.
	 */
	private static boolean debugMode = false;
	protected String sourceName;
	protected FilterContext2 settings;
	protected boolean opening; // set once the loader thread starts opening the
								// document
	protected AtomicBoolean abortFlag = new AtomicBoolean(false);
	protected Hashtable fontTable = new Hashtable();
	/**
	 * Stays -1 until paginationEnd or paginationError reports a count; getPageCount reports at
	 * least 1, but firePageUpdated and the truncation code read this raw value.
	 */
	private int pageCount = -1;
	private boolean documentOpened; // set to true in docOpenEnd
	/**
	 * A copy-on-write set lets the fire methods iterate while another thread adds listeners, and
	 * it ignores a listener added twice.
	 */
	protected Set<DocumentChangeListener> listeners = new CopyOnWriteArraySet<DocumentChangeListener>();
	protected OfficeRenderer engine; // the office render component
	protected CachingImageDecoder resources;
	protected FontFinder2 fontFinder;
	protected OfficeFilter filterContext;
	protected Worker worker; // a thread that loads the document
	/**
	 * Font family to resolved name as reported through put; only the first report for a family is
	 * kept.
	 */
	protected final Map<String, String> requestedFonts;
	/**
	 * Unembedded font name to substitute family, for fonts accepted by insert with fontType 0;
	 * altFontSubstitutions holds those with any other fontType.
	 */
	protected final Map<String, String> fontSubstitutions;
	protected final Map<String, String> altFontSubstitutions;
	StatusPoller statusPoller;
	Worker statusThread;
	/**
	 * When false, docOpenEnd and paginationEnd skip their listener events; renderPage sets it on
	 * every open.
	 */
	private boolean pageCountUpdates = true;;
	private Worker pageWaitThread;
	/**
	 * -1 while the page wait is pending; otherwise holds the engine's blockForPage status, or 1
	 * after a timeout or a failed wait. renderPage treats 3 as page ready and 4 as ready but
	 * needing an update.
	 */
	private int pageStatus = -1;
	private boolean fontWarningShown;
	/**
	 * Read by the wait loop like page count growth: while true, the timeout keeps restarting.
	 */
	private boolean pageChanged;
	/**
	 * Pages that came back with status 4 and have not yet rendered with status 3; a page can be
	 * listed more than once.
	 */
	private final ArrayList<Integer> updatedPages = new ArrayList<Integer>();
	private int errorCode;
	private boolean truncated;
	private int truncatedAtPage;
	/**
	 * Loaded lazily by initIoSettings and then kept for the life of the decoder.
	 */
	private app.io.ViewerSettings viewerSettings;
	private static final int defaultDepth = ViewerUtil.defaultDepth;

	/**
	 * Constructs an OfficeDecoder instance. Creates the font finding mechanism
	 * and initializes the other fields.
	 * 
	 * @param sourceName
	 *            - the name of the source
	 * @param settings
	 *            - configuration parameters
	 * @param filterContext
	 *            - the context for this instance, a filter or a renderer.
	 * @param imageDecoder
	 *            - the decoder wrapped by the resource cache
	 */
	public OfficeDecoder(String sourceName, FilterContext2 settings,
			OfficeFilter filterContext, ImageDecoder imageDecoder)
			throws Exception {
		this.sourceName = sourceName;
		this.settings = settings;
		this.filterContext = filterContext;
		// Every image request of the renderer goes through this caching wrapper, which
		// releaseResources disposes.
		resources = new CachingImageDecoder(imageDecoder);
		// The font finder receives this decoder, which also implements the insert, put and getAll
		// font store methods.
		this.fontFinder = new FontFinder2(sourceName, this, settings);

		requestedFonts = new HashMap<String, String>();
		fontSubstitutions = new HashMap<String, String>();
		altFontSubstitutions = new HashMap<String, String>();
		fontWarningShown = false;
	}

	protected abstract String getLogPrefix();

	/**
	 * Page sizes from the engine are in units of this many per inch; renderPage divides the
	 * requested DPI by it, so 144 DPI gives a scale of 2.
	 */
	protected int getFilterDpi() {
		return 72;
	}

	protected void releaseResources() {
		log("Office Decoder releasing resources.........");
		if (resources != null)
			resources.dispose();
	}

	protected void closeDocument(ImageResult result) {
		log("Office Decoder Closing");
		// Both threads are stopped, each joined for up to 999 ms, before the engine is closed; a
		// failure in close is logged, not thrown.
		stopWorker();
		stopWaitThread();
		if (engine != null) {
			try {
				engine.close();
			} catch (Exception e) {
				jiLogManager.handleException(sourceName, e);
			}
		}
	}

	protected void stopWorker() {
		if (worker != null) {
			worker.interrupt();
			try {
				worker.join(999);
			} catch (Exception ex) {
				jiLogManager.handleException(sourceName, ex);
			}
			// The status poller is stopped only when a loader thread exists.
			if (statusPoller != null)
				statusPoller.stop();
		}
	}

	protected void stopWaitThread() {
		if (pageWaitThread != null) {
			pageWaitThread.interrupt();
			try {
				pageWaitThread.join(999);
			} catch (Exception ex) {
				jiLogManager.handleException(sourceName, ex);
			}
		}
	}

	protected final void sendStatus(StatusListener2 statusListener,
			StatusEvent evt, FilterRequest opts) {
		// Null options, raw requests and multi-page requests never produce status events.
		if (opts == null)
			return;
		if (opts.raw || opts.multiPage)
			return;
		if (statusListener != null)
			statusListener.statusChanged(evt);
	}

	/**
	 * Shows a status message through a polling thread; an empty text stops the
	 * polling.
	 */
	protected final void setStatusMessage(StatusListener2 statusListener,
			String text, int progress, FilterRequest opts) {
		if (opts == null)
			return;
		if (opts.raw || opts.multiPage)
			return;
		try {
			// A new poller thread is made only when none is alive, the text is non-empty and a
			// listener is given; otherwise the running poller is reused.
			if (statusThread == null || !statusThread.isAlive()) {
				if (!ViewerUtil.isNullOrEmpty(text)) {
					if (statusListener != null) {
						statusPoller = new StatusPoller(this,
								statusListener, true, sourceName);
						statusThread = ThreadUtil.createThread(sourceName,
								statusPoller);
					}
				}
			}

			// Empty text stops the poller and drops both references, so the next non-empty message
			// starts a fresh thread.
			if (ViewerUtil.isNullOrEmpty(text)) {
				if (statusPoller != null) {
					statusPoller.stop();
					statusPoller = null;
				}
				statusThread = null;
			} else
				statusPoller.setStatus(text);
		} catch (Throwable t) {
			jiLogManager.handleException(sourceName, t);
		}
	}

	public ImageResult renderPage(FilterRequest opts, int fileType, int dpi)
			throws Exception {
		jiLogManager.isTrace(jiLogManager.TRACE_FILTER);
		ImageResult result = null;
		// Multi-page requests count as all-pages requests unless their limit is 6.
		boolean getAllPages = (opts.multiPage && opts.limit != 6);
		Exception ex = null;
		try {
			result = new ImageResult();
			result.setResultCode(0);
			result.complete = false;
			int pageNumber = -1;
			int resolvedPageNum = -1;

			// DocumentOpener sets opening when it starts, so the document is opened once per
			// decoder and later calls go straight to page resolution.
			if (!opening && !isAborted()) {
				String startMethodName = null;
				startMethodName = getOpenMethod(fileType);
				if (startMethodName == null)
					return null;

				/*
				 * Create the Office renderer
				 */
				if (this.engine == null) {
					// The engine is kept across calls; a creation failure is rethrown as a
					// ModuleException, which the catch below passes on instead of logging.
					try {
						this.engine = createEngine(this, this);
					} catch (Exception e) {
						throw new ModuleException(e.getMessage());
					}
				}

				// Multiple files mode combined with an all-pages request turns off page count and
				// open events for this document.
				if (settings.isMultipleFilesMode() && getAllPages)
					pageCountUpdates = false;
				else
					pageCountUpdates = true;
				log("Setting page count updates to " + pageCountUpdates);
				log("Opening Doc, " + opts.mimeType + " as "
						+ opts.dataSource.getDisplayName());
				openDocument(opts.input, startMethodName, opts.listener, opts);
			}
			if (!isAborted()) {
				/*
				 * Determine page number
				 */
				opts.pageIndex = Math.max(opts.pageIndex, 1);
				pageNumber = opts.pageIndex;
				resolvedPageNum = resolvePageNumber(this, opts.pageIndex, opts,
						opts.context, result);

				if (resolvedPageNum == -1) {
					logAlways("Could not get a valid page number for page "
							+ pageNumber);
					return null;
				}
				/*
				 * Start a thread to wait for the page
				 */
				try {
					this.setPageStatus(-1);
					pageWaitThread = ThreadUtil.createThread(sourceName,
							new PageWaiter(resolvedPageNum));
				} catch (Exception e) {
					jiLogManager.handleException(sourceName, e);
				}
				int pageWaitTimeout = ViewerSettings.getInt(sourceName,
						ViewerSettings.docOpenTimeout);
				if (this.debugMode) {
					System.out.println("*** DEBUG IS ON ***");
					pageWaitTimeout = 100000;
				}
				// The timeout is measured from the last sign of progress, so a document that is
				// still paginating keeps getting time: with a 30 s timeout and page count growth
				// at 10 s and 25 s, the wait ends at 55 s.
				long lastTime = System.currentTimeMillis(); // time at which
															// the page count
															// last grew
				int oldPageCount = 0;

				while ((this.pageStatus == -1)) {
					// Checking the status again inside the monitor keeps the loop from sleeping
					// after setPageStatus has already called notifyAll; each wait lasts at most
					// 500 ms.
					synchronized (this) {
						try {
							if (this.pageStatus == -1)
								this.wait(500);
						} catch (InterruptedException ex1) {
						}
					}
					if (pageCount > oldPageCount || pageChanged)
						lastTime = System.currentTimeMillis();
					oldPageCount = pageCount;
					int timeout = pageWaitTimeout;
					// Max wait period has expired
					if ((System.currentTimeMillis() - lastTime) >= (timeout * 1000)) {
						logAlways("******** Wait for page " + resolvedPageNum
								+ " timed out");
						// Abort the page wait operation
						this.setPageStatus(1);
						this.setTruncated(true);
						if (settings.isBurning())
							setErrorCode(1872);
						else
							setErrorCode(1854);
						setTruncatedAtPage(resolvedPageNum);
						stopWaitThread();
						stopWorker();
						this.docOpenEnd();
					}

				}
				if (this.pageStatus == 3) {
					log("Got page " + resolvedPageNum);
				} else if (this.pageStatus == 4) {
					log("Got page but update needed " + resolvedPageNum);
					addUpdatePage(resolvedPageNum);
				} else {
					logAlways("Unable to get page " + resolvedPageNum
							+ ", result = " + pageStatus);
					// An error code set earlier, for example by insert or the timeout, is kept
					// rather than overwritten.
					if (getErrorCode() == 0) {
						setTruncated(true);
						if (settings.isBurning())
							setErrorCode(1873);
						else
							setErrorCode(1855);
						setTruncatedAtPage(resolvedPageNum);
					}
				}
			}
			// An abort during opening or waiting makes the whole call return null.
			if (abortFlag.get()) {
				log("Document open aborted: " + opts.mimeType);
				return null;
			}
			// Work out the size of the requested page
			int scaledDpi = dpi;
			int filterDpi = getFilterDpi();
			if (getAllPages)
				scaledDpi = ViewerUtil.maxChars;
			double scale = (double) scaledDpi / (double) filterDpi;
			loadPageSize(result, resolvedPageNum);
			int width = (int) (result.pageWidth * scale);
			int height = (int) (result.pageHeight * scale);
			int depth = 24;
			int left = (int) (result.leftMargin * scale);
			int top = (int) (result.topMargin * scale);
			initIoSettings(sourceName);
			boolean doScaling = false;
			// Scaling of large pages is considered only outside PageView contexts and only when
			// the viewer flag is set.
			if (!(filterContext instanceof PageView))
				doScaling = viewerSettings.isFlagSet(ViewerUtil.scaleLargePagesFlag);
			if (doScaling) {
				result.setScaled(true); // set to true if a scaling factor
										// applied
				result.requestedDpi = dpi;
				// A limit below 1 MB is replaced by OfficeFilter.DEFAULT_RESOLUTION. The estimate
				// is in pixels; above 8-bit default depth it becomes 4 bytes per pixel and the
				// limit is doubled. The DPI is divided by the square root of the overshoot so the
				// area fits: 5000 by 4000 pixels gives 80,000,000 against 20,000,000, a ratio of
				// 4, so 300 DPI becomes 150.
				long maxMemory = viewerSettings.getMemoryLimit();
				if (maxMemory < 1024 * 1024)
					maxMemory = OfficeFilter.DEFAULT_RESOLUTION;
				long estimatedMemory = (long) width * height;
				if (defaultDepth > 8) {
					estimatedMemory *= 4;
					maxMemory *= 2;
				}
				if (estimatedMemory > maxMemory) {
					scaledDpi = (int) Math
							.round((double) dpi
									/ Math.sqrt((double) estimatedMemory
											/ maxMemory));
					// Sizes go through inches rounded to one decimal, formatted with Locale.ROOT
					// so the decimal point parses back with Double.valueOf, then are rounded up at
					// the new DPI: 5000 pixels at 300 DPI is 16.7 inches, which gives 2505 at 150
					// DPI.
					DecimalFormat df = new DecimalFormat("#.#",
							DecimalFormatSymbols.getInstance(Locale.ROOT));
					double d0 = Double.valueOf(df.format((double) width
							/ (double) dpi));
					double d1 = Double.valueOf(df.format((double) height
							/ (double) dpi));
					double d2 = Double.valueOf(df.format((double) left
							/ (double) dpi));
					double d3 = Double.valueOf(df.format((double) top
							/ (double) dpi));
					width = (int) Math.ceil(d0 * (double) scaledDpi);
					height = (int) Math.ceil(d1 * (double) scaledDpi);
					left = (int) Math.ceil(d2 * (double) scaledDpi);
					top = (int) Math.ceil(d3 * (double) scaledDpi);
					// The default depth replaces 24 bits only when the DPI was reduced.
					depth = defaultDepth;
				}
			}
			log("Scale factor: " + scale + ", requested DPI: " + dpi
					+ ", adjusted DPI: " + scaledDpi + ", filter DPI: "
					+ filterDpi);
			result.setWidth(width);
			result.setHeight(height);
			result.x = left;
			result.y = top;
			result.setDpiX(scaledDpi);
			result.setDpiY(scaledDpi);
			result.bitDepth = depth;
			result.sourceLength = opts.input.lengthOf(sourceName); // length of
																	// the data
																	// source
			// A page attribute fixes the result code to 1
			int attrPage = ViewerUtil.getPageNumberFrom(opts.owner, -1,
					sourceName);
			if (attrPage != -1) {
				result.setResultCode(1);
			} else {
				synchronized (result) {
					if (!this.isDocumentOpened())
						result.complete = false;
					int pageCount = this.getPageCount();
					result.setResultCode(pageCount);
				}
			}
			result.sourceLength = opts.input.lengthOf(sourceName); // length of
																	// the data
																	// source
			result.dataSource = opts.dataSource;
			result.mimeType = opts.mimeType;
			result.requestedPage = pageNumber;
			result.resolvedPage = resolvedPageNum;
			result.setSourceInfo(this.filterContext.getPreviewPage());

		} catch (ModuleException e1) {
			throw e1;
		} catch (Throwable ex0) {
			result = null;
			jiLogManager.handleException(sourceName, ex0);
			Throwable masterException = ex0;
			while (true) {
				masterException = masterException.getCause();
				if (masterException == null)
					break;
				jiLogManager.handleException(sourceName, masterException);
			}
		} finally {
			// Runs on every exit, including the early null returns, so the status poller is always
			// stopped.
			setStatusMessage(opts.listener, "", -1, opts);
		}
		return result;
	}

	protected void loadPageSize(ImageResult result, int resolvedPageNum) {
		try {
			// Base and page sizes are both set from the engine in filter units; a failure is
			// logged and leaves the result's earlier values.
			result.baseWidth = result.pageWidth = (int) engine.getPageWidth(resolvedPageNum);
			result.baseHeight = result.pageHeight = (int) engine.getPageHeight(resolvedPageNum);
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
		}
	}

	/**
	 * Resolves the page to render from the page attribute, the multiple files
	 * mode and the known page count.
	 */
	private final int resolvePageNumber(OfficeDecoder osd, int pageNumber1,
			FilterRequest opts, FilterContext2 settings, ImageResult result) {
		int pageNumber = pageNumber1;
		int resolvedPageNum = pageNumber;

		try {
			result.pageFromAttr = false;
			if (osd != null) {
				if (opts != null && opts.owner != null) {
					int pageFromAttrSet = ViewerUtil.getPageNumberFrom(
							opts.owner, -1, sourceName); // gets the page number
															// if a page
															// attribute is set.
															// Otherwise returns
															// -1
					if (pageFromAttrSet != -1) {
						resolvedPageNum = pageFromAttrSet;
						result.pageFromAttr = true;
					} else {
						try {
							if (settings.isMultipleFilesMode()) {
								resolvedPageNum = 1;
								result.pageFromAttr = true;
							}
						} catch (Exception e) {
							jiLogManager.handleException(sourceName, e);
						}
					}
				}
				if (osd.isDocumentOpened()) {
					resolvedPageNum = Math.min(resolvedPageNum,
							osd.getPageCount());
				}
			}
		} catch (Exception ex1) {
			jiLogManager.handleException(sourceName, ex1);
		}

		return resolvedPageNum;
	}

	protected abstract OfficeRenderer createEngine(jiLogger logger,
			StatusListener listener) throws Exception;

	/**
	 * Maps file type codes 2 to 7 to the engine method name later passed to renderStream; codes 6
	 * and 7 share the Excel method and any other code gives null.
	 */
	private String getOpenMethod(int fileType) {
		String startMethodName = null;
		if (fileType == 2) {
			log("Opening Word 2007 document");
			startMethodName = "openDocx";
		} else if (fileType == 3) {
			log("Opening Word document");
			startMethodName = "openDoc";
		} else if (fileType == 4) {
			log("Opening PowerPoint 2007 document");
			startMethodName = "openPptx";
		} else if (fileType == 5) {
			log("Opening PowerPoint document");
			startMethodName = "openPpt";
		} else if (fileType == 6 || fileType == 7) {
			log("Opening Excel document");
			startMethodName = "openExcelDoc";
		} else {
			startMethodName = null;
			log("*** Invalid document type: " + fileType + " ***");
		}
		return startMethodName;
	}

	/**
	 * Starts a background thread that opens the document with the given
	 * method.
	 */
	protected void openDocument(BinaryReader data, String startMethodName,
			StatusListener2 statusListener, FilterRequest opts)
			throws Exception {
		// Failures are logged, not thrown, in spite of the throws clause; the settings object is
		// registered as a document change listener.
		try {
			DocumentOpener loader = new DocumentOpener(data, startMethodName,
					statusListener, this, opts);
			/*
			 * Create the office document background loading thread and start it
			 * up.
			 */
			worker = ThreadUtil.createThread(sourceName, loader);
			this.addListener(settings);
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
		}
	}

	/**
	 * Renders the resolved page of the request into the given canvas.
	 * 
	 * @param dib
	 *            - the canvas to be filled
	 */
	public ImageCanvas fillBitmap(ImageCanvas dib, FilterRequest opts,
			AbortCheck target) throws Exception {
		try {
			try {
				DocumentSource ds = opts.output.dataSource;
				int aPage = -1; // the index of the page to be rendered
				StatusListener2 statusListener = opts.listener;
				double scale = 1.00;

				try {
					aPage = opts.output.resolvedPage;
					// The scale is the target DPI divided by the page width. The band height fits
					// a 4 MB buffer at 4 bytes per pixel: width 612 and scale 2 give rows of 4896
					// bytes, 2097152 / 4896 gives 428 lines, clamped to the range 1 to the page
					// height.
					scale = (double) opts.output.getTargetDpi()
							/ (double) opts.output.pageWidth;
					log("Scale Factor = " + scale);
					int buf = 4 * 1024 * 1024;    // bytes
					int bandHeight = (int) ((double) buf / scale / (int) ((double) opts.output.pageWidth * 4 * scale));
					if (bandHeight < 1)
						bandHeight = 1;
					else if (bandHeight > opts.output.pageHeight)
						bandHeight = opts.output.pageHeight;
					int scaledBandHeight = (int) ((double) bandHeight * scale);
					int bands = opts.output.pageHeight / bandHeight;
					log("Band count: " + bands + ", band size: "
							+ scaledBandHeight);
					double bandStep = (double) 100 / (double) bands;

					String statusText = "";
					// A page label for the status message is built only when the context is a
					// Document2.
					if (opts.context instanceof Document2) {
						Document2 doc = (Document2) opts.context;
						statusText = doc.getPageLabel(aPage, null);
						statusText = Messages.formatMessage(1727, sourceName,
								new Object[] { statusText });
						sendStatus(statusListener, new StatusEvent(this, 9,
								statusText, 0, opts.multiPage), opts);
					}

					/*
					 * Fill the allocated bitmap buffer
					 */
					RendererFilter.renderToDib(sourceName, target,
							engine.createPageRenderer(), dib, opts.raw,
							opts.output, aPage, buf, this);

					// A page whose status is now 3 is final and leaves the update list; pages
					// still at 4 stay listed for isPageUpdated.
					int prc = engine.blockForPage(aPage);
					if (prc == 3)
						removeUpdatePage(aPage);
				} finally {
					log("Finished Filling Dib");
					sendStatus(statusListener, new StatusEvent(this, 10), opts);
				}

			} catch (Exception e) {
				// Rendering failures are logged, and the canvas is returned in whatever state it
				// is in.
				jiLogManager.handleException(sourceName, e);
			}
			return dib;
		} catch (Throwable t) {
			throw t;
		}
	}

	/****
	 * Tracing and error handling code
	 *********/
	/**
	 * Writes a trace message when document tracing is on.
	 */
	@Override
	public void log(String msg) {
		// Writes only when filter tracing is on; logAlways below writes in all cases.
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(sourceName, getLogPrefix() + msg);
	}

	private void logAlways(String msg) {
		jiLogManager.logText(sourceName, getLogPrefix() + msg);
	}

	@Override
	public void log(String logMsg, Throwable t) {
		if (logMsg != null)
			log(logMsg);
		jiLogManager.handleException(sourceName, t);
	}

	/**
	 * The flag is set before the engine is told, so isAborted reports true even while engine.abort
	 * runs; resume clears both.
	 */
	public final void abort() {
		abortFlag.set(true);
		if (engine != null) {
			engine.abort();
		}
	}

	public boolean isAborted() {
		if (abortFlag.get())
			log("aborted set to true");
		return abortFlag.get();
	}

	public int getPageCount() {
		// Before pagination reports a count, callers get 1, never 0 or -1.
		if (pageCount < 1)
			return 1;
		return pageCount;
	}

	public boolean isDocumentOpened() {
		return documentOpened;
	}

	@Override
	public void docOpenStart() {
		log("Doc open start");
	}

	@Override
	public void docOpenEnd() {
		// The flag is set first, then threads waiting on the filter context's monitor are woken;
		// the open event goes out only when page count updates are on.
		documentOpened = true;
		synchronized (filterContext) {
			filterContext.notifyAll();
		}
		if (pageCountUpdates) {
			fireDocumentOpened(this.getPageCount());
		}
		log("Doc open end - pagecount " + this.getPageCount()
				+ ", document truncated: " + this.isTruncated());
	}

	@Override
	public void paginationStart(int page) {
		if (jiLogManager.isTrace(jiLogManager.TRACE))
			log("Pagination start - page " + page);
	}

	@Override
	public void paginationEnd(int pageCount) {
		// The wait loop in renderPage reads this count as its progress signal.
		this.pageCount = pageCount;
		if (pageCountUpdates) {
			firePageCountChanged(pageCount);
		}
	}

	@Override
	public void paginationError(int pageCount, int causeOfError) {
		this.pageCount = pageCount;
		log("Pagination error - page " + pageCount + ", error " + causeOfError);
		firePageCountChanged(pageCount);
	}

	@Override
	public void renderingStart(int page) {
	}

	@Override
	public void renderingEnd(int page) {
	}

	@Override
	public void renderingError(int page, int error) {
		log("Rendering error: " + error + " on page " + page);
	}

	/*
	 * Notifies the listeners that a page was updated.
	 */
	@Override
	public void pageUpdate(int page) {
		log("Page update - page " + page);
		firePageUpdated(page);
	}

	/**
	 * The three fire methods send PageCountEvent types 10 for a count change, 11 for open and 12
	 * for a page update, skipping null listeners.
	 */
	public void firePageCountChanged(int pageCount) {
		for (DocumentChangeListener listener : listeners) {
			if (listener != null)
				listener.documentChanged(new PageCountEvent(this, 10,
						pageCount, -1));
		}
	}

	public void fireDocumentOpened(int pageCount) {
		for (DocumentChangeListener listener : listeners) {
			if (listener != null)
				listener.documentChanged(new PageCountEvent(this, 11,
						pageCount, -1));
		}
	}

	public void firePageUpdated(int pageNum) {
		for (DocumentChangeListener listener : listeners) {
			// The raw pageCount field is sent, so this can carry -1 before pagination.
			if (listener != null)
				listener.documentChanged(new PageCountEvent(this, 12,
						pageCount, pageNum));
		}
	}

	public void addListener(DocumentChangeListener listener) {
		listeners.add(listener);
	}

	public OfficeRenderer getEngine() {
		return this.engine;
	}

	/**
	 * Returns true when the substitute may be used. A name that was already substituted returns
	 * true at once, but a refused name is checked again on each call. Once truncated, every new
	 * font is refused with an error code.
	 */
	@Override
	public boolean insert(String unembeddedfontname, String verifiedfontfamily,
			String metricFamily, int fontType) {
		if (altFontSubstitutions.containsKey(unembeddedfontname)
				|| fontSubstitutions.containsKey(unembeddedfontname))
			return true;
		boolean result = true;
		log("Font " + unembeddedfontname + " requested");
		if (this.isTruncated()) {
			if (settings.isBurning())
				setErrorCode(1870);
			else
				setErrorCode(1852);
			log("Last page error already set");
			result = false;
		} else {
			if (PropertyAccess.getBooleanProperty(
					ViewerSettings.enableFontSubstitutionWarning, sourceName)) {
				// The warning dialog is shown at most once per decoder, with a message that
				// depends on whether document substitutions are allowed.
				if (!fontWarningShown) {
					String txt = null;
					fontWarningShown = true;
					if (PropertyAccess.getBooleanProperty(
							ViewerSettings.allowDocumentFontSubstitutions,
							sourceName))
						txt = ViewerUtil.wrapText(Messages.getCombinedMessage(
								new int[] { 1787, 246 }, sourceName), 80);
					else {
						txt = ViewerUtil.wrapText(Messages.getMessage(1852,
								sourceName), 80);
					}
					Dialogs.showLocalizedMessage(txt, settings, sourceName);
				}
			}
			// Substitution needs the document setting, and also the streaming or redaction setting
			// when those modes are active.
			if (!PropertyAccess.getBooleanProperty(
					ViewerSettings.allowDocumentFontSubstitutions, sourceName))
				result = false;
			if (settings.isStreaming())
				if (!PropertyAccess.getBooleanProperty(
						ViewerSettings.allowStreamingFontSubstitutions,
						sourceName)) {
					result = false;
				}
			if (settings.isBurning())
				if (!PropertyAccess.getBooleanProperty(
						ViewerSettings.allowRedactionFontSubstitutions,
						sourceName)) {
					result = false;
				}
			if (result) {
				logAlways("Font " + unembeddedfontname + " " + metricFamily
						+ " - substituting " + verifiedfontfamily);
				if (fontType == 0) {
					if (!fontSubstitutions.containsKey(unembeddedfontname))
						fontSubstitutions.put(unembeddedfontname,
								verifiedfontfamily);
				} else {
					if (!altFontSubstitutions.containsKey(unembeddedfontname))
						altFontSubstitutions.put(unembeddedfontname,
								verifiedfontfamily);
				}
			} else {
				logAlways("Font " + unembeddedfontname + " " + metricFamily);
				log("Throwing exception: Document contains font substitutions and will be truncated");
				// Truncation is recorded at the current raw page count, and the error code depends
				// on burning mode and on fontType.
				this.setTruncated(true);
				this.setTruncatedAtPage(pageCount);
				if (fontType == 0) {
					if (settings.isBurning())
						setErrorCode(1870);
					else
						setErrorCode(1852);
				} else {
					if (settings.isBurning())
						setErrorCode(1870);
					else
						setErrorCode(1869);
				}
			}
		}
		return result;
	}

	@Override
	public void put(String family, String resolvedFamily) {
		// Only the first resolution reported for a family is kept and logged.
		if (!requestedFonts.containsKey(family)) {
			log("Requested font: " + family + "- filename: " + resolvedFamily);
			requestedFonts.put(family, resolvedFamily);
		}
	}

	/**
	 * The map itself is returned, so callers see substitutions added later.
	 */
	public Map<String, String> getFontSubstitutions() {
		return this.fontSubstitutions;
	}

	@Override
	public Map<String, String> getAll() {
		return requestedFonts;
	}

	public Map<String, String> getAltFontSubstitutions() {
		return this.altFontSubstitutions;
	}

	/**
	 * Synchronized with notifyAll so the wait loop in renderPage wakes as soon as a status
	 * arrives.
	 */
	private synchronized void setPageStatus(int status) {
		pageStatus = status;
		this.notifyAll();
	}

	private void addUpdatePage(int pageNum) {
		this.updatedPages.add(Integer.valueOf(pageNum));
		log("Added page " + pageNum + " to update list");
	}

	/**
	 * Linear search over the update list; an empty list gives false.
	 */
	public boolean isPageUpdated(int pageNumber) {
		boolean isPageUpdated = false;
		if (updatedPages == null || updatedPages.size() <= 0)
			return isPageUpdated;
		int i = 0;
		for (i = 0; i < updatedPages.size(); i++) {
			if (pageNumber == updatedPages.get(i).intValue())
				return true;
		}
		return isPageUpdated;
	}

	/**
	 * Only the first matching entry is removed, so a page listed twice stays listed once.
	 */
	private void removeUpdatePage(int pageNum) {
		if (updatedPages == null)
			return;
		int i = 0;
		for (i = 0; i < updatedPages.size(); i++) {
			if (pageNum == updatedPages.get(i).intValue()) {
				updatedPages.remove(i);
				log("Removed page " + pageNum + " from update list");
				return;
			}
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean b) {
		this.truncated = b;
	}

	public int getTruncatedAtPage() {
		return truncatedAtPage;
	}

	public void setTruncatedAtPage(int truncatedAtPage) {
		this.truncatedAtPage = truncatedAtPage;
	}

	/**
	 * The cache is fetched only on the first call; a failure is logged and leaves the field null.
	 */
	private final void initIoSettings(String sourceName) {
		try {
			if (viewerSettings == null)
				viewerSettings = CacheManager.getCache(sourceName);
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
		}
	}

	/**
	 * Clears the abort status so that the document can be processed again.
	 */
	public void resume() {
		abortFlag.set(false);
		if (engine != null)
			engine.clearAbort();
	}

	/**
	 * getFontFinder.
	 *
	 * @return a {@link ji.fontfinder.FontFinder2} object.
	 */
	public FontFinder2 getFontFinder() {
		return this.fontFinder;
	}

	/**
	 * On its own thread, blocks until the engine reports the page, then publishes the status. Any
	 * failure publishes status 1; an interruption, as sent by stopWaitThread, also aborts the
	 * decoder and its engine.
	 */
	private class PageWaiter implements Runnable {
		private int pageNumber = -1;

		public PageWaiter(int resolvedPageNum) {
			this.pageNumber = resolvedPageNum;
		}

		@Override
		public void run() {
			try {
				log("Waiting for page " + pageNumber);
				int status = engine.blockForPage(pageNumber);
				setPageStatus(status);
			} catch (Exception e) {
				setPageStatus(1);
				if (e instanceof InterruptedException) {
					try {
						abort();
					} catch (Exception e1) {
						jiLogManager.handleException(sourceName, e1);
					}
				} else
					jiLogManager.handleException(sourceName, e);
			}
		}
	}

	/**
	 * Runs the engine's document load on the loader thread, showing message 1504 while
	 * renderStream runs. Return code 0 means success, codes below 32 non-fatal errors, 1024 an
	 * abort and 2048 invalid fonts; an exception counts as 32.
	 */
	private class DocumentOpener implements Runnable {

		private final String startMethod;
		private final BinaryReader stream;
		private final StatusListener2 statusListener;
		private final jiLogger logger;
		private final FilterRequest options;

		public DocumentOpener(BinaryReader stream, String startMethod,
				StatusListener2 statusListener, jiLogger logger,
				FilterRequest options) {
			this.stream = stream;
			this.startMethod = startMethod;
			this.statusListener = statusListener;
			this.logger = logger;
			this.options = options;
		}

		@Override
		public void run() {
			int returnCode = -1;
			// Set before loading starts so a later renderPage call does not open the document
			// again.
			opening = true;
			setStatusMessage(statusListener, Messages.getMessage(1504,
					sourceName), -1, options);
			try {
				jiLogger log = new jiLogger() {
					@Override
					public void log(String message) {
						jiLogManager.logText(stream.getSourceName(), message);
					}

					@Override
					public void log(String message, Throwable e) {
						if (message != null && message.length() > 0)
							log(message);
						jiLogManager.handleException(stream.getSourceName(), e);
					}
				};
				// The engine reads the input through a seekable wrapper.
				SeekableInputStream bufInput = new SeekableInputStream(stream);
				returnCode = engine.renderStream(bufInput, startMethod);
			} catch (Exception e) {
				jiLogManager.handleException(sourceName, e);
				returnCode = 32;
			}
			setStatusMessage(statusListener, "", -1, options);
			if (returnCode == 0)
				logger.log("Document opened without errors");
			else if (returnCode < 32)
				logger.log("******** Document contained non-fatal errors, status: "
						+ returnCode);
			else if (returnCode == 1024)
				logger.log("******** Document open aborted, last page processed: "
						+ pageCount);
			else if (returnCode == 2048)
				logger.log("******** Document contains invalid fonts, last page processed: "
						+ pageCount);
			else if (filterContext instanceof FilterMarker) {
				logger.log("******** Could not open doc, status: " + returnCode
						+ ", last page processed: " + pageCount);
				if (settings.isBurning())
					setErrorCode(1871);
				else
					setErrorCode(1853);
			} else
				logger.log("******** Status: " + returnCode
						+ ", last page processed: " + pageCount);

			// For FilterMarker contexts, every code of 32 or more, including 1024 and 2048, marks
			// the document truncated at the current raw page count and stops the page waiter.
			if (returnCode >= 32) {
				if (filterContext instanceof FilterMarker) {
					setTruncated(true);
					setTruncatedAtPage(pageCount);
					try {
						stopWaitThread();
					} catch (Exception ex1) {
						jiLogManager.handleException(sourceName, ex1);
					}
				}
			}
		}
	}

	/**
	 * Sends a type 17 status event about every 300 ms with the latest text and a progress value
	 * stepping by 10 from 0 to 100 and then back to 0. The stop flag is checked once per cycle;
	 * after stopping, a final type 10 event is sent with the poller as its source.
	 */
	class StatusPoller implements Runnable {
		private final Object owner;
		private final String message;
		private String currentStatus;
		private final boolean progressEnabled;
		private final StatusListener2 listener;
		private boolean stopped = false;
		private final int step = 10;
		private final int intervalMs = 300;

		public StatusPoller(Object owner, StatusListener2 listener,
				boolean progressEnabled, String message) {
			this.owner = owner;
			this.message = message;
			this.progressEnabled = progressEnabled;
			this.listener = listener;
		}

		/**
		 * Synchronized because the text and the stop flag are changed by other threads while run
		 * reads them.
		 */
		synchronized void setStatus(final String status) {
			this.currentStatus = status;
		}

		synchronized String getStatus() {
			return currentStatus;
		}

		synchronized void stop() {
			this.stopped = true;
		}

		synchronized boolean isStopped() {
			return this.stopped;
		}

		@Override
		public void run() {
			int p = 0;
			StatusEvent evt = new StatusEvent(owner, 17, getStatus(), p);
			while (!isStopped()) {
				if (listener != null)
					listener.statusChanged(evt);
				TextUtil.sleep(intervalMs, 99999, message);
				p += step;
				if (p > 100)
					p = 0;
				evt.setProgress(p);
				evt.setMessage(getStatus());
			}
			if (listener != null)
				listener.statusChanged(new StatusEvent(this, 10));
		}
	}
}
