package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The view parameters reach the viewer: with flip the page opens mirrored and with invert
 * inverted, with luminance it is drawn adjusted (putting flip or luminance back changes the drawn
 * page), and a zoom step uses zoomRate.
 */
class ViewParameterTest
{
  @TempDir
  File dir;

  @Test
  void viewParametersChangeTheDrawnPageAndTheZoomStep() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("flip", "1");
      page.params.put("invert", "true");
      page.params.put("luminance", "25");
      page.params.put("zoomRate", "100");
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "one.tif"),
          BehindLicenceCheck.page(Color.white, 1)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 1 && impl.getFlip() == 1, "the document did not open flipped");
      assertTrue(impl.isInverted(), "the document did not open inverted");
      int[] flipped = BehindLicenceCheck.shot(impl);
      impl.setFlip(0);
      page.awaitChange(impl, flipped, "the page was not drawn flipped");
      int[] adjusted = BehindLicenceCheck.shot(impl);
      impl.resetLuminance();
      page.awaitChange(impl, adjusted, "the page was not drawn with the luminance");
      double zoom = impl.getZoom();
      impl.zoomIn();
      page.await(() -> impl.getZoom() != zoom, "zoomIn did not change the zoom");
      assertEquals(2 * zoom, impl.getZoom(), 1, "zoom step of zoomRate 100%");
    }
  }
}
