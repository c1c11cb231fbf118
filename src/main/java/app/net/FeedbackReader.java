/*
 * Reads a server's feedback stream line by line and turns each line into calls on the
 * FeedbackConnection: status changes, progress feedback, data values, input requests or log
 * output. readFeedback splits the byte stream at newlines, optionally decodes each line and passes
 * it to processLine. processLine splits the line at colons and dispatches on the command token;
 * ValueReader shares that tokenizer and reads a command's value by consuming every remaining
 * token. The content type given to the constructor decides whether whole lines or individual
 * values are decoded. Cancellation on the connection is polled between lines and buffers.
 */
package app.net;

import java.io.InputStream;
import java.util.StringTokenizer;

import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import app.util.TextDecoder;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/*
 * Reads feedback from an InputStream source.
 * Processes lines read and dispatches appropriate handlers.
 * No validation is performed, just process as indicated.
 */
public class FeedbackReader
{
	
	protected boolean singleResponse;
	private boolean decodeMessages;
	protected FeedbackConnection connection;
	protected String logSource;
	protected jiLogger logger;

	/*
	 * Constructor.
	 */
	public FeedbackReader (FeedbackConnection connection, String contentType, String logSource)
	{
		this.connection = connection;
		this.logSource = logSource;
		singleResponse = false;
		// Only this exact content type decodes whole lines with TextDecoder in readFeedback.
		if ("text/v1-response".equals (contentType)) {
			singleResponse = true;
		}
		
		decodeMessages = false;
		// Values are passed through ViewerUtil.getUrlFromPath for every content type except the
		// multipart one, a null content type included.
		if (!"text/v1-multipart-response".equals (contentType)) {
			decodeMessages = true;
		}
		logger = new jiLogManagerProxy (logSource);
	}
	
	/*
	 * Methods.
	 */
	public void readFeedback (InputStream in) throws Exception
	{
		int bufsize = 1024;
		byte[] buffer = new byte[bufsize];
		StringBuffer feedbackData = new StringBuffer ();
		String responseData;
		
	  //Get a line at a time (ends with \n)
		int nextChar = in.read ();
		int readLength = -1;
		// An empty stream returns at once; the first byte is read separately and starts the first
		// line.
		if (nextChar > -1) {
			
			feedbackData.append ((char)nextChar);			
			readLength = -1;
			while ((readLength = in.read (buffer, 0, bufsize)) != -1) {
				
				for (int i = 0; i < readLength; i++) {
					
					feedbackData.append ((char)buffer[i]);
					// A newline (byte 10) ends a line, and the newline stays in the text handed
					// on. Text after the last newline is never processed.
					if (buffer [i] == 10) {
						
						// Cancellation is checked before each line is handled, after each buffer
						// and once more at end of stream.
						if (connection.isRequestCancelled ()) {
						  return;
						}
						
						if (singleResponse) {
							
							responseData = TextDecoder.decode (feedbackData.toString ());							
						}
						else {
							
							responseData = feedbackData.toString ();
							
						}
						
						processLine (responseData);
						feedbackData = new StringBuffer ();

					}
					
				}
				
				if (connection.isRequestCancelled ()) {
				  return;
				}
				
			}
			
			if (connection.isRequestCancelled ()) {
			  return;
			}
			
		}
	}
	
	public boolean isComplete ()
	{
		// Base behaviour: feedback never reports completion, and finish and onClose do nothing.
		return false;
	}

	public void finish ()
	  throws Exception
	{
		//No attachments, do nothing
	}

