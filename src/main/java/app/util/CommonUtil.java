package app.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.SystemColor;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ui.awt.AnnotationGroup;
import app.document.ViewerSettings;
import ji.res.Messages;
import ji.secure.ExtraField;
import valritor.logging.jiLogManager;
import valritor.util.FlagUtil;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.StringUtil;
import valritor.util.TextUtil;

/**
 * General application utility.
 */
public abstract class CommonUtil extends TextUtil
{
    protected static String cachedName = null;

    /**
     * No sharpness mode.
     */
    public static final Sharpness nullMode = null;

    /**
     * Sharp mode.
     */
    public static final Sharpness sharpMode = Sharpness.SHARP;

    /**
     * Sharper mode.
     */
    public static final Sharpness sharperMode = Sharpness.SHARPER;

    /**
     * Cached annotation numbers, indexed by group name.
     */
    public static AnnotationGroup noteCounters = null;

    private static int lastValue = 0;
    private static int lastCount = 0;

    /**
     * App-specific fields.
     */
    private static ExtraField[] extraFields = null;

    /**
     * Horizontal resolution.
     */
    protected static int horizontalDpi = 75;

    /**
     * Vertical resolution.
     */
    protected static int verticalDpi = 105;

    /**
     * Flag belonging to the cached image.
     */
    protected static boolean imageLoaded = false;

    /**
     * Cached image.
     */
    protected static Image cachedImage = null;

    /**
     * Flag belonging to the fallback image.
     */
    protected static boolean cachedFlag = false;

    /**
     * Fallback image.
     */
    protected static Image fallbackImage = null;

    /**
     * Get an upper case value for a string. This method only changes letters
     * from "a" through "z".
     *
     * @param aString String to convert
     */
    public static final String toUpperAscii(
            String aString)
    {
        StringBuffer buf = new StringBuffer();
        int chr;
        if (aString != null) {
            for (int i = 0; i < aString.length(); i++) {
                chr = aString.charAt(i);
                // The bounds '`' and '{' enclose exactly 'a'..'z'. Subtracting 32 maps each letter
                // to its upper case, so 'a' (97) becomes 'A' (65). Other characters are copied
                // unchanged, and null gives "".
                if (chr > '`' && chr < '{') {
                    chr -= 32;
                }
                buf.append((char) chr);
            }
        }
        return buf.toString();
    }

    /**
     * Check if a string indicates a "yes" value. Case is ignored. All other values,
     * including null, return false.
     *
     * @param aValue Value to check.
     */
    public static final boolean parseYesNo(
            String aValue)
    {
        if (aValue == null) {
            return false;
        }
        // Surrounding whitespace is ignored. Only "yes", "true" and "1", in any case, give true.
        aValue = aValue.trim();
        return aValue.equalsIgnoreCase("yes")
                || aValue.equalsIgnoreCase("true")
                || aValue.equalsIgnoreCase("1");
    }

    /**
     * Construct a locale from a language code. If the language or the country corresponds
     * to the current locale, the current locale is returned, otherwise a new locale
     * without a variant is created: new Locale( [language], [country], "").
     *
     * @param langStr Code to parse.
     * @see Locale
     */
    public static final Locale parseLocale(
            String langStr)
    {
        Locale myLoc = Locale.getDefault();

        String normalized = Messages.normalizeLocale(langStr);

        String lang = "";
        String cntry = "";
        // Everything after the first underscore of the normalized code is taken as the country.
        int pos = normalized.indexOf("_");
        if (pos != -1) {
            cntry = normalized.substring(pos + 1);
            lang = normalized.substring(0, pos);
        }
        else {
            lang = normalized;
        }
        // Either a matching language or a matching country, compared in lower case, is enough to
        // reuse the default locale.
        if (myLoc.getLanguage().equals(lang) || myLoc.getCountry().toLowerCase().equals(cntry)) {
            return myLoc;
        }
        else { // create a new locale without a variant
            return new Locale(lang, cntry, "");
        }
    }

    /**
     * Find an available locale matching the language and country of the specified code.
     * Returns the default locale or null if none is found.
     *
     * @param code          Locale code to look for, in the form language_country.
     * @param defaultIfNone Flag indicating if caller wants the default locale if no match found.
     */
    public static final Locale findLocale(
            String code,
            boolean defaultIfNone)
    {
        String language = "";
        String country = "";
        String localeCode = "";
        Locale[] localeArray;

        if (!ViewerUtil.isEmpty(code)) {
            // Only the first two underscore-separated parts are used. "en_US_x" gives language
            // "en" and country "US", and the variant is ignored.
            int pos = code.indexOf('_');
            if (pos == -1) {
                language = code;
            } else {
                language = code.substring(0, pos);
                if (code.length() > pos) {
                    localeCode = code.substring(pos + 1);
                }
            }
            if (localeCode.length() > 0) {
                pos = localeCode.indexOf('_');
                if (pos == -1) {
                    country = localeCode;
                } else {
                    country = localeCode.substring(0, pos);
                }
            }

            localeArray = Locale.getAvailableLocales();

            // Language and country must match exactly, including case. A code without a country
            // matches only a locale with an empty country.
            for (int i = 0; i < localeArray.length; i++) {
                localeCode = localeArray[i].getCountry();
                if (localeArray[i].getLanguage().equals(language) &&
                        localeCode.equals(country)) {
                    return localeArray[i];
                }
            }
        }
        // Empty codes and codes with no match fall back to the default locale or null, depending
        // on defaultIfNone.
        if (defaultIfNone) {
            return Locale.getDefault();
        }
        return null;
    }

    /**
     * Format a date according to a locale.
     *
     * @param date Date to format.
     * @param l    Locale to use.
     * @see Locale
     */
    public static final String formatDate(
            Date date,
            Locale l)
    {
        return (DateHelper.format(date, l));
    }

    /**
     * Make a copy of an integer array.
     */
    public static final int[] copyIntArray(
            int[] aValue)
    {
        int[] res = null;
        // A null array gives null. Otherwise a new array is returned, so later changes to either
        // array do not affect the other.
        if (aValue != null) {
            res = new int[aValue.length];
            for (int i = 0; i < aValue.length; i++) {
                res[i] = aValue[i];
            }
        }
        return res;
    }

    /**
     * Remove all spaces from a value.
     *
     * @param value String value to check.
     */
    public static final String stripSpaces(
            String value)
    {
        int chr;
        String res = null;
        char[] chrs;

        res = value;
        try {
            if (res != null) {

                while (res.startsWith(" ")) { // trim at left
                    res = res.substring(1);
                }
                while (res.endsWith(" ")) { // trim at right
                    res = res.substring(0, res.length() - 1);
                }

                if (res != null) {
                    chrs = res.toCharArray();
                    res = "";
                    for (int i = 0; i < chrs.length; i++) {
                        chr = 0xFF & (int) chrs[i];
                        if (chr != ' ') {
                            res = res + chrs[i];
                        }
                    }
                }
            }
        } catch (Exception aExcp) {
            jiLogManager.handleException("", aExcp);
        }
        return res;
    }

