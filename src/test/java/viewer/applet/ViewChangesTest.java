package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.AdjustTool;
import app.graphic.ImageButton;

/**
 * J4: the page script's rotate and zoom change the drawn page and are reported; the adjust
 * button's brightness bar changes it; the black of a bitonal page is drawn in the foreground
 * colour set.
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
      int[] drawn = BehindLicenceCheck.shot(impl);
      impl.rotateClockwise();
      assertEquals(90, impl.getRotation());
      page.awaitChange(impl, drawn, "rotation did not change the drawn page");
      double zoom = impl.getZoom();
      int[] rotated = BehindLicenceCheck.shot(impl);
      impl.zoomIn();
      page.await(() -> impl.getZoom() > zoom, "zoomIn did not raise the zoom");
      page.awaitChange(impl, rotated, "zoomIn did not change the drawn page");
    }
  }

  @Test
  void theAdjustButtonsBrightnessBarChangesTheDrawnPage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      BorderLayout layout = (BorderLayout) impl.document.getLayout();
      Container bar = (Container) layout.getLayoutComponent(BorderLayout.NORTH);
      page.await(() -> Arrays.stream(bar.getComponents()).anyMatch(c -> ((ImageButton) c).getId().equals("adjust")),
          "no adjust button");
      for (Component c : bar.getComponents()) {
        if (((ImageButton) c).getId().equals("adjust")) {
          ((ImageButton) c).dispatchMouse(2, 2);
        }
      }
      // below the page: the search bar on top of the adjust tool
      java.util.function.Supplier<Component> tool = () -> {
        Container below = (Container) layout.getLayoutComponent(BorderLayout.SOUTH);
        return below == null ? null : ((BorderLayout) below.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
      };
      page.await(() -> tool.get() instanceof AdjustTool && tool.get().isShowing(),
          "the adjust button did not show the adjust tool");
      Scrollbar brightness = (Scrollbar) ((Container) tool.get()).getComponent(1);
      int[] drawn = BehindLicenceCheck.shot(impl);
      EventQueue.invokeAndWait(() -> brightness.dispatchEvent(new AdjustmentEvent(brightness,
          AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 400)));
      page.awaitChange(impl, drawn, "the brightness bar did not change the drawn page");
    }
  }

  @Test
  void theForegroundColourDrawsTheBlackOfABitonalPage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      BufferedImage bitonal = new BufferedImage(200, 150, BufferedImage.TYPE_BYTE_BINARY);
      Graphics2D g = bitonal.createGraphics();
      g.drawImage(BehindLicenceCheck.page(Color.white, 1), 0, 0, null);
      g.dispose();
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "bitonal.tif"), bitonal));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 1, "the document did not open");
      impl.setOverrideImageForeColor("255,0,0");
      page.await(() -> Arrays.stream(BehindLicenceCheck.shot(impl)).anyMatch(p -> (p & 0xFFFFFF) == 0xFF0000),
          "the page's black is not drawn red");
    }
  }
}
