/*
 * Writes a PNG stream to a DataSink from image data that is already compressed: the signature, a
 * header chunk, an optional palette chunk, one data chunk and the end chunk. writePng creates the
 * ByteOrderWriter that every chunk method writes through, so the public chunk methods need
 * writePng to have started first. Each chunk is a four-byte length, the type bytes, the payload
 * and a CRC that chunkCrc computes over the type and payload.
 */
package app.filter.png;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import app.io.ByteOrderWriter;
import app.io.DataSink;
import app.util.ColorSpace;

public class PngWriter {

	private static final byte[] SIGNATURE = { ( byte ) 0x89, ( byte ) 0x50,
			( byte ) 0x4E, ( byte ) 0x47, ( byte ) 0xD, ( byte ) 0xA,
			( byte ) 0x1A, ( byte ) 0xA };

	private static final byte[] IHDR_TYPE = { ( byte ) 0x49, ( byte ) 0x48,
			( byte ) 0x44, ( byte ) 0x52 };

	private static final byte[] IDAT_TYPE = { ( byte ) 0x49, ( byte ) 0x44,
			( byte ) 0x41, ( byte ) 0x54 };

	private static final byte[] IEND_TYPE = { ( byte ) 0x49, ( byte ) 0x45,
			( byte ) 0x4E, ( byte ) 0x44 };

	private static final byte[] PLTE_TYPE = { ( byte ) 0x50, ( byte ) 0x4C,
			( byte ) 0x54, ( byte ) 0x45 };

	private DataSink out;
	private ByteOrderWriter chunkStream;

	public PngWriter( DataSink out ) {
		this.out = out;
	}

	public void writePng( int w, int h, int bits, byte[] palette,
			ColorSpace colorSpace, byte[] compressed ) throws Exception {
		chunkStream = new ByteOrderWriter( out, 0 );

		chunkStream.writeBytes( SIGNATURE );

		writeHeader( w, h, bits, palette, colorSpace );

		if ( palette != null ) {
			writePalette( palette );
		}

		writeData( compressed );

		writeEnd();

	}

	public void writeHeader( int w, int h, int bits, byte[] palette,
			ColorSpace colorSpace ) throws Exception {
		chunkStream.writeInt( 13 );

		chunkStream.writeBytes( IHDR_TYPE );

		byte[] header = new byte[ 13 ];

		// Width and height are stored big-endian, most significant byte first; for example w = 640
		// gives the bytes 0, 0, 2, 128.
		header[ 0 ] = ( byte ) ( ( w >> 24 ) & 0xFF );
		header[ 1 ] = ( byte ) ( ( w >> 16 ) & 0xFF );
		header[ 2 ] = ( byte ) ( ( w >> 8 ) & 0xFF );
		header[ 3 ] = ( byte ) ( w & 0xFF );

		header[ 4 ] = ( byte ) ( ( h >> 24 ) & 0xFF );
		header[ 5 ] = ( byte ) ( ( h >> 16 ) & 0xFF );
		header[ 6 ] = ( byte ) ( ( h >> 8 ) & 0xFF );
		header[ 7 ] = ( byte ) ( h & 0xFF );

		header[ 8 ] = ( byte ) ( ( bits ) & 0xFF );

		header[ 9 ] = colorType( colorSpace, palette );

		// compression, filter and interlace methods
		header[ 10 ] = 0;
		header[ 11 ] = 0;
		header[ 12 ] = 0;

		chunkStream.writeBytes( header );

		// The CRC covers the type and the 13 header bytes but not the length written before them.
		int crc = chunkCrc( IHDR_TYPE, header );

		chunkStream.writeInt( crc );

	}

	public void writePalette( byte[] palette ) throws Exception {
		int len = palette.length;

		chunkStream.writeInt( len );

		chunkStream.writeBytes( PLTE_TYPE );

		chunkStream.writeBytes( palette );

		int crc = chunkCrc( PLTE_TYPE, palette );

		chunkStream.writeInt( crc );

	}

	public void writeData( byte[] compressed ) throws Exception {
		int len = compressed.length;

		// first we write out the length
		chunkStream.writeInt( len );

		chunkStream.writeBytes( IDAT_TYPE );

		chunkStream.writeBytes( compressed );

		int crc = chunkCrc( IDAT_TYPE, compressed );

		chunkStream.writeInt( crc );

	}

	public void writeEnd() throws Exception {
		// the end chunk carries no data
		chunkStream.writeInt( 0 );

		chunkStream.writeBytes( IEND_TYPE );

		int crc = chunkCrc( IEND_TYPE, new byte[ 0 ] );

		chunkStream.writeInt( crc );

	}

	/**
	 * A palette takes precedence over colorSpace, so any non-null palette yields type 3. Otherwise
	 * gray gives 0, CMYK is rejected, and every other space gives 2.
	 */
	private byte colorType( ColorSpace colorSpace, byte[] palette )
			throws Exception {
		if ( palette != null ) {
			return ( byte ) 3;
		}

		switch ( colorSpace ) {
		case DeviceGray:
			return ( byte ) 0;
		case DeviceCMYK:
			throw new Exception( "PNG has no color type for CMYK images" );
		default:
			return ( byte ) 2;
		}

	}

	/**
	 * Puts the type in the first four slots and the data after it, then runs CRC32 over the whole
	 * array. Narrowing the long result to int keeps its low 32 bits for writeInt. Each type
	 * constant here is four bytes, which matches the hard-coded copy length.
	 */
	private int chunkCrc( byte[] type, byte[] data ) {
		Checksum checksum = new CRC32();

		byte[] toCks = new byte[ data.length + type.length ];

		System.arraycopy( type, 0, toCks, 0, 4 );
		System.arraycopy( data, 0, toCks, 4, data.length );

		checksum.update( toCks, 0, toCks.length );

		return ( int ) checksum.getValue();
	}
}
