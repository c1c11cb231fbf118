/*
 * Opens URL connections driven by a ConnectionConfig, which supplies boolean and integer options,
 * headers and callbacks around the request. openConnection is the main path: it captures any
 * jsessionid from the URL into the shared static cookie, configures and connects, follows HTTP
 * redirects itself hop by hop, and turns logout redirects into a LoggedOutException while other
 * failures are retried. The session cookie and the IO error counter are static, so every caller in
 * the process shares them. The remaining helpers build an HTTP error message, measure content
 * length, log headers and read last-modified times.
 */
package valritor.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * URLConnection helpers: session cookie handling, opening connections with retries and redirects,
 * error messages and content length.
 */
public abstract class ConnectionHelper { 

	/**
	 * Set by captureSessionId and sent by applySessionCookie; once set it stays until a later URL
	 * carries a different non-empty id.
	 */
	public static String sessionCookie = null;

	/**
	 * Limits stack-trace printing in fetchContentLength to the first five IOExceptions, counted
	 * across all calls.
	 */
	public static int ioErrorCount = 0;

	public static final void captureSessionId(URL url, String logTag) {
		try {
			
			String urlText = url.toString();
			
			int x = urlText.toLowerCase().indexOf("jsessionid");
			
			if(x >= 0) {
				
				String urlSubText = urlText.substring(x+11);
				int amp = urlSubText.indexOf("&");
				
				String sid = null;
				
				if(amp >= 0) {
					sid = urlSubText.substring(0, amp);
				}
				else {
					sid = urlSubText;
				}
				
				if(!TextUtil.isEmpty(sid)) {
					sessionCookie = "JSESSIONID=" + sid;
				}
				
				if(jiLogManager.isTraceNet() == true) {
					jiLogManager.logText(logTag, "> Net: Got jSessionId: " 
							+ (sessionCookie != null ? "(hidden)" : null));
				}
			}
		}
		catch(Exception e) {
			jiLogManager.handleException(logTag, e);
		}
	}
	
	/**
	 * Must run before connect, because request properties cannot be set on a connected
	 * URLConnection; that failure would land in the catch and only be logged.
	 */
	public static final void applySessionCookie(URLConnection conn, String logTag) {
		try {
			if(sessionCookie != null) {
				if(jiLogManager.isTraceNet() == true) {
					jiLogManager.logText(logTag, "Setting request property \"Cookie\": " 
							+ "(hidden)" + " on " + conn.getURL());
				}
				conn.setRequestProperty("Cookie", sessionCookie);
			}
		}
		catch(Exception e) {
			jiLogManager.handleException(logTag, e);
		}
	}

	/**
	 * Both URLs must be http or https. The same protocol is always accepted, http to https only
	 * when bAllowHttps is set, and https to http never. A null URL or protocol returns false, so
	 * with bAllowHttps false a hop from http to https is rejected.
	 */
	public static boolean isValidRedirect(URL url, URL orig, boolean bAllowHttps, String logTag) {
		boolean bRet = false;
		
		if((url != null) && (orig != null)) {
			String newProto = url.getProtocol();
			String origProto = orig.getProtocol();

			if((newProto != null) && (origProto != null)) {
				newProto = newProto.toLowerCase(Locale.ENGLISH);
				origProto = origProto.toLowerCase(Locale.ENGLISH);

				boolean bNewWeb = newProto.equals("http") || newProto.equals("https");
				boolean bOrigWeb = origProto.equals("http") || origProto.equals("https");

				if(!(bNewWeb && bOrigWeb)) {
					bRet = false;
				}
				else if(newProto.equals(origProto)) {
					bRet = true;
				}
				else if((bAllowHttps == true) && newProto.equals("https")) {
					bRet = true;
				}
				else {
					bRet = false;
					
					if(jiLogManager.isTraceNet() == true) {
						jiLogManager.logText(logTag, "Redirect from " + orig + " to " + url
								+ " is invalid due to changing protocol.");
					}

				}
			}
		}
		
		return bRet;
	}
	
