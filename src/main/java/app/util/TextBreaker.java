package app.util;

import java.text.BreakIterator;
import java.util.Locale;

import app.document.ViewerSettings;

/**
 * Very thin class to leverage {@link BreakIterator} to serve as a helper class
 * for the purpose of text break analysis. Use method
 * {@link #breakPositions(String, Locale, boolean, String)} to return a boolean array
 * corresponding to all of the character indices in its input string. Each value
 * in the boolean array indicates whether or not the character at that same
 * position is followed by a line break opportunity.
 * 
 */
public class TextBreaker {

  /**
   * Find Line break positions.
   * 
   * @param text
   *          The String to search
   * @param locale
   *          The locale for the text
   * @param unixEols
   *          When false, breaks directly after a line feed or carriage return
   *          are ignored.
   * @param method
   *          The line break method setting
   * 
   * @return Array of Boolean*'s indicating breakable positions.
   */
  public static final boolean[] breakPositions(String text, Locale locale, boolean unixEols, String method) {

    // breaks[i] is true when a break is allowed after character i.
    boolean[] breaks = new boolean[text.length()];
    BreakIteratorFactory breakIt = new BreakIteratorFactory();

    BreakIterator lineIt = breakIt.createBreakIterator(
        ViewerSettings.isBooleanSet(method, ViewerSettings.complexBreakLineMethod), locale);

    lineIt.setText(text);

    // Boundary b lies between characters b-1 and b, so the flag goes at b-1. Boundary 0, the text
    // start, is never flagged.
    for (int boundary = lineIt.first(); boundary != BreakIterator.DONE; boundary = lineIt.next()) {
      if (!unixEols) {
        int lastCharPos = boundary - 1;
        if (lastCharPos >= 0 && lastCharPos < text.length()) {
          char c = text.charAt(lastCharPos);
          if (c == '\n' || c == '\r') {
            // Zeroing only suppresses this flag. next() advances from the iterator's own position,
            // not from this variable.
            boundary = 0;
          }
        }
      }

      if (boundary > 0) {
        breaks[boundary - 1] = true;
      }
    }

    return breaks;
  }
}
