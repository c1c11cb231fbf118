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
      { return (byte)(255 - (byte)super.read());
      }
  }
