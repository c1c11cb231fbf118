package app.render;

/**
 * A rendered page image kept in a file, read back a block of lines at a time by the file-backed
 * data buffers. Each buffer acquires it while in use and releases it when done.
 */
public interface RenderFile {

	int getWidth();

	int getHeight();

	void acquire();

	void release();

	/** Reads the w x h samples at (x, y) as bytes; false when they cannot be read. */
	boolean readByteLines(int x, int y, int w, int h, byte[] samples);

	/** Reads the w x h pixels at (x, y) as ints; false when they cannot be read. */
	boolean readIntLines(int x, int y, int w, int h, int[] samples);
}
