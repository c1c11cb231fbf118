package app.net;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.Enumeration;

import app.util.UrlReader;

/**
 * Network state and connection error text for messages shown to the user.
 */
public class NetworkUtils
{
	/**
	 * The error the server answered the connection with (HTTP 4xx/5xx), or null.
	 */
	public static String readErrorText(URLConnection connection, String logTag)
	{
		return UrlReader.readConnectionText(connection, logTag);
	}

	/**
	 * True when no network interface other than loopback is up.
	 */
	public static boolean isOffline()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) {
					return false;
				}
			}
		} catch (SocketException e) {
			return false;
		}
		return true;
	}
}
