/*
 * Serves 'data:' URLs through a connection that parses the URL's file part on connect and decodes
 * the payload on getInputStream. connect looks for the first comma within 256 characters. It takes
 * the text before the comma as the mime type plus up to two ';' parameters (charset= and a bare
 * base64), and records where the data begins. getInputStream calls connect first, then either
 * base64-decodes the bytes after the comma or URL-decodes them and re-encodes them in the charset.
 * The connection always reports HTTP 200.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

/**
 * Handler for 'data:' URLs.
 *
 */
public class DataUrlStreamHandler extends URLStreamHandler {
	
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new DataUrlConnection(u);
	}
	
	/**
	 * Implements a URL connection for a data: url.
	 * 
	 *
	 */
	private class DataUrlConnection extends HttpURLConnection {
		
		/** The mime type. */
		private String mimeType;
		
		/** The data begin index. */
		private int dataStart = -1;
		
		/** Set if the url was opened using the connect method. */
		boolean connected = false;
		
		/**
		 * Used both to decode and to re-encode the payload when no charset= parameter overrides
		 * it.
		 */
		private String charset = "UTF8";
		/**
		 * Set only by a bare "base64" parameter, matched case-insensitively.
		 */
		private boolean base64;
		
		/**
		 * Constructor.
		 * 
		 * @param url
		 *            The url.
		 */
		protected DataUrlConnection(final URL url) {
			super(url);
		}
		
		/** {@inheritDoc} */
		@Override
		public void connect() throws IOException {
			
			// connect parses once; getInputStream calls it on every read, and disconnect clears
			// the flag so the next call parses again.
			if (this.connected) {
				return;
			}
			
			// The flag is set before parsing, so after a failed parse a second connect returns
			// silently; getInputStream then throws because dataStart is still -1.
			this.connected = true;
			
			boolean ok = false;
			String url = super.url.getFile();
			// The comma must lie within the first 256 characters; a longer header leaves headerEnd
			// at -1 and connect throws.
			int maxChars = 256;
			int headerEnd = -1;
			
			if (url != null) {
				int limit = Math.min(maxChars, url.length());
				
				for (int i = 0; i < limit; i++) {
					if (url.charAt(i) == ',') {
						headerEnd = i;
						break;
					}						
				}
				
				if (headerEnd > -1) {
					this.dataStart = headerEnd+1;
					String header = url.substring(0, headerEnd);
					// An empty header is accepted, as is a bare mime type or a mime type followed
					// by ';' parameters. For example, ",hi", "text/plain,hi" and
					// "text/plain;base64,..." parse.
					if (header.length() > 0) {
						if (header.indexOf(';') > -1) {
							// Only parts[1] and parts[2] are read. For
							// "text/plain;charset=UTF-8;base64", charset becomes UTF-8 and base64
							// is set, and any fourth part is ignored.
							String[] parts = header.split(";");
							this.mimeType = parts[0];
							
							if (parts.length >= 2) {
								parseParameter(parts[1]);
							}
							if (parts.length >= 3) {
								parseParameter(parts[2]);
							}
							if (this.base64) {
								ok = true;
							}
							else {
								ok = true;
							}
						}
						else {
							this.mimeType = header;
							ok = true;
						}
					}
					else {
						ok = true;
					}
				}
			}
			
			if (!ok) {
				throw new IOException("Unable to parse data: URI");
			}				
		}
		
		private void parseParameter(String itemStr) {
			// A value that itself contains '=' splits into more than two parts and matches neither
			// branch, so it is ignored.
			String[] vals = itemStr.split("=");
			if (vals.length == 2) {
				String name = vals[0];
				if ("charset".equals(name.toLowerCase(Locale.ENGLISH))) {
					this.charset = vals[1];
				}
			}
			else if (vals.length == 1) {
				String name = vals[0];
				if ("base64".equals(name.toLowerCase(Locale.ENGLISH))) {
					this.base64 = true;
				}						
			}
		}

		/** {@inheritDoc} */
		@Override
		public int getResponseCode() throws IOException {
			// Reports success whatever the parse result; a parse failure only shows up as an
			// IOException from connect or getInputStream.
			return HttpURLConnection.HTTP_OK;
		}

		/** {@inheritDoc} */
		@Override
		public int getContentLength() {
			return super.getContentLength();
		}

		/** {@inheritDoc} */
		@Override
		public InputStream getInputStream() throws IOException {
			InputStream result;
			
			connect();
			
			if (this.dataStart > -1) {
				String page = super.url.getFile();
				// At least one character must follow the comma, otherwise this throws.
				if (page.length() > this.dataStart) {
					// The whole file part is encoded, then dataStart bytes are skipped. dataStart
					// is a character index, which equals the byte offset for an ASCII header such
					// as "text/plain;base64".
					byte[] pageBytes = page.getBytes("utf-8");
					if (this.base64) {
						ByteArrayInputStream pageStream = new ByteArrayInputStream(pageBytes);
						pageStream.skip(this.dataStart);
						result = Base64Encoder.decodeStream(pageStream, 0);
					}
					else {
						byte[] utfString = UrlCodec.urlDecodeBytes(page.substring(this.dataStart));
						// new String throws UnsupportedEncodingException for an unknown charset
						// name; the decoded bytes are turned into text and back, so the stream
						// holds the content encoded in that charset.
						String content = new String(utfString, this.charset);
						result = new ByteArrayInputStream(content.getBytes(this.charset));
					}
				}
				else {
					throw new IOException("No data found");
				}				
			}
			else {
				throw new IOException("No data found");
			}

			return result;
		}

		/** {@inheritDoc} */
		@Override
		public String getContentType() {
			// Null when the header before the comma was empty.
			return this.mimeType;
		}

		/** {@inheritDoc} */
		@Override
		public void disconnect() {
			this.connected = false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean usingProxy() {
			return false;
		}
		
	}

}
