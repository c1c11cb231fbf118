/*
 * Contract for reading a block of rows into an int array.
 */
package app.render;

public interface IntRowReader
   {
   boolean readIntRows(final int x, final int y, final int w, final int h, final int[] rowSamples);
   boolean isSequential();
   }
