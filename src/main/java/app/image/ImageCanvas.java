package app.image;

import java.awt.Color;

public interface ImageCanvas extends ImageBuffer {

  void invalidate();
  void resize(int width, int height) throws Exception;
  void setSmoothing(boolean smoothing);
  void setLayer(int layer);
  int getSelectedIndex();
  void setForeground(Color color);
  boolean isLocked();
  int getLength();
  @Override
  byte[] getRawBytes();
  @Override
  int[] getIndexes();
  void apply(int[] values, ImageResult result);
  void setAlpha(int alpha);
  Color getForeground();
  @Override
  int getWidth();
  @Override
  int getHeight();
  @Override
  boolean isLoaded();
  @Override
  boolean hasAlpha();
  /**
   * restore, refresh, saveAs and save can throw a checked exception and must be called inside a
   * handler.
   */
  void restore(ColorMode mode, boolean flush) throws Exception;
  void refresh(boolean force) throws Exception;
  void setAutoForeground(int styleIndex);

  void clearSelection();
  void resetTransform();
  void setReadOnly(boolean readOnly);
  void moveTo(int dx, int dy);
  void applySelection(ImageResult result, boolean clear);
  void applyStroke(ImageResult result, boolean clear);
  void rotate(int angle) throws Exception;
  void saveAs(ColorMode mode, boolean overwrite, boolean flush) throws Exception;
  void save(ColorMode mode, boolean flush) throws Exception;
  /**
   * The write and put methods below all declare Exception, so a failed write reaches the caller
   * instead of being dropped.
   */
  void writeShorts(short[] shorts, int count) throws Exception;
  void writeShortRow(int y, short[] shorts, int count) throws Exception;
  void writePixels(int[] pixels, int y, int offset, int count, boolean flush) throws Exception;
  void writeBlock(byte[] data, int x, int y, int width, int height, boolean flush, int stride) throws Exception;
  void putBytes(byte[] data, int count, int firstRow, int lastRow, boolean flush) throws Exception;
  void putPixels(int[] pixels, int count, int firstRow, int lastRow, boolean flush) throws Exception;
  void putRow(byte[] data, int y, int offset, int count, boolean flush) throws Exception;
  /**
   * Takes a caller-supplied buffer and also returns a short array.
   */
  short[] readShorts(short[] buffer, int count, int y) throws Exception;
  boolean isPending();
  boolean hasSelection();
  int getPaintMode();
  @Override
  void reset();
  @Override
  boolean isDirty();
  @Override
  boolean isComplete();
  @Override
  int getFrameCount();
  @Override
  String getName();
  @Override
  ColorMode getMetadata();

  /** True when the canvas keeps its samples in the byte array getRawBytes returns, one row after another. */
  boolean isByteBacked();
  /** True when the canvas holds a part of the page, placed by the x offset. */
  boolean isTiled();
  void setXOffset(int x);
  /** True when rows written are merged with what the canvas already holds, through readShorts. */
  boolean isTransparent();
  boolean isScaled();
  /** Writes a row of int runs at row y; with inverted set the first run is black. */
  void putRunsInt(int[] runs, int count, int y, boolean inverted, boolean flush) throws Exception;
  void setVisible(boolean visible);
}
