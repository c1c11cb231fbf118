/*
 * Picks a code page number for an RTF byte stream from its leading control words. Each backslash
 * closes the text collected since the previous backslash, and that text must start with the next
 * expected word in rtfTokens; the first text that doesn't ends the scan. The number of matched
 * words picks the result: 3 gives 101, all 4 give 99, and fewer leave the default of 103.
 */
package lorvarix.filter.email.msg;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import app.util.ByteArrayMatcher;

public class RtfCodePageDetector {
	static final byte[][] rtfTokens = new byte[][] {
			toAsciiBytes("rtf1"),
			toAsciiBytes("ansi"),
			toAsciiBytes("ansicpg"),
			toAsciiBytes("fromhtml")
	};

	private final static byte[] toAsciiBytes(String s) {
		byte[] b = null;
		try {
			b = s.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			System.err.println("Invalid charset specified in jiRTFConstants");
			b = s.getBytes();
		}

		return b;
	}

	/**
	 * Example: '{\rtf1\ansi\ansicpg1252\deff0\x' matches rtf1, ansi and ansicpg, fails on deff0,
	 * and returns 101; text after the last backslash is never checked.
	 */
	public static int detectCodePage(byte bytes[]) {
		int codePage = 103;
		int tokenMarker = 0;

		ByteArrayOutputStream tokenStream = null;

		int i;

		int bytesLen = bytes.length;
		for (i = 0; i < bytesLen; i++) {

			if (tokenMarker >= rtfTokens.length) {
				break;
			}

			switch (bytes[i]) {
			case (byte) '\\':
				if (tokenStream == null) {
					tokenStream = new ByteArrayOutputStream();
				} else { // token ended
					if (ByteArrayMatcher.bytesMatchPrefix(
							tokenStream.toByteArray(), rtfTokens[tokenMarker],
							false)) {
						tokenMarker++;
						tokenStream = new ByteArrayOutputStream();
					} else {
						// reached a token which does not have anything to
						// do with charsets - leave the loop
						i = bytesLen + 1;
					}
				}

				break;

			default:
				if (tokenStream != null) {
					tokenStream.write(bytes[i]);
				}
				break;
			}
		}

		switch (tokenMarker) {
		case 3:
			codePage = 101;
			break;
		case 4:
			codePage = 99;
			break;
		default:
			// use default if we cannot determine code page
			break;
		}

		return codePage;
	}
}
