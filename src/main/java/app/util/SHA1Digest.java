package app.util;

/**
 * Computes a SHA-1 digest incrementally: call update any number of times, then digest() once.
 * digest() changes the state and does not reset it, so call reset() before hashing new data.
 */
public class SHA1Digest {
	/** (total) number of bytes processed. */
	int byteCount;
	/** The buffer on which the calculations are made. */
	byte[] block;
	/** The temporary storage for converting the block to 32-bit ints. */
	int[] words;
	/** Length of currently used block (in bytes). */
	int blockLength;
	/** Storage for intermediate hashing calculations. */
	int[] schedule;
	private int state0, state1, state2, state3, state4;
	
	String hexDigits = "0123456789abcdef";
	
	byte[] singleByte = new byte[1];
	
	/** The constructor for a new SHA-1 class. */
	public SHA1Digest() {
		block = new byte[64];
		words = new int[16];
		reset();
	}
		
	/**
	* Adds any necessary padding to the end of the data.
	*/
	void pad() {
		int index;
		
		// clear the words used in the block
		int l = blockLength;
		for (int i = 0; i < words.length; i++) {
			words[i] = 0;
		}
		
		// copy one int at a time from byte into a 32-bit integer
		for (index = 0; index < l; index++) {
			// Bytes are signed and widen with their sign bits, so the mask keeps only this byte's
			// eight bits. Without it, 0x80 in the last position would set all upper bits of the
			// word.
			words[index/4] |= (block[index] << (24-((index%4)*8))) & (255 << (24-((index%4)*8)));
		}
		
		// add one bit at the end
		words[index/4] |= (128 << (24-((index%4)*8)));
		// A block with more than 55 data bytes has no room for the marker plus the 8-byte length.
		// It is processed as is, and a zeroed block then carries the length.
		if (l > 55) {
			processBlock(words);
			for (int i = 0; i < words.length; i++) {
				words[i] = 0;
			}
		}
		
		// Only the low 32 bits of the bit count are stored, and word 14 stays zero. The length is
		// therefore right only while byteCount * 8 fits in an int, that is, for inputs below 2^28
		// bytes.
		words[15] = byteCount * 8;
		processBlock(words);
	}
		
	public void update(byte[] array) {
		update(array, 0, array.length);
	}
	
	public void update(byte b) {
		singleByte[0] = b;
		update(singleByte, 0, 1);
	}
	
	public void update(byte[] buffer, int off, int length) {
		
		// A null buffer is ignored and not counted.
		if (buffer == null) {
			return;
		}
		
		byte[] localarray = buffer;
		int localoffset = off;
		int locallength = length;
		
		// increase count for pad()
		byteCount += locallength;
		
		int index = 0;
		while (index < locallength) {
			// Copies no more than fits in the current 64-byte block.
			int copylen = Math.min(locallength-index, block.length-blockLength);
			System.arraycopy(localarray, localoffset+index, block, blockLength, copylen);
			index += copylen;
			blockLength += copylen;
			
			for (int copy = 0; copy < words.length; copy++) {
				words[copy] = 0;
			}
			
			// Only full blocks are hashed here; a partial block waits in block for more data or
			// for pad().
			if (blockLength >= block.length) {
				for (int i = 0; i < blockLength; i++) {
					words[i/4] |= (block[i] << (24-((i%4)*8))) & (255 << (24-((i%4)*8)));
				}
				processBlock(words);
				blockLength = 0;
			}
		}
	}
	
	int rotateLeft(int n, int s) {
		return ((n << s) | (n >>> (32-s)));
	}
	
	/**
	 * Steps 0-19 use choose, 20-39 and 60-79 use parity, and 40-59 use majority.
	 */
	int roundFunction(int t, int B, int C, int D) {
		if (t < 20) {
			return (B & C) | ((~B) & D);
		} else if (t < 40) {
			return B ^ C ^ D;
		} else if (t < 60) {
			return (B & C) | (B & D) | (C & D);
		} else {
			return B ^ C ^ D;
		}
	}
	
	int roundConstant(int t) {
		if (t < 20) {
			return 0x5A827999;
		} else if (t < 40) {
			return 0x6ED9EBA1;
		} else if (t < 60) {
			return 0x8F1BBCDC;
		} else {
			return 0xCA62C1D6;
		}
	}
	
	public void reset() {
		state0 = 0x67452301;
		state1 = 0xEFCDAB89;
		state2 = 0x98BADCFE;
		state3 = 0x10325476;
		state4 = 0xC3D2E1F0;
		// Each reset() allocates a new schedule array, which processBlock then reads and writes.
		schedule = new int[80];
		blockLength = 0;
		byteCount = 0;
	}
	
	public byte[] digest() {		
		// offload the intermediate hashes into the output bytes
		pad();
		byte[] b = new byte[20];
		// Each state word is written big-endian, state0 first, filling all 20 bytes.
		writeInt(b, writeInt(b, writeInt(b, writeInt(b, writeInt(b, 0, state0), state1), state2), state3), state4);

		return b;
	}

	/**
	 * Writes a single int to the output buffer, returning the
	 * modified offset.
	 */
	private int writeInt(byte[] b, int off, int v) {
		b[off++] = (byte)(v >> 24);
		b[off++] = (byte)((v>>16) & 0xFF);
		b[off++] = (byte)((v>>8) & 0xFF);
		b[off++] = (byte)(v & 0xFF);
		return off;
	}
	
	protected void processBlock(int[] w) {
		int t, temp;
		// w is always 16 words here, so this loop runs once per call.
		for (int i = 0; i < w.length; i+=16) {
			// the state before this block
			int Aa = state0;
			int Ba = state1;
			int Ca = state2;
			int Da = state3;
			int Ea = state4;

			for (t = 0; t < 80; t++) {
				if (t < 16) {
					schedule[t] = w[i + t];
				} else {
					// Schedule words 16 to 79 come from earlier words, rotated left by one.
					schedule[t] = rotateLeft(schedule[t-3] ^ schedule[t-8] ^ schedule[t-14] ^ schedule[t-16], 1);
				}
				
				temp = rotateLeft(state0, 5) + roundFunction(t, state1, state2, state3) + (state4 + schedule[t] + roundConstant(t));
				
				state4 = state3;
				state3 = state2;
				state2 = rotateLeft(state1, 30);
				state1 = state0;
				state0 = temp;
			}
			
			// int addition wraps modulo 2^32, which the hash relies on.
			state0 += Aa;
			state1 += Ba;
			state2 += Ca;
			state3 += Da;
			state4 += Ea;
			
			state0 &= 0xFFFFFFFF;
			state1 &= 0xFFFFFFFF;
			state2 &= 0xFFFFFFFF;
			state3 &= 0xFFFFFFFF;
			state4 &= 0xFFFFFFFF;
		}
	}
}
