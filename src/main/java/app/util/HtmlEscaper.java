/*
 * Converts the four characters &, <, > and " to and from their HTML entities by plain string
 * substitution. The two arrays are index-aligned and each pair is applied in a fixed order.
 */
package app.util;

public class HtmlEscaper {

    /**
     * "&" comes first so escape replaces it before any entity is inserted; otherwise the "&" of
     * "&lt;" would be escaped again.
     */
    private static final String[] PLAIN_CHARS = new String[]{ "&", "<", ">",
            "\""        };


    private static final String[] ENTITY_CHARS = new String[]{ "&amp;", "&lt;",
            "&gt;", "&quot;"        };

    
    public final static String unescape(String s) {
            // Reversing both arrays decodes "&amp;" last, so "&amp;lt;" becomes "&lt;" and not
            // "<".
            return replaceAll(s, reversed(ENTITY_CHARS), reversed(PLAIN_CHARS));
    }


    private static String[] reversed(String[] a) {
            String[] r = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                r[i] = a[a.length - 1 - i];
            }
            return r;
    }


    public final static String escape(String s) {
            return replaceAll(s, PLAIN_CHARS, ENTITY_CHARS);
    }


    /**
     * Null input is returned as null. For each pair in turn, every occurrence is replaced by
     * rebuilding the string around the match.
     */
    private final static String replaceAll(String sText,
                    String[] aNormalLetter,
                    String[] aEscapedLetter) {
            if (sText != null) {
                int nMatchIndex = 0;
                String sNormal = null;
                String sEscaped = null;
                String sStart = null;
                String sEnd = null;
                for (int i = 0; i < aNormalLetter.length; i++) {
                    sNormal = aNormalLetter[i];
                    sEscaped = aEscapedLetter[i];
                    nMatchIndex = 0;
                    while ((nMatchIndex = sText.indexOf(sNormal, nMatchIndex)) > -1) {
                        sStart = sText.substring(0, nMatchIndex);
                        sEnd = sText.substring(nMatchIndex + sNormal.length(), sText.length());
                        sText = sStart + sEscaped + sEnd;
                        // Skips past the inserted text; rescanning it would match the "&" inside
                        // "&amp;" forever.
                        nMatchIndex += sEscaped.length();
                    }
                }
            }
            return sText;
    }
} // end HtmlEscaper
