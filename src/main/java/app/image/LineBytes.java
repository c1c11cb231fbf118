package app.image;

/**
 * Rows of bytes kept for a page, in memory or in a cache file, that can be stored, read back,
 * transformed and disposed of.
 */
public interface LineBytes {

	void setEnabled(boolean status);

	void storeLines(int index, byte[] line, int lineLength, int count) throws Exception;

	byte[] readLine(int index) throws Exception;

	byte[] readAllBytes();

	void setTransform(int rotation, int flip, double scale);

	void dispose(int type);
}
