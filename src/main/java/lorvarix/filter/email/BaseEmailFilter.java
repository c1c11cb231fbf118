package lorvarix.filter.email;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import lorvarix.filter.email.pageable.PageableEditorPane;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.FilterContext2;
import app.filter.FilterOptions;
import app.filter.PageProvider;
import app.image.ColorMode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.image.PageRenderer;
import app.io.ModuleException;
import app.io.WritableSource;
import ji.logging.jiLogger;
import ji.res.Messages;
import app.util.PropertyAccess;
import app.util.QueueUtil;
import app.util.ThreadUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Base class for the email filter implementations.
 */
public abstract class BaseEmailFilter implements EmailFilter2
{
    /*************
     * Properties
     *************/
    protected jiLogger logger;
    protected FilterContext2 filter;
    protected String parentId;
    protected EmailSource message;
    protected ValidatingPanel panel;
    protected JEditorPane editorPane;

    private boolean contentSet;
    private boolean directLayout;
    private int contentWidth;
    protected int pageWidth;
    protected int currentPage;

    protected int margin;

    /**
     * Constructor stores the message and the filter context
     * 
     * @param source
     *            - the message to render
     * @param filter
     *            - the filter context
     */
    public BaseEmailFilter(EmailSource source, FilterContext2 filter)
    {
        this.message = source;
        this.filter = filter;

        // With no filter context parentId stays null. layout() reads the id from the context again
        // before each layout.
        if (filter != null)
        {
            parentId = filter.getParentId();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#layout(app.image.ImageResult, int,
     * int, int)
     */
    @Override
    public void layout(ImageResult ir, int width, int height, int marginSize)
            throws Exception
    {
        if (filter != null)
        {
            parentId = filter.getParentId();
        }

        // Single-page layout uses a plain JEditorPane with a PageableEditorKit. Otherwise a
        // PageView split by a PageFormat uses an EmailHtmlKit.
        directLayout = PropertyAccess.getBoolean(parentId,
                ViewerSettings.singlePageLayout);
        contentSet = false;
        margin = marginSize;

        // Create panel and editor pane
        panel = new ValidatingPanel(parentId);

        if (!directLayout)
        {
            PageFormat pf = new PageFormat();
            Paper p = new Paper();

            // The imageable area is the page inset by the margin on every side. For example,
            // 850x1100 with margin 50 gives a 750x1000 area at (50,50).
            p.setImageableArea(margin, margin, width - (margin * 2), height
                    - (margin * 2));
            p.setSize(width, height);

            pf.setPaper(p);

            editorPane = new PageView(filter, pf);
        }
        else
        {
            editorPane = new JEditorPane();
            final Dimension d = new Dimension(width, height);
            // Only the minimum size is set here. The pane's real size comes from the panel layout
            // below.
            editorPane.setMinimumSize(d);
        }

        // check if we will show any images remote to local store
        boolean showImages = PropertyAccess.getBoolean(parentId,
                ViewerSettings.allowExternalEmailImages)
                && PropertyAccess.getBoolean(parentId,
                        ViewerSettings.showExternalEmailImages);

        // NB: we have to set an editor kit is editor pane
        // in order to load document properly
        if (directLayout)
        {
            // This kit lets the document be loaded. newDocument in HtmlEmailFilter replaces it and
            // sets the new kit into the pane.
            editorKit = new PageableEditorKit(message, showImages, parentId,
                    marginSize, directLayout, filter);
        }
        // otherwise use the paged HTML kit
        else
        {
            editorKit = new EmailHtmlKit(message, showImages, parentId,
                    marginSize, directLayout, filter);
        }

        editorPane.setEditorKit(editorKit);

        pageWidth = width;
        currentPage = -1;

        try
        {

            // Declare jScrollPane1
            JScrollPane jScrollPane1 = new JScrollPane();

            // Set scroll policy
            jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

            // Add editor pane to scroller
            editorPane.setEditable(false);
            // The scroller never grows past the output image size.
            jScrollPane1.setMaximumSize(new Dimension(ir.getOutputWidth(), ir.getOutputHeight()));

            jScrollPane1.getViewport().add(editorPane);

            // Add scroller to panel
            panel.setLayout(new BorderLayout());
            panel.add(jScrollPane1);
            panel.setVisible(true);

            // Set size of panel to content width, plus insets
            final Insets in = panel.getInsets();

            // The panel width is the page width plus the insets of the panel and scroller. For
            // example, 800 with insets 0/0 and 1/1 gives 802. The initial height of 100 is changed
            // by layout.
            contentWidth = width + in.left + in.right;
            final Insets in2 = jScrollPane1.getInsets();
            contentWidth += in2.left + in2.right;

            panel.setBounds(0, 0, contentWidth, 100);

            // Wait for panel layout to complete
            awaitLayout();
        }
        catch (final Exception e)
        {
            // Setup failures are logged, not rethrown, so layout() returns normally even if the
            // panel was not built.
            jiLogManager.handleException(parentId, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#stop()
     */
    @Override
    public void stop()
    {
        // The flag is set before waking waiters, so any thread released from the panel's monitor
        // sees the cancel.
        cancelled.set(true);

        if (panel != null)
        {
            panel.notifyWaiters();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#resume()
     */
    @Override
    public void resume()
    {
        // This only clears the flag. A layout or render that was stopped is not restarted.
        cancelled.set(false);
    }

    /**
     * Wait for layout to complete
     */
    private synchronized void awaitLayout()
    {
        // Wait up to one minute for the layout to complete.

        // Validate the panel to build all child components
        validatePanel();

        // Wait if we haven't been cancelled
        if (!cancelled.get())
        {
            panel.waitForValidate();
        }

        // Wait if we haven't been cancelled
        if (!cancelled.get())
        {
            // This waits up to 60 seconds for the queue to drain. On timeout it waits one more
            // 60-second period and ignores that result, so this can block about two minutes.
            final boolean completed = QueueUtil.waitForQueue(60000L,
                    parentId);

            // If we timed out then log a message and wait for the queue to
            // drain
            if (!completed)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                {
                    jiLogManager.logText(parentId,
                            "initial wait for queue failed.");
                }

                QueueUtil.waitForQueue(60000L, parentId);
            }
        }
    }

    /**
     * Validate the panel (force layout)
     */
    private void validatePanel()
    {
        // If we are running in Ajax mode then validate the panel in the current
        // thread
        if (!filter.isAjax())
        {
            // Outside Ajax mode the Swing work runs on the event dispatch thread. In Ajax mode it
            // runs on the calling thread.
            ThreadUtil.invokeRunnable(createValidateTask(), false, parentId);
        }
        else
        {
            createValidateTask().run();
        }
    }

    private Runnable createValidateTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Cancel is checked when the task runs, not when it is queued.
                if (!cancelled.get())
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
                    {
                        jiLogManager.logText(parentId,
                                "Validate Email Panel.");
                    }

                    // addNotify makes the panel displayable, so validate() lays out its children
                    // without a window.
                    panel.addNotify();
                    panel.setDoubleBuffered(false);
                    panel.setOpaque(true);
                    panel.validate();
                }
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#parseContent(app.image.ImageResult,
     * ji.v1event.StatusListener2)
     */
    @Override
    public void parseContent(ImageResult ir, final StatusListener2 listener)
            throws Exception
    {
        // Log if trace is on
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        {
            jiLogManager.logText(parentId,
                    "Parsing message content.");
        }

        // If the content is already set then just return
        if (contentSet)
        {
            // A second call returns before the status events, so the listener hears nothing.
            // dispose() clears contentSet.
            return;
        }

        // Get the document to layout
        final Document doc = getDocument();

        // Send a status event
        if (listener != null)
        {
            listener
                    .statusChanged(new StatusEvent(this, 9,
                            Messages.getMessage(1360,
                                    parentId), false));
        }

        // Log if trace is on
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        {
            jiLogManager.logText(parentId,
                    "Message content parsed.");
        }

        // Layout the message content
        if (!cancelled.get())
        {
            // In single page layout, reject documents that exceed the
            // configured size limit.
            if (PropertyAccess.getBoolean(parentId, ViewerSettings.singlePageLayout))
            {
                if (!isWithinLimit(doc))
                {
                    throw new ModuleException(
                            Messages
                                    .getMessage(1324,
                                            parentId));
                }
            }

            layoutContent(doc, listener);

            // For files other than MHT, pass the attachment HTML to the
            // document
            if (!(ir.fileName.endsWith(".mht")))
            {
                String attachment = getAttachmentHtml(message, PropertyAccess
                        .getBoolean(parentId,
                                ViewerSettings.listEmailAttachmentsInHeader));

                if (attachment != null)
                {
                    ((ContentDocument)doc).setBaseLocation(attachment);
                }
            }

            // Lay out again so the pane reflects the new document and base location before
            // rendering.
            awaitLayout();
        }

        // Send a status event
        if (listener != null)
        {
            listener.statusChanged(new StatusEvent(this,
                    10, ""));
        }
    }

    /**
     * Return the document to layout
     * 
     * @throws Exception
     */
    public Document loadDocument(DocumentSource source) throws Exception
    {
        Document doc = null;

        // Both subclasses reach here through getDocument, so a missing message fails parseContent.
        if (message == null)
        {
            throw new Exception("No message to parse");
        }

        String mimeType = message.getMimeType();
        Reader rdr = null;

        WritableSource channel = null;

        try
        {
            // UTF-8 is used only when there is no body source. Otherwise decodeBody supplies the
            // encoding passed to the document.
            String mimeEnc = "UTF-8";

            if (source != null)
            {
                channel = source.openChannel();
                mimeEnc = MailTextUtil.decodeBody(channel, message);
                rdr = MailTextUtil.openReaderFromSource(channel, mimeEnc,
                        ViewerSettings.getBoolean(parentId,
                                ViewerSettings.emailIgnoreEmbeddedXML),
                        getLogger());
            }

            // create an instance of document associated with the editor kit
            // for the message's mime type
            doc = newDocument(mimeType, mimeEnc, directLayout);

            // Read the body, if there is one
            if (rdr != null)
            {
                editorKit.read(rdr, doc, 0);
            }

            // The cid references are recorded on the message so embedded parts can be found later.
            if (doc instanceof BodyHtmlDocument)
            {
                message.setReferencedSources(((BodyHtmlDocument)doc)
                        .getCidReferences());
            }
        }
        finally
        {
            // The reader is closed before the channel it reads from, even when reading throws.
            if (rdr != null)
            {
                rdr.close();
            }

            if (channel != null)
            {
                channel.close();
            }
        }
        return doc;
    }

    protected abstract boolean isWithinLimit(Document doc);

    protected String getAttachmentHtml(EmailSource source,
            boolean addAttachmentLinks) throws Exception
    {
        // Kits that are not PagedEditorKit give null, and the caller then skips setBaseLocation.
        if (editorKit instanceof PagedEditorKit)
            return ((PagedEditorKit)editorKit).getAttachmentHtml(source,
                    addAttachmentLinks);
        else
            return null;
    }

    /**
     * Set the document into the editor pane
     */
    protected synchronized void layoutContent(final Document doc,
            final StatusListener2 listener)
    {
        // Before layout() or after dispose() this returns quietly, and contentSet stays false.
        if (editorPane == null)
        {
            return;
        }

        // Log if trace is on
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        {
            jiLogManager.logText(parentId,
                    "Laying out message content.");
        }

        // Set the document into the editor pane
        editorPane.setDocument(doc);
        editorPane.setEditable(false);

        contentSet = true;

        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        {
            jiLogManager.logText(parentId,
                    "Message layout completed.");
        }
    }

    protected abstract Document newDocument(String mimeType,
            String mimeEncoding, boolean directLayout);

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#getWidth(int)
     */
    @Override
    public int getWidth(int pageIndex)
    {
        panel.waitForValidate();

        if (directLayout)
        {
            return editorPane.getWidth();
        }
        else
        {
            return ((PageView)editorPane).getPageWidth(pageIndex);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#getHeight(int)
     */
    @Override
    public int getHeight(int pageIndex)
    {
        panel.waitForValidate();

        if (directLayout)
        {
            return editorPane.getHeight();
        }
        else
        {
            return ((PageView)editorPane).getPageHeight(pageIndex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#dispose(app.image.ImageResult)
     */
    @Override
    public synchronized void dispose(ImageResult ir)
    {
        stop();

        if (message != null)
        {
            message.dispose();
        }

        if (directLayout)
        {
            if (editorKit instanceof PageableEditorKit)
                ((PagedEditorKit)editorKit).reset();
        }
        else
        {
            if (editorKit instanceof PagedEditorKit)
                ((PagedEditorKit)editorKit).reset();
        }

        editorKit = null;
        editorPane = null;
        doc = null;
        contentSet = false;
        filter = null;
    }

    private AtomicBoolean cancelled = new AtomicBoolean(false);
    protected double scale;
    protected EditorKit editorKit;
    protected ContentDocument doc;

    /*
     * (non-Javadoc)
     * 
     * @see
     * lorvarix.filter.email.EmailFilter2#renderImage(java.lang.String,
     * app.image.ImageCanvas, app.image.ImageResult,
     * ji.v1event.StatusListener2, app.filter.FilterContext2)
     */
    @Override
    public ImageCanvas renderImage(String viewerId, ImageCanvas canvas,
            ImageResult ir, StatusListener2 statusListener,
            FilterContext2 filter) throws Exception
    {
        // parseContent must have set the content first.
        if (contentSet)
        {
            return renderPages(viewerId, canvas, ir, statusListener, filter,
                    directLayout);
        }
        else
        {
            throw new IllegalStateException("content not set");
        }
    }

    /**
     * Render the pages from the content and return an image canvas
     * 
     * @throws Exception
     */
    private ImageCanvas renderPages(String viewerId, ImageCanvas canvas,
            ImageResult ir, final StatusListener2 statusListener,
            FilterContext2 filterContext, boolean directLayout) throws Exception
    {
        // Calculate rendered bytes per page
        int bytesPerPage = (int)(ir.width * 4 * scale);

        // Ensure that bytes per page is set
        if (bytesPerPage == 0)
        {
            // bytesPerPage is 4 bytes for each pixel of one scaled row. For example, width 1000 at
            // scale 1.5 gives 6000. It is zero when width or scale is zero.
            throw new IllegalStateException("Image width is unknown");
        }

        // Compute number of lines to process per page
        int linesPerPage = 2 * 1024 * 1024 / bytesPerPage;

        // Ensure we have at least one line per page and do not exceed the
        // image height
        if (linesPerPage < 1)
        {
            // The rows per band keep one band near 2 MB. For example, 2,097,152 / 6000 = 349 rows,
            // clamped to the range 1..ir.height.
            linesPerPage = 1;
        }
        else if (linesPerPage > ir.height)
        {
            linesPerPage = ir.height;
        }

        double percentage = 0;
        double differenceDouble = 0;
        int differenceIndex = 0;

        // Band height in output pixels
        int bandSizeInLines = (int)(linesPerPage * scale);

        // Number of full bands
        int pageCount = ir.height / linesPerPage;
        // This counts full bands only, before the partial band is added. For example, 1000 rows at
        // 349 per band gives 2 bands at 50% each.
        double percentagePerPage = 100.0 / pageCount;

        // Set up status listener
        final StatusEvent statusEvent = new StatusEvent(this,
                4, "0");

        // For example, 2 bands of (int)(349*1.5)=523 output rows give 1046. The 302 leftover rows
        // add (int)(302*1.5)=453, which gives 1499 over 3 bands.
        int totalHeight = pageCount * bandSizeInLines;
        boolean isRemaining = ir.height % linesPerPage != 0;

        if (isRemaining)
        {
            int remainingImageHeight = (int)((ir.height - pageCount
                    * linesPerPage) * scale);

            totalHeight += remainingImageHeight;
            pageCount++;
        }

        // If panel images are bigger than bands then adjust band height per
        // page
        if (totalHeight < ir.getOutputHeight())
        {
            // Truncating each band can leave the total short of the output height. Each band then
            // grows by one row, and differenceDouble is the excess per band. For example, output
            // 1500 gives 1502 total and 2/3 per band.
            bandSizeInLines = bandSizeInLines + 1;

            totalHeight = totalHeight + pageCount;
            differenceDouble = (double)(totalHeight - ir.getOutputHeight())
                    / pageCount;
        }

        // Ensure that we have not been cancelled
        if (cancelled.get())
        {
            // Cancel before the band image exists returns the canvas untouched.
            return canvas;
        }

        // Create buffered image
        BufferedImage bi = new BufferedImage(ir.getOutputWidth(), bandSizeInLines,
                BufferedImage.TYPE_INT_RGB);

        // Obtain graphics surface
        Graphics2D g2d = bi.createGraphics();

        // Set up anti-aliasing
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);

        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Scale up the graphics object
        g2d.scale(scale, scale);

        // Create the page renderer
        canvas.save(ColorMode.C_24BIT, false);
        // The canvas is sized to the full output before any band is pushed.
        canvas.moveTo(ir.getOutputWidth(), ir.getOutputHeight());

        PageRenderer renderer = new PageRenderer(parentId, ir, null, bi
                .getSource(), 0, 0, ir.getOutputWidth(), ir.getOutputHeight(), 0, canvas, 1);

        // Rendering loop
        try
        {
            for (int yOffset = 0, band = 0; band < pageCount; band++)
            {
                // Check for cancel
                if (cancelled.get())
                {
                    break;
                }

                // Initialise page renderer
                renderer.startBand();

                // Initialise the graphics surface
                g2d.setClip(0, yOffset, ir.width, linesPerPage);
                // Clear the band to white so the previous band's pixels do not show through.
                g2d.setColor(Color.white);
                g2d.fillRect(0, yOffset, ir.width, linesPerPage);

                // Print the email page view
                if (directLayout)
                {
                    // The paged view prints page ir.page - 1, so ir.page is counted from 1.
                    editorPane.print(g2d);
                }
                else
                {
                    ((PageView)editorPane).print(g2d, ((PageView)editorPane)
                            .getPageFormat(ir.page - 1), ir.page - 1);
                }

                boolean aborted = false;

                // Process the band
                aborted = renderer.processBand(0L, true);

                // Send a status update event
                statusEvent.setMessage(Integer.toString((int)(band * percentagePerPage)));

                // Progress is reported at the start of each band, so it never reaches 100 except
                // when the last band starts exactly there.
                if (statusListener != null)
                {
                    statusListener.statusChanged(statusEvent);
                }

                // Query the renderer status if the band ended the conversion
                if (aborted)
                {
                    boolean truncated = (((renderer.getStatus() | 0x40) == 0x40) || (((renderer
                            .getStatus() | 0x80) == 0x80)));
                }

                // Increment starting position with y offset
                yOffset += linesPerPage;
                // The accumulated translate of -yOffset maps the clip at yOffset to the top of the
                // band image, so each band paints the next content rows.
                g2d.translate(0, -linesPerPage);

                // Advance the renderer to the next band
                if (differenceDouble > 0.0
                        && ((int)percentage) > ((int)(percentage - differenceDouble)))
                {
                    renderer.nextBand(0, bandSizeInLines - 1);
                    differenceIndex++;
                }
                else
                {
                    renderer.nextBand(0, bandSizeInLines);
                }

                if (yOffset + linesPerPage > ir.height
                        && band + 1 < pageCount)
                {
                    // Next band reaches past the image height
                    int remainingLines = linesPerPage;
                }

                percentage += differenceDouble;
            }

            // Set colour depth mode
            if (renderer.isComplete())
            {
                // The colour depth is set only for true colour. Otherwise ir.colourDepth is left
                // unchanged.
                ir.colourDepth = 24;
            }
        }
        catch (Exception e)
        {
            // Handle exception
            jiLogManager.handleException(parentId, e);
            throw e;
        }
        finally
        {
            // Release the graphics surface
            g2d.dispose();

            // Flush any images
            if (bi != null)
            {
                bi.flush();
                bi = null;
            }

            // Terminate the page renderer
            if (renderer != null)
            {
                renderer.dispose();
            }
        }

        return canvas;
    }

    @Override
    public void setScale(double scale)
    {
        this.scale = scale;
    }

    @Override
    public int getPageCount()
    {
        // This is 1 in single-page layout and before layout().
        if (editorPane != null && !directLayout)
            return ((PageView)editorPane).getNumberOfPages();
        else
            return 1;
    }

    protected jiLogger getLogger()
    {
        if (logger == null)
        {
            // The logger is created once. log(msg, e) logs the text and then passes the exception
            // on. Null or empty messages are dropped.
            logger = new jiLogger()
            {
                @Override
                public void log(String msg, Throwable e)
                {
                    log(msg);
                    jiLogManager.handleException(parentId, e);
                }

                @Override
                public void log(String msg)
                {
                    if (msg != null && msg.length() > 0
                            && jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                    {
                        jiLogManager.logText(parentId, msg);
                    }
                }
            };
        }
        return logger;
    }

    /**
     * Email filters have no options
     */
    @Override
    public FilterOptions getOptions()
    {
        return null;
    }

    @Override
    public abstract Document getDocument() throws Exception;

    protected class PageView extends PageableEditorPane
    {
        public PageView(FilterContext2 filter, PageFormat pf)
        {
            super(pf, filter);
            // Building a view also re-reads singlePageLayout into the enclosing filter's
            // directLayout field.
            directLayout = PropertyAccess.getBoolean(parentId,
                    ViewerSettings.singlePageLayout);
        }

        public int getPageWidth(int pageNumber)
        {
            if (getEditorKit() instanceof PagedEditorKit)
                return ((PagedEditorKit)getEditorKit()).getPageWidth(pageNumber);
            else
                return super.getWidth();
        }

        public int getPageHeight(int pageNumber)
        {
            if (getEditorKit() instanceof PagedEditorKit)
            {
                // Single-page kits report the pane's own height instead of a page height.
                if (((PagedEditorKit)getEditorKit()).isSinglePage())
                    return super.getHeight();
                else
                    return ((PagedEditorKit)getEditorKit())
                            .getPageHeight(pageNumber);
            }
            else
                return super.getHeight();
        }
    }

    /**
     * The pages of the laid-out message; complete once the content has been set.
     */
    @Override
    public PageProvider getContent()
    {
        return new PageProvider()
        {
            @Override
            public int getPageCount()
            {
                return BaseEmailFilter.this.getPageCount();
            }

            @Override
            public boolean hasPageChanged(int pageNumber)
            {
                return false;
            }

            @Override
            public boolean isComplete()
            {
                return contentSet;
            }

            @Override
            public boolean isFailed()
            {
                return false;
            }
        };
    }
}
