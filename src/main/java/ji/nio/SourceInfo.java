package ji.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;

/**
 * Random access to the bytes of a document buffer held in memory or in a mapped file, as read
 * and written by ByteBufferStream.
 */
public interface SourceInfo
{
  /**
   * True when the buffer holds no data yet.
   */
  public boolean isEmpty();

  /**
   * The number of bytes held.
   */
  public long size() throws IOException;

  /**
   * The whole buffer from offset 0.
   */
  public ByteBuffer map() throws IOException;

  /**
   * The file behind the buffer, or null when there is none.
   */
  public String getPath();

  /**
   * The lock writers hold while they change the buffer.
   */
  public Lock getLock();

  /**
   * A buffer positioned at offset; its remaining bytes are the data from there (none at or after
   * the end).
   */
  public ByteBuffer bufferAt(long offset) throws IOException;

  /**
   * A short description for logs.
   */
  public String getDescription();

  /**
   * True when the bytes live on another machine.
   */
  public boolean isRemote();

  /**
   * True once the buffer is closed and its data no longer available.
   */
  public boolean isClosed();

  /**
   * True when the data is held gzipped, as it was stored.
   */
  public boolean isGzipped();

  /**
   * The text encoding of the data, or null when it is unknown.
   */
  public String getEncoding();
}
