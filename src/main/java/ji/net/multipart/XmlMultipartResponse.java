package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;

/**
 * Collects field data and writes it as an XML response
 */
public class XmlMultipartResponse extends MultipartPageResponse {

  private ji.server.util.AttributeMap attributes;

  /**
   * Constructor
   * 
   * @param name used by events for logging identification
   * @param logger a logging facility instance
   * @param response an HTTP servlet response instance
   */
  public XmlMultipartResponse(String name, jiLogger logger, HttpServletResponse response) {
    // No part factory is needed because fields are only kept as attributes.
    super(name, (PartFactory)null, logger, response);
    attributes = new ji.server.util.AttributeMap();
  }

  /*
   * (non-Javadoc)
   * 
   * @see ji.net.multipart.MultipartBuilder#setContentType()
   */
  protected void setContentType() {
    // This runs from the base constructor before attributes is assigned, and generates no
    // boundary, since the output is XML.
    requestHeaders.setHeader("Content-Type", "text/xml");
  }

  /*
   * (non-Javadoc)
   * 
   * @see ji.net.multipart.MultipartBuilder#addFieldPart(java.lang.String, java.lang.String, java.lang.String, int, int, java.lang.String)
   */
  protected void addFieldPart(String fieldName, String value, String dataName, int transCode, int transCodeValue, String labelText)
    throws IOException {
    // Only name and value are kept; codes and labels are dropped.
    attributes.put(fieldName, value);
  }

  /*
   * (non-Javadoc)
   * 
   * @see ji.net.multipart.MultipartBuilder#writeParts(java.io.OutputStream)
   */
  public void writeParts(OutputStream stream) throws IOException {
    // Example: field "a" with value "x<y" is written as <data name="a" value="x&lt;y" />.
    java.util.Iterator it = attributes.keyIterator();
    PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
    out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    out.println("<response>");
    String key = null;
    while (it.hasNext()) {
      key = (String)it.next();
      out.print("<data name=\"");
      out.print(escape(key));
      out.print("\" value=\"");
      out.print(escape(attributes.get(key)));
      out.println("\" />");
    }
    out.println("</response>");
    out.flush();
    // Closing the writer also closes the underlying stream.
    out.close();
  }

  // Escapes text for use inside an XML attribute value
  private static String escape(Object value) {
    // "&" is replaced first so the entities produced by later replacements are not escaped again.
    // A null value is written as "null".
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
