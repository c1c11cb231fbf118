package ui.awt;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Field;

import javax.swing.ImageIcon;

import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

import sun.awt.AppContext;

/**
 * Static helpers for walking AWT component trees, converting points between coordinate spaces,
 * placing popups on screen and converting images.
 */
public class ComponentUtils {

   /**
    * Find the deepest visible component at the given point, relative to top.
    * Returns null if top does not contain the point.
    */
   public static Component findComponentAt(Component top, int x, int y) {
      // x and y are in top's own coordinates. Null comes back only when top misses the point. If
      // no visible child claims the point, top itself is returned.
      if (!top.contains(x,y)) return null;
      if (top instanceof Container) {
         Component[] components = ((Container)top).getComponents();
         for (int i = 0; i < components.length; i++) {
            Component kid = components[i];
            if (kid != null && kid.isVisible()) {
               Point p = kid.getLocation();
               Component target = null;
               if (kid instanceof Container) {
                  // The point is shifted into the child's space. For example, (30,20) with the
                  // child at (10,5) becomes (20,15). Containers recurse so nested children are
                  // reached.
                  target = findComponentAt(kid,x - p.x,y - p.y);
               } else {
                  target = kid.getComponentAt(x - p.x,y - p.y);
               }
               // Children are tried in getComponents order and the first visible hit wins. A null
               // or hidden result moves on to the next sibling.
               if (target != null && target.isVisible()) {
                  return target;
               }
            }
         }
      }
      return top;
   }

   /**
    * Reflective handle to Component's private appContext field. It is looked up once on first use
    * and reused by later calls.
    */
   private static Field appContextField = null;

