/*
 * Contract for reading a block of rows into a byte array.
 */
package app.render;

public interface RowReader
   {
   boolean readRows(final int x, final int y, final int w, final int h, final byte[] rowSamples);
   boolean isSequential();
   }