	public void onClose() {
		//No attachments, do nothing
	}	

	
	protected void processLine (String feedbackData)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
			jiLogManager.logText (logSource, "raw feedbackData: " + feedbackData);
		}
    if (connection.isLogging ()) {
    	connection.log ("received message: " + feedbackData);
      if (decodeMessages) {
        try {
          String msg = ViewerUtil.getUrlFromPath (feedbackData);
          connection.log ("decoded received message: " + ViewerUtil.replaceAll (msg, "+", " "));
        } catch (Exception e) {
          connection.log ("Unable to decode message: " + feedbackData);
        }
      }
    }
		// The line still carries its trailing newline; tokenizing on newlines and keeping the last
		// token strips it and drops any earlier segments.
		StringTokenizer data = new StringTokenizer (feedbackData, "\n");
		String cmdToken = null;
    
		//Only the last line is processed.
		while (data.hasMoreTokens ()) {
			
			cmdToken = data.nextToken ();
			
		}
		if (cmdToken == null) return;
		
		// The first token is the option, which normally matches no command and is skipped by the
		// loop; consecutive ':' separators collapse, so empty fields vanish.
		StringTokenizer s = new StringTokenizer (cmdToken, ":");
		String token = null;
		
		// Shares the tokenizer s, so each nextValue call consumes the rest of the line and ends
		// this loop after the current command.
		ValueReader valueReader = new ValueReader (s, decodeMessages);
		//Pattern: '<option> : {status} {*}'
		while (s.hasMoreTokens()) {
			
			token = s.nextToken();

			//Completion, format:	<option> : Completion : {OK, FAILED} : {<message>}
			if (token.equalsIgnoreCase ("Completion")) {
				
				String msg = null;
				String completionCode = null;
				if (s.hasMoreTokens()) {
					
					completionCode = s.nextToken();
					// For opt:Completion:OK:done: yes the code is OK and msg, before any decoding,
					// is 'done: yes'. Each recognised code maps to its own status value and
					// completion flags.
					msg = valueReader.nextValue();
										
					if (completionCode.equalsIgnoreCase ("OK")) {
						
						connection.setStatus (6, msg, 100, true, true);						
												
					} //if
					
					else if (completionCode.equalsIgnoreCase ("FAILED")) {
						
						connection.setStatus (7, msg, 100, false, true);						
				
					} //if
					
					else if (completionCode.equalsIgnoreCase ("input")) {
						
						connection.setStatus (12, msg, 0, false, false);						
							
					} //else					
					
					
					else if (completionCode.equalsIgnoreCase ("TERMINAL")) {
						
						connection.setStatus (10, msg, 100, false, true);												
	          			
				  } //if
					
					else if (completionCode.equalsIgnoreCase ("CANCELLED")) {
						
						connection.setStatus (9, msg, 100, false, true);															
							
					}
					
					else {
						
						connection.log ("Unrecognised command from server: " + completionCode);
						
					}
					
			  } //if
				
			} //if
			
			//Completion status, format:	<option> : Status : {status} : <message>
			else if (token.equalsIgnoreCase ("Status")) {
				
				if (s.hasMoreTokens ()) {
					
					String status = s.nextToken ();
					try {
						// A non-numeric status prints a stack trace, and the loop goes on with the
						// remaining tokens.
						int statusCode = Integer.parseInt (status);
						String statusMessage = null;
						
						if (s.hasMoreTokens ()) {
							
				      statusMessage = valueReader.nextValue();
				      // A message of the form displayurl:<url> is sent as the same feedback kind
				      // as a data URL value, with the url trimmed.
				      if (statusMessage.startsWith ("displayurl:")) {
	
				      	int startIndex = "displayurl:".length ();
				      	String displayUrl = statusMessage.substring (startIndex);
				      	connection.fireFeedback (11, 0, displayUrl.trim ());
				      	
				      } //if
				      else {
								
				      	connection.fireFeedback (4, statusCode, statusMessage);
								
				      } //else
				      	
							
						} //if
						else {
							
							connection.fireFeedback (4, statusCode, null);
							
						} //else
						
					} catch (NumberFormatException e) {
						
						e.printStackTrace();
						
					} //try/catch

				} //if				
				
			} //else
			
			//Data values, format:	<option> : data : <fieldname> : <parameter>
			else if (token.equalsIgnoreCase("data")) {
				
			  if (s.hasMoreTokens ()) {
	
			  	String field = s.nextToken ();

			  	//Special handling of output data values.
			  	if ("URL".equalsIgnoreCase (field)) {
			  		
			  		String url = valueReader.nextValue();
		        
	          if (!ViewerUtil.isEmpty (url)) {
	          	
	          	connection.fireFeedback (11, 0, url);
	          	
	          } //if
	        	  
			  	} //if
			  	
			  	//Extract input message parameters
			  	else if ("input".equalsIgnoreCase (field) && s.hasMoreElements ()) {
			  		
			  		// Unlike URL values, the input message and other data values take only the
			  		// next single token and are not decoded, so text after a further colon is left
			  		// for the loop.
			  		String message = s.nextToken ();
		          
	          if (!ViewerUtil.isEmpty (message)) {
	          	
	          	connection.setInputRequest (message);
	          	
	          } //if
			  	
			  	} //if
			  	
			  	
			  	//Other data values
			  	else {
			  		
			  	  String fieldName = field;	
						String fieldValue = s.hasMoreTokens () ? s.nextToken () : null;
						if (!ViewerUtil.isEmpty (fieldValue)) {
							
							connection.handleData (fieldName, fieldValue);
							
						} //if
						
			  	} //else
			  	
			  } //if				
				
			} //else
						
			else if (token.equalsIgnoreCase ("init")) {
				
				if (s.hasMoreTokens ()) {
					
					// A non-numeric progress level is not caught here, so the
					// NumberFormatException propagates out of processLine and readFeedback.
					int progressLevel = Integer.parseInt (s.nextToken ());
					connection.fireFeedback (8, 0, ""+progressLevel);
					
				} //if
				
			} //else

			else if (token.equalsIgnoreCase ("LOG")) {
				
				if (s.hasMoreTokens ()) {
				
					String level = s.nextToken();
					String logMessage = valueReader.nextValue();
									
					if (logMessage != null) {
						
						// Level names are compared case-sensitively, unlike the command tokens;
						// each level is logged only when its trace level is enabled.
						if ("LOG".equals (level)) {
							
							if (jiLogManager.isTrace (42)) {
								
								jiLogManager.logText (logSource, logMessage);
								
							}
							
						}
						else if ("Trace".equals (level)) {
							
							if (jiLogManager.isTrace (11)) {
								
								jiLogManager.logText (logSource, logMessage);
								
							}
							
						}						
						else {
							
							if (jiLogManager.isTrace (5)) {
								
								jiLogManager.logText (logSource, logMessage);
								
							}
							
						}
						
					}
					
				}
				
			}
			
		} //while
		
	} //processLine
	
	
	private class ValueReader
	{
		
		boolean decode;
		StringTokenizer tokens;
		
		/*
		 * Constructor
		 */
		ValueReader (StringTokenizer s, boolean decodeMessages)
		{
			tokens = s;
			decode = decodeMessages;
		}
		
		/*
		 * Methods
		 */
		String nextValue ()
		{
			// Stays null when no tokens remain.
			String value = null;
			
			if (tokens.hasMoreTokens()) {
			
				//The value itself may contain colons, so join all remaining tokens.
				StringBuffer data = new StringBuffer (tokens.nextToken());
				
				while (tokens.hasMoreTokens()) {
					
					data.append(":").append(tokens.nextToken());
					
				}
				
				try {
				
					if (decode) {
					
						value = ViewerUtil.getUrlFromPath (data.toString());
					}
					else {
						
						value = data.toString();
						
					}
					
				}
				catch (Exception e) {
					
					// If decoding fails, the raw joined text is returned instead.
					value = data.toString();
					
				}
			
			}
					
			return value;
			
		}
	}
	
	
} //class
