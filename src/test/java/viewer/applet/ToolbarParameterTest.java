package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: a toolbar parameter changes the toolbar; the page script's setter turns it back. */
class ToolbarParameterTest
{
  @TempDir
  File dir;

  @Test
  void pageButtonsFollowTheParameterAndTheApi() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("pageButtons", "false");
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
          BehindLicenceCheck.page(Color.white, 1), BehindLicenceCheck.page(Color.yellow, 2)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      assertFalse(impl.isPageButtons());
      impl.setPageButtons(true);
      assertTrue(impl.isPageButtons());
    }
  }
}
