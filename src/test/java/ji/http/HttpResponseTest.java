package ji.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * HttpResponse: the headers of a response, set and added by hand or read from a connection to a
 * server on 127.0.0.1, with the status parsed from its status line.
 */
class HttpResponseTest
{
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
}
