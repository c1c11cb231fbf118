/*
 * Abstract base filter that renders Office word-processing, presentation and spreadsheet files
 * through an OfficeDecoder that subclasses create. decode detects the stream type once per
 * document and makes sure the Office library is present. It then gets or reuses the decoder,
 * renders the requested page and labels the result with a format name, extension and MIME type.
 * The decoder field is shared state: post-processing, page counts, PDF conversion and the
 * parameter maps all delegate to it, and attachDecoder, releaseImage and setOutputFormat close,
 * abort or resume it. Resolution and smoothing come from cached settings only when a viewer
 * property allows changing them.
 */
package doc.filter.office;

import com.renririx.io.api.StreamDetector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import ji.annotate.api.Annotation;
import app.annotate.AnnotationList;
import ui.awt.Described;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.AnnotationBounds;
import app.filter.AnnotationItem;
import app.filter.ErrorTextFilter;
import app.filter.Filter;
import app.filter.FilterContext2;
import app.filter.FilterInfo;
import app.filter.FilterParams;
import app.filter.FilterRequest;
import app.filter.FilterText;
import app.filter.ImageAnnotationFilter;
import app.filter.ImageDecoder;
import app.filter.ResolutionSettings;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.CacheManager;
import app.io.SeekableInputStream;
import app.io.ModuleException;
import app.io.StreamUtils;
import ji.logging.jiLogger;
import ji.res.LibraryLoader;
import ji.res.Messages;
import app.util.LibraryInstaller;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public abstract class OfficeFilter extends ErrorTextFilter implements
		FilterInfo, ImageAnnotationFilter, ResolutionSettings, FilterParams {
	/**
	 * Static, so shared by every instance of every subclass; when true, decode returns null at
	 * entry and again after any pass whose library install returned text.
	 */
	protected static boolean blocked = false;
	/**
	 * Set once a library fetch returns text; it is passed negated to LibraryLoader.fetch, so that
	 * argument is true until that first result and false afterwards.
	 */
	protected static boolean libraryInstalled = false;
	/**
	 * Assigned by decode from getDecoder and reused across calls; attachDecoder closes it and sets
	 * it back to null.
	 */
	protected OfficeDecoder decoder = null;
	/**
	 * Built lazily by savePdf from the current decoder's engine and cleared together with the
	 * decoder in attachDecoder.
	 */
	protected PdfConverter pdfConverter = null;
	private StreamDetector streamDetector = null;
	/**
	 * -1 means not yet detected for the current document; decode resets it before each detection.
	 */
	private int streamType = -1;
	/** Settings controlling the Office filter */
	protected app.io.ViewerSettings settings = null;
	protected String name;
	public static final int DEFAULT_RESOLUTION = ViewerUtil.defaultResolution;

	@Override
	public String getTitle() {
		return "Office Filter " + getTitle4();
	}

	@Override
	public Filter getFilter() {
		return this;
	}

	@Override
	public String getTitle4() {
		return "v1";
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getBuildNumber() {
		return 4412;
	}

	public abstract String getLogPrefix();

	/**
	 * Makes at most two passes. A pass that gets text from installLibrary, throws
	 * NoClassDefFoundError, or throws while the library still needs installing uses up one attempt
	 * and lets the next pass run. A rendered header or a null header ends the loop. A
	 * ModuleException propagates at once.
	 */
	@Override
	public ImageResult decode(FilterRequest request) throws Exception {
		if (blocked)
			return null;
		ImageResult header = null;
		// Clears any abort left from earlier work so the loop condition only reacts to an abort
		// raised during this call.
		ViewerUtil.setAborted(false);
		int attempts = 2;
		int type = -1;
		int retries = 0;
		int classErrors = 0;
		int failures = 0;
		logMessage("PRO: Office Filter v" + getBuildNumber() + "...");

		// isEnabled is false without a decoder, so getErrorPage is reached only when a decoder
		// exists and reports truncation; the truncated page then gets an error image without
		// rendering.
		if (isEnabled() && request.pageIndex == getErrorPage())
			return createErrorImage(request);

		// Without this reset, detectStreamType would return the previous document's cached type
		// for this request's input.
		streamType = -1;
		type = detectStreamType(request.input);
		// Type 1 is rejected before any library install or decoder work is attempted.
		if (type == 1) {
			logMessage("PRO: Not a valid Office file.");
			return null;
		}
		while (attempts > 0 && !ViewerUtil.isAborted()) {
			try {
				// Decrementing first means a continue or an exception still spends the attempt;
				// two failed install passes end the loop with header still null.
				attempts--;
				try {
					// A non-empty result is an error text or "Aborted"
					String library = installLibrary(request.context,
							request.listener, request.label);
					// Every non-null result from installLibrary leads here and skips rendering for
					// this pass.
					if (!ViewerUtil.isEmptyText(library)) {
						if (blocked)
							return null;
						else
							continue;
					}
				} finally {
					// Runs whether installLibrary returned null, returned text or threw, so the
					// listener's status is always cleared after the install step.
					if (request.listener != null)
						request.listener.statusChanged(new StatusEvent(
								request.listener, 1, ""));
				}
				decoder = getDecoder(request.mimeType, request.dataSource,
						request.listener, request.label, request.context);

				int resolutionValue = getResolution();

				header = decoder.renderPage(request, type, resolutionValue);
				if (header != null) {
					// The detected type picks the labels, e.g. type 3 gives doc and
					// application/msword. Any other code keeps the rendered header but takes its
					// format name from a resource message and is logged as invalid.
					if (type == 3) {
						header.formatName = "Microsoft Word 1997-2003";
						header.extension = "doc";
						header.mimeType = "application/msword";
					} else if (type == 2) {
						header.formatName = "Microsoft Word 2007";
						header.extension = "docx";
						header.mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
					} else if (type == 5) {
						header.formatName = "Microsoft PowerPoint 1997-2003";
						header.extension = "ppt";
						header.mimeType = "application/vnd.ms-powerpoint";
					} else if (type == 4) {
						header.formatName = "Microsoft PowerPoint 2007";
						header.extension = "pptx";
						header.mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
					} else if (type == 7) {
						header.formatName = "Microsoft Excel 1997-2003";
						header.extension = "xls";
						header.mimeType = "application/vnd.ms-excel";
					} else if (type == 6) {
						header.formatName = "Microsoft Excel 2007";
						header.extension = "xlsx";
						header.mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
					} else {
						header.formatName = Messages.getMessage(1463,
								sourceName);
						logMessage("Invalid file type for Office Filter");
					}
					// Setting attempts to zero ends the loop after one successful render; the
					// header is then checked once more against the error page.
					attempts = 0;
					logMessage("Detected format: " + header.formatName);
				} else {
					logMessage("******** No image header returned");
					attempts = 0;
					return null;
				}
			} catch (NoClassDefFoundError ncdfe) {
				retries += 1;
				classErrors += 1;
				ncdfe.printStackTrace();
				logMessage("******** No Office class!...");
			} catch (ModuleException me) {
				throw me;
			} catch (Exception e) {
				jiLogManager.handleException(sourceName, e);
				if (LibraryLoader.needsInstall(sourceName,
						ViewerUtil.isServerMode(),
						ThreadUtil.isInteractive(sourceName))) {
					retries += 1;
					logMessage("******** Rebuilding Office decoder...");
				} else
					attempts = 0;
			} finally {
				// Runs after every pass, including passes ended by return or continue, and only
				// logs.
				if (header != null && header.getHeight() == 0
						&& header.getWidth() == 0) {
					logMessage("*** Header height and width are zero");
				}
				logMessage("PRO: Office loaded temp version header.");
			}
		}

		// Rendering may have marked the decoder truncated at this very page, in which case the
		// rendered header is replaced by an error image.
		if (isEnabled() && request.pageIndex == getErrorPage())
			header = createErrorImage(request);

		return header;
	}

	/**
	 * Writes only when filter or PRO tracing is on, and prefixes the text with the subclass's
	 * getLogPrefix.
	 */
	protected void logMessage(String str) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER) || jiLogManager.isTrace(jiLogManager.TRACE_PRO))
			jiLogManager.logText(sourceName, getLogPrefix() + str);
	}

	@Override
	public int[] readDimensions(BinaryReader reader, ImageResult header,
			String plugInName) throws Exception {
		return null;
	}

	@Override
	public ImageCanvas postProcess(ImageCanvas canvas, FilterRequest request)
			throws Exception {
		// The truncated page is finished by the superclass's processImage; other pages are filled
		// by the decoder, and without a decoder the canvas is returned unchanged.
		if (isEnabled() && request.pageIndex == getErrorPage())
			return processImage(canvas, request);

		if (decoder != null)
			return decoder.fillBitmap(canvas, request, this);
		return canvas;
	}

	@Override
	protected boolean allowsCaching() {
		return false;
	}

	@Override
	public abstract boolean hasRevision(String type);

	@Override
	public abstract boolean selectRevision(String name);

	@Override
	public boolean isAborted(ImageResult header, String plugInName) {
		// With no decoder yet, nothing can be aborted, so false is returned.
		if (this.decoder != null)
			return this.decoder.isAborted();
		return false;
	}

	@Override
	public abstract String getRevisionName(String format);

	@Override
	public String getRevision() {
		return "Office";
	}

	/**
	 * Tears down the decoder only when a current document with a non-empty name is found and this
	 * filter is not an AnnotationItem. The current document is taken from the header's source, or
	 * from context when header is null, so context must then be non-null. Clearing both fields
	 * makes the next decode build a new decoder and the next savePdf a new converter.
	 */
	@Override
	public void attachDecoder(ImageResult header, FilterContext2 context) {
		Object currentDoc = null;
		if (header != null)
			currentDoc = header.source;
		else
			currentDoc = context.getCurrentDoc();

		if (currentDoc != null) {
			// DocumentSource documents are identified by their key, anything else by toString; an
			// empty name leaves the decoder in place.
			String docName = currentDoc instanceof DocumentSource
					? ((DocumentSource) currentDoc).getKey()
					: currentDoc.toString();

			if (!ViewerUtil.isEmptyText(docName)) {
				if (decoder != null) {

					if (!(this instanceof AnnotationItem)) {
						decoder.closeDocument(header);
						decoder.releaseResources();
						decoder = null;
						pdfConverter = null;
					}
				}
			}
		}
	}

	/**
	 * Returns null when the library is ready, "Aborted" when the user aborted the install, or the
	 * text returned by the fetch. The fetch runs every time, even when no install was needed.
	 */
	protected String installLibrary(FilterContext2 context,
			StatusListener2 listener, String label) throws Exception {
		if (LibraryLoader.needsInstall(label, ViewerUtil.isServerMode(),
				ThreadUtil.isInteractive(label))) {
			logMessage("About to install MS Office Library.");

			LibraryInstaller.install(false,
					(context == null ? null : context.getComponent()),
					label, listener);

			if (ViewerUtil.isAborted()) {
				logMessage("User aborted download");
				return "Aborted";
			}
		}

		String library = LibraryLoader.fetch("daeja5.office.jiv2",
				LibraryInstaller.getInstallDir(), ViewerUtil.isServerMode(),
				!libraryInstalled, label);
		// A non-null fetch result is logged and marks libraryInstalled before it is returned.
		if (library != null) {
			jiLogManager.logText(label, library);
			libraryInstalled = true;
			return library;
		}
		return null;
	}

	/**
	 * Open the Office document.
	 * 
	 * @param input
	 *            BinaryReader
	 * @param mimeType
	 *            String
	 * @param optString
	 *            String
	 * @param context
	 *            FilterContext2
	 * @param textDisabled
	 *            boolean
	 * @param password
	 *            String
	 * @param dataSource
	 *            DocumentSource
	 * @param listener
	 *            StatusListener2
	 * @param timingsEnabled
	 *            boolean
	 */
	@Override
	public abstract int openDocument(BinaryReader input,
			String mimeType, String optString, FilterContext2 context,
			boolean textDisabled, String password, DocumentSource dataSource,
			StatusListener2 listener, boolean timingsEnabled);

	@Override
	public String getFormatName() {
		return this.name;
	}

	/**
	 * detectStreamType
	 * 
	 * @param input
	 *            BinaryReader
	 * @return int
	 * @throws Exception
	 */
	protected final int detectStreamType(BinaryReader input) throws Exception {
		// One StreamDetector is created per filter instance and kept for later documents.
		if (this.streamDetector == null)
			this.streamDetector = new StreamDetector();

		// The stream type is detected and cached until decode clears it for the next document.
		// Calls in between return the cached result whatever reader is passed.
		if (this.streamType == -1) {
			jiLogger jLogger = new jiLogger() {
				@Override
				public void log(String logText) {
					jiLogManager.logText(input.getSourceName(), logText);
				}

				@Override
				public void log(String logText, Throwable exception) {
					if (logText != null && logText.length() > 0)
						log(logText);
					jiLogManager.handleException(input.getSourceName(), exception);
				}
			};

			SeekableInputStream detectStream = null;
			detectStream = new SeekableInputStream(input);
			this.streamType = this.streamDetector.getStreamType(detectStream);
		}
		return this.streamType;
	}

	/**
	 * Does not assign the field itself; decode stores the returned decoder. A new decoder gets the
	 * context's embedded image decoder through createDecoder.
	 */
	protected OfficeDecoder getDecoder(String mimeType,
			DocumentSource dataSource, StatusListener2 listener, String label,
			FilterContext2 context) throws Exception {
		OfficeDecoder officeDecoder = null;
		if (decoder == null) {
			logMessage("Creating new decoder for " + mimeType);
			officeDecoder = createDecoder(getEmbeddedDecoder(context), context);
		} else {
			logMessage("Using existing decoder for " + mimeType);
			officeDecoder = decoder;
		}
		return officeDecoder;
	}

	protected abstract OfficeDecoder createDecoder(ImageDecoder imgDecoder,
			FilterContext2 context) throws Exception;

	/**
	 * Return an Embedded filter.
	 */
	protected ImageDecoder getEmbeddedDecoder(FilterContext2 context) {
		// context must be non-null here.
		return context.getEmbeddedImageDecoder(false, getLogPrefix());
	}

	@Override
	public boolean isSmoothing() {
		// When the property is off, fixed defaults are used and the settings cache is never
		// loaded.
		if (PropertyAccess.getBooleanProperty(
				ViewerSettings.officeFilterAllowResolutionChange, sourceName)) {
			initSettings(sourceName);
			if (settings != null)
				return settings.getBooleanSetting(ViewerUtil.defaultEnabled);
		}

		return ViewerUtil.defaultEnabled;
	}

	@Override
	public int getResolution() {
		// For example, with the property off, getResolution returns 200 even after
		// setResolution(300), because setResolution also does nothing then.
		if (PropertyAccess.getBooleanProperty(
				ViewerSettings.officeFilterAllowResolutionChange, sourceName)) {
			initSettings(sourceName);
			if (settings != null)
				return settings.getIntSetting(200);
		}
		return 200;
	}

	@Override
	public void setSmoothing(boolean value) {
		if (PropertyAccess.getBooleanProperty(
				ViewerSettings.officeFilterAllowResolutionChange, sourceName)) {
			initSettings(sourceName);
			if (settings != null)
				settings.setBooleanSetting(value);
		}
	}

	@Override
	public void setResolution(int value) {
		if (PropertyAccess.getBooleanProperty(
				ViewerSettings.officeFilterAllowResolutionChange, sourceName)) {
			initSettings(sourceName);
			if (settings != null)
				settings.setIntSetting(value);
		}
	}

	@Override
	public boolean isSupported() {
		// Mirrors the property that gates all four settings accessors above.
		return PropertyAccess.getBooleanProperty(
				ViewerSettings.officeFilterAllowResolutionChange, sourceName);
	}

	/**
	 * Loads the cache at most once; if loading throws, the error is logged and settings stays
	 * null, so getters fall back to their defaults.
	 */
	protected final void initSettings(String filterName) {
		try {
			if (settings == null)
				settings = CacheManager.getCache(filterName);
		} catch (Exception ex) {
			jiLogManager.handleException(filterName, ex);
		}
	}

	/**
	 * May still return null when loading the cache failed.
	 */
	public app.io.ViewerSettings getSettings() {
		if (settings == null)
			initSettings(sourceName);
		return settings;
	}

	@Override
	public int getPageCount() {
		// Zero until a decoder exists.
		if (decoder != null)
			return decoder.getPageCount();
		return 0;
	}

	@Override
	public boolean isComplete() {
		// With no decoder there is nothing pending, so loading counts as complete.
		if (decoder != null)
			return decoder.isDocumentOpened();
		return true;
	}

	@Override
	public void convertTo(OutputStream stream, int page, String filterName)
			throws IOException {
		// Only the "pdf" target is supported; any other name throws an IOException.
		if (filterName.equals("pdf")) {
			savePdf(stream, page);
		} else
			throw new IOException("Invalid target conversion type for file");
	}

	/**
	 * The decoder and its engine must exist; these checks throw before the try, so the stream is
	 * closed only once conversion has been reached.
	 */
	private void savePdf(OutputStream stream, int page) throws IOException {
		logMessage("Converting file to PDF");
		if (decoder == null)
			throw new IOException("Decoder not set, unable to save file");
		OfficeRenderer renderer = decoder.getEngine();
		if (renderer == null)
			throw new IOException("Renderer not set, unable to save file");

		// The converter is built with the current renderer and font finder and is reused for
		// later saves until the decoder is replaced.
		if (pdfConverter == null) {
			try {
				pdfConverter = new PdfConverter(sourceName, renderer,
						renderer.logger, renderer.logPrefix,
						decoder.getFontFinder());
			} catch (Exception ex) {
				throw new IOException("Unable to save create PDFConverter");
			}
		}
		try {
			pdfConverter.convertToPdf(stream, page);

			// A page of -1 never gets the error text; a page equal to the truncation page gets
			// error text appended after its converted content.
			if (page != -1 && decoder.isTruncated()
					&& page == decoder.getTruncatedAtPage()) {
				logMessage("Generating error for page " + page);
				// The decoder's error code, returned by getPriority, selects the message.
				String errText = Messages
						.getMessage(getPriority(), sourceName);
				pdfConverter.writeError(stream, errText);
			}
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
			throw new IOException("File conversion failed - save failed");
		} finally {
			// The stream is closed on success and failure, so callers cannot write to it
			// afterwards.
			StreamUtils.closeQuietly(stream);
		}
	}

	@Override
	public boolean isStreamable() {
		return true;
	}

	@Override
	public String getHelpText() {
		// Gives "v1" while getMajorVersion returns 1.
		return "v" + getMajorVersion();
	}

	@Override
	public String getAuthor() {
		return FilterText.getText(22, sourceName);
	}

	@Override
	public String getIconName() {
		return "v1";
	}

	/**
	 * Returns true at the first valid annotation, limited to windowPageNumber when applyToOnePage
	 * is set, that lies beyond the headers or that AnnotationBounds.adjustAnnotation reports;
	 * otherwise false.
	 */
	@Override
	public boolean filterAnnotation(AnnotationList annotations,
			ImageResult[] headers, boolean applyToOnePage, int windowPageNumber) {
		boolean inRange = false;

		for (Described it = annotations.iterator(); it.isActive();) {
			Annotation annotation = annotations.getAnnotation(it
					.getTitle());
			if (annotation.isValid()
					&& ((!applyToOnePage) || annotation.getPage(-1) == windowPageNumber)) {
				ImageResult header = null;

				int pageNumber = 0;
				int totalPages = 0;
				int cacheOffset = 0;

				pageNumber = annotation.getPage(-1);
				if (pageNumber < 1) {
					continue;
				}

				// Page numbers are 1-based, so page 1 reads headers[0]. An annotation on no page is
				// skipped above.
				if (pageNumber <= headers.length) {
					header = headers[pageNumber - 1];
				} else {
					// For example, with three headers an annotation on page 5 reads headers[2],
					// takes that header's page number and is reported at once.
					header = headers[headers.length - 1];
					pageNumber = header.pageNumber;
					inRange = true;
				}
				if (!inRange) {
					inRange = AnnotationBounds.adjustAnnotation(annotation,
							header, annotation.getSize(), cacheOffset);
				}
				if (inRange) {
					return inRange;
				}
			}
		}
		return false;
	}

	@Override
	public Map<String, String> getParameters() {
		// These map accessors and the methods below use the decoder directly, so they need a
		// decode that created one.
		return decoder.getFontSubstitutions();
	}

	@Override
	public Map<String, String> getDefaults() {
		return decoder.getAll();
	}

	@Override
	public Map<String, String> getOptionMap() {
		return decoder.getAltFontSubstitutions();
	}

	@Override
	public boolean hasPage(int pageNumber) {
		return decoder.isPageUpdated(pageNumber);
	}

	@Override
	public int getPriority() {
		// Also supplies the message number for the error text in savePdf.
		return decoder.getErrorCode();
	}

	@Override
	public boolean isEnabled() {
		// True only when a decoder exists and reports truncation; decode and postProcess test this
		// before calling getErrorPage.
		if (decoder == null)
			return false;
		return decoder.isTruncated();
	}

	public int getErrorPage() {
		// Dereferences the decoder without a check, so callers rely on isEnabled being true first.
		return decoder.getTruncatedAtPage();
	}

	protected abstract int getPreviewPage();

	/** The filter's type code. */
	public abstract int getTypeCode();

	@Override
	public void releaseImage(ImageResult header) {
		super.releaseImage(header);
		// The decoder is aborted rather than released. setOutputFormat resumes the same decoder, and
		// isAborted reports the aborted state meanwhile.
		if (decoder != null)
			decoder.abort();
	}

	@Override
	public void setOutputFormat(ImageResult header, String pluginName) {
		super.setOutputFormat(header, pluginName);
		if (decoder != null)
			decoder.resume();
	}
}
