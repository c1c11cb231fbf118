package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import ji.http.HttpMessage;

/**
 * The headers of a multipart part.
 */
public interface Headers {
  /**
   * Load a bunch of headers at once
   * 
   * @param headers all the headers that are to be included
   */
  public void setAll(HttpMessage headers);

  /**
   * @return an Iterator over the headers contained in <code>this</code> object
   */
  public Iterator iterator();

  /**
   * Add a new header
   * 
   * @param contentElement the header to include in <code>this</code>
   *          object
   * @return a header instance
   */
  public Header add(Header contentElement);

  /**
   * @param name name of header to retrieve
   * @return a header instance
   */
  public Header get(String name);

  /**
   * @param name a header name
   * @return True if such a header is contained in <code>this</code>
   */
  public boolean contains(String name);

  /**
   * @param name of an header
   * @param value value to verify for the header
   * @return True if a header of that name has that value
   */
  public boolean hasValue(String name, String value);

  /**
   * @param name name of a header contained in <code>this</code> collection.
   * @param param name of a parameter
   * @return the header parameter value
   */
  public String getParam(String name, String param);

  /**
   * @param name name of a header contained in <code>this</code> collection
   * @param param name of a parameter
   * @return the parameter value as a long
   * @exception MultipartFormatException if the value cannot be parsed
   */
  public long getLongParam(String name, String param) throws MultipartFormatException;

  /**
   * Write the internal contents to the provided stream
   * 
   * @param out the output stream to write to
   * @throws IOException
   */
  public void writeTo(OutputStream out) throws IOException;

  /**
   * @return True if no headers are defined
   */
  public boolean isEmpty();

  /**
   * @param name the name of a header to retrieve
   * @return the value of the header
   */
  public String getValue(String name);

  /**
   * @return True if the headers indicate a chunked data body stream.
   */
  public boolean isChunked();
}
