package app.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

/**
 * Utilities for copying data between streams and files.
 */
public final class StreamUtils {
	/**
	 * Polled during copying to stop early.
	 */
	public static interface Cancellable {
		public boolean isCancelled();
	}
	
	/**
	 * Reads bytes from the specified input stream and copies them to the
	 * specified output stream, returning the number of bytes copied.
	 * <p>
	 * Method terminates when end-of-stream is reached. Caller is responsible
	 * for closing both streams.
	 * 
	 * @param in
	 *            the InputStream to be read.
	 * 
	 * @param out
	 *            the OutputStream to receive a copy of the input stream's
	 *            bytes, or null to skip copying.
	 * 
	 * @param bufSize
	 *            the size of the copy buffer (usually something like 1024).
	 */
	public static final int copyStream(InputStream in, OutputStream out, int bufSize) 
		throws IOException {
		return copyStreamWithFlush(in, out, bufSize, false);
	}
	
	/**
	 * Reads bytes from the specified input stream and copies them to the
	 * specified output stream, returning the number of bytes copied.
	 * <p>
	 * Method terminates when end-of-stream is reached. Caller is responsible
	 * for closing both streams.
	 * 
	 * @param in
	 *            the InputStream to be read.
	 * 
	 * @param out
	 *            the OutputStream to receive a copy of the input stream's
	 *            bytes, or null to skip copying.
	 * 
	 * @param bufSize
	 *            the size of the copy buffer (usually something like 1024).
	 * 
	 * @param flush
	 *            if true, calls out.flush() after each partial buffer.
	 */
	public static final int copyStreamWithFlush(InputStream in, OutputStream out, int bufSize, 
			boolean flush) throws IOException {
		return copyCancellable(in, out, bufSize, flush, null, null);
	}
	
	/**
	 * Reads bytes from the specified input stream and copies them to the
	 * specified output stream, returning the number of bytes copied.
	 * <p>
	 * Method terminates when end-of-stream is reached or the copy is cancelled. 
	 * Caller is responsible for closing both streams.
	 * <p>
	 * Each copied chunk is also written to the logger, if one is given.
	 * 
	 * @param in
	 *            the InputStream to be read.
	 * 
	 * @param out
	 *            the OutputStream to receive a copy of the input stream's
	 *            bytes, or null to skip copying.
	 * 
	 * @param bufSize
	 *            the size of the copy buffer (usually something like 1024).
	 * 
	 * @param flush
	 *            if true, calls out.flush() after each partial buffer.
	 * 
	 * @param logger
	 *            optional logger receiving the copied data.
	 * 
	 * @param cancel
	 *            optional cancellation check.
	 */
	public static final int copyCancellable(InputStream in, OutputStream out, int bufSize, 
			boolean flush, jiLogger logger, Cancellable cancel) 
		throws IOException {
		
		if (bufSize <= 0)
			throw new IllegalArgumentException ("Buffer size must be greater than zero.");

		byte[] buffer = new byte[bufSize];
		int cnt = 0;
		// Cancellation is checked before each read. A cancelled copy returns the count so far
		// without throwing.
		while ((cancel == null || !cancel.isCancelled())) {
			int filled = in.read(buffer);
			if (filled == -1) 
				break;
			cnt += filled;
			if (logger != null) {
				// Decoded with the platform default charset.
				logger.log(new String(buffer, 0, filled));
			}
			// With out null, the input is still drained and counted.
			if (out != null) {
				out.write(buffer, 0, filled);
				if (flush) out.flush();
			}
		}
		return cnt;
	}

	public static final int copyLimited (InputStream in, OutputStream out, 
			int bufSize, long numBytesToCopy) throws IOException {
		byte[] buffer = null;
		// The buffer never exceeds the bytes wanted; numBytesToCopy must not be negative. For
		// example, 100 wanted with bufSize 1024 gives a 100-byte buffer.
		if (numBytesToCopy < bufSize) {
			buffer = new byte[(int) numBytesToCopy]; // fits in an int since it is below bufSize
		} else {
			buffer = new byte[bufSize];
		}
		int filled = -1;
		int cnt = 0;
		int amountToRead = buffer.length;
		while ((filled = in.read(buffer, 0, amountToRead)) != -1) {
			cnt += filled;
			numBytesToCopy -= filled;
			out.write(buffer, 0, filled);
			// Shrinks the last read to what remains. For example, 2500 wanted with bufSize 1024
			// reads 1024, 1024, then 452.
			if (numBytesToCopy < buffer.length) {
				amountToRead = (int) numBytesToCopy;
			}
			out.flush();
			// Stops at exactly numBytesToCopy even when more input follows; 0 wanted copies
			// nothing.
			if (numBytesToCopy == 0) break;
		}
		return cnt;	
	}

	/**
	 * Copies a file to another file using a 512 byte buffer.
	 */	
	public static final void copyFileSimple(File in, File out, String docName) throws IOException {
		copyFileBuffered(in, out, 512, docName);
	}

