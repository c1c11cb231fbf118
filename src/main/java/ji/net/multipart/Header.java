package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The value and its parameters are kept apart: setParam adds to the raw value, while getValue
 * stays without parameters. MultipartBuilder uses this to add name and filename.
 */
public interface Header {
  /**
   * Set a parameter
   * 
   * @param name parameter name
   * @param value parmaeter value
   */
  public void setParam(String name, String value);

  /**
   * @return the validity
   */
  public boolean isValid();

  /**
   * @return the name
   */
  public String getName();

  /**
   * @return the value without parameter suffixes.
   */
  public String getValue();

  /**
   * @return the raw value of the header, with any parameters suffixed
   */
  public String getRawValue();

  /**
   * @param name a name of a parameter belonging to the header
   * @return True if there is such a parameter defined
   */
  public boolean hasParam(String name);

  /**
   * @param name the name of a parameter contained in <code>this</code>
   *          header value
   * @return the parameter value
   */
  public String getParam(String name);

  /**
   * @param out an output stream into which <code>this</code> header is
   *          written
   * @throws IOException
   */
  public void writeTo(OutputStream out) throws IOException;
}
