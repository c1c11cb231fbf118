package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The doc1..N list (each entry a document's parameter file, named relative to the page with no
 * docBase, naming its filename) opens its first document and nextDoc/prevDoc move through it,
 * drawing each; the filelist parameter opens its documents one a page. Two applets in one JVM: the
 * second starts after the first was destroyed.
 */
class DocumentListTest
{
  @TempDir
  File dir;

  /** Writes a document parameter file in dir naming the file beside the page and gives its name. */
  static String docParams(File dir, String name, String filename) throws Exception
  {
    Files.write(new File(dir, name).toPath(), ("filename=" + filename + "\n").getBytes("UTF-8"));
    return name;
  }

  @Test
  void nextDocAndPrevDocMoveThroughTheList() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      BehindLicenceCheck.tiff(new File(dir, "a.tif"), BehindLicenceCheck.page(Color.white, 1),
          BehindLicenceCheck.page(Color.yellow, 2));
      BehindLicenceCheck.tiff(new File(dir, "b.tif"), BehindLicenceCheck.page(Color.cyan, 1));
      page.params.put("doc1", docParams(dir, "a.txt", "a.tif"));
      page.params.put("doc2", docParams(dir, "b.txt", "b.tif"));
      ViewONE_AppletImpl impl = page.start(dir);
      assertFalse(impl.showUi, "the start stopped before the licence check");
      page.await(() -> impl.getNumPages() == 2, "the first document of the list did not open");
      assertEquals(2, impl.getNumDocs());
      int[] first = BehindLicenceCheck.shot(impl);
      impl.nextDoc();
      page.await(() -> impl.getNumPages() == 1 && impl.getDocIndex() == 2, "nextDoc did not open the second document");
      page.awaitChange(impl, first, "the second document was not drawn");
      impl.prevDoc();
      page.await(() -> impl.getNumPages() == 2 && impl.getDocIndex() == 1, "prevDoc did not open the first document");
    }
  }

  @Test
  void fileListOpensItsDocumentsOnePageEach() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      BehindLicenceCheck.tiff(new File(dir, "c.tif"), BehindLicenceCheck.page(Color.white, 1));
      BehindLicenceCheck.tiff(new File(dir, "d.tif"), BehindLicenceCheck.page(Color.cyan, 1));
      Files.write(new File(dir, "list.txt").toPath(), "c.tif\nd.tif\n".getBytes("UTF-8"));
      page.params.put("filelist", "list.txt");
      ViewONE_AppletImpl impl = page.start(dir);
      assertFalse(impl.showUi, "the start stopped before the licence check");
      page.await(() -> page.contains("A-Open15"), "the open pass did not end");
      assertEquals(2, impl.getNumPages());
      assertFalse(page.contains("open failed"), "the file list did not open its documents; log: " + page.lines);
    }
  }
}
