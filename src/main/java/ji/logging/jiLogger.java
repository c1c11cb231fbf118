package ji.logging;

import valritor.logging.jiLoggingLogger;

/**
 * The logger the viewer's components are handed; it takes the same calls as jiLoggingLogger.
 */
public interface jiLogger extends jiLoggingLogger
{
}
