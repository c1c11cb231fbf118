package com.ibm.dv.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Extremely simple class to search for byte sequences in an input stream.
 * 
 * Patterns can contain 8-bit characters - any character in the range 0-255, but
 * ONLY if all patterns have the same character as a terminator, and any other characters in the range 128-255 must not appear anywhere in any patterns.
 * 
 * Additionally, this will also match in the case of wide-character text that consists ONLY
 * of the desired 8-bit characters.  In other words, if "Hello" is a match with match charater 'o', then "H\0e\0l\0l\0o\0" is also a match for 'o'.
 */
public class ByteSequenceSearcher
{
	public static interface Listener
	{
		/**
		 * Called when a match is found.
		 * This may be before the matched section of the stream has fully downloaded; in fact,
		 * the InputStream may not even be at the end of the matching string.
		 * Do not use {@link java.io.InputStream#read()} or any other method that may invalidate the stream.
		 */
		void onMatch(Match m);
		/**
		 * Called if the operation is cancelled during processing
		 */
		void onFinish();
	}
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset UTF16 = Charset.forName("UTF-16LE");

	private final List<Pattern2> patterns = new ArrayList<Pattern2>();
	/**
	 * Matches compare by pattern bytes and start offset. Two patterns with the same bytes starting
	 * at the same byte collapse into one entry.
	 */
	private final Set<Match> activeMatches = new HashSet<Match>();
	private final List<Match> matches = new ArrayList<Match>();
	private Listener listener;
	/**
	 * This stays null until a matched character decides between 8-bit and wide text.
	 */
	private Boolean wideCharacter;
	private transient boolean aborted;

	/**
	 * Create a search instance with the given set of patterns, none of which may be empty.
	 * ALL patterns must be in the basic ASCII range 0-127.
	 * 
	 * @param pat A pattern to search for.
	 */
	public ByteSequenceSearcher(String... pat)
	{
		// These patterns get no terminator and must be non-empty 7-bit ASCII.
		for (int i = 0; i < pat.length; i++)
		{
			if (pat[i].isEmpty())
			{
				throw new IllegalArgumentException("Cannot search for empty string.");
			}
			for (int j = 0; j < pat[i].length(); j++)
			{
				if (pat[i].charAt(j) < 0 || pat[i].charAt(j) > 127)
				{
					throw new IllegalArgumentException("All characters must be in the basic ASCII range 0-127");
				}
			}
			Pattern2 p = new Pattern2(pat[i], null);
			this.patterns.add(p);
		}
	}
	
	/**
	 * Add a pattern to the search
	 * @param pattern byte (0-255) pattern to search for
	 * @param terminator If found, ends a match.  Cannot be in pattern.
	 */
	public void addPattern(String pattern, Character terminator)
	{
		// The terminator keeps only its low 8 bits. Unlike the constructor, this method validates
		// nothing.
		Pattern2 p = new Pattern2(pattern, terminator == null ? null : (byte)(char)terminator);
		this.patterns.add(p);
	}
	
