// Stand-in for the browser's JavaScript bridge (LiveConnect), which JDK 17's jdk.jsobject module no
// longer completes: it lacks getWindow(Applet). The build leaves that module out (--limit-modules)
// so that this package comes from here.
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

/**
 * Stands in for netscape.javascript.JSObject, a script object of the page (its window, its
 * document...) as the browser hands it to an applet. getWindow gives the page's window, which the
 * applet's context hands when it is a JSContext (as a browser's was); the host that plays the page
 * (stubs/host/AppletHost.java) is one.
 */
public abstract class JSObject
{
  protected JSObject()
  {
  }

  /** Calls the named function of this object with the arguments and gives its result. */
  public abstract Object call(String methodName, Object... args) throws JSException;

  /** Runs the script in this object's scope and gives its result. */
  public abstract Object eval(String s) throws JSException;

  /** The named member of this object. */
  public abstract Object getMember(String name) throws JSException;

  /** Sets the named member of this object. */
  public abstract void setMember(String name, Object value) throws JSException;

  /**
   * The window of the page holding the applet, as the applet's context hands it; throws when the
   * context hands none (no page, or a page that doesn't let the applet script it).
   */
  public static JSObject getWindow(Applet applet) throws JSException
  {
    AppletContext context = (applet == null) ? null : applet.getAppletContext();
    JSObject window = (context instanceof JSContext) ? ((JSContext) context).getJSObject() : null;
    if (window == null) {
      throw new JSException("the applet's page hands no window");
    }
    return window;
  }
}
