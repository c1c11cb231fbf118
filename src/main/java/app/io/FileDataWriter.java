/*
 * Writes primitive values as big-endian bytes into the inherited reader and exposes what was
 * written as a DataSink. Each typed write packs its values into one byte array and hands it over
 * in a single call, while flush and close go through the inherited datasource. Marking the writer
 * temporary, directly or through delete, makes close release the datasource after the usual flush
 * and close.
 */
package app.io;

import java.io.IOException;

import ji.document.datasource.StreamBackend;

public class FileDataWriter extends DataSourceReader implements DataSink {

	private boolean temporary = false;

	public FileDataWriter(String imageId, boolean sequential, StreamBackend backend) {
		super(imageId, sequential, backend, true);
	}
	
	
	@Override
	public void setCompressed(boolean compressedFile) {
		// Only true is rejected; false is accepted and changes nothing.
		if(compressedFile)throw new UnsupportedOperationException("Cannot change encryption state in "+getClass().getSimpleName());
	}
	
	@Override
	public boolean isReady(){
		return true;
	}
	
	@Override
	public void flush() throws IOException {
		datasource.flush();
	}
	
	@Override
	public void close() throws IOException {
		// Pending bytes reach the datasource before the superclass closes, and the release comes
		// last so temporary data is dropped only after it is flushed.
		flush();
		super.close();
		if (temporary) {
			datasource.release();
		}
	}

	/** With true, close also releases the datasource and what it holds. */
	@Override
	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
	
	@Override
	public String getPath() {
		throw new UnsupportedOperationException("No file name in "+getClass().getSimpleName());
	}

	@Override
	public void writeBytes(byte[] b) throws IOException {
		if(b != null){
			write(b, 0, b.length);
		}
	}

	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		reader.write(buffer, offset, length);
	}

	
	@Override
	public void writeInts(int values[]) throws IOException
	{
		if(values != null){
		    writeIntRange(values, 0, values.length);	
		}
	}
	

	@Override
	public void writeIntRange(int values[], int offset, int length) throws IOException
	{
		// The count is capped at the array length, so asking for more values than exist writes
		// only values.length of them.
		int len = Math.min(length, values.length);
		
		byte[] b = new byte[len*4];
		
		int c = 0;
		
		for(int n = 0; n < len; n++){	
			int v = values[n + offset];
			// Four bytes per int, most significant first: 0x01020304 yields 01 02 03 04.
			b[c++] = (byte)(v >> 24);
			b[c++] = (byte)((v >> 16) & 0xff);
			b[c++] = (byte)((v >> 8) & 0xff);
			b[c++] = (byte)(v & 0xff);	
		}
		
		reader.write(b, 0, b.length);
	}
	
	public void writeLongs(long values[], int offset, int length) throws IOException
	{
		// Same scheme as writeIntRange with eight bytes per long, high byte first.
		int len = Math.min(length, values.length);
	
		byte[] b = new byte[len*8];

		int c = 0;

		for(int n = 0; n < len; n++) {
			long l = values[n + offset];
			b[c++] = (byte)(l >> 56);
			b[c++] = (byte)((l >> 48) & 0xff);
			b[c++] = (byte)((l >> 40) & 0xff);
			b[c++] = (byte)((l >> 32) & 0xff);
			b[c++] = (byte)((l >> 24) & 0xff);
			b[c++] = (byte)((l >> 16) & 0xff);
			b[c++] = (byte)((l >> 8) & 0xff);
			b[c++] = (byte)(l & 0xff);
		}
		
		reader.write(b, 0, b.length);
	}

	@Override
	public void writeShorts(short values[], int offset, int length) throws IOException
	{
		int len = Math.min(length, values.length);
		
		byte[] b = new byte[len*2];
		
		int c = 0;

		for(int n = 0; n < len; n++) {
			// The short is widened and its two low bytes are written high byte first, so -1 gives
			// FF FF.
			long s = values[n + offset];
			b[c++] = (byte)(s >> 8);
			b[c++] = (byte)(s & 0xff);	
		}
		
		reader.write(b, 0, b.length);
	}
	
	@Override
	public void writeByte(byte x) throws IOException {
		write(new byte[]{x}, 0, 1);
	}
	
	@Override
	public void writeInt(int i) throws IOException {
		writeIntRange(new int[]{i}, 0, 1);
	}
	
	@Override
	public void writeLong(long l) throws IOException {
		writeLongs(new long[]{l}, 0, 1);
	}
	
	@Override
	public void writeLength(int l) throws IOException {
		// The int is narrowed to 16 bits first: 70000 becomes 4464 and is written as 0x11 0x70.
		writeShorts(new short[]{(short)l}, 0, 1);
	}

	@Override
	public void setName(String name) throws IOException {
		datasource.release();
	}

	@Override
	public BinaryReader openReader() throws IOException {
		return duplicate();
	}

	@Override
	public void delete(String name) throws IOException {
		// The flag is set before close so that close releases the datasource, which is how delete
		// discards what was written.
		temporary = true;
		close();
	}

	/** The buffer has no file: null. */
	@Override
	public String getFile() {
		return null;
	}
}
