/*
 * Accepts a run of length bytes from an array, starting at offset.
 */
package app.io;

import java.io.IOException;

public interface ByteSink {
	void write(byte[] data, int offset, int length) throws IOException;
}
