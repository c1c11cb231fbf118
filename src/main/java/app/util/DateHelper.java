package app.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of CommonUtil: the current date and dates written for a locale.
 */
public final class DateHelper
{
  private DateHelper()
  {
  }

  /** The date in the locale's medium date style. */
  public static String format(Date date, Locale locale)
  {
    return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
  }

  public static Date now()
  {
    return new Date();
  }
}
