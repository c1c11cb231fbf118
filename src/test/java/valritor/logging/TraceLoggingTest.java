package valritor.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.document.Document2;
import ji.logging.jiLogManagerProxy;

/**
 * Trace switches and log output as the trace parameters set them; with a log handler
 * (logHandler), each log line is posted to it as well.
 */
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
  void theLogHandlerIsPostedEachLine() throws Exception
  {
    final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/log", x -> {
      posted.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    server.start();
    try {
      jiLogManager.setLogWriter("T", writer(true));
      new Document2("T", null).setLogHandler(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/log"));
      jiLogManager.logText("T", "a line for the handler");
      long end = System.currentTimeMillis() + 10000;
      while (!posted.contains("log=T%3E+a+line+for+the+handler") && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      assertTrue(posted.contains("log=T%3E+a+line+for+the+handler"), posted.toString());
      assertTrue(lines.contains("T> a line for the handler"), "the writer it replaced no longer has the line");
    } finally {
      server.stop(0);
    }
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
