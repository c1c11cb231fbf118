/*
 * Draws one document page onto a print Graphics. The page image is loaded once from the render
 * session and kept. The session supplies the page's buffer, and an image renderer cuts from it a
 * region the size of the printable area. Annotations are painted on a separate transparent layer
 * over that region. The same loaded image backs toRenderedPage, which PdfBookWriter reads to size
 * the PDF page before it calls print.
 */
package app.printer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import ui.awt.AwtRectangle;
import app.document.ViewerSettings;
import app.image.ImageBuffer;
import app.image.ImageResult;
import com.ibm.dv.render.AnnotationRenderer;
import com.ibm.dv.render.DefaultImageRenderer;
import com.ibm.dv.render.ImageRenderer;
import com.ibm.dv.render.RenderSession;

/**
 * Printable page
 */
public class BookPagePrintable implements Printable {
   private final RenderSession      renderer;
   private final int             pageIndex;
   private final AnnotationRenderer annotations;
   private final boolean enhance;
   /**
    * Null until ensureRendered loads it; later calls reuse the same image.
    */
   private ImageResult pageImage;
   
   public BookPagePrintable(RenderSession renderer, int pageIndex, AnnotationRenderer annotations, boolean enhance) {
      this.renderer     = renderer;
      this.pageIndex    = pageIndex;
      this.annotations  = annotations;
      this.enhance      = enhance;
   }

   /**
    * The pageIndex argument is not used: the page drawn is the one given to the constructor. Any
    * failure is wrapped in a PrinterException that carries the original exception as its cause.
    */
   public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
      try {
         ensureRendered();

         ImageBuffer buffer = renderer.getPage(this.pageIndex, this.pageImage, this.renderer.getCacheKey(this.pageIndex), true);
         
         // The tile is the imageable area of the page format, cut down to whole units. With
         // PdfBookWriter, that area is the template size set just before print is called.
         int tileWidth = (int) pageFormat.getImageableWidth();
         int tileHeight = (int) pageFormat.getImageableHeight();
         Dimension tileSize = new Dimension(tileWidth, tileHeight);

         ViewerSettings context = this.renderer.getContext().getDocumentConfig();
         int maxMemory = context.getIntOption(ViewerSettings.maxMemoryFor24bitConversion);
         ImageRenderer imgRenderer = new DefaultImageRenderer(this.renderer.getDocumentId(), null, maxMemory, this.renderer.getContext().getTemporaryFileCreator());

         // With a single region, the one tile starts at (0, 0) and covers the whole imageable
         // area.
         int numRegions = 1;

         for( int j = 0; j < numRegions; j++ ) {
            Rectangle region = new Rectangle(0, j * tileHeight, tileWidth, j == numRegions -1 ? tileHeight : tileHeight);
            BufferedImage bimg = imgRenderer.renderRegion(buffer, region, tileSize, this.pageImage, this.renderer.getContext().getEnhanceState(), this.enhance, this.annotations != null);
            g.drawImage(bimg, region.x, region.y, null);
            // A new ARGB image starts fully transparent, so the annotations painted on it are laid
            // over the page image already on g without hiding it.
            bimg = new BufferedImage(region.width, region.height, BufferedImage.TYPE_INT_ARGB);

            if( this.annotations != null ) {
              Graphics ag = bimg.getGraphics();
              this.annotations.paintAnnotations(ag, this.pageImage, this.pageIndex, new AwtRectangle(region));
              ag.dispose();
            }
            g.drawImage(bimg, region.x, region.y, null);
            imgRenderer.releaseImage(bimg);
         }
         return Printable.PAGE_EXISTS;
      }
      catch( Exception e ) {
         PrinterException pe = new PrinterException();
         pe.initCause(e);
         throw pe;
      }
   }

   public RenderedPage toRenderedPage() throws Exception {
      ensureRendered();
      return new RenderedPage(this.pageImage.width, this.pageImage.height, pageImage);
   }
   
   /**
    * Loads the image on first use only, so print and toRenderedPage share one load.
    */
   private void ensureRendered() throws Exception {
      if (this.pageImage == null)
         this.pageImage = this.renderer.loadImage(this.pageIndex);
   }
}
