package app.decode;

import java.io.InputStream;

/**
 * Reads the first length bytes of an array; when fieldSize is larger, the stream goes on with
 * zero bytes up to fieldSize, so a short strip still yields the whole field.
 */
public class ArrayInputStream extends InputStream
  { private final byte[] data;

    private final int length;

    private final int end;

    private int pos;

    public ArrayInputStream(byte[] data, int length, int fieldSize)
      { this.data = data;
        this.length = Math.min(length, data.length);
        this.end = Math.max(this.length, fieldSize);
      }

    @Override
    public int read()
      { if (pos >= end) return -1;
        int b = pos < length ? data[pos] & 255 : 0;
        pos++;
        return b;
      }

    @Override
    public int read(byte[] b, int off, int len)
      { if (len == 0) return 0;
        if (pos >= end) return -1;
        int n = Math.min(len, end - pos);
        int fromData = Math.max(0, Math.min(n, length - pos));
        if (fromData > 0) System.arraycopy(data, pos, b, off, fromData);
        for (int i = fromData; i < n; i++) b[off + i] = 0;
        pos += n;
        return n;
      }

    @Override
    public int available()
      { return end - pos;
      }
  }
