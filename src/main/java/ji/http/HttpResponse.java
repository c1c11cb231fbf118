package ji.http;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import app.util.DateFormatLoader;
import app.util.IteratorEnumeration;
import app.util.LocaleInfo;
import app.util.OrderedCaseMap;
import app.util.ViewoneDateFormat;

/**
 * HTTP response headers with the status parsed from the status line.
 */
public class HttpResponse implements HttpMessage {

    /** Date parser. */
    private static ViewoneDateFormat dateFormat = DateFormatLoader.loadDateFormat();
    /** The headers. */
    private OrderedCaseMap headers = new OrderedCaseMap();
    /** Set true to prevent changes. */
    private boolean frozen;

    /**
     * Create an HTTP response with headers from a connection or none if it is
     * <b>null</b>. The headers are added in the order returned by the
     * connection. The status message is reset to <b>null</b>.
     *
     * @param conn the optional connection to use
     */
    public HttpResponse(URLConnection conn) {
        headers.configure(true, false);
        frozen = false;
        needsParse = true;
        statusCode = -1;
        statusMessage = null;
        protocol = null;
        serverError = false;
        if (conn != null) {
            String value = null;
            String key = null;
            // URLConnection answers null past the last field, which ends the loop. Fields keep the
            // connection's order.
            for (int i = 0; (value = conn.getHeaderField(i)) != null; ++i) {
                key = conn.getHeaderFieldKey(i);
                if (key == null) {
                    // The status line has no key. Storing it under the empty key keeps it at index
                    // 0, where parseStatusLine looks for it.
                    key = "";
                }
                headers.add(key, value);
            }
        }
    }

    /**
     * Create an empty HTTP response.
     */
    public HttpResponse() {
        this((URLConnection) null);
    }

    /**
     * Answer the date parser singleton.
     *
     * @return the parser
     */
    private static final ViewoneDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Answer a date from a string.
     * 
     * @param s the string
     * @return the date
     * @throws ParseException if unable to parse the string
     */
    public static final Date parseDate(String s) throws ParseException {
        return getDateFormat().parse(s);
    }

    /**
     * Answer a string representing a date.
     * 
     * @param d the date
     * @return the string
     */
    public static final String formatDate(Date d) {
        return getDateFormat().format(d);
    }

    /**
     * Set a date header to the response.
     * 
     * @param name the header name
     * @param d the date
     */
    @Override
    public void setDateHeader(String name, Date d) {
        setHeader(name, formatDate(d));
    }

    /**
     * Set a date header to the response.
     * 
     * @param name the header name
     * @param d the date
     */
    @Override
    public void addDateHeader(String name, Date d) {
        addHeader(name, formatDate(d));
    }

    /**
     * Set an integer header to the response.
     * 
     * @param name the header name
     * @param i the numeric value
     */
    @Override
    public void setIntHeader(String name, int i) {
        setHeader(name, Integer.toString(i));
    }

    /**
     * Set a header to the response.
     * 
     * @param name the header name
     * @param value the header value
     * @see #setIntHeader to set numerical values
     * @see #setDateHeader to set dates
     */
    @Override
    public void setHeader(String name, String value) {
        putHeader(name, value, false);
    }

    /**
     * Set a cookie header. <b>NOTE:</b> No line separators and other
     * illegal characters allowed. Use {@link #setIntHeader} and
     * {@link #setDateHeader} for numerical values.
     *
     * @param name the header name
     * @param value the cookie value
     * @param attributes optional name/value attribute pairs; pairs that are
     * incomplete are skipped
     */
    @Override
    public void setCookie(String name, String value, String[][] attributes) {
        StringBuffer s = new StringBuffer();
        s.append(value);
        if (attributes != null) {
            for (int i = 0, len = attributes.length; i < len; ++i) {
                String attrib[] = attributes[i];
                // Only pairs of exactly two non-null strings are used, and others are skipped
                // silently. Value "abc" with {{"Path", "/"}} gives abc; Path="/".
                if (attrib.length == 2 && attrib[0] != null && attrib[1] != null) {
                    s.append("; ").append(attrib[0]).append("=").append("\"").append(attrib[1]).append("\"");
                }
            }
        }
        setHeader(name, s.toString());
    }

    /**
     * Add an integer header to the response.
     * 
     * @param name the header name
     * @param i the numeric value
     */
    @Override
    public void addIntHeader(String name, int i) {
        addHeader(name, Integer.toString(i));
    }

    /**
     * Add a header to the response.
     * 
     * @param name the header name
     * @param value the header value
     * @see #setIntHeader to set numerical values
     * @see #setDateHeader to set dates
     */
    @Override
    public void addHeader(String name, String value) {
        putHeader(name, value, true);
    }

