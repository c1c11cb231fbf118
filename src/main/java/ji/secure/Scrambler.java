package ji.secure;

/**
 * Scrambles the bytes of the viewer's own temporary document buffers so that they are not kept
 * in plain form on disc. Each byte is XORed with a fixed mask, so scrambling is its own inverse:
 * the same call scrambles and unscrambles, whatever the position of the byte.
 */
public final class Scrambler
{
  private static final int MASK = 0xA5;

  private Scrambler()
  {
  }

  /**
   * Scrambles one byte given as 0..255 and returns it as 0..255.
   */
  public static int scrambleByte(int value)
  {
    return (value ^ MASK) & 0xFF;
  }

  /**
   * Scrambles length bytes of buffer from offset, in place.
   */
  public static void scramble(byte[] buffer, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
    {
      buffer[i] = (byte) (buffer[i] ^ MASK);
    }
  }

  /**
   * Returns a scrambled copy of length bytes of buffer from offset; buffer is not changed.
   */
  public static byte[] scrambledCopy(byte[] buffer, int offset, int length)
  {
    byte[] result = new byte[length];
    System.arraycopy(buffer, offset, result, 0, length);
    scramble(result, 0, length);
    return result;
  }
}