	public static final URLConnection openConnection(URL url, boolean bUseCache, 
			ConnectionConfig connectionConfig) throws Exception {

		URLConnection conn = null;
		// Two retries allow up to three attempts in all, each restarting from the original url.
		int nRetryCount = 2;
		boolean bKeepTrying = true;
		String logTag = connectionConfig.getLogTag();
		
		while(bKeepTrying == true) {

			try {
				
				captureSessionId(url, logTag);
				
				if(jiLogManager.isTraceNet() == true) {
					jiLogManager.logText(logTag, "> Net: Opening connection..(" + url + ")...");
				}
				
				boolean bFollowRedirects = connectionConfig.isOptionEnabled(ConnectionConfig.OPT_FOLLOWREDIRECT);
				boolean bAllowHttps = connectionConfig.isOptionEnabled(ConnectionConfig.OPT_ALLOWHTTPS);
				int nMaxRedirects = connectionConfig.getIntOption(ConnectionConfig.IOPT_MAXREDIRECT);
				// Negative values are clamped because setReadTimeout rejects them; 0 means wait
				// without limit.
				int nMaxReadTimeout = Math.max(connectionConfig.getIntOption(ConnectionConfig.IOPT_READTIMEOUT), 0);
				
				if(jiLogManager.isTraceNet() == true) {
					jiLogManager.logText(logTag, ">Net: Read Timeout set to: " + nMaxReadTimeout);
				}
				
				conn = url.openConnection();
				conn.setReadTimeout(nMaxReadTimeout);

				boolean bContinueProcessing;
				int nRedirectCount = 0;

				do {
					bContinueProcessing = false;
					
					if (conn != null) {
						if(bFollowRedirects == true) {
							if (conn instanceof HttpURLConnection) {
								HttpURLConnection httpcon = (HttpURLConnection)conn;
								try {
									// JDK redirect following is turned off so that each hop can be
									// checked for protocol, logout patterns and the redirect
									// limit.
									httpcon.setInstanceFollowRedirects(false); // Override any JVM handling
								}
								catch (Throwable ex) {
									if(jiLogManager.isTraceNet() == true) {
										jiLogManager.logText(logTag, "Unable to override JRE redirect behavior");
									}
									// continue jumps to the loop test, which is false here, so the
									// inner loop ends with bKeepTrying still true and the outer
									// loop opens a fresh connection.
									continue;
								}
							}
						}
						
						if(connectionConfig.isSendLanguage() == true) {
							String clientLanguage = connectionConfig.getClientLanguage();
							if(!TextUtil.isEmpty(clientLanguage)) {
								conn.setRequestProperty("X-Client-Language", clientLanguage);
								
								if(jiLogManager.isTraceNet() == true) {
									jiLogManager.logText(logTag, "> Net: Setting X-Client-Language: " 
											+ clientLanguage);
								}
								
								if(connectionConfig.isOptionEnabled(ConnectionConfig.OPT_ACCEPTLANGUAGEHEADER) == true) {
									if(jiLogManager.isTraceNet() == true) {
										jiLogManager.logText(logTag, "> Net: Setting Accept-Language: " 
												+ clientLanguage);
									}
									
									conn.setRequestProperty("Accept-Language", clientLanguage);
								}
							}
							
							// Extra headers are applied only when sending the language is enabled.
							connectionConfig.applyExtraHeaders(conn, logTag);
						}
						
						connectionConfig.customizeConnection(conn);
					}

					try {
						
						boolean useCaching = bUseCache;

						if(connectionConfig.isOptionEnabled(ConnectionConfig.OPT_DISABLECACHE) == true) {
							useCaching = false;
						}

						if(conn instanceof JarURLConnection) {
							useCaching = false;
						}
						
						if(jiLogManager.isTraceNet() == true) {
							jiLogManager.logText(logTag, "> Net: Connection using j1: " 
									+ bUseCache + "/" + useCaching);
						}

						// Caching is off if the config disables it or the connection is a jar,
						// whatever bUseCache says.
						conn.setUseCaches(useCaching);
						
					}
					catch (Exception ex) {
						jiLogManager.handleException(logTag, ex);
					}

					if (connectionConfig.isOutputEnabled() == true) {
						conn.setDoOutput(true);
					}
					else {
						// Only this branch connects; with output enabled the connection is
						// returned configured but unconnected, and no redirect or logout checks
						// run.
						conn.setAllowUserInteraction(true);
						
						// A missing local file fails at once, without retries.
						if(url.getProtocol().equals("file") == true) {
							if(jiLogManager.isTraceNet() == true) {
								jiLogManager.logText(logTag, "> Net: getting file length...");
							}
							
							// A negative length means the file could not be read; with nRetryCount
							// at 0 the catch below rethrows at once.
							int nConnectLength = conn.getContentLength();
							if(nConnectLength < 0) {
								nRetryCount = 0;
								throw new FileNotFoundException(url.toString());
							}
						}
						
						if(jiLogManager.isTraceNet() == true) {
							jiLogManager.logText(logTag, "> Net: Waiting for connection...");
						}
						
						// All request properties are applied before connect(), which fixes them.
						applySessionCookie(conn, logTag);
						connectionConfig.applyRequestHeaders(conn, logTag);
						connectionConfig.applyRequestParams(conn, logTag);
						connectionConfig.applyRequestOptions(conn, logTag);
						
						connectionConfig.prepareConnection(conn);

						conn.connect();
						
						if(bFollowRedirects == true) {
							if (conn instanceof HttpURLConnection) {
								HttpURLConnection httpcon = (HttpURLConnection)conn;
								
								int responseCode = httpcon.getResponseCode();
								
								// Code 306 is not used anymore.
								if(responseCode >= 300 && responseCode <= 308 && responseCode != 306 && responseCode != 304) {

									if(jiLogManager.isTraceNet() == true) {
										jiLogManager.logText(logTag, "Processing redirect");
									}
									
									URL base = httpcon.getURL();
									String location = httpcon.getHeaderField("Location");
									  
									// Location may be relative to the current URL.
									URL newURL = null;
									if(location != null) {
										newURL = new URL(base, location);
									}
												
									if(jiLogManager.isTraceNet() == true) {
										jiLogManager.logText(logTag, "Redirect encountered to: " + location);
									}
									
									if(newURL != null) {
										// The logout check runs before the validity check, so a
										// logout redirect throws even when its protocol change
										// would be refused.
										if(isLoggedOutRedirect(logTag, newURL.toString(), connectionConfig) == true) {
											if(jiLogManager.isTraceNet() == true) {
												jiLogManager.logText(logTag, "> Net: URL " + newURL.toString()
														+ " contains logged out redirection string.");
											}
											throw new LoggedOutException(connectionConfig.getLoggedOutMessage());
										}
									}

									// A missing Location leaves newURL null, which fails this
									// test, so the 3xx response is treated as the final one.
									if (isValidRedirect(newURL, url, bAllowHttps, logTag)) {
										// Limit the number of redirects followed
										if (nRedirectCount >= nMaxRedirects) {
											
											if(jiLogManager.isTraceNet() == true) {
												jiLogManager.logText(logTag, "Too many redirects");
											}
											
											throw new IOException("Too many redirects");
										}

										bContinueProcessing = true;

										// The redirect response's cookies are kept for the next request.
										connectionConfig.onResponseReceived(conn, logTag);
										httpcon.disconnect();
											
										// The new connection is set up again at the top of the
										// loop, getting the same headers, caching and cookie as
										// the first.
										conn = newURL.openConnection();
										conn.setReadTimeout(nMaxReadTimeout);
												
										nRedirectCount++;
										continue;
									}
									else {
										if(jiLogManager.isTraceNet() == true) {
											jiLogManager.logText(logTag, "Redirect from " + url
													+ " to " + newURL 
													+ " is invalid, ignoring.");
										}
									}
								}
							}
						}
						
						if(jiLogManager.isTraceNet() == true) {
							jiLogManager.logText(logTag, "> Net: Waited for connection...");
						}
						
						// Read only for the trace log below.
						long connectionDate = getLastModifiedTime(conn);
						
						connectionConfig.onResponseReceived(conn, logTag);
						
						// Without manual following the JDK may have followed redirects itself, so
						// the final URL is compared with the requested one to detect a logout
						// page.
						if(bFollowRedirects == false) {
							// If we managed to follow the URL anyway.
							String original = url.toString();
							String asconnected = conn.getURL().toString();

							if ((!TextUtil.isEmpty(original)) && !TextUtil.isEmpty(asconnected)) {
								if (!original.equals(asconnected)) {
									
									if(jiLogManager.isTraceNet() == true) {
										jiLogManager.logText(logTag, "> Net: URLs seem to differ, detecting logged out redirection");
									}
									
									if(isLoggedOutRedirect(logTag, asconnected, connectionConfig) == true) {
										
										if(jiLogManager.isTraceNet() == true) {
											jiLogManager.logText(logTag, "> Net: URL " + asconnected 
													+ " contains logged out redirection string.");
										}
										
										throw new LoggedOutException(connectionConfig.getLoggedOutMessage());
									}
								}
							}
						}
						
						if(jiLogManager.isTraceNet() == true) {
							jiLogManager.logText(logTag, "> Net: Connection date: " + connectionDate);
							logHeaders(logTag, conn);
						}
					}
					
					// Reached after a final response, or after setup alone when output is enabled.
					bKeepTrying = false;

				} while(bContinueProcessing == true);
			}
			catch (LoggedOutException lose) {
				// Logged out exceptions are fatal and are generated from responses - no retry
				bKeepTrying = false;
				throw lose;
			}
			catch (Exception ex) {
				// Each failure except a logout uses one retry and waits; once none remain, the
				// last exception propagates to the caller.
				ex.printStackTrace();
				
				// Retry
				if(nRetryCount > 0) {
					nRetryCount--;
					// Force a wait
					TextUtil.sleep(250, 33, logTag);
				}
				else  {
					bKeepTrying = false;
					throw ex;
				}
			}
		}

		if(jiLogManager.isTraceNet() == true) {
			jiLogManager.logText(logTag, "> Net: Connection processed...");
		}
		
		// After redirects this is the connection for the last hop, not one for the original url.
		return conn;
	}

