/*
 * Writes shorts, ints and byte arrays to a DataSink using the same byteOrder flags as the reader
 * it extends. Bit 1 byte-swaps numbers before they are written, and bit 2 bit-reverses bytes
 * through REVERSE_BITS. The sink is also passed to the superclass as its source, so a DataSink
 * must be usable as a BinaryReader.
 */
package app.io;

public class ByteOrderWriter extends ByteOrderReader{
	private final  DataSink target;
	public ByteOrderWriter(DataSink target, int byteOrder) throws Exception {
		super(target, byteOrder);
		this.target = target;
	}
	public final void writeShort(int val) throws Exception{
		if((byteOrder & 1)>0)
			target.writeLength(swapBytes16(val));
		else target.writeLength(val);
	}
	public final void writeInt(int val) throws Exception{
		if((byteOrder & 1)>0)
			target.writeInt(swapBytes32(val));
		else target.writeInt(val);
	}
	public final void writeBytes(byte[] data) throws Exception{
		if((byteOrder & 2)>0)
			target.writeBytes(reverseBitsCopy(data));
		else target.writeBytes(data);
	}
	public final void writeBytesRange(byte[] data, int offset, int length) throws Exception{
		// The reversed bytes go into a new array that holds only the range, so the caller's array
		// is not changed; for example offset 2 and length 3 copy src[2..4] into dst[0..2].
		if((byteOrder & 2)>0)
			target.writeBytes(reverseBitsRange(data, offset, length));
		else target.write(data, offset, length);
	}
	private final byte[] reverseBitsCopy(final byte[] src){
		byte[] dst = new byte[src.length];
		for(int i=0; i<src.length; i++){
			dst[i] = REVERSE_BITS[src[i]&0xFF];
		}
		return dst;
	}
	private final byte[] reverseBitsRange(final byte[] src, int range_offset, int range_length){
		byte[] dst = new byte[range_length];
		for(int i=range_offset; i<range_offset+range_length; i++){
			dst[i-range_offset] = REVERSE_BITS[src[i]&0xFF];
		}
		return dst;
	}

}
