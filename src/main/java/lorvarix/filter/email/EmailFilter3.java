/*
 * Base for filters that turn an email message into page images and pageable output. A subclass
 * supplies the message source and the output prefix and suffix. prepareRender creates that source
 * once and re-binds it for each request. decode then builds an ImageResult whose size and scale
 * come from a renderer that ensureRenderer creates lazily, chosen by the message MIME type and by
 * the mode or the renderer setting. The renderer and message fields are reused across requests
 * until attachDecoder disposes them; the page-geometry, source and capability methods read that
 * same renderer and return -1 or null before one exists.
 */
package lorvarix.filter.email;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.OutputStream;

import ji.annotate.api.Annotation;
import app.annotate.AnnotationList;
import ui.awt.Described;
import app.document.ImageRef;
import app.document.ViewerConfig;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.AnnotationBounds;
import app.filter.FilterText;
import app.filter.BaseFilter;
import app.filter.PageProvider;
import app.filter.FilterContext2;
import app.filter.FilterInfo;
import app.filter.FilterRequest;
import app.filter.FilterCapabilities;
import app.filter.ImageAnnotationFilter;
import app.filter.ImageFilter;
import app.filter.HtmlDecoderDefinition;
import ji.filter.external.ExternalFilter;
import ji.filter.external.ExternalFilterBase;
import ji.filter.output.PageSource;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.ModuleException;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.res.Messages;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public abstract class EmailFilter3 extends BaseFilter implements ImageFilter, FilterInfo, ImageAnnotationFilter, PageSource
{
	/**
	 * Resolution from the AWT toolkit, or the fixed fallback 98 in server mode or when the toolkit
	 * throws; decode divides and multiplies by it when computing the scale factor.
	 */
	private int screenDpi;
	/**
	 * Used as the DPI stamped on every decoded image, and also as the render resolution for
	 * single-page requests when shrink-to-fit does not apply.
	 */
	private int defaultWidth = 200;
	/**
	 * Page size is passed unchanged, with a margin of 28, to the renderer's layout in fillPage.
	 */
	private int pageWidth = 597;
	private int pageHeight = 842;
	private boolean shrinkToFit = false;
	protected EmailSource message;
	/**
	 * In decode, the default 2 makes a failed render return null without rethrowing. Every other
	 * value rethrows, wrapped in a ModuleException when the filenetGroup setting is on and the
	 * error is not one already, and 1 also logs first.
	 */
	protected int errorMode = 2;
	/**
	 * A positive value picks the renderer in ensureRenderer on its own, where only 10 or 11 choose
	 * the desktop renderer; the default -1 defers to the emailRenderer setting.
	 */
	protected int mode = -1;
	/**
	 * Created once by ensureRenderer and cleared only by attachDecoder; decode, postProcess and
	 * the page queries all go through it.
	 */
	protected EmailFilter2 renderer;
	protected String baseName;
	/**
	 * Set by fillPage from the message subject; while it is null, decode titles images with
	 * baseName.
	 */
	private String displayName = null;
	protected String title;
	
	public EmailFilter3(String baseName, int mode) 
	{
		super();
		this.baseName = baseName;
		this.mode = mode;
		
		try
		{
			// Server mode never queries the AWT toolkit; a toolkit failure is logged and falls
			// back to the same fixed value, so construction does not fail.
			if(!ViewerUtil.isServerMode())
				this.screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
			else
				this.screenDpi = 98;
		}
		catch (Exception e) 
		{
			jiLogManager.handleException(sourceName, e);
			screenDpi = 98;
		}
		
		
	}

	@Override
	public void releaseImage(ImageResult input) 
	{
		// Stops the renderer, while setOutputFormat resumes it; decode and postProcess also call
		// this on failure, so an error leaves the renderer stopped.
		if(renderer != null)
			renderer.stop();
	}

	@Override
	public void setOutputFormat(ImageResult output, String physicalData)
	{
		if(renderer != null)
			renderer.resume();
		
	}

	@Override
	public boolean hasRevision(String name)
	{
		return ThreadUtil.isSupported(name);
	
	}

	@Override
	public String getTitle3() 
	{
		return title;
	}

	@Override
	public boolean selectRevision(String name)
	{
		return PropertyAccess.getBooleanProperty(ViewerSettings.emailFilterEnabled, name);
	}

	@Override
	public int getTypeCode() {
		
		return 22;
	}

	@Override
	public boolean isRevisionLoaded(String name)
	{
		return ThreadUtil.isAccepted(name);
	}

	/**
	 * Renders the message for the given request into a new image result.
	 * 
	 * @param request
	 */
	@Override
	public ImageResult renderPage(FilterRequest request) throws Exception 
	{
		// Returns an unloaded image carrying only the MIME type and label; unlike decode, no
		// width, height or scale is set here.
		ImageResult img = prepareRender(request);
		message.getDataSource();

		ensureRenderer(message, request);
		
		renderer.getDocument();

		return img;
	}
	
	
	/**
	 * Creates the message source only on first use, through the subclass factory, then re-binds it
	 * on every call with initialize followed by setContext. The new ImageResult is also stored in
	 * request.output, which releaseImage and postProcess later read, and request.charset is set to
	 * the output suffix.
	 */
	private ImageResult prepareRender(FilterRequest request) throws Exception
	{
		if(message == null)
		{
			message = createMessageSource(request);
		}
		message.initialize(request.owner, request.listener);
		message.setContext(request.context, request.label);

		ImageResult img = new ImageResult();
		img.mimeType = request.mimeType;
		img.fileName = request.label;
		request.output = img;
		img.loaded = false;
		request.charset = getOutputSuffix();
		return img;

	}

	
	/**
	 * Render a scaled page for the given request.
	 * 
	 * @param request
	 */
	@Override
	public synchronized ImageResult decode(FilterRequest request) throws Exception 
	{
		ImageResult img = prepareRender(request);
		message.prepare();
		
		int screenResolution;
		
		// Multi-page requests use the screen resolution, except that a limit of 6 with single-page
		// layout forces 200. Single pages use 200 when shrink-to-fit is on and the request is not
		// raw, otherwise defaultWidth.
		if(request.multiPage)
		{
			if(request.limit == 6 && ViewerSettings.isBooleanSet(sourceName, ViewerSettings.singlePageLayout))
				screenResolution = 200;
			else
				screenResolution = this.screenDpi;
		}
		else
			screenResolution = shrinkToFit && !request.raw ? 200 : defaultWidth;
		
		// The DPI written to the image is always defaultWidth, whatever resolution was chosen
		// above.
		img.setHorizontalDpi(defaultWidth);
		img.setVerticalDpi(defaultWidth);
		img.dpiX = defaultWidth;
		img.dpiY = defaultWidth;

		img.prefix = getOutputPrefix();
		img.suffix = getOutputSuffix();
		img.printPrefix = img.prefix;
		img.printSuffix = img.suffix;
		
		// The screenDpi terms cancel, so the factor equals screenResolution / 72: a resolution of
		// 200 gives about 2.78, and 96 gives about 1.33.
		double scaleFactor = ((double)screenResolution) / screenDpi * (screenDpi / 72.0);

		int pageWidth = this.pageWidth;
		int pageHeight = this.pageHeight;
		int margin = 28;
		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(request.label, getClass().getName() + ":  scaleFactor=" + scaleFactor);
		
		
		
		try
		{
			// Layout and parsing run on first use, or on every call when single-page layout is
			// set; otherwise the renderer laid out earlier is reused and only queried for this
			// page's size.
			if(renderer == null || ViewerSettings.isBooleanSet(sourceName, ViewerSettings.singlePageLayout))
			{
				fillPage(img, pageWidth, pageHeight, margin, scaleFactor, request, request.listener);
			}
			if(displayName != null)
				img.title = displayName;
			else
				img.title = baseName;
			img.inputType = request.input.getType();
			
			// Scaled sizes are truncated toward zero, so a 597-pixel-wide page at factor 1.333
			// gives 796.
			img.width = img.pixelWidth = img.baseWidth = renderer.getWidth(request.pageIndex);
			img.setScaledWidth((int)((double)img.pixelWidth * scaleFactor));
			img.height = img.pixelHeight = img.baseHeight = renderer.getHeight(request.pageIndex);
			img.setScaledHeight((int)((double)img.pixelHeight * scaleFactor));
			img.depth = 24;
			img.setPageCount(renderer.getPageCount());
			img.pageIndex = request.pageIndex;
			img.setPageDetails(renderer.getPageCount(), request.pageIndex, request.owner, request.context.isMultipleFilesMode(), request.label);
					
		}
		catch(Exception e)
		{
			// img is cleared first so that, with errorMode 2, the method returns null instead of a
			// half-filled image.
			img = null;
			if(errorMode == 1)
			{
				jiLogManager.handleException(request.label, e);
			}
			// Passes the image that prepareRender created, which stops the renderer.
			releaseImage(request.output);
			
			// The wrapped message puts a localized string before the original message, or before a
			// fixed text when the exception has none; a ModuleException goes to the next branch
			// and is rethrown unchanged.
			if(errorMode != 2 && PropertyAccess.isBooleanSet(sourceName, ViewerSettings.filenetGroup) && !(e instanceof ModuleException))
			{
				String eMsg = e.getMessage();
				if(eMsg == null)
					eMsg = "An unknown error has occurred.";
				String msg = Messages.getString(1288, sourceName) + ": " + eMsg;
				throw new ModuleException(msg);
			}
			else if(errorMode != 2)				
				throw e;
		}

		
		return img;
		
	}
	
	/**
	 * Return the renderer's content, or null if there is no renderer.
	 * 
	 * @return PageProvider
	 */
	@Override
	public PageProvider getSource()
	{
		if(renderer == null)
			return null;
		
		return renderer.getContent();
	}

	@Override
	public int getDefaultWidth() {
		return defaultWidth;
	}

	@Override
	public void setDefaultWidth(int i) {
		defaultWidth = i;
	}
	
	@Override
	public boolean isShrinkToFit() {
		return shrinkToFit;
	}

	@Override
	public void setShrinkToFit(boolean b) {
		shrinkToFit = b;
	}

	@Override
	public boolean isSeparateFiles() 
	{
		return ViewerSettings.isBooleanSet(sourceName, ViewerSettings.customEmailImageRender);
	}


	/**
	 * Disposes the renderer and the message source, each under the lock on this that the
	 * synchronized decode also takes. The renderer field is cleared, so the next render builds a
	 * new one through ensureRenderer.
	 */
	@Override
	public void attachDecoder(ImageResult result, FilterContext2 context) 
	{
		if(renderer != null)
		{
			synchronized(this)
			{
				renderer.dispose(result);
				renderer = null;
			}
		}
		synchronized(this)
		{
			if(message != null)
				message.dispose();
		}
	}


	@Override
	public ImageCanvas postProcess(ImageCanvas img, FilterRequest request) throws Exception 
	{
		// The output image is checked before rendering with the message's MIME type.
		checkImage(request.output, sourceName);
		try
		{
			// A renderer failure is logged and stops the renderer, and the canvas passed in is
			// kept as the result.
			img = renderer.renderImage(message.getMimeType(), img, request.output, request.listener, request.context);
		}
		catch(Exception e)
		{
			jiLogManager.handleException(request.label, e);
			releaseImage(request.output);
		}
		
		// An aborted request still returns the canvas, but invalidated.
		if(isAborted(request.output, baseName))
		{
			img.invalidate();
		}
		return img;
	}

	@Override
	public int[] readDimensions(BinaryReader input, ImageResult result, String logName) throws Exception
	{
		return null;
	}

	@Override
	public ImageRef [] getItems() throws Exception
	{
		// getItems passes true and getAlternates false to the same attachment query; this and the
		// other message accessors need the message, which exists only after a first prepareRender.
		return message.getAttachments(true);
	}
	
	@Override
	public ImageRef [] getAlternates() throws Exception
	{
		return message.getAttachments(false);
	}

	@Override
	public boolean isEncrypted()
	{
		return message.isEncrypted();
	}

	/**
	 * Return a unique identifier for the email message.
	 * 
	 * @return
	 */
	@Override
	public String getMessageId()
	{
		return message.getMessageId();
	}

	@Override
	public boolean isReady() {
		return PropertyAccess.getBooleanProperty(ViewerSettings.fileAttachmentHandling, sourceName)
		  &&
		  message.hasAttachments();
	}

	/**
	 * Write the given attachment to the output stream
	 * by way of the message source.
	 * 
	 * @param image
	 * @param output
	 * @throws Exception
	 */
	@Override
	public void writeAttachment(ImageRef image, OutputStream output) throws Exception
	{
		message.writeImage(image, output);
		
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

	@Override
	public String getFileName() {
		return message.getFileName();
	}

	@Override
	public String toString()
	{
		return getClass().getName();
	}

	protected abstract EmailSource createMessageSource(FilterRequest request) throws Exception;

	protected abstract String getOutputPrefix();

	protected abstract String getOutputSuffix();

	/**
	 * @see app.filter.FilterInfo#getFilterName()
	 */
	@Override
	public String getFormatName() {
		return "jiFilterEmail";
	}

	/**
	 * @see app.filter.FilterInfo#getDisplayName(java.lang.String)
	 */
	@Override
	public String getDisplayName(String logName) {
		return "Email " + getTitle4();
	}

	/**
	 * @see app.filter.ImageAnnotationFilter#filterAnnotation(app.annotate.AnnotationList, app.image.ImageResult[], boolean, int)
	 */
	@Override
	public boolean filterAnnotation(AnnotationList list, ImageResult [] results, boolean restrictPage, int pageNumber)
	{
		Described e = null;
		Annotation a = null;
		int totalHeight = 0;
		// Only the first result image serves as the reference for adjusting.
		ImageResult img = results[0];
		for(e = list.enumerate(); e.isActive(); )
		{
			a = list.getAnnotation(e.getTitle());
			// With restrictPage set, only annotations on pageNumber are considered.
			if(a.isValid() && (!restrictPage || a.getPage(-1) == pageNumber))
			{
				Dimension bounds = a.getSize();
				// The vertical offset places annotations on later pages: page 3 with a size height
				// of 842 gives (3 - 1) * 842 = 1684, or 0 without a size. The method stops at the
				// first annotation that adjustAnnotation reports true for.
				if(AnnotationBounds.adjustAnnotation(a, img, bounds, bounds == null ? 0 : (a.getPage(-1) -1) * bounds.height))
					return true;

			}
		}
		
		return false;
		
	}
	
	/**
	 * Ensure any annotations on the filter source page use the correct scale
	 * factor.
	 */
	@Override
	public boolean filterAnnotationWithText(AnnotationList list,
			ImageResult [] img,
			String filterSource,
			String scaleOption,
			boolean pageOnly,
			Object option, 
			boolean forceScale1, 
			int pageNumber)
	{
		boolean updated = false;
		
		// Runs only when the filter source equals the text for code 22, the same code getTypeCode
		// returns; otherwise nothing changes and false is returned.
		if(filterSource.equals(FilterText.getText(22, sourceName)))
		{
			Described d = null;
			Annotation a = null;
			
			ImageResult page = img[0];
			
			for(d = list.enumerate(); d.isActive(); )
			{
				a = list.getAnnotation(d.getTitle());
				if(a.isValid())
				{
					// With forceScale1 set, annotations on other pages are logged and skipped.
					if(forceScale1 && a.getPage(-1) != pageNumber)
					{
						jiLogManager.logAnnotText(sourceName, "page<N> - Not adjusting annotations for page " + a.getPage(-1));
						continue;
					}
					
					Dimension sz = a.getSize();
					Dimension sz2 = null;
					// The size is copied into a new Dimension, so the adjustment works on the
					// copy, which then becomes the new bounds.
					if(sz != null)
						sz2 = new Dimension(sz.width, sz.height);
					
					int pageno = a.getPage(-1);
					
					// The offset is the copied height times the number of earlier pages, as in
					// filterAnnotation.
					AnnotationBounds.adjustAnnotationWithOptions(a, page, sz2, sz2 == null ? 0 : (sz2.height * (pageno -1)), pageOnly, false);
					
					
					// Between beginUpdate and endUpdate the bounds are set to the reference page's
					// width and height; an annotation without a size still goes through the update
					// pair and counts as updated.
					a.beginUpdate(1);
					
					if(sz2 != null)
					{
						sz2.width = page.width;
						sz2.height = page.height;

						a.setBounds(sz2, 1);
						
					}
					
					a.endUpdate(1);
					updated = true;
					
				}
				
			}
			
		}
		
		
		return updated;
	}

	@Override
	public ViewerConfig.Option [] getAnnotationTypes() 
	{

		return new ViewerConfig.Option[] { ViewerSettings.emailRenderer };
	}

	/**
	 * Return the width of the specified page.
	 * 
	 * If <code>isAvailable()</code> returns false, this
	 * method returns -1
	 * 
	 * @param page
	 * @return float
	 */
	@Override
	public float getPageWidth(int page)
	{
		// Page geometry is read only from an EmailFilter renderer; any other renderer, or none,
		// yields -1.
		if(renderer instanceof EmailFilter)
		{
			return ((EmailFilter)renderer).getFilter().getPageWidth(page);
		}
		
		return -1f;
		
	}

	/**
	 * Return the height of the specified page.
	 * 
	 * If <code>isAvailable()</code> returns false, this
	 * method returns -1
	 * @param page
	 * 
	 * @return float
	 */
	@Override
	public float getPageHeight(int page)
	{
		if(renderer instanceof EmailFilter)
		{
			return ((EmailFilter)renderer).getFilter().getPageHeight(page);
		}
		return -1f;

	}

	/**
	 * Render the specified page to the given graphics.
	 * 
	 * If <code>isAvailable()</code> returns false or rendering 
	 * fails, this method returns -1.
	 * 
	 * @param g
	 * @param pageNumber
	 * @param scale
	 * @param physicalRegion
	 */
	@Override
	public int renderPage(Graphics2D g, int pageNumber, float scale, Rectangle physicalRegion)
	{
		if(renderer instanceof EmailFilter)
		{
			try
			{
				// Any Throwable, errors included, becomes -1, so callers only ever see the return
				// code.
				return ((EmailFilter)renderer).getFilter().renderPage(g, pageNumber, scale, physicalRegion);
			}
			catch(Throwable e)
			{
				return -1;
			}
			
		}
		return -1;
		
	}

	@Override
	public boolean isAvailable()
	{
		if(renderer instanceof EmailFilter)
			return true;
		else return false;
	}
	
	
	
	@Override
	public abstract String getTitle4();
	
	/**
	 * Return the DocumentSource object for the converted source
	 */

	public static DocumentSource convertRtfToHtml(EmailSource attachmentResolver, String sourceName, jiLogger log) throws Exception
	{
		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(sourceName, "Converting from RTF to HTML");
		
		// Builds the converter from the unweeded attachment list, the message encoding, whether
		// the body is quoted-printable and the setting for ignoring embedded XML. It then converts
		// the message's data source into a new DocumentSource.
		RtfConverterLoader converterLoader = new RtfConverterLoader(null, sourceName, log, attachmentResolver.getAttachments(false),
				attachmentResolver.getEncoding(), MailTextUtil.isQuotedPrintable(attachmentResolver), 
				ViewerSettings.isBooleanSet(sourceName, ViewerSettings.emailIgnoreEmbeddedXML));
		
		
		DocumentSource out = converterLoader.convert(new ExternalFilterBase(sourceName), attachmentResolver.getDataSource());

		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(sourceName, "Conversion finished");
		
		return out;
	}
	
	@Override
	public FilterCapabilities getCapabilities()
	{
		if(renderer != null)
			return renderer.getSettings();
		return null;
	}

	protected boolean usesHtmlRenderer()
	{
		// True only for renderer types HTML and RTF-CVT, and false before a renderer exists.
		if((renderer != null) && (renderer.getFilterType().equals("HTML") || renderer.getFilterType().equals("RTF-CVT")))
			return true;
		return false;
	}
	
	private void fillPage(ImageResult out,
			int pageWidth, 
			int pageHeight, 
			int margin, 
			double scaleFactor,
			FilterRequest request,
			StatusListener2 statusListener) throws Exception
	{

		// An already aborted image returns at once, without layout or parsing and without setting
		// displayName.
		if(isAborted(out, sourceName))
			return;

		//the renderer is created only once
		if(renderer == null)
		{
			ensureRenderer(message, request);
		}
		//calculate layout
		renderer.layout(out, pageWidth, pageHeight, margin);
			
		//set scale for render
		renderer.setScale(scaleFactor);
			
		//parse
		renderer.parseContent(out, statusListener);

		if(message != null)
		{
			// A non-empty subject sets the display name to the base name plus the subject in
			// parentheses, so Mail and Hi give Mail (Hi); an empty subject leaves it as it was.
			String subject = this.message.getSubject();
			if(!ViewerUtil.isEmpty(subject))
				this.displayName = this.baseName + " (" + subject + ")";
		}
	}
	
	private void ensureRenderer(EmailSource message, FilterRequest request) throws Exception
	{
		
		//the renderer is created only once
		
		FilterContext2 context = request.context;
		
		// Does nothing once a renderer exists. Otherwise the renderer is chosen by MIME type
		// prefix, so text/html; charset=utf-8 counts as HTML; a null type or any other type
		// throws.
		if(renderer == null)
		{

			message.getDataSource();
			String mimeType = this.message.getMimeType();
			if(mimeType == null)
			{
				throw new Exception("Missing message mime-type: " + this.message.getMimeType());

			}
			else if(mimeType.startsWith("text/html"))
			{
				// A positive mode decides alone, and mode 5 therefore turns the desktop renderer
				// off. At 0 or below, the emailRenderer setting decides and only the value 2 turns
				// it off, so the default mode -1 with setting 2 builds an EmailFilter with an
				// external HTML filter.
				boolean runDesktopRenderer = (mode > 0 ? 
						(mode == 10 || mode == 11) : 
				  ViewerSettings.getInt(sourceName, ViewerSettings.emailRenderer) != 2);
				
				if(!runDesktopRenderer)
				{
					HtmlDecoderDefinition pageCreator = new HtmlDecoderDefinition(sourceName);
					// The HTML path wraps the context logger in a proxy with 30, while the RTF
					// path below passes the logger directly.
					ExternalFilter filter = new ExternalFilter(context.getEmbeddedImageDecoder(true, "HTML"), new jiLogManagerProxy(context.getLogger(), 30), context, sourceName);
					renderer = new EmailFilter(message, context, request, pageCreator, filter);
				}
				else
					renderer = new HtmlEmailFilter(message, context);

			}
			else if(mimeType.startsWith("application/rtf"))
			{
				boolean runDesktopRenderer = (mode > 0 ? 
						(mode == 10 || mode == 11) : 
				  ViewerSettings.getInt(sourceName, ViewerSettings.emailRenderer) != 2);
				if(!runDesktopRenderer)
				{
					HtmlDecoderDefinition pageCreator = new HtmlDecoderDefinition(sourceName);
					ExternalFilter filter = new ExternalFilter(context.getEmbeddedImageDecoder(true, "RTF"), context.getLogger(), context, sourceName);
					renderer = new EmailFilter(message, context, request, pageCreator, filter);
				}
				else
					renderer = new RtfEmailFilter(message, context);

			}
			else
			{
				throw new Exception("Invalid message mime-type: " + this.message.getMimeType());
			}
		

		}

	}

	
}
