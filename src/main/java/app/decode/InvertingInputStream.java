/*
 * Wraps a stream so that every byte read comes back inverted as 255 minus its value, while the
 * end-of-stream value -1 passes through unchanged.
 */
package app.decode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InvertingInputStream extends FilterInputStream
  { protected InvertingInputStream(InputStream rawInputStream)
      { super(rawInputStream);
      }

    /** overriden method to provide the bit inversion of each returned byte */
    @Override
    public int read() throws IOException
      { int b = super.read();
        return b < 0 ? b : 255 - b;
      }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
      { int n = super.read(b, off, len);
        // Only the n bytes actually read are inverted; at end of stream n is -1 and the loop does
        // nothing.
        for (int i = 0; i < n; i++) b[off + i] = (byte)(255 - (b[off + i] & 255));
        return n;
      }
  }
