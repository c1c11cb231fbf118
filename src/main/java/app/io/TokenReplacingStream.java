package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Replaces each token found in the underlying bytes with its replacement, encoded as UTF-8. Tokens
 * are matched one input byte per token character.
 */
public class TokenReplacingStream extends FilterInputStream
{
    private String[] tokens;
    private String[] replacements;
    private int maxTokenLength;
    private ArrayList<Integer> pendingBytes;
    private int pendingIndex;
    boolean endOfStream = false;

    public TokenReplacingStream(InputStream in, String[] tokens, String[] replacements)
    {
        super(in);
        this.tokens = tokens;
        this.replacements = replacements;
        // The read buffer is sized from the last token, so the longest token must come last. Every
        // token needs at least one character, since startsToken reads the first.
        maxTokenLength = tokens[tokens.length - 1].length();
        pendingBytes = new ArrayList<Integer>(maxTokenLength);
        this.in = new PushbackInputStream(in, maxTokenLength);
    }

    public int read(byte[] b, int offset, int len) throws IOException
    {
        int count = 0;

        // Once the end has been seen, every later read returns -1.
        if (endOfStream) return -1;

        while (len-- > 0)
        {
            int data = read();
            if (data == -1)
            {
                endOfStream = true;
                // A partial read returns its bytes, and the next call returns -1.
                return count == 0 ? -1 : count;
            }
            b[offset++] = (byte) data;
            count++;
        }

        return count;
    }

    /**
     * When every queued byte has been handed out, the queue is emptied and the index reset, so the
     * next match starts with an empty list.
     */
    private boolean hasPending()
    {
        if (pendingBytes != null && pendingIndex < pendingBytes.size())
        {
            return true;
        }

        if (pendingBytes != null)
            pendingBytes.clear();
        
        pendingIndex = 0;

        return false;
    }

    private int nextPending()
    {
        if (pendingBytes != null && pendingIndex < pendingBytes.size())
        {
            return pendingBytes.get(pendingIndex++);
        }

        if (pendingBytes != null)
            pendingBytes.clear();
        pendingIndex = 0;

        return -1;
    }

    private void queueBytes(String block)
    {
        if (block != null)
        {
            try
            {
                byte[] buf = block.getBytes("utf8");
                // Any earlier queue is dropped. matchToken only runs when nothing is pending.
                pendingBytes.clear();

                for (int p = 0; p < buf.length; p++)
                {
                    pendingBytes.add(new Integer(buf[p] & 0xff));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int read() throws IOException
    {
        if (endOfStream) return -1;

        if (hasPending())
        {
            return nextPending();
        }
        // A byte that can start a token is not returned directly. matchToken queues either the
        // replacement or the first byte it read, and they are returned from the queue.
        int data = super.read();
        while (data != -1 && startsToken(data))
        {
            matchToken(data);
            // An empty replacement leaves nothing queued, so the token is dropped and the next
            // byte is read.
            data = hasPending() ? -1 : super.read();
        }
        if (data == -1 && !hasPending())
        {
            endOfStream = true;
        }

        if (data != -1)
        {
            return data;
        }

        if (hasPending())
        {
            return nextPending();
        }

        endOfStream = true;

        return -1;
    }

    private boolean startsToken(int test)
    {
        boolean hasTest = false;
        for (int p = 0; p < tokens.length; p++)
        {
            if (tokens[p].charAt(0) == test)
            {
                hasTest = true;
                break;
            }
        }

        return hasTest;
    }

    private void matchToken(int test) throws IOException
    {
        boolean matched = false;

        int[] readBuf = new int[maxTokenLength];
        int readOffset = 0;
        readBuf[readOffset++] = test;

        // Tokens are tried in array order, and the first whose remaining bytes all match wins.
        for (int token = 0; token < tokens.length; token++)
        {
            // bytes read so far must be a prefix of this token
            boolean prefixMatches = true;
            // Bytes already read for an earlier token must form a prefix of this one, or begin with
            // the whole of a shorter one; bytes read past a matched token go back to the input.
            for (int p = 0; p < readOffset && p < tokens[token].length(); p++)
            {
                if (readBuf[p] != tokens[token].charAt(p))
                {
                    prefixMatches = false;
                    break;
                }
            }

            if (!prefixMatches)
            {
                continue;
            }

            // The bytes already read can hold the whole token, e.g. a token of one character.
            if (readOffset >= tokens[token].length())
            {
                queueBytes(replacements[token]);
                matched = true;
                for (int p = readOffset - 1; p >= tokens[token].length(); p--)
                    if (readBuf[p] != -1)
                        ((PushbackInputStream) in).unread(readBuf[p]);
            }

            while (readOffset < tokens[token].length())
            {
                readBuf[readOffset] = super.read();
                if (readBuf[readOffset] == tokens[token].charAt(readOffset))
                {
                    readOffset++;
                    if (readOffset == tokens[token].length())
                    {
                        queueBytes(replacements[token]);
                        matched = true;
                        break;
                    }
                }
                else
                {
                    // The mismatching byte stays in readBuf so it is not lost.
                    readOffset++;
                    break;
                }
            }

            if (matched)
            {
                break;
            }
        }

        // Without a match, the first byte is queued unchanged and the bytes read after it go back
        // to the input, so a token that one of them begins is still found.
        if (!matched)
        {
            pendingBytes.add(new Integer(readBuf[0]));
            for (int p = readOffset - 1; p > 0; p--)
                if (readBuf[p] != -1)
                    ((PushbackInputStream) in).unread(readBuf[p]);
        }
    }
}
