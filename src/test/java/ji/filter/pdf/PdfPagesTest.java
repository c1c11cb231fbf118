package ji.filter.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.decode.RasterFilter;
import app.document.Document2;
import app.document.ViewerConfig;
import app.filter.FilterFactory;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.RandomAccessStream;
import app.util.AppEnvironment;
import ji.document.datasource.FileSource;

/**
 * A PDF opened through Document2 goes to the PDF filter, whose engine draws its pages: each
 * page has its own size and the colours written on it.
 */
public class PdfPagesTest
{
  @TempDir
  File dir;

  /** A page of the given size (points) with a filled rectangle of the colour in its lower left quarter. */
  private static void addPage(PDDocument doc, float w, float h, Color c) throws Exception
  {
    PDPage page = new PDPage(new PDRectangle(w, h));
    doc.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(doc, page);
    cs.setNonStrokingColor(c);
    cs.fillRect(0, 0, w / 2, h / 2);
    cs.close();
  }

  private static void assertColour(Color expected, int rgb, String where)
  {
    Color c = new Color(rgb);
    assertTrue(Math.abs(c.getRed() - expected.getRed()) < 30 && Math.abs(c.getGreen() - expected.getGreen()) < 30
        && Math.abs(c.getBlue() - expected.getBlue()) < 30, where + ": " + c);
  }

  @Test
  void drawsThePagesOfAPdf() throws Exception
  {
    File f = new File(dir, "two.pdf");
    PDDocument pdf = new PDDocument();
    addPage(pdf, 612, 792, Color.RED);
    addPage(pdf, 792, 612, Color.BLUE);
    pdf.save(f.getPath());
    pdf.close();

    // the viewer's start registers its environment before it opens documents
    AppEnvironment.getOrCreate("pdfPages", false, false, false, true, null, null, null);
    Document2 doc = new Document2("pdfPages", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    assertEquals(2, doc.getNumPages());

    Color[] colours = { Color.RED, Color.BLUE };
    for (int p = 1; p <= 2; p++) {
      assertTrue(doc.gotoPage(String.valueOf(p)));
      BufferedImage img = doc.getRenderedImage();
      assertNotNull(img, "page " + p);
      int w = img.getWidth(), h = img.getHeight();
      // page 1 is portrait, page 2 landscape
      assertEquals(p == 1, h > w, "page " + p + " is " + w + "x" + h);
      assertColour(colours[p - 1], img.getRGB(w / 4, h * 3 / 4), "page " + p + " lower left");
      assertColour(Color.WHITE, img.getRGB(w * 3 / 4, h / 4), "page " + p + " upper right");
    }
  }

  /**
   * A multi-page request draws the page at 36 per inch (half its size in points); an A0
   * landscape page is drawn so with the smallest band memory the setting takes.
   */
  @Test
  void drawsALargePageAt36PerInchWithTheSmallestBandMemory() throws Exception
  {
    File f = new File(dir, "a0.pdf");
    PDDocument pdf = new PDDocument();
    addPage(pdf, 3370, 2384, Color.RED);
    pdf.save(f.getPath());
    pdf.close();

    ViewerConfig.load("pdfBands").loadFromMap(Collections.singletonMap("JavaPdfMaxDibBandMemory", "5120"));
    AppEnvironment.getOrCreate("pdfBands", false, false, false, true, null, null, null);
    Document2 doc = new Document2("pdfBands", null);
    try (BinaryReader in = new RandomAccessStream(new RandomAccessFile(f, "r"))) {
      ImageResult header = FilterFactory.create(f.getName(), in, f.getName(), new FileSource(f.getPath()), doc, doc,
          "application/pdf", null, "pdfBands", true, -1, -1, 1, false, -1, new Dimension(0, 0), false, false, false,
          null, null, false, false, false, null, null, null, null, null);
      assertNotNull(header);
      BufferedImage img = RasterFilter.renderImage(header, in, doc, doc, "pdfBands");
      assertNotNull(img);
      assertEquals(1685, img.getWidth());
      assertEquals(1192, img.getHeight());
      assertColour(Color.RED, img.getRGB(1685 / 4, 1192 * 3 / 4), "lower left");
      assertColour(Color.WHITE, img.getRGB(1685 * 3 / 4, 1192 / 4), "upper right");
    }
  }

  /** A search over a PDF finds a word of its second page where it is drawn, and the next match shows that page. */
  @Test
  void findsTheTextOfAPdf() throws Exception
  {
    File f = new File(dir, "text.pdf");
    PDDocument pdf = new PDDocument();
    String[] lines = { "Nothing to see here", "The needle is on page two" };
    for (String line : lines) {
      PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
      pdf.addPage(page);
      PDPageContentStream cs = new PDPageContentStream(pdf, page);
      cs.beginText();
      cs.setFont(PDType1Font.HELVETICA, 24);
      cs.moveTextPositionByAmount(72, 700);
      cs.drawString(line);
      cs.endText();
      cs.close();
    }
    pdf.save(f.getPath());
    pdf.close();

    AppEnvironment.getOrCreate("pdfSearch", false, false, false, true, null, null, null);
    Document2 doc = new Document2("pdfSearch", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    doc.find("NEEDLE", false, true, false);
    for (int i = 0; i < 200 && !doc.searchState.complete; i++) {
      Thread.sleep(50);
    }
    assertEquals(java.util.Collections.singleton(2), doc.getFindResults().keySet(), String.valueOf(doc.getFindResults()));
    assertFirstHitOnItsWord(doc, 2);
  }

  /** Moves to the first hit, on page, and checks that the word is drawn inside its rectangle; gives the rectangle. */
  public static java.awt.Rectangle assertFirstHitOnItsWord(Document2 doc, int page)
  {
    doc.moveToFindResult(false, true);
    doc.moveToFindResult(false, false);
    assertEquals(page, doc.getCurrentPage());
    java.awt.Rectangle r = doc.getFindResults().get(page).get(0).getBounds();
    BufferedImage img = doc.getRenderedImage();
    int ink = 0;
    for (int y = r.y; y < r.getMaxY(); y++) {
      for (int x = r.x; x < r.getMaxX(); x++) {
        ink += (img.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
      }
    }
    assertTrue(ink > r.width * r.height / 10, "the word is drawn inside " + r + ": " + ink);
    return r;
  }
}
