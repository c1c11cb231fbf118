// Stand-in for the browser page that would hold the viewer applet (no browser runs applets here):
// it shows viewer.applet.jiApplet in a window and calls the page-script API from standard input.
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSContext;
import netscape.javascript.JSObject;
import valritor.jiJavaScriptAPI;
import viewer.applet.jiApplet;

/**
 * Stands in for the browser page that would hold the viewer applet: no browser runs applets
 * here. It is the applet's stub and context, takes the applet's parameters as name=value
 * arguments (code and document base: the current folder), shows viewer.applet.jiApplet in a
 * window, calls init and start, then plays the page's script: each line of standard input is a
 * method of valritor.jiJavaScriptAPI and its arguments (separated by blanks, "quoted" when they
 * hold blanks); the method is called on the applet and what it returns is printed. At the end of
 * the input it stops and destroys the applet. It hands the applet the page's window
 * (JSObject.getWindow): the page's script there prints each call the applet makes to it (an event
 * handler set with setEventHandler, a script run in the page).
 */
public class AppletHost implements AppletStub, AppletContext, JSContext
{
  private final Map<String, String> params = new HashMap<String, String>();
  private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
  private final URL base;
  private Applet applet;
  private boolean active;
  private final JSObject window = new PageObject("window");

  AppletHost(String[] args) throws Exception
  {
    for (String a : args) {
      int eq = a.indexOf('=');
      if (eq > 0) {
        params.put(a.substring(0, eq).toLowerCase(), a.substring(eq + 1));
      }
    }
    base = new File(".").getCanonicalFile().toURI().toURL();
  }

  public static void main(String[] args) throws Exception
  {
    AppletHost host = new AppletHost(args);
    final jiApplet applet = new jiApplet();
    host.applet = applet;
    applet.setStub(host);
    Frame frame = new Frame("jiApplet");
    frame.add(applet);
    frame.setSize(800, 600);
    frame.setVisible(true);
    applet.init();
    host.active = true;
    applet.start();
    // Like a page script, wait (up to ten seconds) for the viewer to say it is ready before calling it.
    for (int i = 0; i < 100 && !applet.isReady(); i++) {
      Thread.sleep(100);
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    String line;
    while ((line = in.readLine()) != null) {
      if (line.trim().length() > 0) {
        System.out.println(host.call(applet, line));
      }
    }
    host.active = false;
    applet.stop();
    applet.destroy();
    frame.dispose();
    System.exit(0);
  }

  /** Calls the API method the line names with the line's arguments; returns what to print. */
  String call(Object target, String line)
  {
    List<String> words = split(line);
    String name = words.remove(0);
    for (Method m : jiJavaScriptAPI.class.getMethods()) {
      Class<?>[] types = m.getParameterTypes();
      if (!m.getName().equals(name) || types.length != words.size()) {
        continue;
      }
      try {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          values[i] = convert(words.get(i), types[i]);
        }
        Object result = m.invoke(target, values);
        if (result instanceof Object[]) {
          return Arrays.deepToString((Object[]) result);
        }
        return m.getReturnType() == void.class ? "ok" : String.valueOf(result);
      } catch (IllegalArgumentException e) {
        continue;
      } catch (Exception e) {
        Throwable t = (e.getCause() != null) ? e.getCause() : e;
        return "error: " + t;
      }
    }
    return "error: no method " + name + " taking these " + words.size() + " argument(s)";
  }

  private static Object convert(String s, Class<?> type)
  {
    if (s.equals("null") && !type.isPrimitive()) {
      return null;
    }
    if (type == int.class || type == Integer.class) {
      return Integer.valueOf(s);
    }
    if (type == long.class || type == Long.class) {
      return Long.valueOf(s);
    }
    if (type == double.class || type == Double.class) {
      return Double.valueOf(s);
    }
    if (type == float.class || type == Float.class) {
      return Float.valueOf(s);
    }
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(s);
    }
    if (type == String[].class) {
      return s.split(",");
    }
    if (type == String.class || type == Object.class) {
      return s;
    }
    throw new IllegalArgumentException(type.getName());
  }

  private static List<String> split(String line)
  {
    List<String> words = new ArrayList<String>();
    StringBuilder w = null;
    boolean quoted = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (w == null) {
          w = new StringBuilder();
        }
      } else if (Character.isWhitespace(c) && !quoted) {
        if (w != null) {
          words.add(w.toString());
          w = null;
        }
      } else {
        if (w == null) {
          w = new StringBuilder();
        }
        w.append(c);
      }
    }
    if (w != null) {
      words.add(w.toString());
    }
    return words;
  }

  // AppletStub
  @Override
  public boolean isActive()
  {
    return active;
  }

  @Override
  public URL getDocumentBase()
  {
    return base;
  }

  @Override
  public URL getCodeBase()
  {
    return base;
  }

  @Override
  public String getParameter(String name)
  {
    return (name == null) ? null : params.get(name.toLowerCase());
  }

  @Override
  public AppletContext getAppletContext()
  {
    return this;
  }

  @Override
  public void appletResize(int width, int height)
  {
    applet.setSize(width, height);
  }

  // AppletContext
  @Override
  public AudioClip getAudioClip(URL url)
  {
    return Applet.newAudioClip(url);
  }

  @Override
  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  @Override
  public Applet getApplet(String name)
  {
    return (name != null && name.equalsIgnoreCase(getParameter("name"))) ? applet : null;
  }

  @Override
  public Enumeration<Applet> getApplets()
  {
    return Collections.enumeration(Collections.singletonList(applet));
  }

  @Override
  public void showDocument(URL url)
  {
    System.err.println("showDocument " + url);
  }

  @Override
  public void showDocument(URL url, String target)
  {
    System.err.println("showDocument " + url + " " + target);
  }

  @Override
  public void showStatus(String status)
  {
    System.err.println("status: " + status);
  }

  @Override
  public void setStream(String key, InputStream stream)
  {
    if (stream == null) {
      streams.remove(key);
    } else {
      streams.put(key, stream);
    }
  }

  @Override
  public InputStream getStream(String key)
  {
    return streams.get(key);
  }

  @Override
  public Iterator<String> getStreamKeys()
  {
    return streams.keySet().iterator();
  }

  // JSContext
  @Override
  public JSObject getJSObject()
  {
    return window;
  }

  /**
   * A script object of the page (its window, the window's document): a function called on it, or
   * a script run in it, is printed on standard output, e.g. "page: window.handler(16, nextd, null)",
   * as the page's script would run it, and gives nothing back. Its members are those set on it;
   * the window has a document, which has no cookie.
   */
  static class PageObject extends JSObject
  {
    private final String name;
    private final Map<String, Object> members = new HashMap<String, Object>();

    PageObject(String name)
    {
      this.name = name;
      if (name.equals("window")) {
        members.put("document", new PageObject("document"));
      }
    }

    @Override
    public Object call(String methodName, Object... args)
    {
      String list = Arrays.deepToString((args == null) ? new Object[0] : args);
      System.out.println("page: " + name + "." + methodName + "(" + list.substring(1, list.length() - 1)
          + ")");
      return null;
    }

    @Override
    public Object eval(String s)
    {
      System.out.println("page: " + name + ".eval(" + s + ")");
      return null;
    }

    @Override
    public Object getMember(String member)
    {
      return members.get(member);
    }

    @Override
    public void setMember(String member, Object value)
    {
      members.put(member, value);
    }
  }
}
