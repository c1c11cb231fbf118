/*
 * Declares the contract for an image held as rows of samples: size, depth and alpha queries,
 * decoding rows or regions into int arrays, writing rows or regions from byte arrays, a modified
 * flag set through setModified and read through isDirty, and drawing into another buffer.
 */
package app.image;

import java.awt.Color;
import java.util.List;

public interface ImageBuffer {

	boolean hasAlpha();

	ColorMode getMetadata();

	int getDepth();

	int getWidth();

	int getHeight();

	boolean isLoaded();

	void reset();

	void close() throws Exception;

	boolean isDirty();

	void setModified(boolean modified);

	ImageBuffer copy() throws Exception;

	long getByteSize();

	String getName();

	byte[] getRawBytes();

	void seekRow(int y) throws Exception;

	boolean decodeRow(int[] dest, int y) throws Exception;

	boolean decodeRegion(int[] dest, int x, int y, int count) throws Exception;

	int[] getIndexes();

	byte[] readBytes(int y, boolean grayscale);

	void writeBytes(int y, byte[] data, int offset) throws Exception;

	void writeRow(int y, byte[] data) throws Exception;

	void writeRegion(int y, byte[] data, int xOffset, int count) throws Exception;

	boolean isComplete();

	/**
	 * Both draw methods take a source rectangle given by srcX, srcY, w and h and a destination
	 * point in dst; the indexed one takes its samples from indexMap instead of bytes and reports a
	 * boolean result.
	 */
	void drawInto(ImageBuffer dst, int dstX, int dstY, byte[] pixels, int srcX, int srcY, int w, int h);

	boolean drawIndexedInto(ImageBuffer dst, int dstX, int dstY, int[][] indexMap, int srcX, int srcY, int w, int h);

	long getTimestamp();

	boolean isReversed();

	boolean isReadOnly();

	int getFrameCount();

	List<short[]> getTiles();

	Color getBackground();
}
