package app.io;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads byte data from a BinaryReader. In the subclasses here, length() gives the current read
 * position and position() gives the total size of the source; seek and readLine depend on that.
 */
public abstract class AbstractDataReader implements BinaryReader {
	// when set, seek targets are capped at position()
	private boolean limitSeek=true;
	public AbstractDataReader(){}
	@Override
	public abstract long position() throws IOException;
	@Override
	public abstract int readIntsRange(int[] intArray, int startPos, int count) throws IOException;
	@Override
	public final int readInts(int[] intArray) throws IOException{
		if(intArray!=null) return readIntsRange(intArray, 0, intArray.length);
		else return -1;
	}
	@Override
	public int read(byte[] data) throws IOException{
		if(data!=null) return read(data, 0, data.length);
		else return -1;
	}
	@Override
	public abstract int read(byte[] data, int start_index, int max_len) throws IOException ;
	@Override
	public final int readUnsignedShort() throws IOException{
		return readByte() & 0xFF;
	}
	@Override
	public abstract byte readByte() throws IOException;
	@Override
	public abstract int readInt() throws IOException;
	@Override
	public final long readLong() throws IOException { return (((long) this.readInt()) << 32) | (((long) this.readInt()) & 0xffffffffL); }
	@Override
	public abstract long length() throws IOException;
	@Override
	public abstract long remaining() throws IOException;

	@Override
	public final String readLine() throws IOException {
		StringBuffer str = new StringBuffer();
		int b = -1;
		byte[] buf = new byte[1024];
		try {
			// Start of the line, which is the current read position, kept so the read-ahead can be
			// undone by seeking back.
			long streamPos = length();
			if(streamPos>=remaining()){
				return null;
			}
			// Reads up to 1024 bytes ahead. The seek after the loop rewinds to just past the
			// consumed terminator, so the bytes after the line stay unread.
			int len = read(buf);
			int pos = 0, rbytes = 0;
			boolean done = len < 0;

			while (!done) {
				b = buf[pos++] & 0xff;
				switch (b) {
					case -1:
					case '\n':
						done = true;
						break;
					case '\r':
						done = true;
						long nlPos = streamPos + pos;
						// A CR followed by LF in the same buffer consumes both as one DOS line
						// end.
						if (pos < len ) { //check for dos
							b = buf[pos++] & 0xff;
							if (b != '\n') {
								pos--;
								seek(nlPos);
							}
						}
						break;
					default:
						// Each byte becomes one char with value 0-255; no charset decoding is
						// done.
						str.append((char) b);
				}
				if (pos >= len) {// need to read more
					rbytes+=pos;
					pos=0;
					len = read(buf);
					if (len <0) {
						break;
					}
				}
			}
			int total = rbytes + pos;
			seek(streamPos + total);
			// Consuming nothing returns null, so the caller can tell end of data from an empty
			// line.
			if (total == 0 || (b == -1 && str.length() == 0)) {return null;}
		} catch (IOException ex) {
			if (!(ex instanceof EOFException)) throw ex;
		}
		return str.toString();

	}
	@Override
	public final String readString(int maxSize) throws IOException {
		StringBuffer str = new StringBuffer();

		// maxSize only decides whether anything is read. The line runs until LF either way, CRs
		// are dropped, and end of data gives null.
		if(maxSize>0){
			try {
				byte b = readByte();

				while (b !=  '\n') {
					if(b!='\r')str.append((char) b);
					b = readByte();
				}
			} catch (IOException ex) {
				if (!(ex instanceof EOFException)) throw ex;
				else return null;
			}
		}
		return str.toString();

	}

	@Override
	public final String readUTF() throws IOException{
		StringBuffer str = new StringBuffer();
		try {
			byte b = readByte();
			while (b !=  '\n') {
				if(b!='\r')str.append((char) b);
				b = readByte();
			}
		} catch (IOException ex) {
			if (!(ex instanceof EOFException)) throw ex;
			else return null;
		}
		return str.toString();
	}
	@Override
	public final int readChar() throws IOException {
		return readShort() & 0xFFFF;
	}
	protected abstract void seekInternal(long pos) throws IOException;
	@Override
	public abstract short readShort() throws IOException;
	@Override
	public void setDecompress(boolean compressed){
		limitSeek=compressed;
	}
	@Override
	public final void seek(long pos) throws IOException {
		// Clamps the target to position(), so a seek past the end lands at the end. This is on by
		// default and setDecompress switches it.
		if(limitSeek){
			pos = Math.min(pos, position());
		}
		seekInternal(pos);
	}
	@Override
	public final void finish() throws IOException {
		// Moves the read position to the end of the source when it is not already there.
		if(length()<position()){
			seek(position());
		}
	}
	@Override
	public final void setBlockSize(int blockSize) throws IOException {
		// Moves forward blockSize bytes; nothing is stored.
		skip(blockSize);
	}

	// returns the number of bytes actually skipped, or -1 for a negative count
	public final int skip(int n) throws IOException {
		// Reads in chunks of at most 10240 bytes and stops early at end of data. For n=25000 it
		// reads 10240, 10240, then 4520.
		if(n<0) return -1;
		else {
			int left = n;
			int bytesRead=0;
			byte[] buf = new byte[(left<10240)?left:10240];
			for(;left>0;left-=bytesRead){
				if(left<buf.length){
					buf = new byte[left];
				}
				bytesRead = read(buf);
				if(bytesRead<0) break;
			}
			return n - left;
		}
	}	



	/** The readers of this build take no hold on their file, so there is none to report. */
	@Override
	public boolean isHeld() {
		return false;
	}

	@Override
	public void releaseHold() {
	}

	@Override
	public String getType() {
		String path = getSourcePath();
		return (path == null) ? null : ji.net.multipart.MimeTypes.getMimeTypeForName(path);
	}
}
