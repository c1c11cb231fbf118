/*
 * Checks that viewer events reach the HTTP address named by the serverEventHandler parameter, each
 * exactly once. An embedded HTTP server records the raw query of every request it receives in a
 * queue. The applet runs in a real frame with a hand-built stub and context, and its log goes to a
 * writer that collects the lines. The test waits until the log shows the licence-check stage of
 * start-up. It then pushes two events through javaScriptUpdate and expects the page event and then
 * the zoom event, in that order, as the next two requests.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ji.v1event.EventMessage;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/** Each viewer event reaches the server event handler the serverEventHandler parameter names, once. */
class ServerEventHandlerTest
{
  @Test
  void viewerEventIsSentToTheServerEventHandler() throws Exception
  {
    // Holds up to 10 queries; with one request per event, two events fit well within it.
    final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
    // Port 0 lets the system pick a free port on the loopback address, which is then read back to
    // build the handler URL.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/events", exchange -> {
      // String.valueOf turns a request without a query into the text "null", because the queue
      // rejects null elements.
      received.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
      byte[] ok = "ok".getBytes("UTF-8");
      // The fixed length of 2 matches the "ok" body written below.
      exchange.sendResponseHeaders(200, ok.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(ok);
      }
    });
    server.start();
    final Map<String, String> params = new HashMap<String, String>();
    // The handler URL ends in "?", and the assertions look for description=... in the raw query
    // each request brings.
    params.put("serverEventHandler", "http://127.0.0.1:" + server.getAddress().getPort() + "/events?");
    params.put("mayscript", "true");
    params.put("trace", "true");
    final jiApplet applet = new jiApplet();
    // The writer is registered under this applet's instance id, so it catches this applet's log,
    // and it is removed under the same name in the finally block.
    final String logName = applet.getjiApplet().getInstanceId();
    // Synchronized because log text may arrive from viewer threads while the polling loop reads
    // the list through String.valueOf.
    final List<String> lines = Collections.synchronizedList(new java.util.ArrayList<String>());
    jiLogManager.setLogWriter(logName, new jiLogWriter()
    {
      public boolean createFormattedMessage() { return true; }
      public void logText(String text) { lines.add(text); }
      public void logStackTrace(Throwable t) { lines.add("stack:" + t); }
    });
    final URL base = new File(".").getCanonicalFile().toURI().toURL();
    // The context answers getApplets with just this applet and returns null for every other
    // method.
    final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletContext.class}, (proxy, method, args) ->
            method.getName().equals("getApplets")
                ? Collections.enumeration(Collections.<Applet>singletonList(applet)) : null);
    // getParameter reads the params map, so any name not put there reads as null.
    applet.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return context; }
      public void appletResize(int width, int height) { }
    });
    // The applet is shown in a real frame of 640x480, so this test needs a display.
    Frame frame = new Frame("jiApplet");
    frame.add(applet);
    frame.setSize(640, 480);
    frame.setVisible(true);
    try {
      applet.init();
      applet.start();
      // Polls every 200 ms for up to 60 s; if the marker never shows, the loop just ends, and the
      // assertNotNull below then fails with the collected log.
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end && !String.valueOf(lines).contains("jiStartInit license")) {
        Thread.sleep(200);
      }
      // What the document calls for each event once it is open (behind the licence check).
      applet.getjiApplet().javaScriptUpdate(new EventMessage(5, "page changed", "doc", null, 2, 0, 0, null));
      applet.getjiApplet().javaScriptUpdate(new EventMessage(6, "zoom changed", "doc", null, 2, 0, 0, null));
      // poll returns null after 30 s without a request, and assertNotNull then reports the log
      // lines.
      String query = received.poll(30, TimeUnit.SECONDS);
      assertNotNull(query, "no event reached the server event handler: " + lines);
      assertTrue(query.contains("description=page"), query);
      // each event is sent once: the next request is the next event
      String next = received.poll(30, TimeUnit.SECONDS);
      // String.valueOf keeps a missing second request from throwing; it fails the assertion with
      // "null" instead.
      assertTrue(String.valueOf(next).contains("description=zoom"), next);
    } finally {
      // stop runs on a separate thread and fails the test if it takes longer than 30 s, rather
      // than blocking the cleanup steps that follow.
      assertTimeoutPreemptively(Duration.ofSeconds(30), applet::stop, "stop hangs");
      applet.destroy();
      frame.dispose();
      server.stop(0);
      jiLogManager.removeLogWriter(logName);
    }
  }
}
