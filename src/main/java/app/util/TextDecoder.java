package app.util;

import java.io.IOException;

/**
 * The decoder of the encoded feedback lines a server sends in a text/v1 response. The encoded
 * format is not available in this build, so this class only refuses: decode always throws, and
 * the readers take their failure path.
 */
public final class TextDecoder
{
  private TextDecoder()
  {
  }

  /**
   * Refuses to decode.
   *
   * @throws IOException always: the encoded feedback format is not available in this build
   */
  public static String decode(String line) throws IOException
  {
    throw new IOException("The encoded feedback format is not available in this build");
  }
}
