/*
 * Adapts a DataSink to the OutputStream API so that stream decorators can write into it: every
 * write, flush and close is passed to the sink, and any failure is logged under the sink's source
 * name and surfaces as an IOException.
 */
package app.io;

import java.io.IOException;
import java.io.OutputStream;

import valritor.logging.jiLogManager;

/**
 * An OutputStream which wraps a DataSink.
 * Decorators can then be applied to the OutputStream as usual.
 */
public class ByteSinkStream 
	extends OutputStream {

	DataSink target = null;
	long count = 0; 
		
	public ByteSinkStream(final DataSink target) {
		this.target = target;
	}
	
	/**
	 * IOExceptions are rethrown unchanged; anything else becomes a new IOException carrying only
	 * its toString text.
	 */
	private void rethrow(final Throwable th) throws IOException {
		jiLogManager.handleException(target.getSourceName(), th);
		if (th instanceof IOException) {
			throw (IOException) th;
		} 
		throw new IOException(th.toString());
	}

	@Override
	public final void write(int arg0) throws IOException {
		try {
			// The cast keeps the low eight bits of the int, as the OutputStream contract asks.
			target.writeByte((byte) arg0);
		} catch (Exception ex) {
			rethrow(ex);
		}
	}
	
	@Override
	public final void flush() throws IOException {
		try {
			target.flush();
		} catch (Exception ex) {
			rethrow(ex);
		}
	}
	
	@Override
	public final void write(byte[] buf, int off, int len) throws IOException {
		try {
			target.write(buf, off, len);
		} catch (Exception ex) {
			rethrow(ex);
		}
	}

	@Override
	public final void write(byte[] buf) throws IOException {
		try {
			// A null array fails on buf.length inside the try, so the caller gets an IOException
			// rather than a NullPointerException.
			target.write(buf, 0, buf.length);
		} catch (Exception ex) {
		    rethrow(ex);
		}
	}

	@Override
	public final void close() throws IOException {
		try {
			target.close();
		} catch (Exception ex) {
			rethrow(ex);
		}
	}
}