	/**
	 * Reads header fields by index until one returns null; on HTTP, index 0 usually holds the
	 * status line with a null key.
	 */
	public static void logHeaders(String logTag, URLConnection conn) {
		
		int nHeaderCounter = 0;
		
		try {
			String h;
			
			while((h = conn.getHeaderField(nHeaderCounter)) != null) {
				String k = conn.getHeaderFieldKey(nHeaderCounter);
				jiLogManager.logText(logTag, "Net: Connection Header: " + k + " = " + h);
				nHeaderCounter++;
			}
		}
		catch(Exception e) {
			jiLogManager.handleException(logTag, e);
		}
	}

	/**
	 * Only pattern set 0 is consulted. Each comma-separated token is a plain substring test, so
	 * spaces after commas become part of the pattern, and any one match returns true. A null
	 * config or null pattern list returns false.
	 */
	public static final boolean isLoggedOutRedirect(String logTag, String asconnected, 
			ConnectionConfig connectionConfig) {
		
		boolean bRet = false;
		
		if(connectionConfig != null) {
			String loDef = connectionConfig.getLogoutPatterns(0);
			if(loDef != null) {
				StringTokenizer str = new StringTokenizer(loDef, ",");

				boolean bProcessing = false;

				while((bProcessing == false) && (str.hasMoreTokens() == true)) {
					String s = str.nextToken();
					int i = asconnected.indexOf(s);

					if(i > -1) {
						bRet = true;
						bProcessing = true;
						break;
					}
				}
			}
		}
		else {
			if(jiLogManager.isTraceNet() == true) {
				jiLogManager.logText(logTag, "> Net: Can't get config object");
			}
		}
		
		return bRet;
	}
	