    /**
     * Put a header value unless the headers are frozen.
     *
     * @param key the key
     * @param value the value set
     * @param append true if adding else replacing
     */
    private void putHeader(String key, String value, boolean append) {
        // While frozen, set and add calls are dropped without any signal.
        if (frozen) {
            return;
        }
        headers.addValue(key, value, !append);
    }

    private int statusCode;
    private String statusMessage;
    private String protocol;
    private String errorCode;
    private String errorMessage;
    private boolean needsParse;
    private boolean serverError;

    /**
     * Answer the locale of the client.
     * 
     * @return the Locale or null if no language header is set
     */
    @Override
    public Locale getLocale() {
        LocaleInfo info = getClientLocale();
        return info != null ? info.getLocale() : null;
    }

    /**
     * Lookup the value of a header.
     *
     * @param name the header name
     * @return the value
     */
    @Override
    public String getHeader(String name) {
        return headers.getString(name);
    }

    /**
     * Lookup the values of a header joined with commas.
     *
     * @param name the header name
     * @return the value
     * @see #getIntHeader
     * @see #getDateHeader
     */
    @Override
    public String getHeaderValue(String name) {
        return headers.join(name, ",");
    }

    /**
     * Answer the value of the Content-Type header.
     * 
     * @return the content-type or null if not set
     */
    @Override
    public String getContentType() {
        return headers.getString("Content-Type".toLowerCase());
    }

    /**
     * Answer the client's locale, or null. This method depends on the setting
     * of the HTTP header &quot;X-Client-Language&quot; or
     * &quot;Accept-Language&quot;.
     * 
     * @return a {@link LocaleInfo} instance
     */
    private LocaleInfo getClientLocale() {
        LocaleInfo info = null;
        // X-Client-Language wins over Accept-Language. Repeated values reach LocaleInfo joined
        // with commas.
        String s = getHeaderValue("X-Client-Language");
        if (s == null) {
            s = getHeaderValue("Accept-Language");
        }
        if (s != null) {
            info = new LocaleInfo(s);
        }
        return info;
    }

    /**
     * Check if a header is present.
     *
     * @param name the header key
     * @return true if present, false otherwise
     */
    @Override
    public boolean hasHeader(String name) {
        return headers.containsKey(name);
    }

