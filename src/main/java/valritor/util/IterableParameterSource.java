package valritor.util;

import java.util.Iterator;

import valritor.logging.jiTraceParameterProvider;

/**
 * A parameter source that can also list the names of the parameters it holds.
 */
public interface IterableParameterSource extends jiTraceParameterProvider
{
  /** The names of the parameters this source holds. */
  Iterator<String> values();
}