   /**
    * Add components to current applet context
    */
   public static boolean resetAppContext(String p_window, Component top) {
      // A null top has nothing to update, so the result is false.
      if (top == null) {
         return false;
      }
      boolean ok = true;     // Assume we are okay
      AppContext current = null;
      try {
         current = AppContext.getAppContext();
         if (current != null) {
            // Children are updated depth-first before top. The first failing child stops the walk
            // over its siblings, but top is still updated and false is returned.
            if (top instanceof Container) {
               Container cont = (Container)top;
               int nmembers = cont.getComponentCount();
               for (int i = 0 ; i < nmembers ; i++) {
                  ok = resetAppContext(p_window, cont.getComponent(i));
                  if (!ok) {
                     break;
                  }
               }
            }
            try {
               if (appContextField == null) {
                  // If the field is missing or access is refused, the catch below turns this into
                  // a false result instead of an exception.
                  appContextField = Component.class.getDeclaredField("appContext");
                  appContextField.setAccessible(true);
               }
               appContextField.set(top,current);
            } catch (Throwable tt) {
               // Failures are logged only at trace level 11. Otherwise the return value is the
               // only sign of them.
               if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                  jiLogManager.logText(p_window,"Unable to update appContext field " + tt.getMessage());
               }
               ok = false;
            }
         } else {
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
               jiLogManager.logText(p_window,"Unable to obtain AppContext");
            }
            ok = false;
         }
      } catch (Throwable throwable) {
         if (jiLogManager.isTrace(jiLogManager.TRACE)) {
            jiLogManager.logText(p_window,"Failure resetting component " + throwable.getMessage());
         }
         ok = false;
      }
      return ok;
   }

   /**
    * Maps p from source's space into dest's space by way of their enclosing windows' screen
    * positions. When both are null, p itself is returned, not a copy.
    */
   public static Point convertPoint(Component source, Point p, Component dest) {
      if (source == null && dest == null) {
         return p;
      }
      // A copy, so the caller's point is left unchanged.
      Point out = new Point(p);
      addComponentOffset(out,source);
      subtractComponentOffset(out,dest);
      return out;
   }

   /**
    * Add the offsets of inner and its ancestors, up to the enclosing window or applet, to p.
    */
   public static void addComponentOffset(Point p, Component inner) {
      // inner must be non-null because the body runs before the loop test. The walk goes upward
      // and stops at the first Window or Applet, which adds its screen location. For example,
      // (1,1) in a button at (5,10), in a panel at (20,30), in a window at screen (100,200), gives
      // (126,241).
      do {
         int x = 0;
         int y = 0;
         if (!(inner instanceof Applet) && !(inner instanceof Window)) {
            x = inner.getX();
            y = inner.getY();
         } else {
            // getLocationOnScreen fails when the component has no peer;
            // fall back to its (x, y) then.
            try {
               Point xy = inner.getLocationOnScreen();
               x = xy.x;
               y = xy.y;
            } catch (IllegalComponentStateException icse) {
               x = inner.getX();
               y = inner.getY();
            }
         }
         p.x += x;
         p.y += y;

         if ((inner instanceof Window) || (inner instanceof Applet)) {
            break;
         }
         inner = inner.getParent();
      } while (inner != null);
      return;
   }

   /**
    * See addComponentOffset - this is the opposite
    */
   public static void subtractComponentOffset(Point p, Component inner) {
      // Undoes addComponentOffset for the same component. The example there goes from (126,241)
      // back to (1,1).
      do {
         int x = 0;
         int y = 0;
         if (!(inner instanceof Applet) && !(inner instanceof Window)) {
            x = inner.getX();
            y = inner.getY();
         } else {
            // getLocationOnScreen fails when the component has no peer;
            // fall back to its (x, y) then.
            try {
               Point xy = inner.getLocationOnScreen();
               x = xy.x;
               y = xy.y;
            } catch (IllegalComponentStateException icse) {
               x = inner.getX();
               y = inner.getY();
            }
         }
         p.x -= x;
         p.y -= y;

         if ((inner instanceof Window) || (inner instanceof Applet)) {
            break;
         }
         inner = inner.getParent();
      } while (inner != null);
      return;
   }

   /**
    * Only a Frame or Dialog ends the walk; plain Windows and Applets are passed over. cmp itself
    * may be returned. Null means there is no such ancestor.
    */
   public final static Window getWindowAncestor(Component cmp) {
      Component parent = cmp;
      while (parent != null) {
         if (parent instanceof Frame || parent instanceof Dialog) {
            break;
         }
         parent = parent.getParent();
      }
      if (parent instanceof Frame) {
         return ((Frame)parent);
      } else if (parent instanceof Dialog) {
         return ((Dialog)parent);
      } else {
         return null;
      }
   }

   /**
    * Check if 'starting' is 'searching' itself or somewhere in the ancestry of 'searching'
    *
    * @param tag Optional identifier for use in logging
    */
   public final static boolean isAncestorOf(Component searching, Component starting,
                                            String tag) {
      // True when starting equals searching or one of its parents, compared with equals(). A null
      // argument gives false. An exception is logged under tag, and the flag reached so far is
      // returned.
      boolean firstFlag = false;
      try {
         if (searching == null || starting == null) {
            return false;
         }
         Component lastComponent = searching;
         if (lastComponent.equals(starting)) {
            return true;   // If this is true, stop
         }
         firstFlag = firstFlag || lastComponent.equals(starting);
         while (!firstFlag && ((lastComponent = lastComponent.getParent()) != null)) {
            firstFlag = firstFlag || lastComponent.equals(starting);
         }
      } catch (Exception throwable) {
         jiLogManager.handleException(tag, throwable);
      }
      return firstFlag;
   }

   /**
    * Returns component itself when it is a Frame. Returns null for a null component or when no
    * Frame is above it.
    */
   public final static Frame getContainingFrame(Component component) {
      if (component != null) {
         Component current = component;
         if (current instanceof Frame) {
            return ((Frame)current);
         }
         while ((current = current.getParent()) != null) {
            if (current instanceof Frame) {
               return ((Frame)current);
            }
         }
      }
      return null;
   }

   /**
    * Never returns null. A new Frame, not shown, is made when ViewerUtil.isLoadFlagOne is set or
    * when there is no Frame or Dialog ancestor.
    */
   public static Window getParentWindowOrNew(Component component, String p_window) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
         jiLogManager.logText(p_window,"getParentFrameOrDialogOrNewFrame(): component " + component);
      }
      Frame frame = null;
      //
      // If we're shutting down, parent with a new frame.
      if (ViewerUtil.isLoadFlagOne(p_window)) {
         if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
            jiLogManager.logText(p_window,
               "getParentFrameOrDialogOrNewFrame(): creating new frame because we're shutting down");
         }
         frame = new Frame();
      } else {
         if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
            jiLogManager.logText(p_window,"getParentFrameOrDialogOrNewFrame(): not creating new frame");
         }
      }
      Window parentWindow = frame;
      if (frame == null) {
         parentWindow = getWindowAncestor(component);
      }
      if (parentWindow == null) {
         if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
            jiLogManager.logText(p_window,"getParentFrameOrDialogOrNewFrame(): creating new frame");
         }
         parentWindow = new Frame();
      }
      return parentWindow;
   }

   /**
    * p is in screen coordinates. parent must be showing, or getLocationOnScreen throws. popup must
    * be non-null because its size is read below.
    */
   public final static Point computePopupLocation(Component popup, Component parent,
                                                  Point p) {
      Container popupContainer = null;
      if (popup != null) {
         if (popup instanceof Window || popup instanceof Applet) {
            popupContainer = (Container) popup;
         } else {
            Container c = popup.getParent();
            while (c != null) {
               if (c instanceof Window || c instanceof Applet) {
                  popupContainer = c;
                  break;
               }
               c = c.getParent();
            }
         }
      }
      // A copy, so the caller's point is left unchanged.
      Point orig = new Point(p);

      Point outer = parent.getLocationOnScreen();
      Dimension outerSize = parent.getSize();
      // This is null when no screen contains p or intersects parent. In that case only the parent
      // clamp and the zero rule below apply.
      Rectangle outerScreenBounds = findScreenBounds(p, new Rectangle(outer.x,
                                                                      outer.y,outerSize.width,outerSize.height));
      Dimension size = popup.getSize();

      //
      // Limits cannot be beyond outer container
      if (orig.x < outer.x) {
         orig.x = outer.x;
      }
      if (orig.y < outer.y) {
         orig.y = outer.y;
      }

      // Keep within the bounds of the screen found
      if (outerScreenBounds != null) {
         // A left overflow lands 1 pixel inside the screen. A right overflow pulls the popup back
         // so it ends 1 pixel short. For example, screen x 0, width 1920, popup width 200 and x
         // 1800 give 1719.
         if (orig.x < outerScreenBounds.x) {
            orig.x = 1 + outerScreenBounds.x;
         } else if ((orig.x + size.width) >=
                (outerScreenBounds.x + outerScreenBounds.width)) {
            orig.x = outerScreenBounds.x + outerScreenBounds.width - (size.width + 1);
         }
      }

      // if computed as zero, set to 1 pixel off...
      if (orig.x == 0) {
         orig.x = 1;
      }
      if (outerScreenBounds != null) {
         if (orig.y < outerScreenBounds.y) {
            orig.y = 1 + outerScreenBounds.y;
         } else if ((orig.y + size.height) >=
                (outerScreenBounds.y + outerScreenBounds.height)) {
            orig.y = outerScreenBounds.y + outerScreenBounds.height -
                           (size.height + 1);
         }
      }

      // if computed as zero, set to 1 pixel off...
      if (orig.y == 0) {
         orig.y = 1;
      }
      return orig;
   }

   /**
    * Find the bounds of the first screen configuration that contains the point passed in,
    * or else of the first one that intersects the given rectangle.
    */
   private static Rectangle findScreenBounds(Point target, Rectangle outerScreenBounds) {
      // The point takes priority over the rectangle. Devices and their configurations are searched
      // in order and the first match wins. Null means neither matched.
      Rectangle popupBounds = null;

      GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().
         getScreenDevices();
      boolean found = false;

      // If we have a good point, then only use it to search screen
      if (target != null) {
         // Look for devices that contain the point
         for (int i = 0; i < devices.length && !found; i++) {
            GraphicsConfiguration[] configs = devices[i].getConfigurations();
            for (int j = 0; j < configs.length && !found; j++) {
               Rectangle bounds = configs[j].getBounds();
               if (bounds.contains(target)) {
                  popupBounds = bounds;
                  found = true;
               }
            }
         }
      }

      // If no devices found from the point, then use the rectangle
      if (!found && outerScreenBounds != null) {
         // Look for devices that intersect the rectangle
         for (int i = 0; i < devices.length && !found; i++) {
            GraphicsConfiguration[] configs = devices[i].getConfigurations();
            for (int j = 0; j < configs.length && !found; j++) {
               Rectangle bounds = configs[j].getBounds();
               if (bounds.intersects(outerScreenBounds)) {
                  popupBounds = bounds;
                  found = true;
               }
            }
         }
      }
      return popupBounds;
   }

   //
   // Image utility methods
   //
   public final static void waitForImage(Component cmp, Image image) {
      // Blocks the calling thread until the image has loaded, errored or been aborted. A null
      // image does nothing.
      if (image != null) {
         MediaTracker mediaTracker;
         if (cmp == null) {
            // MediaTracker needs a component, so a throwaway Frame stands in when none is given.
            mediaTracker = new MediaTracker(new Frame());
         } else {
            mediaTracker = new MediaTracker(cmp);
         }
         try {
            mediaTracker.addImage(image, 0);
            mediaTracker.waitForID(0);
            mediaTracker.removeImage(image, 0);
         } catch (Exception _ee) {
            // Throw into standard error
            _ee.printStackTrace();
         }
      }
   }

   /**
    * Returns false instead of throwing when g is not a Graphics2D.
    */
   public final static boolean enableAntialiasing(Graphics g, String pWindow) {
      try {
         Graphics2D g2 = (Graphics2D)g;
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
         return true;
      } catch (Throwable _tt) {
         // Oh well, we won't do anti-aliasing
      }
      return false;
   }

   /**
    * Center a window on a component.
    *
    * @param child Window to move
    * @param parent Component to center on
    */
   public final static void centerOnComponent(Window child, Component parent,
                                              String pWindow) {
      // A null parent centers the window on the screen.
      child.setLocationRelativeTo(parent);
   }

   /**
    * Search for the frame that contains some component. Returns null if
    * none can be found.
    */
   public final static Frame findAncestorFrame(Component toSearch) {
      // Same result as getContainingFrame: component itself if it is a Frame, otherwise the
      // nearest Frame above it, or null.
      Component comp = toSearch;
      Frame frame = null;
      while (comp != null) {
         if (comp instanceof Frame) {
            break;
         }
         comp = comp.getParent();
      }
      if (comp instanceof Frame) {
         frame = (Frame)comp;
      }
      return frame;
   }

   /**
    * Determine if the color model of this image has an alpha channel.
    *
    * @param image The image to test
    *
    * @return if image contains alpha channel
    */
   public static boolean hasAlpha(Image image) {

      // If buffered image, the color model is readily available
      if (image instanceof BufferedImage) {
         BufferedImage bimage = (BufferedImage)image;
         return bimage.getColorModel().hasAlpha();
      }

      // Use a pixel grabber to retrieve the image's color model;
      // grabbing a single pixel is usually sufficient
      PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
      // forceRGB is false, so the grabber reports the image's own color model. If the grab is
      // interrupted, cm may still be null, which yields false.
      try {
         pg.grabPixels();
      } catch (InterruptedException e) {
      }

      // Get the image's color model; return false if none
      ColorModel cm = pg.getColorModel();
      if (cm != null) {
         return cm.hasAlpha();
      } else {
         return false;
      }
   }

   /**
    * Convert a normal Image to a BufferedImage
    *
    * @param image The image to be converted
    *
    * @return Buffered image equivalent
    */
   public static BufferedImage toBufferedImage(Image image) {

      // If already buffered, just return the image
      if (image instanceof BufferedImage) {
         return (BufferedImage)image;
      }
      // ImageIcon waits for loading, so getWidth(null) and getHeight(null) below return real sizes
      // instead of -1.
      ImageIcon icon = new ImageIcon(image);
      image = icon.getImage();

      // Create a buffered image with transparency
      boolean hasAlpha = hasAlpha(image);
      BufferedImage bimage = null;
      GraphicsEnvironment ge =
         GraphicsEnvironment.getLocalGraphicsEnvironment();

      // Create the buffered image
      try {
         int transparency = Transparency.OPAQUE;
         if (hasAlpha) {
            transparency = Transparency.TRANSLUCENT;
         }
         // A screen-compatible image is preferred. On a headless system the exception leaves
         // bimage null and the fallback below is used.
         GraphicsDevice gs = ge.getDefaultScreenDevice();
         GraphicsConfiguration gc = gs.getDefaultConfiguration();
         bimage = gc.createCompatibleImage(
            image.getWidth(null), image.getHeight(null), transparency);
      } catch (HeadlessException e) {
         // The system does not have a screen
      }
      // Plain RGB, or ARGB when the source has alpha.
      if (bimage == null) {

         // Create a buffered image using the default color model
         int type = BufferedImage.TYPE_INT_RGB;
         if (hasAlpha) {
            type = BufferedImage.TYPE_INT_ARGB;
         }
         bimage = new BufferedImage(image.getWidth(null),image.getHeight(null),type);
      }

      // Copy image to buffered image
      Graphics g = bimage.createGraphics();

      // Paint the image onto the buffered image
      g.drawImage(image, 0, 0, null);
      g.dispose();

      return bimage;
   }
}
