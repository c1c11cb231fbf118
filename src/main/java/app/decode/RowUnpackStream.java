package app.decode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks rows of width samples of bpc bits (1, 2, 4 or 8; each row padded to whole bytes) into
 * one byte a sample, highest bits first.
 */
public class RowUnpackStream extends FilterInputStream
  { private final int width;

    private final int bpc;

    private final byte[] packed;

    private final byte[] row;

    private int rowPos;

    private int rowLen;

    public RowUnpackStream(InputStream in, int width, int bpc)
      { super(in);
        this.width = width;
        this.bpc = bpc;
        this.packed = new byte[(width * bpc + 7) / 8];
        this.row = new byte[width];
      }

    /** Reads the next packed row and unpacks it; false at the end of the input. */
    private boolean fill() throws IOException
      { int got = 0;
        while (got < packed.length)
         { int n = in.read(packed, got, packed.length - got);
           if (n < 0) break;
           got += n;
         }
        if (got == 0) return false;
        int mask = (1 << bpc) - 1;
        int samples = Math.min(width, got * 8 / bpc);
        for (int i = 0; i < samples; i++)
         { int bit = i * bpc;
           row[i] = (byte)(((packed[bit >> 3] & 255) >> (8 - bpc - (bit & 7))) & mask);
         }
        rowLen = samples;
        rowPos = 0;
        return true;
      }

    @Override
    public int read() throws IOException
      { if (rowPos >= rowLen && !fill()) return -1;
        return row[rowPos++] & 255;
      }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
      { int n = 0;
        while (n < len)
         { if (rowPos >= rowLen && !fill()) break;
           int c = Math.min(len - n, rowLen - rowPos);
           System.arraycopy(row, rowPos, b, off + n, c);
           rowPos += c;
           n += c;
         }
        return (n == 0 && len > 0) ? -1 : n;
      }
  }
