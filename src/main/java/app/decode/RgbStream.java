package app.decode;

import java.io.InputStream;

/**
 * Reads 24-bit RGB pixels, three bytes each, as opaque ARGB ints.
 */
public class RgbStream extends PixelDecoder
  { public RgbStream(InputStream in)
      { super(in, 3);
      }

    @Override
    protected int toArgb(byte[] b, int off)
      { return 0xFF000000 | (b[off] & 255) << 16 | (b[off + 1] & 255) << 8 | (b[off + 2] & 255);
      }
  }
