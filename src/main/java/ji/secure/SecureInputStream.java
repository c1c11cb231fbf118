package ji.secure;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream written through SecureOutputStream (or a buffer scrambled by Scrambler) and
 * gives the plain bytes.
 */
public class SecureInputStream extends FilterInputStream
{
  public SecureInputStream(InputStream in)
  {
    super(in);
  }

  @Override
  public int read() throws IOException
  {
    int value = in.read();
    return (value < 0) ? value : Scrambler.scrambleByte(value);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    int count = in.read(buffer, offset, length);
    if (count > 0)
    {
      Scrambler.scramble(buffer, offset, count);
    }
    return count;
  }
}
