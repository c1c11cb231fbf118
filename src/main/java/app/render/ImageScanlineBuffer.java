/*
 * Base for scanline buffers whose rows come from an in-memory ImageBuffer instead of a file.
 * loadLine allocates one row of width * bytesPerSample bytes and fills it through the subclass's
 * readRows. Changed rows are never written back to the image. execute resets the image once the
 * buffer is no longer used.
 */
package app.render;

import java.io.IOException;

import app.image.ImageBuffer;
import app.io.FileUtils;
import app.util.Task;
import app.util.WrappedRuntimeException;

public abstract class ImageScanlineBuffer extends ScanlineBuffer implements Task
   {
   protected final ImageBuffer image;

   protected final String name;

   protected ImageScanlineBuffer(final int dataType, final ImageBuffer image, final int bytesPerSample, final String name)
      {
      super(dataType, image.getWidth(), image.getHeight(), bytesPerSample);
      this.name = name;
      this.image = image;
      }

   /**
    * Subclasses decode rows of the image into samples; false means a row could not be produced.
    */
   protected abstract boolean readRows(final int x, final int y, final int w, final int h, final byte[] samples);

   @Override
   protected void loadLine(final int y, final boolean readFromFile)
      {
      final int row = y / width;
      if (dirty)
         {
         }
      if (samples == null)
         samples = FileUtils.allocateBuffer(width * bytesPerSample, bytesPerSample, bytesPerSample, name);

      // A failed read throws instead of leaving stale pixels from the previous row.
      if (readFromFile && !readRows(0, row, width, 1, samples))
         throw new WrappedRuntimeException(new IOException("Unable to retrieve image data on line " + row));
      bandStart = row * width;
      bandEnd = bandStart + width;
      }

   @Override
   public void execute()
      {
      image.reset();
      }
   }
