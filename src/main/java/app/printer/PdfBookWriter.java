/*
 * Writes a Book as a PDF, giving one PDF page to each book page that the renderer can size. For
 * each page it asks the PageRenderer for the pixel size and image, works out the size in inches
 * and the orientation, and has the page print itself into a PDF template through a Graphics2D. It
 * then places that template, scaled to fit inside the margins, on the page. The page format built
 * by getPageFormat is kept in a field and reshaped page by page in writeBook, so getPageFormat
 * must have run before writeBook. The listener is told the page count first and then each 1-based
 * page number as that page starts.
 */
package app.printer;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import app.document.ViewerSettings;
import app.image.ImageResult;
import ji.res.PaperSize;

/**
 * PDF Writer for a printed book
 */
public class PdfBookWriter implements BookWriter {
   private final OutputStream        output;
   private final PageProgressListener listener;
   private final PageRenderer        renderer;
   private final PaperSize           pageSetup;
   private final float               topMargin;
   private final float               leftMargin;
   private final float               bottomMargin;
   private final float               rightMargin;
   private final boolean             fitToPage;
   private ViewerSettings documentConfig;
   /**
    * Set by getPageFormat and changed in place for every page by writeBook; the format passed to
    * each print call is this same object.
    */
   private PageFormat pageFormat;
   
   public PdfBookWriter(OutputStream output, PaperSize pageSetup, float topMargin, float leftMargin, float bottomMargin, 
         float rightMargin, boolean fitToPage, PageProgressListener listener, ViewerSettings documentConfig,
         PageRenderer renderer) {
      this.output = output;
      this.pageSetup = pageSetup;
      this.topMargin = topMargin;
      this.leftMargin = leftMargin;
      this.bottomMargin = bottomMargin;
      this.rightMargin = rightMargin;
      this.fitToPage = fitToPage;
      this.listener = listener;
      this.documentConfig = documentConfig;
      this.renderer = renderer;
   }

   public PdfBookWriter(OutputStream output, PrintSettings printSettings, PageProgressListener listener, ViewerSettings documentConfig, PageRenderer renderer) {
      this(output, printSettings.getPaperSize(), printSettings.getMarginTop(), printSettings.getMarginRight(), printSettings.getMarginBottom(), printSettings.getMarginLeft(), 
            printSettings.isPrintOriginalSize(), listener, documentConfig, renderer);
   }
   
   @Override
   public PageFormat getPageFormat() {
      // Builds a fresh portrait format whose paper matches the paper size, with the whole sheet
      // imageable. getPaper hands back a copy, so the changed paper has to be set back.
      this.pageFormat = new PageFormat();
      Paper paper = this.pageFormat.getPaper();
      paper.setSize(this.pageSetup.getWidth(), this.pageSetup.getHeight());
      paper.setImageableArea(0.0d, 0.0d, pageSetup.getWidth(), pageSetup.getHeight());
      this.pageFormat.setPaper(paper);

      this.pageFormat.setOrientation(PageFormat.PORTRAIT);

      return pageFormat;
   }
   
   @Override
   public boolean hasOutput() {
      return this.output != null;
   }
   
