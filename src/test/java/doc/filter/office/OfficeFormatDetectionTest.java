/*
 * Writes small Office files with Apache POI into a temp folder and opens each one through the
 * openDocument step of WordFormat, PowerPointFormat and ExcelXlsxFilter, in that order. The three
 * results are compared as Arrays.toString text, so a failure shows every filter's answer at once.
 * OOXML and OLE2 files must be accepted by their own filter only. A text file or a plain zip under
 * an Office name must be refused by all three. A separate check calls
 * ExcelXlsxFilter.isSupportedFile on a file name alone.
 */
package doc.filter.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.io.BinaryReader;
import app.io.RandomAccessStream;
import ji.filter.office.asp.xslx.ExcelXlsxFilter;
import ji.filter.office.san.docx.WordFormat;
import ji.filter.office.san.pptx.PowerPointFormat;

/**
 * The open step of the Office filters: each accepts (1) only the documents of its own format,
 * told apart from the document's bytes (OOXML package parts, OLE2 streams), and refuses (0) the
 * others and a document that is neither.
 */
class OfficeFormatDetectionTest
{
  @TempDir
  Path dir;

  /** Result of each filter's open step: Word, PowerPoint, Excel. */
  private int[] openWithEachFilter(File file) throws IOException
  {
    // The order fixes the array positions the assertions read: Word, PowerPoint, Excel. Each call
    // builds new filter instances.
    return new int[] { open(new WordFormat("test"), file), open(new PowerPointFormat("test"), file),
        open(new ExcelXlsxFilter("test"), file) };
  }

  private static int open(OfficeFilter filter, File file) throws IOException
  {
    // Each filter gets its own RandomAccessFile, closed by try-with-resources, so every filter
    // reads the file from a reader of its own.
    try (BinaryReader reader = new RandomAccessStream(new RandomAccessFile(file, "r"))) {
      return filter.openDocument(reader, file.getName(), null, null, false, "test", null, null, true);
    }
  }

  /**
   * The output stream is closed before the File is returned, so the bytes are complete when the
   * filters open it.
   */
  private File write(String name, PoiWriter writer) throws IOException
  {
    File file = dir.resolve(name).toFile();
    try (OutputStream out = new FileOutputStream(file)) {
      writer.write(out);
    }
    return file;
  }

  /**
   * Needed because the POI write calls throw IOException, which a plain Consumer lambda cannot
   * throw.
   */
  private interface PoiWriter
  {
    void write(OutputStream out) throws IOException;
  }

  @Test
  void eachOfficeFormatIsAcceptedByItsOwnFilterOnly() throws IOException
  {
    File docx = write("a.docx", out -> {
      try (XWPFDocument d = new XWPFDocument()) {
        d.createParagraph().createRun().setText("Hello");
        d.write(out);
      }
    });
    File pptx = write("a.pptx", out -> {
      try (XMLSlideShow s = new XMLSlideShow()) {
        s.createSlide();
        s.write(out);
      }
    });
    File xlsx = write("a.xlsx", out -> {
      try (XSSFWorkbook w = new XSSFWorkbook()) {
        w.createSheet("S").createRow(0).createCell(0).setCellValue("x");
        w.write(out);
      }
    });
    File ppt = write("a.ppt", out -> {
      try (HSLFSlideShow s = new HSLFSlideShow()) {
        s.createSlide();
        s.write(out);
      }
    });
    File xls = write("a.xls", out -> {
      try (HSSFWorkbook w = new HSSFWorkbook()) {
        w.createSheet("S").createRow(0).createCell(0).setCellValue("x");
        w.write(out);
      }
    });

    assertEquals("[1, 0, 0]", java.util.Arrays.toString(openWithEachFilter(docx)), "docx");
    assertEquals("[0, 1, 0]", java.util.Arrays.toString(openWithEachFilter(pptx)), "pptx");
    assertEquals("[0, 0, 1]", java.util.Arrays.toString(openWithEachFilter(xlsx)), "xlsx");
    // ppt and xls are OLE2 files, yet their expected results match those of pptx and xlsx: the
    // PowerPoint and Excel filters accept both formats, and Word accepts neither.
    assertEquals("[0, 1, 0]", java.util.Arrays.toString(openWithEachFilter(ppt)), "ppt");
    assertEquals("[0, 0, 1]", java.util.Arrays.toString(openWithEachFilter(xls)), "xls");
  }

  @Test
  void aSpreadsheetFileNameWithoutMimeTypeIsSupportedByTheExcelFilter()
  {
    // With no MIME type given, the answer rests on the name figures.xlsx.
    assertTrue(ExcelXlsxFilter.isSupportedFile("figures.xlsx", null, false));
  }

  @Test
  void aDocumentThatIsNoOfficeFormatIsRefusedByAll() throws IOException
  {
    // Named a.docx but holding ASCII text, so a filter going by the extension alone would accept
    // it; all three must refuse it.
    File text = dir.resolve("a.docx").toFile();
    Files.write(text.toPath(), "Not an Office document, whatever its name says.".getBytes(StandardCharsets.US_ASCII));
    // A valid zip holding only readme.txt, without the package parts of an OOXML file, under an
    // .xlsx name.
    File zip = write("b.xlsx", out -> {
      try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
        z.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
        z.write("a zip that is no OOXML package".getBytes(StandardCharsets.US_ASCII));
        z.closeEntry();
      }
    });

    assertEquals("[0, 0, 0]", java.util.Arrays.toString(openWithEachFilter(text)), "text");
    assertEquals("[0, 0, 0]", java.util.Arrays.toString(openWithEachFilter(zip)), "plain zip");
  }
}
