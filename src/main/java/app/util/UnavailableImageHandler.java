/*
 * Supplies URL connections that stand for an image missing from the server cache. No network
 * access takes place, and the response code reads as success. The failure surfaces as a
 * ViewoneIOException once the caller connects or asks for the input stream.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public 
class UnavailableImageHandler
extends URLStreamHandler
{
	@Override
	protected
	URLConnection openConnection(URL u) throws IOException
	{
		return new MissingImageConnection(u);
	}

	private
	class MissingImageConnection extends HttpURLConnection
	{
		protected MissingImageConnection(URL u)
		{
			super(u);
		}

		@Override
		public void connect()
			throws IOException
		{
			throw new ViewoneIOException("Image is no longer present in the server cache");
		}

		@Override
		public int getResponseCode()
			throws IOException
		{
			return HttpURLConnection.HTTP_OK; // throw the exception later
		}

		/**
		 * A content length of 0 and a null content type describe the absent body without any
		 * request being made.
		 */
		@Override
		public int getContentLength()
		{
			return 0;
		}

		@Override
		public InputStream getInputStream()
			throws IOException
		{
			throw new ViewoneIOException("Image is no longer present in the server cache");
		}

		@Override
		public String getContentType()
		{
			return null;
		}

		@Override
		public void disconnect()
		{
		}

		@Override
		public boolean usingProxy()
		{
			return false;
		}

	}
}
