package app.net;

import java.io.InputStream;
import java.net.URL;

import ji.net.multipart.MultipartDownload;
import ji.v1event.StatusListener2;

/**
 * A ServerConnection whose reply may carry attachments: when a subclass sets multipartDownload
 * while processing the reply, the reply is read through it instead of the plain feedback reader.
 */
public class ResponseConnection extends ServerConnection
{
	protected MultipartDownload multipartDownload;

	public ResponseConnection(URL url, StatusListener2 listener, String logTag)
	{
		super(url, listener, logTag);
	}

	@Override
	protected void readResponse(InputStream in) throws Exception
	{
		if (multipartDownload != null) {
			multipartDownload.readFeedback(in);
		} else {
			super.readResponse(in);
		}
	}
}
