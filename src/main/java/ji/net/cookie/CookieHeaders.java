package ji.net.cookie;

import java.net.URLConnection;

/**
 * Puts the cookies of a log tag's store, and its session id, on a request.
 */
public class CookieHeaders
{
	public static void addCookies(URLConnection con, String tag)
	{
		CookieSupport.applyHeaders(con, tag);
	}

	public static void addSessionHeaders(URLConnection con, String tag)
	{
		CookieSupport.applyParams(con, tag);
	}
}
