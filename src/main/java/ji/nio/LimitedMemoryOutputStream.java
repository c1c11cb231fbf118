package ji.nio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps what is written in memory as long as it stays within a limit. Once more would be held,
 * the bytes so far are written to the underlying stream and everything after goes straight
 * there. Closing closes the underlying stream.
 */
public class LimitedMemoryOutputStream extends OutputStream
{
  private final int limit;
  private final OutputStream out;
  private ByteArrayOutputStream memory = new ByteArrayOutputStream();

  /**
   * @param limit the most bytes kept in memory
   * @param out the stream that takes the bytes beyond the limit
   */
  public LimitedMemoryOutputStream(int limit, OutputStream out)
  {
    this.limit = limit;
    this.out = out;
  }

  /**
   * The bytes written, when they all stayed in memory; null once they went to the underlying
   * stream.
   */
  public byte[] getBytes()
  {
    return (memory == null) ? null : memory.toByteArray();
  }

  @Override
  public void write(int b) throws IOException
  {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    if ((memory != null) && (memory.size() + len > limit))
    {
      memory.writeTo(out);
      memory = null;
    }
    if (memory != null)
    {
      memory.write(b, off, len);
    }
    else
    {
      out.write(b, off, len);
    }
  }

  @Override
  public void flush() throws IOException
  {
    if (memory == null)
    {
      out.flush();
    }
  }

  @Override
  public void close() throws IOException
  {
    out.close();
  }
}
