package valritor.logging;

/**
 * A logger that takes text messages, with or without an exception.
 */
public interface jiLoggingLogger
{
  void log(String message);

  void log(String message, Throwable t);
}
