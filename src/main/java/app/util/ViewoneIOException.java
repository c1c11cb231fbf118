package app.util;

/**
 *  A problem occurred reading or writing data.
 *
 */
public class ViewoneIOException extends java.io.IOException {
  /**
   * The type text becomes the exception message.
   */
  public ViewoneIOException(String type) {
    super(type);
  }

}