	/**
	 * Searches an InputStream.  Can be called while the stream is downloading.
	 * The stream will not be closed by this method.
	 * 
	 * @param in Non-null InputStream
	 * @return the matches found, or null if the search was aborted
	 * @throws IOException
	 */
	public List<Match> search(InputStream in)
		throws IOException
	{
		if (patterns.isEmpty())
		{
			throw new IllegalArgumentException("Cannot search for nothing.");
		}
		this.aborted = false;
		this.matches.clear();
		this.activeMatches.clear();
		this.wideCharacter = null;
		boolean continueUtf16Checks = true;
		byte[] buffer = new byte[1024];
		int bytesRead;
		long totalBytesProcessed = 0;
		// Match state lives in fields, so a match can span two 1024-byte reads.
		while ((bytesRead = in.read(buffer)) != -1)
		{
			for (int i = 0; i < bytesRead; i++)
			{
				// check searches in-progress:
				Iterator<Match> activeIt = activeMatches.iterator();
				while (activeIt.hasNext())
				{
					Match current = activeIt.next();
					// After the whole pattern, every byte is collected until the terminator; the
					// match stays active until it appears.
					if (current.pattern.bytes.length == current.matchedCount) //terminator is next
					{
						current.bytes.add(buffer[i]);
						if (buffer[i] == current.pattern.terminator)
						{
							activeIt.remove();
							// This is the absolute stream index of the terminator. In wide text,
							// one is added to cover its trailing zero byte.
							long offset = totalBytesProcessed + i;
							if (wideCharacter != null && wideCharacter)
							{
								offset += 1;
								current.bytes.add((byte)0);
							}
							Match fin = current.finish(offset);
							this.matches.add(fin);
							if (listener != null)
							{
								listener.onMatch(fin);
							}
						}
						continue;
					}
					//insensitive
					if (lowerByte(buffer[i]) == current.pattern.bytes[current.matchedCount])
					{
						// utf-16?
						if (!current.utf16)
						{
							if (current.wide)
							{
								// a zero byte was expected before this character
								activeIt.remove();
								continue;
							}
							//finish utf-16/utf-8 checks, set to utf-8
							continueUtf16Checks = false;
							this.wideCharacter = false;
						}
						else
						{
							// In wide mode the byte after a matched character must be zero. A
							// nonzero byte drops this match.
							if (bytesRead > i+1)
							{
								if (buffer[i+1] != (byte)0)
								{
									activeIt.remove();
									// not really a match; we expected possibly utf-16
									continue;
								}
							}
							this.wideCharacter = true;
							current.wide = true;
						}
						current.matchedCount++;
						// Cleared after each matched character, so the next zero byte is accepted
						// again.
						current.utf16 = false;
						current.bytes.add(buffer[i]);
						// special case: no terminator
						if (current.pattern.bytes.length == current.matchedCount && current.pattern.terminator == null)
						{
							activeIt.remove();
							long offset = totalBytesProcessed + i;
							if (wideCharacter != null && wideCharacter)
							{
								offset += 1;
								current.bytes.add((byte)0);
							}
							Match fin = current.finish(offset);
							this.matches.add(fin);
							if (listener != null)
							{
								listener.onMatch(fin);
							}
						}
					}
					else if (continueUtf16Checks && buffer[i] == 0)
					{
						// possible utf-16 encoded string
						if (current.utf16)
						{
							// there are two null bytes
							activeIt.remove();
							continue;
						}
						// add to match
						current.bytes.add((byte)0);
						current.utf16 = true;
						// try the next byte for a match
						continue;
					}
					// not a match
					else
					{
						activeIt.remove();
					}
				}
				// check for hits:
				// each byte that matches the start of any pattern becomes a new search
				for (Pattern2 p : this.patterns)
				{
					if (p.bytes[0] == lowerByte(buffer[i]))
					{
						Match m = new Match(totalBytesProcessed + i, p);
						m.bytes.add(buffer[i]);
						// This case is finished at once and does not call the listener.
						if (p.bytes.length == 1 && p.terminator == null)
						{
							//special case : single-char pattern w/o terminator
							matches.add(m.finish(totalBytesProcessed + i));
						}
						else
						{
							// collect into set of active searches
							activeMatches.add(m);
						}
					}
				}
			}
			// The abort flag is checked only after a whole buffer has been processed.
			if (aborted)
			{
				if (listener != null)
				{
					listener.onFinish();
				}
				return null;
			}
			// This keeps offsets absolute across reads. For example, byte 5 of the second buffer
			// gets offset 1029.
			totalBytesProcessed += bytesRead;
		}
		// A copy is returned, so the list from an earlier call stays intact.
		return new ArrayList<Match>(this.matches);
	}

	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	public Boolean getWideCharacter()
	{
		return this.wideCharacter;
	}
	
	
	/**
	 * Only ASCII A–Z are folded; pattern bytes are folded the same way, so matching ignores ASCII
	 * case.
	 */
	private static byte lowerByte(byte b)
	{
		if (b >= 'A' && b <= 'Z')
		{
			b += 'a' - 'A';
		}
		return b;
	}
	private static byte[] lowerBytes(byte[] bytes)
	{
		byte[] ret = new byte[bytes.length];
		for (int i=0; i<bytes.length; i++)
		{
			ret[i] = lowerByte(bytes[i]);
		}
		return ret;
	}
	
	private static final class Pattern2
	{
		private final byte[]bytes;
		private final Byte terminator;
		private final String original;

		private Pattern2(String pattern, Byte terminator)
		{
			this(pattern.getBytes(UTF8), terminator, pattern);
		}

		private Pattern2(byte[] patternBytes, Byte terminator, String original)
		{
			this.original = original;
			this.bytes = lowerBytes(patternBytes);
			this.terminator = terminator;
		}
	}
	
	/**
	 * Holds the state of one match while it is in progress and,
	 * once finished, its result.
	 */
	public final static class Match
	{
		private final long offset;
		
		private int matchedCount;
		private int endIndex;
		private final Pattern2 pattern;
		private boolean utf16;
		private boolean wide;
		//finished search members :
		private List<Byte> bytes = new ArrayList<Byte>();
		private byte[] rawBytes;
		private String text;

		private Match(long offset, Pattern2 pattern)
		{
			this.pattern = pattern;
			this.offset =offset;
			matchedCount = 1;
		}
		public Match finish(long terminatorIndex)
		{
			// This is the length from start to terminator, inclusive. For example, start 100 and
			// terminator 107 give 8.
			this.endIndex = (int) (terminatorIndex-offset+1);
			this.rawBytes = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++)
			{
				this.rawBytes[i] = bytes.get(i).byteValue();
			}
			if (wide)
			{
				// Wide text here is little-endian: each character byte is followed by a zero byte.
				this.text = new String(rawBytes, UTF16);
			}
			else
			{
				this.text = new String(this.rawBytes, UTF8);
			}
			// Collected bytes are released here, so finish may run only once per match.
			bytes = null;
			return this;
		}
		public long getOffset()
		{
			return offset;
		}
		public String getPatternText()
		{
			return pattern.original;
		}
		public String getText()
		{
			return text;
		}
		
		public int getEndIndex()
		{
			return endIndex;
		}
		
		/**
		 * Only pattern bytes and start offset count, consistent with equals.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((pattern == null || pattern.bytes == null) ? 0 : Arrays.hashCode(pattern.bytes));
			result = prime * result + (int) (offset ^ (offset >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			Match other = (Match) obj;
			if (pattern == null || pattern.bytes == null)
			{
				if (other.pattern != null && other.pattern.bytes != null)
				{
					return false;
				}
			}
			else if (other.pattern == null || other.pattern.bytes == null)
			{
				return false;
			}
			else if (!Arrays.equals(pattern.bytes, other.pattern.bytes))
			{
				return false;
			}
			if (offset != other.offset)
			{
				return false;
			}
			return true;
		}
		
	}
}
