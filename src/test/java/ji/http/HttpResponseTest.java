/*
 * Tests HttpResponse headers. Setting a header twice keeps the later value, and dates are
 * formatted with formatDate. A response is also read from a connection to a loopback server
 * answering 404. A status line is given under an empty header name. Content-Type and
 * Content-Disposition parameters are parsed in quoted, unquoted and encoded forms. The server
 * field is shared only between the network test and the cleanup after each test.
 */
package ji.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * HttpResponse: the headers of a response, set and added by hand or read from a connection to a
 * server on 127.0.0.1, with the status parsed from its status line.
 */
class HttpResponseTest
{
  private HttpServer server;

  @AfterEach
  void stopServer()
  {
    // Only the 404 test starts a server, so for the other tests the field is still null here.
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  void setReplacesAnEarlierValue()
  {
    HttpResponse response = new HttpResponse();
    response.setHeader("Content-Type", "text/plain");
    response.setHeader("Content-Type", "text/xml");
    assertEquals("text/xml", response.getContentType());

    response.setDateHeader("Last-Modified", new Date(0L));
    response.setDateHeader("Last-Modified", new Date(86400000L));
    assertEquals(HttpResponse.formatDate(new Date(86400000L)), response.getHeader("Last-Modified"));
  }

  @Test
  void freshResponseOfNotFoundIsAnError() throws IOException
  {
    // Port 0 lets the system pick a free port, which is read back from getAddress() to build the
    // URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // In HttpServer a length of -1 means the response has no body.
      ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    server.start();
    URLConnection connection = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/missing").openConnection();

    // The connection is not opened explicitly; URLConnection connects when its headers are first
    // read.
    assertTrue(new HttpResponse(connection).isError());
  }

  @Test
  void statusLineWithTheCodeFirstIsRead()
  {
    HttpResponse response = new HttpResponse();
    // A header with an empty name carries the status line. This one has no HTTP version, only the
    // code first, and must still parse as 200.
    response.addHeader("", "200 OK");
    assertTrue(response.isOk());
  }

  @Test
  void quotedParameterWithoutItsClosingQuoteHasNoValue()
  {
    HttpResponse response = new HttpResponse();
    response.setHeader("Content-Disposition", "attachment; filename=\"a.txt");
    assertNull(response.getParameter("Content-Disposition", "filename"));
  }

  @Test
  void unquotedParameterEndsAtTheNextSemicolon()
  {
    HttpResponse response = new HttpResponse();
    response.setHeader("Content-Type", "text/plain; charset=UTF-8; format=flowed");
    assertEquals("UTF-8", response.getParameter("Content-Type", "charset"));
  }

  @Test
  void unquotedParameterMayHoldAnEqualsSign()
  {
    HttpResponse response = new HttpResponse();
    // Only the first '=' splits name from value, so the boundary keeps its own '=' signs.
    response.setHeader("Content-Type", "multipart/mixed; boundary=----=_Part_1");
    assertEquals("----=_Part_1", response.getParameter("Content-Type", "boundary"));
  }

  @Test
  void encodedParameterWithAnEmptyValueIsEmpty()
  {
    HttpResponse response = new HttpResponse();
    // The encoded form charset''value with nothing after the quotes yields an empty string, not
    // null.
    response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''");
    assertEquals("", response.getParameter("Content-Disposition", "filename"));
  }
}
