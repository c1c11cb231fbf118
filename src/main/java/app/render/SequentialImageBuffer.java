/*
 * A byte buffer, one byte per pixel, that gets its rows by asking an ImageBuffer to write each row
 * into the output array. Row loading and caching come from ImageScanlineBuffer.
 */
package app.render;

import java.awt.image.DataBuffer;

import app.image.ImageBuffer;

public class SequentialImageBuffer extends ImageScanlineBuffer implements RowReader, RenderMarker
   {
   protected SequentialImageBuffer(final ImageBuffer image, final String name)
      {
      super(DataBuffer.TYPE_BYTE, image, 1, name);
      }

   @Override
   public boolean readRows(final int x, final int y, final int w, final int h, final byte[] samples)
      {
      int out = 0, img_y = y;
      // Stops at the image's height, so rows below it are skipped without error.
      while (img_y < y + h && img_y < height)
         {
         try
            {
            image.writeRegion(img_y, samples, x, out);
            // Each row takes width bytes of the output, whatever w is.
            out += width;
            ++img_y;
            }
         catch (Exception e)
            {
            // Any error ends the read with false and is not logged; loadLine turns that into an
            // exception.
            return false;
            }
         }
      return true;
      }

   @Override
   public boolean isSequential()
      {
      return true;
      }
   }
