package com.ibm.dv.util;

import java.io.UnsupportedEncodingException;

/**
 * A fully unsynchronized, configurable, buffer with dynamic growth.
 */
public class TextBuffer
{
	/**
	 * Each slot holds one byte written by writeString. Bytes are stored as values 0 to 255, and
	 * toByteArray keeps the low 8 bits.
	 */
	private int [] data;
	private int readPos;
	private int writePos;
	private int initialSize;
	private int growth;
	private String charset;
	private int lastRead;
	/**
	 * Required constructor: specify size of buffer to accept data
	 * @param size Size of the buffer
	 */
	public TextBuffer(int size, int growth, String encoding) throws UnsupportedEncodingException
	{
		if (encoding == null)
		{
			charset = "UTF-8";
		}
		else
		{
			charset = encoding;
		}
		// test charset:
		"test".getBytes(charset);
		data = new int[size];
		initialSize = size;
		this.growth = growth;
		readPos = 0;
		writePos = 0;
		lastRead = -1;
	}

	/**
	 * @return True if the Buffer is empty
	 */
	public boolean isEmpty() {
		if (writePos == 0 || readPos == writePos)
			return true;
		else
			return false;
	}

	/**
	 * Writes an integer to the buffer
	 * @param value Integer to write to buffer
	 */
	public void writeInt(int value)
	{
		if (writePos == data.length)
		{
			int []old = data;
			// The array grows by exactly growth slots, so growth must be at least 1 for the store
			// below to fit.
			data = new int[writePos+growth];
			System.arraycopy(old, 0, data, 0, old.length);
		}
		data[writePos++] = value;
	}

	/**
	 * Writes a String object to the buffer
	 * @param out String to write
	 */
	public void writeString(String out)
	{
		if (out != null)
		{
			try
			{
				byte[] bytes = out.getBytes(charset);
				for (byte b:bytes)
				{
					writeInt(b & 0xFF);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				return;
			}
		}
	}

	/**
	 * Reads the next integer from the buffer
	 * @return The integer is returned if available, otherwise -1 is returned to indicate no data
	 */
	public int readInt()
	{
		if (writePos == 0 || readPos == writePos)
			return -1;
		else
		{
			lastRead = data[readPos++];
			if (writePos == readPos)
			{
				// Once every written value has been read, both positions rewind so the space is
				// reused. toByteArray then returns an empty array.
				writePos = 0;
				readPos = 0;
			}
			return lastRead;
		}
	}

	/**
	 * Returns the buffer contents as an array of bytes.
	 */
	public byte[] toByteArray()
	{
		// This covers everything from index 0 to writePos, including values already returned by
		// readInt.
		byte[] bytes = new byte[writePos];
		for (int i=0; i<bytes.length; i++)
		{
			bytes[i] = (byte)(data[i] & 0xFF);
		}
		return bytes;
	}

	/**
	 * Returns the buffer contents as a String.
	 */
	public String toString()
	{
		try
		{
			return new String(toByteArray(), charset);
		}
		catch (UnsupportedEncodingException ex)
		{
			//impossible, as constructor would already have thrown this
			return "";
		}
	}

	public void clear()
	{
		writePos = 0;
		readPos = 0;
		lastRead = -1;
		// The array shrinks only if it has grown past initialSize + 2*growth. For example, size 16
		// and growth 8 shrink only above 32 slots.
		if (data.length > initialSize + 2 * growth)
			data = new int[initialSize];
	}
}
