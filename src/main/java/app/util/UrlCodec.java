/*
 * Encodes and decodes URL text and turns strings into java.net.URL objects. urlEncode keeps a
 * wider set of unreserved characters and writes one %XX per char from its low byte. escapeUrl
 * turns spaces into '+' and uses a char's first platform-charset byte above 0xFF. urlDecodeBytes
 * reverses '+' and %XX escapes at the byte level. parseUrl does lenient parsing, including data:
 * and uuid: schemes through custom stream handlers, and resolveLogged wraps it with
 * percent-encoding of everything before the fragment, plus logging.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import ji.logging.jiLogger;
import app.net.PercentEncoder;

import valritor.logging.jiLogManager;
import valritor.util.StringUtil;
import valritor.util.TextUtil;

//=============================================================================

public class UrlCodec {

    /**
     * Indexed by a four-bit value, so entries 10 to 15 give the upper-case letters.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * These are the characters urlEncode copies unchanged besides ASCII letters and digits, and
     * the double quote is among them.
     */
    private static String UNRESERVED_CHARS = "-_.!~*'()\"";

    public static String urlEncode(String src) {
        StringBuffer buf = new StringBuffer();
        int srcLen = src.length();
        for (int i = 0; i < srcLen; i++) {
            char srcChar = src.charAt(i);
            // Plain range checks keep only ASCII letters and digits, so other letters fall through
            // to escaping.
            if (srcChar >= '0' && srcChar <= '9' || srcChar >= 'a' && srcChar <= 'z' || srcChar >= 'A' && srcChar <= 'Z') {
                // normal alphanumeric char
                buf.append(srcChar);
            } else if (UNRESERVED_CHARS.indexOf(srcChar) >= 0) {
                // unreserved characters do not need to be percent-encoded
                buf.append(srcChar);
            } else {
                // Each char yields exactly one escape, e.g. space (0x20) becomes %20 and '/'
                // (0x2F) becomes %2F.
                buf.append('%').append(hexByte(srcChar));
            }
        }

        return buf.toString();
    }

    /**
     * Shifts by four for the high nibble and masks both nibbles, so 0x2F gives "2F" and 0x12F also
     * gives "2F", because bits above the low byte are dropped.
     */
    public static String hexByte(int chardata) {
        // two upper-case hex digits of the low byte
        return "" + HEX_DIGITS[(chardata >> 4) & 0x0F] + HEX_DIGITS[chardata & 0x0F];
    }

    /**
     * Returns null when url is null, when it cannot be parsed alone or against baseUrl, or when
     * httpOnly is set and the protocol does not start with http.
     */
    public static String resolveUrl(URL baseUrl, String url, boolean httpOnly) {
        String urlStr = null;
        URL newUrl = null;
        if (url != null) {
            try {
                newUrl = new URL(url);
            } catch (MalformedURLException e) {
                // not absolute: resolve against the base url
                if (baseUrl != null) {
                    try {
                        // A failure here is swallowed, so newUrl stays null and the method returns
                        // null.
                        newUrl = new URL(baseUrl, url);
                    } catch (MalformedURLException e1) {
                    }
                }
            }
        }
        if (newUrl != null) {
            if (httpOnly) {
                final String protocol = newUrl.getProtocol();

                // The prefix test ignores case, so HTTP and https pass while ftp or file give
                // null.
                if (!TextUtil.isEmpty(protocol) && protocol.toLowerCase().startsWith("http")) {
                    urlStr = newUrl.toExternalForm();
                }
            } else {
                urlStr = newUrl.toExternalForm();
            }
        }
        return urlStr;
    }

    public static String resolveHttpUrl(URL baseUrl, String url) {
        return resolveUrl(baseUrl, url, true);
    }

    /** Decodes a url-encoded string ('+' as space, %XX as a byte)
     * and builds the result with the platform charset.
     */
    public static final String urlDecode(String text) {
        // Uses the platform default charset, so multi-byte escapes only come back as the intended
        // characters when that charset matches the one used to encode them.
        return new String(urlDecodeBytes(text));
    }

    //=====================================================================

    public static final byte[] urlDecodeBytes(final String text) {

        byte[] data = "".getBytes();
        try {

            // convert '+'s to ' ' first:
            String processedPlus = StringUtil.replaceIgnoreCase(text, "+", " ");

            int from = processedPlus.indexOf("%");
            ByteArrayOutputStream	bOut = new ByteArrayOutputStream();

            // Text without any '%' is returned right after the plus conversion.
            if (from >= 0){
                // text before the first escape:
                if (from > 0)
                    bOut.write(processedPlus.substring(0, from).getBytes());

                // Each pass writes the byte for the %XX at from, then the literal text up to the
                // next '%'. So "a%41b%42" gives the bytes of "aAbB": prefix a, byte 0x41, text b,
                // byte 0x42, then an empty tail.
                while (from >= 0) {
                    // The search starts at from+3 to skip the two hex digits; when no '%' is left,
                    // the literal tail runs to the end.
                    int indexEnd = processedPlus.indexOf("%", from + 3);
                    if (indexEnd < 0)
                        indexEnd = processedPlus.length();

                    // get the HEX number representing the next singular char:
                    int byteVal = Integer.valueOf(
                        processedPlus.substring(from + 1, from + 3), 16 ).intValue();
                        // The pair parsed above must be two hex digits. Otherwise a
                        // NumberFormatException, or a StringIndexOutOfBoundsException for a '%' in
                        // the last two chars, propagates, since only IOException is caught.
                        bOut.write(byteVal);

                        // get the rest of the chars following:
                        bOut.write(processedPlus.substring(from + 3, indexEnd).getBytes());

                        // get the next hex, if any:
                        from = processedPlus.indexOf("%", from + 3); // end is + 3
                    }
                    data = bOut.toByteArray();
            }else{
                // no % found, nothing left to decode
                return processedPlus.getBytes();
            }
        } catch (IOException e) {
            // Needed because OutputStream declares write(byte[]) as throwing IOException.
            return "".getBytes();
        }
        return data;
    }

    /**
     * @see app.net.PercentEncoder
     */
    public static String escapeUrl(String value) {
        // this replaces space with + directly, and rest as %hex
        StringBuffer modurl = new StringBuffer();
        // value must not be null, and each char may grow into up to three output chars.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Digits and letters are tested by TextUtil, and only . * - _ are kept besides them, a
            // smaller set than urlEncode keeps.
            if (TextUtil.isDigit(c) || TextUtil.isLetter(c) || c == '.' || c == '*' || c == '-' || c == '_') {
                modurl.append(c);
            } else if (c == ' ') {
                modurl.append('+');
            } else {
                String code = "%";
                String hexEquivalent = Integer.toHexString(c).toUpperCase();
                // Codes below 0x10 get a leading zero, e.g. tab (0x9) becomes %09, while codes
                // 0x10 to 0xFF use their two digits, e.g. '/' becomes %2F.
                if (hexEquivalent.length() < 2) {
                    code += "0" + hexEquivalent;
                } else if (hexEquivalent.length() > 2) {
                    // Above 0xFF the char is encoded with the platform charset and only the first
                    // byte is written, e.g. under UTF-8 the euro sign (bytes E2 82 AC) becomes
                    // %E2.
                    char[] upperChar = new char[1];
                    upperChar[0] = c;
                    String upper = new String(upperChar);
                    byte[] bytes = upper.getBytes();
                    // Masking after the shift removes sign extension from a negative byte;
                    // forDigit gives lower-case letters, hence the upper-casing.
                    char first = Character.forDigit(bytes[0] >> 4 & 0xF, 16);
                    if (Character.isLetter(first)) {
                        first = Character.toUpperCase(first);
                    }
                    char second = Character.forDigit(bytes[0] & 0xF, 16);
                    if (Character.isLetter(second)) {
                        second = Character.toUpperCase(second);
                    }
                    code += first + "" + second;
                } else {
                    code += hexEquivalent;
                }
                modurl.append(code);
            }
        }
        return modurl.toString();
    }

    //================================================

    /**
     * @param baseUrl
     *            may be null
     */
    public static URL resolveLogged(String tag, String urlStr, URL baseUrl, jiLogger logger,
            jiLogger aStdErr) {

        // strict is true, so backslashes are kept, and override is false, so a base resolves a
        // relative urlStr.
        URL url = null;
        if (baseUrl != null) {
            url = UrlCodec.parseUrl(baseUrl, urlStr, true, false, false, logger);
        } else {
            url = UrlCodec.parseUrl(null, urlStr, true, false, false, logger);
        }
        // Also false when parsing returned null.
        if (url instanceof URL) {
            // uuid URLs are returned as parsed, without re-encoding.
            if (!"uuid".equals(url.getProtocol())) {
                try {
                    String fragment = url.getRef();
                    String externalFormStr = url.toExternalForm();
                    if (fragment != null) {
                        // lastIndexOf cuts exactly the trailing #fragment, even if the same text
                        // appears earlier in the url.
                        externalFormStr = externalFormStr.substring( 0, externalFormStr
                            .lastIndexOf("#" + fragment) );
                    }
                    // Only the part before the fragment goes through the percent encoder with
                    // UTF8.
                    String newURL = PercentEncoder.encodeInternal( externalFormStr, "UTF8",
                        true, false );

                    // put the fragment back unencoded
                    if (fragment != null) {
                        newURL += ("#" + fragment);
                    }
                    // If any step in this block throws, url keeps the value parsed above.
                    url = new URL(newURL);
                }
                catch (Exception e1) {
                    // With a stderr logger the exception is logged only while exception tracing is
                    // on; without one it goes to the global handler.
                    if (aStdErr != null) {
                        if (jiLogManager.isTraceException() == true) {
                            aStdErr.log("", e1);
                        }
                    } else {
                        jiLogManager.handleException(null, e1);
                    }
                }
            }

            // The logged URL is the final one, after any re-encoding.
            if (logger != null) {
                String baseUrlText = "<None>";
                if (baseUrl != null) {
                    baseUrlText = baseUrl.toExternalForm();
                }
                logger.log("> NET: " + tag + "=" + urlStr + ", baseUrl=" + baseUrlText
                    + ", URL= " + url.toExternalForm());
            }

        } else {
            // On failure only aStdErr is told, and the method returns null.
            if (aStdErr != null) {
                aStdErr.log("Unable to parse url for " + tag + ": " + urlStr
                    + ((baseUrl == null) ? "" : " with baseUrl " + baseUrl));
            }

        }
        return url;
    }

    // Use URL, but handle bad url format
    // strict:boolean, when false backslashes are turned into slashes
    public static final URL parseUrl(URL baseURL, final String urlString, final boolean strict, final boolean override, final boolean verbose, final jiLogger logger) {

        // Every failure is swallowed, so callers get null or a partial result instead of an
        // exception.
        String url = TextUtil.trimText(urlString);
        URL result = null;

        try {
            if (!strict) {
                // The pattern is the Java literal for a pair of backslashes, so each doubled
                // backslash becomes one slash while single backslashes stay.
                url = StringUtil.replaceIgnoreCase(url, "\\\\", "/");
            }

            try {
                // With override set, the first attempt ignores the base and accepts only absolute
                // urls.
                if ((baseURL != null) && !override) {
                    result = new URL(baseURL, url);
                } else {
                    result = new URL(url);
                }
            } catch (Exception e) {
            }
            // The fallbacks below run only when the plain attempt failed.
            if (result == null) {
                // java's url won't accept a base64 document as a base URL,
                // so a customized URL handles the situation
                if (url != null && url.startsWith("data:")) {
                    if (verbose && logger != null) {
                        logger.log("Base URL is an base64 encoded string representing a document.");
                    }
                    try {
                        // If building the handler-backed URL fails, parsing goes on with the later
                        // fallbacks.
                        return dataUrl(url);
                    } catch (MalformedURLException mue) {
                    }
                }
                if (url != null && url.startsWith("uuid:")) {
                    if (verbose && logger != null) {
                        logger.log("Base URL is the uuid referencing a base64 document uploaded previously.");
                    }
                    try {
                        return uuidUrl(url);
                    } catch (MalformedURLException mue) {
                    }
                }
                if (baseURL != null && override) {
                    String externalNetscapeBase = baseURL.toExternalForm();
                    String urlPath = "";
                    if (externalNetscapeBase.endsWith("/") == false
                        && externalNetscapeBase.endsWith("\\") == false) {
                        // Uses the untrimmed urlString, so a base ending in a query simply gets
                        // the text appended.
                        if (externalNetscapeBase.indexOf("?") != -1) {
                            // base has a query: append the url to it as is
                            result = new URL(externalNetscapeBase + urlString);
                            if (verbose && logger != null) {
                                logger.log("Base URL has a trailing parameter, concatenate "
                                    + externalNetscapeBase + " and " + urlString);
                            }
                        } else {
                            // A trailing slash makes the base's last segment a directory, so
                            // "a.pdf" against /docs resolves to /docs/a.pdf instead of replacing
                            // docs.
                            baseURL = new URL(externalNetscapeBase + "/");
                        }
                    }

                }
                if (result == null) {
                    // A null baseURL makes this a plain absolute parse, and a
                    // MalformedURLException ends in the outer catch.
                    result = new URL(baseURL, url);
                }
            }
        } catch (Exception aError) {
            // invalid urls: keep whatever was resolved so far
        }
        return result;
    }

    /**
     * Passing a handler lets java.net.URL accept the scheme without a registered protocol handler.
     */
    public static URL uuidUrl(final String urlString) throws MalformedURLException {
        return new URL(null, urlString, new UnavailableImageHandler());
    }

    public static final URL dataUrl(final String urlString) throws MalformedURLException {
        return new URL(null, urlString, new DataUrlStreamHandler());
    }

}

//=============================================================================
