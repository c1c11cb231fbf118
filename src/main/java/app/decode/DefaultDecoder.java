package app.decode;

import java.io.InputStream;

/**
 * Reads 8-bit grey pixels, one byte each, as opaque ARGB ints.
 */
public class DefaultDecoder extends PixelDecoder
  { public DefaultDecoder(InputStream in)
      { super(in, 1);
      }

    @Override
    protected int toArgb(byte[] b, int off)
      { int g = b[off] & 255;
        return 0xFF000000 | g << 16 | g << 8 | g;
      }
  }
