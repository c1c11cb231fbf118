/*
 * Builds the HTML table of e-mail header fields shown above the message body. For each name in
 * MessageHeaders.HEADER_NAMES it looks up a value on the EmailSource and writes a labelled row
 * when that value is not null, with a padding row before and after. The Attachments row is made
 * from attachment file names instead of a header value. When the localizeEmailDates setting is on,
 * the DATE value is parsed against several English patterns and rewritten in the viewer's locale,
 * and the raw text is kept if that fails.
 */
package lorvarix.filter.email;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.document.ImageRef;
import app.document.ViewerSettings;
import ji.res.Messages;
import app.util.ViewerUtil;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * This class processes an EmailSource object, in order to 
 * build the HTML header for an e-mail
 * 
 */
public class HeaderFormatter
{
    /**
     * hasContent must be true for the Attachments row to be built; parentId selects the viewer
     * settings and the locale that are used.
     */
    public static String buildHeaderHtml(EmailSource message, boolean hasContent, String parentId) throws Exception
    {
        StringBuffer sb = new StringBuffer();
                
        // First create the HTML table
        sb.append("\n<table class=\"messageHeader\">\n\t");
        
        String content;
        
        // This padding row is matched by the one written after the loop.
        sb.append("<tr><td class=\"paddingRow\" >&nbsp;</td><td class=\"paddingRow\" >&nbsp;</td></tr>\n");
        
        for(int x=0;x<MessageHeaders.HEADER_NAMES.length;x++)
        {
            // Reset on each pass so that a header with no value leaves content null and writes no
            // row.
            content = null;
            
            // Attachments is not a header, so its value is built from the message's attachment
            // list.
            if (MessageHeaders.HEADER_NAMES[x].equals("Attachments"))
            {
                if (hasContent && message.hasAttachments())
                {
                    ImageRef[] attachments = message.getAttachments(true);
                    StringBuffer buffer = new StringBuffer();
                    
                    for(int y=0;y<attachments.length;y++)
                    {
                        // The separator goes before every name except the first, so two files give
                        // "a.pdf; b.txt".
                        if (y>0) buffer.append("; ");
                        buffer.append(attachments[y].getFilename());
                    }
                    
                    content = buffer.toString();
                }
            }
            else
            {
                // The raw header value; a null result means this header gets no row.
                content = message.lookupContentId(MessageHeaders.HEADER_NAMES[x]); 
                if (MessageHeaders.HEADER_NAMES[x].equals("DATE") && !TextUtil.isEmpty(content) && ViewerSettings.getBoolean(parentId, ViewerSettings.localizeEmailDates))
                {
                    try
                    {
                        // Patterns cover every mix of a leading weekday or none, a two- or
                        // four-digit year, and seconds or none, all parsed with English month and
                        // day names.
                        SimpleDateFormat[] sdf = new SimpleDateFormat[]
                        {
                            new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss z", Locale.ENGLISH),
                            new SimpleDateFormat("EEE, dd MMM yy HH:mm z", Locale.ENGLISH),
                            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
                            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm z", Locale.ENGLISH),
                            new SimpleDateFormat("dd MMM yy HH:mm z", Locale.ENGLISH),
                            new SimpleDateFormat("dd MMM yy HH:mm:ss z", Locale.ENGLISH),
                            new SimpleDateFormat("dd MMM yyyy HH:mm z", Locale.ENGLISH),
                            new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),                            
                        };
                        
                        Date date = null;
                        
                        // The loop stops at the first pattern that parses; each failure resets
                        // date to null so the next pattern is tried.
                        for(int x2=0;date==null && x2<sdf.length;x2++)
                        {
                            try
                            {
                                date = sdf[x2].parse(content);
                            }
                            catch (ParseException pe)
                            {
                                date = null;
                            }
                        }
                        
                        // If no pattern matched, this exception goes to the catch below, which
                        // leaves content as the original header text.
                        if (date == null)
                            throw new ParseException("Date does not seem to confirm to rfc822", 0);
                        
                        Locale locale = ViewerUtil.getLocale(parentId);            
                        
                        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                            jiLogManager.logText(parentId, "Source date: " + content);
                        
                        // The locale's short date style is combined with its medium time style.
                        DateFormat format = SimpleDateFormat.getDateTimeInstance
                            (DateFormat.SHORT, DateFormat.MEDIUM, locale);
                        
                        if (format instanceof SimpleDateFormat)
                        {
                            // "EEE " is put before the locale's pattern so the abbreviated weekday
                            // comes first.
                            String localDateFormat = ((SimpleDateFormat)format).toLocalizedPattern();
                            localDateFormat = "EEE " + localDateFormat;
                            
                            ((SimpleDateFormat)format).applyLocalizedPattern(localDateFormat);
                        }
                        
                        // content is replaced only when parsing and formatting both succeed;
                        // otherwise the raw value is shown.
                        content = format.format(date);
                            
                        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                            jiLogManager.logText(parentId, "Locale date (" + locale + "): " + content);
                    }
                    catch (ParseException e)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                            jiLogManager.logText(parentId, "Unable to parse email date " + content);
                    }
                    catch (Exception e)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                            jiLogManager.logText(parentId, "Unable to localize email date " + content);
                    }
                    
                }
            }
            
            // A non-null but empty value, such as an empty attachment list, still writes a row.
            if (content !=null)
            {
                // Escape any text content that will be used with untrusted data
                
                String escapedContent = ViewerUtil.escapeHtml(content);
                sb.append("\n\t<tr><td valign=\"top\" class=\"messageHeaderTitle\">");
                // The label message id is taken from HEADER_TEXT_IDS at the same index x, so that
                // array must stay in the same order as HEADER_NAMES.
                sb.append(Messages.getMessage(MessageHeaders.HEADER_TEXT_IDS[x], message.getLogId()));
                sb.append("</td><td class=\"messageHeaderData\" >");
                sb.append(escapedContent);
                sb.append("</td></tr>\n");
            }
        }
        
        sb.append("<tr><td class=\"paddingRow\" >&nbsp;</td><td class=\"paddingRow\" >&nbsp;</td></tr>\n");
        
        // When the emailRenderer setting is 1 the table ends with an empty paragraph; any other
        // value ends it with a line break.
        if (ViewerSettings.getInt(parentId, ViewerSettings.emailRenderer) == 1)
        {
            sb.append("\n</table>\n<p></p>");
        }
        else
        {
           sb.append("\n</table>\n<br/>\n"); 
        }
        
        return sb.toString();
    }
}
