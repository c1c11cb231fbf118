/*
 * Serves random-access reads from one file through a RandomAccessFile whose single pointer is
 * moved by every seek, read and write. The threadsafe flag both creates the Lock that getLock
 * hands out and opens the file "rw"; without it there is no lock and the file is opened read-only.
 * openStream gives streams that use their own file handles.
 */
package app.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A WritableSource backed by a random access file.
 */
public class FileDataSource
	implements WritableSource {

	private final RandomAccessFile file;
	private final String path;
	private final Lock lock;
	
	/**
	 * Holds the file length once it has been read; it is filled only in the unlocked, read-only
	 * mode.
	 */
	private Long cachedLength;
	
	public FileDataSource(final String filePath, final boolean threadsafe)
			throws IOException {
		this.path = filePath;
		if (threadsafe) {
			lock = new ReentrantLock();
		} else {
			lock = null;
		}
		file = new RandomAccessFile(filePath, threadsafe ? "rw" : "r");
	}

	@Override
	public void seek(final long pos) throws IOException {
		file.seek(pos);
	}

	@Override
	public long position() throws IOException {
		// Returns the file's length. The read-only mode caches it after the first call, while the
		// thread-safe mode asks the file each time, since writes can change it.
		if (cachedLength != null) {
			return cachedLength;
		} else {
			if (lock == null) {
				return cachedLength = file.length();
			} else {
				return file.length();
			}
		}
	}

	@Override
	public int read(byte[] dest) throws IOException {
		return file.read(dest);
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(final byte[] dst, final int offset, final int length) 
		throws IOException {
		return file.read(dst, offset, length);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	@Override
	public void setBufferSize(final int size) throws IOException {
		file.write(size);
	}

	@Override
	public void write(final byte[] buf, final int offset, final int length)
		throws IOException {
		file.write(buf, offset, length);
	}

	@Override
	public long length() throws IOException {
		// Gives the current file-pointer offset, which seek, read and write move.
		return file.getFilePointer();
	}

	@Override
	public Lock getLock() throws IOException {
		return lock;
	}

	@Override
	public InputStream openStream(final long start, final Long length)
		throws IOException {
		if (length == null) {
			return new FileInputStream(path);
		} else {
			// A second FileDataSource on the same path keeps the range stream's seeks from moving
			// this object's pointer, and closing that stream closes only its own file; e.g. start
			// 100 and length 50 give bytes 100 to 149.
			return new RangeInputStream(new FileDataSource(path, lock != null), start, start + length, false);
		}
	}
}
