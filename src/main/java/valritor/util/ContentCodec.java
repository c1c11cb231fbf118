package valritor.util;

/**
 * The decoder of the program's encoded resources (the .v1 files, such as the shutdown handler
 * script). The encoded format is not available in this build, so this class only refuses: decode
 * always throws CodecException, and the callers take their failure path.
 */
public final class ContentCodec
{
  private ContentCodec()
  {
  }

  /**
   * Refuses to decode.
   *
   * @throws CodecException always: the encoded resource format is not available in this build
   */
  public static byte[] decode(byte[] data, String kind, FileInfo info, String name) throws CodecException
  {
    throw new CodecException("The encoded resource format is not available in this build");
  }
}
