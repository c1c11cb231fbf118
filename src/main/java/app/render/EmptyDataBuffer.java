/*
 * A DataBuffer of the given type and size with no storage behind it: every element reads as zero,
 * and any write throws UnsupportedOperationException.
 */
package app.render;

import java.awt.image.DataBuffer;

public class EmptyDataBuffer extends DataBuffer
   {
   public EmptyDataBuffer(final int dataType, final int size)
      {
      super(dataType, size);
      }

   @Override
   public int getElem(final int bank, final int i)
      {
      return 0;
      }

   @Override
   public void setElem(final int bank, final int i, final int val)
      {
      throw new UnsupportedOperationException();
      }
   }
