package app.decode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits 4-bit rows of width pixels (each row padded to whole bytes) into one byte a pixel, high
 * nibble first; the padding nibble of an odd-width row is dropped.
 */
public class NibbleStream extends FilterInputStream
  { private final int width;

    private int column;

    private int low = -1;

    public NibbleStream(InputStream in, int width)
      { super(in);
        this.width = width;
      }

    @Override
    public int read() throws IOException
      { if (low >= 0)
         { int v = low;
           low = -1;
           if (++column >= width) column = 0;
           return v;
         }
        int b = in.read();
        if (b < 0) return -1;
        if (++column >= width) column = 0;
        else low = b & 0x0F;
        return (b >> 4) & 0x0F;
      }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
      { int n = 0;
        while (n < len)
         { int v = read();
           if (v < 0) break;
           b[off + n++] = (byte)v;
         }
        return (n == 0 && len > 0) ? -1 : n;
      }
  }
