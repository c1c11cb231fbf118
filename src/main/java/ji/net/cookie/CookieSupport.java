package ji.net.cookie;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.document.ViewerSettings;
import valritor.logging.jiLogManager;
import valritor.net.ConnectionHelper;

/**
 * The cookie store of the viewer: one java.net.CookieManager per log tag. Responses put their
 * Set-Cookie headers in (processResponse); requests get the matching cookies in one Cookie header
 * (applyHeaders), merged with any Cookie value already set, such as the JSESSIONID taken from the
 * URL (applyParams).
 */
public class CookieSupport
{
	private static final Map<String, CookieManager> stores = new HashMap<String, CookieManager>();

	private static CookieManager store(String tag)
	{
		synchronized (stores) {
			CookieManager manager = stores.get(tag);
			if (manager == null) {
				manager = new CookieManager();
				stores.put(tag, manager);
			}
			return manager;
		}
	}

	/**
	 * Stores the cookies the response sets.
	 */
	public static void processResponse(URLConnection con, String tag)
	{
		try {
			Map<String, List<String>> headers = con.getHeaderFields();
			if (headers != null) {
				store(tag).put(con.getURL().toURI(), headers);
			}
		} catch (Exception e) {
			jiLogManager.handleException(tag, e);
		}
	}

	/**
	 * Sends the stored cookies that match the connection's URL.
	 */
	public static void applyHeaders(URLConnection con, String tag)
	{
		try {
			URI uri = con.getURL().toURI();
			StringBuilder value = new StringBuilder();
			for (HttpCookie cookie : store(tag).getCookieStore().get(uri)) {
				if (value.length() > 0) {
					value.append("; ");
				}
				value.append(cookie.getName()).append('=').append(cookie.getValue());
			}
			addCookie(con, value.toString());
		} catch (Exception e) {
			jiLogManager.handleException(tag, e);
		}
	}

	/**
	 * Sends the session id taken from a ";jsessionid=" URL as a JSESSIONID cookie, unless the
	 * request already carries one, and the page's cookies (documentCookies, "k=v; k2=v2").
	 */
	public static void applyParams(URLConnection con, String tag)
	{
		// Only HTTP requests carry cookies; a file: connection may be open already.
		if (!(con instanceof java.net.HttpURLConnection)) {
			return;
		}
		String session = ConnectionHelper.sessionCookie;
		String current = con.getRequestProperty("Cookie");
		if (session != null && (current == null || current.indexOf("JSESSIONID=") < 0)) {
			addCookie(con, session);
		}
		addCookie(con, ViewerSettings.getString(tag, ViewerSettings.documentCookies));
	}

	/**
	 * Adds name=value pairs to the request's Cookie header.
	 */
	static void addCookie(URLConnection con, String pairs)
	{
		if (pairs == null || pairs.length() == 0) {
			return;
		}
		String current = con.getRequestProperty("Cookie");
		con.setRequestProperty("Cookie", current == null || current.length() == 0 ? pairs : current + "; " + pairs);
	}
}
