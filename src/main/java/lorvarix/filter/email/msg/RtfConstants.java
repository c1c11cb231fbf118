/*
 * Holds RTF control words and related markers as ASCII byte arrays built once at class load, along
 * with two lookups from numeric codes to Java charset names and parsers for their decimal string
 * forms. getCharsetName takes an RTF font charset number and returns null for any code it doesn't
 * list. getFontCharsetName takes a Windows language id and falls back to ISO-8859-1. Simplified
 * Chinese is delegated to CodePageMapper.getChineseCharset in both tables.
 */
package lorvarix.filter.email.msg;

import java.io.UnsupportedEncodingException;

import app.util.CodePageMapper;

public class RtfConstants {
	static final byte[] par = toBytes("par");
	static final byte[] mhtmlTag = toBytes("mhtmltag");
	static final byte[] htmlTag = toBytes("htmltag");
	static final byte[] htmlRtf = toBytes("htmlrtf");
	static final byte[] fontTable = toBytes("fonttbl");
	static final byte[] field = toBytes("field");
	static final byte[] nbsp = toBytes("&nbsp;");
	static final byte[] zeros = toBytes("00");
	static final byte[] openBrace = toBytes("{");
	static final byte[] closeBrace = toBytes("}");
	static final byte[] htmlRtf0 = toBytes("htmlrtf0");
	static final byte[] lang = toBytes("lang");
	static final byte[] fCharset = toBytes("fcharset");
	static final byte[] starUnderscore = toBytes("*_");
	static final byte[] starTilde = toBytes("*~");
	static final byte[] starDash = toBytes("*-");
	static final byte[] starPn = toBytes("*\\pn");
	static final byte[] pn = toBytes("pn");
	static final byte[] u = toBytes("u");
	static final byte[] ansiCpg = toBytes("ansicpg");
	static final byte escapeChars[] = { (byte) '\\', (byte) '{', (byte) '}',
			(byte) '\n', (byte) '\r', (byte) '-' };

	/**
	 * Encodes with the ASCII charset and falls back to the platform default encoding if that name
	 * is rejected.
	 */
	final static byte[] toBytes(String s) {
		byte[] b = null;
		try {
			b = s.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			System.err.println("Invalid charset specified in jiRTFConstants");
			b = s.getBytes();
		}

		return b;
	}

	// Maps an RTF font charset value to a Java charset name.
	public static String getCharsetName(int textCharset) {
		String jiCharset = null;

		switch (textCharset) {
		// 0 and 1 both give windows-1252, while 2 is listed only to return null, like an unknown
		// code.
		case 0:
		case 1:
			jiCharset = "windows-1252";
			break;

		case 2:
			break;

		case 128:
			jiCharset = "Shift_JIS";
			break;

		case 129:
			jiCharset = "x-windows-949";
			break;

		case 130:
			jiCharset = "x-Johab";
			break;

		case 134:
			jiCharset = CodePageMapper.getChineseCharset();
			break;

		case 136:
			jiCharset = "Big5";
			break;

		case 161:
			jiCharset = "windows-1253";
			break;

		case 162:
			jiCharset = "windows-1254";
			break;

		case 163:
			jiCharset = "windows-1258";
			break;

		// 177 and 181 both give windows-1255, and 178 to 180 all give windows-1256.
		case 177:
			jiCharset = "windows-1255";
			break;

		case 178:
		case 179:
		case 180:
			jiCharset = "windows-1256";
			break;

		case 181:
			jiCharset = "windows-1255";
			break;

		case 186:
			jiCharset = "windows-1257";
			break;

		case 204:
			jiCharset = "windows-1251";
			break;

		case 222:
			jiCharset = "x-windows-874";
			break;

		case 238:
			jiCharset = "windows-1250";
			break;

		case 254:
			jiCharset = "IBM437";
			break;

		case 255:
			jiCharset = "IBM850";
			break;

		default:
			jiCharset = null;
			break;
		}

		return jiCharset;
	}

	/**
	 * Trims before parsing, so ' 204 ' gives windows-1251; non-numeric text gives null rather than
	 * an exception.
	 */
	public static String parseCharsetName(String s) {
		String texCharset = null;

		try {
			texCharset = getCharsetName(Integer.parseInt(s.trim()));
		} catch (NumberFormatException ex) {
			// OK we failed
		}

		return texCharset;

	}

	// Maps a Windows language id to a Java charset name.
	public static String getFontCharsetName(int textCharset) {

		// Ids not listed below, such as 1058, give ISO-8859-1 rather than null.
		switch (textCharset) {
		default:

			return "ISO-8859-1";

		case 1025:
			return "windows-1256";

		// Every id from 1027 through 4108 in this fall-through group gives windows-1252; 1033 is
		// one example.
		case 1027:

		case 1030:
		case 1031:
		case 1033:
		case 1034:
		case 1035:
		case 1036:
		case 1039:
		case 1040:

		case 1043:
		case 1044:
		case 1046:
		case 1053:
		case 1057:
		case 1078:
		case 1089:
		case 2055:
		case 2057:
		case 2058:
		case 2060:
		case 2067:
		case 2068:
		case 2070:
		case 3084:
		case 4108:
			return "windows-1252";

			// Greek
		case 1032:
			return "windows-1253";

			// Central European
		case 1029:
		case 1038:
		case 1045:
		case 1048:
		case 1050:
		case 1051:
		case 2074:

			return "windows-1250";

			// Cyrillic
		case 1049:
			return "windows-1251";

			// Chinese traditional
		case 1028:
			return "Big5";

			// Chinese Simplified
		case 2052:
			return CodePageMapper.getChineseCharset();

			// Turkish
		case 1055:
			return "windows-1254";

			// Hebrew
		case 1037:
			return "windows-1255";

			// Vietnamese
		case 1066:
			return "windows-1258";

			// Japanese

		case 1041:
			return "Shift_JIS";

			// Thai

		case 1054:
			return "TIS-620";

			// Korean

		case 1042:
			return "EUC-KR";
		}
	}

	/**
	 * Unlike parseCharsetName, this does not trim, so ' 1033' fails to parse and gives null, while
	 * '1033' gives windows-1252.
	 */
	public static String parseFontCharsetName(String s) {
		String texCharset = null;

		try {
			int charset = Integer.parseInt(s);
			texCharset = getFontCharsetName(charset);
		} catch (NumberFormatException ex) {
		}

		return texCharset;

	}

}
