package valritor.util;

import java.awt.Color;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

//
// Misc text functions.
//
public abstract class TextUtil {

	public static boolean customized = false;

	// Product version tag.
	public final static String versionTag = "v1".toUpperCase();

	/**
	 * This array runs parallel to colorValues. Entry i here names the colour at index i there, so
	 * both must change together. Names are lower case because input is lower-cased before the
	 * lookup.
	 */
	private static final String[] colorNames = { "black", "blue", "cyan", "darkgray", "gray", "green", "lightgray",
			"magenta", "orange", "pink", "red", "white", "yellow" };
	private static final Color[] colorValues = { new Color(0, 0, 0), // black
			new Color(0, 0, 255), // blue
			new Color(0, 255, 255), // cyan
			new Color(64, 64, 64), // darkgray
			new Color(128, 128, 128), // gray
			new Color(0, 255, 0), // green
			new Color(192, 192, 192), // lightgray
			new Color(255, 0, 255), // magenta
			new Color(255, 200, 0), // orange
			new Color(255, 175, 175), // pink
			new Color(255, 0, 0), // red
			new Color(255, 255, 255), // white
			new Color(255, 255, 0) // yellow
	};

	/**
	 * Parse an integer, ignoring whitespace; returns defValue if not numeric.
	 * 
	 * @param str
	 * @param defValue
	 * @return integer value of the number string
	 */
	public static final int parseIntOrDefault(String str, int defValue) {
		// Whitespace is stripped anywhere in the string. The first char <= 32 starts ret with the
		// text before it, and later chars are appended. Examples: " 12" gives "12", "1 2" gives
		// "12".
		if (str == null)
			return defValue;
		if (str.length() == 0)
			return defValue;

		String ret = null;
		char ch;
		int i;
		for (i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if (ch <= 32 && ch != '-') {
				if (ret == null) {
					if (i == 0)
						ret = "";
					else
						ret = str.substring(0, i);
				}
			} else {
				if (ret != null)
					ret += ch;
			}
		}

		// With no whitespace at all, the whole string is parsed. If it is not a plain integer, the
		// decimal parse is truncated toward zero: "3.7" gives 3, "-3.7" gives -3.
		if (ret == null) {
			// Do quick check and handle nicer than throwing exception
			if (isNumeric(str)) {
				// Fall back to a decimal parse if not a plain integer
				try {
					return Integer.parseInt(str);
				} catch (NumberFormatException nfe) {
					try {
						return (int) Double.parseDouble(str);
					} catch (NumberFormatException nfe2) {
						return defValue;
					}
				}
			}
			return defValue;
		} else if (isNumeric(ret))
			return parseIntOrDefault(ret, defValue);

		return defValue;
	}

