package app.decode;

/**
 * Lookup table of a CCITT run-length code: table[code][length] is the run length of the code
 * with that many bits and that value, or -9 when no code of that length has that value (more bits
 * are needed).
 */
public class HuffmanTable {

	/** Entry for a bit pattern that is not a complete code. */
	private static final short MORE_BITS = -9;

	public short[][] table;

	/**
	 * Fills the table from (code, bit length, run length) triples and returns the length of the
	 * shortest code, the number of bits a decoder reads before its first lookup.
	 */
	public int build(short[] data) {
		int maxLength = 0;
		for (int i = 0; i + 2 < data.length; i += 3)
			maxLength = Math.max(maxLength, data[i + 1]);
		table = new short[1 << maxLength][maxLength + 1];
		for (short[] row : table)
			java.util.Arrays.fill(row, MORE_BITS);
		int minLength = maxLength;
		for (int i = 0; i + 2 < data.length; i += 3) {
			int code = data[i], length = data[i + 1];
			short run = data[i + 2];
			if (code < 0 || length < 0 || code >= (1 << length))
				continue;
			table[code][length] = run;
			if (run != MORE_BITS && length > 0)
				minLength = Math.min(minLength, length);
		}
		return minLength;
	}
}
