/*
 * Base for self-drawn image buttons: a subclass supplies one bitmap through createImage2, which is
 * built on first request and then reused for the normal, disabled, hover and pressed states. The
 * constructor registers the document's mouse action listener, and dispose removes it, flushes the
 * cached bitmap and drops the document. drawArrow and makeTransparent are helpers for subclasses:
 * the first paints a small arrow into a pixel array, and the second makes one color fully
 * transparent.
 */
package ui.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.RGBImageFilter;

import app.document.Document2;
import app.graphic.ImageButton;
import app.util.GuiSettings;
import app.util.ViewerUtil;
import ji.v1event.MouseActionListener;

import valritor.logging.jiLogManager;

public abstract class ImageButtonBase extends ImageButton {

   private String name;

   /**
    * Supplies the mouse listener and the offscreen buffers for createBuffer, and is set to null in
    * dispose.
    */
   private Document2 document;

   // Maintain an active listener
   MouseActionListener listener = null;

   /**
    * Shared by all four state getters, and flushed and cleared in dispose.
    */
   private Image cachedImage = null;

   @Override
   protected Image getImage() {
      return getCachedImage();
   }

   @Override
   protected Image getDisabledImage() throws Exception {
      return getCachedImage();
   }

   @Override
   protected Image getHoverImage() throws Exception {
      return getCachedImage();
   }

   @Override
   protected Image getPressedImage() throws Exception {
      return getCachedImage();
   }

   /**
    * A null result from createImage2 is not cached, so createImage2 is called again on the next
    * request.
    */
   private Image getCachedImage() {
      if (cachedImage == null) {
         cachedImage = createImage2();
      }
      return cachedImage;
   }

   /**
    * Create the bitmap to display for this button
    */
   protected abstract Image createImage2();

   /**
    * The scale goes to the superclass twice as text, and the window name is kept for exception
    * logging. The document must be assigned before attachListener runs, or no listener is
    * attached.
    */
   public ImageButtonBase(String id, String pWindow, int scale, Document2 pDoc) {
      super(id, 1, -1, -1, false, true, false, true, 2,
            "" + scale, "" + scale, 1, false, null,
            null, true, null, null, pWindow, true);

      // Retain data
      name = pWindow;
      this.document = pDoc;
      this.selfDrawn = true;
      attachListener();
   }

   /**
    * Attaches at most once: after a non-null listener is stored, later calls do nothing.
    */
   private final void attachListener() {
      // Attach the document's mouse listener if not yet attached
      if (listener == null && document != null) {
         // Go through the document to obtain the listener
         listener = document.getMouseActionListener();
         if (listener != null) {
            addMouseActionListener(document.getMouseActionListener());
         }
      }
   }

   /**
    * A failure to remove the listener is logged under the window name and does not stop the image
    * flush or the superclass dispose.
    */
   @Override
   public void dispose() {
      try {
         if (listener != null) {
            removeMouseActionListener(listener);
         }
      } catch (Exception _ee) {
         jiLogManager.handleException(name, _ee);
      }
      if (cachedImage != null) {
         cachedImage.flush();
      }
      cachedImage = null;
      document = null;
      super.dispose();
   }

   @Override
   public Dimension getPreferredSize() {
      return super.getPreferredSize();
   }

