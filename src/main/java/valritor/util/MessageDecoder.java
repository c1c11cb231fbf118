package valritor.util;

import java.io.IOException;

/**
 * The decoder of the encoded message catalogues (&lt;language&gt;.v1) a server sends. The encoded
 * format is not available in this build, so this class only refuses: decode always throws, and
 * the callers take their failure path.
 */
public final class MessageDecoder
{
  private MessageDecoder()
  {
  }

  /**
   * Refuses to decode.
   *
   * @throws IOException always: the encoded catalogue format is not available in this build
   */
  public static byte[] decode(byte[] data, String url, Object info, String name) throws IOException
  {
    throw new IOException("The encoded message catalogue format is not available in this build");
  }
}
