/*
 * Presents several byte arrays as one continuous ByteArrayInputStream without joining them. buf
 * holds the current chunk, pos and count are absolute across all chunks, and chunkBase is the
 * absolute position of buf's first byte.
 */
package app.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CachedInputStream extends ByteArrayInputStream
{
    ArrayList<byte[]> chunks = new ArrayList<>();
    private int chunkBase;

    public CachedInputStream(byte[]... chunks)
    {
        // At least one array is required; the inherited count starts at the first chunk's length,
        // and each further length is added to it.
        super(chunks[0]);

        for (int p = 1; p < chunks.length; p++)
        {
            this.chunks.add(chunks[p]);
            count += chunks[p].length;
        }
    }

    public synchronized int read()
    {
        // E.g. with chunks of 4 and 3 bytes, at pos 4 the test 4-0+1 > 4 holds, so chunkBase
        // becomes 4 and byte 4 is read from index 0 of the second chunk.
        if (pos - chunkBase + 1 > buf.length)
            nextChunk();
        return (pos < count) ? (buf[pos++ - chunkBase] & 0xff) : -1;
    }

    private void nextChunk()
    {
        if (chunks.size() > 0)
        {
            chunkBase += buf.length;
            buf = chunks.remove(0);
        }
    }

    public void close() throws IOException
    {
        super.close();
        chunks.clear();
    }

    public synchronized int read(byte b[], int off, int len)
    {
        if (b == null)
            throw new NullPointerException();
        else if (off < 0 || off > b.length || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        else if (pos >= count)
            return -1;
        else
        if (len == 0)
            return 0;

        int avail = count - pos;
        if (avail < len)
            len = avail;

        // Copies byte by byte through read() so that chunk switches happen at the right positions.
        for (int p = 0; p < len; p++)
        {
            b[off + p] = (byte)read();
        }

        return len;
    }

    public boolean markSupported()
    {
        return false;
    }


}
