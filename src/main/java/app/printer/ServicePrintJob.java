/*
 * Prints a Book straight to a chosen print service. run puts a per-document auto-rotate setting in
 * place around the inherited run. printBook sends the book as a pageable document, with paper,
 * orientation, high quality and copies as attributes. createPrinterJob binds a PrinterJob to the
 * same service. initPageFormat reads printerJob to get the default page and derives the imageable
 * area from the margins, so that job must be set first.
 */
package app.printer;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;

import app.document.ViewerSettings;
import app.image.PrintTask;
import ji.res.PaperSize;

/**
 * Print workflow using a PrinterService
 */
public class ServicePrintJob extends PrintTask {
   /**
    * Book implements Pageable, so the service is given the book itself and lays out its pages.
    */
   public final static DocFlavor FLAVOR = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
   private final PrintService     service;
   private final PaperSize        pageSetup;
   private final float            topMargin;
   private final float            leftMargin;
   private final float            bottomMargin;
   private final float            rightMargin;
   /**
    * printBook reads 1 as portrait, 0 as landscape and 2 as reverse landscape; any other value
    * adds no orientation.
    */
   private final int              orientation;
   /**
    * Stays 1 unless the settings constructor sets it; only values above 1 are sent as a Copies
    * attribute.
    */
   private int                    copies = 1;
   
   protected ServicePrintJob(PrintService service, PaperSize pageSetup, float topMargin, float leftMargin, float bottomMargin, float rightMargin, int orientation) {
      this.service  = service;
      this.pageSetup = pageSetup;
      this.topMargin = topMargin;
      this.leftMargin = leftMargin;
      this.bottomMargin = bottomMargin;
      this.rightMargin = rightMargin;
      this.orientation = orientation;
   }

   public ServicePrintJob(PrintService service, PrintSettings printSettings) {
      this(service, printSettings.getPaperSize(), printSettings.getMarginTop(), printSettings.getMarginRight(), printSettings.getMarginBottom(), 
            printSettings.getMarginLeft(), printSettings.getOrientation());
      this.copies = printSettings.getCopies();
   }

   @Override
   public void run() {
      // The autoRotatePrintedPages value is saved, overridden for the duration of super.run(),
      // then put back.
      // super.run() clears document, so its name is kept for putting the value back.
      String logName = this.document.logName;
      boolean current = ViewerSettings.isBooleanSet(logName, ViewerSettings.autoRotatePrintedPages);

      ViewerSettings.setBooleanFor(logName, ViewerSettings.autoRotatePrintedPages, orientation == 44331);
      super.run();
      ViewerSettings.setBooleanFor(logName, ViewerSettings.autoRotatePrintedPages, current);
   }

   @Override
   protected void printBook(Book book) throws PrinterException, PrintException {
      // The same paper, orientation and quality go into both the document attributes and the
      // request attributes.
      DocAttributeSet das = new HashDocAttributeSet();
      das.add(this.pageSetup.getMediaSizeName());
      // An orientation code other than 0, 1 or 2 leaves the orientation to the service.
      OrientationRequested orientation = null;
      if( this.orientation == 1 )
         orientation = OrientationRequested.PORTRAIT;
      else if( this.orientation == 0 )
         orientation = OrientationRequested.LANDSCAPE;
      else if( this.orientation == 2 )
         orientation = OrientationRequested.REVERSE_LANDSCAPE;
      if( orientation != null )
         das.add(orientation);
      das.add(PrintQuality.HIGH);
      PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
      aset.add(this.pageSetup.getMediaSizeName());
      if( orientation != null )
         aset.add(orientation);
      aset.add(PrintQuality.HIGH);
      if( this.copies > 1 )
         aset.add(new Copies(this.copies));
      DocPrintJob pj = this.service.createPrintJob();
      pj.print(new SimpleDoc(book, FLAVOR, das), aset);
   }

   @Override
   protected PrinterJob createPrinterJob(String jobName) {
      try {
         // setPrintService throws for a service that cannot print 2D graphics. That, like any
         // other failure, ends in the catch and a null result.
         PrinterJob pj = PrinterJob.getPrinterJob();
         if( pj != null ) {
            pj.setJobName(jobName);
            pj.setPrintService(this.service);
         }
         return pj;
      } 
      catch( Exception e ) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
   protected void initPageFormat() {
      // The printer job's default page sets the paper, and the margins then set the imageable
      // area. For example, 612 by 792 paper with 36 all round gives a 540 by 720 area at (36, 36)
      // in portrait.
      this.pageFormat = new PageFormat();
      this.pageFormat = this.printerJob.defaultPage(this.pageFormat);
      // getPaper returns a copy, so the changed paper only takes effect through setPaper.
      Paper p = this.pageFormat.getPaper();
      // For codes other than 1, the margin sums swap axes: top and bottom come off the paper
      // width, and left and right off its height. The x offset is the bottom margin for code 0 and
      // the top margin otherwise.
      if( this.orientation == 1 )
         p.setImageableArea(this.rightMargin, this.topMargin, this.pageFormat.getPaper().getWidth() - (this.leftMargin + this.rightMargin), 
               this.pageFormat.getPaper().getHeight() - (this.topMargin + this.bottomMargin));
      else
         p.setImageableArea(this.orientation == 0 ? this.bottomMargin : this.topMargin, 
               this.leftMargin, this.pageFormat.getPaper().getWidth() - (this.topMargin + this.bottomMargin), 
               this.pageFormat.getPaper().getHeight() - (this.leftMargin + this.rightMargin));
      this.pageFormat.setPaper(p);
      // Only when all margins are zero is the format passed to validatePage, which lets the
      // printer shrink the imageable area to what it can print.
      if( this.topMargin == 0 && this.rightMargin == 0 && this.leftMargin == 0 && this.bottomMargin == 0 )
         this.pageFormat = this.printerJob.validatePage(this.pageFormat);
   }
}
