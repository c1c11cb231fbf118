package app.image;

import valritor.logging.jiLogManager;

/**
 * Allocates the pixel array of a band image: as wide as the source and as many rows as fit in the
 * memory limit (at least one, at most the source height).
 */
public final class BandAllocator {

	private BandAllocator() {
	}

	/**
	 * Rows of w pixels at bytesPerPixel bytes that fit in memoryLimit; all h rows when the limit
	 * is 0 or less.
	 */
	private static int bandRows(long memoryLimit, int w, int h, long bytesPerPixel) {
		if (memoryLimit <= 0 || w <= 0)
			return Math.max(h, 1);
		long rows = memoryLimit / Math.max(1L, w * bytesPerPixel);
		return (int) Math.max(1L, Math.min(rows, Math.min((long) h, Integer.MAX_VALUE / Math.max(w, 1))));
	}

	/**
	 * Returns a byte array of w times the band's rows, one byte a sample.
	 */
	public static byte[] allocateBytes(long memoryLimit, int w, int h, long bytesPerPixel, String logName) {
		int rows = bandRows(memoryLimit, w, h, bytesPerPixel);
		if (rows < h)
			jiLogManager.logText(logName, "Band of " + rows + " rows of " + h + " for width " + w);
		return new byte[w * rows];
	}

	/**
	 * Returns an int array of w times the band's rows, one int a pixel.
	 */
	public static int[] allocateInts(long memoryLimit, int w, int h, long bytesPerPixel) {
		return new int[w * bandRows(memoryLimit, w, h, bytesPerPixel)];
	}
}
