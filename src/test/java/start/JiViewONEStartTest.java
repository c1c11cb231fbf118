package start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;
import viewer.applet.jiApplet;

/** The applet a page loads starts the viewer, and the start reports the licence result. */
class JiViewONEStartTest
{
  @Test
  void startReportsTheLicenceFailureWithoutALicence() throws Exception
  {
    final jiApplet applet = new jiApplet();
    final String logName = applet.getjiApplet().getInstanceId();
    final List<String> lines = Collections.synchronizedList(new java.util.ArrayList<String>());
    jiLogManager.setLogWriter(logName, new jiLogWriter()
    {
      public boolean createFormattedMessage() { return true; }
      public void logText(String text) { lines.add(text); }
      public void logStackTrace(Throwable t) { lines.add("stack:" + t); }
    });
    final URL base = new File(".").getCanonicalFile().toURI().toURL();
    final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletContext.class}, (proxy, method, args) ->
            method.getName().equals("getApplets")
                ? Collections.enumeration(Collections.<Applet>singletonList(applet)) : null);
    applet.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) { return "trace".equalsIgnoreCase(name) ? "true" : null; }
      public AppletContext getAppletContext() { return context; }
      public void appletResize(int width, int height) { }
    });
    Frame frame = new Frame("jiApplet");
    frame.add(applet);
    frame.setSize(640, 480);
    frame.setVisible(true);
    try {
      applet.init();
      applet.start();
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end && !contains(lines, "license failure") && !contains(lines, "license is ok")) {
        Thread.sleep(200);
      }
      assertTrue(contains(lines, "jiStartInit license failure"), "no licence result in " + lines.size() + " log lines");
      assertFalse(contains(lines, "jiStartInit license is ok"));
    } finally {
      applet.stop();
      applet.destroy();
      frame.dispose();
      jiLogManager.removeLogWriter(logName);
    }
  }

  private static boolean contains(List<String> lines, String text)
  {
    synchronized (lines) {
      for (String l : lines) {
        if (l.contains(text)) {
          return true;
        }
      }
    }
    return false;
  }
}
