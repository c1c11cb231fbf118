package ji.net.cookie;

import java.net.URLConnection;

/**
 * Takes the cookies a response sets into the log tag's store.
 */
public class CookieUtil
{
	public static void extractCookies(URLConnection con, String tag)
	{
		CookieSupport.processResponse(con, tag);
	}
}
