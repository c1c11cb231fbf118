package ji.net.multipart;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import ji.http.HttpMessage;
import ji.http.HttpResponse;

/**
 * Helpers for the headers of a multipart request
 */
public class MultipartRequestHeaders extends MultipartHeaders {

  /**
   * Create a replica of the headers
   * 
   * @param request the HTTP request
   * @return an HTTP Header property map
   */
  public static HttpMessage copyHeaders(HttpServletRequest request) {
    // Builds a new message from the request headers rather than keeping a reference to the
    // request.
    HttpResponse message = new HttpResponse(null);
    for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
      String name = (String)e.nextElement();
      // Each value of a repeated header is passed separately, in request order.
      for (Enumeration f = request.getHeaders(name); f.hasMoreElements();) {
        message.addHeader(name, (String)f.nextElement());
      }
    }
    return message;
  }

}
