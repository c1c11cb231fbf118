package valritor.logging;

/**
 * A source of named parameters (applet parameters, properties) from which the trace switches are
 * read.
 */
public interface jiTraceParameterProvider
{
  /** The value of the named parameter, or def when it is not set. */
  String getParameterWithDefault(String name, String def);
}
