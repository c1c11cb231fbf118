/*
 * Passes reads through from a source stream and, while teeing, writes each chunk it reads to a
 * ByteSink. After setReplayBuffer is called, reads come from that copy until it is drained,
 * without touching the source or the listener. Reads then go back to the source.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

public class TeeInputStream extends InputStream
{
    private InputStream source;
    private byte[] replayBuffer;
    private ByteSink listener;
    private boolean teeing;
    private boolean teeDisabled;

    public TeeInputStream(InputStream is, ByteSink listener, boolean disableTee)
    {
        source = is;
        this.listener = listener;
        teeDisabled = disableTee;
        // Decided once: there is no teeing when it is disabled or when there is no listener.
        teeing = !teeDisabled && this.listener != null;
    }

    public TeeInputStream(InputStream is, ByteSink listener)
    {
        this(is, listener, false);
    }

    public int read(byte[] bytes) throws IOException
    {
        return read(bytes, 0, bytes.length);
    }

    public int read(byte[] bytes, int offset, int len) throws IOException
    {

        int count = -1;
        if (replayBuffer == null)
        {
            count = source.read(bytes, offset, len);

            // Only positive counts are copied, so end of stream and empty reads send nothing to
            // the listener.
            if (teeing && listener != null && count > 0)
            {
                listener.write(bytes, offset, count);
            }
        }
        else
        {
            count = readReplay(bytes, offset, len);
        }

        return count;
    }

    public int read() throws IOException
    {
        // Single-byte reads always fail; callers must use the array forms.
        throw new IOException("Don't use this method.");
    }

    public void setReplayBuffer(byte[] buf, int offset, int len)
    {
        // Copies the given range and replaces any replay data still pending.
        replayBuffer = new byte[len];
        System.arraycopy(buf, offset, replayBuffer, 0, len);
    }

    private int readReplay(byte[] b, int offset, int length)
    {
        int count = 0;

        if (b == null)
            throw new NullPointerException();
        else
        if (offset < 0 || offset > b.length || length < 0 ||
                ((offset + length) > b.length) || ((offset + length) < 0))
            throw new IndexOutOfBoundsException();
        else if (length == 0)
        {
            return 0;
        }


        // E.g. with 10 bytes pending, a read of 4 copies 4 and keeps the other 6 as a new buffer;
        // a following read of 8 returns those 6 and clears the buffer.
        for (int p = 0, q = offset; (p < replayBuffer.length) && (p < length);)
        {
            b[q++] = replayBuffer[p++];
            count++;
        }

        if (count < replayBuffer.length)
            setReplayBuffer(replayBuffer, count, replayBuffer.length - count);
        else
            replayBuffer = null;

        return count;
    }


    public void close() throws IOException
    {
        // InputStream.close does nothing, so the source is left open here.
        super.close();
    }

}
