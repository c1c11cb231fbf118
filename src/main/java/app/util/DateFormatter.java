package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  Date formatter backed by a <code>SimpleDateFormat</code> built from a pattern,
 *  an optional time zone and an optional locale.
 *
 */
public class DateFormatter implements ViewoneDateFormat{

    /**
     * SimpleDateFormat keeps state while it works, so one instance should not be used by several
     * threads at once without outside locking.
     */
    private SimpleDateFormat formatter;
    

    /**
     *  Constructor. A null locale uses the default locale, a null time zone
     *  keeps the formatter's default zone.
     */
    public DateFormatter(String dt, java.util.TimeZone tz, Locale locale) {
        if (locale == null) 
            formatter = new SimpleDateFormat(dt);
        else
            formatter = new SimpleDateFormat(dt, locale);
        
        // With a null zone the formatter keeps the JVM default zone.
        if (tz != null) formatter.setTimeZone(tz);
    }


    @Override
    public String format(Date date) {
        return formatter.format(date);
    }


    @Override
    public Date parse(String date) throws ParseException {
        return formatter.parse(date);
    }

    
}
