/*
 * Checks that view changes made through the page script, toolbar buttons, parameters and real
 * mouse input alter what the viewer draws. Most tests take a snapshot with
 * BehindLicenceCheck.shot, apply a change, and wait until a later snapshot differs. The rotate180
 * and magnifier tests compare screen captures from Robot instead, because they need what is
 * actually painted on screen. Other tests check numbers: the zoom after fit-to-height, the zoom
 * after an area-zoom drag, and a pure red pixel after the foreground colour is overridden on a
 * 1-bit page.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.AdjustTool;
import app.graphic.ImageButton;
import app.image.ImageViewer;

/**
 * The page script's rotate and zoom change the drawn page and are reported; the adjust
 * button's brightness bar changes it; the black of a bitonal page is drawn in the foreground
 * colour set; a drag in the area zoom zooms in; the magnifier draws the page under the pointer
 * magnified.
 */
class ViewChangesTest
{
  @TempDir
  File dir;

  @Test
  void rotateAndZoomChangeTheDrawnPage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
          BehindLicenceCheck.page(Color.white, 1), BehindLicenceCheck.page(Color.yellow, 2)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      // Baseline taken before rotating, for awaitChange to compare against.
      int[] drawn = BehindLicenceCheck.shot(impl);
      impl.rotateClockwise();
      // The rotation is read back right after the call, while the repaint is awaited separately.
      assertEquals(90, impl.getRotation());
      page.awaitChange(impl, drawn, "rotation did not change the drawn page");
      double zoom = impl.getZoom();
      // A second baseline after rotating, so the zoom-in change is measured against the rotated
      // page.
      int[] rotated = BehindLicenceCheck.shot(impl);
      impl.zoomIn();
      page.await(() -> impl.getZoom() > zoom, "zoomIn did not raise the zoom");
      page.awaitChange(impl, rotated, "zoomIn did not change the drawn page");
    }
  }

  @Test
  void theScaleParameterFitsTheFirstPageAsSet() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("scale", "fittoheight");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      // the 200x150 page as high as the view (fit width would draw it taller)
      page.await(() -> Math.abs(impl.getZoom() - 100.0 * impl.document.view.getHeight() / 150) < 1,
          "the page was not fitted to the height: zoom " + impl.getZoom());
    }
  }

  @Test
  void enhanceChangesTheDrawnPage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      int[] drawn = BehindLicenceCheck.shot(impl);
      // Enabling enhance alone must change at least one pixel of the one-page document.
      impl.setEnhance(true);
      page.awaitChange(impl, drawn, "enhance did not change the drawn page");
    }
  }

  @Test
  void rotate180ChangesTheDrawnPage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      ImageViewer view = impl.document.view;
      // The view's bounds in screen coordinates, for Robot to capture.
      Rectangle screen = new Rectangle(view.getLocationOnScreen(), view.getSize());
      Robot robot = new Robot();
      // as painted on screen (a print of the view draws the page afresh)
      Supplier<int[]> shown = () -> robot.createScreenCapture(screen).getRGB(0, 0, screen.width, screen.height, null, 0,
          screen.width);
      // Waits for a pure black pixel on screen, which means the page (with its black block) has
      // been painted.
      page.await(() -> Arrays.stream(shown.get()).anyMatch(p -> (p & 0xFFFFFF) == 0), "the page was not drawn");
      int[] drawn = shown.get();
      impl.rotate180();
      // Compares whole captures, so any change in the view passes.
      page.await(() -> !Arrays.equals(drawn, shown.get()), "rotate180 did not change the drawn page");
    }
  }

  @Test
  void theAdjustButtonsBrightnessBarChangesTheDrawnPage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      BorderLayout layout = (BorderLayout) impl.document.getLayout();
      Container bar = (Container) layout.getLayoutComponent(BorderLayout.NORTH);
      // Waits for the adjust button, since the bar may be filled after start-up.
      page.await(() -> Arrays.stream(bar.getComponents()).anyMatch(c -> ((ImageButton) c).getId().equals("adjust")),
          "no adjust button");
      for (Component c : bar.getComponents()) {
        // Every button with the id adjust gets pressed.
        if (((ImageButton) c).getId().equals("adjust")) {
          ((ImageButton) c).dispatchMouse(2, 2);
        }
      }
      // below the page: the search bar on top of the adjust tool
      java.util.function.Supplier<Component> tool = () -> {
        // Null until something sits below the page; inside it, the SOUTH slot of that container is
        // where the adjust tool appears.
        Container below = (Container) layout.getLayoutComponent(BorderLayout.SOUTH);
        return below == null ? null : ((BorderLayout) below.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
      };
      page.await(() -> tool.get() instanceof AdjustTool && tool.get().isShowing(),
          "the adjust button did not show the adjust tool");
      // The brightness bar is taken to be the tool's second child.
      Scrollbar brightness = (Scrollbar) ((Container) tool.get()).getComponent(1);
      int[] drawn = BehindLicenceCheck.shot(impl);
      // Dispatched on the AWT event thread and waited for, with TRACK and value 400, so the
      // listener runs as it would for a user drag.
      EventQueue.invokeAndWait(() -> brightness.dispatchEvent(new AdjustmentEvent(brightness,
          AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 400)));
      page.awaitChange(impl, drawn, "the brightness bar did not change the drawn page");
    }
  }

  @Test
  void aDragInTheAreaZoomZoomsIn() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      double zoom = impl.getZoom();
      // The zoom is read before area zoom is switched on, so the drag's effect is measured from
      // the same start.
      impl.setAreaZoom(true);
      Point p = impl.document.view.getLocationOnScreen();
      Robot robot = new Robot();
      // The drag runs from (40, 40) to (90, 80) inside the view, a 50x40 area, with an
      // intermediate move so drag events are generated.
      robot.mouseMove(p.x + 40, p.y + 40);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseMove(p.x + 70, p.y + 60);
      robot.mouseMove(p.x + 90, p.y + 80);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      // The zoom must more than double, and area-zoom mode must switch itself off after one drag.
      page.await(() -> impl.getZoom() > zoom * 2 && !impl.isAreaZoom(), "the drag did not zoom to its area");
    }
  }

  @Test
  void theMagnifierDrawsThePageUnderThePointerMagnified() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      ImageViewer view = impl.document.view;
      Robot robot = new Robot();
      Point p = view.getLocationOnScreen();
      Rectangle screen = new Rectangle(p, view.getSize());
      // the page's black block, bottom left: its right edge across the row 20 above its bottom
      BufferedImage shown = robot.createScreenCapture(screen);
      // Scans column 10 upward from the bottom row until it hits black, so bottom is the lowest
      // black row of the block; it stops at 0 if none is found.
      int bottom = shown.getHeight() - 1, right = 0;
      while (bottom > 0 && (shown.getRGB(10, bottom) & 0xFFFFFF) != 0) {
        bottom--;
      }
      // Walks right along the row 20 above bottom while pixels stay black, so right ends as the
      // block's last black column.
      while ((shown.getRGB(right + 1, bottom - 20) & 0xFFFFFF) == 0) {
        right++;
      }
      // Example: with right = 60, x = 65; the pointer then goes to 50, and at twice the size the
      // edge 10 to its right appears 20 to its right, at 70, which covers 65.
      int x = right + 5, y = bottom - 20;
      // The spot tested must be white before the magnifier is on, so black there afterwards can
      // only come from the magnification.
      assertEquals(0xFFFFFF, shown.getRGB(x, y) & 0xFFFFFF, "right of the block is not white");
      impl.setMagnifier(true);
      // the pointer 10 left of the edge: drawn twice as large, the block reaches past x
      robot.mouseMove(p.x + right - 10, p.y + y);
      page.await(() -> (robot.createScreenCapture(screen).getRGB(x, y) & 0xFFFFFF) == 0,
          "the magnifier did not draw the block under the pointer magnified");
    }
  }

  @Test
  void theForegroundColourDrawsTheBlackOfABitonalPage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      // A 1-bit image, so drawing the white test page into it leaves only black and white pixels.
      BufferedImage bitonal = new BufferedImage(200, 150, BufferedImage.TYPE_BYTE_BINARY);
      Graphics2D g = bitonal.createGraphics();
      g.drawImage(BehindLicenceCheck.page(Color.white, 1), 0, 0, null);
      g.dispose();
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "bitonal.tif"), bitonal));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 1, "the document did not open");
      // The colour is given as "R,G,B"; the wait below looks for pure red (0xFF0000) where the
      // black was.
      impl.setOverrideImageForeColor("255,0,0");
      page.await(() -> Arrays.stream(BehindLicenceCheck.shot(impl)).anyMatch(p -> (p & 0xFFFFFF) == 0xFF0000),
          "the page's black is not drawn red");
    }
  }
}
