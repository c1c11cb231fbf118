/*
 * Formats dates with the first HTTP pattern in GMT and parses text by trying each of the three
 * patterns in turn. Each DateFormatter is built lazily on first use and kept in formatters at the
 * same index as its pattern.
 */
package app.util;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP Viewone date format.
 *
 */
public class HttpSimpleViewoneDateFormat implements ViewoneDateFormat
{
    private final static String [] PATTERNS = {
		// RFC 822/1123 style, RFC 1036 style, asctime style
		 "EEE, dd MMM yyyy HH:mm:ss zzz",       "EEEE, dd-MMM-yy HH:mm:ss zzz",
		"EEE MMM dd HH:mm:ss yyyy"
    };

    private TimeZone timeZone;
    /**
     * Slot i holds the formatter for PATTERNS[i] and stays null until that pattern is first
     * needed.
     */
    private ViewoneDateFormat [] formatters = new ViewoneDateFormat[PATTERNS.length];

    public HttpSimpleViewoneDateFormat() {
	timeZone = TimeZone.getTimeZone("GMT");
    }

    protected String getPattern() { return PATTERNS[0]; }
    protected TimeZone getTimeZone() { return timeZone; }
    
    public String format(Date date) {
	if (formatters[0] == null)
	    formatters[0] = new DateFormatter(PATTERNS[0], timeZone, Locale.ENGLISH);

	return formatters[0].format(date);
    }
    
    public Date parse(String text) throws ParseException {
	ParseException exception = null;
	for (int i = 0; i < formatters.length; i++) {
	    if (formatters[i] == null)
		formatters[i] = new DateFormatter(PATTERNS[i], timeZone, Locale.ENGLISH);

	    try {
		return formatters[i].parse(text);
	    } catch (ParseException e) {
		// Only the first pattern's failure is kept, so when every pattern fails the caller sees
		// that exception.
		if (i == 0)
		    exception = e;
	    }
	}

	throw exception;
    }
}
