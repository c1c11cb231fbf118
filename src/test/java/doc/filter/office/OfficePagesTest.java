package doc.filter.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hslf.usermodel.HSLFAutoShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import app.document.Document2;
import app.util.AppEnvironment;
import ji.document.datasource.FileSource;

/**
 * Office files written with POI, opened through Document2, go to their Office filter, whose
 * engine draws the page: a slide with a red box shows it where the slide has it; a Word page shows
 * its lines of text at the top of a Letter page, a sheet its cells over its page.
 */
class OfficePagesTest
{
  @TempDir
  File dir;

  private File write(String ext) throws Exception
  {
    File f = new File(dir, "doc." + ext);
    try (OutputStream out = new FileOutputStream(f)) {
      switch (ext) {
        case "docx": {
          XWPFDocument d = new XWPFDocument();
          for (int i = 0; i < 5; i++)
            d.createParagraph().createRun().setText("The quick brown fox jumps over the lazy dog, line " + i + ".");
          d.write(out);
          d.close();
          break;
        }
        case "xlsx":
        case "xls": {
          Workbook wb = "xls".equals(ext) ? new HSSFWorkbook() : new XSSFWorkbook();
          Sheet s = wb.createSheet("Figures");
          for (int r = 0; r < 10; r++)
            for (int c = 0; c < 4; c++)
              s.createRow(r).createCell(c).setCellValue("WWWWWW" + r);
          for (int r = 0; r < 10; r++)
            for (int c = 0; c < 4; c++)
              s.getRow(r).createCell(c).setCellValue("WWWWWW" + r);
          wb.write(out);
          wb.close();
          break;
        }
        case "pptx": {
          XMLSlideShow show = new XMLSlideShow();
          XSLFSlide slide = show.createSlide();
          XSLFAutoShape box = slide.createAutoShape();
          box.setShapeType(ShapeType.RECT);
          box.setAnchor(new Rectangle(0, 0, 360, 270));
          box.setFillColor(Color.RED);
          show.write(out);
          show.close();
          break;
        }
        case "ppt": {
          HSLFSlideShow show = new HSLFSlideShow();
          HSLFSlide slide = show.createSlide();
          HSLFAutoShape box = new HSLFAutoShape(ShapeType.RECT);
          box.setAnchor(new Rectangle(0, 0, 360, 270));
          box.setFillColor(Color.RED);
          slide.addShape(box);
          show.write(out);
          show.close();
          break;
        }
        default:
          throw new IllegalArgumentException(ext);
      }
    }
    return f;
  }

  private static int dark(BufferedImage img, int x0, int y0, int x1, int y1)
  {
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++)
        if ((img.getRGB(x, y) & 0xFF) < 100 && (img.getRGB(x, y) >> 8 & 0xFF) < 100)
          n++;
    return n;
  }

  private static Document2 open(File f) throws Exception
  {
    String id = "officePages" + f.getName();
    // the viewer's start registers its environment before it opens documents
    AppEnvironment.getOrCreate(id, false, false, false, true, null, null, null);
    Document2 doc = new Document2(id, null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    return doc;
  }

  /** A Word document's page count reaches the document, and page 2 (an Excel workbook's sheet 2) is drawn. */
  @ParameterizedTest
  @ValueSource(strings = { "docx", "xlsx" })
  void drawsPageTwoOfAnOfficeFile(String ext) throws Exception
  {
    File f = new File(dir, "two." + ext);
    try (OutputStream out = new FileOutputStream(f)) {
      if (ext.equals("docx")) {
        XWPFDocument d = new XWPFDocument();
        for (int i = 0; i < 80; i++) // more lines than a Letter page holds
          d.createParagraph().createRun().setText("Line " + i);
        d.write(out);
      } else {
        Workbook wb = new XSSFWorkbook();
        wb.createSheet("One").createRow(0).createCell(0).setCellValue("A");
        wb.createSheet("Two").createRow(0).createCell(0).setCellValue("WWWWWWWW");
        wb.write(out);
      }
    }
    Document2 doc = open(f);
    assertEquals(2, doc.getNumPages());
    long first = doc.getRenderedImageChecksum();
    assertTrue(doc.setPageNumber(2), doc.getLastError());
    assertNotEquals(first, doc.getRenderedImageChecksum());
  }

  @ParameterizedTest
  @ValueSource(strings = { "docx", "xlsx", "xls", "pptx", "ppt" })
  void drawsThePageOfAnOfficeFile(String ext) throws Exception
  {
    Document2 doc = open(write(ext));
    assertEquals(1, doc.getNumPages());
    BufferedImage img = doc.getRenderedImage();
    assertNotNull(img);
    int w = img.getWidth(), h = img.getHeight();
    if (ext.startsWith("ppt")) {
      // a 720 x 540 pt slide with the red box in its upper left quarter
      assertEquals(720.0 / 540.0, (double) w / h, 0.02);
      Color c = new Color(img.getRGB(w / 4, h / 4));
      assertTrue(c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60, "box: " + c);
      assertEquals(Color.WHITE.getRGB(), img.getRGB(w * 3 / 4, h * 3 / 4) | 0xFF000000, "outside the box");
    } else if (ext.equals("docx")) {
      // five lines of text at the top of a Letter page, nothing below
      assertEquals(8.5 / 11, (double) w / h, 0.02);
      assertTrue(dark(img, 0, 0, w, h / 4) > 50, "no text drawn");
      assertEquals(0, dark(img, 0, h / 4, w, h));
    } else {
      // the sheet's page holds its ten rows of cells down to its bottom margin
      assertTrue(dark(img, 0, 0, w, h / 2) > 50, "no cells drawn in the upper half");
      assertTrue(dark(img, 0, h / 2, w, h) > 50, "no cells drawn in the lower half");
      assertEquals(0, dark(img, 0, h - h / 20, w, h), "bottom margin");
    }
  }
}
