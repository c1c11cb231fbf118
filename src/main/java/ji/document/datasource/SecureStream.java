/*
 * Wraps another writable source so the bytes it stores stay scrambled: reads and opened streams
 * pass through Scrambler or SecureInputStream, writes send a scrambled copy. Seeking, position,
 * length, locking and buffering go straight to the wrapped source.
 */
package ji.document.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

import app.io.WritableSource;
import ji.secure.Scrambler;
import ji.secure.SecureInputStream;

/**
 * A writable source over another one that keeps its bytes scrambled: bytes read are unscrambled
 * and bytes written are scrambled, through Scrambler.
 */
public class SecureStream implements WritableSource
{
  private final WritableSource source;

  public SecureStream(WritableSource source)
  {
    this.source = source;
  }

  @Override
  public void seek(long pos) throws IOException
  {
    source.seek(pos);
  }

  @Override
  public long position() throws IOException
  {
    return source.position();
  }

  @Override
  public int read(byte[] buf) throws IOException
  {
    return read(buf, 0, buf.length);
  }

  @Override
  public int read() throws IOException
  {
    int value = source.read();
    // A negative value is end of stream and is passed on unchanged.
    return (value < 0) ? value : Scrambler.scrambleByte(value);
  }

  @Override
  public int read(byte[] buf, int offset, int length) throws IOException
  {
    int n = source.read(buf, offset, length);
    // Only the n bytes actually read are transformed; on end of stream or an empty read the buffer
    // is left alone.
    if (n > 0) {
      Scrambler.scramble(buf, offset, n);
    }
    return n;
  }

  @Override
  public void close() throws IOException
  {
    source.close();
  }

  @Override
  public void setBufferSize(int size) throws IOException
  {
    source.setBufferSize(size);
  }

  @Override
  public void write(byte[] buf, int offset, int length) throws IOException
  {
    // The caller's bytes are left as they are; a scrambled copy is written.
    source.write(Scrambler.scrambledCopy(buf, offset, length), 0, length);
  }

  @Override
  public long length() throws IOException
  {
    return source.length();
  }

  @Override
  public Lock getLock() throws IOException
  {
    return source.getLock();
  }

  @Override
  public InputStream openStream(long offset, Long length) throws IOException
  {
    // Streams opened at an offset are wrapped in SecureInputStream as well.
    return new SecureInputStream(source.openStream(offset, length));
  }
}
