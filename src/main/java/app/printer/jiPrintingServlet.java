/*
 * Servlet for print jobs: it creates jobs, reports their progress as XML, serves finished results
 * as PDF and lists the printers a client may choose. Jobs are submitted and looked up through
 * PrintJob, and page counts and result streams come from a document cache that is created on first
 * use. writeStatusByCode turns a job's status code into a queued, processing, page-progress,
 * complete or error reply, and every reply goes through writeStatusXml. A request with sub_op=list
 * returns the printer list, and any other operation goes to the parent servlet.
 */
package app.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.standard.PrinterName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.document.ViewerSettings;
import app.net.DataSourceLoader;
import app.net.NetException;
import ji.res.Messages;
import ji.server.util.ServerException;
import ji.streamer.cache.DocumentCache;
import ji.streamer.client.ClientSession;
import ji.streamer.servlet.AnnotationItem;
import ji.streamer.servlet.RequestItem;
import ji.streamer.servlet.ServletRequestContext;
import ji.streamer.servlet.ServletSession;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.WorkerTask;
import ji.streamer.servlet.jiAbstractRootViewoneServlet;
import ji.streamer.splitter.DocumentSplitter;
import ji.streamer.splitter.SplitterException;

public class jiPrintingServlet extends WorkerServlet {
    private static final long serialVersionUID = 1L;

    protected String getServerLicenseName() {
        return "Printing Service";
    }

    @Override
    public DocumentCache getCache() throws IOException {
        // The cache is created on first request and reused after that.
        if (cache == null) {
            cache = createCache("PrintSpecialWorkerMagicValue");
        }
        return cache;
    }

    protected WorkerServlet.JobKey createJob(String handlerId, ServletRequestContext resource, AnnotationItem figure, WorkerServlet storageNode) {
        // The item must be a ServletSession; any other AnnotationItem type fails the cast.
        return PrintJob.submit(handlerId, resource, (ServletSession) figure, this);
    }

    protected WorkerTask getJobResult(WorkerServlet.JobKey job) {
        return PrintJob.findJob(job);
    }

    protected Integer getPagesProcessed(WorkerServlet.JobKey job) {
        try {
            // An IOException gives null, which the status code treats as an unknown job.
            return getCache().getPagesProcessed(job.getId());
        } catch (IOException e) {
            return null;
        }
    }

    protected Integer getTotalPages(WorkerServlet.JobKey job) {
        try {
            return getCache().getTotalPages(job.getId());
        } catch (IOException e) {
            return null;
        }
    }

    protected double getProgressOffset() {
        // Progress percentages start at 25 for a processing job; page progress fills the remaining
        // 75.
        return 25.0;
    }

    protected String getThreadIdPrefix() {
        return "printThreadID_";
    }

    protected int getMessageId(WorkerServlet.MessageType msgType) {
        // Maps each message type to a Messages string id; a type that is not listed gives -1.
        switch (msgType) {
            case STARTING:
                return 1879;
            case QUEUED:
                return 1887;
            case PROCESSING:
                return 1888;
            case PAGE_PROGRESS:
                return 1905;
            case COMPLETE:
                return 1889;
            case ERROR:
                return 382;
        }
        return -1;
    }

    protected InputStream openResultStream(WorkerServlet.JobKey job) throws IOException {
        return getCache().getEntry(job.getId()).openStream();
    }

    protected String getResultFileName(WorkerServlet.JobKey job) {
        // The job key's string form is part of the file name, for example print_<key>.pdf.
        return "print_" + job + ".pdf";
    }

    protected String getContentType(WorkerServlet.JobKey job) {
        return "application/pdf";
    }

    protected boolean handleRequest(javax.servlet.http.HttpServletRequest httpservletrequest, javax.servlet.http.HttpServletResponse httpservletresponse, AnnotationItem j) throws javax.servlet.ServletException, IOException {
        // The item must be a RequestItem; any other AnnotationItem fails the cast.
        return handleItemRequest(httpservletrequest, httpservletresponse, (RequestItem) j, false);
    }

