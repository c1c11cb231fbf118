package lorvarix.filter.email;

import java.util.StringTokenizer;

import app.document.ViewerSettings;
import app.util.ViewerUtil;

/**
 * This class defines the message headers that are to be shown in the 
 * e-mail header box
 */
public class MessageHeaders
{
    /** Transfer encoding value */
    public static final Object transferEncoding = "8bit";

    /** Names of the headers */
    public final static String[] HEADER_NAMES = new String[] {"FROM","DATE","TO","CC","BCC","Subject","Attachments"};
    
    /** Show header? */
    public final static boolean[] HEADER_SHOWN = new boolean[] {true,true,true,false,false,true,false};
    
    /** Header text message IDs */
    public final static int[] HEADER_TEXT_IDS = new int[] { 
        1315,
        1317,
        1316,
        1318,
        1672,
        1319,
        1359
        };
 
    /**
     * Parse the config option to return the preferred order
     * of content types for this mail.
     * 
     * @return an list of strings that define the preferred
     * order of mime types to use when rendering. 
     */
    public static String[] preferredContentTypes(String filterId)
    {
        // Get the preferred content type & valid values.
        String s = ViewerSettings.getString(filterId, ViewerSettings.emailFormatPreference);
        boolean showPlainText = ViewerSettings.getBoolean(filterId, ViewerSettings.showPlainTextForRTFEmail);
        
        String[] preferred = null;
        
        // Parse the comma separated config value into an array
        if (!ViewerUtil.isEmpty(s))
        {
            // A configured value always wins. Without one, showPlainText puts html and plain ahead
            // of the RTF types.
            preferred = splitTypes(s);
        }
        else if (showPlainText)
        {
            preferred = splitTypes("html,rtfhtml,plain,rtf");
        }
        else
        {
            preferred = splitTypes("rtfhtml,html,rtf,plain");
        }        
        return preferred;
    }
    
    /**
     * StringTokenizer drops empty tokens, so "html,,plain" gives two entries. Spaces are kept, so
     * " plain" stays as written.
     */
    private static String[] splitTypes(String types)
    {
        StringTokenizer st= new StringTokenizer(types,",");
        String[] list = new String[st.countTokens()];
        int count=0;
        while (st.hasMoreTokens())
        {
            list[count++]  = st.nextToken();
        }
        return list;
    }

    
    
    
}
