/*
 * An int-typed buffer over an ImageBuffer that holds rows as decoded int pixels, one int per
 * element. Its own int array hides the inherited byte row, so getElem and loadLine are overridden
 * to use it. readIntRows decodes one image row at a time and stops at the image's height. Writes
 * go through the inherited setElem and its byte row, which this class's getElem never reads.
 */
package app.render;

import java.awt.image.DataBuffer;
import java.io.IOException;

import app.image.ImageBuffer;
import app.io.FileUtils;
import app.util.WrappedRuntimeException;

import valritor.logging.jiLogManager;

public class IntImageBuffer extends ImageScanlineBuffer implements IntRowReader, RenderMarker
   {
   protected int[] samples;

   protected IntImageBuffer(final ImageBuffer image, final String name)
      {
      super(DataBuffer.TYPE_INT, image, 4, name);
      }

   @Override
   protected boolean readRows(final int x, final int y, final int w, final int h, final byte[] samples)
      {
      // Byte rows are not offered; rows are read as ints through readIntRows.
      throw new UnsupportedOperationException();
      }

   @Override
   public boolean readIntRows(final int x, final int y, final int w, final int h, final int[] samples)
      {
      int out = 0, img_y = y;
      // Rows past the image's height are skipped, so a request that runs off the bottom still
      // succeeds with fewer rows.
      while (img_y < y + h && img_y < height)
         {
         try
            {
            image.seekRow(img_y);
            image.decodeRegion(samples, out, x, w);
            // Each row fills width ints in the output, so samples needs width * h entries even
            // when w is smaller.
            out += width;
            ++img_y;
            }
         catch (Exception e)
            {
            jiLogManager.handleException(name, e);
            // The first decoding error is logged and ends the read with false.
            return false;
            }
         }
      return true;
      }

   @Override
   public int getElem(final int bank, final int i)
      {
      if (blank)
         return 0;
      final int x;
      if (i >= bandStart && i < bandEnd)
         x = i - bandStart;
      else
         {
         loadLine(i, true);
         x = i % width;
         }
      return samples[x];
      }

   @Override
   protected void loadLine(final int y, final boolean readFromFile)
      {
      final int row = y / width;
      if (dirty)
         {
         }
      if (samples == null)
         samples = FileUtils.allocateIntBuffer(width, width, 1);

      // A failed decode throws instead of leaving the previous row's pixels in place.
      if (readFromFile && !readIntRows(0, row, width, 1, samples))
         throw new WrappedRuntimeException(new IOException("Unable to retrieve image data on line " + row));
      bandStart = row * width;
      bandEnd = bandStart + width;
      }

   @Override
   public boolean isSequential()
      {
      return true;
      }
   }
