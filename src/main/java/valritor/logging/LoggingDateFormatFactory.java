/*
 * Picks the date format for logging: the first service provider found, set to the given pattern,
 * or otherwise a SimpleDateFormat-based fallback.
 */
package valritor.logging;

import java.util.Iterator;
import java.util.ServiceLoader;

public class LoggingDateFormatFactory
{
 public static final LoggingDateFormat get(String pattern)
 {
  LoggingDateFormat dateFormat = null;
  // Any error while loading or configuring a provider, linkage errors included, is swallowed so
  // the fallback is still used.
  try
  {
   // use a registered service implementation if there is one
   ServiceLoader<LoggingDateFormat> formatLoader = ServiceLoader.load(LoggingDateFormat.class);
   Iterator icons = formatLoader.iterator();

   if (icons.hasNext()) 
   {
    LoggingDateFormat serviceFormat = (LoggingDateFormat)icons.next();
    serviceFormat.setPattern(pattern);
    dateFormat = serviceFormat;
   }
  }
  catch(Throwable tx_)
  {
  }
  
  // otherwise use old SDF
  if (dateFormat == null)
  {
   dateFormat = new LoggingSimpleDateFormat(pattern);
  }
  
  return dateFormat;
 }
}
