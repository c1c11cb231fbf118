package app.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The feedback-line protocol of the server requests (burn, search): ServerConnection posts the
 * request and reads the reply's Status, data and Completion lines, as AnnotationBurner and
 * PageSearchTask use it, against a server on 127.0.0.1.
 */
class ServerConnectionTest
{
  private HttpServer server;
  /**
   * Reply bodies by request path; each line is a colon-separated record starting with 0, and the
   * tests expect the outcome to follow the result word of the Completion line (OK, FAILED or
   * CANCELLED).
   */
  private final Map<String, String> replies = new HashMap<String, String>();
  /**
   * Synchronized because the server's handler adds to it on the server's own threads while the
   * test thread reads it.
   */
  private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

  @BeforeEach
  void startServer() throws IOException
  {
    replies.put("/ok", "0:Status:50:Burning page 1\n0:data:docId:D-17\n0:Completion:OK:Done\n");
    replies.put("/emptyValue", "0:data:comment:\n0:data:docId:D-17\n0:Completion:OK:Done\n");
    replies.put("/failed", "0:Status:10:Burning page 1\n0:Completion:FAILED:Disk full\n");
    replies.put("/cancelled", "0:Completion:CANCELLED:Stopped by user\n0:Completion:OK:not read\n");
    // Port 0 lets the system pick a free port; the request URLs read it back through getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // The body is read before the path is looked at, so the posted XML is recorded for every
      // path, /locked included.
      bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
      String path = ex.getRequestURI().getPath();
      if ("/locked".equals(path)) {
        ex.getResponseHeaders().add("X-Error", DataSourceLoader.encode("Document locked by bob & co"));
        // Length -1 sends no body, so the error arrives only in the header while the status is
        // still 200.
        ex.sendResponseHeaders(200, -1);
        ex.close();
        return;
      }
      byte[] reply = replies.get(path).getBytes("UTF-8");
      ex.getResponseHeaders().add("Content-Type", "text/plain");
      ex.sendResponseHeaders(200, reply.length);
      ex.getResponseBody().write(reply);
      ex.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer()
  {
    server.stop(0);
  }

  private ServerConnection send(String path) throws Exception
  {
    ServerConnection connection = new ServerConnection(
        new URL("http://127.0.0.1:" + server.getAddress().getPort() + path), null, "feedback-test");
    // The result of sendToServer is not checked here; the tests look at isSuccess and the other
    // getters instead.
    connection.sendToServer(new ByteArrayInputStream("<annotations/>".getBytes("UTF-8")), null, false, "text/xml");
    return connection;
  }

  @Test
  void completesRequest() throws Exception
  {
    List<Integer> feedback = Collections.synchronizedList(new ArrayList<Integer>());
    ServerConnection connection = new ServerConnection(
        new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/ok"), null, "feedback-test");
    connection.addFeedbackListener(e -> feedback.add(e.getStatus()));

    assertTrue(connection.sendToServer(new ByteArrayInputStream("<annotations/>".getBytes("UTF-8")), null, false,
        "text/xml"));

    assertEquals(Collections.singletonList("<annotations/>"), bodies);
    assertTrue(connection.isSuccess());
    assertEquals(6, connection.getLastStatusCode());
    assertNull(connection.getLastError());
    assertEquals("D-17", connection.dataValues.get("docId"));
    assertEquals(Integer.valueOf(0), feedback.get(feedback.size() - 1));
  }

  /** A data line whose value is empty is passed over; the lines after it are still read. */
  @Test
  void completesRequestWithEmptyDataValue() throws Exception
  {
    ServerConnection connection = send("/emptyValue");

    assertTrue(connection.isSuccess());
    assertNull(connection.dataValues.get("comment"));
    assertEquals("D-17", connection.dataValues.get("docId"));
  }

  @Test
  void reportsFailedCancelledAndErrorHeader() throws Exception
  {
    ServerConnection failed = send("/failed");
    assertFalse(failed.isSuccess());
    // A FAILED completion gives code 7, and the last field of that line, Disk full, becomes the
    // error.
    assertEquals(7, failed.getLastStatusCode());
    assertEquals("Disk full", failed.getLastError());

    // reading stops at the cancelled line: the OK line after it does not count
    ServerConnection cancelled = send("/cancelled");
    assertFalse(cancelled.isSuccess());
    assertTrue(cancelled.isRequestCancelled());
    assertEquals(9, cancelled.getLastStatusCode());
    assertEquals("Stopped by user", cancelled.getLastError());

    ServerConnection locked = send("/locked");
    assertFalse(locked.isSuccess());
    // An X-Error header on its own also gives code 7; its value comes back decoded, so the
    // ampersand and spaces survive the header encoding.
    assertEquals(7, locked.getLastStatusCode());
    assertEquals("Document locked by bob & co", locked.getLastError());
  }
}
