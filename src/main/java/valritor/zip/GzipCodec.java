package valritor.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of byte arrays, for data sent to the server gzipped.
 */
public class GzipCodec
{
  public static byte[] compress(byte[] data) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
    try (GZIPOutputStream gz = new GZIPOutputStream(out))
    {
      gz.write(data);
    }
    return out.toByteArray();
  }
}
