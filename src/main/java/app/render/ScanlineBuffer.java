/*
 * A DataBuffer that caches one image row of bytesPerSample bytes per element and leaves loading
 * and storing rows to subclasses. Element index i is pixel i % width of row i / width. A getElem
 * miss loads the row with reading, a setElem miss loads it without. Samples are packed big-endian
 * in 1, 3 or 4 bytes per element, so an element of 3 bytes 12 34 56 reads as 0x123456.
 */
package app.render;

import java.awt.image.DataBuffer;

public abstract class ScanlineBuffer extends DataBuffer
   {
   /**
    * Set up by the subclass's loadLine on the first miss; its length is width * bytesPerSample.
    */
   protected byte[] samples;

   /**
    * bandStart and bandEnd bound the cached row in element indices; -1 means none is loaded.
    */
   protected int bandStart = -1;

   protected int bandEnd = -1;

   protected final int width;

   protected final int height;

   /**
    * Set by setElem; subclasses decide whether and where to write the row back.
    */
   protected boolean dirty = false;

   protected boolean blank = false;

   protected final int bytesPerSample;

   public ScanlineBuffer(final int dataType, final int width, final int height, final int bytesPerSample)
      {
      super(dataType, width * height);

      this.width = width;
      this.height = height;
      this.bytesPerSample = bytesPerSample;

      // Only 1, 3 and 4 bytes per element are decoded by getElem and setElem.
      if (bytesPerSample != 1 && bytesPerSample != 3 && bytesPerSample != 4)
         throw new IllegalStateException("Invalid bytesPerSample setting " + bytesPerSample);
      }

   /**
    * y is an element index; subclasses must set samples, bandStart and bandEnd for the row that
    * holds it.
    */
   protected abstract void loadLine(final int y, final boolean readFromFile);

   @Override
   public int getElem(final int bank, final int i)
      {
      if (blank)
         return 0;

      final int x;
      // For width 100 and i 250, a miss loads row 2 (bandStart 200) and the column is 50.
      if (i >= bandStart && i < bandEnd)
         x = i - bandStart;
      else
         {
         loadLine(i, true);
         x = i % width;
         }
      int result = 0, j = x * bytesPerSample;
      // A fourth byte fills the top eight bits, as alpha would in ARGB.
      if (bytesPerSample == 4)
         result += (samples[j++] & 0xff) << 24;
      if (bytesPerSample >= 3)
         {
         result += (samples[j++] & 0xff) << 16;
         result += (samples[j++] & 0xff) << 8;
         }
      result += samples[j] & 0xff; // always have a least significant byte
      return result;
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
      int index = x * bytesPerSample;
      // Stores the value back in the same big-endian layout getElem reads.
      if (bytesPerSample == 4)
         samples[index++] = (byte)(val >> 24);
      if (bytesPerSample >= 3)
         {
         samples[index++] = (byte)((val >> 16) & 0xFF);
         samples[index++] = (byte)((val >> 8) & 0xFF);
         }
      samples[index] = (byte)(val & 0xFF);
      dirty = true;
      }
   }
