/*
 * Formats and parses logging timestamps with a pattern that can be changed after creation.
 */
package valritor.logging;

import java.text.ParseException;
import java.util.Date;

public interface LoggingDateFormat 
{
 public void setPattern(String pattern);

 public String format(Date date);
 
 public Date parse(String date) throws ParseException;
}
