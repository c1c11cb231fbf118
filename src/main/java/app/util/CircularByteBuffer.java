package app.util;

import java.io.UnsupportedEncodingException;

public 
class CircularByteBuffer
{
	byte[] buffer;
	int writePos;
	boolean wrapped;

	/**
	 * size must be positive, or the first write throws.
	 */
	public CircularByteBuffer(int size)
	{
		buffer = new byte[size];
		wrapped = false;
		writePos = 0;
	}

	public void writeBytes(byte[] buf)
	{
		for (int i = 0; i<buf.length; i++){
			writeByte(buf[i]);
		}
	}

	public void writeByte(byte b)
	{
		// Once the position wraps, wrapped stays true and new bytes overwrite the oldest.
		buffer[writePos++] = b;
		if(writePos == buffer.length){
			wrapped = true;
			writePos = 0;
		}
	}

	public byte[] readRange(int start, int count)
	{
		byte[] result = new byte[count];
		int p = start;
		for(int i = 0; i < count; ++i){
			result[i] = buffer[p++];
			// The read index wraps to 0, so a start near the end continues from the front.
			if(p == buffer.length)
				p = 0;
		}
		return result;
	}
		
	@Override
	public String toString()
	{
		//! Start reading at the write position, where the oldest byte sits.
		int startpos = writePos;
		//! At end, so wrap. 
		if(startpos == buffer.length){
			startpos = 0;
		}
		//read as utf-8.
		StringBuffer result = new StringBuffer();
		try{
			// Reads a full buffer length from writePos, decodes it as UTF-8 and trims
			// the result.
			result.append(new String(readRange(startpos, buffer.length), "UTF-8"));
		}catch(UnsupportedEncodingException e){
			result.append(new String(readRange(startpos, buffer.length)));
		}
		return result.toString().trim();
	}
}
