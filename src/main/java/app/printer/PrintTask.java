/*
 * Runs a print job for a cached document. It finds the page sources and opens a render session for
 * the first chosen page to get the document context. It loads annotations when asked and builds a
 * Book with one BookPagePrintable per selected page, each on its own render session. When no
 * printer name is given, a PdfBookWriter writes the Book as PDF to a stream from the document
 * cache, and this task passes itself to the writer as both progress listener and page renderer.
 * Cancel sets a flag that is checked while the book is built and before each page is rendered; the
 * run then ends with a CancellationException. Progress goes to the document cache as status codes,
 * and the cached pages are handed back in the final block.
 */
package app.printer;

import com.ibm.dv.render.AnnotationRenderer;
import com.ibm.dv.render.RenderSession;
import com.ibm.dv.render.SimpleFilterContext;
import com.ibm.dv.server.virtual.VirtualRenderer;

import java.awt.print.Book;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.print.PrintService;
import javax.servlet.ServletContext;

import app.document.Document2;
import app.document.ViewerSettings;
import ji.document.datasource.DataSource;
import ji.document.datasource.DocumentSource;
import app.io.CacheStreamOpener;
import app.io.StreamOpener;
import ji.server.annotation.AnnotationDefaults;
import ji.server.burner.XslTransformer;
import ji.server.util.cl.XMLTransformerFactory;
import ji.streamer.cache.CachedPages;
import ji.streamer.cache.DocumentCache;
import ji.streamer.servlet.ServletRequestContext;
import ji.streamer.servlet.ServletSession;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.jiAbstractRootViewoneServlet;
import ji.streamer.splitter.SplitterException;
import app.util.FragmentParams;
import app.util.ViewerUtil;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * Print workflow
 */
public class PrintTask extends PrintJob implements PageProgressListener, PageRenderer {
   private final VirtualRenderer  renderer;
   /**
    * pageCount and currentPage stay null until the book writer reports progress through the
    * listener methods.
    */
   private Integer                pageCount;
   private Integer                currentPage;
   /**
    * Atomic, so a cancel made from another thread is seen by the thread running run.
    */
   private final AtomicBoolean    cancelled = new AtomicBoolean();

   public PrintTask(String jobName, ServletRequestContext jobRequest, ServletSession session, WorkerServlet servlet, PrintJob.JobHandle handle) {
      super(jobName, jobRequest, session, servlet, handle);
      renderer = VirtualRenderer.getInstance(servlet.getServerSettings(), servlet);
   }

