package valritor.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ji.logging.jiLogManagerProxy;

/** J16: trace switches and log output as the trace parameters set them. */
class TraceLoggingTest
{
  private final List<String> lines = new ArrayList<String>();

  /** A writer that keeps what it is given. */
  private jiLogWriter writer(final boolean ownFormat)
  {
    return new jiLogWriter()
    {
      public boolean createFormattedMessage() { return ownFormat; }
      public void logText(String text) { lines.add(text); }
      public void logStackTrace(Throwable t) { lines.add("stack:" + t.getMessage()); }
    };
  }

  private static jiTraceParameterProvider params(final String... nameValues)
  {
    final Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < nameValues.length; i += 2)
    {
      map.put(nameValues[i], nameValues[i + 1]);
    }
    return (name, def) -> map.getOrDefault(name, def);
  }

  @AfterEach
  void reset()
  {
    jiLogManager.clearAllTrace();
    jiLogManager.removeLogWriter("T");
  }

  @Test
  void appletParametersSwitchTracesAndListThem()
  {
    final List<String> logged = new ArrayList<String>();
    jiLoggingLogger logger = new jiLoggingLogger()
    {
      public void log(String message) { logged.add(message); }
      public void log(String message, Throwable t) { logged.add(message); }
    };
    jiLogManager.initTrace(params("trace", "true", "traceNet", "TRUE", "traceFilter", "yes",
        "annotationTrace", "true"), logger);

    assertTrue(jiLogManager.isTrace(jiLogManager.TRACE));
    assertTrue(jiLogManager.isTraceNet());
    assertFalse(jiLogManager.isTrace(jiLogManager.TRACE_FILTER), "a value other than true/false reads as false");
    assertTrue(jiLogManager.isTrace(jiLogManager.TRACE_ANNOT), "the alias annotationTrace sets traceAnnotation");
    assertEquals("Trace Values:", logged.get(0));
    assertTrue(logged.contains("    traceNet = true; "));
  }

  @Test
  void noTraceParameterLeavesEverythingOffAndSilent()
  {
    final List<String> logged = new ArrayList<String>();
    jiLogManager.initTrace(params("traceNet", "false"), new jiLoggingLogger()
    {
      public void log(String message) { logged.add(message); }
      public void log(String message, Throwable t) { logged.add(message); }
    });
    assertFalse(jiLogManager.hasAnyTraceParametersSet());
    assertTrue(logged.isEmpty());
  }

  @Test
  void aTraceAlreadyOnIsNotTurnedOffByParameters()
  {
    jiLogManager.setTrace(jiLogManager.TRACE_PRINT, true);
    jiLogManager.initTrace("T", params("tracePrint", "false"));
    assertTrue(jiLogManager.isTrace(jiLogManager.TRACE_PRINT));
  }

  @Test
  void propertiesAreMatchedWithoutCase()
  {
    Properties p = new Properties();
    p.setProperty("TRACEKEYS", "true");
    jiLoggingPropertyInitialisation.initTrace(p, null);
    assertTrue(jiLogManager.isTrace(jiLogManager.TRACE_KEYS));
  }

  @Test
  void writerGetsFormattedOrPlainLines()
  {
    jiLogManager.setLogWriter("T", writer(false));
    jiLogManager.logText("T", "hello", jiLogManager.PRIORITY_NONE);
    assertTrue(lines.get(0).matches("T> \\S+ .* \\(\\d{9}/\\d{9}\\): hello"), lines.get(0));

    jiLogManager.setLogWriter("T", writer(true));
    jiLogManager.logText("T", "again");
    assertEquals("T> again", lines.get(1));

    jiLogManager.logTraceText("T", "hidden");
    assertEquals(2, lines.size(), "trace text is dropped while trace is off");
    jiLogManager.setTrace(jiLogManager.TRACE, true);
    jiLogManager.logTraceText("T", "shown");
    assertEquals("T> shown", lines.get(2));
  }

  @Test
  void proxyLogsOnlyWhileOneOfItsTracesIsOn()
  {
    jiLogManager.setLogWriter("T", writer(true));
    jiLogManagerProxy proxy = new jiLogManagerProxy("T", jiLogManager.TRACE_PRINT);
    proxy.log("off");
    assertTrue(lines.isEmpty());
    jiLogManager.setTrace(jiLogManager.TRACE_PRINT, true);
    proxy.log("on");
    assertEquals("T> on", lines.get(0));
  }
}
