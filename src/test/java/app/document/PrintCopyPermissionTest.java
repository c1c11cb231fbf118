package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.document.datasource.FileSource;
import printer.FilePrintService;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * Print and copy permissions: the settings that forbid a way of printing (printSelectedAllowed,
 * printRangeAllowed, printVisibleAllowed, and printDocumentAllowed as the applet passes it on) and
 * the copy switch stop it, while the ways still allowed print and copy. Document2 as in
 * ClientPrintTest, with the page's parameters loaded into its settings.
 */
class PrintCopyPermissionTest
{
  @TempDir
  File dir;

  private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

  /** A document open on a page of 300 x 200, its settings loaded from the parameters. */
  private Document2 open(String name, String... nameValues) throws Exception
  {
    BufferedImage image = DocumentJobsTest.page(BufferedImage.TYPE_INT_RGB, 300, 200, 3);
    File page = new File(dir, name + ".png");
    ImageIO.write(image, "png", page);
    app.util.AppEnvironment.getOrCreate(name, false, false, false, true, null, null, null);
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("printDialog", "false");
    parameters.put("java2PrintSetupDialog", "false");
    for (int i = 0; i < nameValues.length; i += 2) {
      parameters.put(nameValues[i], nameValues[i + 1]);
    }
    ViewerConfig.load(name).loadFromMap(parameters);
    jiLogManager.setLogWriter(name, new jiLogWriter()
    {
      public boolean createFormattedMessage() { return true; }
      public void logText(String text) { lines.add(text); }
      public void logStackTrace(Throwable t) { lines.add("stack:" + t); }
    });
    Document2 document = new Document2(name, null);
    assertTrue(document.open(new FileSource(page.getPath()), "image/png", 1));
    return document;
  }

  private long refusals(String setting)
  {
    synchronized (lines) {
      return lines.stream().filter(l -> l.contains("printing is not allowed (" + setting + ")")).count();
    }
  }

  private static int printedCount()
  {
    String[] names = FilePrintService.getFolder().list((d, n) -> n.endsWith(".png"));
    return names == null ? 0 : names.length;
  }

  @Test
  void forbiddenWaysOfPrintingAreRefused() throws Exception
  {
    Document2 document = open("print-permissions", "printSelectedAllowed", "false", "printRangeAllowed", "false",
        "printVisibleAllowed", "false");
    int before = printedCount();
    document.printSelected();
    document.printRange();
    document.printVisible();
    assertEquals(1, refusals("printSelectedAllowed"));
    assertEquals(1, refusals("printRangeAllowed"));
    assertEquals(1, refusals("printVisibleAllowed"));

    // printPage has no setting of its own: it prints
    document.printPage();
    for (int i = 0; i < 100 && printedCount() == before; i++) {
      Thread.sleep(100);
    }
    Thread.sleep(500);
    assertEquals(before + 1, printedCount(), "only the allowed print reaches the printer");

    // printDocumentAllowed=false: the applet turns printing off, every way is refused
    document.setPrintEnabled(false);
    document.printPage();
    assertEquals(1, refusals("printDocumentAllowed"));
    jiLogManager.removeLogWriter("print-permissions");
  }

  @Test
  void copyIsRefusedWhenSwitchedOff() throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    Document2 document = open("copy-permissions");
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    clipboard.setContents(new StringSelection("before"), null);

    // the applet's copy parameter switches copying off
    document.setCopyEnabled(false);
    assertFalse(document.copyPageToClipboard());
    assertEquals("before", clipboard.getData(DataFlavor.stringFlavor));

    document.setCopyEnabled(true);
    assertTrue(document.copyPageToClipboard());
    Image copied = (Image) clipboard.getData(DataFlavor.imageFlavor);
    assertEquals(300, copied.getWidth(null));
    assertEquals(200, copied.getHeight(null));
    jiLogManager.removeLogWriter("copy-permissions");
  }
}
