/*
 * Exposes the bytes of a SeekableSource from start up to, but not including, end as an
 * InputStream. It keeps its own position and seeks the source before each read that is not at the
 * end, so other users may move the source's pointer between calls. Closing the stream closes the
 * source.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A decorator for a SeekableSource which provides a View on a portion of the
 * underlying SeekableSource
 */
public class RangeInputStream extends InputStream {
	
	private final SeekableSource source; 
	private final long start;
	private long position;
	private final long end;
	
	private long markPosition;
	
	public RangeInputStream(SeekableSource source, long start, long end, boolean validate)
		throws IOException {
		
		// The value from source.position() is the bound that validation checks end against.
		long length = -1;
		try {
			length = source.position();
			this.position = start;
			this.start = start;
			this.end = end;
			this.markPosition = start; 
		} catch (Exception ex) {
			throw new IOException(ex);
		}

		// E.g. start 10 with end 10 is rejected, as is an end beyond the source bound; with
		// validate false nothing is checked.
		if (validate && (start < 0 || end > length || start >= end)) {
			throw new IllegalArgumentException("Invalid file indexing: " + start + " - " + end);
		}
		this.source = source;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int result = -1;
		if (position != end) {
			try {
				source.seek(position);
				int available = available();
				// Clamps the request to the range; e.g. position 90, end 100 and len 64 read at
				// most 10 bytes.
				if (available > len) {
					available = len;
				}

				result = source.read(b, off, available);
				if (result > 0) {
					position += result;
				}
			} catch (Exception ex) {
				throw new IOException(ex.getMessage());
			}
		}
		return result;
	}
	
	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		} else if (end - position < n) {
			final long skipped = end - position;
			position = end;
			return skipped;
		} else {
			position += n;
			return n;
		}
	}
	
	@Override
	public int available() throws IOException {
		final long result = end - position;
		// Clamped because a range may be longer than an int can hold.
		if (result > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else {
			return (int) result;
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		// readlimit is ignored because reset seeks straight back, so any distance works.
		markPosition = position;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void reset() throws IOException {
		try {
			source.seek(markPosition);
			position = markPosition;
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	@Override
	public int read() throws IOException {
		int result = -1;
		try {
			if (position != end) {
				source.seek(position);
				++position;
				result =  source.read();
			} 
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
