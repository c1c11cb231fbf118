package valritor.net;

import java.io.IOException;

/**
 * Thrown when a server response redirects to the logged-out page; the connection is not retried.
 */
public class LoggedOutException extends IOException
{
  public LoggedOutException(String message)
  {
    super(message);
  }
}
