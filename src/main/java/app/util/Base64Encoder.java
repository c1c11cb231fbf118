package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Base64 encoding and decoding, on java.util.Base64.
 */
public final class Base64Encoder
{
  private Base64Encoder()
  {
  }

  /**
   * The decoded bytes of the rest of the stream, after skipping offset bytes, as a stream.
   * Line breaks and other characters outside the alphabet are ignored.
   */
  public static InputStream decodeStream(InputStream in, int offset) throws IOException
  {
    in.skip(offset);
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0) {
      text.write(buffer, 0, n);
    }
    return new ByteArrayInputStream(Base64.getMimeDecoder().decode(text.toByteArray()));
  }

  /** The Base64 text of the string's UTF-8 bytes. */
  public static String encode(String text)
  {
    try {
      return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The decoded bytes of len Base64 characters of src from off. Line breaks and other characters
   * outside the alphabet are ignored; flags is not used.
   */
  public static byte[] decode(byte[] src, int off, int len, int flags)
  {
    byte[] text = new byte[len];
    System.arraycopy(src, off, text, 0, len);
    return Base64.getMimeDecoder().decode(text);
  }

  /**
   * A stream that decodes the base64 text written to it into out (characters outside the base64
   * alphabet, such as line ends, are skipped; '=' ends a group). While the stream is enabled, bytes
   * pass straight through.
   */
  public static FlaggedOutputStream wrap(java.io.OutputStream out, int flags)
  {
    return new FlaggedOutputStream(out)
    {
      private final int[] group = new int[4];
      private int count = 0;

      @Override
      public void write(int b) throws IOException
      {
        if (enabled) {
          out.write(b);
          return;
        }
        int v = valueOf(b & 0xff);
        if (b == '=') {
          flushGroup();
          return;
        }
        if (v < 0) {
          return;
        }
        group[count++] = v;
        if (count == 4) {
          flushGroup();
        }
      }

      private void flushGroup() throws IOException
      {
        if (count >= 2) {
          out.write((group[0] << 2) | (group[1] >> 4));
        }
        if (count >= 3) {
          out.write(((group[1] & 0xf) << 4) | (group[2] >> 2));
        }
        if (count == 4) {
          out.write(((group[2] & 0x3) << 6) | group[3]);
        }
        count = 0;
      }

      @Override
      public void close() throws IOException
      {
        flushGroup();
        super.close();
      }
    };
  }

  private static int valueOf(int c)
  {
    if (c >= 'A' && c <= 'Z') {
      return c - 'A';
    }
    if (c >= 'a' && c <= 'z') {
      return c - 'a' + 26;
    }
    if (c >= '0' && c <= '9') {
      return c - '0' + 52;
    }
    if (c == '+' || c == '-') {
      return 62;
    }
    if (c == '/' || c == '_') {
      return 63;
    }
    return -1;
  }

  /** The bytes in base64 (no line breaks). */
  public static String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }
}
