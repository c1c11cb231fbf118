/*
 * Resolves a path against a base URL with the URL(URL, String) constructor. Any failure is logged
 * under the given log name and null is returned.
 */
package lorvarix.filter.email;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import valritor.logging.jiLogManager;

public class UrlResolver
{
    public static URL resolveUrl(URL base, String path, String logName)
    {
        URL resolvedUrl = null;

        try
        {
            // With a null base the path is parsed as an absolute URL. Otherwise a relative path
            // such as "img/a.png" is resolved against the base's directory.
            resolvedUrl = new URL(base, path);
        }
        catch(MalformedURLException e)
        {
            jiLogManager.handleException(logName, e);

            //check trace level
            if(!jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))
                jiLogManager.logText(logName, "invalid url: " + path);
        }
        catch(IOException e)
        {
            jiLogManager.handleException(logName, e);

            //check trace level
            if(!jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))
                jiLogManager.logText(logName, "IO Error: " + path);
        }
        catch(Exception e)
        {
            // A general failure logs a text line with the path and message, then the exception,
            // and the result stays null.
            jiLogManager.logText(logName, "Error for " + path + ": " + e.getMessage());
            
            jiLogManager.handleException(logName, e);

            resolvedUrl = null;
        }

        return resolvedUrl;
    }
}
