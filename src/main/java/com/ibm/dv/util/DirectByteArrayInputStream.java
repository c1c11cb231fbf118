package com.ibm.dv.util;

import java.io.ByteArrayInputStream;

/**
 * Custom {@link ByteArrayInputStream} with added method to access the underlying buffer.
 * This will save making an extra copy of the buffer data when it is required.
 */
public class DirectByteArrayInputStream extends ByteArrayInputStream
{
	/**
	 * Full constructor for <code>ByteArrayInputStream</code> on the provided byte array.
	 *
	 * @param data
         *            The byte array this stream wraps.
	 */
	public DirectByteArrayInputStream(byte[] data)
	{
		super(data);
	}

	/**
	 * Get the underlying direct buffer.
	 *
	 * @return byte[]
	 */
	public byte[] getBuffer()
	{
		// Returns the wrapped array itself, not a copy. It includes bytes already read, and writes
		// to it change what the stream yields.
		return buf;
	}
}