	/**
	 * Fast check to see if a string is totally numeric.
	 * <p>
	 * 
	 * @param str
	 * @return true: numeric / false:not-numeric
	 */
	public static final boolean isNumeric(String str) {
		// Digits, '.' and '-' are accepted in any position and number, so "1-2" and ".." pass.
		// Character.isDigit also accepts non-ASCII digits.
		boolean ret = true;

		if (str == null)
			return false;
		if (str.length() == 0)
			return false;

		char ch;
		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if (Character.isDigit(ch) == false) {
				if (ch != '.' && ch != '-') {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Fast check to see if a character is a number
	 * <p>
	 * 
	 * @param ch
	 */
	public static final boolean isDigit(char ch) {
		// 0 to 9
		return (ch >= 48 && ch <= 57);
	}

	/**
	 * Fast check to see if a character is a letter a-z/A-Z
	 * <p>
	 * 
	 * @param ch
	 */
	public static final boolean isLetter(char ch) {
		// 'a' to 'z'
		// || 'A' to 'Z'
		return ((ch >= 97 && ch <= 122) || (ch >= 65 && ch <= 90));
	}

	/**
	 * Safely convert a string to a int with exceptions handled. Returns 0 if
	 * error.
	 * 
	 * @param value
	 */
	public static final int parseIntSafe(String value) {
		// Returns 0 for null, empty or non-numeric input. Text that passes isNumeric but fails
		// integer parsing, such as "1.5", is logged and also gives 0.
		int ret = 0;
		if (!isEmpty(value)) {
			String trim = trimText(value);
			try {
				if (trim != null && isNumeric(trim)) {
					ret = Integer.parseInt(trim);
				}
			} catch (Exception exx) {
				jiLogManager.handleException("", exx);
			}
		}
		return ret;
	}

	/**
	 * Trim text safely: Handle nulls and also strip out control characters if
	 * requested.
	 *
	 * @param strText
	 * @param removeControls
	 * @return String
	 */
	public static final String cleanText(String strText, boolean removeControls) {
		// Null passes through as null. Trimming runs before control removal. \p{C} covers the
		// Unicode control, format, surrogate, private-use and unassigned categories.
		String ret = strText;
		try {
			if (ret != null) {
				ret = ret.trim();
				if (removeControls && ret != null) {
					ret = ret.replaceAll("\\p{C}", "");
				}
			}
		} catch (Exception exx) {
			jiLogManager.handleException("", exx);
		}
		return ret;
	}

	/**
	 * Trim text safely: Handle nulls.
	 *
	 * @param strText
	 * @return String
	 */
	public static final String trimText(String strText) {
		return cleanText(strText, false);
	}

	/**
	 * Check well string is either null or empty.
	 *
	 * @param org
	 * @return
	 */
	public static final boolean isEmpty(String org) {
		// A string of only whitespace is not empty here.
		return (org == null || org.length() == 0);
	}

	/**
	 * Check well string array is either null or empty.
	 *
	 * @param org
	 * @return
	 */
	public static final boolean isEmptyArray(String[] org) {
		return (org == null || org.length == 0);
	}

	/**
	 * Quick simple compare of versions.
	 *
	 * @return -1 older, 0 equal, 1 newer
	 */
	public static final int compareVersion(String version, int[] minver) {

		// Parse it into ints.
		StringTokenizer tokens = new StringTokenizer(version, ".");
		// Missing parts on either side count as 0, and a non-numeric part parses as 0. So "1.2"
		// equals {1,2,0}, and "1.10" against {1,9} gives 1. The first differing part decides.
		int vercount = tokens.countTokens();
		int count = Math.max(vercount, minver.length);
		for (int i = 0; i < count; i++) {
			int ver = 0;
			int min = 0;

			if (tokens.hasMoreTokens()) {
				ver = parseIntOrDefault(tokens.nextToken(), 0);
			}
			if (i < minver.length) {
				min = minver[i];
			}
			if (ver != min) {
				// Old or new?
				return (ver < min) ? -1 : 1;
			}
		}

		// is equal
		return 0;
	}

	/**
	 * Any exception, including interruption or a negative sleepTime, is logged rather than thrown.
	 */
	public static final void sleep(int sleepTime, int waitId, String logName) {
		try {
			if (jiLogManager.monitorWaitLoops) {
				jiLogManager.logText(logName, "Sleep id:" + waitId + ", time:" + sleepTime);
			}
			Thread.sleep(sleepTime);
		} catch (Exception exx) {
			jiLogManager.handleException(logName, exx);
		}
	}

	/**
	 * The default applies only to null input. Any other text, including empty, gives false unless
	 * it equals "true" ignoring ASCII case.
	 */
	public static final boolean parseBooleanOr(String value, boolean defValue) {
		String trim = trimText(value);
		if (trim != null) {
			return (toLowerCase2(trim).equals("true")) ? true : false;
		}
		return defValue;
	}

	/**
	 * A token counts as true if it contains "true" anywhere. Empty tokens are skipped, so
	 * "true,,false" gives two entries. Null input gives null.
	 */
	public static final boolean[] parseBooleanArray(String value) {
		String trim = trimText(value);
		if (trim != null) {

			StringTokenizer tnz = new StringTokenizer(trim, ",");
			int count = tnz.countTokens();

			boolean result[] = new boolean[count];
			for (int i = 0; i < count; i++) {
				String tmp = tnz.nextToken();
				if (tmp != null && toLowerCase2(tmp).indexOf("true") >= 0) {
					result[i] = true;
				}
			}
			return result;
		}
		return null;
	}

	public static final boolean parseBoolean(String value) {
		return parseBooleanOr(value, false);
	}

	public static final Color parseColor(String value, Color defValue) {
		return parseColorSpec(value, defValue, false);
	}

	public static final Color parseColorSpec(String value, Color defValue, boolean allowAlpha) {
		String colorStr = trimText(value);
		// colorStr is kept only when it is non-empty.
		if (!isEmpty(colorStr) == false) {
			colorStr = null;
		}

		if (colorStr != null) {
			colorStr = toLowerCase2(colorStr);
			try {
				// Is known name
				for (int i = 0; i < colorNames.length; i++) {
					if (colorStr.equals(colorNames[i])) {
						return colorValues[i];
					}
				}
			} catch (Exception exx) {
				jiLogManager.handleException("", exx);
			}

			// Try comma separated RGB(A) format
			String red = null;
			String green = null;
			String blue = null;
			String alpha = null;

			StringTokenizer tnz = new StringTokenizer(colorStr, ",");
			int tokens = tnz.countTokens();

			// Exactly four parts with alpha, or exactly three without, are accepted; other counts
			// give defValue. A bad part parses as 0. java.awt.Color throws
			// IllegalArgumentException for values outside 0-255, and nothing here catches it.
			if (allowAlpha) {
				if (tokens == 4) {
					red = trimText(tnz.nextToken());
					green = trimText(tnz.nextToken());
					blue = trimText(tnz.nextToken());
					alpha = trimText(tnz.nextToken());

					if (red != null && green != null && blue != null && alpha != null) {
						return new Color(TextUtil.parseIntSafe(red), TextUtil.parseIntSafe(green),
								TextUtil.parseIntSafe(blue), TextUtil.parseIntSafe(alpha));
					}
				}
			} else {
				if (tokens == 3) {
					red = trimText(tnz.nextToken());
					green = trimText(tnz.nextToken());
					blue = trimText(tnz.nextToken());

					if (red != null && green != null && blue != null) {
						return new Color(TextUtil.parseIntSafe(red), TextUtil.parseIntSafe(green),
								TextUtil.parseIntSafe(blue));
					}
				}
			}
		}
		return defValue;
	}

	/**
	 * Safe ASCII string to lower case method.
	 * 
	 * @param text
	 * @return
	 */
	public static final String toLowerCase2(String text) {
		if (text != null) {
			int size = text.length();
			char[] chars = new char[size];
			char ch;
			for (int i = 0; i < size; i++) {
				ch = text.charAt(i);
				// Check for uppercase and shift by 32
				if (ch > 64 && ch < 91) {
					ch += (char) 32;
				}
				chars[i] = ch;
			}
			return new String(chars);
		}

		return "";
	}

	/**
	 * Parse comma seperated string array.
	 * 
	 * @param value
	 * @return
	 */
	public static final String[] parseStringArray(String value) {
		// Empty tokens are dropped and each entry is trimmed. Null input gives null.
		String trim = trimText(value);
		if (trim != null) {
			StringTokenizer tnz = new StringTokenizer(trim, ",");
			int count = tnz.countTokens();

			String result[] = new String[count];
			for (int i = 0; i < count; i++) {
				String tmp = tnz.nextToken();
				if (tmp != null) {
					result[i] = trimText(tmp);
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Master disable flag; always false.
	 * <p>
	 * 
	 * @return
	 */
	public final static boolean isDisabled() {
		return false;
	}
	
	/**
	 * Join with dot separator, but faster.
	 *
	 * @param obj1
	 * @param obj2
	 *
	 * @return
	 */
	public final static String joinWithDot(String obj1, String obj2) {
		// obj1 must be non-null because the StringBuffer constructor throws on null. A null obj2
		// is appended as "null".
		StringBuffer buf = new StringBuffer(obj1);
		buf.append(".");
		buf.append(obj2);
		return buf.toString();
	}

	/**
	 * Function to clean up names so they have space/slash removed.
	 */
	public static final String sanitizeName(String name) {
		// Example: " a b.c/d " becomes "abcd". The low-byte test also drops non-ASCII chars whose
		// low byte is <= 32, such as U+0120.
		String ret = name;

		try {
			if (ret != null) {
				// Remove any spaces at start and end.
				while (ret.startsWith(" ")) {
					ret = ret.substring(1);
				}
				while (ret.endsWith(" ")) {
					ret = ret.substring(0, ret.length() - 1);
				}

				// Remove any white/control characters.
				if (ret != null) {
					char[] chars = ret.toCharArray();
					ret = "";

					for (int i = 0; i < chars.length; i++) {
						if (((int) (chars[i]) & 0x0FF) <= 32) {
							continue;
						}
						// Also strip out . / \ chars
						if (chars[i] == '.' || chars[i] == '/' || chars[i] == '\\') {
							continue;
						}
						ret += chars[i];
					}
				}
			}
		} catch (Exception exx) {
			jiLogManager.handleException(null, exx);
		}
		return ret;
	}

	/**
	 * Count code points for a char array.
	 *
	 * @param chars
	 * @return
	 */
	public static final int countCodePoints(char[] chars) {
		if (chars != null && chars.length != 0) {
			int i = 0;
			int count = 0;
			while (i < chars.length) {
				// A surrogate pair counts as one code point, so a letter followed by an emoji (3
				// chars) gives 2. An unpaired surrogate counts as one.
				int cp = Character.codePointAt(chars, i);
				i += Character.charCount(cp);
				count++;
			}
			return count;
		}
		return 0;
	}

	/**
	 * Get code points for a char array.
	 *
	 * @param chars
	 * @return
	 */
	public static final int[] toCodePoints(char[] chars) {
		// The array is sized by the same stepping used below, so the loop fills it exactly.
		int[] cps = new int[countCodePoints(chars)];
		int idx = 0;
		int i = 0;
		while (i < chars.length) {
			int cp = Character.codePointAt(chars, i);
			i += Character.charCount(cp);
			cps[idx++] = cp;
		}
		return cps;
	}

	/**
	 * Count code points for a string
	 *
	 * @param text
	 * @return
	 */
	public static final int countCodePoints(String text) {
		if (isEmpty(text)) {
			return 0;
		}
		int i = 0;
		int count = 0;
		while (i < text.length()) {
			i += Character.charCount(text.codePointAt(i));
			count++;
		}
		return count;
	}

	/**
	 * Get code points for a string
	 * 
	 * @param text
	 * @return
	 */
	public static final int[] toCodePoints(String text) {
		int[] cps = new int[countCodePoints(text)];
		int idx = 0;
		int i = 0;
		while (i < text.length()) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			cps[idx++] = cp;
		}
		return cps;
	}
}
