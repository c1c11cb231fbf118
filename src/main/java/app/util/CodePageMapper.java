/*
 * Maps a numeric code page to the name of a Java charset. getCharsetName switches over the listed
 * numbers and falls back to windows-1252 for any other value, so it never returns null. Code page
 * 936 is resolved at run time by getChineseCharset, which returns the first of GB18030 and GBK
 * that the running JVM can encode with, and GB2312 otherwise.
 */
package app.util;

import java.io.UnsupportedEncodingException;

public class CodePageMapper {
	/**
	 * @param codepage to lookup
	 * @return character encoding name supportable in Java for given codepage
	 */
	public static String getCharsetName(int codepage) {
		// The null start value never escapes, because every case and the default assign a name
		// before the return.
		String charsetName = null;
		switch(codepage) {
			case 437:
				charsetName = "IBM437";
				break;
			case 720: // DOS Arabic
				charsetName = "ISO-8859-6";
				break;
			case 819:
				charsetName = "ISO-8859-1";
				break;
			case 850:
				charsetName = "IBM850";
				break;
			case 852:
				charsetName = "IBM852";
				break;
			case 860:
				charsetName = "IBM860";
				break;
			case 862:
				charsetName = "IBM862";
				break;
			case 863:
				charsetName = "IBM863";
				break;
			case 864:
				charsetName = "IBM864";
				break;
			case 865:
				charsetName = "IBM865";
				break;
			case 866:
				charsetName = "IBM866";
				break;
			case 874:
				charsetName = "x-IBM874";
				break;
			case 932:
				charsetName = "windows-31j";
				break;
			case 936:
				// This is the only case whose answer depends on the JVM, since it probes which
				// Chinese charsets are installed.
				charsetName = getChineseCharset();
				break;
			case 949: // Korean
				charsetName = "x-IBM949";
				break;
			case 950:
				charsetName = "x-IBM950"; // Traditional Chinese
				break;
			case 1250:
				charsetName = "windows-1250";
				break;
			case 1251:
				charsetName = "windows-1251";
				break;
			case 1252:
				charsetName = "windows-1252";
				break;
			case 1253:
				charsetName = "windows-1253";
				break;
			case 1254:
				charsetName = "windows-1254";
				break;
			case 1255:
				charsetName = "windows-1255";
				break;
			case 1256:
				charsetName = "windows-1256";
				break;
			case 1257:
				charsetName = "windows-1257";
				break;
			case 1258:
				charsetName = "windows-1258";
				break;
			case 1361: // Korean
				charsetName = "x-Johab";
				break;
			case 10000: // MAC encoding
				charsetName = "x-MacRoman";
				break;
			case 10004: // MAC encoding
				charsetName = "x-MacArabic";
				break;
			case 10005: // MAC encoding
				charsetName = "x-MacHebrew";
				break;
			case 10006: // MAC encoding
				charsetName = "x-MacGreek";
				break;
			case 10007: // MAC encoding
				charsetName = "x-MacCyrillic";
				break;
			case 10029: // MAC encoding
				charsetName = "windows-1250"; // Need to determine if this mapping is accurate
				break;
			case 10081: //MAC encoding
				charsetName = "x-MacTurkish";
				break;
			case 65001:
				charsetName = "UTF-8";
				break;
			// Any unlisted number, including 0 or a negative value, gets the same name as 1252, so
			// callers cannot tell an unknown page from 1252.
			default:
				charsetName = "windows-1252";
				break;
		}
		
		return charsetName;
	}
	
	/**
	 * Only whether getBytes throws UnsupportedEncodingException matters; the encoded bytes are
	 * discarded.
	 */
	public static String getChineseCharset() {
		char[] chars = {'t', 'e', 's', 't'};
		String chineseCharset = "GB18030";
		try {
			(new String(chars)).getBytes(chineseCharset);

		}
		catch (UnsupportedEncodingException e) {
			// GBK is probed only after GB18030 has been rejected.
			chineseCharset = "GBK";
			try {
				(new String(chars)).getBytes(chineseCharset);

			}
			catch (UnsupportedEncodingException e2) {
				// GB2312 is returned without being probed, as the last choice.
				chineseCharset = "GB2312";
			}

		}
		return chineseCharset;
	}
}
