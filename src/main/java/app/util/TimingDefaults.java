package app.util;

/**
 * Default timings of mouse tracking.
 */
public final class TimingDefaults
{
  /** The shortest time between two dispatched mouse moves, in milliseconds. */
  public static final long minIntervalMs = 50;

  /** How long the hover task sleeps between checks, in milliseconds. */
  public static final int sleepMs = 100;

  private TimingDefaults()
  {
  }
}
