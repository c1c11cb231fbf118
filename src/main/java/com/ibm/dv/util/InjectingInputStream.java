package com.ibm.dv.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Input stream that allows someone else to inject additional data
 * at some location in the stream
 */
public class InjectingInputStream
extends InputStream
{
	private static final Charset utf8 = Charset.forName("UTF-8");
	/**
	 * Keys are positions in the base stream, and -1 means after its end. The TreeMap puts -1
	 * first, which is why setBaseStream skips it. Streams at one key are read in insertion order.
	 */
	private final SortedMap<Long, List<InputStream>> injections = new TreeMap<Long, List<InputStream>>();
	private Iterator<Map.Entry<Long, List<InputStream>>> entryIterator;
	private Map.Entry<Long, List<InputStream>> nextEntry;
	/**
	 * Counts base-stream bytes read; it becomes -1 once the base stream is exhausted.
	 */
	private long position;
	private InputStream baseStream;
	private ListIterator<InputStream> currentIterator;
	private InputStream currentStream;
	private final byte[] singleByte = new byte[1];
	
	
	
	public int read()
		throws IOException
	{
		// Any count other than -1 or 1 is reported as an IOException.
		switch (read(singleByte,0,1))
		{
			case -1:
				return -1;
			case 1:
				return singleByte[0] & 0xff;
			default:
				throw new IOException("Could not read a byte");
		}
	}

	
	public int read(byte[]b, int off, int len)
		throws IOException
	{
		List<InputStream> streams = null;
		// A new injection list is taken only when the current one is used up and position equals
		// the next key exactly.
		if (currentIterator == null || !currentIterator.hasNext())
		{
			if (nextEntry != null && nextEntry.getKey() == position)
			{
				streams = nextEntry.getValue();
				nextEntry = entryIterator.hasNext() ? entryIterator.next() : null;
			}
			else if (position == -1)
			{
				streams = injections.get(-1L);
			}
			if (streams != null)
			{
				currentIterator = streams.listIterator();
				if (!currentIterator.hasNext())
				{
					currentIterator = null;
				}
			}
			else
			{
				currentIterator = null;
			}
	
		}
		if (currentIterator != null && currentStream == null)
		{
			currentStream = currentIterator.next();
		}
		if (currentStream != null)
		{
			// read from injected stream
			boolean isFirst = true;
			do
			{
				if (!isFirst)
				{
					currentStream = currentIterator.next();
				}
				isFirst = false;
				int result = currentStream.read(b, off, len);
				// A zero-byte read is retried as a single-byte read, so 0 is never mistaken for
				// progress.
				if (result == 0)
				{
					// fall back to 1 byte read, because some subclass
					// doesn't support multi byte reads not returning 0 bytes when there is more data
					int single = currentStream.read();
					if (single == -1)
					{
						result = -1;
					}
					else
					{
						result = 1;
						b[off] = (byte) single;
					}
				}
				if (result == len)
				{
					// successful, and read all we wanted
					return result;
				}
				else if (result == -1)
				{
					// end of stream, move on to element
					continue;
				}
				else
				{
					// read some amount, possibly less that requested
					// request rest
					int newRead = read(b, off + result, len - result);
					// then sum, noting that second read can also return fewer than asked for
					if (newRead == -1)
					{
						return result;
					}
					else
					{
						return newRead + result; 
					}
				}
				
			}
			while (currentIterator != null && currentIterator.hasNext());
		}
		// read from base_stream
		int amount = len;
		// The base read stops at the next injection key. Example: position 10, next key 14 and len
		// 100 read at most 4 bytes.
		if (position != -1 && nextEntry != null && nextEntry.getKey() != -1)
		{
			amount = (int)Math.min(amount, nextEntry.getKey() - position);
		}
		int result = baseStream.read(b, off, amount);
		// When amount is 0 (sitting on a key), there is no fallback read.
		if (result == 0 && amount > 0)
		{
			// fall back to 1 byte read, because some subclass
			// doesn't support multi byte reads not returning 0 bytes when there is more data
			int single = baseStream.read();
			if (single == -1)
			{
				result = -1;
			}
			else
			{
				result = 1;
				b[off] = (byte) single;
			}
		}
		if (result != -1)
		{
			position += result;
			if (result == len)
			{
				// successful, and read all we wanted
				return result;
			}
			else
			{
				// read some amount, possibly less that requested
				// request rest
				int newRead = read(b, off + result, len - result);
				// then sum, noting that second read can also return fewer than asked for
				if (newRead == -1)
				{
					return result;
				}
				else
				{
					return newRead + result; 
				}
			}
		}
		else
		{
			// end of base stream, posn now EOF
			if (position == -1)
			{
				return -1;
			}
			else
			{
				// After base EOF, position switches to -1 and the read recurses, so injections
				// keyed -1 are delivered last.
				position = -1L;
				currentStream = null;
				return read(b, off, len);
			}
		}
	}


	/**
	 * Sets the stream the injections are inserted into and starts reading it from the beginning.
	 * @param stream
	 */
	public void setBaseStream(InputStream stream)
	{
		// Call this before reading. Adding a new position afterwards breaks the entry iterator,
		// since TreeMap iterators are fail-fast.
		baseStream = stream;
		position = 0;
		entryIterator = injections.entrySet().iterator();
		nextEntry = entryIterator.hasNext() ? entryIterator.next() : null;
		// The -1 entry is skipped here; it is looked up directly once the base stream ends.
		if (nextEntry != null && nextEntry.getKey() == -1)
		{
			nextEntry = entryIterator.hasNext() ? entryIterator.next() : null;
		}
	}
	
	public void injectBytes(long pos, byte[] bytes)
	{
		injectStream(pos, new DirectByteArrayInputStream(bytes));
	}
	
	/**
	 * Adds a stream to be read at the given position; -1 means after the end of the base stream.
	 * @param pos
	 * @param s
	 */
	public synchronized void injectStream(long pos, InputStream s)
	{
		List<InputStream> list = injections.get(pos);
		if (list == null)
		{
			list = new ArrayList<InputStream>();
			injections.put(pos, list);
		}
		list.add(s);
	}

	private void closeQuietly(Closeable c, List<IOException> exceptions)
	{
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			exceptions.add(e);
		}
	}
	
	private void closeSuperQuietly(List<IOException> exceptions)
	{
		try
		{
			super.close();
		}
		catch (IOException e)
		{
			exceptions.add(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close()
		throws IOException
	{
		// Every stream is closed even if some fail. One failure is rethrown as is; several are
		// wrapped, with the first as the cause.
		List<IOException> exceptions = new ArrayList<IOException>();
		closeSuperQuietly(exceptions);
		if (baseStream != null)
		{
			closeQuietly(baseStream, exceptions);
		}
		for (List<InputStream> entries : injections.values())
		{
			for (InputStream s : entries)
			{
				closeQuietly(s, exceptions);
			}
		}
		baseStream = null;
		switch (exceptions.size())
		{
			case 0:
			return;
			case 1:
				throw exceptions.get(0); // just the single exception
			default:
				throw new IOException("Multiple IOExceptions", exceptions.get(0)); // the first, as the cause
		}
	}
	
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("InputStream ");
		if (baseStream == null)
		{
			b.append("(null)");
		}
		else
		{
			b.append(baseStream);
		}
		b.append("\nInjections:\n");
		for (Map.Entry<Long, List<InputStream>> e : injections.entrySet())
		{
			b.append(e.getKey());
			b.append('=');
			b.append(e.getValue().size());
			b.append('[');
			for (InputStream s : e.getValue())
			{
				String p;
				if (s instanceof DirectByteArrayInputStream)
				{
					// Injected byte arrays are shown decoded as UTF-8.
					p = "DirectAccessByteArrayInputStream:" + new String(((DirectByteArrayInputStream) s).getBuffer(), utf8);
				}
				else
				{
					p = s.toString();
				}
				b.append(p);
				b.append(", ");
			}
			b.append("], ");
		}
		return b.toString();
	}
}
