package ji.nio;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A SourceInfo over a byte array held in memory, such as an embedded image. The array is shared,
 * not copied, and writes through the buffers change it.
 */
public class ByteArrayResource implements SourceInfo
{
  private final String name;
  private final byte[] data;
  private final String mimeType;
  private final Lock lock = new ReentrantLock();

  /**
   * @param name a name for logs
   * @param data the bytes
   * @param mimeType the MIME type of the bytes
   */
  public ByteArrayResource(String name, byte[] data, String mimeType)
  {
    this.name = name;
    this.data = data;
    this.mimeType = mimeType;
  }

  @Override
  public boolean isEmpty()
  {
    return data.length == 0;
  }

  @Override
  public long size()
  {
    return data.length;
  }

  @Override
  public ByteBuffer map()
  {
    return ByteBuffer.wrap(data);
  }

  @Override
  public String getPath()
  {
    return null;
  }

  @Override
  public Lock getLock()
  {
    return lock;
  }

  @Override
  public ByteBuffer bufferAt(long offset)
  {
    ByteBuffer buffer = ByteBuffer.wrap(data);
    buffer.position((int) Math.min(Math.max(offset, 0), data.length));
    return buffer;
  }

  @Override
  public String getDescription()
  {
    return name + " (" + mimeType + ", " + data.length + " bytes)";
  }

  @Override
  public boolean isRemote()
  {
    return false;
  }

  /** The array is never released. */
  @Override
  public boolean isClosed()
  {
    return false;
  }

  /** Gzipped data starts with the gzip magic number. */
  @Override
  public boolean isGzipped()
  {
    return data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
  }

  @Override
  public String getEncoding()
  {
    return null;
  }
}
