package app.image;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The canvas a page is decoded into, held in memory. A mono page keeps one row of run lengths a
 * line (white first, each an unsigned short); a 4-bit page keeps two pixels a byte, an 8-bit page
 * one byte a pixel (grey, or an index into the colour map); a 24-bit page one ARGB int a pixel.
 * Rows written without a row number follow the rows written before them; bytes and pixels
 * written that way follow the bytes and pixels before them.
 */
public class PageCanvas implements ImageCanvas {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private final String name;
	private int width;
	private int height;
	private ColorMode mode;

	private short[][] runs;
	private byte[] bytes;
	private int[] pixels;
	private int[] colorMap;

	/** Next row written by writeShorts, next byte by putBytes, next pixel by putPixels. */
	private int nextRow;
	private int nextByte;
	private int nextPixel;
	/** Row read by decodeRow and decodeRegion. */
	private int readRow;
	private int xOffset;

	private boolean dirty;
	private boolean complete;
	private boolean readOnly;
	private boolean visible = true;
	private boolean smoothing;
	private int layer;
	private int alpha = 255;
	private int styleIndex = -1;
	private Color foreground = Color.black;
	private long timestamp = System.currentTimeMillis();
	private boolean selection;

	/**
	 * A canvas of width x height pixels in the given mode, all white.
	 */
	public PageCanvas(String name, int width, int height, ColorMode mode) {
		this.name = name;
		this.width = Math.max(width, 0);
		this.height = Math.max(height, 0);
		allocate(mode);
	}

	private void allocate(ColorMode mode) {
		this.mode = mode;
		runs = null;
		bytes = null;
		pixels = null;
		nextRow = nextByte = nextPixel = 0;
		switch (mode) {
			case C_MONO:
				runs = new short[height][];
				break;
			case C_4BIT:
				bytes = new byte[(width + 1) / 2 * height];
				Arrays.fill(bytes, (byte) 0xFF);
				break;
			case C_8BIT:
				bytes = new byte[width * height];
				Arrays.fill(bytes, (byte) 0xFF);
				break;
			case C_24BIT:
				pixels = new int[width * height];
				Arrays.fill(pixels, WHITE);
				break;
			default:
				break;
		}
		dirty = true;
		complete = false;
	}

	// ---- size, mode and state

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/** Sets the canvas size; the content is cleared. */
	@Override
	public void resize(int width, int height) {
		this.width = Math.max(width, 0);
		this.height = Math.max(height, 0);
		allocate(mode);
	}

	/** Sets the canvas size, as resize does. */
	@Override
	public void moveTo(int width, int height) {
		resize(width, height);
	}

	/** Switches to mode; the content is cleared when the mode changes. */
	@Override
	public void save(ColorMode mode, boolean flush) {
		if (mode != this.mode)
			allocate(mode);
	}

	/** Switches to mode; with overwrite set the content is cleared even when the mode stays. */
	@Override
	public void saveAs(ColorMode mode, boolean overwrite, boolean flush) {
		if (overwrite || mode != this.mode)
			allocate(mode);
	}

	/** Switches to mode, as save does. */
	@Override
	public void restore(ColorMode mode, boolean flush) {
		save(mode, flush);
	}

	@Override
	public ColorMode getMetadata() {
		return mode;
	}

	@Override
	public int getDepth() {
		switch (mode) {
			case C_MONO: return 1;
			case C_4BIT: return 4;
			case C_8BIT: return 8;
			case C_24BIT: return 24;
			default: return 0;
		}
	}

	/** Takes values as the ARGB colour map of a 4-bit or 8-bit page. */
	@Override
	public void apply(int[] values, ImageResult result) {
		colorMap = values;
	}

	/** The colour map, or null for a grey or bilevel page. */
	@Override
	public int[] getIndexes() {
		return colorMap;
	}

	@Override
	public byte[] getRawBytes() {
		return bytes;
	}

	@Override
	public boolean isByteBacked() {
		return bytes != null;
	}

	/** This canvas takes int runs only through putRunsInt; decoders write it with short runs. */
	@Override
	public boolean hasAlpha() {
		return false;
	}

	@Override
	public boolean isTiled() {
		return false;
	}

	@Override
	public void setXOffset(int x) {
		xOffset = x;
	}

	@Override
	public boolean isTransparent() {
		return false;
	}

	@Override
	public boolean isScaled() {
		return false;
	}

	/** Marks the content complete when force is set. */
	@Override
	public void refresh(boolean force) {
		if (force)
			complete = true;
		timestamp = System.currentTimeMillis();
	}