    @Override
    protected void handleOperation(HttpServletRequest request, HttpServletResponse response, ClientSession session) throws NetException, javax.servlet.ServletException, SplitterException, IOException, ServerException {
        String sub_op = request.getParameter("sub_op");
        // Only the value list is handled here; every other sub_op, including a missing one, goes
        // to the parent.
        if ("list".equals(sub_op)) {
            PrintService[] printers = PrintJob.lookupPrinters();
            Map<String, String> m = new HashMap<>();
            for (PrintService printer : printers) {
                String name = printer.getName();
                PrinterName aname = printer.getAttribute(PrinterName.class);
                // Maps each print service name to its PrinterName attribute, or to the name itself
                // when the attribute is missing. Services with the same name collapse into one
                // entry.
                if (aname != null)
                    m.put(name, aname.getValue());
                else
                    m.put(name, name);
            }
            writePrinterList(response, m);
        } else {
            super.handleOperation(request, response, session);
        }
    }

    private void writePrinterList(HttpServletResponse response, Map<String, String> m) throws IOException {
        // Sent uncached because the printer set can change between requests.
        response.addHeader("Cache-Control", "no-cache no-store");
        response.addHeader("Expires", "0");
        response.setContentType("application/xml");
        PrintWriter w = new PrintWriter(response.getOutputStream(), true);
        w.println("<?xml version=\"1.0\" ?>");
        w.println("<printerlist>");
        // The pdf entry is listed only when PDF printing is enabled in the settings, and its
        // display name is a localised message.
        if (ViewerSettings.isEnabled(((jiAbstractRootViewoneServlet) this).settings, ViewerSettings.printToPdfVirtual))
        {
            w.println("<printer>");
            w.print("<name>");
            w.print("pdf");
            w.println("</name>");
            w.print("<displayname>");
            String s = Messages.getString(1890, ((jiAbstractRootViewoneServlet) this).settings);
            // & is replaced first so that the &amp; from later replacements is not escaped again;
            // "a<b&c" becomes "a&lt;b&amp;c".
            s = s.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;");
            w.print(s);
            w.println("</displayname>");
            w.println("</printer>");
        }
        // Server printers are listed only when server printing is enabled, in the HashMap's
        // iteration order, which is not fixed.
        if (ViewerSettings.isEnabled(((jiAbstractRootViewoneServlet) this).settings, ViewerSettings.printToServerVirtual))
        {
            for (Map.Entry<String,String> e:m.entrySet())
                {
                    w.println("<printer>");
                    w.print("<name>");
                    String s = e.getKey();
                    s = s.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;");
                    w.print(s);
                    w.println("</name>");
                    w.print("<displayname>");
                    s = e.getValue();
                    s = s.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;");
                    w.print(s);
                    w.println("</displayname>");
                    w.println("</printer>");
                }
        }
        w.println("</printerlist>");
        w.flush();
    }

    @Override
    public boolean initSubParameters(ServletConfig config) throws ServerException, javax.servlet.ServletException {
        boolean result = super.initSubParameters(config);
        // Limits the servlet to three concurrent workers; initialisation also fails when no server
        // module was set.
        setMaxWorkers(3);
        return (result && serverModule != null);
    }

    @Override
    public DocumentSplitter getSplitter() {
        return (DocumentSplitter) (splitter);
    }

