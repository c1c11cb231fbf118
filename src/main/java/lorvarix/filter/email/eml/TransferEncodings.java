package lorvarix.filter.email.eml;

import lorvarix.filter.email.MessageHeaders;

import java.util.Hashtable;

/**
* Container for transfer encoding types supported for email messages.
*/
public class TransferEncodings
{
	/** table of supported encoding types */
	private final static Hashtable supportedEncodings;
	
	/**
	 * Sets up supported encodings.
	 */
	static
	{
		// Only the keys matter, and the Boolean values are never read.
		supportedEncodings = new Hashtable<>();
		supportedEncodings.put( "quoted-printable", Boolean.TRUE);
		supportedEncodings.put( "base64", Boolean.TRUE);
		supportedEncodings.put( "7bit", Boolean.TRUE);
		supportedEncodings.put( MessageHeaders.transferEncoding, Boolean.TRUE);
		supportedEncodings.put( "binary", Boolean.TRUE);
	}

	/**
	 * Returns true if no encoding is given or the encoding is supported.
	 */
	public static boolean isSupportedEncoding( String str)
	{
		// Keys are lowercase, so "Base64" matches. A null encoding counts as supported.
		return str == null || supportedEncodings.containsKey( str.toLowerCase());
	}
}
