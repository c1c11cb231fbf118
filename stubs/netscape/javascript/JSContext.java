// Stand-in for the browser's JavaScript bridge (LiveConnect); see JSObject.java.
package netscape.javascript;

/**
 * Stands in for netscape.javascript.JSContext: an applet context that hands the window of the page
 * holding the applet (what JSObject.getWindow gives).
 */
public interface JSContext
{
  /** The page's window, or null when it hands none. */
  JSObject getJSObject();
}
