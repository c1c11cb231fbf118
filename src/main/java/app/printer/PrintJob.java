/*
 * Runs print requests in the background and lets callers poll or cancel them by handle. submit
 * builds a job, records it in a shared map under its handle id, and queues it on a static pool.
 * run loads the document through a splitter and applies the session's request data and page and
 * display options. It then prints to either a named print service or a PDF stream, and records
 * each status change in the servlet's document cache. Finished or failed jobs leave the map, so
 * status and cancel calls only reach jobs that are still running.
 */
package app.printer;

import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import app.image.PrintTarget;
import ji.streamer.cache.DocumentCache;
import ji.streamer.servlet.ServletRequestContext;
import ji.streamer.servlet.ServletSession;
import ji.streamer.servlet.SessionBinding;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.WorkerTask;
import ji.streamer.splitter.DocumentSplitter;
import ji.streamer.splitter.SplitRequest;
import ji.toolkit.ViewerToolkit;

import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

public class PrintJob implements WorkerTask
   {
   /**
    * Shared by all jobs and keyed by handle id. Entries are added in submit and removed when run
    * ends or the handle is unbound from its session.
    */
   public static final ConcurrentMap<Long, PrintJob> jobsById = new ConcurrentHashMap<>();

   protected final ServletSession options;

   protected final ServletRequestContext jobRequest;

   protected final String jobKey;

   protected final WorkerServlet servlet;

   protected final JobHandle handle;

   /**
    * Unbounded, so the pool never rejects a job for lack of queue room; jobs past the 500 running
    * threads wait here.
    */
   public static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

   private static final ThreadFactory threadFactory = new ThreadFactory()
   {
      // Threads come from the default factory and are only renamed and made daemon, so the pool
      // never keeps the JVM alive.
      private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

      private int threadNumber = 1;

      @Override
      public Thread newThread(final Runnable r)
      {
         final Thread t = defaultFactory.newThread(r);
         t.setDaemon(true);
         t.setName("print-pool-" + threadNumber++);
         return t;
      }
   };

   /**
    * Core and maximum size are both 500, so the pool grows to 500 threads before it queues. The
    * 30-second keep-alive only applies to core threads once allowCoreThreadTimeOut is set by the
    * constructor.
    */
   public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(500, 500, 30, TimeUnit.SECONDS, taskQueue, threadFactory);

   /**
    * Progress code written by the worker thread and read by pollers: 0 created, 1 started, 2
    * splitter loaded, 3 printed, -2 failed.
    */
   private volatile int status;

   /**
    * The print target chosen in run; it stays null until a printer is matched or a PDF target is
    * built.
    */
   private volatile PrintTarget result;

   @Override
   public void run()
      {
      DocumentCache handleCache = null;
         try
            {
            // Kept outside the try so the failure branch can still record status -2 in the same
            // cache.
            handleCache = servlet.getDocumentCache();

            updateStatus(1, 0, handleCache);

            DocumentCache cache = jobRequest.getDocumentCache();
            // The request may carry no cache, so it is loaded by the request's document key
            // instead.
            if(cache == null)
               cache = servlet.loadDocumentCache(jobRequest.getDocumentKey());

            final SplitRequest requestHandler = new SplitRequest(jobKey, cache, false, options, jobRequest.getSplitParameters(), options.getSplitOptions());

            DocumentSplitter clone = null;
            try
               {
               clone = (DocumentSplitter)servlet.createSplitter(requestHandler, null);
               clone.load(jobRequest, false, servlet.getViewerOptions(options), options.getClientInfo());

               final PrintSettings settings = options.getPrintSettings();

               updateStatus(2, 0, handleCache);

               final String request = options.getRequestData();

               if(jiLogManager.isTrace(jiLogManager.TRACE_PRINT))
                  jiLogManager.logText(servlet.getSessionName(), "Request data:\n" + request);

               if(!TextUtil.isEmpty(request))
                  {
                  clone.loadRequestData(request, options.getRequestDataType(), options.getRequestDataEncoding());
                  }
               else
                  {
                  // With no request data, any data left on the splitter is cleared.
                  clone.setRequestData((String)null, null, false);
                  }

               // A page option of -1 turns the page option off; any other value is passed on as
               // the page.
               if(options.getPageOption() == -1)
                  clone.setPageOption(false, 0);
               else
                  clone.setPageOption(true, options.getPageOption());
               clone.setDisplayOptions(options.getDisplayOptions());

               // Print output is stored in the servlet cache under the handle id, so it can be
               // fetched and later removed by removePrintData.
               final OutputStream printData = handleCache.openPrintOutput(handle.getId());
                  try
                     {
                     final boolean collated = settings.isCollated();
                     // When collated, an empty page array is passed. PrintSettings never reports
                     // collated, so the parsed page selection is what gets printed.
                     final boolean[] pages = collated ? new boolean[0] : settings.getPages();
                     final boolean reversed = settings.isReversed();

                     final String printerName = settings.getPrinterName();
                     // A named printer is matched by exact service name. If nothing matches,
                     // result stays null and the final status reports job id -1.
                     if(printerName != null)
                        {
                        for(final PrintService service : lookupPrinters())
                           {
                           if(printerName.equals(service.getName()))
                              {
                              result = new ServicePrintJob(service, settings);
                              break;
                              }
                           }
                        }
                     else
                        {
                        result = new PdfPrintJob(printData, settings);
                        }

                     try
                        {
                        // The splitter is loaded a second time with no request to get the viewer
                        // toolkit that does the printing.
                        final ViewerToolkit doc = (ViewerToolkit)clone.load(null, false, servlet.getViewerOptions(options), options.getClientInfo());
                        doc.setPrintOptions(options.getPrintOptions());

                        doc.getPrintManager().print(collated, pages, reversed, result);
                        }
                     catch(final Exception ex)
                        {
                        // ServletExceptions pass through unchanged; any other exception is wrapped
                        // so the outer handler logs one type.
                        if(ex instanceof ServletException) throw (ServletException)ex;
                        throw new ServletException(ex);
                        }
                     }
                  finally
                     {
                     // The stream is closed and the cache told the output is finished even if
                     // printing threw.
                     printData.close();
                     handleCache.closePrintOutput(handle.getId());
                     }

               // Status 3 carries the print system's job id when there is one, and -1 otherwise.
               updateStatus(3, result == null || result.getJobId() == null ? -1 : result.getJobId(), handleCache);
               }
            finally
               {
               // Runs on every path; clone is still null here if createSplitter threw.
               servlet.releaseSplitter(clone);
               }
            }
         catch(final Exception ex)
            {
            jiLogManager.handleException(servlet.getSessionName(), ex);
            // Any failure, including one from the cache itself, is logged and recorded as status
            // -2 with job id -1.
            updateStatus(-2, -1, handleCache);
            }
         finally
            {
            // Removing the entry on every outcome means findJob returns null once the job has
            // finished.
            jobsById.remove(handle.getId());
            }
      }

   public PrintJob(final String jobKey, final ServletRequestContext jobRequest, final ServletSession options, final WorkerServlet servlet, final JobHandle handle)
      {
      super();

      // Called for every new job; it lets idle core threads end after the 30-second keep-alive.
      executor.allowCoreThreadTimeOut(true);
      this.status = 0;
      this.jobKey = jobKey;
      this.jobRequest = jobRequest;
      this.options = options;
      this.servlet = servlet;
      this.handle = handle;
      }

   public static PrintService[] lookupPrinters()
      {
      // no attribute filter: every service that supports the flavor
      return PrintServiceLookup.lookupPrintServices(ServicePrintJob.FLAVOR, null);
      }

   /**
    * Sets the in-memory status and, when a cache is given, mirrors both status and job id into it
    * under the handle id. A null cache only updates the field.
    */
   protected void updateStatus(final int status, final int jobId, final DocumentCache cache)
      {
      this.status = status;
      if(cache != null)
         {
         cache.setPrintStatus(handle.getId(), status);
         cache.setPrintJobId(handle.getId(), jobId);
         }
      }

   // static methods to manage static queue
   public static JobHandle submit(final String jobKey, final ServletRequestContext jobRequest, final ServletSession options, final WorkerServlet servlet)
      {
      // The handle supplies the id used as the key in jobsById and in the document cache.
      final JobHandle handle = new JobHandle(servlet);

      PrintJob job;
      // The servlet decides whether the PrintTask subclass runs instead of the base job.
      if(servlet.usePrintTask())
         job = new app.printer.PrintTask(jobKey, jobRequest, options, servlet, handle);
      else
         job = new PrintJob(jobKey, jobRequest, options, servlet, handle);

      // The job is put in the map before it is queued, so a poll that comes right after submit
      // already finds it.
      jobsById.put(handle.getId(), job);

      executor.submit(job);

      return handle;
      }

   public static PrintJob findJob(final WorkerServlet.JobKey jobHandle)
      {
      return jobsById.get(jobHandle.getId());
      }

   public int getStatus()
      {
      return status;
      }

   public Integer getJobId()
      {
      // Null until run has chosen a print target.
      return (result != null) ? result.getJobId() : null;
      }

   public Integer getPageNumber()
      {
      return (result != null) ? result.getPageNumber() : null;
      }

   public void cancel()
      {
      // Does nothing before a target exists, so a job still loading its document is not stopped.
      if (result != null)
         result.cancel();
      }

   /**
    * Session-bound token for one print job. Its id keys the job map and the cached print data.
    */
   public static class JobHandle extends SessionBinding implements HttpSessionBindingListener, WorkerServlet.JobKey
      {
      private final WorkerServlet servlet;

      public JobHandle(final WorkerServlet servlet)
         {
         super(servlet);
         this.servlet = servlet;
         }

      @Override
      public void valueBound(final HttpSessionBindingEvent event)
         {
         }

      @Override
      public void valueUnbound(final HttpSessionBindingEvent event)
         {
         // When the handle leaves the session, its stored print output and any map entry are
         // dropped. Errors are logged rather than thrown back into session handling.
         super.valueUnbound(event);
         try
            {
            servlet.getDocumentCache().removePrintData(getId());
            jobsById.remove(getId());
            }
         catch(final Exception ex)
            {
            servlet.log("", ex);
            }
         }
      }
   }
