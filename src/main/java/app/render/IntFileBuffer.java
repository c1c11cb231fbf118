/*
 * An int-typed scanline buffer backed by a RenderFile or a DataSink that holds bytesPerSample
 * bytes per pixel. ScanlineBuffer's getElem and setElem work on one cached row. loadLine writes a
 * changed row back at element index * bytesPerSample before it loads the next row. readIntRows
 * reads ints straight from the source for callers that want whole rows. A sink is registered with
 * ThreadUtil on construction, and execute flushes, closes and unregisters it and releases any
 * RenderFile.
 */
package app.render;

import java.io.IOException;
import java.util.Arrays;

import app.io.DataSink;
import app.io.FileUtils;
import app.util.Task;
import app.util.ThreadUtil;
import app.util.WrappedRuntimeException;

import valritor.logging.jiLogManager;

// used internally if we get a jiRenderFile imageData type or a jiRenderFile blank file
public class IntFileBuffer extends ScanlineBuffer implements Task, IntRowReader
   {
   private final RenderFile image;

   private final DataSink file;

   private final String name;

   /**
    * The copy has its own row bytes but shares the image, the file and the name. dirty and blank
    * keep their defaults.
    */
   IntFileBuffer(final IntFileBuffer buffer)
      {
      super(TYPE_INT, buffer.width, buffer.height, buffer.bytesPerSample);
      name = buffer.name;
      image = buffer.image;
      file = buffer.file;
      if (buffer.samples != null)
         samples = Arrays.copyOf(buffer.samples, buffer.samples.length);
      else
         samples = null;
      bandEnd = buffer.bandEnd;
      bandStart = buffer.bandStart;
      }

   protected IntFileBuffer(final RenderFile image, final String name)
      {
      super(TYPE_INT, image.getWidth(), image.getHeight(), 4);
      this.name = name;
      this.image = image;
      // Acquired here and released in execute.
      image.acquire();
      file = null;
      }

   public IntFileBuffer(final DataSink file, final int width, final int height, final int bytesPerSample, final boolean blank, final String name)
      {
      super(TYPE_INT, width, height, bytesPerSample);
      this.name = name;
      image = null;
      this.file = file;
      if (file != null)
         ThreadUtil.register(file, name);
      // A blank buffer reads as zero from getElem and false from readIntRows until
      // setBlank(false).
      this.blank = blank;
      }

   public void setBlank(final boolean blank)
      {
      this.blank = blank;
      }

   @Override
   public boolean readIntRows(final int x, final int y, final int w, final int h, final int[] samples)
      {
      if (blank)
         return false;
      if (image != null)
         return image.readIntLines(x, y, w, h, samples);
      if (file != null)
         {
         try
            {
            // Byte offset of pixel (x, y); for width 100, bytesPerSample 4, x 10 and y 2 it is
            // 840.
            final int pos = y * width * bytesPerSample + x * bytesPerSample;
            file.seek(pos);
            file.readInts(samples);
            return true;
            }
         catch (IOException e)
            {
            throw new RuntimeException(e);
            }
         }
      return false;
      }

   @Override
   protected void loadLine(final int y, final boolean readFromFile)
      {
      final int row = y / width;
      // A changed row goes back to the sink at its byte offset before another row replaces it.
      if (dirty && samples != null)
         {
         try
            {
            file.seek(bandStart * bytesPerSample);
            file.writeBytes(samples);
            }
         catch (IOException e)
            {
            throw new RuntimeException(e);
            }
         }
      if (samples == null)
         samples = FileUtils.allocateBuffer(width * bytesPerSample, bytesPerSample, bytesPerSample, name);

      if (readFromFile)
         {
         if (image != null)
            {
            // Rows from the RenderFile come in as bytes into samples, in the same layout getElem
            // decodes.
            if (!image.readByteLines(0, row, width, 1, samples))
               throw new WrappedRuntimeException(new IOException("Unable to retrieve image data on line " + row));
            }
         else
            {
            try
               {
               file.seek(row * width * bytesPerSample);
               file.read(samples);
               }
            catch (IOException e)
               {
               throw new RuntimeException(e);
               }
            }
         }
      bandStart = row * width;
      bandEnd = bandStart + width;
      }

   @Override
   public void execute()
      {
      if (image != null)
         image.release();
      if (file != null)
         {
         try
            {
            // Flushes the last changed row before the sink is closed. Any error is logged, not
            // thrown.
            if (dirty && samples != null)
               {
               file.seek(bandStart * bytesPerSample);
               file.writeBytes(samples);
               }
            file.close();
            ThreadUtil.unregister(file, name);
            }
         catch(final Throwable ex)
            {
            jiLogManager.handleException(name, ex);
            }
         }
      }

   @Override
   public boolean isSequential()
      {
      return true;
      }
   }
