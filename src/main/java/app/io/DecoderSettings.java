package app.io;

/**
 * Decoder settings kept for one document: the decoder's priority and whether its results may be
 * converted to tiled output. Each starts unset, and an unset value answers the caller's default.
 */
public class DecoderSettings
{
  private Integer priority = null;
  private Boolean tiledOutputAllowed = null;

  public synchronized int getDecoderPriority(int defaultValue)
  {
    return (priority != null) ? priority.intValue() : defaultValue;
  }

  public synchronized void setDecoderPriority(int value)
  {
    priority = Integer.valueOf(value);
  }

  public synchronized boolean isTiledOutputAllowed(boolean defaultValue)
  {
    return (tiledOutputAllowed != null) ? tiledOutputAllowed.booleanValue() : defaultValue;
  }

  public synchronized void setTiledOutputAllowed(boolean value)
  {
    tiledOutputAllowed = Boolean.valueOf(value);
  }
}
