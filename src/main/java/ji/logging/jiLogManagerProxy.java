package ji.logging;

import valritor.logging.jiLogManager;
import valritor.logging.jiLoggingLogger;

/**
 * Forwards log calls either to a delegate logger or to jiLogManager under the tag. Nothing is
 * logged unless isTraceEnabled() allows it.
 */
public class jiLogManagerProxy implements jiLogger, jiLoggingLogger
{

  // logging target and trace level filter
  private String tag;
  private int[] traceLevels;
  private jiLogger delegate;

  /**
   * Constructor for a proxy that logs with the given tag.
   *
   * @param aTag the tag to log with
   */
  public jiLogManagerProxy(String aTag)
  {
    this.tag = aTag;
  }

  /**
   * Constructor for a proxy that logs with the given tag when any of the trace levels is on.
   *
   * @param aTag the tag to log with
   * @param aTraceLevels the trace levels that enable logging
   */
  public jiLogManagerProxy(String aTag, int... aTraceLevels)
  {
    this(aTag);
    this.traceLevels = aTraceLevels;
  }

  public jiLogManagerProxy(jiLogger theDelegate, int... aTraceLevels)
  {
    // This constructor leaves the tag null. That is only harmless because every log call goes to
    // the delegate while one is set.
    this((String) null, (aTraceLevels!=null && aTraceLevels.length==0) ? null : aTraceLevels);
    this.delegate = theDelegate;
  }

  /**
   * Method called to log a text message and exception
   *
   * @param aMessage       the text message to log
   * @param anExcep the exception to log
   */
  @Override
  public void log(String aMessage, Throwable anExcep)
  {
    if (isTraceEnabled())
    {
      if (delegate!=null)
      {
        delegate.log(aMessage, anExcep);
      }
      else
      {
        // A null message is skipped, so only the exception reaches the manager.
        if (aMessage!=null)
        {
          jiLogManager.logText(tag, aMessage);
        }
        jiLogManager.handleException(tag, anExcep);
      }
    }
  }  /* log() */

  /**
   * Method called to log a text message
   *
   * @param aMessage the text message to log
   */
  @Override
  public void log(String aMessage)
  {
    if (isTraceEnabled())
    {
      if (delegate!=null)
      {
        delegate.log(aMessage);
        return;
      }
      jiLogManager.logText(tag, aMessage);
    }
  }  /* log() */

  /**
   * Is logging enabled
   *
   * @return boolean true if logging is on
   */
  private boolean isTraceEnabled()
  {
    // With no trace levels given, logging is always on. An empty array turns it always off,
    // because the loop finds nothing.
    if (traceLevels==null)
    {
      return true;
    }
    for (int i=0; i<traceLevels.length; i++)
    {
      if (jiLogManager.isTrace(traceLevels[i]))
      {
        return true;
      }
    }
    return false;
  }  /* isTraceEnabled() */

}  /* class jiLogManagerProxy */
