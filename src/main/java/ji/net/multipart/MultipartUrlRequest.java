package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import ui.awt.ThreadUtil;
import ui.awt.Worker;
import ji.http.HttpResponse;
import app.io.StreamDumper;
import ji.logging.jiLogger;
import app.net.HttpRequestHelper;
import ji.parser.xml.tag.jiMessageNode;
import app.util.UrlReader;

import valritor.logging.jiLogManager;

/**
 * This class exposes a method to make a multipart request.
 **/
public class MultipartUrlRequest extends MultipartBuilder
{
	// -----------------------------------------------------------------------------
	public MultipartUrlRequest(String aname, URL aurl, File af
			, jiLogger alogger, MultipartCommandRequest hreq)
	{
		super(aname, aurl, af, alogger, hreq);
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Posts the parts and hands the response to the callback.
	 *
	 * @return jiMessageNode - message if fails.
	 * @throws MalformedURLException
	 * @throws Exception - if exception thrown during read.
	 */
	public jiMessageNode execute()
			throws MalformedURLException, Exception
	{
		jiMessageNode lms = null;
		URLConnection lcon = UrlReader.openConnectionCached(url, false, name, transCodeValue);
		
		prepareConnection(lcon);
		
		HttpRequestHelper.setRequestHeaders(lcon, false, null, name);
		requestHeaders.copyHeadersTo(lcon);
		
		// use timeout in transcode, establish connection
		if(!applyTimeout(lcon))
		{
			// manually timeout connection (default behavior)
			connectWithTimeout(lcon);
		}
		else
		{
			// applied timeout only if available
			lcon.connect();
		}
		// write parts to connection/stream
		writeParts(lcon.getOutputStream());
		
		HttpResponse ltc = new HttpResponse(lcon);
		
		if(ltc.isOk())
		{
			InputStream lin = lcon.getInputStream();
			
			try
			{
				if(finished)
				{
					// pass the stream through the debug dumper
					lin = StreamDumper.dumpStream(lin, name);
				}
				// hand the response to the callback
				if(callback != null)
				{
					// The callback receives the response before it parses the body.
					callback.setRequestHeaders(ltc); callback.parseStream(lin);
				}
			}
			catch(IllegalArgumentException lfe)
			{
				// A parse IllegalArgumentException is logged and returned as message 1768 with its
				// text. Other exceptions propagate after the stream is closed.
				logger.log(lfe.getMessage());
				lms = new jiMessageNode(1768, new String[]{lfe.getMessage()});
			}
			finally
			{
				try
				{
					if(lin != null)
					{
						lin.close();
					}
				}
				catch(Exception e2)
				{
					jiLogManager.handleException(name, e2);
				}
			}
		}
		else
		{
			ltc.getErrorCode();
			String lerrorText = ltc.getErrorMessage();
			
			if(ltc.isError())
			{
				logger.log(ltc.getStatusLine() + ":  " + url);
			}
			// collect error text
			if(lerrorText != null)
			{
				// A non-OK response always yields message 1768. It uses the error text, or the
				// status message when there is none.
				lms = new jiMessageNode(1768, new String[]{lerrorText});
			}
			if(lms == null)
			{
				lms = new jiMessageNode(1768, new String[]{ltc.getStatusMessage()});
			}
		}
		return lms;
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Sets the connection timeout via reflection, if the connection supports it.
	 * @param acon
	 * @return true if the timeout was applied
	 */
	protected boolean applyTimeout(URLConnection acon)
	{
		boolean lapply = false;
		
		if(acon instanceof HttpURLConnection)
		{
			// A transCode of zero or less means no timeout is applied.
			if(transCode > 0)
			{
				try
				{
					// Looked up on URLConnection, so the public method is found for any runtime class.
					Method mtd = URLConnection.class.getMethod("setConnectTimeout"
							, new Class[] {Integer.TYPE});
					
					mtd.invoke(acon, new Object[]{
							new Integer(transCode)});
					
					lapply = true;
				}
				catch(SecurityException se)
				{
					if(jiLogManager.isTraceNet())
					{
						jiLogManager.logText(name, "Security exception for setConnectionTimeout on HttpUrlConnection");
					}
				}
				catch(NoSuchMethodException nse)
				{
					if(jiLogManager.isTraceNet())
					{
						jiLogManager.logText(name, "Connection timeout setting not available");
					}
				}
				catch(Exception e)
				{
					if(jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))
					{
						jiLogManager.handleException(name, e);
					}
				}
			}
		}
		return lapply;
	}
	
	// -----------------------------------------------------------------------------
	private void connectWithTimeout(URLConnection acon)
			throws Exception
	{
		if(transCode > 0)
		{
			// run task to connect in thread, start
			final URLConnection lcon = acon;
			final boolean[] lresults = new boolean[]{false};
			
			Worker lconnect = ThreadUtil.createDaemonThread(name, new Runnable()
					{
				public void run()
				{
					try
					{
						lcon.connect(); lresults[0] = true;
					}
					catch(IOException ie)
					{
						jiLogManager.handleException(name, ie); return;
					}
				}
			}, true);
			
			// wait at most the timeout for the connection
			try
			{
				// transCode is in milliseconds. join returns at the timeout even if connect is
				// still running. The daemon thread keeps running but cannot hold up JVM exit.
				lconnect.join(transCode);
			}
			catch(InterruptedException e)
			{}
			
			// if not complete (stop)
			if(!lresults[0])
			{
				// Also reached when connect threw inside the worker or the wait was interrupted.
				throw new Exception("Failed to connect to server within " + transCode + "ms");
			}
		}
		else
		{
			acon.connect();
		}
	}
}