	@Override
	public void invalidate() {
		dirty = true;
		timestamp = System.currentTimeMillis();
	}

	@Override
	public boolean isLoaded() {
		return complete;
	}

	@Override
	public boolean isComplete() {
		return complete;
	}

	@Override
	public boolean isPending() {
		return !complete;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setModified(boolean modified) {
		dirty = modified;
	}

	@Override
	public void reset() {
		allocate(mode);
	}

	@Override
	public void close() {
		runs = null;
		bytes = null;
		pixels = null;
	}

	@Override
	public ImageBuffer copy() {
		PageCanvas c = new PageCanvas(name, width, height, mode);
		if (runs != null)
			for (int y = 0; y < height; y++)
				c.runs[y] = runs[y] == null ? null : runs[y].clone();
		if (bytes != null)
			System.arraycopy(bytes, 0, c.bytes, 0, bytes.length);
		if (pixels != null)
			System.arraycopy(pixels, 0, c.pixels, 0, pixels.length);
		c.colorMap = colorMap;
		c.complete = complete;
		return c;
	}

	@Override
	public long getByteSize() {
		if (pixels != null)
			return pixels.length * 4L;
		if (bytes != null)
			return bytes.length;
		long n = 0;
		if (runs != null)
			for (short[] r : runs)
				n += r == null ? 0 : r.length * 2L;
		return n;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean isReversed() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public int getFrameCount() {
		return 1;
	}

	/** The run rows of a mono page (null entries are white rows), or null for other modes. */
	@Override
	public List<short[]> getTiles() {
		return runs == null ? null : new ArrayList<short[]>(Arrays.asList(runs));
	}

	/** Null: a page canvas is never one uniform colour. */
	@Override
	public Color getBackground() {
		return null;
	}

	@Override
	public int getLength() {
		return width * height;
	}

	@Override
	public boolean isLocked() {
		return readOnly;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void setSmoothing(boolean smoothing) {
		this.smoothing = smoothing;
	}

	@Override
	public void setLayer(int layer) {
		this.layer = layer;
	}

	/** The style index setAutoForeground set, -1 when none. */
	@Override
	public int getSelectedIndex() {
		return styleIndex;
	}

	@Override
	public void setForeground(Color color) {
		foreground = color;
	}

	@Override
	public Color getForeground() {
		return foreground;
	}

	@Override
	public void setAutoForeground(int styleIndex) {
		this.styleIndex = styleIndex;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/** Plain painting; this canvas has no other paint mode. */
	@Override
	public int getPaintMode() {
		return 0;
	}

	@Override
	public boolean hasSelection() {
		return selection;
	}

	@Override
	public void clearSelection() {
		selection = false;
	}

	@Override
	public void applySelection(ImageResult result, boolean clear) {
		selection = !clear;
	}

	@Override
	public void applyStroke(ImageResult result, boolean clear) {
		dirty = true;
	}

	@Override
	public void resetTransform() {
		xOffset = 0;
	}

	/** Turns the page by a multiple of 90 degrees clockwise. */
	@Override
	public void rotate(int angle) {
		int turns = ((angle / 90) % 4 + 4) % 4;
		for (int t = 0; t < turns; t++)
			rotateRight();
	}

	private void rotateRight() {
		int w = width, h = height;
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++)
			rowArgb(y, argb, y * w, 0, w);
		ColorMode m = mode;
		int[] map = colorMap;
		width = h;
		height = w;
		allocate(m);
		colorMap = map;
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				row[x] = argb[(h - 1 - x) * w + y];
			setRowArgb(y, row, 0, 0, width);
		}
	}

	// ---- writing

	@Override
	public void writeShorts(short[] shorts, int count) {
		if (nextRow < height)
			writeShortRow(nextRow++, shorts, count);
	}

	/**
	 * Writes a row of count runs (white first) at row y, from the x offset. On a mono page whose
	 * colour map paints index 0 darker than index 1, the first run is black.
	 */
	@Override
	public void writeShortRow(int y, short[] shorts, int count) {
		if (y < 0 || y >= height)
			return;
		if (count < 0)
			count = shorts.length;
		if (mode == ColorMode.C_MONO && colorMap != null && colorMap.length >= 2
				&& grey(colorMap[0]) < grey(colorMap[1])) {
			short[] swapped = new short[count + 1];
			System.arraycopy(shorts, 0, swapped, 1, Math.min(count, shorts.length));
			shorts = swapped;
			count = swapped.length;
		}
		if (runs != null && xOffset == 0) {
			runs[y] = Arrays.copyOf(shorts, count);
		} else {
			int[] row = new int[width];
			rowArgb(y, row, 0, 0, width);
			paintRuns(row, shorts, count, xOffset);
			setRowArgb(y, row, 0, 0, width);
		}
		dirty = true;
	}

	@Override
	public void putRunsInt(int[] runs, int count, int y, boolean inverted, boolean flush) {
		writeShortRow(y, toShorts(runs, count, inverted), -1);
	}

	/** Int runs as unsigned short runs; a run over 65535 is split with empty runs between. */
	private static short[] toShorts(int[] runs, int count, boolean inverted) {
		short[] out = new short[count * 2 + 1];
		int n = 0;
		if (inverted)
			out[n++] = 0;
		for (int i = 0; i < count; i++) {
			int r = runs[i];
			while (r > 65535) {
				out[n++] = (short) 65535;
				out[n++] = 0;
				r -= 65535;
			}
			out[n++] = (short) r;
		}
		return Arrays.copyOf(out, n);
	}

	/**
	 * Merges count runs (white first) with row y: a pixel is black when it is black in either;
	 * returns the merged row's runs.
	 */
	@Override
	public short[] readShorts(short[] buffer, int count, int y) {
		int[] row = new int[width];
		rowArgb(y, row, 0, 0, width);
		paintRuns(row, buffer, count, xOffset);
		return argbToRuns(row);
	}

	/** Appends count ARGB pixels after the pixels written before. */
	@Override
	public void putPixels(int[] pixels, int count, int firstRow, int lastRow, boolean flush) {
		int n = Math.min(count, width * height - nextPixel);
		for (int i = 0; i < n; i++) {
			int p = nextPixel + i;
			setPixel(p % width, p / width, pixels[i]);
		}
		nextPixel += Math.max(n, 0);
		dirty = true;
	}

	/** Appends count bytes (samples of the canvas layout) after the bytes written before. */
	@Override
	public void putBytes(byte[] data, int count, int firstRow, int lastRow, boolean flush) {
		if (bytes != null) {
			int n = Math.max(0, Math.min(count, bytes.length - nextByte));
			System.arraycopy(data, 0, bytes, nextByte, n);
			nextByte += n;
		} else {
			int n = Math.min(count, width * height - nextPixel);
			for (int i = 0; i < n; i++) {
				int p = nextPixel + i;
				setPixel(p % width, p / width, sampleArgb(data[i] & 0xFF));
			}
			nextPixel += Math.max(n, 0);
		}
		dirty = true;
	}

	/** Writes count ARGB pixels from pixels[offset] to row y, from the x offset. */
	@Override
	public void writePixels(int[] pixels, int y, int offset, int count, boolean flush) {
		if (y < 0 || y >= height)
			return;
		if (runs != null) {
			int[] row = new int[width];
			rowArgb(y, row, 0, 0, width);
			System.arraycopy(pixels, offset, row, xOffset, Math.min(count, width - xOffset));
			setRowArgb(y, row, 0, 0, width);
		} else {
			for (int i = 0; i < count && xOffset + i < width; i++)
				setPixel(xOffset + i, y, pixels[offset + i]);
		}
		dirty = true;
	}

	/** Writes a block of w x h samples (stride bytes a row) at (x, y). */
	@Override
	public void writeBlock(byte[] data, int x, int y, int w, int h, boolean flush, int stride) {
		for (int j = 0; j < h; j++) {
			int[] row = new int[w];
			for (int i = 0; i < w; i++)
				row[i] = sampleArgb(data[j * stride + i] & 0xFF);
			int save = xOffset;
			xOffset = x;
			writePixels(row, y + j, 0, w, flush);
			xOffset = save;
		}
	}

	/** Writes count samples from data[offset] to row y. */
	@Override
	public void putRow(byte[] data, int y, int offset, int count, boolean flush) {
		writeBlock(Arrays.copyOfRange(data, offset, offset + count), 0, y, count, 1, flush, count);
	}

	// ---- reading, as RunLengthImage: the write methods of ImageBuffer copy a row out

	@Override
	public void seekRow(int y) {
		readRow = y;
	}

	@Override
	public boolean decodeRow(int[] dest, int w) {
		return decodeRegion(dest, 0, 0, w);
	}

	/** The ARGB values of pixels x to x + w of the row sought, into dest from destOffset. */
	@Override
	public boolean decodeRegion(int[] dest, int destOffset, int x, int w) {
		if (readRow < 0 || readRow >= height)
			return false;
		rowArgb(readRow, dest, destOffset, x, Math.min(w, width - x));
		return true;
	}

	/** Row y as bytes: packed bits (1 is black) for mono, samples otherwise; padded to 4 bytes. */
	@Override
	public byte[] readBytes(int y, boolean pad) {
		byte[] out;
		if (runs != null) {
			out = new byte[(width + 7) / 8];
			int[] row = new int[width];
			rowArgb(y, row, 0, 0, width);
			for (int x = 0; x < width; x++)
				if (row[x] == BLACK)
					out[x >> 3] |= (byte) (0x80 >> (x & 7));
		} else if (bytes != null) {
			int rb = rowBytes();
			out = Arrays.copyOfRange(bytes, y * rb, y * rb + rb);
		} else {
			out = new byte[width * 3];
			for (int x = 0; x < width; x++) {
				int p = pixels[y * width + x];
				out[x * 3] = (byte) (p >> 16);
				out[x * 3 + 1] = (byte) (p >> 8);
				out[x * 3 + 2] = (byte) p;
			}
		}
		if (pad && out.length % 4 != 0)
			out = Arrays.copyOf(out, out.length + 4 - out.length % 4);
		return out;
	}

	/** Copies the samples of row y (see writeRegion) into data from offset. */
	@Override
	public void writeBytes(int y, byte[] data, int offset) {
		writeRegion(y, data, 0, offset);
	}

	@Override
	public void writeRow(int y, byte[] data) {
		writeRegion(y, data, 0, 0);
	}

	/**
	 * Copies row y from pixel xOffset into data from destOffset, one byte a pixel: 1 for black
	 * and 0 for white on a mono page, the sample on a 4-bit or 8-bit page, the grey level on a
	 * 24-bit page.
	 */
	@Override
	public void writeRegion(int y, byte[] data, int xOffset, int destOffset) {
		int n = Math.max(0, Math.min(width - xOffset, data.length - destOffset));
		if (bytes != null && mode == ColorMode.C_8BIT) {
			System.arraycopy(bytes, y * width + xOffset, data, destOffset, n);
			return;
		}
		int[] row = new int[n];
		rowArgb(y, row, 0, xOffset, n);
		for (int i = 0; i < n; i++) {
			int v;
			if (runs != null)
				v = row[i] == BLACK ? 1 : 0;
			else if (bytes != null)
				v = argbSample(row[i]);
			else
				v = grey(row[i]);
			data[destOffset + i] = (byte) v;
		}
	}

	/** Copies the w x h samples at (srcX, srcY) into pixels, w a row. */
	@Override
	public void drawInto(ImageBuffer dst, int dstX, int dstY, byte[] pixels, int srcX, int srcY, int w, int h) {
		int[] row = new int[w];
		for (int j = 0; j < h; j++) {
			rowArgb(srcY + j, row, 0, srcX, w);
			for (int i = 0; i < w; i++)
				pixels[j * w + i] = (byte) grey(row[i]);
		}
	}

	/**
	 * Sets a bit (highest first) in intImageArray[arrayIndex] for each dark pixel of row y from
	 * startX to endX, after clearing maxRuns ints from offset.
	 */
	@Override
	public boolean drawIndexedInto(ImageBuffer image, int y, int arrayIndex, int[][] intImageArray, int offset,
			int maxRuns, int startX, int endX) {
		if (y < 0 || y >= height || arrayIndex >= intImageArray.length)
			return false;
		int[] bits = intImageArray[arrayIndex];
		Arrays.fill(bits, offset, Math.min(bits.length, offset + maxRuns), 0);
		int[] row = new int[width];
		rowArgb(y, row, 0, 0, width);
		for (int x = Math.max(startX, 0); x < Math.min(endX, width); x++)
			if (grey(row[x]) < 128)
				bits[offset + x / 32] |= 1 << (31 - x % 32);
		return true;
	}

	/** The page as an RGB image (a mono page black on white). */
	public java.awt.image.BufferedImage toImage() {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(width, 1), Math.max(height, 1),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			rowArgb(y, row, 0, 0, width);
			image.setRGB(0, y, width, 1, row, 0, width);
		}
		return image;
	}

	// ---- pixel helpers

	private int rowBytes() {
		return mode == ColorMode.C_4BIT ? (width + 1) / 2 : width;
	}

	private static int grey(int argb) {
		return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
	}

	/** ARGB of a 4-bit or 8-bit sample: through the colour map, else as a grey level. */
	private int sampleArgb(int v) {
		if (colorMap != null && v < colorMap.length)
			return colorMap[v] | 0xFF000000;
		if (mode == ColorMode.C_4BIT)
			v = v * 17;
		return 0xFF000000 | v << 16 | v << 8 | v;
	}

	/** The sample nearest to an ARGB value: its colour map entry, else its grey level. */
	private int argbSample(int argb) {
		if (colorMap != null) {
			int best = 0;
			long bestD = Long.MAX_VALUE;
			for (int i = 0; i < colorMap.length; i++) {
				int c = colorMap[i];
				long dr = ((c >> 16) & 0xFF) - ((argb >> 16) & 0xFF);
				long dg = ((c >> 8) & 0xFF) - ((argb >> 8) & 0xFF);
				long db = (c & 0xFF) - (argb & 0xFF);
				long d = dr * dr + dg * dg + db * db;
				if (d < bestD) {
					bestD = d;
					best = i;
				}
			}
			return best;
		}
		int g = grey(argb);
		return mode == ColorMode.C_4BIT ? g / 17 : g;
	}

	private void setPixel(int x, int y, int argb) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return;
		if (pixels != null) {
			pixels[y * width + x] = argb;
		} else if (bytes != null) {
			int v = argbSample(argb);
			if (mode == ColorMode.C_4BIT) {
				int i = y * rowBytes() + x / 2;
				bytes[i] = (x & 1) == 0 ? (byte) ((bytes[i] & 0x0F) | v << 4) : (byte) ((bytes[i] & 0xF0) | v);
			} else {
				bytes[y * width + x] = (byte) v;
			}
		} else if (runs != null) {
			int[] row = new int[width];
			rowArgb(y, row, 0, 0, width);
			row[x] = argb;
			setRowArgb(y, row, 0, 0, width);
		}
	}

