package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.graphic.PrintRangeDialog;
import app.printer.jiPrintingServletTest;
import ji.document.datasource.FileSource;
import printer.FilePrintService;

/**
 * Client printing: a document open in Document2 printed through NativePrintTask and the
 * viewer's print task (app.image.PrintTask) on the machine's default javax.print service, here the
 * printer stand-in, which writes each printed page to an image file. The print dialogs are off
 * (printDialog, java2PrintSetupDialog), as a page configures them. The stand-in asks for each page
 * twice, as the JDK's printing does, so the sheet is drawn by the page view's second pass (print2).
 * The page's annotations print with it.
 */
class ClientPrintTest
{
  @TempDir
  File dir;

  private static Set<String> printed()
  {
    String[] names = FilePrintService.getFolder().list();
    Set<String> set = new HashSet<String>();
    if (names != null) {
      for (String name : names) {
        if (name.endsWith(".png")) {
          set.add(name);
        }
      }
    }
    return set;
  }

  /**
   * Opens a TIFF of 300 x 200 pixels, 200 dots an inch across and 100 down (pixel sizes in mm),
   * white with a black box at (50, 50, 200, 100), in a Document2 whose print dialogs are off; pages
   * past the first have boxes 50 pixels narrower each.
   */
  private Document2 open(String name) throws Exception
  {
    return open(name, 1);
  }

