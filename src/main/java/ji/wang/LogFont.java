/*
 * Holds the fields of a logical font and converts them to and from a fixed 60-byte layout: five
 * 4-byte integers, eight single bytes and a 32-byte zero-padded face name. The stream constructor
 * reads that layout in order and writeInto writes the same order back, so the two must change
 * together.
 */
package ji.wang;

import app.io.DataSink;

class LogFont {
	int height;
	int width;
	int escapement;
	int orientation;
	int weight;
	boolean italic;
	boolean underline;
	boolean strikeOut;
	byte charSet;
	byte outPrecision;
	byte clipPrecision;
	byte quality;
	byte pitchAndFamily;

	String faceName;

	public LogFont() {
		this.faceName = "Courier";
		this.height = 0x10;
		this.weight = 400;
		this.charSet = 1;
		this.outPrecision = 1;
		this.clipPrecision = 2;
		this.quality = 1;
		this.pitchAndFamily = 0x31;
	}

	public LogFont(DataSink data) throws Exception {
		// Each integer is built from four bytes, with the first byte read as the lowest; the order
		// of these reads sets the field order of the layout.
		height = data.readByte() + (data.readByte() << 8) + (data.readByte() << 16) + (data.readByte() << 24);
		width = data.readByte() + (data.readByte() << 8) + (data.readByte() << 16) + (data.readByte() << 24);
		escapement = data.readByte() + (data.readByte() << 8) + (data.readByte() << 16) + (data.readByte() << 24);
		orientation = data.readByte() + (data.readByte() << 8) + (data.readByte() << 16) + (data.readByte() << 24);
		weight = data.readByte() + (data.readByte() << 8) + (data.readByte() << 16) + (data.readByte() << 24);
		italic = data.readByte() == 1;
		underline = data.readByte() == 1;
		strikeOut = data.readByte() == 1;
		charSet = data.readByte();
		outPrecision = data.readByte();
		clipPrecision = data.readByte();
		quality = data.readByte();
		pitchAndFamily = data.readByte();
		
		// face name: at most 32 characters, terminated by \0
		StringBuffer faceName = new StringBuffer();
		try {
			boolean ended = false;
			// All 32 bytes are always consumed, even after the terminator, so the stream stays
			// aligned; for example, "Arial" and its zero still leave 26 more bytes to read and
			// drop.
			for (int i = 0; i < 32; i++) {
				char c = (char) data.readByte();
				if (c != 0 && !ended) {
					faceName.append(c);
				} else {
					ended = true;
				}
			}
			
		} catch (Exception e) {
			// On a read failure the name keeps whatever characters were read before it.
			e.printStackTrace();
		}
		
		
		
		this.faceName = faceName.toString() ;
		
	}

	/**
	 * Writes 60 bytes starting at offset, so data must hold at least offset+60 bytes; later writes
	 * go into the array each putInt call returns.
	 */
	public byte[] writeInto(byte[] data, int offset) {
		byte[] ret = data;
		
		ret = ByteWriter.putInt(ret, offset, this.height);
		offset += 4;
		ret = ByteWriter.putInt(ret, offset, this.width);
		offset += 4;
		ret = ByteWriter.putInt(ret, offset, this.escapement);
		offset += 4;
		ret = ByteWriter.putInt(ret, offset, this.orientation);
		offset += 4;
		ret = ByteWriter.putInt(ret, offset, this.weight);
		offset += 4;
		
		ret[offset++] = (byte) (this.italic ? 1 : 0);
		ret[offset++] = (byte) (this.underline ? 1 : 0);
		ret[offset++] = (byte) (this.strikeOut ? 1 : 0);
		
		ret[offset++] = this.charSet;
		ret[offset++] = this.outPrecision;
		ret[offset++] = this.clipPrecision;
		ret[offset++] = this.quality;
		ret[offset++] = this.pitchAndFamily;
		
		// Names longer than 32 bytes are cut, and shorter ones are padded with zeros, so a full
		// 32-byte name has no terminating zero.
		byte[] fontName = this.faceName.getBytes();
		int nameLength = Math.min(fontName.length, 32);
		for (int i = 0; i < nameLength; i++) //copy faceName.
			ret[offset++] = fontName[i];
		for (int i = 0; i < (32 - nameLength); i++) //fill \0.
			ret[offset++] = (byte) 0;

		
		return ret;
	}
}
