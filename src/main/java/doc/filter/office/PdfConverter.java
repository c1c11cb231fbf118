/*
 * Creates a PDF conversion engine by class name and drives it through a ReflectiveInvoker, handing
 * it an optional renderer and font finder during construction. convertToPdf and writeError forward
 * the output stream to the engine. Engine log events come back through the LoggerListener methods,
 * which use the page logger when present and otherwise the trace log when filter tracing is on.
 */
package doc.filter.office;

import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.Renderer;

import java.io.OutputStream;
import java.util.Date;

import app.util.ReflectiveInvoker;
import app.util.ViewerUtil;

import ji.fontfinder.FontFinder2;
import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

public class PdfConverter implements LoggerListener
{
    protected Object            target         = null;
    protected ReflectiveInvoker proxy = null;
    protected String            logName;
    protected jiLogger          logger;
    protected final String logPrefix;

    public PdfConverter(String logId, Renderer renderer, jiLogger pageLogger, String prefix, FontFinder2 ff) throws Exception
    {
        logName = logId;
        logger = pageLogger;
        logPrefix = prefix;
        logMessage("Creating PDF Converter");
        try
        {
            // Throwable is caught, so errors as well as exceptions become a plain Exception, which
            // keeps the original as its cause.
            target = ViewerUtil.newInstanceInContext("com.daeja.ooxml.pdf.api.PDFConverter", logName);
        }
        catch (Throwable t)
        {
            logMessage("Unable to create PDF Converter");
            throw new Exception("Unable to create PDF Converter", t);
        }
        if (target == null)
        {
            logMessage("Unable to create PDF Converter");
            throw new Exception("Unable to create PDF Converter");
        }
        proxy = new ReflectiveInvoker(target, logName);

        // A null renderer or font finder is skipped; the font finder is wrapped in an
        // OfficeFontFinder and, unlike the renderer, is not logged.
        if (renderer != null)
        {
            logMessage("Setting renderer: " + renderer);
            proxy.callOneArg("setRenderer", renderer);
        }
        if (ff != null)
        {
            proxy.callOneArg("setFontFinder", new OfficeFontFinder(ff));
        }
    }

    /**
     * Convert the document to PDF
     *
     * @param d
     *        Output stream for the PDF
     * @param pageCount
     *        Page count
     * @return Result of the conversion, or -1 if none was returned
     */
    public int convertToPdf(OutputStream d, int pageCount) throws Exception
    {
        // The page count is boxed for the call, and a null reply becomes -1.
        Integer ret = (Integer) proxy.callTwoArgs("convertToPDF", d, new Integer(pageCount));
        return ret == null ? -1 : ret.intValue();
    }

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
        // Only the page logger path adds logPrefix to the message.
        if (logger != null)
            logger.log(logPrefix + t.getMessage(), t);
        else
            jiLogManager.handleException(logName, t);
    }

    @Override
    public void log(Date timeStamp, int severity, String message)
    {
        // Unlike OfficeRenderer, only severity 5 gets past the office trace check.
        if (jiLogManager.isTrace(jiLogManager.TRACE_OFFICE) || severity == 5)
        {
            logMessage(message);
        }
    }

    public void writeError(OutputStream d, String message) throws Exception
    {
        // Uses the quiet two-argument call and ignores its reply.
        proxy.callTwoArgsQuiet("writeError", d, message);
    }
}