    /**
     * Answer a parameter from a header such as a cookie or the content-type
     * header. For example <b>charset</b> from the header value
     * <code>text/html; charset="ISO-8859-1"</code> will return the string
     * <code>ISO-8859-1</code>. RFC 2231 encoded parameters are decoded.
     *
     * @param headerKey the key, eg <code>content-diposition</code>
     * @param parameterKey the parameter key, eg <code>filename</code>
     * @return the value or null if not found
     */
    @Override
    public String getParameter(String headerKey, String parameterKey) {
        String result = null;
        String headerValue = getHeaderValue(headerKey);
        if (headerValue != null) {
            boolean rfc2231 = false;
            int headerValueLength = headerValue.length();
            // Searching for "key*" first detects the RFC 2231 form. Either search takes the first
            // occurrence anywhere in the comma-joined value.
            int index = headerValue.indexOf(parameterKey + "*");
            if (index == -1) {
                index = headerValue.indexOf(parameterKey);
            } else {
                rfc2231 = true;
            }
            if (index != -1) {
                int equalsIndex = headerValue.indexOf('=', index);
                // Without an '=' or any text after it, the plain parse below is used instead.
                if (!rfc2231 || equalsIndex == -1 || headerValue.length() <= equalsIndex + 1) {
                    rfc2231 = false;
                }
                if (rfc2231) {
                    // StringTokenizer skips empty tokens, so with an empty language the encoded
                    // value arrives as the second token.
                    StringTokenizer tokens = new StringTokenizer(headerValue.substring(equalsIndex + 1), "' ");
                    String characterSet = null;
                    String language = null;
                    String value = null;
                    if (tokens.hasMoreTokens()) {
                        characterSet = tokens.nextToken();
                    }
                    if (tokens.hasMoreTokens()) {
                        language = tokens.nextToken();
                    }
                    if (tokens.hasMoreElements()) {
                        value = tokens.nextToken();
                    }
                    // For filename*=UTF-8''a%20b the tokens are "UTF-8" and "a%20b", so the value
                    // is taken from the language slot and decodes to "a b". For UTF-8'' the
                    // character set is the only token and the value is empty.
                    if (value == null) {
                        rfc2231 = false;
                        value = language == null ? "" : language;
                    }
                    // decode the value with its character set
                    try {
                        result = URLDecoder.decode(value, characterSet);
                    } catch (UnsupportedEncodingException e) {
                        // A character set the platform does not know leaves the value undecoded.
                        result = value;
                    }
                } else {
                    if (equalsIndex != -1 && headerValueLength > equalsIndex + 1) {
                        // A quoted value runs to the next double quote, so charset="ISO-8859-1"
                        // gives ISO-8859-1. Without a closing quote there is no value.
                        if (headerValue.charAt(equalsIndex + 1) == '\"') {
                            int a = headerValue.indexOf('\"', equalsIndex + 2);
                            if (a != -1) {
                                result = headerValue.substring(equalsIndex + 2, a);
                            }
                        } else {
                            // An unquoted value ends at the first comma, which starts the next
                            // joined header value, and at the first semicolon, which starts the
                            // next parameter. It also ends before the last space ahead of a
                            // later '=' when that space follows its own '='. Key "a" in "a=1 b=2"
                            // gives "1"; boundary=----=_Part_1 keeps its '='.
                            int a = headerValue.indexOf(',', equalsIndex + 1);
                            if (a != -1) {
                                headerValue = headerValue.substring(0, a);
                            }
                            a = headerValue.indexOf(';', equalsIndex + 1);
                            if (a != -1) {
                                headerValue = headerValue.substring(0, a);
                            }
                            a = headerValue.indexOf('=', equalsIndex + 1);
                            if (a != -1) {
                                String x = headerValue.substring(0, a);
                                a = x.lastIndexOf(' ');
                                if (a > equalsIndex) {
                                    headerValue = x.substring(0, a);
                                }
                            }
                            result = headerValue.substring(equalsIndex + 1).trim();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Answer an enumeration of header names of all the headers available.
     * 
     * @return an enumeration of header names (<b>String</b>s)
     */
    @Override
    public Enumeration getHeaderNames() {
        return new IteratorEnumeration(headers.keySet());
    }

    /**
     * Answer an enumeration of header values for the named header. There may
     * be several headers of the same name.
     *
     * @param headerName the name of the header that application requires
     * @return header values as an enumeration of <b>String</b>s
     */
    @Override
    public Enumeration getHeaderValues(String headerName) {
        return headers.enumerationOf(headerName);
    }

    /**
     * Answer an integer header.
     *
     * @param name the name of the header
     * @return the value
     */
    @Override
    public int getIntHeader(String name) {
        return headers.getIntValue(name);
    }

    /**
     * Answer a date header.
     *
     * @param name the name of the header
     * @return the value
     */
    @Override
    public long getDateHeader(String name) {
        return headers.getLongValue(name);
    }

    /**
     * Answer the value of the header at an index.
     *
     * @param fieldIndex the index
     * @return the value
     */
    @Override
    public String getHeaderFieldValue(int fieldIndex) {
        return headers.getValueAt(fieldIndex);
    }

    /**
     * Answer the name of the header at an index.
     *
     * @param fieldIndex the index
     * @return the name
     */
    @Override
    public String getHeaderFieldKey(int fieldIndex) {
        return headers.getKeyAt(fieldIndex);
    }

    /**
     * Answer the map containing all of the headers.
     *
     * @return a map keyed on the headers
     */
    @Override
    public Map getHeaders() {
        return headers;
    }

    /**
     * Clear all headers.
     */
    @Override
    public void clear() {
        headers.clear();
    }

    /**
     * Copy the headers to an {@link URLConnection}.
     *
     * @param conn the connection
     */
    @Override
    public void copyHeadersTo(URLConnection conn) {
        // set each header as a request property of the connection
        Iterator i = headers.keySet().iterator();
        String s;
        while (i.hasNext()) {
            s = (String) i.next();
            // Repeated values of one name become a single comma-joined request property.
            conn.setRequestProperty(s, headers.join(s, ","));
        }
    }

    /**
     * Report if the response indicated an error. The polarity is swapped from
     * #isOk.
     *
     * @return true for an error, false otherwise
     */
    @Override
    public boolean isError() {
        parseStatusLine();
        return statusCode >= 400;
    }

    /**
     * Report if the code is OK. The polarity is swapped from #isError.
     *
     * @return true for success, false otherwise
     */
    @Override
    public boolean isOk() {
        parseStatusLine();
        // -1 means no status line was parsed, for example when the headers were built by hand, and
        // counts as OK. Any X-Server-Error header makes the response not OK, even with 200.
        return (statusCode == 200 || statusCode == -1) && !serverError;
    }

    /**
     * Answer the status message.
     *
     * @return the status message
     */
    @Override
    public String getStatusMessage() {
        parseStatusLine();
        return statusMessage;
    }

    /**
     * Answer the error message.
     *
     * @return the error message or null if unknown
     */
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Answer the error code, or <b>null</b>.
     *
     * @return the error code or null
     * @see #getErrorMessage
     */
    @Override
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Answer the status code and the status message.
     *
     * @return the status line
     */
    @Override
    public String getStatusLine() {
        // Reads the fields as they stand without parsing. Before isOk or getStatusMessage has run,
        // this answers "-1 null".
        return statusCode + " " + statusMessage;
    }

    /**
     * Parse the status line from the first header field and the server error
     * headers, once.
     */
    private void parseStatusLine() {
        // Parsing runs once per instance. Headers added later do not change the status fields.
        if (!needsParse) {
            return;
        }
        int a = 0;
        int b = 0;
        String field = getHeaderFieldKey(0);
        // Only a keyless first field is treated as a status line. Without it, the X-Server-Error
        // headers are not read either.
        if (field == null || field.trim().length() == 0) {
            String s = getHeaderFieldValue(0);
            String val0 = null;
            String val1 = null;
            String val2 = null;
            // split the status line into up to three parts
            if (s != null) {
                // "HTTP/1.1 404 Not Found" splits into "HTTP/1.1", "404" and "Not Found". The
                // message keeps its inner spaces.
                a = s.indexOf(" ");
                b = 0;
                if (a != -1) {
                    val0 = s.substring(b, a);
                    b = a + 1;
                }
                if (b < s.length()) {
                    a = s.indexOf(" ", b);
                    if (a != -1) {
                        val1 = s.substring(b, a);
                        b = a + 1;
                    }
                }
                if (b < s.length()) {
                    val2 = s.substring(b);
                }
                // set values
                boolean failed = false;
                try {
                    protocol = val0;
                    // Integer.parseInt(null) throws NumberFormatException, so a line without a
                    // second part falls through to the code-first order below.
                    statusCode = Integer.parseInt(val1 == null ? null : val1.trim());
                    statusMessage = val2;
                } catch (NumberFormatException ex1) {
                    try {
                        // Accepts lines that put the code first, such as "404 HTTP/1.1 Not Found".
                        statusCode = Integer.parseInt(val0);
                        protocol = val1;
                        statusMessage = val2;
                    } catch (NumberFormatException ex2) {
                        failed = true;
                    }
                }
                // Records whether an attempt found a code, so that the token scan only searches
                // for one when none was found.
                boolean parsed = statusCode != -1;
                // A missing protocol, or one without "http" in any case, forces the token scan,
                // even when the code was read.
                if (protocol == null || protocol.toLowerCase(Locale.ENGLISH).indexOf("http") == -1) {
                    failed = true;
                }
                // alternative parse by tokenizing string and looking for code and "http"
                if (failed) {
                    // The scan takes the first integer token as the code. It takes the first token
                    // containing "http" as the protocol, or the last token if none does. It takes
                    // the whole line as the message.
                    StringTokenizer tokens = new StringTokenizer(s, " ");
                    String[] array = new String[tokens.countTokens()];
                    int j = 0;
                    while (tokens.hasMoreTokens()) {
                        array[j++] = tokens.nextToken();
                    }
                    if (!parsed) {
                        for (int i = 0; i < array.length; i++) {
                            try {
                                statusCode = Integer.parseInt(array[i]);
                                break;
                            } catch (NumberFormatException ex) {
                            }
                        }
                    }
                    for (int i = 0; i < array.length; i++) {
                        protocol = array[i];
                        if (protocol.toLowerCase(Locale.ENGLISH).indexOf("http") != -1) {
                            break;
                        }
                    }
                    statusMessage = s;
                }
            }
            // All X-Server-Error values, comma-joined, replace the parsed status message.
            String x = getHeaderValue("X-Server-Error");
            if (x != null) {
                serverError = true;
                statusMessage = x;
            }
            x = getHeader("X-Server-Error-Code");
            if (x != null) {
                serverError = true;
                // parse the error code and message
                a = x.indexOf(" ");
                b = 0;
                if (a != -1) {
                    errorCode = x.substring(b, a);
                    b = a + 1;
                }
                if (b < x.length()) {
                    errorMessage = x.substring(b);
                }
            }
        }
        needsParse = false;
    }

    /**
     * Answer the headers as a string. Intended for debugging.
     *
     * @return the serialization
     */
    @Override
    public String toString() {
        return headers.toString();
    }
}
