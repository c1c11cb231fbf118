package app.image;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintException;
import javax.print.PrintService;

import app.document.Document2;
import app.document.DocumentPages;
import app.document.DocumentView;
import app.document.ViewerSettings;
import app.graphic.Dialogs;
import ji.res.Messages;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Prints a document through a {@link PrinterJob} when run. The job can be
 * cancelled with {@link #cancel()}.
 */
public class PrintTask
    implements Runnable, PrintTarget {

	  /** Graphic viewer to control display. */
    protected DocumentView document;

    /** The image format settings for printing. */
    protected PageFormat pageFormat;

    /** Set to true when print is manually interrupted. */
    volatile boolean cancelled;

    /** Greater than 0 to print only the selected pages. */
    protected int copies;

    /** Selected pages. */
    protected boolean[] pageSelection;

    /** Set true for manual operations. */
    protected boolean showPreview;

    /** Set true for non-automatic operations. */
    protected boolean interactive;

    /**
     * Configure the handler. Nothing is configured if no printer job can be
     * created.
     * 
     * @param printerViewer the viewer used for printing
     * @param previewViewerOrNull the viewer used for separator pages, or null
     * @param displayer the page objects that decide on separator pages
     * @param printerViewerBackup the document viewer, created if null
     * @param documentPages the document pages, created if null
     * @param document the document owning the operation
     * @param collate true to print all pages
     * @param noPreviewViewer unused
     * @param copies greater than 0 to print only the selected pages
     * @param pageSelection the selected pages
     * @param interactive true for interactive printing
     * @param showPreview passed on to the page printers
     * @param unusedDocument used to create missing viewers and pages
     * @param unusedStatusListener2 used to create missing viewers and pages
     * @param jobName the name used for settings, messages and logging
     * @param abortType unused
     * @param name the printer job name
     */
    @SuppressWarnings("rawtypes")
  public void configure(
        ImageViewer printerViewer,
        ImageViewer previewViewerOrNull,
        Object[] displayer,
        ImageViewer printerViewerBackup,
        DocumentPages documentPages,
        DocumentView document,
        boolean collate,
        boolean noPreviewViewer,
        int copies,
        boolean[] pageSelection,
        boolean interactive,
        boolean showPreview,
        Document2 unusedDocument,
        StatusListener2 unusedStatusListener2,
        String jobName,
        int abortType,
        String name) {

    	this.jobName = jobName;

    	// Missing viewers and pages are built from the given document and listener before the
    	// printer job is tried, so they are created even when configure ends up setting nothing
    	// else.
    	if(printerViewerBackup==null) {
    		printerViewerBackup = new ImageViewer(
            unusedDocument,
            unusedStatusListener2,
        	 jobName,
            true,
            false,
            false);

    	}
    	
    	if(documentPages==null) {
        documentPages = new DocumentPages(unusedDocument,unusedStatusListener2, jobName);
    	}
        // When no job can be created, only jobName is kept and isReady stays false, so run does
        // nothing.
        printerJob = this.createPrinterJob(name);
        if (printerJob != null) {
            this.printer = printerViewer;
            this.secondaryPrinter = previewViewerOrNull;
            this.fallbackPrinter = printerViewerBackup;
            this.documentPages = documentPages;
            this.document = document;
            this.collate = collate;
            this.copies = copies;
            this.pageSelection = pageSelection;
            this.interactive = interactive;
            this.showPreview = showPreview;
            this.pageObjects = displayer;
            initPageFormat();
            // Clears the flag so that the first-page separator can be tried again.
            firstPageFlag = false; 
        }
    }
    
    protected void initPageFormat() {
    	this.pageFormat = new PageFormat();
      this.pageFormat = printerJob.defaultPage(pageFormat);
      Paper paper = pageFormat.getPaper();
      // The margin setting is in inches and is scaled to points. A margin of 0.5 gives 36 points
      // per side, leaving a 540 by 720 area on a 612 by 792 page.
      double margins = 72d * ViewerSettings.getDoubleFor(jobName, ViewerSettings.printMargin); // 72 points per inch
      paper.setImageableArea(margins, margins
          , pageFormat.getPaper().getWidth() - (2*margins)
          , pageFormat.getPaper().getHeight() - (2*margins));
      pageFormat.setPaper(paper);
    	
      // Only a zero-margin page is validated here. confirmPrint validates again after the dialogs.
      if(margins==0) {
            pageFormat = printerJob.validatePage(pageFormat);
        }
    }
    /**
     * Set up the pages, show the configured dialogs and return true to
     * proceed.
     *
     * @return true if the dialog proceeds, false otherwise
     */
  public boolean confirmPrint() {
  	boolean ok = true;
      
  	// Print selected pages
      if(copies>0) {
    	  Book b = new Book();
          PageFormat pf = pageFormat;
          // As in run, a selection shorter than the page count leaves the remaining pages out.
          for (int i=0; i<(document.getPageNumber(true)); i++) {
          	
          	if(pageSelection.length>i && pageSelection[i]==true) {
	              b.append(new PagePrinter(
	                  document,
	                  printerJob,
	                  false,
	                  document.getPageNumber(true),
	                  pageFormat,
	                  i+1,
	                  interactive,
	                  showPreview,
	                  false,
	                  jobName),
	              pf);
          	}
          	
          }
          // These books only feed the dialogs. run builds a new book, and printBook sets it before
          // printing.
          printerJob.setPageable(b);
      }
      // Collated print
      else if(collate) {
      	Book b = new Book();
          PageFormat pf = pageFormat;
          for (int i=0; i<(document.getPageNumber(true)); i++) {
              b.append(new PagePrinter(
                  document,
                  printerJob,
                  false,
                  document.getPageNumber(true),
                  pageFormat,
                  i+1,
                  interactive,
                  showPreview,
                  false,
                  jobName),
              pf);
          }
          printerJob.setPageable(b);
      }
      // Print current page
      else {
      	// A single page is printed, so the page count passed on is 1.
      	int totalCopies=1;
	      Book book = new Book();
	      PageFormat pf = pageFormat;
	      book.append(new PagePrinter(
	              document,
	              printerJob,
	              false, 
	              totalCopies,
	              pageFormat,
	              document.getCurrentPage(),
	              interactive,
	              showPreview,
	              false,
	              jobName), pf);
	      printerJob.setPageable(book);
      }

      if (PropertyAccess.getBooleanProperty(ViewerSettings.java2PrintSetupDialog, jobName)) {
      	PageFormat old = pageFormat;
      	PageFormat pf = printerJob.pageDialog(pageFormat);
      	// pageDialog answers the same PageFormat object when the user cancels, so an identity
      	// comparison detects the cancel.
      	ok = pf != old;
      	pageFormat = pf;
      }
      if (ok) {
  		// The print dialog is shown only when the context enables it, and declining it stops the
  		// print.
  		if(document.getContext().isPrintDialogEnabled()) {
      		ok = printerJob.printDialog();

      	}
      }
      if (ok) {
          // Fits the chosen format to the printer's imageable area before run uses it.
          pageFormat = printerJob.validatePage(pageFormat);
      }  
      return ok;
  }

    /** The printer job. */
    protected PrinterJob printerJob;

    /** The primary image viewer used for printing. */
    protected ImageViewer printer;

    /** An additional image viewer used for separator pages. */
    protected ImageViewer secondaryPrinter;

    /** The full document image viewer. */
    protected ImageViewer fallbackPrinter;

    /** Manages loading of pages during this print operation. */
    protected DocumentPages documentPages;

    /** Set once the first page object has been tried for a separator page. */
  protected boolean firstPageFlag;

    /** Flag to collate pages from print panel. */
    protected boolean collate;

  /** Failure indicator which otherwise ignores the exception. */
    boolean succeeded = true;

    /** The name used for settings, messages and logging. */
    protected String jobName;
  /** Contains page objects required for the print operations. */
    protected Object[] pageObjects;


    /**
     * Answer the first page to print. This implementation answers null.
     *
     * @return the page number
     */
    public Integer getFirstPage() {
        return null;
    }

    /**
     * Answer the last page to print. This implementation answers null.
     *
     * @return the page number
     */
    public Integer getLastPage() {
        return null;
    }

    /**
     * The print target's job id: the last page, as getLastPage answers it.
     */
    @Override
    public Integer getJobId() {
        return getLastPage();
    }

    /**
     * The print target's page number: the first page, as getFirstPage answers it.
     */
    @Override
    public Integer getPageNumber() {
        return getFirstPage();
    }
    
    protected PrinterJob createPrinterJob(String name) {
        PrinterJob printerJob;
        try {
            printerJob = PrinterJob.getPrinterJob();
            if (printerJob != null) {
                printerJob.setJobName(name);
                // The printer setting (setPrinter, the printer parameter) names the service; without
                // a service of that name the default one prints.
                String printerName = PropertyAccess.getStringProperty(ViewerSettings.printer, jobName);
                for (PrintService service : PrinterJob.lookupPrintServices()) {
                    if (service.getName().equals(printerName)) {
                        printerJob.setPrintService(service);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and the job is left null, so the task never becomes ready.
            e.printStackTrace();
            printerJob = null;
        }
        return printerJob;
    }

    @Override
    public void run() {
        // finally clears printerJob, so each configured task prints only once.
        if (isReady()) {
            try {
            	if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    jiLogManager.logText(jobName, "Print started Java 1.2+ Non PA");

                }
                if (document != null) {
                    document.lookupText(57, "printstarted", false);
                } else {
                	if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                      jiLogManager.logText(jobName, "Can't fire PRINT_START event");
                    }
                }
                if (interactive) {
                    printer.notifyLoadResult(
                        true,
                        Messages.getMessage(376, jobName) + "...");
                }
                // The flag is reset here, so a cancel made before run starts is lost.
                cancelled = false;
                ImageStreamView streamView = 
                    fallbackPrinter.getCurrentPage().getStreamView(true);
                onStart(streamView);
                try {
                    firstPageFlag = false;
                    printer.resetForNewDocument();
                    // A print as shown flips and inverts the pages as the page view does.
                    if (document.lastRotation >= 0) {
                        printer.setFlipped(fallbackPrinter.isFlipped());
                        printer.setInverted(fallbackPrinter.isInverted());
                    }
                    fallbackPrinter.setHorizontalLayout(true);
                    documentPages.setPrinting(true);
                    // Non-interactive prints load the page straight into the printing viewer.
                    // Items are copied when the document shows them or a preview is requested.
                    if (!interactive) {
                    	// Loads page directly to print
                        printer.loadPage(
                            document.stream,
                            streamView.stream,
                            streamView.stream,
                            streamView.streamInfo,
                            document.items,
                            document.items,
                            false,
                            document.filter,
                            streamView,
                            document.attributes,
                            document.netLoader,
                            null,
                            document.source,
                            document.isReady(),
                            false);
                        if (printer.getDocument().showsItems() || showPreview) {
                            printer.setItems(fallbackPrinter.getItems(), -1);
                        }
                    }
                    if (ThreadUtil.isAnnotationEnabled(jobName)) {
                        printer.applyAnnotation(fallbackPrinter.getAnnotation(), fallbackPrinter.getState(), false);
                    }
                    Book b = new Book();

                    if(copies>0) {
                    	int allPages = document.getPageNumber(true);
	                	for(int x=0; x<allPages; x++) {
	                		// A selection shorter than the page count leaves the remaining pages
	                		// unprinted.
	                		if(this.pageSelection.length>x) {
	                			if(this.pageSelection[x]==true) {
	                				// Page numbers here are 1-based, while getPageUrlAt takes the
	                				// 0-based index.
	                				PageFormat pageFormat = pageFormatFor(x+1);
	                    	// A separator page, if any, goes into the book ahead of the page it
	                    	// belongs to.
	                    	if(secondaryPrinter!=null)
	                    		appendPage(b,pageFormat,x+1, document.getPageNumber(true), document.getPageUrlAt(x));
	                    	PagePrinter pagePrinter = new PagePrinter(
	                        document,
	                        printerJob,
	                        false,
	                        document.getPageNumber(true),
	                        pageFormat,
	                        x+1,
	                        interactive,
	                        showPreview,
	                        false,
	                        jobName);
	                    b.append(pagePrinter, pageFormat);
	                		}
	                	}
	                	}
                    	
                    }
                    else if(collate) {
                    	int allPages = document.getPageNumber(true);
                    	
                    for (int currentPage=0; currentPage<allPages; currentPage++) {
                       PageFormat pageFormat = pageFormatFor(currentPage+1);
                       if(secondaryPrinter!=null)
                    	   appendPage(b,pageFormat,currentPage+1, document.getPageNumber(true), document.getPageUrlAt(currentPage));
                       PagePrinter pagePrinter = new PagePrinter(
                           document,
                           printerJob,
                           false,
                           document.getPageNumber(true),
                           pageFormat,
                           currentPage+1,
                           interactive,
                           showPreview,
                           false,
                           jobName);
                       b.append(pagePrinter, pageFormat);
                    }
                    } else {
                    	
                    // The count passed to PagePrinter becomes 2 when a separator page was added
                    // ahead of the current page.
                    int currentPage=1;
                    PageFormat pageFormat = pageFormatFor(document.getCurrentPage());
                        
                    if(secondaryPrinter!=null)
                    	if(appendPage(b,pageFormat,document.getCurrentPage(), document.getPageNumber(true), document.getPageUrlAt(document.getCurrentPage()-1)))
                    		currentPage++;
                    	PagePrinter pagePrinter = new PagePrinter(
                        document,
                        printerJob,
                        false,
                        currentPage, 
                        pageFormat,
                        document.getCurrentPage(),
                        interactive,
                        showPreview,
                        false,
                        jobName);
                    b.append(pagePrinter, pageFormat);
                    currentPage = 0;
                    pageFormat = null;
                    }
                    printBook(b);
                    b = null;
                    document.showStatusText(0);
                    
                } catch (Exception ex) {
                    // A failure anywhere in building or printing the book is reported once.
                    // endPrint then answers no success.
                    succeeded = false;
                                    
                    Dialogs.reportExceptionAt(
                    		ex,
                        "Print Problem",
                        document,
                        5,
                        null,
                        jobName);
                }
                try {
                    // The follow-up page updates run only for a print that was neither cancelled
                    // nor failed.
                    if ((!cancelled) && (document.printFailed == false)) {
                        if (fallbackPrinter != null) {
                            fallbackPrinter.setPageSpacing(7);
                        }
                        if (documentPages != null) {
                            documentPages.update(7);
                        }
                    }
                } catch (Exception  ex) {
                	jiLogManager.handleException(jobName,ex);
                }
                document.showMessage("");
            } finally {
                try {
                    if (printerJob != null) {
                        // Dropping the job makes isReady false for any later run.
                        printerJob = null;
                    }
                } catch (Exception ex) {
                	jiLogManager.handleException(jobName,ex);
                }
                try {
                    if (printer != null) {
                        printer.endPrinting();
                        if (!interactive) {
                            printer.resetView();
                            printer.resetOffset();
                            printer.fitToWidth();
                            printer.flush();
                        } else {
                            printer.notifyLoadResult(false, "");
                        }
                    }
                } catch (Exception ex) {
                	jiLogManager.handleException(jobName,ex);
                }
                try {
                    if (fallbackPrinter != null) {
                        fallbackPrinter.setHorizontalLayout(false);
                    }
                    if (documentPages != null) {
                        documentPages.setPrinting(false);
                    }
                } catch (Exception ex) {
                	jiLogManager.handleException(jobName,ex);
                }
                int lastEnd = 1;
                try {
                    if (printer != null) {
                        lastEnd = printer.getMarkerCount();
                        printer = null;
                    }
                } catch (Exception ex) {
                	jiLogManager.handleException(jobName,ex);
                }
                // Success is reported only when no exception occurred and the print was not
                // cancelled.
                document.endPrint(lastEnd, succeeded && !cancelled);
                // resources
                document = null;
                secondaryPrinter = null;
                pageObjects = null;
                // state
                cancelled = false;
            }
        }
    }
    
    /**
     * When auto-rotation is off, every page shares the configured format. Otherwise each page gets
     * its own format on the same paper, and any orientation chosen in the page dialog is not
     * carried over.
     */
    private PageFormat pageFormatFor(int page) throws Exception {
   	if(!ViewerSettings.isBooleanSet(jobName,ViewerSettings.autoRotatePrintedPages)) // Rotate pages
   	{
   		return pageFormat;
   	}
   	
       PageFormat pf = new PageFormat();
       pf.setPaper(pageFormat.getPaper());
       
       // Moves imageOptions to the page being printed, which changes its current page as a side
       // effect.
       document.imageOptions.setCurrentPage(page, 2);
       boolean rotate = document.imageOptions.rotated;
       // Rotation is cleared to read the raw size and restored afterwards. A 1700 by 1100 page
       // prints landscape, and a square page prints portrait.
       document.imageOptions.rotated = false; // get the raw doc width
       long width = document.imageOptions.getPageWidth();
       long height = document.imageOptions.getPageHeight();
       document.imageOptions.rotated = rotate;
       if (width > height) {
           pf.setOrientation(PageFormat.LANDSCAPE);
       } else {
           pf.setOrientation(PageFormat.PORTRAIT);
       }

       return pf;
   }
    
    protected boolean isReady() {
        return printerJob != null;
    }

    protected void onStart(ImageStreamView streamView) {
    }

    /**
     * Print the book.
     * 
     * @param b the book
     */
    protected void printBook(Book b) throws PrinterException, PrintException {
        printerJob.setPageable(b);
        printerJob.print();
    }
    
    /**
     * Append a separator page before a page when a page object is set for it,
     * or once for the first page object.
     *
     * @return true if a page was appended
     */
    private final boolean appendPage(
        Book book,
        PageFormat pageFormat,
        int currentPage,
        int unused1Count,
        String pageUrl) {

        boolean added = false;

        try {
            boolean hasObject = false;
            int originalPage = currentPage;
			
            if (secondaryPrinter != null) {

                // pageObjects is indexed by the 1-based page number. An entry whose text ends in
                // "-" means no separator for that page.
                if (currentPage < pageObjects.length
                    && pageObjects[currentPage] != null
                    && !pageObjects[currentPage].toString().endsWith("-"))
                {
                    hasObject = true;
                }
                // The fallback to pageObjects[0] is tried once per run, and only for a page number
                // from 1 to one less than the page count.
                if (hasObject == false && !firstPageFlag) {
                    firstPageFlag = true;

                    if (currentPage > 0
                        && pageObjects != null
                        && currentPage < unused1Count
                        && pageObjects[0] != null
                        && !pageObjects[0].toString().endsWith("-"))
                        {
                        hasObject = true;
                        currentPage=0;

                    }
                }

                if (currentPage < pageObjects.length && hasObject == true) {
                    secondaryPrinter.setFileName(pageUrl);
                    secondaryPrinter.getCurrentPage().pageNumber = originalPage +1;
                                            
                    PagePrinter pagePrinter =
                    	
                    	new PagePrinter(
                       document,
                       printerJob,
							        false,
							        document.getPageNumber(true),
                       this.pageFormat,
                       currentPage,
							        interactive,
							        showPreview,
							        true,
							        jobName);
                   book.append(pagePrinter, pageFormat);
                   added = true;

                }
            }
        } catch (Exception ex) {
        	// A failure is printed and skips the separator. The method then answers false, and the
        	// page itself is still appended by the caller.
        	ex.printStackTrace();
        }
        
        
        return added;

    }

    /**
     * Cancel the print. This method may be called from outside the printing
     * thread.
     */
    public final void cancel() {
        // This class reads the flag only after printBook returns. It then changes the reported
        // result and skips the follow-up updates, but it does not stop pages already handed to the
        // job.
        cancelled = true;
    }
}
