package app.image;

/**
 * Holds lineCount lines of lineLength int pixels in memory: the int twin of RamLineBytes, used for
 * true-colour pages while they are rotated and drawn. Rows are read whole or as a range and written
 * a row or a block at a time.
 */
public class CacheImage {

	private final int lineCount;
	private final int lineLength;
	private final int mode;
	private final String bufferName;
	private final boolean direct;
	private final int[] pixels;

	private int offsetX;
	private int offsetY;
	private int tileX;
	private int tileY;
	private int storedWidth;
	private int storedHeight;

	/**
	 * @param lineCount   number of lines
	 * @param lineLength  pixels in each line
	 * @param mode        the pixel mode, carried over to rotated copies
	 * @param bufferName  name for logging
	 * @param thumbnail   whether the image is a thumbnail (not used by this in-memory form)
	 * @param direct      whether the pixels are drawn directly, carried over to rotated copies
	 * @param allowScaled whether the image may be drawn scaled (not used by this in-memory form)
	 */
	public CacheImage(int lineCount, int lineLength, int mode, String bufferName, boolean thumbnail, boolean direct,
			boolean allowScaled) {
		this.lineCount = lineCount;
		this.lineLength = lineLength;
		this.mode = mode;
		this.bufferName = bufferName;
		this.direct = direct;
		this.pixels = new int[Math.max(lineCount, 0) * Math.max(lineLength, 0)];
	}

	/** The number of pixels in each line. */
	public int getWidth() {
		return lineLength;
	}

	/** The number of lines. */
	public int getHeight() {
		return lineCount;
	}

	public int getImageWidth() {
		return lineLength;
	}

	public int getImageHeight() {
		return lineCount;
	}

	/** The width the image is kept at for drawing; the line length unless setTransform gave one. */
	public int getStoredWidth() {
		return storedWidth > 0 ? storedWidth : lineLength;
	}

	/** The height the image is kept at for drawing; the line count unless setTransform gave one. */
	public int getStoredHeight() {
		return storedHeight > 0 ? storedHeight : lineCount;
	}

	public int getDisplayWidth() {
		return getStoredWidth();
	}

	public int getDisplayHeight() {
		return getStoredHeight();
	}

	public int getMode() {
		return mode;
	}

	public boolean isDirect() {
		return direct;
	}

	/** The pixels are held in memory, never in a file. */
	public boolean isFileBacked() {
		return false;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	/**
	 * Sets where the image sits on the page and in its tile, and the size it is kept at (0 keeps
	 * the line length or count).
	 */
	public void setTransform(int offsetX, int offsetY, int tileX, int tileY, int storedWidth, int storedHeight) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.tileX = tileX;
		this.tileY = tileY;
		this.storedWidth = storedWidth;
		this.storedHeight = storedHeight;
	}

	/** Pixels first to last (both included) of line y. */
	public int[] readInts(int y, int first, int last) {
		int[] out = new int[last - first + 1];
		System.arraycopy(pixels, y * lineLength + first, out, 0, out.length);
		return out;
	}

	/** A copy of line y. */
	public int[] readRow(int y) {
		return readInts(y, 0, lineLength - 1);
	}

	/** Writes line y from row, as many pixels as both hold. */
	public void writeRow(int y, int[] row) {
		System.arraycopy(row, 0, pixels, y * lineLength, Math.min(row.length, lineLength));
	}

	/** Writes rows lines of width pixels from data, starting at line startRow. */
	public void writeBlock(int startRow, int[] data, int width, int rows) {
		int w = Math.min(width, lineLength);
		for (int r = 0; r < rows && startRow + r < lineCount; r++)
			System.arraycopy(data, r * width, pixels, (startRow + r) * lineLength, w);
	}

	@Override
	public String toString() {
		return "CacheImage " + bufferName + " " + lineLength + "x" + lineCount;
	}
}
