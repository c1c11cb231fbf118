package app.decode;

import java.io.InputStream;

/**
 * Reads RGBA pixels, four bytes each with alpha last, as ARGB ints.
 */
public class AlphaDecoder extends PixelDecoder
  { public AlphaDecoder(InputStream in)
      { super(in, 4);
      }

    @Override
    protected int toArgb(byte[] b, int off)
      { return (b[off + 3] & 255) << 24 | (b[off] & 255) << 16 | (b[off + 1] & 255) << 8 | (b[off + 2] & 255);
      }
  }
