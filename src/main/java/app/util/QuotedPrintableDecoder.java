/*
 * Decodes quoted-printable input one hex pair at a time, keeping state between calls. decode
 * buffers bytes in a six-byte buffer until the expected sequence is complete, returning null
 * meanwhile. It then returns either the raw bytes or, for a multi-byte UTF-8 sequence, an ASCII
 * "&#N;" reference. Callers must keep one instance per stream and call reset() to drop a half-read
 * sequence. setCharset must name UTF-8 for bytes to be grouped into sequences at all.
 */
package app.util;

import java.io.UnsupportedEncodingException;

/**
 * Decoder for quoted-printable format
 *
 */
public class QuotedPrintableDecoder {
    private byte[] buffer;
    private int bufferCount;
    private int expectedLength;
    private boolean utf8;
    private String charset;
    private boolean lenient;

    public QuotedPrintableDecoder(boolean utf8_) {
        this(utf8_, false);
    }
    public QuotedPrintableDecoder(boolean utf8_, boolean lenient_) {
        buffer = new byte[6];
        this.utf8 = true;
        lenient = false;
 
        utf8 = utf8_;

        lenient = lenient_;
        // Clears the buffer count and expected length; the byte buffer itself is reused without
        // clearing.
        reset();
    }

    public void reset() {
        bufferCount = 0;
        expectedLength = 0;
    }

    public byte[] decode(byte[] bytes_)
            throws UnsupportedEncodingException {

            // Exactly two characters are required; any other length throws
            // IllegalArgumentException.
            if (bytes_ == null || bytes_.length != 2)
                throw new IllegalArgumentException();
            String hex_ = "" + (char) bytes_[0] + (char) bytes_[1];

		int decoded_ = -1;
		try {
			decoded_ = Integer.parseInt(hex_, 16);
	
		} catch (final NumberFormatException e) {
	
			// A pair that is not hex is returned unchanged. No state is touched, so a pending
			// sequence still waits for its next byte.
			return bytes_;
		}

            byte[] res_ = null;
            // A zero expected length means this byte starts a new sequence; its high nibble picks
            // the length.
            if (expectedLength == 0) {
                buffer[bufferCount++] = (byte) (decoded_ & 0xff);
                // A decoded value of 61, a disabled utf8 flag, or a non-UTF-8 charset makes every
                // byte a one-byte sequence.
                if (decoded_ != 61 && utf8) {
                    if (charset != null && charset.equalsIgnoreCase("UTF-8")) {
                        // length of the UTF-8 sequence from its lead byte
                        switch (decoded_ & 0xf0) {
                        // Any lead nibble other than C, D, E or F, including continuation bytes
                        // 8x–Bx, counts as a one-byte sequence.
                        default:
                            expectedLength = 1;
                            break;

                        case 192: 
                        case 208: 
                            expectedLength = 2;
                            break;

                        case 224: 
                            expectedLength = 3;
                            break;

                        case 240: 
                            expectedLength = 4;
                            break;
                        }
                    } else {
                        expectedLength = 1;
                    }
                } else {
                    expectedLength = 1;
                }
            } else
            if (bufferCount < expectedLength)
                buffer[bufferCount++] = (byte) (decoded_ & 0xff);
            // After a lead byte with expected length 1 this is already true, so single bytes
            // return at once.
            if (expectedLength == bufferCount) {
                if (utf8 && expectedLength != 1) {
                    int unicode_ = 0;
                    switch (expectedLength) {
                    default:
                        break;

                    case 2: 
                        // Example: C3 A9 gives (0x03 << 6) | 0x29 = 233, returned as "&#233;".
                        unicode_ = (buffer[0] & 0x1f) << 6 | buffer[1] & 0x3f;
                        break;

                    case 3: 
                        // Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 8364,
                        // returned as "&#8364;".
                        unicode_ = (buffer[0] & 0xf) << 12 | (buffer[1] & 0x3f) << 6 | buffer[2] & 0x3f;
                        break;

                    case 4: 
                        unicode_ = (buffer[0] & 7) << 18 | (buffer[1] & 0x3f) << 12 | (buffer[2] & 0x3f) << 6 | buffer[3] & 0x3f;
                        break;
                    }
                    String temp_ = "&#" + Integer.toString(unicode_, 10) + ";";
                    res_ = temp_.getBytes("UTF-8");
                } else  {
                    res_ = new byte[expectedLength];
                    for(int idx = 0; idx < res_.length; idx++)
                        res_[idx] = buffer[idx];
                }
                // Resetting here makes the next call start a new sequence.
                bufferCount = 0;
                expectedLength = 0;
            }
            // null means the sequence is still incomplete; the caller writes nothing and feeds the
            // next pair.
            return res_;
        }

    public void setCharset(String charset_) {
        charset = charset_;
    }

    /**
     * A stream that decodes the quoted-printable text written to it into out; with htmlEntities,
     * UTF-8 sequences are written as HTML character references.
     */
    public static FlaggedOutputStream wrapFlagged(java.io.OutputStream out, boolean htmlEntities, String charset) {
        return QuotedPrintable.decodingStream(out, charset, htmlEntities);
    }
}
