package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import app.document.ViewerSettings;
import netscape.javascript.JSContext;
import netscape.javascript.JSObject;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * The page for the page-script job tests: creates and inits the applet a page loads with the
 * given parameters, then runs on it the start's own steps before the licence check (prepareImage)
 * and what the start runs after a passing check (openLicensed), so the test begins behind the
 * check (start.JiViewONEStartTest shows the start itself failing it). One applet a test class
 * (a JVM each).
 */
class BehindLicenceCheck implements AutoCloseable
{
  final Map<String, String> params = new HashMap<String, String>();
  final List<String> lines = Collections.synchronizedList(new java.util.ArrayList<String>());
  /** The URLs the applet asked its context to show (showDocument, with the target when given). */
  final List<String> shown = Collections.synchronizedList(new java.util.ArrayList<String>());
  /** The page's window its context hands the applet (JSObject.getWindow); none when null. */
  JSObject window;
  private jiApplet applet;
  private Frame frame;

  /** A page of the given colour with its number and a block on it. */
  static BufferedImage page(Color color, int number)
  {
    BufferedImage im = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    g.setColor(color);
    g.fillRect(0, 0, 200, 150);
    g.setColor(Color.black);
    g.drawString("Page " + number, 20, 20);
    g.fillRect(0, 100, 50, 50);
    g.dispose();
    return im;
  }

  /** Writes a TIFF of the pages and gives its URL. */
  static String tiff(File f, BufferedImage... pages) throws Exception
  {
    ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
      w.setOutput(out);
      w.prepareWriteSequence(null);
      for (BufferedImage b : pages) {
        w.writeToSequence(new IIOImage(b, null, null), null);
      }
      w.endWriteSequence();
    } finally {
      w.dispose();
    }
    return f.toURI().toString();
  }

  /** What the component shows, as pixels. */
  static int[] shot(Component c)
  {
    BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    c.printAll(g);
    g.dispose();
    return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
  }

  ViewONE_AppletImpl start(File base) throws Exception
  {
    params.put("trace", "true");
    applet = new jiApplet();
    final ViewONE_AppletImpl impl = applet.getjiApplet();
    final String logName = impl.getInstanceId();
    jiLogManager.setLogWriter(logName, new jiLogWriter()
    {
      public boolean createFormattedMessage() { return true; }
      public void logText(String text) { lines.add(text); }
      public void logStackTrace(Throwable t) { lines.add("stack:" + t); }
    });
    final URL url = base.toURI().toURL();
    final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletContext.class, JSContext.class}, (proxy, method, args) ->
            method.getName().equals("getApplets")
                ? Collections.enumeration(Collections.<Applet>singletonList(applet))
                : method.getName().equals("getJSObject") ? window
                : method.getName().equals("showDocument") ? (Object) shown.add(Arrays.asList(args).toString()) : null);
    applet.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return url; }
      public URL getCodeBase() { return url; }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return context; }
      public void appletResize(int width, int height) { }
    });
    frame = new Frame("jiApplet");
    frame.add(applet);
    frame.setSize(640, 480);
    frame.setVisible(true);
    applet.init();
    await(() -> contains("Processed: Command 44"), "init did not read the parameters");
    assertTrue(impl.prepareImage(false, impl.openDocumentCache(logName), ViewerSettings.forInstance(logName)));
    impl.openLicensed();
    return impl;
  }

  /** Starts the applet (start) on a one-page TIFF in dir as its filename and waits until it is open. */
  ViewONE_AppletImpl startOnOnePage(File dir) throws Exception
  {
    params.put("filename", tiff(new File(dir, "one.tif"), page(Color.white, 1)));
    ViewONE_AppletImpl impl = start(dir);
    await(() -> impl.getNumPages() == 1, "the document did not open");
    return impl;
  }

  @Override
  public void close()
  {
    if (applet != null) {
      String logName = applet.getjiApplet().getInstanceId();
      applet.stop();
      applet.destroy();
      frame.dispose();
      jiLogManager.removeLogWriter(logName);
    }
  }

  boolean contains(String text)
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

  void await(BooleanSupplier condition, String message) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean(), message + "; log: " + lines);
  }

  /** Waits until what the component shows differs from before. */
  void awaitChange(Component c, int[] before, String message) throws InterruptedException
  {
    await(() -> !Arrays.equals(before, shot(c)), message);
  }
}