    /**
     * Parse a number that has format that of a float. A comma is treated as a decimal
     * point. Values with a negative exponent in scientific notation are handled separately.
     *
     * @param value      Value to check.
     * @param defaultVal Value to return if supplied value is not a value number.
     */
    public static final double parseNumber(
            String value,
            double defaultVal)
    {
        String buf = "";

        if (value == null) {
            return defaultVal;
        }
        if (value.equals("")) {
            return defaultVal;
        }
        value = replaceAll(stripSpaces(value), ",", ".");
        value = value.toUpperCase();
        try {
            // Only values containing "E-" take this branch, after commas have been turned into
            // points. For example, "2,5e-3" becomes mantissa 2.5 with exponent 3, giving 0.0025.
            // Other exponents fall through to isNumeric below.
            if (value.indexOf("E-") >= 0) { // scientific representation: for small numbers

                StringBuffer mantissa = new StringBuffer();
                StringBuffer exponent = new StringBuffer();
                boolean isE = false;
                boolean isNeg = false;

                char[] valueChar = value.toCharArray();

                for (int i = 0; i < valueChar.length; i++) {
                    if (valueChar[i] == 'E') {
                        isE = true;
                        continue;
                    }
                    if (isE) {
                        if (valueChar[i] == '-') { //negative exponent
                            isNeg = true;
                            continue;
                        }
                        if (valueChar[i] == '+') continue; //positive exponent
                        exponent.append(valueChar[i]);
                    } else {
                        mantissa.append(valueChar[i]);
                    }

                }
                double dMantissa = 0;
                int dExponent = 0;

                try {
                    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                    dMantissa = df.parse(mantissa.toString()).doubleValue();
                    dExponent = Integer.parseInt(exponent.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                double res = 0;
                if (isNeg) {
                    res = dMantissa * Math.pow(10, -(dExponent));
                } else {
                    res = dMantissa * Math.pow(10, dExponent);
                }

                return res;
            }
        } catch (Exception aException) {
            aException.printStackTrace();
        }

        // Drops spaces and control characters before the numeric check. A value that isNumeric
        // rejects returns defaultVal.
        char[] chars = value.toCharArray();
        for (int i = 0; i < value.length(); i++) {
            if (chars[i] > ' ' || chars[i] == '.') {
                buf = buf + "" + chars[i];
            }
        }
        if (isNumeric(buf)) {
            try {
                return Double.valueOf(buf).doubleValue();
            } catch (NumberFormatException e) {
                return defaultVal;
            }
        }
        return defaultVal;
    }

    /**
     * Get the current date and time.
     *
     * @see Date
     */
    public static final Date currentDate() {
        return DateHelper.now();
    }

    /**
     * Parse an ASCII value into a boolean. Recognized values are "true" or "false". A null
     * value results in the default value being returned. All other values result in the default value being
     * returned.
     *
     * @param value     String value supposedly corresponding to a boolean.
     * @param defaultTo Value to return if supplied value is not recognized as a boolean.
     */
    public static final boolean parseBooleanOrDefault(
            String value,
            boolean defaultTo)
    {
        String tmp = "";

        if (value == null) {
            return defaultTo;
        }
        // After trimming, only "true" and "false", in any case, are recognized. Anything else,
        // including "yes", gives defaultTo.
        value = value.trim();
        if (value.equals("")) {
            return defaultTo;
        }
        tmp = TextUtil.toLowerCase2(value);
        if (tmp.equals("true")) {
            return true;
        }
        if (tmp.equals("false")) {
            return false;
        }

        return defaultTo;
    }

    /**
     * Encodes a text string so it can be represented in HTML.
     *
     * @param text String to encode.
     */
    public static final String encodeString(
            String text)
    {
        return HtmlEscaper.escape(text);
    }

    /**
     * Decode a string that has been encoded in HTML.
     *
     * @param text String to decode.
     */
    public static final String decodeString(
            String text)
    {
        return HtmlEscaper.unescape(text);
    }

    /**
     * Check if the Filenet setting is set for a key.
     *
     * @param annotationKey Key to check in current context.
     */
    public static final boolean isStandardValue(
            String annotationKey)
    {
        return (ViewerSettings.isBooleanSet(annotationKey, ViewerSettings.filenetGroup));
    }

    /**
     * Replace all instances of a substring, matching case.
     *
     * @param target     String to check.
     * @param fromString String to replace.
     * @param toString   New string to substitute.
     */
    public static final String replaceText(
            String target,
            String fromString,
            String toString)
    {
        return StringUtil.replace(target, fromString, toString);
    }

    /**
     * Replace all instances of a substring with a new substring in a target string.
     *
     * @param target     String to check.
     * @param fromString String to replace.
     * @param toString   New string to substitute.
     * @see valritor.util.StringUtil
     */
    public static final String replaceAll(
            String target,
            String fromString,
            String toString)
    {
        return StringUtil.replaceIgnoreCase(target, fromString, toString);
    }


    /**
     * Get the stored counter of a group. If the group has no counter, 1 is returned.
     *
     * @param groupName Group whose counter is to be returned.
     */
    public static final int getNoteCount(
            String groupName)
    {
        int res;
        AnnotationGroup tmp = getNoteCounters();
        // Locks the shared counter group, so reads and updates from several threads see whole
        // values. A missing group reads as 1 but is not stored.
        synchronized (tmp) {
            Integer cnt = (Integer) tmp.get(groupName);
            if (cnt == null) {
                cnt = new Integer(1);
            }
            res = cnt;
        }
        return (res); // return raw int value
    }

    /**
     * A helper method to set the note count for a specific group.
     *
     * @param groupName Group to find/create.
     * @param value     Value to use as the count.
     * @see Integer
     */
    public static final void setNoteCount(
            String groupName,
            int value)
    {
        AnnotationGroup tmp = getNoteCounters();
        synchronized (tmp) {
            // The old entry is removed before the new one is put, so the group holds one entry per
            // name.
            if ((Integer) tmp.get(groupName) == null) {
                tmp.put(groupName, new Integer(value));
            }
            else {
                tmp.remove(groupName);
                tmp.put(groupName, new Integer(value));
            }
        }
    }

    /**
     * Get the group with note counters in it. If it does not exist, it is created.
     *
     * @see AnnotationGroup
     */
    protected static final synchronized AnnotationGroup getNoteCounters()
    {
        if (noteCounters == null) // initialize
        {
            noteCounters = new AnnotationGroup("jiUtilNoteCounters");
        }
        return (noteCounters);
    }

    /**
     * Gets a number specific to a group and increments it. If the group does not have a counter, one is
     * created and the count is set to 1. "Increment" means adding 1 to the existing value.
     *
     * @param groupName Group whose counter is to be returned.
     */
    public static final int incrementNoteCount(
            String groupName)
    {
        Integer cnt;
        AnnotationGroup tmp = getNoteCounters();
        // A new group starts at 1 and returns 1. An existing count of 3 is stored and returned as
        // 4.
        synchronized (tmp) {
            cnt = (Integer) tmp.get(groupName);
            if (cnt == null) {
                cnt = new Integer(1);
                tmp.put(groupName, cnt);
            } else {
                int intVal;
                tmp.remove(groupName);
                intVal = cnt; // get value as an int
                cnt = new Integer(intVal + 1); // do the add
                tmp.put(groupName, cnt); // store the new count
            }
        }
        return cnt;
    }

    /**
     * Parse an ASCII value so it can be handled as a long value.
     *
     * @param value Value to check.
     * @param alt   Value to return if the supplied value is not a long value.
     */
    public static final long parseLongOrDefault(
            String value,
            long alt)
    {
        String buf = "";

        if (value == null) {
            return alt;
        }
        if (value.equals("")) {
            return alt;
        }
        char[] tmpli = value.toCharArray();
        for (int i = 0; i < value.length(); i++) {
            // Spaces and control characters are dropped before the check. For example, " 1 2"
            // gives 12. Values that isNumeric rejects give alt.
            if (tmpli[i] > ' ' || tmpli[i] == '-') {
                buf = buf + "" + tmpli[i];
            }
        }
        if (isNumeric(buf)) {
            try {
                return Long.parseLong(buf);
            } catch (NumberFormatException e) {
                return alt;
            }
        }
        return alt;
    }

    /**
     * See if a given permission is available. This considers the flag value
     * and whether the extended annotation scheme is in effect.
     *
     * @param flag        Flag to test.
     * @param annotateKey Key to select in the available dictionaries
     * @see ViewerSettings
     */
    public static final boolean isAcceptable(
            int flag,
            String annotateKey)
    {
        boolean res = false;
        // Returns false unless the Filenet group is set for this key. When it is set, either the
        // flag or extended annotations is enough.
        if (isStandardValue(annotateKey)) {
            // True only if either this flag is set or extended annotations are turned on.
            res = (checkFlag(flag, annotateKey)
                    || ViewerSettings.isBooleanSet(annotateKey, ViewerSettings.filenetExtendedAnnotations));
        }
        return res;
    }

    /**
     * Check a flag value.
     *
     * @param value Value to check.
     */
    public static final boolean checkFlag(
            int value,
            String appKey)
    {
        return (FlagUtil.test(isStandardValue(appKey), value));
    }

    /**
     * Trim off newline characters from a value.
     *
     * @param value String to check.
     */
    public static final String trimNewlines(
            String value)
    {
        try {
            if (value != null) {

                // Leading LF characters are removed before leading CR characters, and trailing CR
                // characters before trailing LF characters. Null passes through.
                while (value.startsWith("\n")) { // trim at left
                    value = value.substring(1);
                }
                while (value.startsWith("\r")) { // trim at left
                    value = value.substring(1);
                }
                while (value.endsWith("\r")) { // trim at right
                    value = value.substring(0, value.length() - 1);
                }
                while (value.endsWith("\n")) { // trim at right
                    value = value.substring(0, value.length() - 1);
                }
            }
        } catch (Exception aExcp) {
            jiLogManager.handleException("", aExcp);
        }
        return value;
    }

    /**
     * Replace XML special characters with the original text. Performs replacement against the
     * following codes:
     *
     * &amp;lt;, &amp;gt;, &amp;amp;, &amp;quot;
     *
     * @param value Value to replace the XML characters in.
     * @see #escapeXml
     */
    public static final String unescapeXml(
            String value)
    {
        value = replaceAll(value, "&lt;", "<");
        value = replaceAll(value, "&gt;", ">");
        value = replaceAll(value, "&quot;", "\"");
        // "&amp;" is decoded after "&lt;", "&gt;" and "&quot;", so "&amp;lt;" gives the text "&lt;"
        // instead of "<".
        value = replaceAll(value, "&amp;", "&");
        return (value);
    } // end of unescapeXml

    /**
     * Alter a color as required to ensure a sufficient amount of contrast.
     *
     * @param origColor Original color. Null values are returned untouched.
     */
    public static final Color adjustContrast(
            Color origColor)
    {
        if (origColor == null) {
            return origColor;
        }
        int aRgb = origColor.getRGB();

        // working variables:
        int min = 0;
        int max = 0;
        int alpha = (aRgb >> 24) & 0xff;
        int i;
        int[] rgb = new int[3];

        // convert to r, g and b:
        rgb[0] = (aRgb & 0x00ff0000) >> 16;
        rgb[1] = (aRgb & 0x0000ff00) >> 8;
        rgb[2] = (aRgb & 0x000000ff);

        max = Math.max(Math.max(rgb[0], rgb[1]), rgb[2]);
        min = Math.min(Math.min(rgb[0], rgb[1]), rgb[2]);

        // Grays (all three components equal) are handled first. Below 192 they stay unchanged, and
        // from 192 up they are darkened by 25. For example, (200,200,200) becomes (175,175,175).
        if (max == min && min < 192) {
            // Darker shade of gray: left unchanged.
        }
        else if (max == min && min > 191) {
            // Darken a bit.
            rgb[0] = Math.max(0, rgb[0] - 25);
            rgb[1] = Math.max(0, rgb[1] - 25);
            rgb[2] = Math.max(0, rgb[2] - 25);
        }
        else if (max - min < 64) { // low chroma

            // Lighten the lightest component and darken the darkest component,
            // leaving the remaining component unchanged.
            int newMin, newMax;

            newMax = Math.min(255, max + 32);
            newMin = Math.max(0, min - (64 - (max - min)));

            // Every component equal to max or min is changed, so two equal top components are both
            // raised. A color with a spread of 64 or more is returned with unchanged components.
            for (i = 0; i < 3; i++) {

                // Lighten the lightest:
                if (rgb[i] == max) {
                    rgb[i] = newMax;
                }
                else if (rgb[i] == min) {
                    rgb[i] = newMin;
                }
                else {
                    // leave this one unchanged.
                }
            }
        }
        // Calculate and return the color (using the newly adjusted values for red, green and blue):
        return new Color((alpha << 24)
                | (rgb[0] << 16)
                | (rgb[1] << 8)
                | rgb[2], true);
    }

    /**
     * Set the extra fields.
     *
     * @param fields Array of extra fields.
     */
    public static final void setExtraFields(
            ExtraField[] fields)
    {
        extraFields = fields;
    }

    /**
     * Get fields that were previously set by a call to {@link #setExtraFields(ExtraField[])}.
     *
     * @see ExtraField
     */
    public static final ExtraField[] getExtraFields()
    {
        return extraFields;
    }

    /**
     * Convert newline tags in stored text back to newline characters. Newline characters
     * are encoded with the tag &lt;N&gt;.
     *
     * @param value String that contains &lt;N&gt; newline tags.
     * @see #normalizeNewlines
     */
    public static final String decodeNewlineTag(
            String value)
    {
        if (value != null) {
            value = replaceAll(value, "<N>", "\n");
        }
        return (value);
    }

    /**
     * Get a string of a color. Finds one of the standard colors that matches the supplied
     * one, and attaches the name of it to the string value of the color.
     *
     * @param aColor Color to describe.
     * @see Color
     */
    public static final String describeColor(
            Color aColor)
    {
        String backStr;
        int rgb;
        if (aColor == null) {
            backStr = "-";
        }
        else {
            backStr = aColor.toString();
            rgb = aColor.getRGB();

            // Compares full ARGB values, so a named color only matches when its alpha matches too.
            // A null color gives "-".
            if (rgb == Color.black.getRGB()) {
                return (backStr + " (BLACK)");
            }
            else if (rgb == Color.blue.getRGB()) {
                return (backStr + " (BLUE)");
            }
            else if (rgb == Color.cyan.getRGB()) {
                return (backStr + " (CYAN)");
            }
            else if (rgb == Color.darkGray.getRGB()) {
                return (backStr + " (DARK GRAY)");
            }
            else if (rgb == Color.gray.getRGB()) {
                return (backStr + " (GRAY)");
            }
            else if (rgb == Color.green.getRGB()) {
                return (backStr + " (GREEN)");
            }
            else if (rgb == Color.lightGray.getRGB()) {
                return (backStr + " (LIGHT GRAY)");
            }
            else if (rgb == Color.magenta.getRGB()) {
                return (backStr + " (MAGENTA)");
            }
            else if (rgb == Color.orange.getRGB()) {
                return (backStr + "(ORANGE)");
            }
            else if (rgb == Color.pink.getRGB()) {
                return (backStr + "(PINK)");
            }
            else if (rgb == Color.red.getRGB()) {
                return (backStr + " (RED)");
            }
            else if (rgb == Color.white.getRGB()) {
                return (backStr + " (WHITE)");
            }
            else if (rgb == Color.yellow.getRGB()) {
                return (backStr + " (YELLOW)");
            }
        }
        return backStr;
    }

    /**
     * Return the default size.
     */
    public static final int getDefaultSize()
    {
        return (15);
    }

    /**
     * Wrap lines at word boundaries. Will insert newlines as necessary to wrap near the
     * supplied length. Any explicit newlines are retained unchanged.
     *
     * @param value   Original text.
     * @param lengthx Maximum length of a line.
     */
    public static final String wrapLines(
            String value,
            int lengthx)
    {
        int begin, pos1, pos2, curr, posNew, nLast;
        String res, tmp;

        // Any exception is swallowed and value is returned unwrapped. Null text or a non-positive
        // lengthx also returns value unchanged.
        try {
            if (value != null) {
                if (lengthx > 0) {

                    begin = 0; // begin of the current substring for wrapping
                    curr = lengthx; // end of the first line
                    res = "";
                    posNew = 0;
                    nLast = 0; // last position of space replaced by a newline
                    // Each pass looks back from curr for the last space or newline and breaks
                    // there. For example, "aaa bbb ccc" with lengthx 5 first breaks at the space
                    // at index 3, then at 7. The result is "aaa\nbbb\nccc".
                    while (curr < value.length()) {
                        pos1 = -1;
                        // Copies text up to and including each existing newline before curr, so
                        // explicit line breaks start a new line. posNew stops the loop from taking
                        // the same newline twice.
                        while (((pos1 = value.lastIndexOf("\n", curr)) > -1) && (pos1 != posNew)) {
                            posNew = pos1;
                            if (pos1 > -1) { // get the substring up to and including the newline
                                res = res + value.substring(begin, posNew + 1);
                                curr = curr + (posNew + 1 - begin); // adjust pointers, including 'curr'
                                begin = begin + (posNew + 1 - begin);
                            }
                        }
                        curr = Math.max(value.lastIndexOf(" ", curr), value.lastIndexOf("\n", curr));
                        // When there is no space at or before curr, or the only one was already
                        // used for the last break, the next space or newline after curr is taken.
                        // This lets a word longer than lengthx stay on one line.
                        if (curr == -1 || (nLast == curr)) { // no space in the substring or skipped space
                            // Get the next position of any kind
                            pos1 = value.indexOf(" ", curr + 1);
                            pos2 = value.indexOf("\n", curr + 1);
                            if (pos1 == -1) {
                                pos1 = pos2;
                            }
                            if (pos2 == -1) {
                                pos2 = pos1;
                            }
                            curr = Math.min(pos1, pos2);
                        }
                        // When no break position lies past begin, the rest of the text is appended
                        // unwrapped and wrapping ends.
                        if (curr <= begin) { // no break position; append the rest
                            res = res + value.substring(begin, value.length());
                            break;
                        }
                        tmp = res + value.substring(begin, curr);
                        res = tmp + "\n";
                        nLast = curr;
                        begin = curr + 1; // skip for the next portion of lengthx
                        curr = curr + lengthx; // calculate the roughly finish
                    }

                    // This appends the tail left after the last break, clamped to the end of the
                    // text.
                    if (curr > begin) {
                        if (curr > value.length()) {
                            curr = value.length();
                        }
                        res = res + value.substring(begin, curr);
                    }
                    value = res;
                } // lengthx > 0
            }
        } catch (Exception e) {
        }
        return (value);
    }

    /**
     * Parse out delimited fields. Uses the supplied start and end marker to pick out text.
     *
     * @param before    Value used as first element if the text starts with a field.
     * @param value     Text to parse.
     * @param startMark Starting mark.
     * @param endMark   Ending mark.
     */
    public static final String[] splitDelimited(
            String before,
            String value,
            String startMark,
            String endMark)
    {
        String[] res = null;
        if (value != null) {
            String text = value;
            AnnotationGroup values;
            // Doubled marks are first collapsed to single marks, so "[[" in the input reads as a
            // literal "[" before splitting.
            String escStart = startMark + startMark;
            String escEnd = endMark + endMark;

            text = replaceAll(text, escStart, startMark);
            text = replaceAll(text, escEnd, endMark);
            String before2 = before;
            values = new AnnotationGroup("jiUtil10");
            int pos1 = text.indexOf(startMark);
            // res[0] holds the whole text when there is no start mark, the text before the first
            // mark when one occurs later, and the caller's before value when the text starts with
            // a mark.
            if (pos1 < 0) {
                before2 = text;
            }
            if (pos1 > 0) {
                before2 = text.substring(0, pos1);
            }

            while (pos1 >= 0) {
                int pos2 = text.indexOf(endMark, pos1 + 1);
                if (pos2 < 0) {
                    break;
                }
                // The field is taken from one character past the start mark up to the next end
                // mark. For example, "a[b]c[d]" with "[" and "]" gives ["a","b","d"]. Text between
                // fields is not kept, and an unclosed start mark ends the scan.
                String current = text.substring(pos1 + 1, pos2);
                values.add(current);
                text = text.substring(pos2 + 1);
                pos1 = text.indexOf(startMark);
            }
            res = new String[values.size() + 1];
            res[0] = before2;
            for (int i = 0; i < values.size(); i++) {
                res[i + 1] = (String) values.get(i);
            }
        }
        return (res);
    }

    /**
     * Create a formatted date and time according to a language.
     *
     * @param date   Date to format.
     * @param timeEx Date format style.
     * @param lang   Language code
     */
    protected static final String formatDateTime(
            Date date,
            int timeEx,
            String lang)
    {
        if (date != null) {
            try {
                Locale l = parseLocale(lang);
                // The time part uses a fixed pattern with hours 01-24 and the time zone name. Only
                // the date part follows the requested locale and style.
                SimpleDateFormat tf = new SimpleDateFormat("kk:mm:ss, z");
                return DateFormat.getDateInstance(timeEx, l).format(date) + ", " + tf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
                return ""; // error in locale/date or IllegalArgumentException

            }
        } else {
            return "";  // date is null
        }
    }

    /**
     * Create a formatted date according to a language.
     *
     * @param date    Date to format.
     * @param timeExt Date format style.
     * @param lang    Language code
     */
    protected static final String formatDateOnly(
            Date date,
            int timeExt,
            String lang)
    {
        if (date != null) {
            try {
                Locale l = parseLocale(lang);
                return DateFormat.getDateInstance(timeExt, l).format(date);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

        } else {
            return "";  // date is null
        }
    }

    /**
     * Get horizontal dots per inch.
     */
    public static final int getHorizontalDpi()
    {
        return (horizontalDpi);
    }

    /**
     * Get vertical dots per inch.
     */
    public static final int getVerticalDpi()
    {
        return (verticalDpi);
    }

    /**
     * If required, alter a tag to include a specific image.
     *
     * @param className     Key used to look up the image stamp resource context.
     * @param tag           Original value.
     * @param replacePrefix The prefix to put into the tag.
     */
    public static final String imageUrlWithId(
            String className,
            String tag,
            String replacePrefix)
    {
        String newPrefix = "";
        String newSuffix = "";
        String res = null;

        // When an image stamp resource context is configured, replacePrefix is returned as is and
        // the tag is ignored.
        if (ViewerSettings.getString(className, ViewerSettings.imageStampResourceContext) != null) {
            res = replacePrefix;
        } else {
            // Splits replacePrefix at its first '<'. The part before it replaces the id value, and
            // the part from '<' on is appended at the very end.
            int pos = replacePrefix.indexOf('<');
            if (pos > -1) {
                newPrefix = replacePrefix.substring(0, replacePrefix.indexOf('<'));
                newSuffix = replacePrefix.substring(replacePrefix.indexOf('<'));
            } else {
                newPrefix = replacePrefix;
            }
            // For example, tag "x?id=5&y=1" with replacePrefix "P<Q>" gives "image:x?id=P&y=1<Q>".
            // The old id value, up to the next '&' or the end of the tag, is dropped. A tag
            // without "id=" yields null.
            pos = tag.toLowerCase().indexOf("id=");
            if (pos > -1) {
                int pose = tag.indexOf("&", pos + 3);
                if (pose < 0) {
                    pose = tag.length();
                }
                res = getImagePrefix() + tag.substring(0, pos + 3) +
                        newPrefix + tag.substring(pose) +
                        newSuffix;
            }
        }
        return (res);
    }

    /**
     * Get prefix for URLs pointing to image based stamp codes.
     */
    public static final String getImagePrefix()
    {
        return ("image:");
    }

    /**
     * Check if calibrated stamps are supported in the current context.
     */
    public static final boolean isCalibrated(
            int flag,
            String appKey)
    {
        boolean res = false;
        // The flag and the override are only consulted when rotation with the view is enabled for
        // this key.
        if (PropertyAccess.getBooleanProperty(ViewerSettings.rotateAnnotationsWithView, appKey)) {
            res = ViewerUtil.checkFlag(flag, appKey) ||
                    PropertyAccess.getBooleanProperty(ViewerSettings.overrideRotateAnnotationsWithViewP8Test, appKey);
        }
        return res;
    }

    /**
     * Split a string at the first occurrence of a separator, returning the trimmed parts before and
     * after it. If the separator is not found, both parts are the trimmed original string.
     *
     * @param value     Original string to parse.
     * @param separator Separator, looked for in lower case.
     */
    public static final String[] splitAtKeyword(
            String value,
            String separator)
    {
        String[] res = new String[2]; // resulting strings

        res[0] = "";
        res[1] = "";
        try {
            if (!isEmpty(value)) {

                // The separator is lower-cased but value is not. The two parts are split around
                // one character. For example, "a = b" with "=" gives ["a","b"]. Empty or null
                // values give two empty strings.
                int positinToBreak = value.indexOf(separator.toLowerCase());
                if (positinToBreak >= 0) {
                    res[0] = trimText(value.substring(0, positinToBreak));
                    res[1] = trimText(value.substring(positinToBreak + 1));
                } else { // if keyword is not found, return the original string
                    res[0] = trimText(value); // for any case, that value is assigned
                    res[1] = trimText(value); // to both substrings
                }
            }
        } catch (Exception aExcp) {
            jiLogManager.handleException("", aExcp);
        }
        return (res);
    }

    /**
     * Escape an attribute so it can go into the XML code. This will do the usual escaping, and
     * in restricted mode it will also change apostrophes, TABs, LineFeeds and CR characters to
     * the corresponding character references.
     *
     * @param val        Original attribute value.
     * @param restricted Flag indicating a restricted mode is to be used.
     * @see #unescapeXml
     */
    public static final String escapeAttribute(
            String val,
            boolean restricted)
    {
        String res = escapeXml(val);
        // These replacements run after escapeXml, so the '&' they introduce is not escaped a
        // second time.
        if (restricted) {
            res = replaceAll(res, "'", "&apos;");
            res = replaceAll(res, "\t", "&#9;");
            res = replaceAll(res, "\n", "&#10;");
            res = replaceAll(res, "\r", "&#13;");
        }
        return (res);
    } // end of escapeAttr

    /**
     * Escape a value so it can go into the XML code. Replaces ampersands, angle brackets
     * and double quotes.
     *
     * @param val Original attribute value.
     * @see #unescapeXml
     */
    public static final String escapeXml(
            String val)
    {
        // The ampersand is escaped first, so the '&' in entities added by later steps is not
        // escaped again. For example, "<" gives "&lt;", not "&amp;lt;".
        val = replaceAll(val, "&", "&amp;");
        val = replaceAll(val, "<", "&lt;");
        val = replaceAll(val, ">", "&gt;");
        val = replaceAll(val, "\"", "&quot;");
        return (val);
    } // end of escapeXml


    /**
     * Encode a string as the four digit hex codes of its characters.
     *
     * @param aString The string to encode.
     * @see #decodeHex
     */
    public static final String encodeHex(
            String aString)
    {
        String res = "";
        String tmp = null;
        char[] chars = null;

        if (!isEmpty(aString)) {
            chars = aString.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Pads to at least four digits and keeps the last four, so every character takes
                // exactly four hex digits. For example, 'A' becomes "0000"+"41", which is kept as
                // "0041", and "Hi" encodes as "00480069".
                tmp = "0000" + Integer.toHexString(chars[i] & 0xffff);
                tmp = tmp.substring(tmp.length() - 4, tmp.length());
                res += tmp.toUpperCase();
            }
        }
        return (res);
    }

    /**
     * Decode a string that has been encoded using
     * {@link #encodeHex(String)}.
     *
     * @param str  The string to decode.
     * @param size Number of hex digits per character.
     * @see #encodeHex
     */
    public static final String decodeHex(
            String str,
            int size) throws IllegalArgumentException
    {
        String tmp, res = null;
        int i, inx;
        char[] chars = null;
        int length;

        if (str != null) {
            if (str.length() > 0) {
                length = str.length() / size;
                if (length * size != str.length()) {
                    throw new IllegalArgumentException("invalid input:  " + str);
                }
                // Chunks are taken in fixed widths of size digits, so size must be positive and
                // must divide the input length, or this throws. For example, "00480069" with size
                // 4 gives "Hi". An empty string returns null, not "". A chunk that is not hex
                // throws NumberFormatException.
                tmp = null;
                chars = new char[length];

                inx = 0;
                for (i = 0; i < chars.length; i++) {
                    tmp = str.substring(inx, inx + size);
                    inx += size;
                    chars[i] = (char) Integer.parseInt(tmp, 16);
                }
                res = new String(chars);
            }
        }
        return (res);
    }


    /**
     * Convert all forms of newline to the &lt;N&gt; tag and trim the result.
     *
     * @param txt Original text that may have several styles of newlines.
     */
    public static final String normalizeNewlines(
            String txt)
    {
        // step 1 - Windows CR/LF
        txt = replaceAll(txt, "\r\n", "\n");
        // step 2 - Mac CR
        txt = replaceAll(txt, "\r", "<N>");
        // step 3 - Unix LF
        txt = replaceAll(txt, "\n", "<N>");
        return (trimText(txt)); // make sure to get rid of any spaces.
    }

    /**
     * Format the color of an object as "red, green, blue".
     *
     * @param color Color to format.
     */
    public static final String formatRgb(
            Color color)
    {
        if (color != null) {
            return (color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
        }
        return ("");
    }

    /**
     * Describe the characters in a string. Output is in a format #(c)/#(c)/... where each # is the
     * numeric value of the character c found in the corresponding position.
     *
     * @param txt String to describe.
     */
    public static final String describeChars(
            String txt)
    {
        String res = "";
        // txt must not be null. For example, "ab" gives "97(a)/98(b)".
        char[] chars = txt.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (res.length() > 0) {
                res += "/";
            }
            res = res + "" + (int) chars[i] + "(" + chars[i] + ")";
        }
        return (res);
    }

    /**
     * Get the annotation write mode for an image key.
     *
     * @param aMode    Flag selecting the local write mode instead of the web write mode.
     * @param imageKey Image key to check in local context.
     */
    public static final int getUnitCode(
            boolean aMode,
            String imageKey)
    {
        if (!aMode) {
            // A false aMode reads the web write mode, and true reads the local one.
            return ViewerSettings.getInt(imageKey, ViewerSettings.webAnnotationWriteMode);
        }
        return ViewerSettings.getInt(imageKey, ViewerSettings.localAnnotationWriteMode);
    } // end of getUnitCode

    /**
     * Parse an ASCII name into the corresponding mode code. This handles the following modes:<br>
     * <blockquote>
     * ant - 0<br>
     * wang - 1<br>
     * embedded - 2<br>
     * antnwang - 3<br>
     * burn - 8<br>
     * </blockquote>
     * If the value is not one of the above names, it is parsed as a number.
     *
     * @param aName Mode name to parse.
     */
    public static final int parseModeName(
            String aName)
    {
        int res;
        // aName must not be null. Names are matched in any case, and anything else is parsed as a
        // number by parseIntSafe.
        if (aName.toLowerCase().equals("ant")) {
            res = 0;
        } else if (aName.toLowerCase().equals("wang")) {
            res = 1;
        } else if (aName.toLowerCase().equals("antnwang")) {
            res = 3;
        } else if (aName.toLowerCase().equals("embedded")) {
            res = 2;
        } else if (aName.toLowerCase().equals("burn")) {
            res = 8;
        } else {
            res = parseIntSafe(aName);
        }
        return (res);
    }

    /**
     * Take an integer value and normalize it so that it is 0, 90, 180, or 270.
     *
     * @param aRotation Original rotation.
     */
    public static final int normalizeRotation(
            int aRotation)
    {
        // Brings the angle into 0..359 before matching. For example, 450 gives 90, -90 gives 270
        // and 45 gives 0.
        while (aRotation >= 360) {
            aRotation = aRotation - 360;
        }
        while (aRotation < 0) {
            aRotation = aRotation + 360;
        }
        switch (aRotation) {
        case 0:
        case 90:
        case 180:
        case 270:
            return (aRotation);
        default:
            return (0);
        }
    }

    /**
     * Parse a color, using the system control color as the default.
     *
     * @param aName Color value to parse.
     * @see SystemColor
     */
    public static final Color getSystemColor(
            String aName)
    {
        return (TextUtil.parseColor(aName, SystemColor.control));
    }

    /**
     * Get the color we'll use if no other is supplied.
     *
     * @see #pickContrastColor
     */
    public static final Color getDefaultColor()
    {
        return (pickContrastColor(null, null));
    }

    /**
     * Pick a default color that is reasonably contrasted from a supplied one.
     *
     * @param aColor        Original color value.
     * @param backColorCode Background color value.
     * @see #getDefaultColor
     */
    public static final Color pickContrastColor(
            Color aColor,
            Color backColorCode)
    {
        // The default is (0,0,1) rather than pure black, so it can be told apart from Color.black
        // when compared with a background.
        Color defColor = new Color(0, 0, 1);

        // Black is used for a white color on a background that is neither white
        // nor the default color.
        if (aColor != null && backColorCode != null) {
            // Black is picked only for a white color on a background that is neither white nor the
            // default color. Every other case, including null arguments, gives the default.
            if ((aColor.getRGB() == Color.white.getRGB()) &&
                    (backColorCode.getRGB() != Color.white.getRGB()) &&
                    (backColorCode.getRGB() != defColor.getRGB())) {
                return Color.black;
            }
        }

        return (defColor);
    }

    /**
     * Pick up numbered parameters. Assumes that if a numbered element cannot be found, we're finished.
     * An element of length zero is stored as null.
     *
     * @param aBase Base name of the parameters to pick up.
     * @param p     Interface to pick up parameters from.
     * @see jiTraceParameterProvider
     */
    public static final String[] readParameterArray(
            String aBase,
            jiTraceParameterProvider p)
    {
        int i;
        boolean done = false;
        String buf = null;
        String[] res = null;
        int cnt = 0;

        try {
            done = false;
            // The first pass counts consecutive parameters aBase1, aBase2, and so on. It stops at
            // the first missing number, so with x1, x2 and x4 only two entries are read. With no
            // aBase1 the result is null.
            while (!done) {
                buf = p.getParameterWithDefault(aBase + (cnt + 1), null);
                if (buf == null) {
                    done = true;
                }
                else {
                    cnt = cnt + 1;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        if (cnt > 0) {
            res = new String[cnt];
            done = false;
            i = 0;
            try {
                // The second pass fills the sized array in the same order. Present but empty
                // values are stored as null so callers can tell them apart from real text.
                while (!done) {
                    buf = p.getParameterWithDefault(aBase + (i + 1), null);
                    if (buf == null) {
                        done = true;
                    }
                    else {
                        if (buf.length() <= 0) {
                            res[i] = null;
                        }
                        else {
                            res[i] = buf;
                        }
                        i = i + 1;
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException("", e);
            }
        }
        return (res);
    }

    /**
     * Reset image caching. Invalidates the cached images.
     *
     * @see #cachedImage
     */
    public static final void resetCachedImages()
    {
        // Each cached image and its flag are cleared together, so neither flag claims an image
        // that is gone.
        imageLoaded = false;
        cachedImage = null;
        fallbackImage = null;
        cachedFlag = false;
    }

    /**
     * Truncate a value at the number of decimal places configured for a key. This will always
     * truncate, there is no attempt made to round.
     *
     * @param currStr          String to parse.
     * @param decimalPlacesStr Key used to look up the number of decimal places.
     */
    public static final String truncateDecimals(
            String currStr,
            String decimalPlacesStr)
    {
        return truncateAtDecimal(currStr, ViewerSettings.getInt(decimalPlacesStr, ViewerSettings.unitDecimalPlaces));
    }

    /**
     * Truncate a numeric value at a specified number of decimal
     * places. For example,
     * if an input of "100.1234" is requested to be truncated to 3 decimal places,
     * then a value of "100.123" is returned. If the number is 0 or less, the decimal
     * point and all following digits are removed.
     *
     * @param currStr  String to parse.
     * @param decimals Number of decimal places to truncate at, may be 0.
     */
    public static final String truncateAtDecimal(
            String currStr,
            int decimals)
    {
        String results;
        int endDecimals;
        int beginDecimals;

        results = currStr;
        try {
            if (!ViewerUtil.isEmpty(currStr)) {
                beginDecimals = currStr.indexOf(".");

                if (beginDecimals >= 0) {
                    if (decimals > 0) {
                        // Keeps the point and up to decimals digits after it. For example,
                        // "100.1234" with 3 gives begin 3 and end min(7, 8), so "100.123". With 0
                        // or less the point is cut off, giving "100". A value without a point, or
                        // an empty one, is returned unchanged.
                        endDecimals = Math.min(beginDecimals + Math.max(decimals + 1, 0), currStr.length());
                    } else {
                        endDecimals = Math.min(beginDecimals, currStr.length());
                    }

                    results = results.substring(0, endDecimals);
                }
            }
        } catch (Exception exc) {
            jiLogManager.handleException("", exc);
        }

        return (results);
    }

    /**
     * Get the stored last value.
     */
    public static final int getLastValue()
    {
        return (lastValue);
    }

    /**
     * Set private value.
     *
     * @param i New value to set.
     * @see #lastValue
     */
    public static final void setLastValue(
            int i)
    {
        lastValue = i;
    }

    /**
     * Get the stored last count.
     */
    public static final int getLastCount()
    {
        return (lastCount);
    }

    /**
     * Set private value.
     *
     * @param i New value to set.
     * @see #lastCount
     */
    public static final void setLastCount(
            int i)
    {
        lastCount = i;
    }

    /**
     * Create a label string for a value. The format of this method is:
     * "label: value units" or "label value units"
     *
     * @param value     Value to process.
     * @param count     Count we're attaching to the value.
     * @param compact   Flag indicating the unit label is appended.
     * @param label     Label to put in front of the value.
     * @param resKey    Key used to pick the format and the resource string.
     * @param unitLabel Unit label to append.
     */
    public static final String formatLabelWithValue(
            int value,
            int count,
            boolean compact,
            String label,
            String resKey,
            String unitLabel)
    {
        StringBuffer buf = new StringBuffer(label);
        // The resource key picks ":" or " " after the label. For example, label "W", value 10,
        // count 0, compact true and a non-compact key give "W 10 in" when unitLabel is "in".
        if (Messages.isCompact(resKey)) {
            buf.append(":");
        } else {
            buf.append(" ");
        }
        buf.append(formatValue(value, count, compact, resKey, unitLabel));
        return (buf.toString());
    }

    /**
     * Create a value string without the unit label.
     *
     * @param value     Value to process.
     * @param count     Count we're attaching to the value.
     * @param resKey    Key used to pick the format and the resource string.
     * @param unitLabel Unit label, not appended here.
     */
    public static final String formatValueWithUnit(
            int value,
            int count,
            String resKey,
            String unitLabel)
    {
        // Passes false for compact, so the unit label is never appended here.
        return (formatValue(value, count, false, resKey, unitLabel));
    }

    /**
     * Create the output string for a value.
     *
     * @param value     Value of the measurement.
     * @param count     Number to attach.
     * @param compact   Flag indicating the unit label is appended.
     * @param resKey    Key used to pick the format and the resource string.
     * @param unitLabel Unit label to append.
     */
    public static final String formatValue(
            int value,
            int count,
            boolean compact,
            String resKey,
            String unitLabel)
    {
        return "" + value + formatUnitSuffix(count, compact, resKey, unitLabel);
    }

    /**
     * Create the suffix string following a value.
     *
     * @param count     Number to attach to the value.
     * @param compact   Flag indicating the unit label is appended.
     * @param resKey    Key used to pick the format and the resource string.
     * @param unitLabel Unit label to append.
     */
    public static final String formatUnitSuffix(
            int count,
            boolean compact,
            String resKey,
            String unitLabel)
    {
        StringBuffer buf = new StringBuffer();
        // A positive count is appended after "/" for compact resource keys, or after message 303
        // set off by spaces otherwise. For example, a count of 3 gives "/3". A count of 0 or less
        // adds nothing.
        if (count > 0) {
            if (Messages.isCompact(resKey)) {
                buf.append("/");
            } else {
                buf.append(" ");
                buf.append(Messages.getMessage(303, resKey));
                buf.append(" ");
            }
            buf.append(count);
        }
        // The compact flag, not the resource key, decides whether " unitLabel" is appended.
        if (compact) {
            buf.append(" ");
            buf.append(unitLabel);
        }
        return (buf.toString());
    }

    /**
     * Check if inches are set as annotation units.
     *
     * @param annotationNameKey App-specific annotation profile key.
     */
    public static final boolean isInchUnit(
            String annotationNameKey)
    {
        // "inches" is compared on the constant side, so a missing option gives false rather than
        // an exception.
        if ("inches".equals(ViewerSettings.find(annotationNameKey).getStringOption(ViewerSettings.annotationUnits))) {
            return (true);
        }
        return (false);
    }

    /**
     * Replace escaped newlines ("\\n") with real ones.
     *
     * @param s String to check.
     */
    public static final String replaceEscapedNewlines(
            String s)
    {
        String res = null;
        int pos1, cur, begin, posNew;
        if (s != null) {
            begin = 0; // begin of the current substring
            cur = 0; // position of the next escaped newline
            res = "";
            posNew = -1;
            pos1 = -1;
            // The escape is the two characters backslash and 'n'. For example, "a\\nb" gives "a",
            // a newline and "b". begin moves two past the match to skip both characters.
            while (((cur = s.indexOf("\\n", begin)) > -1) && (cur != posNew)) {
                posNew = cur;
                if (cur > -1) { // get the substring up to the escaped newline
                    res = res + s.substring(begin, cur);
                    res = res + "\n";
                    begin = begin + (cur + 2 - begin); // skip the escaped newline
                }
            }
            // Text after the last escape is copied as is. Null input returns null.
            if (begin < s.length()) {// get trailing portion, no newline at the end
                res = res + s.substring(begin, s.length());
            }
        }
        return res;
    }

    /**
     * Check if text alignment is in effect for the settings.
     *
     * @param results Settings to check.
     */
    public static boolean isAutoSized(
            ViewerSettings results)
    {
        // Alignment support turns auto sizing off before any other setting is looked at.
        if (results.isSet(ViewerSettings.annotationAlignmentSupport)) {
            return (false);
        }
        if (results.isSet(ViewerSettings.filenetGroup)) {
            int imageSecurityModel = results.getIntOption(ViewerSettings.filenetSystem);

            // Filenet system values 0 and 1 never auto size, whatever the alignment flag says.
            if (imageSecurityModel == 0 || imageSecurityModel == 1) {
                return false;
            }
            return results.isSet(ViewerSettings.filenetAnnotationTextAlignment);
        }
        return results.isSet(ViewerSettings.annotationTextAlignment);
    }

    /**
     * Get the size mode. Returns 2 for Filenet settings, otherwise the annotation security model.
     */
    public static int getSizeMode(
            ViewerSettings results)
    {
        // Filenet settings always give mode 2, and the security model is not read.
        if (results.isSet(ViewerSettings.filenetGroup)) {
            return (2);
        }
        return (results.getIntOption(ViewerSettings.annotationSecurityModel));
    }

    /**
     * Get the configured value as a URL, or as the plain string if it is not a valid URL.
     */
    public static Object getUrlValue(
            ViewerSettings results)
    {
        // Returns a URL when the option parses as one, otherwise the raw string, which may be
        // null. Callers must check the type of the result.
        String aVal = results.getStringOption(ViewerSettings.filenetUG);

        try {
            return new URL(aVal);
        } catch (Exception exc) {
            return (aVal);
        }
    }

    /**
     * Parse out a pair of tagged values, for example "&lt;COLOR=1,2,3&gt;", and
     * return them.
     *
     * @param val Original value, may contain a tagged pair.
     */
    public static String[] parseTaggedPair(String val)
    {
        if (val == null) return (null); // prevent NullPointer error
        if (val.startsWith("<") && val.endsWith(">")) {
            // For example, "<COLOR=1,2,3>" gives ["COLOR","1,2,3"]. A value without '=' gives a
            // one-element array, and each extra '=' adds an element. A value without both angle
            // brackets gives null.
            return val.substring(1, val.length() - 1).split("=");
        } else {
            return null;
        }
    }

    /**
     * Parse a rotation angle given in degrees, for example "90deg".
     *
     * @param value Value to parse.
     * @throws NumberFormatException Thrown when a valid angle rotation value is not extractable from the value.
     */
    public static final int parseDegrees(String value) throws NumberFormatException
    {
        String rotationString;
        int returnValue;

        returnValue = 0;

        rotationString = toLowerCase2(value);

        // Lower-casing first lets "DEG" match too. The text before "deg" must parse as an int, so
        // "90deg" gives 90 and "90 deg" throws NumberFormatException.
        if (rotationString.indexOf("deg") > -1) {
            String[] rotations;

            rotations = rotationString.split("deg");
            returnValue = Integer.parseInt(rotations[0]);
        } else {
            throw new NumberFormatException("Rotation unit keyword not found, please provide angle in degrees in a format analogous to \"90deg\". Provided value : " + value);
        }

        return returnValue;
    }

    /**
     * Return the angle if it is a right angle multiple, otherwise 0.
     *
     * @param angle Angle in degrees.
     * @return Right angle representation of the degrees provided.
     */
    public static final int snapToRightAngle(int angle)
    {
        int returnValue = 0;
        int testValue;

        testValue = angle;

        while (testValue < 0) {
            testValue += 360;
        }

        // 360 itself survives this loop, but the % 360 below maps it to 0. For example, 720 gives
        // 360 and then 0, and -90 gives 270.
        while (testValue > 360) {
            testValue -= 360;
        }

        switch (testValue % 360) {
            case 0:
                returnValue = 0;
                break;

            case 90:
                returnValue = 90;
                break;

            case 180:
                returnValue = 180;
                break;

            case 270:
                returnValue = 270;
                break;

            default:
                returnValue = 0;
                break;
        }

        return returnValue;
    }
}