	/**
	 * Writes data from an InputStream to a File.
	 * Flushes and then closes the OutputStream when finished.
	 * 
	 * @param in
	 *            the InputStream to be read.
	 * 
	 * @param dest
	 *            the file to receive a copy of the input stream's bytes.
	 * 
	 * @param docName
	 *            for logging
	 */
	public static final void writeStreamToFile (InputStream in, File dest, String docName) throws FileNotFoundException, IOException {
		// Creates or truncates dest. The input stream is left open for the caller.
		FileOutputStream out = new FileOutputStream(dest);
		try {
			copyStream(in, out, 1024);
		} finally {
			// out is flushed and closed even when the copy fails; close failures are logged, not
			// thrown.
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				jiLogManager.handleException(docName, e);
			}
		}	
	}
	
	public static final void writeFileToStream(File src, OutputStream out, String docName) throws IOException {
		writeFileToStreamBuffered(src, out, docName, 1024);
	}
	
	public static final void writeFileToStreamBuffered(File src, OutputStream out, String docName, int bufSize) throws IOException {
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(src);
			copyStream(in, out, bufSize);
			out.flush();
		} finally {
			// Only the input is closed; out is flushed but stays open.
			closeQuietly(in);
		}
	}


	/**
	 * Convenience method for copying all data bytes from <code>providerFile</code> to 
	 * <code>targetFile</code>, without the caller having to handle closing and flushing the streams
	 * 
	 * @param docName - for logging
	 */	
	public static final void copyFileBuffered(File providerFile, File targetFile, int bufSize, String docName) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(providerFile);
			fos = new FileOutputStream(targetFile);
			copyStream(fis, fos, bufSize);
			fos.flush();
		} finally {
			closeQuietly(fis);
			closeQuietly(fos);
		}
	}

	/**
	 * Creates a file and writes a string to it.
	 * 
	 * @param testDir
	 * @param msg
	 * @param docName - for logging
	 * @throws IOException
	 */
	public static final void writeStringToFile(File testDir, String msg, String docName) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(testDir);
	
			
			// Uses the platform default charset.
			byte[] bfile = msg.getBytes();
			fos.write(bfile);
			fos.flush();
		} finally {
			closeQuietly(fos);
		}
	}
	
	/**
	 * Writes a test file into a directory and deletes it again.
	 * @param testpath - the directory in which the test should be performed
	 * @param createIfTestFails - not used
	 * 
	 * @param parentId - for logging
	 * @return true if we were able to create and delete a file in the directory 
	 */
	public static final boolean isWritableDirectory(File testpath, boolean createIfTestFails, String parentId) {
		boolean b = false;
		File testDir = new File(testpath, "testdir.tmp");
		// A leftover test file must be removed first, or the test fails.
		if (testDir.exists()) {
			if (!testDir.delete()) return false;
		} 
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(testDir);
			
			String msg = "test content";
			byte[] bfile = msg.getBytes();
			fos.write(bfile);
			fos.flush();
			// Closed before deleting, since some platforms refuse to delete an open file.
			fos.close();
			fos = null;
			b = testDir.delete();
		} catch (IOException e1) {
			jiLogManager.handleException(parentId, e1);
		} finally {
			closeQuietly(fos);
		}
		return b;
	}
	
	/**
	 * Opens a stream for GZIP decompression, falling back to the plain buffered 
	 * stream if the data is not GZIP.
	 * 
	 * @param is
	 * @param docName - for logging
	 */
	public static final InputStream openGzipStream(InputStream is, String docName) {
		BufferedInputStream in = new BufferedInputStream(is);
		
		// The mark lets the header read by GZIPInputStream be rewound. The stream is then returned
		// as plain data when it is not GZIP.
		in.mark(1024);
		InputStream loaded = null;
		try {
			loaded = new GZIPInputStream(in);
		} catch (Exception e) {
			try {
				in.reset();
			} catch (Exception e2) {
				jiLogManager.handleException(docName, e2);
			}
			loaded = in;
			// The fallback is logged too, even though the caller still gets a usable stream.
			jiLogManager.handleException(docName, e);
		}
		return loaded;
	}
	
	/**
	 * Close the specified closeable stream and hide any exceptions from the method.
	 */
	public static final void closeQuietly(Closeable strm) {
		if (strm != null) {
			try {
				strm.close();
			} catch (Throwable ex) {
				jiLogManager.handleException("", ex);
			}
		}
	}

	public static final long copyChars(Reader in, Writer out, int bufsize)
			throws IOException
	{
		char[] buffer = new char[bufsize];
		int n = 0;
		int count=0;
		while (-1 != (n = in.read(buffer))) {
			count += n;
			out.write(buffer, 0, n);
		}
		return count;
	}

	/**
	 * An input stream over what the sink holds, from its current position, carrying the name.
	 */
	public static final InputStream wrapStream(DataSink sink, String name) {
		return new NamedInputStream(new SeekableInputStream(sink), name);
	}
}
