package valritor.util;

/**
 * Decoding of the encoded system and edition keys of the viewer's parameters. This build has no
 * key decoding: both methods throw, and the callers take their failure path.
 */
public final class KeyDecoder
{
  private KeyDecoder()
  {
  }

  public static int decodeSystem(int key)
  {
    throw new UnsupportedOperationException("no key decoding in this build");
  }

  public static int decodeEdition(int key)
  {
    throw new UnsupportedOperationException("no key decoding in this build");
  }
}
