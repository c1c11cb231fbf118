/*
 * Wraps a checked exception in a RuntimeException whose message, string form and printed trace all
 * come from the wrapped exception, with a fixed prefix added to the string and trace output.
 */
package app.util;

import java.io.PrintStream;
import java.io.PrintWriter;

// fillInStackTrace does nothing; the wrapped exception carries the trace.
public class WrappedRuntimeException extends RuntimeException {

  private final String prefix = "WrappedException: ";
  /**
   * This field is separate from Throwable's own cause, which the no-argument super constructor
   * leaves unset, and a null e makes getMessage throw.
   */
  private final Exception cause;

  public WrappedRuntimeException(final Exception e) {
    cause = e;
  }

  public String getMessage(){
    return cause.getMessage();
  }

  public String getLocalizedMessage(){
    return cause.getLocalizedMessage();
  }

  public String toString(){
    return prefix + cause;
  }

  public void printStackTrace(){
    printStackTrace(System.err);
  }

  public void printStackTrace(final PrintStream aStream){
    // Locking the stream keeps the prefix and the wrapped trace together when other threads print
    // to it.
    synchronized(aStream){
      aStream.print(prefix);
      cause.printStackTrace(aStream);
    }
  }

  public void printStackTrace(final PrintWriter aWriter) {
    synchronized(aWriter){
      aWriter.print(prefix);
      cause.printStackTrace(aWriter);
    }
  }

  public Throwable fillInStackTrace() {
    return this;
  }

}
