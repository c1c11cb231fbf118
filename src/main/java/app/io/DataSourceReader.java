/*
 * Exposes a StreamBackend as a BinaryReader by wrapping the backend's buffer in a
 * ByteBufferStream, which handles reads, seeks and end-of-file checks. Multi-byte reads load raw
 * bytes into a temporary array and decode them big-endian. The single-value readShort and readInt
 * go through the range methods and throw if not one whole value arrives. The backend is flushed
 * before a duplicate or a DocumentSource is built over it.
 */
package app.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import ji.document.datasource.ByteArraySource;
import ji.document.datasource.ByteBufferStream;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.StreamBackend;
import ji.nio.SourceInfo;
import valritor.logging.jiLogManager;

public class DataSourceReader extends AbstractDataReader{
	protected final   StreamBackend datasource;
	protected final  ByteBufferStream reader;
	protected final  SourceInfo fileInfo;
	protected final  boolean sequential;
	protected final String sourceName;
	public DataSourceReader(String sourceFullName, boolean sequential, StreamBackend datasource){
		 this(sourceFullName, sequential, datasource, false );
	}
	/**
	 * cached and sequential are passed on to the ByteBufferStream; the public constructor always
	 * sets cached to false.
	 */
	protected DataSourceReader(String sourceFullName, boolean sequential, final   StreamBackend datasource, boolean cached){
		super();
		this.sourceName = sourceFullName;
		this.datasource = datasource;
		this.sequential=sequential;
		this.fileInfo = datasource.getBuffer();
		this.reader = new ByteBufferStream(fileInfo, cached, sequential);
	}
	@Override
	public final String getSourceName() {return sourceName; }
	@Override
	public boolean isEndOfFile() throws IOException {
		return reader.isAtEnd();
	}
	@Override
	public long length() throws IOException {
		return reader.position();
	}
	@Override
	public long remaining() throws IOException {
		return position();
	}
	@Override
	public long capacity() {
		return 0;
	}
	@Override
	public boolean isReadOnly() {
		return false;
	}
	@Override
	public boolean isWritable() {
		// While fileInfo is set, this check and isClosed give opposite answers; when fileInfo is
		// null both return false.
		return fileInfo !=null && reader!=null && reader.isClosed()==false;
	}
	@Override
	public boolean isClosed() {
		return fileInfo !=null && reader!=null && reader.isClosed();
	}
	@Override
	public int readIntsRange(int[] dst, int ofs, int len) throws IOException{
		int readLen =Math.min(len,dst.length);
		byte[] readBuf = new byte[readLen*4];
		
			readLen =reader.read(readBuf, 0, readLen*4);
			// A byte count that is not a multiple of four is an error, and so is a negative one,
			// since -1 % 4 is -1; zero bytes returns 0 before any decoding.
			if(readLen%4!=0 ) throw new IOException("Data incomplete");
			else if(readLen==0) return 0;
		len = readLen;
		len/=4;
		
		// big-endian decoding of the read bytes
		int pos=0;
		for(int i=0; i<len; i++){
			dst[ofs+i] =0;
	
			// Masking with 0xFF stops sign extension, so bytes 0x00 0x01 0x02 0x80 decode to
			// 0x00010280.
			dst[ofs+i] += (readBuf[pos] & 0xFF) << 24;
			pos++;
			dst[ofs+i] += (readBuf[pos] & 0xFF) << 16;
			pos++;
			dst[ofs+i] += (readBuf[pos] & 0xFF) << 8;
			pos++;
			dst[ofs+i] += (readBuf[pos] & 0xFF);
			pos++;
		}
		
		return len;
	}
	@Override
	public byte readByte() throws IOException {
	
		
		return (byte)reader.read();
		
	}
	@Override
	public int readInt() throws IOException {
		int[] i= new int[1];
		if(readIntsRange(i, 0, 1)==1){
			return i[0];
		} else throw new IOException();
		
	}
	@Override
	public int readUInt() throws IOException{
		int i = read();
		// A negative result from read() marks the end of data and becomes an EOFException, so
		// callers only get 0 to 255.
		if(i<0) throw new EOFException();
		else return i;
	}

