package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: the page script's rotate and zoom change the drawn page and are reported. */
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
}