   @SuppressWarnings("null")
   @Override
   public void run() {

      String jobName = this.options.getJobName();

      DocumentCache documentCache = null;
      CachedPages cachedPages = null;
      DocumentSource documentSource = null;
      Document2.PageEntry[] multiPageLinks = null;

      try {
         documentCache = this.servlet.getDocumentCache();

         // Status goes to the document cache as the job moves on. It is 1 here, 2 once the first
         // render session exists, 3 when the book is written, and -2 on any failure or when
         // nothing can be printed.
         this.updateStatus(1, 0, documentCache);

         cachedPages = this.jobRequest.getCachedPages();
         // A request with no cached pages has its document cached now, so cachedPages is not null
         // past this point.
         if( cachedPages == null ) {
        	 // Not cached yet, so cache the document now
        	 cachedPages = this.servlet.createCachedPages(this.jobRequest.getDocumentId());
         }
         
         // For a multi-page document, each cached entry is paired in order with the data source
         // URL at the same position. That URL names the page to render within that entry's source.
         if( cachedPages.isMultiPage() ) {
            DataSource documentSrc = this.options.getDataSource();
            if( documentSrc == null )
               throw new SplitterException("Document source not specified");

            CachedPages.CacheIterator ci = cachedPages.iterator();
            int urlIndex = 0;
            List<Document2.PageEntry> pageLinks = new ArrayList<Document2.PageEntry>();
            while( ci.hasNext() ) {
               URL url = documentSrc.getUrls().get(urlIndex++);
               // The page comes from the URL's pageNumber fragment parameter, with 1 as the
               // default.
               int pageNumber = ViewerUtil.parseIntOrDefault(FragmentParams.getFragmentParamOrDefault(url.toString(), "pageNumber", "1"), 1);
               Document2.PageEntry entry = new Document2.PageEntry();
               entry.documentSource = ci.nextDocumentSource();
               entry.sourceName = ci.nextSourceName();
               entry.pageNumber = pageNumber;
               pageLinks.add(entry);
            }
            multiPageLinks = pageLinks.toArray(new Document2.PageEntry[pageLinks.size()]);
         }
         else {
            // A non-null documentSource marks the single-source path for the rest of run.
            documentSource = cachedPages.getDocumentSource();
         }

         ViewerSettings documentConfig = this.options.getViewerSettings();
         PrintSettings printSettings = this.options.getPrintSettings();
         if( printSettings.getFirstPageIndex() < 0 ) {
            int firstPageIndex = 0;
         }

         StreamOpener streamOpener = servlet.getStreamContext().getStreamOpener();
         if( streamOpener == null ) {
            streamOpener = CacheStreamOpener.getInstance();
         }

         // Render modes 4 and 5 are printed as mode 0.
         int renderMode = this.options.getRenderMode();
         if( renderMode == 4 || renderMode == 5 ) {
            renderMode = 0;
         }

         // A negative first page index means there is nothing to print, so the job goes straight
         // to status -2 with page -1.
         int firstPageIndex = printSettings.getFirstPageIndex();
         if( firstPageIndex >= 0 ) {

            // ---
            // --- Get rendered page for page index from initial setup
            // ---

            SimpleFilterContext documentContext = null;
            RenderSession renderSession = null;

            // This base context carries the single source, which is null on the multi-page path,
            // together with the job's settings. Each book page later derives its own context from
            // documentContext.
            SimpleFilterContext context = new SimpleFilterContext( false,
                  documentSource, documentConfig, servlet, 
                  servlet, jobRequest, jobRequest, jobName, this.options.getDocumentId(), 
                  jobRequest.getSourceName(), streamOpener, servlet.createStreamSettings(this.options), 
                  servlet.getStreamContext().getDocumentConfig(), 
                  this.options.getPageIndex(), this.options.getView(), renderMode, null, null);

            if( documentSource != null ) {
               // The session opens at firstPageIndex + 1, the same 1-based numbering the book
               // pages below use for index i.
               renderSession = renderer.createSession(context, firstPageIndex + 1);
               documentContext = renderSession.getContext().withLocalDocumentSource(documentSource, this.jobRequest.getSourceName());
            }
            else {
               // On the multi-page path the first page's own source and page number choose the
               // session, and that session's context becomes documentContext.
               SimpleFilterContext pageContext = context.withLocalDocumentSource(multiPageLinks[firstPageIndex].getDocumentSource(), multiPageLinks[firstPageIndex].getSourceName());
               renderSession = renderer.createSession(pageContext, multiPageLinks[firstPageIndex].pageNumber);
               documentContext = renderSession.getContext();
            }

            this.updateStatus(2, 0, documentCache);


            // ---
            // --- Load annotations
            // ---

            AnnotationRenderer annotations = null;
            String annotationXml = this.options.getAnnotationXml();
            // Annotations are loaded only for an annotated job. With no XML the renderer is made
            // without annotation data; otherwise the XML is passed in, and it is first run through
            // Annot.xsl when that viewer setting is set.
            if( this.options.isAnnotated() ) {
               if( TextUtil.isEmpty(annotationXml) ) {
                  annotations = new AnnotationRenderer(documentContext, this.options.getPageIndex(), this.options.getView(), null, null, null,
                        this.options.isFitToPage(), true);
               }
               else {
                  String annotationData = annotationXml;
                  if( documentConfig.isSet(ViewerSettings.filenetGroup) ) {
                     String annotationEncoding = documentConfig.getStringOption(ViewerSettings.annotationEncoding);
                     // Without a configured encoding the annotation defaults supply one. The same
                     // encoding turns the XML into bytes and turns the transformed bytes back into
                     // text.
                     if( annotationEncoding == null )
                        annotationEncoding = AnnotationDefaults.getDefaultEncoding();

                     ServletContext servletContext = servlet.getServletConfig().getServletContext();
                     String xslFileName = "WEB-INF/xsl/Annot.xsl";
                     // A missing stylesheet stops the job with an IOException, which the outer
                     // catch turns into status -2.
                     String xslFile = jiAbstractRootViewoneServlet.resolveWebResource(servletContext, xslFileName, true);
                     if( TextUtil.isEmpty(xslFile) )
                        throw new IOException("Unable to locate Annot.xsl: WEB-INF/xsl/Annot.xsl");

                     XslTransformer annotTransformer = new XslTransformer(null, "", annotationEncoding, "", xslFile, null, XMLTransformerFactory.getTransformerFactory(null));
                     ByteArrayOutputStream annotBos = new ByteArrayOutputStream();
                     annotTransformer.transform(false, new ByteArrayInputStream(annotationData.getBytes(annotationEncoding)), annotBos, false, null);
                     annotationData = new String(annotBos.toByteArray(), annotationEncoding);
                  }

                  annotations = new AnnotationRenderer(documentContext, this.options.getPageIndex(), this.options.getView(), null, annotationData, null, this.options.isFitToPage(), true);
               }
            }

            // ---
            // --- Begin printing on pre-configured output stream
            // ---

            boolean fitToPage = this.options.isFitToPage();

            BookWriter bookWriter = null;
            // The stream is keyed by the job handle. The finally below closes it and its cache
            // entry whatever happens.
            OutputStream ostream = documentCache.openStream(this.handle.getKey());

            try {
               boolean pagesToPrint[] = {};
               pagesToPrint = printSettings.getPages();

               String printerName = printSettings.getPrinterName();
               if( printerName != null ) {
                  PrintService[] printServices = lookupPrinters();
                  for( PrintService s : printServices ) {
                     if( printerName.equals(s.getName()) ) {
                        break;
                     }
                  }
               }
               else {
                  // This task is both listener and page renderer, so the writer's progress reports
                  // and each page's cancellation check go through its own methods.
                  bookWriter = new PdfBookWriter(ostream, printSettings, this, documentConfig, this);
               }

               // A PdfBookWriter is made only when no printer name is given. Without a writer the
               // job is marked -2 and run returns, with the finally blocks still closing the
               // stream and handing back the pages.
               if( bookWriter == null ) {
                  this.updateStatus(-2, 0, documentCache);
                  return;
               }

               Book book = new Book();


               // ---
               // --- Build the book of pages to be printed
               // ---

               for( int i = 0; i < pagesToPrint.length; i++ ) {
                  // Only pages flagged in pagesToPrint go into the book, so the Book's own page
                  // numbers run over the chosen pages only, while i stays the document index.
                  if( pagesToPrint[i] ) {
                     RenderSession renderer;

                     DocumentSource pageDocSrc;
                     String pageSrcName;
                     int pageToRender;
                     // For a single source, index i is page i + 1 of that source. On the
                     // multi-page path, entry i's own source and page number are used, so
                     // multiPageLinks needs an entry for every selected index.
                     if( documentSource != null ) {
                        pageDocSrc = documentSource;
                        pageSrcName = this.jobRequest.getSourceName();
                        pageToRender = i + 1;
                     }
                     else {
                        pageDocSrc = multiPageLinks[i].getDocumentSource();
                        pageSrcName = multiPageLinks[i].getSourceName();
                        pageToRender = multiPageLinks[i].pageNumber;
                     }

                     SimpleFilterContext pageCtx = documentContext.withLocalDocumentSource(pageDocSrc, pageSrcName);
                     // The local variable renderer hides the field here, so this.renderer is the
                     // shared VirtualRenderer that opens each page's own session.
                     renderer = this.renderer.createSession(pageCtx, pageToRender);
                     Printable page = new BookPagePrintable(renderer, i + 1, annotations, fitToPage);
                     // getPageFormat builds a new format on each call and also leaves it in the
                     // writer, where writeBook later reshapes it.
                     book.append(page, bookWriter.getPageFormat());

                     // Checking after each append lets a cancel stop the build between pages.
                     if( cancelled.get() )
                        throw new CancellationException();
                  }
               }


               // ---
               // --- Write book to output stream
               // ---

               bookWriter.writeBook(book, !printSettings.isPrintToFile());

               // writeBook above asks for a print dialog unless the job prints to file. Status 3
               // then carries the last page the writer reported, or -1 if none was reported.
               this.updateStatus(3, this.currentPage == null ? -1 : this.currentPage.intValue(), documentCache);
            }
            finally {
               ostream.close();
               documentCache.closeStream(this.handle.getKey());
            }
         }
         else {
            this.updateStatus(-2, -1, documentCache);
         }
      }
      catch( Exception e ) {
         // A cancellation is expected and is not logged, but it still marks the job -2.
         if( !(e instanceof CancellationException) )
            jiLogManager.handleException(this.options.getJobName(), e);
         this.updateStatus(-2, -1, documentCache);
      }
      finally {
         // A single-source document is released as a whole. A multi-page one is walked with
         // advance over every entry, and each failure is logged on its own so the remaining
         // entries are still visited.
         if( cachedPages != null && !cachedPages.isMultiPage() ) {
            try {
              cachedPages.release();
            } 
            catch( Exception e2 ) {
               jiLogManager.handleException(this.options.getJobName(), e2);
            }
         }

         if( cachedPages != null && cachedPages.isMultiPage() ) {
            try {
               CachedPages.CacheIterator ci = cachedPages.iterator();
               while( ci.hasNext() ) {
                  try {
                     ci.advance();
                  } 
                  catch( Exception e3 ) {
                     jiLogManager.handleException(this.options.getJobName(), e3);
                  }
               }
            } 
            catch( Exception e2 ) {
               jiLogManager.handleException(this.options.getJobName(), e2);
            }
         }
      }
   }

   @Override
   public Integer getJobId() {
      // Gives the 1-based page the writer last reported, or null before writing starts.
      return this.currentPage;
   }
   
   @Override
   public Integer getPageNumber() {
      // Gives the page count the writer reported, or null before writing starts.
      return this.pageCount;
   }
   
   @Override
   public void cancel() {
      cancelled.set(true);
   }

   @Override
   public void pageFormatFor(int pageCount) {
      this.pageCount = pageCount;
   }

   @Override
   public void setCurrentPage(int page) {
      this.currentPage = page;
   }

   @Override
   public RenderedPage renderPage(Printable printable, int pageIndex) throws Exception {
      if (cancelled.get())
         throw new CancellationException();
      // Only BookPagePrintable pages can come through here; any other Printable fails the cast.
      return ((BookPagePrintable)printable).toRenderedPage();
   }
}
