package viewer.applet;

import java.awt.Color;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: the page script's page methods move the page shown and report it. */
class PageMovesTest
{
  @TempDir
  File dir;

  @Test
  void pageMethodsMoveAndReportThePage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
          BehindLicenceCheck.page(Color.white, 1), BehindLicenceCheck.page(Color.yellow, 2)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      int[] first = BehindLicenceCheck.shot(impl);
      impl.nextPage();
      page.await(() -> impl.getPage() == 2, "nextPage did not move to page 2");
      page.awaitChange(impl, first, "page 2 was not drawn");
      impl.setPage(1);
      page.await(() -> impl.getPage() == 1, "setPage(1) did not move back");
    }
  }
}
