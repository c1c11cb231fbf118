package com.ibm.dv.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Decodes source bytes in sourceCharset and re-encodes them in targetCharset. Bytes that do not
 * decode to a character are dropped.
 */
public class CharsetDecodingStream
extends InputStream
{

	private InputStream source;
	private Charset sourceCharset;
	private Charset targetCharset;
	private int bufferSize;
	/**
	 * The two buffers alternate, so the undecoded tail of one fill can be copied to the front of
	 * the next.
	 */
	private byte [][] buffers = new byte[2][];
	private int bufferIndex = 0;
	private int offset = 0;
	private int validLength = 0;
	private byte [] decoded;
	private int decodedPos = 0;
	private int pendingCount = 0;

	public CharsetDecodingStream(InputStream source, Charset sourceCharset, Charset targetCharset)
	{
		this(source, sourceCharset, targetCharset, 10*1024);
	}

	public CharsetDecodingStream(InputStream source, Charset sourceCharset, Charset targetCharset, int bufferSize)
	{
		this.source = source;
		this.sourceCharset = sourceCharset;
		this.targetCharset = targetCharset;
		this.bufferSize = bufferSize;
	}

	private void fillBuffer()
		throws IOException
	{
		decoded = null;
		byte [] oldBuffer = buffers[bufferIndex];
		bufferIndex = (bufferIndex == 0 ? 1 : 0);
		if (buffers[bufferIndex] == null)
		{
			buffers[bufferIndex] = new byte[bufferSize];
		}
		byte [] newBuffer = buffers[bufferIndex];
		// any left over from last buffer
		int count = validLength - offset;
		if (count > 0)
		{
			System.arraycopy(oldBuffer, offset, newBuffer, 0, count);
		}
		// read
		int read = source.read(newBuffer, count, bufferSize - count);
		// At end of source, decoded stays null, so read() returns -1. Any leftover bytes are
		// discarded.
		if (read == -1) 
		// input stream ended
		{
			return;
		}
		validLength = count + read;
		offset = 0;
		
		

		// decode
		if (validLength > -1)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len, offset = 0;
			String str = null;
			int codePt = 0;
			do
			{
				len = 0;
				// The window grows a byte at a time, up to 4 bytes, until the first code point is
				// not U+FFFD. A 3-byte UTF-8 character needs len 3.
				do
				{
					// combine byte at a time until we decode a character
					len++;
					str = new String(newBuffer, offset, len, sourceCharset);
					codePt = str.codePointAt(0);
				}
				while (codePt == 0xfffd && len < 4 && len+offset < validLength);
				offset += (codePt != 0xfffd || len < 4 ? len : 1);
				if (codePt != 0xfffd || len == 4)
				{
					// The field offset marks the bytes already decoded or dropped. validLength
					// minus it is carried into the next fill.
					this.offset = offset;
				}
				if (codePt != 0xfffd)
				{
					// only write real chars, as junk will not round trip
					baos.write(str.getBytes(targetCharset));
				}
			}
			while (offset < validLength || (codePt == 0xfffd && len == 4));
			// rely on \ufffd to signify valid/invalid, because doing in bytes
			// would result in lots of junk chars in result string
			decodedPos = 0;
			decoded = baos.toByteArray();
		}
	}

	public int read()
		throws IOException
	{
		if (decoded == null || decodedPos >= decoded.length)
			do
				fillBuffer();
			while (decoded != null && decoded.length == 0);
		if (decoded != null && decodedPos < decoded.length)
			return decoded[decodedPos++] & 0xff;
		else
			return -1;
		
	}

	public int available()
		throws IOException
	{
		if (decoded == null)
			return 0;
		else
			return decoded.length - decodedPos;
	}

	public void close()
		throws IOException
	{
		super.close();
		source.close();
		buffers = null;
		validLength = 0;
	}

	/**
	 * This does nothing, to match markSupported returning false; reset always throws.
	 */
	public synchronized void mark(int readlimit)
	{
	}

	public synchronized void reset()
		throws IOException
	{
		throw new IOException("mark/reset not supported");
	}

	public boolean markSupported()
	{
		return false;
	}
	
}
