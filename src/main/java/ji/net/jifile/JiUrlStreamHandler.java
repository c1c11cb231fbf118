package ji.net.jifile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import app.net.FileURLConnection;

import valritor.logging.jiLogManager;

/**
 * Factory class to return JiFile UrlConnection objects
 */
public class JiUrlStreamHandler extends URLStreamHandler {

	private String logName;

	/**
	 * Constructor
	 * 
	 * @param logName a name for tracing purposes
	 */
	public JiUrlStreamHandler(String logName) {
		this.logName = logName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL)
	 */
	protected URLConnection openConnection(URL url) throws IOException {
		// The trace level 11 check skips building the message string when tracing is off.
		if (jiLogManager.isTrace(jiLogManager.TRACE)) {
			jiLogManager.logText(logName, getClass().getName() + "openConnection() to " + url);
		}
		// Every call returns a new connection that carries this handler's log name.
		return new FileURLConnection(url, logName);
	}

}
