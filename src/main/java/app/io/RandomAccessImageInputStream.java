/*
 * Adapts a BinaryReader to the ImageIO ImageInputStream API. It forwards reads and seeks and keeps
 * the streamPos and bitOffset fields of ImageInputStreamImpl in step.
 */
package app.io;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

public class RandomAccessImageInputStream extends ImageInputStreamImpl {
	private BinaryReader source;

	public RandomAccessImageInputStream(BinaryReader raf) {
		if (raf == null)
			throw new IllegalArgumentException("raf cannot be null");
		this.source = raf;
	}

	@Override
	public int read() throws IOException {
		checkClosed();
		// A byte read starts on a byte boundary, so any pending bit offset is cleared; the
		// position moves only when a byte came back.
		bitOffset = 0;
		int val = source.read();
		if (val != -1)
			++streamPos;
		return val;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkClosed();
		bitOffset = 0;
		int nbytes = source.read(b, off, len);
		if (nbytes != -1)
			streamPos += nbytes;
		return nbytes;
	}

	@Override
	public long length() {
		try {
			checkClosed();
			return source.position();
		} catch (IOException e) {
			// -1 is the ImageInputStream value for an unknown length, returned when the stream is
			// closed or the source fails.
			return -1L;
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		checkClosed();
		// Positions before flushedPos may not be revisited, as the ImageInputStream contract
		// requires.
		if (pos < flushedPos)
			throw new IndexOutOfBoundsException("pos < flushedPos");

		bitOffset = 0;
		source.seek(pos);
		streamPos = source.length();
	}

	@Override
	public void close() throws IOException {
		super.close();
		source = null;
	}
}
