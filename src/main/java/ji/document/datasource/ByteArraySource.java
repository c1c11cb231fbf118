/*
 * Presents an in-memory SourceInfo buffer, taken from a StreamBackend when constructed, as a
 * DocumentSource. Reads go through new ByteBufferStream instances over that buffer, and those
 * streams pass bytes through Scrambler when the source is secured. New content and compressed
 * content go back through backend.store. relocate releases the backend and drops the buffer, after
 * which isAvailable is false and methods that touch the buffer cannot be used.
 */
package ji.document.datasource;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.DeflaterInputStream;

import app.io.BinaryReader;
import app.io.DataSourceReader;
import app.io.WritableSource;
import ji.nio.SourceInfo;
import ji.secure.Scrambler;
import ji.secure.SecureOutputStream;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public class ByteArraySource implements DocumentSource
{
	/**
	 * Captured once from the backend; relocate sets it to null, which is why it is not final.
	 */
	private SourceInfo buffer;
	private final StreamBackend backend;
	private final String sourceName;
	/**
	 * When true, opened streams run bytes through Scrambler and readBytes returns the result of
	 * Scrambler.scrambledCopy.
	 */
	private final boolean secured;

	public ByteArraySource( String sourceName, boolean secured, StreamBackend backend )
	{
		this.sourceName = sourceName;
		this.backend = backend;
		this.secured = secured;
		this.buffer = backend.getBuffer();
	}

	@Override
	public boolean isTransient()
	{
		return false;
	}

	@Override
	public String getPath()
	{
		return "";
	}

	@Override
	public boolean isSameLocation( String location )
	{
		// Plain string equality against the buffer's path, so a null location gives false.
		return getLocation().equals(location);
	}

	@Override
	public boolean isAvailable( String location ) {
		// The location argument is not read; availability depends only on the buffer still being
		// held and open.
		return this.buffer != null && !this.buffer.isClosed();
	}

	@Override
	public FileNotFoundException getNotFoundError()
	{
		return new FileNotFoundException( "Internal Byte Array" );
	}

	@Override
	public boolean isEncrypted() {
		return secured;
	}

	@Override
	public long getLength() throws IOException {
		return buffer.size();
	}

	@Override
	public String getDisplayName()
	{
		return "Internal Byte Array";
	}

	@Override
	public void relocate( String key ) throws IOException
	{
		// The key argument is not read; the backend is released first, then the buffer is dropped
		// so isAvailable reports false.
		backend.release();
		buffer = null;
	}

	@Override
	public void exportTo( String key, String location, boolean overwrite ) throws IOException
	{
		// The target file is named by key; location is used only when logging close errors, and
		// overwrite is not read.
		if (secured) {
        	// openInputStream passes secured as its decrypt flag, so bytes come out through
        	// Scrambler before SecureOutputStream handles them.
        	final InputStream in = openInputStream();
    		final FileOutputStream scratchStream;
    		try {
    			scratchStream = new FileOutputStream(key);
    		}
    		catch (IOException ex) {
    			// If the file cannot be opened, the input stream that is already open is closed
    			// before rethrowing.
    			in.close();
    			throw ex;
    		}
    		final OutputStream scratch = new SecureOutputStream(scratchStream);
    		try {   			
    			final byte[] temp = new byte[10240];
    			int nread;
    			while( (nread = in.read(temp)) >= 0) {
    				scratch.write(temp, 0, nread);
    			}
    		}
    		finally {
    			// Close failures are logged against location rather than thrown, so an exception
    			// from the copy loop is not replaced by one from closing.
    			try {
    				in.close();
    				scratch.close();
    				scratchStream.close();
    			}
    			catch (IOException ex) {
    				jiLogManager.handleException( location, ex );
    			}    			
    		}
		} else {
    		// Unsecured branch writes the stored bytes straight to the file channel with no
    		// Scrambler step.
    		final FileOutputStream scratchStream = new FileOutputStream(key);
            final FileChannel scratch = scratchStream.getChannel();
    		try {
    			int written = 0;
    			int nread;
                // Each pass asks for the buffer region at the running offset written; the loop
                // ends when a write moves 0 bytes.
                do {
                    nread = scratch.write(buffer.bufferAt(written));
                    written += nread;
                } while (nread > 0);
    		}
    		finally {
    			try {
    				scratch.close();
    				scratchStream.close();
    			}
    			catch (IOException ex) {
    				jiLogManager.handleException( location, ex );
    			}
    		}
		}
	}

	@Override
	public String[] promptSelection( boolean allowCancel, Component parent, String title, String description, boolean allowEdit, boolean requireSelection ) throws IOException {
		try {
			// The whole content is read through readBytes; allowEdit and requireSelection are not
			// forwarded, and any failure becomes an IOException keeping only the message.
			return ViewerUtil.parseTextLines( readBytes( null ), allowCancel, parent, title, null, description, false );
		} catch (Exception e) {
			throw new IOException( e.getMessage() );
		}
	}

	@Override
	public WritableSource openChannel() throws IOException {
		// lockable is false, so the returned stream rejects writes with
		// UnsupportedOperationException; each call starts a fresh stream at offset 0 with no end
		// bound.
		return new ByteBufferStream( buffer, false, secured );
	}

	@Override
	public BinaryReader openWriter(boolean isUnicode,
            boolean isBigEndian,
            int clickStreamPadding,
            String encoding,
            boolean allowRewind,
            boolean cache,
            boolean encrypt) throws IOException {
		// All format arguments are ignored; the reader is built only from secured and the backend.
		return new DataSourceReader( encoding, secured, backend );
	}

	@Override
	public byte[] readBytes(String encoding) throws IOException {
		// Takes the backing array of the mapped ByteBuffer; the encoding argument is not read.
		byte[] output = buffer.map().array();
		if (secured) {
			output = Scrambler.scrambledCopy(output, 0, output.length);
		}
		return output;
	}

	@Override
	public DocumentSource createGzipped( boolean deleteOriginal, String location ) throws Exception {
		// Content that is already gzipped returns this unchanged; keeping the original is not
		// supported, so deleteOriginal false throws.
		if (isGzipped())
			return this;
		if (!deleteOriginal) {
			throw new UnsupportedOperationException();
		}
		else {
			// The content is compressed through DeflaterInputStream and stored back in the backend
			// flagged as gzipped; the same object is returned.
			backend.store( new DeflaterInputStream( openInputStream() ), true, null );
			return this;
		}
	}

	@Override
	public boolean isGzipped() {
		return buffer.isGzipped();
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return new ByteBufferStream( buffer, false, secured );
	}

	@Override
	public String getEncoding() {
		return buffer.getEncoding();
	}

	@Override
	public void writeStream( InputStream stream, String location ) throws IOException {
		// location is not read; gzipped and encoding are passed as null.
		backend.store( stream, null, null );
	}

	@Override
	public String getKey() {
		return backend.getName();
	}

	@Override
	public DocumentSource resolveAgainst( ParameterResolver resolver, boolean allowHttp ) {
		// The resolver is not consulted; the shared NullDocumentSource is returned.
		return NullDocumentSource.getInstance();
	}

	@Override
	public String toString() {
		// Returns a fixed message; use getKey or getLocation for identity.
		return "toString not valid on DocumentSource";
	}

	@Override
	public String getLocation() {
		return buffer.getPath();
	}
}
