package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that detects the byte order mark at the start of a text. The mark stays in the
 * stream until skipBOM is called.
 */
public class BOMInputStream extends PushbackInputStream
{
  /** The byte order marks this stream recognises, with the charset each announces. */
  public enum ByteOrderMark
  {
    NONE(null, new int[0]),
    UTF_32BE("UTF-32BE", new int[] { 0x00, 0x00, 0xFE, 0xFF }),
    UTF_32LE("UTF-32LE", new int[] { 0xFF, 0xFE, 0x00, 0x00 }),
    UTF_8("UTF-8", new int[] { 0xEF, 0xBB, 0xBF }),
    UTF_16BE("UTF-16BE", new int[] { 0xFE, 0xFF }),
    UTF_16LE("UTF-16LE", new int[] { 0xFF, 0xFE });

    private final String charsetName;
    private final int[] bytes;

    private ByteOrderMark(String charsetName, int[] bytes)
    {
      this.charsetName = charsetName;
      this.bytes = bytes;
    }

    public String getCharsetName()
    {
      return charsetName;
    }

    int length()
    {
      return bytes.length;
    }

    boolean matches(int[] head, int count)
    {
      if (bytes.length == 0 || count < bytes.length) {
        return false;
      }
      for (int i = 0; i < bytes.length; i++) {
        if (head[i] != bytes[i]) {
          return false;
        }
      }
      return true;
    }
  }

  private final ByteOrderMark bom;

  public BOMInputStream(InputStream in) throws IOException
  {
    super(in, 4);
    int[] head = new int[4];
    byte[] raw = new byte[4];
    int count = 0;
    int b;
    while (count < 4 && (b = super.read()) >= 0) {
      head[count] = b;
      raw[count] = (byte) b;
      count++;
    }
    unread(raw, 0, count);
    ByteOrderMark found = ByteOrderMark.NONE;
    // UTF-32LE is tested before UTF-16LE, whose mark it starts with.
    for (ByteOrderMark mark : ByteOrderMark.values()) {
      if (mark.matches(head, count)) {
        found = mark;
        break;
      }
    }
    this.bom = found;
  }

  /** The byte order mark the text starts with, or NONE. */
  public ByteOrderMark getBOM()
  {
    return bom;
  }

  /** Reads past the byte order mark. */
  public void skipBOM() throws IOException
  {
    for (int i = 0; i < bom.length(); i++) {
      read();
    }
  }
}
