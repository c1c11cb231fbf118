package app.util;

import java.text.ParseException;
import java.util.Date;

/**
 * A date format: writes dates as text and reads them back.
 */
public interface ViewoneDateFormat
{
  String format(Date date);

  Date parse(String text) throws ParseException;
}
