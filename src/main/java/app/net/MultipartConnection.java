/*
 * A ResponseConnection that asks the server for a multipart response and, when one arrives, hands
 * it to a MultipartDownload backed by file part sources. Status text then flows through onStatus
 * into that download, decoded according to outputMode. Data values go into the inherited map, and
 * redactionId is also kept in its own field.
 */
package app.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import ji.http.HttpMessage;
import ji.net.multipart.FileBackedPartSource;
import ji.net.multipart.MultipartDownload;
import app.util.Base64Encoder;
import app.util.TextDecoder;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class MultipartConnection extends ResponseConnection
	implements ji.net.multipart.StatusListener2
{

	private String redactionId;
	int outputMode = 0;
	
	/*
	 * Constructor(s).
	 */
	public MultipartConnection (URL url, StatusListener2 listener, String logSource)
	{
		super (url, listener, logSource);
	}
	
	/*
	 * Methods.
	 */
	
	//multi-part - install part source and initialise download mechanism.
	protected void processResponse (HttpMessage response) throws Exception {
		
		// Only an exact match on the multipart content type creates the download; any other
		// response is handled by the superclass.
		if ("text/v1-multipart-response".equals (response.getContentType())) {
			
			FileBackedPartSource partSource = new FileBackedPartSource (logTag, this);
			multipartDownload = new MultipartDownload (this, response, partSource, listener, logTag);
			
		}
		else {	//default is to process normally
			
			super.processResponse (response);
			
		}
	}
	
  public void handleData (String field, String value)
  {
  	dataValues.put (field, value);
  	if (field.equals ("redactionId")) {
  		redactionId = value;
  	}
  }
  
  public void saveAttachments (String outdir) throws Exception {
  	
  	// finish runs only once the download exists and reports completion; otherwise the call does
  	// nothing.
  	if (multipartDownload != null && multipartDownload.isComplete()) {
  		multipartDownload.finish();
  	}
  }

  public void onComplete() {
  	
  }

  public void onStatus (String data) {
  	
  	if (data == null) return;
    // Expects multipartDownload to be set by processResponse; mode 1 decodes base64, mode 2
    // applies text decoding, and any other value passes the line on unchanged.
    switch (outputMode) {
        case 1:	//base64 encoded
        	byte[] source = data.getBytes();
          byte[] rawData = Base64Encoder.decode (source, 0, source.length, -1);
          multipartDownload.processLine (new String (rawData));
          break;
          
        case 2:	//text encoded
          try {
            String decodedData = TextDecoder.decode (data);
            multipartDownload.processLine (decodedData);
          } catch (IOException e) {
            jiLogManager.handleException (logTag, e);
            // On a decoding failure the raw line is still processed.
            multipartDownload.processLine (data);
          }
          break;
          
        default:
          multipartDownload.processLine (data);
    }
  }
  
  public void releaseResources()
  {
  	if (multipartDownload != null) {
  		multipartDownload.onClose();
  	}
    // The download is closed before the superclass releases its own resources.
    super.releaseResources();
  }
  
	protected void configureConnection (URLConnection connection, boolean binary, String method)
	  throws Exception
	{
		// Runs first so the Accept header set below replaces any value the superclass configured.
		super.configureConnection (connection, binary, method);
		
		//Ask the server for the multipart response type.
		connection.setRequestProperty ("Accept", "text/v1-multipart-response");   	
	}
	
}
