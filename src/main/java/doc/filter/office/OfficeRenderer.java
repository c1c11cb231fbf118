/*
 * Wraps a rendering engine that is created from a type name and driven only through a
 * ReflectiveInvoker, so each engine operation is a call by method name with boxed arguments. The
 * constructor builds the target and wraps it in the proxy. It then registers this object as the
 * engine's logger listener and passes on the optional image decoder, status listener and font
 * finder, plus the cache path. Most page methods forward to the proxy and turn a null reply into
 * -1. Engine log events come back through the LoggerListener methods, which send text to the page
 * logger when one was given and otherwise to the trace log.
 */
package doc.filter.office;

import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.Renderer;
import com.renririx.util.api.StatusListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import ji.annotate.api.AnnotationVisitor;
import ji.document.datasource.DocumentSource;
import app.filter.Filter;
import app.filter.FontLookup;
import app.filter.PageRenderer;
import app.filter.DecoderEnvironment;
import ji.filter.pagination.PaginationListener;
import app.image.ImageHeader;
import app.io.BinaryReader;
import app.io.SeekableSource;
import app.util.ReflectiveInvoker;
import app.util.ViewerUtil;

import ji.logging.jiLogger;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

public class OfficeRenderer implements LoggerListener, Renderer
{
    /**
     * Engine instance built from the type name; it stays null if construction fails.
     */
    protected Object            target         = null;
    /**
     * Carries every named call to the engine; it is created only after target is known to be
     * non-null.
     */
    protected ReflectiveInvoker proxy = null;
    protected String            logName;
    protected jiLogger          logger;
    /**
     * Prepended to exception messages sent to the page logger; plain messages do not get it.
     */
    protected final String      logPrefix;
    protected MultiFormatImageDecoder imageDecoder;
    protected StatusListener statusListener;

    public OfficeRenderer(String type, String logInfo, String logId, MultiFormatImageDecoder preferedDecoder, jiLogger pageLogger, String prefix,
            StatusListener status, FontLookup fontFinderProvider) throws Exception
    {
        // The logging fields are assigned first because logMessage below reads logger and logName.
        logName = logId;
        logger = pageLogger;
        logPrefix = prefix;
        statusListener = status;
        imageDecoder = preferedDecoder;
        logMessage("Creating " + logInfo);
        // Any exception while creating the engine is logged and replaced by a new Exception
        // carrying only the description, without the original as its cause.
        try
        {
            target = ViewerUtil.newInstanceInContext(type, logName);
        }
        catch (Exception ex)
        {
            logMessage("Unable to create " + logInfo);
            throw new Exception("Unable to create " + logInfo);
        }
        // A null instance is handled the same way as a thrown exception.
        if (target == null)
        {
            logMessage("Unable to create " + logInfo);
            throw new Exception("Unable to create " + logInfo);
        }
        proxy = new ReflectiveInvoker(target, logName);

        logMessage("Setting logger: " + this);
        // The listener is registered before the setters below, so log events the engine raises
        // during those calls can reach this object.
        proxy.callOneArg("addLoggerListener", this);

        // A null decoder, status listener or font lookup is simply not sent, and the engine keeps
        // its own setting.
        if (preferedDecoder != null)
        {
            logMessage("Setting image decoder: " + preferedDecoder);
            proxy.callOneArg("setImageDecoder", preferedDecoder);
        }
        if (status != null)
        {
            logMessage("Setting status listener: " + status);
            proxy.callOneArg("addStatusListener", status);
        }
        if (fontFinderProvider != null)
        {
            logMessage("Setting font finder");
            // The font lookup is wrapped in an OfficeFontFinder before it is handed to the engine.
            OfficeFontFinder fontFinder = new OfficeFontFinder(fontFinderProvider);
            proxy.callOneArg("setFontFinder", fontFinder);
        }
        // Unlike the optional settings above, the cache path is always sent, taken from the
        // CacheManager instance for this log name.
        proxy.callOneArg("setCachePath", CacheManager.getInstance(logName).getCachePath());
    }

    /**
     * Render a document stream
     *
     * @param d
     *        Document stream
     * @param renderMethod
     *        Name of render method to call
     * @return Result of the call, or -1 if none was returned
     */
    public int renderStream(InputStream d, String renderMethod) throws Exception
    {
        // The reply is cast to Integer, so a reply of another type throws ClassCastException, and
        // a null reply becomes -1.
        Integer ret = (Integer) proxy.callOneArg(renderMethod, d);
        return ret == null ? -1 : ret.intValue();
    }