	/** ARGB of w pixels of row y from x, into dest from destOffset. */
	private void rowArgb(int y, int[] dest, int destOffset, int x, int w) {
		if (y < 0 || y >= height) {
			Arrays.fill(dest, destOffset, destOffset + w, WHITE);
			return;
		}
		if (pixels != null) {
			System.arraycopy(pixels, y * width + x, dest, destOffset, w);
		} else if (bytes != null) {
			for (int i = 0; i < w; i++) {
				int px = x + i, v;
				if (mode == ColorMode.C_4BIT) {
					int b = bytes[y * rowBytes() + px / 2] & 0xFF;
					v = (px & 1) == 0 ? b >> 4 : b & 0x0F;
				} else {
					v = bytes[y * width + px] & 0xFF;
				}
				dest[destOffset + i] = sampleArgb(v);
			}
		} else if (runs != null) {
			int[] full = new int[width];
			Arrays.fill(full, WHITE);
			short[] r = runs[y];
			if (r != null)
				paintRuns(full, r, r.length, 0);
			System.arraycopy(full, x, dest, destOffset, w);
		} else {
			Arrays.fill(dest, destOffset, destOffset + w, WHITE);
		}
	}

	private void setRowArgb(int y, int[] row, int srcOffset, int x, int w) {
		if (runs != null) {
			runs[y] = argbToRuns(row);
		} else {
			for (int i = 0; i < w; i++)
				setPixel(x + i, y, row[srcOffset + i]);
		}
	}

	/** Paints the black runs of count white-first runs into row from x0; white leaves it as it is. */
	private static void paintRuns(int[] row, short[] runs, int count, int x0) {
		int n = count < 0 ? runs.length : Math.min(count, runs.length);
		int x = x0;
		boolean black = false;
		for (int i = 0; i < n && x < row.length; i++) {
			int len = runs[i] & 0xFFFF;
			if (black)
				Arrays.fill(row, Math.max(x, 0), Math.min(x + len, row.length), BLACK);
			x += len;
			black = !black;
		}
	}

	/** White-first runs of a row: dark pixels are black. */
	private static short[] argbToRuns(int[] row) {
		short[] out = new short[row.length * 2 + 2];
		int n = 0, x = 0;
		boolean black = false;
		while (x < row.length) {
			int start = x;
			while (x < row.length && (grey(row[x]) < 128) == black)
				x++;
			int len = x - start;
			while (len > 65535) {
				out[n++] = (short) 65535;
				out[n++] = 0;
				len -= 65535;
			}
			out[n++] = (short) len;
			black = !black;
		}
		return Arrays.copyOf(out, n);
	}
}
