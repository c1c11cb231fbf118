/*
 * Destination for a part's bytes: data is written in, then read back as a byte array, copied to a
 * stream or reopened as an input stream, and released by close.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PartSink {

  public void write(byte[] b) throws IOException;

  public void writeRange(byte[] b, int offset, int length) throws IOException;

  public void clear();

  public byte[] toBytes() throws IOException;

  public void writeTo(OutputStream out) throws IOException;

  public InputStream openStream() throws IOException;

  public long size() throws IOException;

  /**
   * Releases the buffered data
   * 
   * @throws IOException
   */
  public void close() throws IOException;

}
