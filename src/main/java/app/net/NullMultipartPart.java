/*
 * Part sink that stores nothing: writes and clear are ignored, size is zero, toBytes returns null
 * and every stream opened is empty. Both constructor arguments are unused and dataSink stays null.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.DataSink;
import ji.net.multipart.PartSink;

public class NullMultipartPart implements PartSink
{
private DataSink dataSink;
public NullMultipartPart(boolean fileBacked,
						 FileMultipartBuffer partFactory)
	{
	dataSink = null;
	}
@Override
public void write(byte[] data) throws IOException
	{
	}
@Override
public void clear()
	{
	}
@Override
public byte[] toBytes() throws IOException
	{
	// Callers reading the bytes get null, not an empty array, unlike openStream.
	return null;
	}
@Override
public void writeTo(OutputStream outStream)
	throws IOException
	{
	}
@Override
public InputStream openStream() throws IOException
	{
	return openStream(false);
	}
/**
 * A fresh empty stream each call; deleteAfterClose has no effect.
 */
public InputStream openStream(boolean deleteAfterClose)
	throws IOException
	{
	return new ByteArrayInputStream(new byte[0]);
	}
@Override
public long size() throws IOException
	{
	return 0;
	}
@Override
public void close() throws IOException
	{
	}
@Override
public void writeRange(byte[] data, int offset, int len)
		throws IOException
	{
	}
}
