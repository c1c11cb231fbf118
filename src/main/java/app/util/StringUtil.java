/*
 * String tests built on character scans: blankness through TextUtil, a check that a string holds
 * only trailing line breaks, and an equality that ignores case and ASCII whitespace.
 */
package app.util;

import valritor.util.TextUtil;

public class StringUtil {

    public static final boolean isBlank(String aString) {
        return TextUtil.isEmpty(aString);
    }

    /**
     * Scans backwards from the last character over line breaks; returns true
     * when aString is null or the scan reaches the start of the string.
     *
     * @param aString string to test
     */
    public static final boolean isOnlyNewlines(String aString) {
        // Examples: null, "" and "\r\n" give true because the scan gets past index 0, while "a\n"
        // stops at the 'a' and gives false.
        boolean blank = (aString == null);
        if (!blank) {
            int size = aString.length();
            int counter = size - 1;
            while (counter != -1) {
                char a = aString.charAt(counter);
                if (a == '\n' || a == '\r') {
                    counter--;
                    continue;
                }
                break;
            }
            blank = (counter == -1);
        }
        return blank;
    }

    /**
     strings equality test, ignoring case and whitespace
     */
    public static boolean equalsIgnoreWhitespace(String a, String b) {
        boolean result = false;

        // Both arguments must be non-null. Example: "A b\t" and "ab" both reduce to "ab" and
        // compare equal.
        char ca[] = a.toLowerCase().toCharArray();
        char cb[] = b.toLowerCase().toCharArray();

        ca = stripWhitespace(ca);
        cb = stripWhitespace(cb);

        int count = 0;
        if (ca.length == cb.length) {
            for (int i = 0; i < ca.length; i++) {
                if (ca[i] == cb[i]) {
                    count++;
                } else {
                    break;
                }
            }
        }

        if (ca.length == cb.length && count == ca.length) {
            result = true;
        }

        return result;
    }

    /**
     * Removes only space, tab, line feed and carriage return, copies the remaining characters in
     * order, and trims the array to the number kept.
     */
    private static char[] stripWhitespace(char array[]) {
        char temp[] = new char[array.length];
        int pointer = 0;

        for (int i = 0; i < array.length; i++) {
            switch (array[i]) {
                case 0x20:
                case 0x09:
                case 0x0a:
                case 0x0d:
                    break;
                default:
                    temp[pointer++] = array[i];
                    break;
            }
        }

        if (pointer < temp.length) {
            char temp2[] = new char[pointer];
            System.arraycopy(temp, 0, temp2, 0, pointer);
            temp = temp2;
        }

        return temp;
    }

}
