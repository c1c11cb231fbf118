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
  void writeShorts(short[] shorts, int offset) throws Exception;
  void writeShortRow(int y, short[] shorts, int offset) throws Exception;
  void writePixels(int[] pixels, int y, int offset, int count, boolean flush) throws Exception;
  void writeBlock(byte[] data, int x, int y, int width, int height, boolean flush, int stride) throws Exception;
  void putBytes(byte[] data, int y, int offset, int count, boolean flush) throws Exception;
  void putPixels(int[] pixels, int y, int count, boolean flush, boolean last) throws Exception;
  void putRow(byte[] data, int y, int offset, int count, boolean flush) throws Exception;
  /**
   * Takes a caller-supplied buffer and also returns a short array.
   */
  short[] readShorts(short[] buffer, int y, int count) throws Exception;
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
}
