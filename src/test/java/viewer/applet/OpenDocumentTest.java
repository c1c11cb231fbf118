/*
 * Opens a two-page TIFF through the filename parameter, then a one-page TIFF through openFile; the
 * page counts of 2 and then 1 tell the two documents apart.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The filename parameter opens its document; the page script's openFile opens another. */
class OpenDocumentTest
{
  @TempDir
  File dir;

  @Test
  void filenameOpensAndOpenFileOpensAnother() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      // tiff writes the pages into the file and returns the name, which becomes the filename
      // parameter.
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
          BehindLicenceCheck.page(Color.white, 1), BehindLicenceCheck.page(Color.yellow, 2)));
      String one = BehindLicenceCheck.tiff(new File(dir, "one.tif"), BehindLicenceCheck.page(Color.cyan, 1));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the named document did not open");
      // The named document opens on its first page.
      assertEquals(1, impl.getPage());
      impl.openFile(one, 1);
      page.await(() -> impl.getNumPages() == 1, "openFile did not open the other document");
    }
  }
}
