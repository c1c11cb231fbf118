/*
 * Adapts SimpleDateFormat to the logging date format interface.
 */
package valritor.logging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingSimpleDateFormat implements LoggingDateFormat 
{
 private SimpleDateFormat dateFormat;
 
 public LoggingSimpleDateFormat(String pattern)
 {
  super();  
  setPattern(pattern);
 }
 
 @Override
 public void setPattern(String pattern)
 {
  // An invalid pattern throws IllegalArgumentException and leaves the previous formatter in place;
  // in the constructor the exception propagates.
  dateFormat = new SimpleDateFormat(pattern);
 }
 
 @Override
 public String format(Date date)
 {
  return dateFormat.format(date);
 }
 
 @Override
 public Date parse(String date) throws ParseException
 {
  return dateFormat.parse(date);
 }

}
