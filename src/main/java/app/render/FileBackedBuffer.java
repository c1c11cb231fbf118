/*
 * A one-byte-per-pixel DataBuffer that keeps only one image row in memory. It reads that row from
 * a RenderFile or from a DataSink, and writes a changed row back to the sink before it moves to
 * another row. Element index i maps to row i / width and column i % width. The buffer reads in the
 * row when getElem misses it and only allocates it when setElem misses. execute ends its use: it
 * releases the RenderFile and flushes the last changed row.
 */
package app.render;

import java.awt.image.DataBuffer;
import java.io.IOException;
import java.util.Arrays;

import app.io.DataSink;
import app.io.FileUtils;
import app.util.Task;
import app.util.WrappedRuntimeException;

// used internally if we get a jiRenderFile imageData type or a jiRenderFile blank file
public class FileBackedBuffer extends DataBuffer implements Task, RowReader
   {
   /**
    * Holds one full row; its length is width.
    */
   private byte[] lineBytes;

   /**
    * Element index of the first pixel of the cached row, or -1 before any row is loaded.
    */
   private int bandStart = -1;

   /**
    * One past the cached row's last element index, so a hit test is bandStart <= i < bandEnd.
    */
   private int bandEnd = -1;

   private boolean dirty = false;

   /**
    * When true, reads give zero or false. The blank-file constructor sets it to stand for an
    * all-zero image.
    */
   private boolean closed = false;

   private final int width;

   private final RenderFile image;

   private final DataSink file;

   private final String name;

   /**
    * The copy gets its own row array and row bounds but shares the file, the image and the name.
    * The dirty flag is not carried over.
    */
   FileBackedBuffer(final FileBackedBuffer buffer)
      {
      super(TYPE_BYTE, buffer.size);
      name = buffer.name;
      file = buffer.file;
      image = buffer.image;
      width = buffer.width;
      lineBytes = Arrays.copyOf(buffer.lineBytes, buffer.lineBytes.length);
      bandEnd = buffer.bandEnd;
      bandStart = buffer.bandStart;
      }

   protected FileBackedBuffer(final RenderFile image, final String name)
      {
      super(TYPE_BYTE, image.getWidth() * image.getHeight());
      this.name = name;
      this.image = image;
      // The RenderFile is acquired here and released in execute.
      image.acquire();
      width = image.getWidth();
      file = null;
      }

   public FileBackedBuffer(final DataSink file, final int width, final int height, final boolean blank, final String name)
      {
      super(TYPE_BYTE, width * height);
      this.name = name;
      image = null;
      this.file = file;
      this.width = width;
      this.closed = blank;
      }

   @Override
   public boolean readRows(final int x, final int y, final int w, final int h, final byte[] samples)
      {
      // A blank buffer reports no data.
      if (closed)
         return false;
      if (image != null)
         return image.readByteLines(x, y, w, h, samples);
      if (file != null)
         {
         try
            {
            // With one byte per pixel, the byte offset equals the element index; for width 100, x
            // 5 and y 2 this is 205. The read fills the whole samples array from there.
            file.seek(y * width + x);
            file.read(samples);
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
   public int getElem(final int bank, final int i)
      {
      if (closed)
         return 0;
      final int x;
      // A hit in the cached row needs no I/O. A miss loads the row that holds i.
      if (i >= bandStart && i < bandEnd)
         x = i - bandStart;
      else
         {
         loadLine(i, true);
         x = i % width;
         }
      // Masking returns the byte as 0 to 255 instead of a sign-extended value.
      return lineBytes[x] & 0xFF;
      }

   /**
    * y is an element index, not a row number; for width 100, y 250 gives row 2 and bandStart 200.
    */
   private void loadLine(final int y, final boolean readFromFile)
      {
      final int row = y / width;
      if (image != null && width != image.getWidth())
         throw new IllegalStateException("jiRenderFile has a different width to DataBufferByteFile");
      // The changed row is written back at its own offset before it is replaced, so edits are not
      // lost when moving to another row.
      if (dirty && lineBytes != null && bandStart >= 0)
         {
         try
            {
            file.seek(bandStart);
            file.writeBytes(lineBytes);
            dirty = false;
            }
         catch (IOException e)
            {
            throw new RuntimeException(e);
            }
         }
      if (lineBytes == null)
         lineBytes = FileUtils.allocateBuffer(width, 1, 1, name);

      // setElem passes false because it only writes into the row, so the earlier contents are not
      // fetched.
      if (readFromFile)
         {
         if (image != null)
            {
            if (!image.readByteLines(0, row, width, 1, lineBytes))
               throw new WrappedRuntimeException(new IOException("Unable to retrieve image data on line " + row));
            }
         else
            {
            try
               {
               file.seek(row * width);
               file.read(lineBytes);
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
   public void setElem(final int bank, final int i, final int val)
      {
      final int x;
      if (i >= bandStart && i < bandEnd)
         x = i - bandStart;
      else
         {
         loadLine(i, false);
         x = i % width;
         }
      lineBytes[x] = (byte)val;
      // Marks the row for write-back by loadLine or execute.
      dirty = true;
      }

   @Override
   public void execute()
      {
      // Ends this buffer's hold on the RenderFile and flushes the last changed row, if any, to the
      // sink.
      if (image != null)
         image.release();
      if (file != null && dirty && lineBytes != null)
         {
         try
            {
            file.seek(bandStart);
            file.writeBytes(lineBytes);
            dirty = false;
            }
         catch (IOException e)
            {
            throw new RuntimeException(e);
            }
         }
      }

   @Override
   public boolean isSequential()
      {
      return true;
      }
   }
