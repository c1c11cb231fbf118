package app.net;

import java.io.IOException;

import app.io.TeeInputStream;
import ji.logging.jiLogger;
import ji.net.multipart.MultipartPart;

/**
 * Multipart parser of the page stream: parts that announce their size are copied into the page
 * cache through FileMultipartBuffer.saveTo before the rest of the part is scanned.
 */
public class MultipartParser extends ji.net.multipart.MultipartParser
{
	private FileMultipartBuffer buffer;

	public MultipartParser(FileMultipartBuffer buffer, jiLogger logger, String name)
	{
		super(buffer, logger, name);
		this.buffer = buffer;
	}

	/**
	 * Returns the root part, or null until parsing has produced one.
	 */
	public MultipartPart getPart()
	{
		return getRootPart();
	}

	@Override
	protected void saveBody(MultipartPart part, long size, TeeInputStream in) throws IOException
	{
		buffer.saveTo(part, size, in);
	}
}
