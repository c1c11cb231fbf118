package ji.secure;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes scrambled by Scrambler to the underlying stream; SecureInputStream reads them
 * back.
 */
public class SecureOutputStream extends FilterOutputStream
{
  public SecureOutputStream(OutputStream out)
  {
    super(out);
  }

  @Override
  public void write(int value) throws IOException
  {
    out.write(Scrambler.scrambleByte(value & 0xFF));
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException
  {
    out.write(Scrambler.scrambledCopy(buffer, offset, length));
  }
}
