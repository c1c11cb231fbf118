package ji.http;

import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * A set of HTTP headers with the status information of a message.
 */
public interface HttpMessage {

    /**
     * Set a cookie header. <b>NOTE:</b> No line separators and other
     * illegal characters allowed.
     *
     * @param name the header name
     * @param value the cookie value
     * @param attributes optional name/value attribute pairs; each pair is
     * appended to the value with its value quoted
     */
    public void setCookie(String name, String value, String[][] attributes);

    /**
     * Set an integer header.
     *
     * @param name the header name
     * @param value the numeric value
     */
    public void setIntHeader(String name, int value);

    /**
     * Set a header.
     *
     * @param name the header name
     * @param value the header value
     * @see #setIntHeader to set numerical values
     * @see #setDateHeader to set dates
     * @see #setCookie to add cookies
     */
    public void setHeader(String name, String value);

    /**
     * Add an integer header.
     *
     * @param name the header name
     * @param value the numeric value
     */
    public void addIntHeader(String name, int value);

    /**
     * Add a header.
     *
     * @param name the header name
     * @param value the header value
     * @see #setIntHeader to set numerical values
     * @see #setDateHeader to set dates
     * @see #setCookie to add cookies
     */
    public void addHeader(String name, String value);

    /**
     * Set a date header.
     *
     * @param name the header name
     * @param date the date
     */
    public void setDateHeader(String name, Date date);

    /**
     * Set a date header.
     *
     * @param name the header name
     * @param date the date
     */
    public void addDateHeader(String name, Date date);

    /**
     * Answer the locale of the client.
     *
     * @return the Locale or null if unknown
     */
    public Locale getLocale();

    /**
     * Lookup the value of a header.
     * 
     * @param name the header name used when the header was set or added
     * @return the value
     */
    public String getHeader(String name);

    /**
     * Lookup the values of a header joined with commas.
     *
     * @param name the header name used when the header was set or added
     * @return the value
     * @see #getIntHeader
     * @see #getDateHeader
     */
    public String getHeaderValue(String name);

    /**
     * Answer the value of the Content-Type header.
     *
     * @return the content-type or null if not set
     */
    public String getContentType();

    /**
     * Check if a header is present.
     * 
     * @param name the header key
     * @return true if present, false otherwise
     */
    public boolean hasHeader(String name);

    /**
     * Answer a parameter from a header such as a cookie or the content-type
     * header. For example <b>charset</b> from the header value
     * <code>text/html; charset="ISO-8859-1"</code> will return the string
     * <code>ISO-8859-1</code>. RFC 2231 encoded parameters are decoded.
     *
     * @param headerKey the key, eg <code>content-diposition</code>
     * @param parameterKey the parameter key, eg name
     * @return the value or null if not found
     */
    public String getParameter(String headerKey, String parameterKey);

    /**
     * Answer an enumeration of header names of all the headers available.
     *
     * @return an enumeration of header names (<b>String</b>s)
     */
    public Enumeration getHeaderNames();

    /**
     * Answer an enumeration of header values for the named header. There may
     * be several headers of the same name. 
     *
     * @param headerName the name of the header that application requires
     * @return header values as an enumeration of <b>String</b>s
     */
    public Enumeration getHeaderValues(String headerName);

    /**
     * Answer an integer header.
     *
     * @param name the name of the header
     * @return the value
     */
    public int getIntHeader(String name);

    /**
     * Answer a date header.
     *
     * @param name the name of the header
     * @return the value
     */
    public long getDateHeader(String name);

    /**
     * Answer the value of the header at an index.
     *
     * @param fieldIndex the index
     * @return the value
     */
    public String getHeaderFieldValue(int fieldIndex);

    /**
     * Answer the name of the header at an index.
     *
     * @param fieldIndex the index
     * @return the name
     */
    public String getHeaderFieldKey(int fieldIndex);

    /**
     * Answer the map containing all of the headers.
     * 
     * @return a map keyed on the headers
     */
    @SuppressWarnings("rawtypes")
	public Map getHeaders();

    /**
     * Clear all headers.
     */
    public void clear();

    /**
     * Copy the headers to an {@link URLConnection}.
     *
     * @param conn the connection
     */
    public void copyHeadersTo(URLConnection conn);

    /**
     * Report if the codes is OK.
     *
     * @return true for success, false otherwise
     */
    public boolean isOk();

    /**
     * Report if the response is an error
     *
     * @return true for an error, false otherwise
     */
    public boolean isError();

    /**
     * Answer the status message.
     *
     * @return the status message
     */
    public String getStatusMessage();

    /**
     * Answer the error code, or <b>null</b>.
     *
     * @return the error code or null
     * @see #getErrorMessage
     */
    public String getErrorCode();

    /**
     * Answer the error message
     *
     * @return the error message or null if unknown
     */
    public String getErrorMessage();

    /**
     * Answer the status code and the status message.
     *
     * @return the status line
     */
    public String getStatusLine();
}