    protected void writeStatusByCode(WorkerServlet.JobKey job, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse, AnnotationItem j) throws IOException {
        // A live job supplies both its status and its page number. Otherwise the cache's
        // processed-page value is used as the code and the cache's total as the page number, and a
        // missing value gives -1, which takes the error branch.
        PrintJob printJob = (PrintJob) getJobResult(job);
        int code;
        Integer pn = null;
        if (printJob != null) {
            code = printJob.getStatus();
            pn = printJob.getPageNumber();
        } else {
            Integer pagesTaken = getPagesProcessed(job);
            if (pagesTaken == null) {
                code = -1;
            } else {
                code = pagesTaken;
                pn = getTotalPages(job);
            }
        }
        // Codes 0 to 3 are queued, processing, page progress and complete; any other code writes
        // an error.
        switch (code) {
            case 0:
                writeProgressStatus(job, Messages.getString(getMessageId(WorkerServlet.MessageType.QUEUED), getSettings()), 0.0, null, null, httpservletresponse);
                break;
            case 1:
                writeProgressStatus(job, Messages.getString(getMessageId(WorkerServlet.MessageType.PROCESSING), getSettings()), getProgressOffset(), null, null, httpservletresponse);
                break;
            case 2:
                Integer current = null;
                Integer total = null;
                double progressFrac = 0;
                String message;
                if (printJob != null) {
                    total = printJob.getPageNumber();
                    current = printJob.getJobId();
                    if ((total != null) && (current != null)) {
                        message = Messages.format(getMessageId(WorkerServlet.MessageType.PAGE_PROGRESS), getSettings(), new Object[]{("" + current), ("" + total)});
                        // With current 3 and total 10 the fraction is 0.2, so the reported
                        // percentage is 25 + 75 * 0.2 = 40.
                        progressFrac = ((double) (current - 1)) / ((double) total);
                    } else
                        message = Messages.getString(getMessageId(WorkerServlet.MessageType.PROCESSING), getSettings());
                } else {
                    // Without a live job only the halfway point is reported, which gives 62.5
                    // percent.
                    progressFrac = 0.5;
                    message = Messages.getString(getMessageId(WorkerServlet.MessageType.PROCESSING), getSettings());
                    current = pn;
                }
                // The displayed count is one less than current, so page 3 in progress reports 2
                // pages done.
                Integer currentToDisplay = ((current == null) ? null : current - 1);
                writeProgressStatus(job, message, getProgressOffset() + (100 - getProgressOffset())
                        * progressFrac, currentToDisplay, total, httpservletresponse);
                break;
            case 3:
                // The completed reply carries a URL for fetching the result, built from the job,
                // the request item and the print operation.
                String value = buildResultUrl(job, j, "print");
                writeWorkingStatus(job, Messages.getString(getMessageId(WorkerServlet.MessageType.COMPLETE), getSettings()), value, pn, httpservletresponse);
                break;
            default:
                writeErrorStatus(job, Messages.getString(this.getMessageId(WorkerServlet.MessageType.ERROR), this.getSettings()), httpservletresponse);
                break;
        }
    }

    protected void writeErrorStatus(WorkerServlet.JobKey job, String message, HttpServletResponse response) throws IOException {
        writeStatusXml(job, message, true, null, null, null, null, response);
    }

    protected void writeWorkingStatus(WorkerServlet.JobKey job, String message, String statusResponseZip, Integer totalPages, HttpServletResponse response) throws IOException {
        // A null URL marks the reply as an error; the total page count fills both the printed and
        // the total fields.
        writeStatusXml(job, message, (statusResponseZip == null), null, totalPages, totalPages, statusResponseZip, response);
    }

    protected void writeProgressStatus(WorkerServlet.JobKey job, String message, Double progressPercentage,
                                       Integer pagesRendered, Integer totalPages, HttpServletResponse response) throws IOException {
        writeStatusXml(job, message, false, progressPercentage, pagesRendered, totalPages, null, response);
    }

    private void writeStatusXml(WorkerServlet.JobKey job, String message, boolean error,
                                Double percent, Integer done,
                                Integer todo, String zipFile, HttpServletResponse response) throws IOException {
        // A result URL makes the reply complete even when error is also true, although the X-Error
        // header is still added.
        boolean finished = (zipFile != null);
        if (error) {
            // The message is logged with a stack trace and also sent, encoded, in the X-Error
            // header.
            logStackTrace(new Exception("Error: " + message));
            response.addHeader("X-Error", DataSourceLoader.encode(message));
        }

        response.addHeader("Cache-Control", "no-cache no-store");
        response.addHeader("Expires", "0");
        response.setContentType("application/xml");
        PrintWriter w = new PrintWriter(response.getOutputStream(), true);
        w.println("<?xml version=\"1.0\" ?>");
        w.print("<workstatus");
        if (job != null)
            w.print(" id=\"" + job.getId() + "\"");
        w.println(">");
        if (finished) w.println("<complete>");
        else if (error) w.println("<error>");
        else w.println("<working>");

        // Same escaping order as the printer list, with & replaced before < and >.
        message = message.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;");
        w.println(message);
        if (finished) w.println("</complete>");
        else if (error) w.println("</error>");
        else w.println("</working>");
        if (finished) {
            w.println("<url>");
            w.println(zipFile.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;"));
            w.println("</url>");
        }
        // Each optional element is written only when its value is non-null.
        if (percent != null) w.println("<percentage>" + percent + "</percentage>");
        if (done != null) w.println("<numPagesPrinted>" + done + "</numPagesPrinted>");
        if (todo != null) w.println("<totalPagesToPrint>" + todo + "</totalPagesToPrint>");
        w.println("</workstatus>");
        w.flush();
    }  // writeStatusXml
}
