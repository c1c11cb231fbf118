/*
 * Reads bytes, 16-bit and 32-bit values from a BinaryReader and applies the byteOrder flags to
 * each read. Bit 1 turns multi-byte values from big-endian to little-endian, and bit 2 maps every
 * byte of a bulk read through the REVERSE_BITS table. The flags are checked on every call, so
 * setByteOrder takes effect on the next read. Seeks and position queries go straight to the
 * source.
 */
package app.io;

import java.io.IOException;

import valritor.logging.jiLogManager;

// byteOrder flags: bit 1 swaps the byte order, bit 2 reverses the bits of each byte
public  class ByteOrderReader{
	
	// lookup table mapping each byte to its bit-reversed value
	protected static final byte[] REVERSE_BITS  = new byte[256];
	static{
		if(  REVERSE_BITS!=null){
			for(int i=0; i<256; i++){

				REVERSE_BITS[i] = (byte)(((i&0x01)<<7) +
						((i&0x02)>>1 <<6) +
						((i&0x04)>>2 <<5) +
						((i&0x08)>>3 <<4) +
						((i&0x10)>>4 <<3) +
						((i&0x20)>>5 <<2) +
						((i&0x40)>>6 <<1) +
						((i&0x80)>>7) 
				);
			}
		}
	}

	protected int byteOrder=0;
	private final BinaryReader source;
	
	public ByteOrderReader(BinaryReader source){
		this(source, 0);
	}
	public ByteOrderReader(BinaryReader source, int byteOrder){
		this.source = source;
		this.byteOrder = byteOrder;
	}
	public final void reset(){
	}
	public final void setByteOrder(int newOrder){
		byteOrder = newOrder;
	}
	public final int getByteOrder(){
		return byteOrder;
	}
	public final int readByte() throws IOException{
		return source.readUInt();
		
	}
	
	
	public final int readShort() throws IOException{
		int result = 0;
		// With bit 1 set the first byte is the low one, so bytes 0x34 0x12 give 0x1234; otherwise
		// the first byte is the high one.
		if((byteOrder & 1)>0){
			result += source.readUInt();
			result += source.readUInt() << 8;
		}else{
			result += source.readUInt() << 8;
			result += source.readUInt();
		}
		return result;
	}
	
	private final int readUnsignedShortBE() throws IOException{
		return (readByte() << 8) + readByte();
	}
	
	public final int readInt() throws IOException{
		int result;
	
		// The four bytes are first put together big-endian, then the whole value is swapped when
		// bit 1 is set.
		result = (readUnsignedShortBE() << 16) + readUnsignedShortBE();
		if((byteOrder & 1)>0)result = swapBytes32(result);
		return result;
	}
	
	
	public final int readBytes(byte[] dst, int offset, int length) throws IOException{
		int readBytes=0;
		try{
			readBytes =  source.read(dst, offset, length);
			if((byteOrder & 2)>0){
				// Reverses the bytes read, from offset on.
				reverseBits(dst, offset, readBytes);
			}
		} catch(RuntimeException e){
			// An I/O error is thrown; any other failure returns 0.
			return 0;
		}
		return readBytes;
	}
	
	public final int readBytes(byte[] dst) throws IOException{
		int readBytes=0;
		try{
			readBytes =  source.read(dst);
			if((byteOrder & 2)>0){
				reverseBits(dst, 0, readBytes);
			}
		} catch(RuntimeException e){
			return 0;
		}
		return readBytes;
	}
	
	public final void seekTo(long offset) throws IOException {
		try {
			source.seek(offset);
		}catch (RuntimeException e){
			// An I/O error is thrown; any other failure is logged.
			jiLogManager.handleException(null, e);
		}
	}
	
	public final long getStreamPosition() throws IOException{
		return source.length();
	}
	
	public final long length() throws IOException {
		return source.position();
	}
	
	public final int swapBytes16(int val){
		// Example: 0x1234 gives 0x3400 + 0x12 = 0x3412.
		return ((val & 0xff)<<8) + (val >> 8);
	}
	
	protected final int swapBytes32(int val){
		// Each half is masked before it is swapped and the halves trade places, so 0x11223344
		// becomes 0x44330000 + 0x2211 = 0x44332211.
		return (  swapBytes16(val&0xffff) << 16 )+ swapBytes16(((val >> 16 ) & 0xffff));
	}
	
	
	private final void reverseBits(final byte[] dst, int offset, int count){
		// A zero or negative count leaves the array untouched, since the loop bound is then at or
		// below offset.
		for(int i=offset; i<offset+count; i++){
			dst[i] = REVERSE_BITS[dst[i]&0xff];
		}
	}
	
	
}
