package valritor.util;

/**
 * Tests of flag values.
 */
public final class FlagUtil
{
  private FlagUtil()
  {
  }

  /** Whether a flag value is set (non-zero) where flags apply at all. */
  public static boolean test(boolean applies, int value)
  {
    return applies && value != 0;
  }
}
