package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decodes quoted-printable to UTF-8 text with HTML character entities
 * (similar to QuotedPrintableDecoder)
 *
 */
public class QuotedPrintableWriter {
	private StringBuilder text;
	private ByteArrayOutputStream bytes;
    private String charset;
    
    public QuotedPrintableWriter(String charset) {
    	text = new StringBuilder();
    	bytes = new ByteArrayOutputStream();
    	this.charset = charset;
	}
    
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * pair must hold at least two bytes, both ASCII hex digits. Otherwise an exception is thrown
     * and nothing is buffered.
     */
    public void addHexPair(final byte[] pair) throws IOException {

    	String s =  "" + (char) pair[0] + (char) pair[1];
    	
    	text.append(s);
		int decoded = -1;
		try {
			decoded = Integer.parseInt(s, 16);
	
		} catch (final NumberFormatException e) {
	
			throw new IllegalArgumentException("invalid input: " + s);
		} 
		bytes.write((byte)(decoded & 0xff));
    }

	/**
	 * Writes the buffered bytes, decoded with the charset, to the output
	 * stream, with non-ASCII characters as numeric character references,
	 * and clears the buffer. Nothing is written if the text is blank, or if
	 * the charset is not UTF-8 and gives the same text as UTF-8.
	 */
    public void writeTo(final OutputStream os, final String tag) throws UnsupportedEncodingException, IOException {
    	if (bytes.size() == 0) {
    		return;
    	}
    	String s = null;

   	    boolean isUniquelyDecoded = false;
   	    isUniquelyDecoded = !"UTF-8".equals(charset);

   	    final String editorSource = new String(bytes.toByteArray(), "UTF-8").trim();
   	    // charset must be non-null here; a null charset makes this line throw.
   	    final String editorContent = new String(bytes.toByteArray(), charset);

   	    isUniquelyDecoded = isUniquelyDecoded && editorContent.equals(editorSource);

   	    // The buffer is cleared before the early returns, so skipped bytes are discarded, not kept
   	    // for the next call.
   	    bytes.reset();
   	    if (isUniquelyDecoded || editorSource.length() == 0) {
   	    	return;
   	    }
   	    text = new StringBuilder();
        final char[] chars = editorContent.trim().toCharArray();
        for (int idx = 0; idx < chars.length; ++idx) {
            // Chars below 0x80 go out as single bytes; others as "&#NNN;", for example "é" becomes
            // "&#233;". Each half of a surrogate pair gets its own reference.
            if (chars[idx] < '\200') {
                os.write((byte) chars[idx]);
            } else {
                s = "&#" + Integer.toString(chars[idx]) + ";";
                // tag is used as the charset name for the reference bytes.
                os.write(s.getBytes(tag));
            }
        }
    }

    public void flushTo(final OutputStream os) throws UnsupportedEncodingException, IOException {
    	writeTo(os, "UTF-8");
    }

}
