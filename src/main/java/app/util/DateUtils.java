/*
 * Converts between GregorianCalendar values and eight-digit year-month-day strings, and compares
 * dates against the current moment taken from a DayCalendar. parseDate and formatDate mirror each
 * other around the zero-based Calendar month, and isInRange combines the two one-sided checks.
 */
package app.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ui.awt.DayCalendar;

/**
 * Date helpers working on YYYYMMDD strings
 */
public class DateUtils {

  /** 
   * parse from a YYYYMMDD
   */
  public static final GregorianCalendar parseDate(final String aDate) {
    // Any failure here, such as a null or a string shorter than eight characters, falls back to
    // the current time.
    try {
      final String aDateYear  = aDate.substring(0, 4);
      final String aDateMonth = aDate.substring(4, 6);
      final String aDateDay   = aDate.substring(6, 8);
      // Calendar months are zero-based, so a month field of 03 becomes Calendar month 2.
      return new GregorianCalendar(
              ViewerUtil.parseIntOrDefault(aDateYear, 1),
              ViewerUtil.parseIntOrDefault(aDateMonth, 1)-1,
              ViewerUtil.parseIntOrDefault(aDateDay, 1));
    } catch (final Exception anError) {
      return now();
    }
  }

  /** 
   * current system time
   */
  public static final GregorianCalendar now() {
    final DayCalendar date = new DayCalendar();
    return (new DayCalendar()).toCalendar();
  }

  public static final GregorianCalendar daysFromToday(final int days) {
    final DayCalendar date = new DayCalendar();
    date.addDays(days);
    return date.toCalendar();
  }

  public static final String formatDate(final GregorianCalendar aDate) {
    // A null date formats as eight zeros instead of throwing.
    if (aDate == null)
      return "00000000";
    return ViewerUtil.padNumber(aDate.get(Calendar.YEAR), 4)
        +  ViewerUtil.padNumber(aDate.get(Calendar.MONTH)+1, 2)
        +  ViewerUtil.padNumber(aDate.get(Calendar.DAY_OF_MONTH), 2);
  }

 /**
  * this is currently weak, only validates not future
  */
  public static final boolean isNotInFuture(GregorianCalendar toDate) {
    boolean result = true;
    // A null date counts as passing.
    if (toDate != null)
       result = !toDate.after(now());
     return result;
  }

  /**
   * this is currently weak, only validates not in past
   */
  public static final boolean isNotInPast(GregorianCalendar toDate) {
    boolean result = true;
    // A date equal to now counts as not in the past.
    if (toDate!=null)
       result =
         now().before(toDate)
         ||
        now().equals(toDate);
    return result;
  }

  public static final boolean isInRange(final GregorianCalendar aFromDate,  final GregorianCalendar aToDate){
    // True when now lies between the two bounds, and a null bound leaves that side open.
    if(DateUtils.isNotInFuture(aFromDate) && DateUtils.isNotInPast(aToDate)){
      return true;
    }
    return false;
  }

}
