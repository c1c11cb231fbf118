/*
 * Recognizes HTML input and turns it into a raster image. It lays the markup out in an off-screen
 * Swing editor pane and paints it band by band into an ImageCanvas. openDocument sniffs the first
 * non-blank line. decode builds a PageLayout, parses the stream into a Swing Document and stores
 * page sizes and the page count in the ImageResult; postProcess then paints the laid-out content.
 * The filter keeps one PageLayout in a field, so decode must run before postProcess, and
 * releaseImage cancels it while attachDecoder tears it down. PageLayout owns the Swing components,
 * the encoding fallback and an optional stream wrapper for embedded XML headers.
 */
package app.filter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import lorvarix.filter.email.BodyHtmlDocument;
import lorvarix.filter.email.PageableEditorKit;
import lorvarix.filter.email.PagedEditorKit;

import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.image.ColorMode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.image.PageRenderer;
import app.io.BinaryReader;
import app.io.DataSink;
import app.io.ModuleException;
import app.io.SeekableInputStream;
import ji.res.Messages;
import app.util.LayoutUtil;
import app.util.PropertyAccess;
import app.util.QueueUtil;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class HtmlFilter extends app.filter.BaseFilter
{
	/**
	 * Both markers are matched against a lower-cased line, so they are written in lower case; the
	 * html marker matches anywhere in the line, including inside a doctype.
	 */
	private static String DOCTYPE_PREFIX = "<!doctype html public";
	private static String HTML_TAG = "html";
	
	/**
	 * Cancels out of decode's scale factor except in the multi-page branch, where it also becomes
	 * currentWidth.
	 */
	private double screenDpi;

	/**
	 * Written into every ImageResult as horizontal and vertical dpi, and the width most decode
	 * branches use.
	 */
	private double defaultWidth = 200.0;
	private double currentWidth = defaultWidth;
	/**
	 * The constructor sets 2, which makes decode return null on failure; any other value rethrows
	 * or wraps the exception.
	 */
	protected int errorMode;
	/**
	 * Page size handed to each layout's Paper, which measures in units of 1/72 inch.
	 */
	private int pageWidth, pageHeight;
	
	private boolean fixedWidth = false;

	/**
	 * Per-document layout shared by decode, postProcess and the release methods; decode replaces
	 * it and attachDecoder nulls it.
	 */
	private app.filter.HtmlFilter.PageLayout layout;

	/**
	 * The screen resolution comes from the toolkit, except in server mode or when the toolkit
	 * throws; both of those cases use 98.0.
	 */
	public HtmlFilter()
	{
		errorMode = 2;
		pageWidth = 597;
		pageHeight = 842;
				
		try {
			if (!ViewerUtil.isServerMode()) { 
				screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
			} else {
				screenDpi = 98.0;
			}
		} catch (Exception x) {
		    jiLogManager.handleException(sourceName, x);
			screenDpi = 98.0;
		}
	}


	@Override
	public String getFormatName() {
		return "jiFilterHTML";
	}


	@Override
	public int openDocument(BinaryReader r,String label,String mime,FilterContext2 ctx,boolean display,String encoding,DocumentSource docsrc,StatusListener2 listener,boolean socket) {
		int found = 0;
		try {
			r.seek(0);
			String line = r.readUTF();

			// Whitespace-only lines are skipped too; the first line is read with readUTF but later
			// ones with readLine.
			while (line.trim().length() == 0) {
				line = r.readLine();
			}

			String checkLine = ViewerUtil.toLowerCase(line);

			if (checkLine.indexOf(DOCTYPE_PREFIX) != -1 || checkLine.indexOf(HTML_TAG) != -1) {
				found = 1;
			}

			r.seek(0);
		} catch (Exception x) {
		    jiLogManager.handleException(sourceName, x);
		}

		return found;
	}


	@Override
	public boolean supportsMimeType(String mime) {
		return "text/html".equals(mime);
	}
	
	
	/**
	 * The result is stored in rq.output before layout starts, so releaseImage and postProcess can
	 * reach it. The whole stream is parsed here, but only the size of rq.pageIndex and the page
	 * count are filled in; painting is left to postProcess.
	 */
	@Override
	protected app.image.ImageResult decode(FilterRequest rq) throws Exception {
		app.image.ImageResult result = new app.image.ImageResult();
		result.mimeType = rq.mimeType;
		
		rq.output = result;
		result.transparent = false;
		rq.charset = "text/html";
		
		// Multi-page requests use 200 when limit is 6 and the screen dpi otherwise; single-page
		// requests use 200 in both branches as long as defaultWidth keeps its initial value.
		if (rq.multiPage) {
			if (rq.limit == 6)
				currentWidth = 200.0;
			else
				currentWidth = screenDpi;
		} else {
			if (fixedWidth && !rq.raw) {
				currentWidth = 200.0;
			} else {
				currentWidth = defaultWidth;
			}
		}

		layout = new PageLayout(rq.context);
		
		result.setDpi(defaultWidth);
		result.setVerticalDpi(defaultWidth);
		result.dpiX = defaultWidth;
		result.dpiY = defaultWidth;
		result.contentType = "text/html";
		result.fallbackContentType = "text/html"; 
		result.outputContentType = result.contentType;
		result.outputFallbackType = result.fallbackContentType;

		// Reduces to currentWidth / 72, turning page units into pixels at currentWidth dpi. For
		// example, 200 gives about 2.78, and a 96 dpi screen in the multi-page branch gives 1.333.
		double scaleFactor = (currentWidth / screenDpi) * (screenDpi / 72.0);
		int margin = 28;
		
		
		if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(rq.label, getClass().getName() + ".jiFilterMSG():  scaleFactor=" + scaleFactor );				
					
		try {
		    result.format = "HTML";
		    result.sourcePosition = rq.input.position();
			// Order matters: layout builds the pane and kit, and the scale must be set before
			// postProcess paints. The input is then rewound so parsing starts at the first byte.
			layout.layout(result, pageWidth, pageHeight, margin);
			layout.setScaleFactor(scaleFactor);
			
			
			rq.input.seek(0);
			layout.parseContent(rq.input, result, rq.listener);
			result.pageWidth = layout.getPageWidth(rq.pageIndex);
			// Page sizes come back in layout units and are scaled and truncated for the pixel
			// size; a 597-wide page at 200 dpi gives 597 * 200 / 72 = 1658 pixels.
			result.setWidth((int) (result.pageWidth * scaleFactor));
			result.pageHeight = layout.getPageHeight(rq.pageIndex);
			result.setHeight((int) (result.pageHeight * scaleFactor));
			result.bitDepth = 24;
			result.setPageCount(layout.getPageCount());
			result.pageNumber = rq.pageIndex;
		} catch(Exception x) {		            
		    jiLogManager.handleException(sourceName, x);
			result = null;
			releaseImage(rq.output);
			
			if ( (errorMode != 2) && PropertyAccess.isSettingEnabled(sourceName,ViewerSettings.moduleErrorReporting) && !(x instanceof ModuleException)) {
				String d = x.getMessage();
				if (d == null)
					d = "An unknown error has occurred.";

				d = Messages.getMessage(1288, sourceName) + ": " + d;

				throw new ModuleException(d);
			} 
			
			if (errorMode != 2)
				throw x;
		}

		return result;
	}		

	
	/**
	 * Paints the pages prepared by decode. A paint failure is logged and cancels the layout
	 * instead of propagating, and an aborted result invalidates the canvas.
	 */
	@Override
	public ImageCanvas postProcess(ImageCanvas canvas,FilterRequest rq) throws Exception {
		checkImage(rq.output, sourceName);

		DataSink sink = null; 
		
		try {	
			layout.render("text/html", canvas, rq.output, rq.listener, rq.context);
		} catch (Exception x) {
		    jiLogManager.handleException(rq.label, x);
			releaseImage(rq.output);
		} finally {
			if (sink != null) {
				sink.close(); 
				sink = null;
			}
		}

		if (isAborted(rq.output, "HTML"))
			canvas.invalidate();

		return canvas;
	}


	/**
	 * Releases and drops the layout under the filter's lock, so painting again needs a fresh
	 * decode.
	 */
	@Override
	public void attachDecoder(app.image.ImageResult ir, FilterContext2 ctx) {
		if(layout != null)
			synchronized (this) {
			    layout.release(ir);
			    layout = null;
			}
	}	
	


	@Override
	public int[] readDimensions(BinaryReader r, app.image.ImageResult hr, String password) throws Exception {
		return null;
	}
	

	@Override
	public void releaseImage(app.image.ImageResult result)
	{
		if (layout != null)
			layout.cancel();
	}
	
	
	/**
	 * Holds the Swing components, editor kit and cancel flag for one document. layout must run
	 * before parseContent, and parseContent before the page-size getters and render.
	 */
	class PageLayout
	{
		long timestamp = 0;	

		protected FilterContext2 context;
		protected String logSource;
		protected lorvarix.filter.email.EmailSource mailSource;
		protected lorvarix.filter.email.ValidatingPanel container;
		
		protected JEditorPane editorPane;
		private boolean contentLoaded;
		private boolean textOnly;
		private int width;
		protected int w;
		protected int currentPage;
		protected int margin;	
		/**
		 * Atomic because the runnable given to ThreadUtil and the band loop read it while cancel
		 * may run on another thread.
		 */
		private AtomicBoolean cancelled = new AtomicBoolean(false);
		protected double scaleFactor;
		protected EditorKit editorKit;
		protected lorvarix.filter.email.ContentDocument kitHelper;			

		public PageLayout(FilterContext2 ctx) {
		    this.context = ctx;
		    if(ctx != null) {
		        logSource = ctx.getParentId();
		    }
		}

		/**
		 * The singlePageLayout setting chooses between a plain JEditorPane with PageableEditorKit
		 * and a PrintablePane with a PageFormat and EmailHtmlKit.
		 */
		public void layout(app.image.ImageResult ir, int pageWidth, int pageHeight, int margin) throws Exception {
			textOnly = PropertyAccess.isSettingEnabled(logSource, ViewerSettings.singlePageLayout); 
			if(context != null)
			    logSource = context.getParentId();
			contentLoaded = false;

			this.margin = margin;
			
			container = new lorvarix.filter.email.ValidatingPanel(logSource);
			
			if(!textOnly) {				
				PageFormat pf = new PageFormat();
				Paper paper = new Paper();
				// The imageable area is the page minus the margin on every side; 597 x 842 with
				// margin 28 gives 541 x 786 starting at (28, 28).
				paper.setImageableArea(margin, margin, pageWidth - margin*2, pageHeight - margin*2);
				paper.setSize(pageWidth, pageHeight);
				pf.setPaper(paper);        
						
				editorPane = new PrintablePane(pf,context);
			}
			else {
				editorPane = new JEditorPane();	
				
				editorPane.setMinimumSize(new Dimension(pageWidth,pageHeight));	
			}
				
			// External images load only when both settings are enabled.
			boolean loadImages = PropertyAccess.isSettingEnabled(logSource, ViewerSettings.allowExternalEmailImages) &&
								PropertyAccess.isSettingEnabled(logSource, ViewerSettings.showExternalEmailImages);	
			
			if(textOnly)
				editorKit = new lorvarix.filter.email.PageableEditorKit(mailSource, loadImages, logSource,margin, textOnly,context);
			else 
				editorKit = new lorvarix.filter.email.EmailHtmlKit(mailSource, loadImages, logSource,margin, textOnly,context);
			editorPane.setEditorKit(editorKit);		
			w = pageWidth;
			currentPage = -1;
	
			try {
				JScrollPane scrollPane = new javax.swing.JScrollPane();
				scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
				editorPane.setEditable(false);

				scrollPane.setMaximumSize(new Dimension(ir.getWidth(),ir.getHeight()));
						
				scrollPane.getViewport().add(editorPane);
				container.setLayout(new BorderLayout());
				container.add(scrollPane);
				container.setVisible(true);
				
				Insets s = container.getInsets();
				// The insets of the container and the scroll pane are added on top of pageWidth so
				// they do not eat into the page; the height of 100 is provisional until
				// validation.
				width = pageWidth + s.left + s.right;
				s = scrollPane.getInsets();
				width += s.left + s.right;
			
				container.setBounds(0,0, width, 100);
								
				finishLayout();
				
			} catch (Exception x) {
			    jiLogManager.handleException(logSource, x);
			}
		}

		/**
		 * Works even before layout has run, since container may still be null.
		 */
		public void cancel() {
		    cancelled.set(true);
		    if(container != null)
			container.notifyWaiters();
		}

		/**
		 * Validation runs through ThreadUtil and is skipped once cancelled; the caller then blocks
		 * until validation and the queue have settled.
		 */
		private void finishLayout() {
			ThreadUtil.invokeRunnable(new Runnable() {
				@Override
				public void run() {
				    if(!cancelled.get()) {
				        container.addNotify();
				        container.setDoubleBuffered(false);
				        container.setOpaque(true);
				        container.validate();
				    }
				}
			},false,logSource);
			
		    if(!LayoutUtil.isLayoutDeferred(logSource) && !cancelled.get())
				container.waitForValidate();
	
		    if(!cancelled.get()) {
		        // Waits on the queue with a limit of 60*1000, and tries once more with the same
		        // limit when the first wait returns false.
		        if(!QueueUtil.waitFor(60*1000,logSource)) {
		            if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
		                jiLogManager.logText(logSource,"initial wait for queue failed.");
		            QueueUtil.waitFor(60*1000,logSource);
		        }
		    }
		}

		public void parseContent(BinaryReader r,app.image.ImageResult ir,StatusListener2 listener) throws Exception {
			Document doc;

			if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(logSource,"Parsing message content.");

			// contentLoaded stays true until release, so a second call on the same layout does not
			// parse the stream again.
			if (contentLoaded)
				return;

			doc = readDocument(r);
			layoutContent(doc, listener);

			if (listener != null) {
				StatusEvent sevent = new StatusEvent(this, 9, Messages.getMessage(1360, logSource), false);
				listener.statusChanged(sevent);
			}

			if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(logSource,"Message content parsed.");
		
			// Validated again so the new document is laid out before the page sizes are read.
			finishLayout();

			if (listener != null) {
				StatusEvent sevent = new StatusEvent(this, 10, "");
				listener.statusChanged(sevent);
			}
		}	
		
		/**
		 * With a null reader the document stays empty and its stream property is UTF-8. Otherwise
		 * the detected encoding decodes the bytes and is also stored on the document. Closing the
		 * InputStreamReader also closes the stream it wraps.
		 */
		public Document readDocument(BinaryReader r) throws Exception {
		    InputStreamReader rdr = null;

		    try {
				String enc = "UTF-8";            
		    
				if (r != null)
				{
					enc = readContentText(r);                                        
					rdr = createReader(r,enc);
				}	
		    
		    	Document doc = createDocument("text/html",enc,textOnly);

				if (rdr != null) { 
				    editorKit.read(rdr, doc, 0);	
				}

				return doc;
		    } finally { 
		        if (rdr != null) {
		            rdr.close();
		        }
		    }
		}	
		
		
		/**
		 * Replaces editorKit with a fresh kit of the kind chosen in layout and installs it on the
		 * pane before creating the document, so the pane and the document use the same kit.
		 */
		protected Document createDocument(String mime, String enc, boolean textOnly) {
			Object props = null;
			boolean loadImages = PropertyAccess.isSettingEnabled(logSource, ViewerSettings.allowExternalEmailImages) &&
			PropertyAccess.isSettingEnabled(logSource, ViewerSettings.showExternalEmailImages);
		
			if(textOnly)
				editorKit = new lorvarix.filter.email.PageableEditorKit(mailSource,loadImages, logSource,margin, textOnly,context);
			else
				editorKit = new lorvarix.filter.email.EmailHtmlKit(mailSource,loadImages, logSource,margin, textOnly,context);
			if (editorPane != null)
			editorPane.setEditorKit(editorKit);
		
			BodyHtmlDocument doc = (BodyHtmlDocument) editorKit.createDefaultDocument();
			doc.putProperty("content-type", mime);
			doc.putProperty("stream", enc);
			// The bytes are already decoded by the InputStreamReader, so the HTML parser is told
			// to ignore meta charset tags instead of restarting with another charset.
			doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);                
		
			return doc;
		}	
		
		/**
		 * Support is tested by encoding a sample string. Unsupported names that start with ISO and
		 * contain a dash lose their last dash-separated part until a supported name appears, so
		 * ISO-8859-15-X tries ISO-8859-15. Anything still unsupported becomes ISO-8859-1.
		 */
		private String resolveEncoding(String encoding) {
		       String resolvedEncoding = encoding;
		
		       boolean encodingValid = false;
		       try {
		              String encTest = "test";
		              encTest.getBytes(resolvedEncoding);
		              encodingValid = true;
		       } catch (UnsupportedEncodingException ueex) { 
		           jiLogManager.handleException(logSource, ueex);
		           if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
		               jiLogManager.logText(logSource, "Unsupported character encoding:  " + encoding); 
		       }
		
		       if (encodingValid == false && resolvedEncoding.indexOf("ISO") == 0 && resolvedEncoding.indexOf("-") != -1) {
		              int lastIndexOfDash = resolvedEncoding.lastIndexOf('-');
		              
		              while ((encodingValid == false) && (lastIndexOfDash != -1)) {
		                     resolvedEncoding = resolvedEncoding.substring(0, lastIndexOfDash);
		                     
		                     try {
		                           String encTest = "test";
		                           encTest.getBytes(resolvedEncoding);
		                           encodingValid = true;
		                           if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
		                        	   jiLogManager.logText(logSource, "Fallback encoding of " + resolvedEncoding + " used.");
		                           }
		                     } catch (UnsupportedEncodingException ueex) {
		                           lastIndexOfDash = resolvedEncoding.lastIndexOf('-');                          
		                     }                     
		              }
		       }
		       
		       if (encodingValid == false) {
		              resolvedEncoding = "ISO-8859-1";
		              
		              if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
		            	  jiLogManager.logText(logSource, "Default encoding of " + resolvedEncoding + " used.");
		              }
		       }

		       return resolvedEncoding;
		 }
		
		
		protected String readContentText(BinaryReader r) throws Exception {
			return app.util.EncodingUtil.getEncoding(r);
		}
		
		
		/**
		 * A null encoding leaves decoding to the platform default charset; otherwise the name goes
		 * through resolveEncoding. In both cases, bytes pass through XmlHeaderStripStream first
		 * when the emailIgnoreEmbeddedXML setting is on.
		 */
		protected InputStreamReader createReader(BinaryReader r, String enc) throws Exception, UnsupportedEncodingException {
			InputStreamReader isr;
		
			if (enc == null) {            
				SeekableInputStream sis = new SeekableInputStream(r);            
				
				if(PropertyAccess.isSettingEnabled(logSource, ViewerSettings.emailIgnoreEmbeddedXML)) {
					XmlHeaderStripStream xhss = this.new XmlHeaderStripStream(sis);	    	
					isr = new InputStreamReader(xhss);
				}
				else
					isr = new InputStreamReader(sis);
			}
			else {
				SeekableInputStream sis = new SeekableInputStream(r);
				
				if(PropertyAccess.isSettingEnabled(logSource, ViewerSettings.emailIgnoreEmbeddedXML)) {
					XmlHeaderStripStream xhss = this.new XmlHeaderStripStream(sis);
					isr = new InputStreamReader(xhss, resolveEncoding(enc));
				}
				else
					isr = new InputStreamReader(sis, resolveEncoding(enc));
			}
		
			return isr;
		}
		
		
		/**
		 * Synchronized with release; once release has cleared the pane, nothing is set and
		 * contentLoaded stays false.
		 */
		protected synchronized void layoutContent(Document d, StatusListener2 listener) {
		    if(editorPane == null)
		        return;
		    
		    if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
		        jiLogManager.logText(logSource,"Laying out message content.");
		    
		    editorPane.setDocument(d);				
		    editorPane.setEditable(false);

		    contentLoaded = true;
		    
		    if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
		        jiLogManager.logText(logSource,"Message layout completed.");
		}			

		
		/**
		 * Blocks until the container is validated so the size reflects the laid-out document; in
		 * text-only mode every page index gives the pane's own size.
		 */
		public int getPageWidth(int pn) {
			container.waitForValidate();			    
		    
		    if(textOnly) 
				return editorPane.getWidth();
			else {
			    return ((PrintablePane)editorPane).widthForPage(pn);				
			}
		}
		

		public int getPageHeight(int pn) {
			container.waitForValidate();
			
			if(textOnly)
				return editorPane.getHeight();
			else  
			    return ((PrintablePane)editorPane).heightForPage(pn);
		}
		    

		

		/**
		 * Cancels first so waits and the band loop stop, then resets the kit and drops references;
		 * with contentLoaded false, a later render throws.
		 */
		public synchronized void release(ImageResult result) {
			cancel();
			if (textOnly) {
				if (editorKit instanceof PageableEditorKit) {
				    ((PagedEditorKit)editorKit).reset();
				}
			}
			else {
				if (editorKit instanceof PagedEditorKit) {
                    ((PagedEditorKit)editorKit).reset();
				}
			}
			
			editorKit = null; 			
			editorPane = null;
			kitHelper = null;			
			contentLoaded = false;
			
			context = null;
		}	
		

		/**
		 * Throws IllegalStateException unless parseContent has loaded content since the last
		 * release.
		 */
		public void render (String format, ImageCanvas canvas, ImageResult result, StatusListener2 listener, FilterContext2 ctx) throws Exception{
			if(contentLoaded)	{
				renderPages(format, canvas, result, listener,ctx,textOnly);
			}
			else {
				throw new IllegalStateException("content not set");
			}
		}	
		
		
		// Paints the content in horizontal bands into one buffer and hands each band to the renderer.
		private void renderPages(String format, ImageCanvas canvas, ImageResult result, StatusListener2 listener, FilterContext2 ctx, boolean text) throws Exception {
			// Rows per band, so that one band of 4-byte pixels at the scaled width fits in 2 MiB;
			// pageWidth 500 at scale 2 gives 2097152 / 4000 = 524 rows. The result is then clamped
			// to the range 1 to pageHeight.
			int chunkHeight = (2 * 1024 * 1024) / (int) (result.pageWidth * 4 * scaleFactor);
			double gapPerChunk = 0.0;
			double cumulativeGap = 0.0;
			int reducedChunks = 0;
			
			
			if (chunkHeight < 1) {
				chunkHeight = 1;
			} else if (chunkHeight > result.pageHeight) {
				chunkHeight = result.pageHeight;
			}
			
			int scaledChunkHeight = (int) (chunkHeight * scaleFactor);
			// Counts full bands; a remainder adds one shorter band below, and its scaled height is
			// added to totalRows.
			int numPages = (result.pageHeight / chunkHeight);
			// Progress percentage per band, computed before the short band is counted; 4 full
			// bands give 25 and messages 0, 25, 50, 75.
			double chunkRowStep = 100 / (double) numPages;
			StatusEvent event = new StatusEvent(this, 4, "0");
			int totalRows = numPages * scaledChunkHeight;			
			int clipTop = 0;
			
			boolean lastPage = ((result.pageHeight % chunkHeight) != 0);
			if(lastPage) {
			    int lastPageHeight = (result.pageHeight - numPages * chunkHeight);
			    totalRows += (int) (lastPageHeight * scaleFactor);
			    numPages++;
			}
			
			// Truncating each scaled band can leave totalRows short of the image height. Then
			// every band gets one more row, and gapPerChunk gives each band's share of the
			// resulting surplus. For pageHeight 1000, chunkHeight 300 and scale 1.333, bands of
			// 399 three times plus 133 give 1330 < 1333, so bands become 400 rows and gapPerChunk
			// is (1330 + 4 - 1333) / 4 = 0.25.
			if (totalRows < result.getHeight()) {
				scaledChunkHeight++;
				gapPerChunk = (double) (totalRows + numPages - result.getHeight()) / numPages;
			}
			
			if (cancelled.get()) return;
			
			// One band-sized buffer is reused for every band; the graphics are scaled so the
			// content is painted in layout units.
			BufferedImage buff = new BufferedImage(result.getWidth(), scaledChunkHeight,	BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = buff.createGraphics();     
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);    		
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);                                                              
    		
            g2.scale(scaleFactor,scaleFactor);
    		
    		canvas.save(ColorMode.C_24BIT, false);
    		canvas.moveTo(result.getWidth(), result.getHeight());

            PageRenderer renderer = new PageRenderer(logSource, result, null , buff.getSource(), 0, 0, result.getWidth(), result.getHeight(), 0, canvas, 1);
            
    		int offset = 0;
    		
			try 
			{
				for (int p = 0; p < numPages && !cancelled.get(); p++)
		    	{
					renderer.startBand();
					// The clip follows clipTop down the content, while the translate below shifts
					// drawing up by chunkHeight each pass, so every band lands at the top of the
					// same buffer after being cleared white.
					g2.setClip(0, clipTop, result.pageWidth, chunkHeight);
	    	    	g2.setColor(Color.white);
	    	    	g2.fillRect(0, clipTop, result.pageWidth, chunkHeight);
	    	    	
	    	    	if(text) 
	    	    		editorPane.print(g2);
	    	    	else {
	    	    		((PrintablePane)editorPane).print(g2, ((PrintablePane)editorPane).getPageFormat(result.pageNumber -1),result.pageNumber - 1 );
	    	    	}
	    	    	
				    boolean done = renderer.processBand(0L, true);
				    
				    event.setMessage(Integer.toString((int)(p * chunkRowStep)));
				    if (listener != null)
				    	listener.statusChanged(event);
	
				    if (done)
				    {
						if ((renderer.getStatus() | 0x40) == 64)
						{
						}
						else if ((renderer.getStatus() | 0x80) == 128)
						{
						}
					}	
				    
				    clipTop += chunkHeight;
				    g2.translate(0, -chunkHeight);
				    
				    // When the running gap crosses a whole number, this band advances by one row
				    // less; with gapPerChunk 0.25 that happens on the fourth band, where the total
				    // goes from 0.75 to 1.0.
				    if (gapPerChunk > 0.0 && (int) (cumulativeGap + gapPerChunk) > (int) cumulativeGap) {
				    	renderer.nextBand(0, scaledChunkHeight - 1);
				    	reducedChunks++;
				    } else {
				    	renderer.nextBand(0, scaledChunkHeight);
				    }
				    
				    if (clipTop + chunkHeight > result.pageHeight && p + 1 < numPages) {
				    	int lastChunkHeight = chunkHeight;
				    }
				    
				    // Added after the check, so the check for a band adds its own gap to the
				    // gap of the bands before it.
				    cumulativeGap += gapPerChunk;
		    	}
				
				if (renderer.isComplete())
					result.bitDepth = 24;
				
			} catch (Exception x) {
			    jiLogManager.handleException(logSource, x);
			    return;
			}
			
			finally {
			    g2.dispose();
			    if (buff != null) {
			        buff.flush();
			        buff = null;
			    }

			    if (renderer != null) {
			        renderer.dispose();
			    }
			}
		}
		

		public void setScaleFactor(double scaleFactor) {
			this.scaleFactor = scaleFactor;
		}
		

		/**
		 * A text-only layout, or one whose pane is gone, counts as one page.
		 */
		public int getPageCount(){
			if(editorPane == null || textOnly)
				return 1;
			else
			    return ((PrintablePane)editorPane).getNumberOfPages();
		}
		
		
		// Rewrites the bytes that follow an embedded "<?xml" or "<?XML" marker as they are read.
		private class XmlHeaderStripStream extends FilterInputStream{	
			/**
			 * lower and upper hold the marker in both cases; c carries partial-match progress into
			 * later iterations and read calls when a match reaches the end of the buffer or a zero
			 * byte.
			 */
			byte[]lower;
			byte[] upper;
			int c = 0;
			boolean upcode = false;
			
			protected XmlHeaderStripStream(InputStream in) {
				super(in);
				try
				{
					 String p = "<?xml";
					 lower = p.getBytes("UTF-8");
					 p = "<?XML";
					 upper = p.getBytes("UTF-8");
			  } catch (UnsupportedEncodingException ex)  { 
			      jiLogManager.handleException(logSource, ex);
			   }
			}
		
			
			@Override
			public int read(byte[] buf, int offset, int length) throws IOException{
				
				// When a '<' is followed by '?' among the bytes just read, the four bytes after
				// the '<' are rotated left by one, so "<?xml" is read as "<xml?". nbytes is
				// returned unchanged, so the amount of data never changes.
				int nbytes = super.read(buf, offset, length);
				
				int ci = 0;
				int sh = 0;
					
				for (int ii = offset; ii < offset + nbytes; ++ii) {
					if (buf[ii] == lower[0] || c != 0) {
					    boolean first = true;
					    
						for (int xx = 1; xx < lower.length - c; xx++) {
							if(buf.length <= ii + xx || lower.length <= xx + c) {
								c += xx;
								break;
							}
							if (buf[ii + xx] != lower[xx + c] && buf[ii + xx] != upper[xx + c]) {
								if(buf[ii + xx] == 0)
									c+=xx;
								else
									c = 0;
								break;
							}
						    if(first) {
								if (ii + 1 - c >= offset && ii + 4 - c < offset + nbytes) {
									byte t = buf[ii + 1 - c];
									buf[ii + 1 - c] = buf[ii + 2 - c];
									buf[ii + 2 - c] = buf[ii + 3 - c];
									buf[ii + 3 - c] = buf[ii + 4 - c];
									buf[ii + 4 - c] = t;
								}
								
								c = 0;
						    }
						}					
					}									
					
					if (c > 1) {
						ii+=(c-1);
					}
					
				}
				
				
				return nbytes;
			}
		}
		
		
		protected class PrintablePane extends lorvarix.filter.email.pageable.PageableEditorPane {
			
			/**
			 * Re-reads the single-page setting into the outer textOnly while the pane is built.
			 */
			public PrintablePane(PageFormat pf,FilterContext2 ctx) {
				super(pf,ctx);
				textOnly = PropertyAccess.isSettingEnabled(logSource, ViewerSettings.singlePageLayout);
			}
			
			
			/**
			 * Asks a PagedEditorKit for that page's width and falls back to the component width
			 * for any other kit.
			 */
			public int widthForPage(int index) {
				if(getEditorKit() instanceof PagedEditorKit)
				    return ((PagedEditorKit)getEditorKit()).getPageWidth(index);
				return getWidth();
				
			}
			
			
			/**
			 * A single-page PagedEditorKit, or any other kit, yields the component height; only a
			 * multi-page PagedEditorKit reports per-page heights.
			 */
			public int heightForPage(int index) {	
				if(getEditorKit() instanceof PagedEditorKit) {
						
					if(((PagedEditorKit)getEditorKit()).isSinglePage())
						return getHeight();
					else
						return ((PagedEditorKit)getEditorKit()).getPageHeight(index);				
				}
					
				return getHeight();			
			}		
			
			
		}
	}
}
