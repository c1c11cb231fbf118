package app.decode;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw pixels of a fixed number of bytes each from a stream and turns them into ARGB ints.
 */
public abstract class PixelDecoder
  { protected final InputStream in;

    private final int bytesPerPixel;

    private byte[] buffer;

    protected PixelDecoder(InputStream in, int bytesPerPixel)
      { this.in = in;
        this.bytesPerPixel = bytesPerPixel;
      }

    /** The ARGB value of the pixel whose bytes start at off. */
    protected abstract int toArgb(byte[] b, int off);

    /**
     * Fills out with as many whole pixels as the stream still has, up to its length; returns how
     * many, or -1 at the end of the stream.
     */
    public int readPixels(int[] out) throws IOException
      { int want = out.length * bytesPerPixel;
        if (buffer == null || buffer.length < want) buffer = new byte[want];
        int got = 0;
        while (got < want)
         { int n = in.read(buffer, got, want - got);
           if (n < 0) break;
           got += n;
         }
        int count = got / bytesPerPixel;
        if (count == 0) return -1;
        for (int i = 0; i < count; i++) out[i] = toArgb(buffer, i * bytesPerPixel);
        return count;
      }
  }
