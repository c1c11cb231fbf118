package valritor.logging;

/**
 * A destination for log output, registered with jiLogManager.setLogWriter under a log name.
 */
public interface jiLogWriter
{
  /** True when the writer adds its own formatting, so the manager passes only "logName> message". */
  boolean createFormattedMessage();

  void logText(String text);

  void logStackTrace(Throwable t);
}