  private Document2 open(String name, int pages) throws Exception
  {
    File page = new File(dir, "page.tif");
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tif").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    IIOMetadata metadata = writer.getDefaultImageMetadata(
        ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB), param);
    IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
    for (String axis : new String[] { "HorizontalPixelSize=0.127", "VerticalPixelSize=0.254" }) {
      IIOMetadataNode size = new IIOMetadataNode(axis.split("=")[0]);
      size.setAttribute("value", axis.split("=")[1]);
      dimension.appendChild(size);
    }
    IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
    root.appendChild(dimension);
    metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);
    try (ImageOutputStream out = ImageIO.createImageOutputStream(page)) {
      writer.setOutput(out);
      writer.prepareWriteSequence(null);
      for (int i = 0; i < pages; i++) {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 200);
        g.setColor(Color.BLACK);
        g.fillRect(50, 50, 200 - 50 * i, 100);
        g.dispose();
        writer.writeToSequence(new IIOImage(image, null, metadata), param);
      }
      writer.endWriteSequence();
    } finally {
      writer.dispose();
    }
    return open(name, page, "image/tiff");
  }

  /** Opens the file (of the given type, null: by its name) in a Document2 whose print dialogs are off. */
  private static Document2 open(String name, File file, String mimeType) throws Exception
  {
    app.util.AppEnvironment.getOrCreate(name, false, false, false, true, null, null, null);
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("printDialog", "false");
    parameters.put("java2PrintSetupDialog", "false");
    ViewerConfig.load(name).loadFromMap(parameters);
    Document2 document = new Document2(name, null);
    assertTrue(document.open(new FileSource(file.getPath()), mimeType, 1));
    return document;
  }

  /** Prints the document and answers the one sheet the printer stand-in wrote. */
  private static BufferedImage print(Document2 document) throws Exception
  {
    return print(document, 1).get(0);
  }

  /** Prints the document and answers the sheets (count of them) the printer stand-in wrote, in page order. */
  private static List<BufferedImage> print(Document2 document, int count) throws Exception
  {
    return print(() -> { document.printDocument(); return null; }, count);
  }

  /** Runs the printing and answers the sheets (count of them) the printer stand-in wrote, in page order. */
  private static List<BufferedImage> print(Callable<?> printing, int count) throws Exception
  {
    Set<String> before = printed();
    printing.call();
    Set<String> after = printed();
    for (int i = 0; i < 100 && after.size() < before.size() + count; i++) {
      Thread.sleep(100);
      after = printed();
    }
    after.removeAll(before);
    assertEquals(count, after.size(), "pages printed: " + after);
    List<BufferedImage> sheets = new ArrayList<BufferedImage>();
    for (String name : new TreeSet<String>(after)) {
      sheets.add(ImageIO.read(new File(FilePrintService.getFolder(), name)));
    }
    return sheets;
  }

  /** The bounds (left, top, right, bottom) of the black on the sheet; right is -1 when none is. */
  private static int[] blackBox(BufferedImage sheet)
  {
    int left = sheet.getWidth(), top = sheet.getHeight(), right = -1, bottom = -1;
    for (int y = 0; y < sheet.getHeight(); y++) {
      for (int x = 0; x < sheet.getWidth(); x++) {
        if ((sheet.getRGB(x, y) & 0x808080) == 0) {
          left = Math.min(left, x);
          top = Math.min(top, y);
          right = Math.max(right, x);
          bottom = Math.max(bottom, y);
        }
      }
    }
    return new int[] { left, top, right, bottom };
  }

  @Test
  void printsOpenDocumentToDefaultPrinter() throws Exception
  {
    BufferedImage sheet = print(open("client-print"));
    // The sheet is at 72 dots an inch and the page is printed at its real size: the image's black
    // box of 200 x 100 pixels, an inch by an inch, is on it at 72 x 72.
    int[] box = blackBox(sheet);
    assertTrue(box[2] >= 0, "blank page printed");
    assertEquals(72, box[2] - box[0] + 1, 1, "width of the printed box");
    assertEquals(72, box[3] - box[1] + 1, 1, "height of the printed box");
  }

  /**
   * The page's annotations print with the page, at their place on it, while the
   * printAnnotations setting is on, but not one whose Print right is off (security model 2,
   * PRINT = 0); with the setting off (as the applet's parameter sets it) none do.
   */
  @Test
  void printsThePageAnnotationsUnlessAnnotationPrintingIsOff() throws Exception
  {
    Document2 document = open("client-print-annotations");
    assertTrue(document.addAnnotation("[RECTANGLE]\r\nPAGE = 1\r\nX = 100\r\nY = 160\r\nWIDTH = 100\r\n"
        + "HEIGHT = 30\r\nCOLOR = 255,0,0\r\nLINEWIDTH = 10\r\n[RECTANGLE]\r\nPAGE = 1\r\nX = 220\r\nY = 160\r\n"
        + "WIDTH = 60\r\nHEIGHT = 30\r\nCOLOR = 255,0,0\r\nLINEWIDTH = 10\r\nSECURITYMODEL = 2\r\nPRINT = 0"),
        document.getAnnotationError());
    BufferedImage sheet = print(document);
    int[] box = blackBox(sheet);
    assertTrue(box[2] >= 0, "blank page printed");
    // the rectangle's top edge at page pixel (150, 162) is 100 x 112 pixels from the box's corner:
    // at 200 and 100 dots an inch, 36 x 80 points
    assertEquals(0xFF0000, sheet.getRGB(box[0] + 36, box[1] + 80) & 0xFFFFFF, "annotation on the printed page");
    assertEquals(0xFFFFFF, sheet.getRGB(box[0] + 36, box[1] + 90) & 0xFFFFFF, "the rectangle's inside");
    assertEquals(0xFFFFFF, sheet.getRGB(box[0] + 72, box[1] + 80) & 0xFFFFFF, "annotation with Print off printed");

    document.setPrintAnnotations(false);
    sheet = print(document);
    box = blackBox(sheet);
    assertEquals(0xFFFFFF, sheet.getRGB(box[0] + 36, box[1] + 80) & 0xFFFFFF, "annotation printed while off");
  }

  /** Each page of a 3-page TIFF prints its own content: boxes of 200, 150 and 100 pixels, at 200 dots an inch. */
  @Test
  void printsEachPageOfTheDocument() throws Exception
  {
    List<BufferedImage> sheets = print(open("client-print-pages", 3), 3);
    for (int i = 0; i < 3; i++) {
      int[] box = blackBox(sheets.get(i));
      assertEquals(72 - 18 * i, box[2] - box[0] + 1, 1, "width of the box printed on page " + (i + 1));
    }
  }

  /** The print range key's dialog offers pages 1 to 4; 2 to 3 chosen there prints just those: boxes of 150 and 100 pixels. */
  @Test
  void printsTheRangeChosenInThePrintRangeDialog() throws Exception
  {
    Document2 document = open("client-print-range", 4);
    List<BufferedImage> sheets = print(() -> {
      new Thread(document::printRange).start();
      Window dialog = null;
      for (int i = 0; i < 100 && dialog == null; i++) {
        Thread.sleep(100);
        for (Window w : Window.getWindows()) {
          dialog = w instanceof PrintRangeDialog && w.isShowing() ? w : dialog;
        }
      }
      List<Component> parts = new ArrayList<Component>(Arrays.asList(((Container) dialog.getComponent(0)).getComponents()));
      parts.addAll(Arrays.asList(((Container) dialog.getComponent(1)).getComponents()));
      TextField from = (TextField) parts.get(2), to = (TextField) parts.get(4);
      assertEquals("1-4", from.getText() + "-" + to.getText());
      from.setText("2");
      to.setText("3");
      Button ok = (Button) parts.get(5);
      EventQueue.invokeAndWait(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "")));
      return null;
    }, 2);
    for (int i = 0; i < 2; i++) {
      assertEquals(54 - 18 * i, blackBox(sheets.get(i))[2] - blackBox(sheets.get(i))[0] + 1, 1, "width of the box on sheet " + (i + 1));
    }
  }

  /** A selection that names only page 1 of a 3-page TIFF, shorter than the document, prints that page. */
  @Test
  void printsASelectionShorterThanTheDocument() throws Exception
  {
    Document2 document = open("client-print-short", 3);
    int[] box = blackBox(print(() -> {
      new NativePrintTask(document.documentView, document.printView, null, true, false, 1, new boolean[] { true }, false,
          false, 1, null).run();
      return null;
    }, 1).get(0));
    assertEquals(72, box[2] - box[0] + 1, 1, "width of the box printed");
  }

  /**
   * A page without a resolution (the sample, 850 x 1100 pixels, unit none, framed from 50,50 to
   * 800,1050) is fitted to the sheet keeping its shape: the frame's bottom-right corner is on it.
   */
  @Test
  void printsAPageWithoutResolutionWhole() throws Exception
  {
    BufferedImage sheet = print(open("client-print-whole", new File("sample/sample.tif"), "image/tiff"), 2).get(0);
    int[] box = blackBox(sheet);
    assertEquals(0, sheet.getRGB(box[2], box[3]) & 0x808080, "the frame's bottom-right corner on the sheet");
    assertEquals(0.75, (box[2] - box[0]) / (double) (box[3] - box[1]), 0.01, "the printed frame's shape");
  }

  /**
   * The sample's page turned 90 in the view prints upright with printDocument and turned with
   * printTransformed: its frame, both times fitted to the sheet, 3 by 4 and then 4 by 3.
   */
  @Test
  void printsTheTurnedPageTurnedOnlyAsShown() throws Exception
  {
    Document2 document = open("client-print-transformed", new File("sample/sample.tif"), "image/tiff");
    document.setRotation(90);
    int[] box = blackBox(print(document, 2).get(0));
    assertEquals(0.75, (box[2] - box[0]) / (double) (box[3] - box[1]), 0.01, "the frame printed by printDocument");
    box = blackBox(print(() -> { document.printTransformed(); return null; }, 2).get(0));
    assertEquals(4 / 3.0, (box[2] - box[0]) / (double) (box[3] - box[1]), 0.01, "the frame printed by printTransformed");
  }

  /**
   * Each page of a 2-page PDF, opened by its name only as the applet's filename parameter opens it,
   * prints its own content at its size: boxes 200 and 150 points wide.
   */
  @Test
  void printsEachPageOfPdfDocument() throws Exception
  {
    File file = jiPrintingServletTest.pdf(new File(dir, "pages.pdf"), PDPage.PAGE_SIZE_LETTER, 2);
    List<BufferedImage> sheets = print(open("client-print-pdf", file, null), 2);
    for (int i = 0; i < 2; i++) {
      int[] box = blackBox(sheets.get(i));
      assertEquals(200 - 50 * i, box[2] - box[0] + 1, 1, "width of the box printed on page " + (i + 1));
    }
  }
}