	@Override
	public void flushCache() {
	}

	@Override
	public void sync() {
		reader.reopen();

	}

	@Override
	public void clear() {
		reader.close();
	}
	@Override
	public short readShort() throws IOException {
		short[] i= new short[1];
		if(readShortsRange(i, 0, 1)==1){
			return i[0];
		} else throw new IOException();
	}
	@Override
	public int readShortsRange(short[] dst, int ofs, int len) throws IOException {
		int readLen =Math.min(len,dst.length);
		byte[] readBuf = new byte[readLen*2];
		readLen =reader.read(readBuf, 0, readLen*2);
		if(readLen%2!=0 ) throw new IOException("Data incomplete");
		else if(readLen==0) return 0;
		len = readLen;
		len/=2;
		
		// big-endian decoding of the read bytes
		int pos=0;
		for(int i=0; i<len; i++){
			dst[ofs+i] =0;
			// The compound assignment narrows the int sum to a short, so bytes 0x12 0x34 give
			// 0x1234 and bytes 0xFF 0xFF give -1.
			dst[ofs+i] += (readBuf[pos+0] & 0xFF) << 8;
			dst[ofs+i] += (readBuf[pos+1] & 0xFF);
			pos+=2;
		}
		return len;
	}
	
	@Override
	public BinaryReader duplicate() throws IOException{
		// The backend is flushed before a second reader is built on it with the same name and
		// sequential flag and with caching off.
		datasource.flush();
		return new DataSourceReader(sourceName, sequential, datasource);
	}
	@Override
	public boolean exists(String fullname) {
		// The name argument is not used; the answer depends only on this reader's fileInfo being
		// present and non-empty.
		return fileInfo!=null && fileInfo.isEmpty()==false;
	}
	@Override
	public long lengthOf(String fullname) throws IOException {
		return fileInfo.size();
	}
	@Override
	public String getKey() {
		return fileInfo.getPath();
	}

	// logs a simple byte-sum checksum of the whole source
	@Override
	public void setString(String fileType, String prefix) throws IOException {
		// The value of reader.length() is saved and restored in the finally block, so scanning
		// from offset 0 leaves the stream where it was for later reads.
		long savedPos = reader.length();
		try {
		reader.seek(0);
		byte[] buf = new byte[10240];
		InputStream in = reader.openStream(0, null);
		long dataSum = 0; long dataLen =0;
		try {
		int bytesRead; 
		 while ((bytesRead = in.read(buf)) >= 0) 
	     { 
	          for(int i=0; i<bytesRead; i++){
	        	  // Bytes are signed, so 0x01 followed by 0xFF adds 1 + -1 = 0 to the sum.
	        	  dataSum+=buf[i];
	          }
	          dataLen+=bytesRead;
		 }
		} finally {
			in.close();
		}
		 jiLogManager.logText(prefix, fileType +" file checksum ("+dataLen+" bytes) : " + dataSum);
		} finally {
			reader.seek(savedPos);
		}
	}

	@Override
	public DocumentSource getDataSource() {


		// A failed flush is only logged, and a DocumentSource is still returned.
		try {
			datasource.flush();
		} catch (IOException e) {
			jiLogManager.handleException(sourceName, e);
		}
		return new ByteArraySource(sourceName, sequential, datasource);
	}
	@Override
	public String getSourcePath() {
		return getClass().getName();
	}

	@Override
	public void close() throws IOException {
		try {
			datasource.close();
		} catch (IOException e){
			throw e;
		} catch (Exception e){
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public long position() throws IOException{
		return fileInfo.size();
	}

	@Override
	protected void seekInternal(long pos) throws IOException {
		reader.seek(pos);
	}
	@Override
	public int read() throws IOException {
	
		return reader.read();
	}
	@Override
	public int read(byte[] bytes, int offset, int length)
			throws IOException {
	
		return reader.read(bytes, offset, length);
	}
	@Override
	public void setName(String name) throws IOException {
	}
	
}
