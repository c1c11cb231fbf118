/*
 * Presents a BinaryReader as an InputStream, passing reads, seeks and close to it and turning its
 * other failures into IOExceptions after logging them under its source name. skip, mark and reset
 * treat the reader's length() as the current offset.
 */
package app.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import valritor.logging.jiLogManager;

/**
 * Wraps a BinaryReader in an input stream.
 * 
 * @see BinaryReader
 */
public class SeekableInputStream extends InputStream {
	
	private final BinaryReader source;
	
	private long markPosition;

	public SeekableInputStream(BinaryReader src) {
		source = src;
	}
	
	private IOException wrapException(final Throwable th) {
		jiLogManager.handleException(source.getSourceName(), th);
		if (th instanceof IOException) {
			return (IOException) th;
		} else {
			return new IOException(th);
		}
	}
	
	@Override
	public final int available() throws IOException {
		try {
			return (int) (source.remaining() - source.length());
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	@Override
	public final int read() throws IOException {
		try {
			return source.readUInt();
		} catch (final EOFException ex) {
			// End of data reads as -1, as InputStream requires.
			return -1;
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	@Override
	public final int read(byte[] b) throws IOException {
		try {
			return source.read(b);
		} catch (final EOFException ex) {
			return -1;
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		try {
			// Unlike the other reads, an EOFException here is rethrown as-is, since it is already
			// an IOException.
			return source.read(b, off, len);
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}
	
	@Override
	public final long skip(long n) throws IOException {
		try {
			final long length = source.length();
			source.seek(length + n);
			// n is returned unclamped, whatever the amount of data actually left.
			return n;
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}
	
	@Override
	public final boolean markSupported() {
		return true;
	}

	@Override
	public final void mark(int readlimit) {
		try {
			markPosition = source.length();
		} catch (IOException ex) { 
			jiLogManager.handleException(source.getSourceName(), ex);
		}
	}

	@Override
	public final void reset() throws IOException {
		try {
			// Decompression is off while seeking back and is switched on again in finally, so
			// after reset it is on, even if it was off before or the seek failed.
			source.setDecompress(false);
			source.seek(markPosition);
		} catch (Exception ex) {
			throw wrapException(ex);
		} finally {
			source.setDecompress(true);
		}
	}
	
	@Override
	public final void close() throws IOException {
		try {
			source.close();
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}
}
