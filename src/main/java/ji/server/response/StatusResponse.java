package ji.server.response;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import app.io.ByteSink;

/**
 * A servlet response that reports the progress of a request as feedback lines
 * (text/v1-multipart-response, one line per status) and can pass raw bytes through.
 */
public class StatusResponse implements ByteSink
{
	private final HttpServletResponse response;
	private OutputStream out;

	public StatusResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	/**
	 * Starts the response: sets its type and sends the headers.
	 */
	public void begin() throws IOException
	{
		if (out == null) {
			response.setContentType("text/v1-multipart-response");
			out = response.getOutputStream();
			out.flush();
		}
	}

	/**
	 * Sends one status line.
	 */
	public void writeStatus(String label) throws IOException
	{
		begin();
		out.write((label.endsWith("\n") ? label : label + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * Passes bytes through; a read that returned nothing (length below 1) passes none.
	 */
	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		if (length > 0) {
			begin();
			out.write(data, offset, length);
		}
	}
}
