/*
 * Immutable holder that pairs a page image with its width and height, which PdfBookWriter divides
 * by the image's resolution to size each PDF page.
 */
package app.printer;

import app.image.ImageResult;

public class RenderedPage {
   private final long width;
   private final long height;
   private final ImageResult image;
   
   public RenderedPage(long width, long height, ImageResult image) {
      this.width = width;
      this.height = height;
      this.image = image;
   }

   public long getWidth() {
      return width;
   }

   public long getHeight() {
      return height;
   }

   public ImageResult getImage() {
      return image;
   }
}