	/**
	 * Returns null when the connection is not HTTP, the code is not an error, or reading it fails.
	 * By default only 400 to 599 count as errors; with OPT_USEHTTPRESPONSECODE anything outside
	 * 200 to 299 does, including redirects. A 404 gives "Server has responded that it cannot
	 * return the file (Not Found - 404)" followed by the URL on a new line.
	 */
	public static final String getHttpErrorMessage(URLConnection _conn, String logTag,
			ConnectionConfig connectionConfig) {
		
		StringBuffer buf = null;
		HttpURLConnection conn;

		try {
			
			if(_conn instanceof HttpURLConnection) {
				
				conn = (HttpURLConnection)_conn;

				int nResponseCode = conn.getResponseCode();

				// Check if the response code is in the 400's or 500's
				
				boolean bIsError;

				bIsError = nResponseCode >= 400 && nResponseCode <= 599;
				
				if(connectionConfig.isOptionEnabled(ConnectionConfig.OPT_USEHTTPRESPONSECODE) == true) {
					bIsError = ((nResponseCode >= 200) && (nResponseCode <= 299)) ? false : true;
				}
				
				if(bIsError == true) {
					String msg = conn.getResponseMessage();
					
					buf = new StringBuffer("Server has responded that it cannot return the file (");
					buf.append(msg);
					buf.append(" - ");
					buf.append(nResponseCode);
					buf.append(")");
					buf.append("\n");
					buf.append(_conn.getURL().toString());
				}
			}
		}
		catch (Exception ex) {
			jiLogManager.handleException(logTag, ex);
		}

		if(buf != null) {
			return buf.toString();
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the reported length when it is positive or the fix is off. Otherwise it fetches the
	 * URL again through openStream on a new connection, so request properties set on conn do not
	 * apply, and counts the bytes in 1024-byte reads.
	 */
	public static final int fetchContentLength(URLConnection conn, boolean doLengthFix, String logTag) {
		int nRet = 0;

		if(jiLogManager.isTraceNet() == true) {
			jiLogManager.logText(logTag, "ContentLength: Retrieving length...");
		}

		int length1 = conn.getContentLength();

		if(jiLogManager.isTraceNet() == true) {
			jiLogManager.logText(logTag, "ContentLength: length1 = " + length1 + "...");
		}
		
		// HTTP Server has not told us the length.  We can open the stream ourselves and find it

		int length2 = -1;
		try {
			if((length1 <= 0) && (doLengthFix == true)) {
				String path = conn.getURL().toString();

				if(jiLogManager.isTraceNet() == true) {
					jiLogManager.logText(logTag, "ContentLength: Reconnecting = " + path + "...");
				}

				// Open connection to URL for reading.
				InputStream is = conn.getURL().openStream();

				if(jiLogManager.isTraceNet() == true) {
					jiLogManager.logText(logTag, "ContentLength: stream = " + is + "...");
				}

				length2 = 0;
				byte[] buf = new byte[1024];
				int i;

				try {
					while ((i = is.read(buf)) != -1) {
						length2 += i;
					}
				}
				finally {
					is.close();
				}
				
				nRet = length2;

				if(jiLogManager.isTraceNet() == true) {
					jiLogManager.logText(logTag, "ContentLength: length2 = " + length2 + "...");
				}
			}
			else {
				nRet = length1;
			}
		}
		catch(IOException ioex) {
			// Return what was counted so far, or the reported length if counting never started
			nRet = (length2 >= 0) ? length2 : length1;
			// If openStream itself fails, length2 is still -1 and the reported length is returned;
			// if 3000 bytes were counted before the error, 3000 is returned.
			if(ioErrorCount < 5) {
				ioErrorCount++;
				ioex.printStackTrace();
			}
		}

		return nRet;
	}
	
	/** Get last modified date for URLConnection. For a jar on a file URL, the jar file's own
	 * modification time is returned. */
	public static long getLastModifiedTime(URLConnection urlconnection) {
		if (urlconnection instanceof JarURLConnection) {
			JarURLConnection con = (JarURLConnection)urlconnection;
			URL url = con.getJarFileURL();
			if (url.getProtocol().equals("file")) {
				// return the last modified date of file
				return new File(url.getFile()).lastModified();
			}
		}
		// Used for non-jar connections and for jars not on a file URL; the JDK returns 0 when the
		// time is unknown.
		return urlconnection.getLastModified();
	}
}
