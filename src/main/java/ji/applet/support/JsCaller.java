package ji.applet.support;

import netscape.javascript.JSObject;

/**
 * Calls a function of a script object of the page through the JavaScript bridge.
 */
public final class JsCaller
{
  private JsCaller()
  {
  }

  /**
   * Calls the named function on the target script object, or on the window when the target is
   * not a script object, with the given arguments (none when null), and returns its result.
   */
  public static Object callJs(JSObject window, Object target, String function, Object[] args,
      String id)
  {
    JSObject object = (target instanceof JSObject) ? (JSObject) target : window;
    if (object == null) {
      DebugLog.log(id, "JS call " + function + " not made: no script window");
      return null;
    }
    DebugLog.debug(id, "JS call " + function);
    return object.call(function, (args == null) ? new Object[0] : args);
  }
}
