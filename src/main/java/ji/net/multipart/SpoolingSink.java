package ji.net.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A sink that buffers data in memory and moves it to a temporary file once a
 * threshold is reached.
 */
public class SpoolingSink extends AbstractSink {

	/**
	 * Data stays in memory while the total is below this many bytes; a write that reaches it moves
	 * everything to a temp file.
	 */
	private static int MEMORY_THRESHOLD = 10240;

	private File directory;
	private ArrayList chunks;
	private boolean closed;
	private RandomAccessFile randomAccess;
	private File tempFile;
	private long size;

	/**
	 * Constructor
	 * 
	 * @param usesFile not used
	 * @param directory directory where temporary files are created
	 */
	public SpoolingSink(boolean usesFile, File directory) {
		this.directory = directory;
		this.tempFile = null;
		closed = false;
		size = 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#clear()
	 */
	public void clear() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#writeRange(byte[], int, int)
	 */
	public void writeRange(byte[] data, int offset, int length) throws IOException {
		// Example: with 10000 bytes held, a 240-byte write makes 10240, which is not below the
		// threshold, so it spills. Since size only grows, every later write also goes to the file.
		if (size + length < MEMORY_THRESHOLD) {
			// The range is copied, so the caller may reuse its array.
			byte[] newBytes = new byte[length];
			if (chunks == null) {
				chunks = new ArrayList();
			}
			for (int i = 0; i < length; i++) {
				newBytes[i] = data[offset++];
			}
			chunks.add(newBytes);
		}
		else {
			if (tempFile == null) {
				// Creates a file named "frm…dat" in directory. A null directory means the system
				// temp directory.
				tempFile = File.createTempFile("frm", "dat", directory);
				// Create the RandomAccessFile for write
				randomAccess = new RandomAccessFile(tempFile, "rw");
				// Move the data buffered in memory so far into the file
				if (chunks != null) {
					// toBytes must run before chunks is cleared. It sizes its array by size, which
					// does not yet count this write, so it holds exactly the buffered chunks.
					randomAccess.write(toBytes());
				}
				chunks = null;
			}
			randomAccess.write(data, offset, length);
		}
		// Updated only after either branch, which the spill step above relies on.
		size += length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#writeTo(java.io.OutputStream)
	 */
	public void writeTo(OutputStream out) throws IOException {
		// An in-memory sink writes its chunks. A spilled sink streams the file in blocks of 10240
		// bytes.
		if (randomAccess == null) {
			out.write(toBytes());
		}
		else {
			InputStream in = openStream();
			try {
				byte[] buffer = new byte[MEMORY_THRESHOLD];
				int bytesRead = 0;
				int totalRead = 0;
				while ((bytesRead = in.read(buffer)) != -1) {
					totalRead += bytesRead;
					out.write(buffer, 0, bytesRead);
				}
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#openStream()
	 */
	public InputStream openStream() throws IOException {
		return openReadStream(false);
	}

	/**
	 * @param sendOnly if <b>true</b>, the sink is closed when the returned
	 *            stream is closed
	 * @return a stream reading the buffered data
	 */
	public InputStream openReadStream(boolean sendOnly) throws IOException {
		// A sendOnly stream closes this sink, and so deletes the temp file, when the stream itself
		// is closed, so the data can be read only once.
		if (sendOnly) {
			if (randomAccess != null) {
				return new SpoolingInputStream(this, new FileInputStream(tempFile));
			}
			return new SpoolingInputStream(this, new ByteArrayInputStream(toBytes()));
		}
		else if (randomAccess != null) {
			// The caller must close this stream; the sink keeps the file.
			return new FileInputStream(tempFile);
		}
		// Degenerate to a byte array
		else {
			return new ByteArrayInputStream(toBytes());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#close()
	 */
	public void close() throws IOException {
		// Releases the memory and the temp file. Deletion is tried twice, and tempFile stays set
		// if both attempts fail.
		closed = true;
		chunks = null;
		if (randomAccess != null) {
			randomAccess.close();
		}
		if (tempFile != null) {
			if (tempFile.delete()) {
				tempFile = null;
			}
			else {
				// Retry once if the first delete failed
				if (tempFile.delete()) {
					tempFile = null;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases sinks that were never closed when they are garbage collected.
		if (closed == false) {
			close();
		}
	}

	/**
	 * @return the temporary file path or the contents of the buffer
	 */
	public String toString() {
		// A spilled sink gives the file path. An in-memory sink gives its bytes decoded with the
		// platform charset, or the default object text when empty.
		if (tempFile != null) {
			return tempFile.getAbsolutePath();
		}
		byte[] ba = null;
		try {
			ba = toBytes();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		if (ba == null || ba.length == 0) {
			return super.toString();
		}
		return new String(ba);
	}

	/**
	 * @return a JVM byte array of <code>this</code> sink
	 */
	public byte[] toBytes() throws IOException {
		// A byte array cannot hold more than Integer.MAX_VALUE bytes.
		if (size > Integer.MAX_VALUE) {
			throw new IllegalStateException("Buffered data too large to fit into a byte array");
		}
		byte[] result = new byte[(int)size];
		int index = 0;
		if (chunks != null) {
			for (Iterator i = chunks.iterator(); i.hasNext();) {
				byte[] part = (byte[])i.next();
				for (int j = 0; j < part.length; j++) {
					result[index++] = part[j];
				}
			}
		}
		else if (randomAccess != null) {
			// Once spilled, this returns the temp file's name rather than its contents; openStream
			// reads the data.
			result = tempFile.getName().getBytes();
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#size()
	 */
	public long size() throws IOException {
		return size;
	}

	/**
	 * A stream that closes its owning sink when it is closed.
	 */
	private class SpoolingInputStream extends BufferedInputStream {

		private SpoolingSink owner;

		/**
		 * Constructor
		 * 
		 * @param stream
		 */
		SpoolingInputStream(SpoolingSink owner, InputStream stream) {
			super(stream);
			this.owner = owner;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.FilterInputStream#close()
		 */
		public void close() throws IOException {
			try {
				super.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// The sink is closed even if closing the underlying stream failed.
			owner.close();
		}

	}

}