   /**
    * Paints a 4-step arrow in color for degrees 0, 90, 180 or 270 over the GUI background color,
    * which is then made transparent; any other angle gives a blank image. offset adds a one-pixel
    * line just past the tip, and a non-positive image size or any exception returns null.
    */
   protected final Image drawArrow(Color bgColor, Color color, int degrees,
                                   boolean offset, boolean shadow) {
      int scale = 4;
      try {
         int width = getImageSize().width;
         int height = getImageSize().height;
         if (width <= 0 || height <= 0) {
            return null;
         }
         getInsets();
         int[] pixels = new int[width * height];
         int place = 0;
         // Fill with the background color
         int rgb = ViewerUtil.packColor(GuiSettings.getBackgroundColor());
         for (int i = 0; i < pixels.length; i++) {
            pixels[i] = rgb;
         }
         rgb = ViewerUtil.packColor(color);
         int x = 0;
         int y = 0;
         int x1 = 0;
         int y1 = 0;
         int x2 = 0;
         int y2 = 0;

         // For a 16x16 image, case 0 fills row 6 cols 7-8, row 7 cols 6-9, row 8 cols 5-10 and row
         // 9 cols 4-11, and the offset row 5 spans cols 4-11 using the widened bounds.
         switch (degrees) {
            case 0:

               // Pointing up
               x = width / 2 - 1;
               x1 = x + 2;
               y = (height - scale) / 2;
               y1 = y + scale;

               for (int i = y; i < y1; i++) {
                  place = i * width;
                  for (int j = x; j < x1; j++) {
                     pixels[place + j] = rgb;
                  }
                  x = Math.max(x - 1, 0);
                  x1 = Math.min(x1 + 1, width);
               }
               if (offset) {
                  for (int i = x + 1; i < x1 - 1; i++) {
                     pixels[(y - 1) * width + i] = rgb;
                  }
               }
               break;
            case 90:

               // Pointing right
               x = (height - scale - 4) / 2;
               x1 = x + scale + 4;

               // Logic must be reversed
               x2 = 1 + (width - scale) / 2;
               y2 = x2 + scale;

               for (int i = x2; i < y2; i++) {
                  for (int j = x; j < x1; j++) {
                     pixels[j * width + i] = rgb;
                  }
                  x = Math.min(x + 1, height);
                  x1 = Math.max(x1 - 1, 0);
               }

               // Emit offset line
               x = (height - scale - 4) / 2;
               x1 = x + scale + 4;

               if (offset) {
                  for (int i = x; i < x1; i++) {
                     pixels[i * width + y2] = rgb;
                  }
               }
               break;
            case 180:

               // Pointing down
               x = (width) / 2 - 1;
               x1 = x + 2;
               //
               // Adjust for disproportionate arrow centering
               y = (height - scale) / 2 - 1;
               y1 = y + scale;

               for (int i = y1; i > y; i--) {
                  place = i * width;
                  for (int j = x; j < x1; j++) {
                     pixels[place + j] = rgb;
                  }
                  x = Math.max(x - 1, 0);
                  x1 = Math.min(x1 + 1, width);
               }
               if (offset) {
                  for (int i = x + 1; i < x1 - 1; i++) {
                     pixels[(y1 + 1) * width + i] = rgb;
                  }
               }
               break;
            case 270:

               // Pointing left
               x = (height - scale - 4) / 2;
               x1 = x + scale + 4;

               // Logic must be reversed
               x2 = -1 + (width - scale) / 2;
               y2 = x2 + scale;

               for (int i = y2; i > x2; i--) {
                  for (int j = x; j < x1; j++) {
                     pixels[i + j * width] = rgb;
                  }
                  x = Math.min(x + 1, height);
                  x1 = Math.max(x1 - 1, 0);
               }

               // Emit offset line
               x = (height - scale - 4) / 2;
               x1 = x + scale + 4;

               if (offset) {
                  for (int i = x; i < x1; i++) {
                     pixels[i * width + x2] = rgb;
                  }
               }
               break;
            default:
               break;
         }
         // Create a drawn image
         Image image = createImage(new MemoryImageSource(width,height,
            ColorModel.getRGBdefault(), pixels, 0, width));

         // Make the background transparent
         final Color xbgColor = GuiSettings.getBackgroundColor();
         image = makeTransparent(image,xbgColor);

         return image;
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * Relies on document, so it works only until dispose clears it.
    */
   protected Image createBuffer(int width, int height) {
      return document.createImage(width, height);
   }

   //
   // Make specified color transparent
   //
   public Image makeTransparent(Image image,final Color bc) {

      // Matching compares RGB only, because opaqueRgb and each pixel get their alpha forced to
      // 0xFF. With bc 0xC0C0C0, the pixel 0x80C0C0C0 becomes 0x00C0C0C0, while 0xFFC0C0C1 is kept.
      RGBImageFilter filter
         = new RGBImageFilter() {

         public int opaqueRgb = bc.getRGB() | 0xFF000000;

         @Override
         public final int filterRGB(int x, int y, int rgb) {
            if ((rgb | 0xFF000000) == opaqueRgb) {
               return 0x00FFFFFF & rgb;
            } else {
               return rgb;
            }
         }
      };

      // The result is a new Toolkit image over the filtered source, built from image's source
      // rather than by changing image.
      image = Toolkit.getDefaultToolkit().createImage(
         new FilteredImageSource(image.getSource(), filter));

      return image;
   }
}
