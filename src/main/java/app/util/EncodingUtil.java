package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.io.SeekableSource;
import ji.logging.jiLogger;

public class EncodingUtil {
  
  public static final byte[] UTF8_BOM = new byte[] { (byte)0xef, (byte)0xbb, (byte)0xbf };
  public static final byte[] UTF16BE_BOM = new byte[] { (byte)0xfe, (byte)0xff };
  public static final byte[] UTF16LE_BOM = new byte[] { (byte)0xff, (byte)0xfe };
  public static final byte[] UTF32BE_BOM = new byte[] { (byte)0x00, (byte)0x00, (byte)0xfe, (byte)0xff };
  public static final byte[] UTF32LE_BOM = new byte[] { (byte)0xff, (byte)0xfe, (byte)0x00, (byte)0x00 };

  public static final byte[][] BOMS = new byte[][] { 
      UTF8_BOM,
      UTF16BE_BOM,
      UTF16LE_BOM,
      UTF32BE_BOM,
      UTF32LE_BOM
  };

  /**
   * Parallel to BOMS by index. The extra trailing null is what the "no BOM" index 5 maps to.
   */
  public static final String[] BOM_ENCODINGS = new String[] {
      "UTF-8",
      "UTF-16BE",
      "UTF-16LE",
      "UTF-32BE",
      "UTF-32LE",
      null
  };
  
	/**
	 * Returns the index in BOMS of the longest BOM that the buffer starts with, the first in array
	 * order on equal length, or 5 when none matches. The buffer must hold at least 4 bytes, the length of the
	 * longest BOM.
	 */
	private static int detectBom(byte[] buffer) {
    // 5 is the "no BOM" result. It equals BOMS.length and indexes the trailing null in
    // BOM_ENCODINGS.
    int bomType = 5;
    
		for (int i=0; i<BOMS.length; i++) {
		  int x = 0;
		  byte[] bom = BOMS[i];
			for (; x<bom.length; x++) {
				if (buffer[x] != bom[x])
					break;
			}
			if (x == bom.length && (bomType == 5 || bom.length > BOMS[bomType].length))
				bomType = i;
		}

    return bomType;
  }
	
  /** Return the type of encoding specified by the byte order marker of the given file or null if one could not be determined.
   * @throws IOException
   */
  public static String getEncoding(SeekableSource source) throws IOException {
    source.seek(0);
    
    // Four bytes cover the longest BOM.
    byte[] buffer = new byte[4];
    source.read(buffer);

    int bomType = detectBom(buffer);

    // On return the source is positioned just past the BOM, or at the start when there is none, so
    // callers read only content.
    if (bomType != 5) { 
      // move to after the BOM
      source.seek(BOMS[bomType].length);
    }
    else {
      source.seek(0);
    }

    return BOM_ENCODINGS[bomType];
  }
  
  /** Return the type of encoding specified by the byte order marker of the given file or null if one could not be determined.
   * @throws IOException
   */
  public static String getEncoding(InputStream in) throws IOException {
    // The stream must support mark/reset. The reset below rewinds these 4 bytes before only the
    // BOM bytes are consumed again.
    in.mark(4);
    
    byte[] buffer = new byte[4];
    in.read(buffer);

    int bomType = detectBom(buffer);

    in.reset();

    if (bomType != 5) { 
      // move to after the BOM
      in.read(buffer, 0, BOMS[bomType].length);
    }

    return BOM_ENCODINGS[bomType];
  }
  
  /** Returns the detected encoding using byte order marker for the given input stream.  
   *  If one could not be determined then one is constructed from the given fallbackEncoding
   *  and ungrokkable flag.
   *  <br>
   *  &nbsp;  
   *  <br>
   *  A fallback encoding of "Unicode" is converted to "ISO-8859-1".  When ungrokkable
   *  is set, a fallback encoding of "US-ASCII" is converted to "ISO-8859-1" as well.
   *  
   * @throws IOException 
   */
  public static String getEncodingWithDefault(InputStream in, String fallbackEncoding, boolean ungrokkable) throws IOException {
  	String encoding = getEncoding(in);
  	return applyDefaultEncoding(fallbackEncoding, ungrokkable, encoding);
  }  
  
  public static String getEncodingWithDefault(SeekableSource source, String fallbackEncoding, boolean ungrokkable) throws IOException {
  	String encoding = getEncoding(source);
  	return applyDefaultEncoding(fallbackEncoding, ungrokkable, encoding);
  }

	/**
	 * A detected encoding always wins. Otherwise the fallback is used, which may be null. A
	 * fallback of "unicode" (any case) becomes ISO-8859-1, and "us-ascii" also does when
	 * ungrokkable is set.
	 */
	private static String applyDefaultEncoding(String fallbackEncoding, boolean ungrokkable, String detectedEncoding) {
		String encoding = detectedEncoding;
  	if (encoding == null) {
  		encoding = fallbackEncoding != null ? fallbackEncoding : null;
  		
  		if ("unicode".equalsIgnoreCase(encoding))
  			encoding = "ISO-8859-1";
  		
  		if (ungrokkable && "us-ascii".equalsIgnoreCase(encoding))
  			encoding = "ISO-8859-1";
  	}
  	return encoding;
	}
	
	/**
	 * Probes support by encoding a sample string. The encoding must be non-null. If no probe
	 * succeeds, ISO-8859-1 is returned, so the result is never null.
	 */
	public static String ensureSupportedEncoding(String encoding, jiLogger textLog) {
		String validEncoding = encoding;
		boolean validEncodingNotFound = true;
		try {
			char[] chars = {'t', 'e', 's', 't'};
			(new String(chars)).getBytes(validEncoding);
			validEncodingNotFound = false;
		}
		catch (UnsupportedEncodingException e) {
			if (textLog != null)
				textLog.log("Unsupported character encoding:  " + encoding, e);
		}
		
		// For unsupported ISO encodings, drop trailing dash-separated parts
		// until a supported encoding is found
		if (validEncodingNotFound)
		{
			// Example: "ISO-8859-15-X" tries "ISO-8859-15" next and stops there if that is
			// supported. Only names starting with "ISO" are trimmed.
			if (validEncoding.indexOf("ISO") == 0 && validEncoding.indexOf("-") != -1){
				int lastDash = validEncoding.lastIndexOf('-');
				while (validEncodingNotFound && lastDash != -1){
				  validEncoding = validEncoding.substring(0,lastDash);
				  try {
				  	char[] chars = {'t', 'e', 's', 't'};
				  	(new String(chars)).getBytes(validEncoding);
			  		validEncodingNotFound = false;
				  	if (textLog != null)
				  		textLog.log("Fallback encoding of " + validEncoding + " used.");
				  }
					catch (UnsupportedEncodingException e) {
					  lastDash = validEncoding.lastIndexOf('-');
					}
				}
			}
		  
			if (validEncodingNotFound)
			{
				validEncoding = "ISO-8859-1";
				if (textLog != null) textLog.log("Default encoding of " + validEncoding + " used.");
			}
		}
		
		return validEncoding;
  }
}
