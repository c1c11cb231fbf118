package ji.wang;

/**
 * Writes little-endian values into byte arrays, growing the array when the value does not fit.
 */
final class ByteWriter
{
  private ByteWriter()
  {
  }

  /**
   * Writes the 4-byte little-endian int at offset and returns the array written to: the given one,
   * or a longer copy of it when it ends before offset + 4.
   */
  static byte[] putInt(byte[] data, int offset, int value)
  {
    byte[] ret = data;
    if (ret == null) {
      ret = new byte[offset + 4];
    } else if (ret.length < offset + 4) {
      byte[] grown = new byte[offset + 4];
      System.arraycopy(ret, 0, grown, 0, ret.length);
      ret = grown;
    }
    ret[offset] = (byte) value;
    ret[offset + 1] = (byte) (value >> 8);
    ret[offset + 2] = (byte) (value >> 16);
    ret[offset + 3] = (byte) (value >> 24);
    return ret;
  }
}