   @Override
   public void writeBook(Book book, Boolean invokePrintDialog) {
      try {
         Document document = new Document();
         PdfWriter writer = PdfWriter.getInstance(document, this.output);
         
         int numPages = book.getNumberOfPages();
         this.listener.pageFormatFor(numPages);
         for (int i = 0; i < numPages; ++i) {
            this.listener.setCurrentPage(i+1);
            Printable page = book.getPrintable(i);
            RenderedPage renderedPage = this.renderer.renderPage(page, i);
            // A page the renderer gives no size for is left out of the PDF, though it is still
            // counted in the progress numbers.
            if ( renderedPage == null )
               continue;
            
            long renderedWidth  = renderedPage.getWidth();
            long renderedHeight = renderedPage.getHeight();
            
            // Set page size
            float pageWidth  = this.pageSetup.getWidth();
            float pageHeight = this.pageSetup.getHeight();
            
            float originalPageWidth  = renderedWidth;
            float originalPageHeight = renderedHeight;
            
            // The dots an inch the page was drawn at: its resolution, a rendered page's zoom (its resolution
            // is 72, its points); a page that gives none is taken at 72, a pixel a point.
            ImageResult image = renderedPage.getImage();
            // A resolution counts when either axis gives one; an axis that is zero is filled in
            // from the other axis below.
            boolean hasResolution = image.getXResolution() > 0 || image.getYResolution() > 0;
            // A zoom other than 1 wins over any resolution and is used for both axes.
            double templateWidth  = image.getZoom() != 1 ? image.getZoom() : hasResolution ? image.getXResolution() : 72.0d;
            double templateHeight = image.getZoom() != 1 ? image.getZoom() : hasResolution ? image.getYResolution() : 72.0d;
            
            // If create original-size page, then we will use bigger side of template
            float maxSide = (float) Math.max(templateWidth, templateHeight);
            
            // Sanity check
            if ( templateWidth <= 0.0d && templateHeight <= 0.0d )
               throw new IllegalStateException();
            
            // Calculate scale
            if ( templateWidth <= 0.0d ) 
               templateWidth = templateHeight;
            else if ( templateHeight <= 0.0d )
               templateHeight = templateWidth;
            // Rendered size over resolution, the page size in inches, e.g. a rendered width of 1700
            // at 200 dots an inch gives 8.5.
            float scaleWidth  = (float) (renderedWidth / templateWidth);
            // Both values are in inches. Which one is larger decides the orientation below and,
            // with fitToPage, which side becomes the long side of the page.
            float scaleHeight = (float) (renderedHeight / templateHeight);
            
            // Resize page if needed (72 points per inch)
            if ( this.fitToPage ) {
               // With fitToPage the PDF page takes the image's own size: the smaller inch size
               // becomes the width and the larger the height, at 72 points an inch. For example,
               // an 11 by 8.5 inch image gives 612 by 792, which is then turned to 792 by 612
               // below.
               float fitScale = (scaleWidth < scaleHeight ? scaleWidth : scaleHeight);
               float bestScale = (scaleWidth > scaleHeight ? scaleWidth : scaleHeight);
               pageWidth  = fitScale*72.0F;
               pageHeight = bestScale*72.0F;
               Paper paper = new Paper();
               paper.setSize(pageWidth, pageHeight);
               paper.setImageableArea(0.0D, 0.0D, pageWidth, pageHeight);
               this.pageFormat.setPaper(paper);
            }
            
            // Determine orientation
            int orientation = PageFormat.PORTRAIT;
            if ( scaleWidth > scaleHeight ) {
               // Wider than high: landscape page
               orientation = PageFormat.LANDSCAPE;

               // The paper's sides are swapped for the PDF page, so 612 by 792 paper becomes a 792
               // by 612 page.
               Rectangle rect = new Rectangle(pageHeight, pageWidth);
               document.setPageSize(rect);
            }
            else {
               Rectangle rect = new Rectangle(pageWidth, pageHeight);
               document.setPageSize(rect);
            }
            this.pageFormat.setOrientation(orientation);
            
            // Start new page
            if ( document.isOpen() )
               document.newPage();
            // setPageSize only takes effect from the next page, so the size is set before newPage
            // or, for the first page, before open.
            if ( !document.isOpen() )
               document.open();
            
            DefaultFontMapper fontMapper = new DefaultFontMapper();
            PdfContentByte cb = writer.getDirectContent();

            // Render page to PDF template
            PdfTemplate tp = cb.createTemplate( scaleWidth * maxSide, scaleHeight * maxSide);
            // The template is the page's inch size times the larger resolution. For example, 8.5
            // by 11 inches with resolutions 200 and 300 gives 2550 by 3300, and the Graphics2D
            // draws into an area of the same size.
            Graphics2D g2d = new ImageDrawingGraphics(tp, scaleWidth * maxSide, scaleHeight * maxSide, fontMapper, false, 0.85f);
            
            // Temporarily enable render support while the page is printed
            boolean renderSupportSet = this.documentConfig.isSet( ViewerSettings.renderSupport );
            // The earlier value is kept so the finally block can put it back even when print
            // fails.
            this.documentConfig.setBooleanValue(ViewerSettings.renderSupport, true);
            
            // print reads its tile size from the imageable area, so the shared format is made
            // exactly the template size, in portrait, just before the call.
            PdfBookWriter.setupPage( pageFormat, scaleWidth * maxSide, scaleHeight * maxSide, PageFormat.PORTRAIT );
            try {
               page.print(g2d, pageFormat, i);
            } finally {
               this.documentConfig.setBooleanValue(ViewerSettings.renderSupport, renderSupportSet);
            }
            
            // The paper is rebuilt for placing the template. With fitToPage the whole page is
            // usable; otherwise the margins are taken off, with the axes exchanged for landscape.
            Paper paper = new Paper();
            paper.setSize(pageWidth, pageHeight);
            if ( this.fitToPage ) {
               paper.setImageableArea(0.0D, 0.0D, pageWidth, pageHeight);
            } else if ( orientation == PageFormat.PORTRAIT ) {
               paper.setImageableArea(this.rightMargin, this.topMargin, pageWidth - (this.leftMargin + this.rightMargin), 
                     pageHeight - (this.topMargin + this.bottomMargin));
            } else {
               paper.setImageableArea(orientation == PageFormat.LANDSCAPE ? this.bottomMargin : this.topMargin, 
                     this.leftMargin, pageWidth - (this.topMargin + this.bottomMargin), pageHeight - (this.leftMargin + this.rightMargin));
            }
            this.pageFormat.setPaper(paper);
            this.pageFormat.setOrientation(orientation);
            
            // One factor for both axes keeps the aspect ratio, and the tighter fit wins. For
            // example, a 540 by 720 area and a 1700 by 2200 template give min(0.318, 0.327) =
            // 0.318.
            float scale = Math.min( (float) (this.pageFormat.getImageableWidth()  / (scaleWidth * maxSide)), 
                                    (float) (this.pageFormat.getImageableHeight() / (scaleHeight * maxSide)) );

            double dx = this.pageFormat.getImageableX();
            double dy = this.pageFormat.getImageableY();
            // PDF measures y from the bottom, so the offset is the page height minus the imageable
            // top and the scaled height. For example, 792 - (2200 × 0.318 + 36) ≈ 57, which keeps
            // the image's top at the margin.
            dy = this.pageFormat.getHeight() - (scaleHeight*maxSide*scale + dy);
            this.documentConfig.setBooleanValue(ViewerSettings.renderSupport, renderSupportSet);
            
            // The matrix (scale, 0, 0, scale, dx, dy) scales the whole template evenly and moves
            // its lower-left corner to (dx, dy).
            cb.addTemplate(tp, scale, 0, 0, scale, (float) dx, (float) dy);
            g2d.dispose();
         }
         // With the flag set, the PDF carries document JavaScript that asks the viewer to open its
         // print dialog and shrink pages to fit.
         if ( invokePrintDialog ) {
            writer.addJavaScript( "this.print({bUI: true,bSilent: false,bShrinkToFit: true})" );
         }
         document.close();
      } catch (CancellationException e ) {
         // Cancellation reaches the caller; any other failure is printed and writeBook returns
         // normally.
         throw e;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Gives pageFormat a paper of the given size, imageable over its whole area, and the given
    * orientation.
    */
   private static void setupPage(PageFormat pageFormat, double pageWidth, double pageHeight, int orientation)
   {
     Paper paper = new Paper();
     paper.setSize(pageWidth, pageHeight);
     paper.setImageableArea(0.0D, 0.0D, pageWidth, pageHeight);

     pageFormat.setPaper(paper);
     pageFormat.setOrientation(orientation);
   }

   @Override
   public void setDocumentConfig(ViewerSettings documentConfig) {
      this.documentConfig = documentConfig;
   }
}
