/*
 * A URLConnection that serves a url's file path from the local file system: connect opens the file
 * once through StreamFactory, and getInputStream wraps that stream and turns every failure into an
 * IOException.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import app.io.StreamUtils;

import valritor.logging.jiLogManager;

/**
 * A URLConnection reading a local file.
 */
public class FileURLConnection extends URLConnection
{
		
	private DataSink stream;
	private String fileName;
	
	public FileURLConnection(URL url, String logSource) throws IOException {
		super(url);
		// The fileName field holds the log source, not the requested file; it is passed to the
		// logging and file helpers.
		this.fileName = logSource;
	}

	public void connect()
	  throws IOException
	{
		String requestFilename = url.getFile();

		// Repeated calls reuse the stream opened by the first successful call.
		if (stream == null) {
			
			jiLogManager.logTraceText(fileName, this.getClass().getName() + " to " + url);
			
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {			
				jiLogManager.logText (fileName, "jiFileURLConnection.connect(): filename=" + requestFilename);
			}
			
			try {
				
				if(FileUtils.exists(requestFilename, fileName)) {
				
					stream = StreamFactory.getInstance().openFile(requestFilename, false, true, 0, true, fileName);				
					stream.setCompressed(true);
					
					connected = true;	
															
				}
				
			} catch (Exception e) {
				
				jiLogManager.handleException (fileName, e);
				throw new IOException (e.getMessage());
				
			}
			
		}
		
		if (stream == null) {
			
			// A missing file leaves stream null and ends in this unchecked exception, which
			// getInputStream turns into an IOException.
			throw new IllegalStateException (requestFilename + " not found");
			
		}
		
	} // connect

	public InputStream getInputStream() throws IOException{

		try {

			connect();
			return StreamUtils.wrapStream (stream, fileName);
			

		} catch (Exception e) {
			
			jiLogManager.handleException (fileName, e);
			throw new IOException (e.getMessage());
			
		}
		
	} //getInputStream

	
} //class