    @Override
    public int render(Graphics2D g, int page, float scale, Rectangle r) throws Exception
    {
        // Don't create string unless it will be sent
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER) && jiLogManager.isTrace(jiLogManager.TRACE_OFFICE))
        {
            jiLogManager.logText(logName, "Calling renderer for page " + page);
        }
        // Page and scale are boxed because the proxy takes object arguments; a null reply gives
        // -1.
        Integer pageCount = (Integer) proxy.callFourArgs("render", g, new Integer(page), new Float(scale), r);
        return pageCount == null ? -1 : pageCount.intValue();
    }

    /**
     * Close
     */
    public void close() throws Exception
    {
        proxy.callNoArgs("close");
    }

    @Override
    public int blockForPage(int pageNumber) throws Exception
    {
        Integer page = (Integer) proxy.callOneArg("blockForPage", new Integer(pageNumber));
        return page == null ? -1 : page.intValue();
    }

    @Override
    public int getPageCount() throws Exception
    {
        Integer pages = (Integer) proxy.callNoArgs("getPageCount");
        return pages == null ? -1 : pages.intValue();
    }

    @Override
    public float getPageWidth(int pageIdx) throws Exception
    {
        Float width = (Float) proxy.callOneArg("getPageWidth", new Integer(pageIdx));
        // Width and height fall back to -1 when the engine returns null.
        return width == null ? -1 : width.floatValue();
    }

    @Override
    public float getPageHeight(int pageIdx) throws Exception
    {
        Float height = (Float) proxy.callOneArg("getPageHeight", new Integer(pageIdx));
        return height == null ? -1 : height.floatValue();
    }

    /**
     * With a page logger set, it always gets the message and tracing is not checked; otherwise the
     * text goes to the trace log only when filter tracing is on, so with neither the message is
     * dropped.
     */
    public void logMessage(String message)
    {
        if (logger != null)
        {
            logger.log(message);
            return;
        }
        else if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        {
            jiLogManager.logText(logName, message);
        }
    }

    @Override
    public void log(Throwable t)
    {
        // Only the page logger path adds logPrefix; the trace path hands the throwable and the log
        // name to handleException.
        if (logger != null)
            logger.log(logPrefix + t.getMessage(), t);
        else
            jiLogManager.handleException(logName, t);
    }

    @Override
    public void log(Date timeStamp, int severity, String message)
    {
        // Messages pass when office tracing is on, and for severities 5 and 2 whatever the
        // tracing; timeStamp is not used.
        if (jiLogManager.isTrace(jiLogManager.TRACE_OFFICE) || severity == 5 || severity == 2)
        {
            logMessage(message);
        }
    }

    /**
     * renderPage clears the area and forwards to render on this object; the other methods return
     * fixed values or do nothing.
     */
    public PageRenderer createPageRenderer()
    {
        return new PageRenderer()
        {

            @Override
            public int renderPage(Graphics2D g, int pageIdx, float scale, Rectangle r) throws Exception
            {
                // Locks the returned page renderer, so concurrent renderPage calls on the same
                // object run one at a time.
                synchronized (this)
                {
                    // A copy of the graphics takes the colour and scale changes, so g reaches
                    // render unchanged.
                    Graphics2D g2 = (Graphics2D) g.create();

                    // Clear the requested area to white before rendering
                    g2.setColor(Color.white);
                    // Scaling before fillRect treats r as unscaled: with scale 2 and r of 100 by
                    // 50 at the origin, a 200 by 100 area is cleared.
                    g2.scale(scale, scale);
                    g2.fillRect(r.x, r.y, r.width, r.height);
                    g2.dispose();
                    // The original g is passed here, since g2 has already been disposed.
                    return OfficeRenderer.this.render(g, pageIdx, scale, r);
                }
            }

            @Override
            public void initPagination(DecoderEnvironment ctx, Map<String, String> properties, FontLookup fontFinderProvider, PaginationListener listener) throws Exception
            {
            }

            @Override
            public float getPageWidth(int i)
            {
                return 0;
            }

            @Override
            public float getPageHeight(int i)
            {
                return 0;
            }

            @Override
            public int getPageCount()
            {
                return 0;
            }

            @Override
            public String getName()
            {
                return null;
            }

            @Override
            public boolean acceptsSource(DocumentSource src, String dataHint)
            {
                return false;
            }

            @Override
            public int getPageRotation(int pageIdx)
            {
                return 0;
            }

            @Override
            public String getTitle()
            {
                return null;
            }

            @Override
            public String getAuthor()
            {
                return null;
            }

            @Override
            public String getSubject()
            {
                return null;
            }

            @Override
            public void release()
            {
            }

            @Override
            public int getStartOffset(SeekableSource src)
            {
                return 0;
            }

            @Override
            public void setPageScale(int pageNum, float scale) throws Exception
            {
            }

            @Override
            public void reset()
            {
            }

            @Override
            public void readAnnotations(BinaryReader reader, AnnotationVisitor listener, ImageHeader header, int flags) throws Exception
            {
            }

            @Override
            public void endRender()
            {
            }

            @Override
            public void endDocument()
            {
            }

            @Override
            public Filter getFilter()
            {
                return null;
            }

            @Override
            public FontLookup getFontFinder()
            {
                return null;
            }

            @Override
            public int getVersion()
            {
                return 1;
            }
        };
    }

    public void abort()
    {
        try
        {
            // Any exception from the engine is caught and discarded, so abort and clearAbort never
            // throw to the caller.
            proxy.callNoArgs("abort");
        }
        catch(Exception ex)
        {

        }
    }
    
    public void clearAbort()
    {
        try
        {
            proxy.callNoArgs("clearAbort");
        }
        catch(Exception ex)
        {
            
        }
    }
}
