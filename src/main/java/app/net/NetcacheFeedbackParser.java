package app.net;

import java.io.InputStream;

import ji.http.HttpMessage;
import ji.net.multipart.MultipartPart;
import ji.v1event.StatusListener2;

public class NetcacheFeedbackParser	extends FeedbackReader
{
private long bytesReceived;
private boolean completed;
protected StatusListener2 feedback;
private HttpMessage httpResponse;
/** parses the multipart response body */
protected MultipartParser multipartParser;
/**
* Read any feedback from the request.
* @param newFeedbackTarget the target for the feedback
* @param httpResp the response object
* @param fileBuffer the buffer for the multipart parts
* @param slsh the status listener
* @param newInstanceId the applet id
* @see FeedbackReader
*/
public NetcacheFeedbackParser(FeedbackConnection newFeedbackTarget,
							  HttpMessage httpResp,
							  FileMultipartBuffer fileBuffer,
							  StatusListener2 slsh,
							  String newInstanceId)
	{
	super(newFeedbackTarget,
		  httpResp.getContentType(),
		  newInstanceId);
	httpResponse = httpResp;
	bytesReceived = 0;
	completed = false;
	feedback = slsh;
	multipartParser = new MultipartParser(fileBuffer,
									 super.logger,
									 newInstanceId);
	}
/**
 * Returns null until the parser has produced a part.
 */
public MultipartPart getBody()
	{
	return multipartParser.getPart();
	}
/**
* Read the feedback from the input stream.
* @param fin the input stream.
* @throws Exception if something goes wrong
*/
@Override
public void readFeedback(InputStream fin)
	throws Exception
	{
	// Parses using the response captured at construction, whose content type was also given to the
	// base class.
	multipartParser.parse(httpResponse, fin, true);
	}
/**
* Is the feedback complete.
* @return boolean
*/
@Override
public boolean isComplete()
	{ 
	// Complete only when a part exists and reports itself empty; with no part yet, it counts as
	// incomplete.
	MultipartPart fileData = getBody();
	if(fileData == null)
		{
		return false;
		}
	return fileData.isEmpty();
	}
/**
* Saving attachments is not supported by this parser.
*/
@Override
public void finish()
	throws Exception
	{
	// Always throws; callers must not rely on finish() with this parser.
	throw new Exception("saveAttachment() not supported by jiNetcacheMultipartFeedbackParser");
	}
/**
* Close and clean up any resources
*/
@Override
public void onClose()
	{
	// Dispose the parsed part before the base class closes. Nothing is done when no part was
	// parsed.
	MultipartPart body = getBody();
	if(body != null)
	  {
	  body.dispose();
	  }
	super.onClose();
	}
}
