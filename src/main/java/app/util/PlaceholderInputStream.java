/*
 * Byte stream filter that replaces "${name}" with a value from the resolver, or from entries
 * matched case-insensitively, and passes other bytes through. Bytes read ahead while checking for
 * a placeholder, or the UTF-8 bytes of its value, go into buffer and are returned before the
 * wrapped stream is read again; the buffer resets once used up.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Filter which replaces ${name} placeholders with their resolved values.
 *
 */
public class PlaceholderInputStream extends FilterInputStream
{
    private ArrayList<Integer> buffer;
    private int bufferPos;
    private Resolver resolver;
    private Entry [] entries;

    /**
     * A name can be at most 49 bytes, since the closing '}' must come within 50 bytes of "${".
     */
    private final int maxNameLength = 50;

    char [] openToken = new char[] { '$', '{' };

    public PlaceholderInputStream(InputStream inputStream, Resolver resolver) {
	super(inputStream);
	buffer = new ArrayList(maxNameLength);
	this.resolver = resolver;
    }

    private boolean hasBuffered() {
	if (buffer == null || bufferPos >= buffer.size()) {
	    if (buffer != null)
		buffer.clear();
	    bufferPos = 0;
	    return false;
	}
	return true;
    }

    private int nextBuffered() {
	if (buffer == null || bufferPos >= buffer.size()) {
	    if (buffer != null)
		buffer.clear();
	    bufferPos = 0;
	    return -1;
	} else {
	    return buffer.get(bufferPos++).intValue();
	}
    }

    /**
     * Built on single-byte read so replacement applies here too; returns -1 only when nothing was
     * read.
     */
    public int read(byte [] bytes, int offset, int length) throws IOException {
	int count = 0;
	while (length-- > 0) {
	    int next = read();
	    if (next == -1)
		return count == 0 ? -1 : count;
	    bytes[offset++] = (byte) next;
	    count++;
	}

	return count;
    }

    public int read() throws IOException {
	// Buffered bytes are returned without scanning, so a value holding "${x}" is not expanded
	// again and "$${a}" passes through unchanged.
	if (hasBuffered())
	    return nextBuffered();

	int ret = super.read();
	if (ret == '$') {
	    // the '$' and what follows are returned from the buffer
	    buffer.add(ret);
	    ret = -1;
	    int next = super.read();
	    buffer.add(next);
	    if (next == '{') {
		int count = 0;
		while (count ++ < maxNameLength) {
		    next = super.read();
		    if (next == -1)
			break;
		    buffer.add(next);
		    if (next == 10 || next == 13) {
			// No crs or lfs
			break;
		    }
		    if (next == '}') {
			// The buffer holds "${", the name and "}", so for "${ab}" its five bytes give a
			// two-byte name from indexes 2 and 3.
			byte [] bytes = new byte[buffer.size()-3];
			int pos = 0;
			for (int i = 2; i < buffer.size()-1; i++)
			    bytes[pos++] = (byte) buffer.get(i).intValue();

			String value = resolve(new String (bytes, "utf8"));
			// When no value is found, the raw "${name}" text stays in the buffer and is returned
			// unchanged.
			if (value != null)
			    pushBack(value);
			// An empty value leaves nothing to replay, so reading moves on to the next byte.
			if (buffer.isEmpty())
			    return read();
			break;
		    }
		}
	    }
	}

	if (ret == -1) {
	    if (hasBuffered())
		return nextBuffered();
	    else
		return -1;
	} else {
	    return ret;
	}
    }

    private String resolve(String key) {
	if (resolver != null) {
	    String value = resolver.resolve(key);
	    if (value != null)
		return value;
	}

	if (entries != null) {
	    Entry entry = null;
	    for (int i = 0; i < entries.length; i++) {
		entry = entries[i];
		if (entry.key.toLowerCase(Locale.ENGLISH).equals(key.toLowerCase(Locale.ENGLISH)))
		    return entry.value;
	    }
	}

	return null;
    }

    /**
     * Replace the entire buffer with the given string.
     */
    private void pushBack(String replacement) {
	if (replacement != null) {
	    try {
		byte [] bytes = replacement.getBytes("utf8");
		buffer.clear();
		for (int i = 0; i < bytes.length; i++)
		    buffer.add(Integer.valueOf(bytes[i] & 0xFF));
	    } catch (UnsupportedEncodingException uee) {uee.printStackTrace();}
	}
    }

    public static interface Resolver {
	public String resolve(String key);
    }

    public static class Entry
    {
	String key;
	String value;
    }
}
