// Stand-in for the browser's JavaScript bridge (LiveConnect); see JSObject.java.
package netscape.javascript;

/**
 * Stands in for netscape.javascript.JSException: a failure of a call between the applet and the
 * page's script, thrown to the side that made the call.
 */
public class JSException extends RuntimeException
{
  public JSException(String message)
  {
    super(message);
  }
}
