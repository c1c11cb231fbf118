/*
 * Drives HttpCommandProcessor with command 174 events against an HttpServer on a system-chosen
 * port, whose /app/ context logs each request's raw path and query and answers 404 for down.jsp
 * and 200 for anything else. Setup builds the applet with a stub whose code base and document base
 * both point at /app/. Each test queues events through execute, then polls until the expected
 * number of requests has arrived. The logged request strings show the order and URL form of what
 * was sent, and the logged failure times show how far apart the retries are.
 */
package app.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.document.Command;
import ji.v1event.EventMessage;
import viewer.applet.HttpCommandProcessor;
import viewer.applet.ViewONE_AppletImpl;

/**
 * Viewer events sent to the page's server event handler (command 174 of the applet's command
 * queue, HttpCommandProcessor starting ServerEventSender) on a server on 127.0.0.1: in order, as
 * GET requests relative to the code base; a handler that fails is tried four times, two seconds
 * apart, and the event is then dropped. Opens an applet: run under xvfb-run.
 */
@SuppressWarnings("removal")
class ServerEventSenderTest
{
  private HttpServer server;
  private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Arrival times of the requests to down.jsp only, used to measure the pause between retries.
   */
  private final List<Long> failedTimes = Collections.synchronizedList(new ArrayList<Long>());
  private ViewONE_AppletImpl applet;

  @BeforeEach
  void start() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/app/", ex -> {
      // The raw path and query keep the percent encoding as sent, so the assertions see %20 where
      // the description has a space.
      String uri = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
      received.add(uri);
      if (uri.startsWith("/app/down.jsp")) {
        failedTimes.add(System.currentTimeMillis());
        ex.sendResponseHeaders(404, -1);
      } else {
        byte[] ok = "ok".getBytes("UTF-8");
        ex.sendResponseHeaders(200, ok.length);
        ex.getResponseBody().write(ok);
      }
      ex.close();
    });
    server.start();
    final URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
    applet = new ViewONE_AppletImpl();
    // The stub answers only the base URLs; getParameter and getAppletContext return null, so the
    // applet runs with no page parameters and no context.
    applet.setStub(new AppletStub()
    {
      public boolean isActive()
      {
        return true;
      }

      public URL getDocumentBase()
      {
        return base;
      }

      public URL getCodeBase()
      {
        return base;
      }

      public String getParameter(String name)
      {
        return null;
      }

      public AppletContext getAppletContext()
      {
        return null;
      }

      public void appletResize(int width, int height)
      {
      }
    });
  }

  @AfterEach
  void stop()
  {
    server.stop(0);
  }

  private static Command event(int type, String description, String handler)
  {
    // The handler string ends with ?, and the sender appends id and description to it: type 3 with
    // "page loaded" arrives as /app/events.jsp?id=3&description=page%20loaded under the code base.
    return new Command(174, new EventMessage(type, description, null, null, 0, 0, 0, null), handler);
  }

  private void await(int requests, long millis) throws InterruptedException
  {
    // Returns on reaching the count or the deadline without failing; the assertions that follow
    // report any shortfall together with the received list.
    for (long end = System.currentTimeMillis() + millis; received.size() < requests
        && System.currentTimeMillis() < end;) {
      Thread.sleep(50);
    }
  }

  @Test
  void sendsEventsInOrder() throws Exception
  {
    HttpCommandProcessor processor = new HttpCommandProcessor(applet, applet.getInstanceId());

    processor.execute(event(3, "page loaded", "events.jsp?"));
    processor.execute(event(5, "page changed", "events.jsp?"));
    await(2, 5000);

    assertEquals(2, received.size(), received.toString());
    assertEquals("/app/events.jsp?id=3&description=page%20loaded", received.get(0));
    assertEquals("/app/events.jsp?id=5&description=page%20changed", received.get(1));
  }

  @Test
  void retriesFailingHandlerFourTimesThenDrops() throws Exception
  {
    HttpCommandProcessor processor = new HttpCommandProcessor(applet, applet.getInstanceId());

    processor.execute(event(7, "annotation saved", "down.jsp?"));
    processor.execute(event(8, "after", "down.jsp?"));
    // Two events of four tries each make 8 requests; with three pauses of 2 s per event, the last
    // request comes after about 12 s, within the 20 s wait.
    await(8, 20000);

    // each event gets its four tries, the second too after the first was dropped
    assertEquals(8, received.size(), received.toString());
    for (int i = 0; i < 4; i++) {
      assertEquals("/app/down.jsp?id=7&description=annotation%20saved", received.get(i));
      assertEquals("/app/down.jsp?id=8&description=after", received.get(4 + i));
    }
    for (int i = 1; i < 4; i++) {
      // Only the first event's four failure times are compared, and each gap must be 2000 ms give
      // or take 500.
      long pause = failedTimes.get(i) - failedTimes.get(i - 1);
      assertEquals(2000, pause, 500, "pause before try " + (i + 1));
    }
  }
}
