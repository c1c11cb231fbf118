/*
 * Tests the page output writers. save() asks OutputFilters for the writer of a type, opens a file
 * sink whose extension comes from that type's format id, feeds the writer the page image read from
 * disk, and reads the written file back with ImageIO. The first test checks the size and colours
 * of a TIFF written unscaled and scaled to fit. threePages() builds a fake PageSource whose
 * provider reports page 2 as still changing. The PDF test uses it to check the drawing order, a
 * page number past the count, and a page that never settles.
 */
package ji.filter.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.filter.PageProvider;
import app.io.BinaryReader;
import app.io.DataSink;
import app.io.RandomAccessStream;
import app.io.StreamFactory;

/**
 * Saving a page image in another format: OutputFilters picks the writer for the requested type,
 * which reads the page image and writes it to the target as TIFF, scaled to the page size when
 * asked.
 */
class OutputFiltersTest
{
  private static final String LOG_ID = "outtest";

  @TempDir
  Path dir;

  /** Writes the page image through the writer for outputType and reads the result back. */
  private BufferedImage save(String outputType, File page, boolean scaledToFit, int width, int height)
      throws Exception
  {
    // Returns null for an unknown type, as the last test shows; here a null filter would fail at
    // the call below with a NullPointerException.
    OutputFilter filter = OutputFilters.createFilter(outputType, LOG_ID);
    File out = dir.resolve("out." + OutputFilters.getExtension(OutputFilters.getFormatId(outputType))).toFile();
    // The sink is closed in the finally block, not by try-with-resources. That way it is flushed
    // and closed before ImageIO reads the file, even when the write assertion fails.
    DataSink target = StreamFactory.getInstance().openFile(out.getPath(), false, false, 0, false, LOG_ID);
    try (BinaryReader in = new RandomAccessStream(new RandomAccessFile(page, "r"))) {
      // Only scaledToFit, width and height differ between the calls made here; every other
      // positional argument stays the same.
      assertTrue(filter.writeWithOptions(target, in, page.getName(), outputType, null, null, scaledToFit, false, 96,
          null, null, width, height, false, 100, 0, null, false, null, false, false, 1, 1));
    } finally {
      target.close();
    }
    BufferedImage written = ImageIO.read(out);
    assertTrue(written != null, "the output is a readable image");
    return written;
  }

  @Test
  void pageImageIsSavedAsTiffAtItsSizeOrScaledToThePage() throws Exception
  {
    // The left half (x < 20) is red and the right half blue. So (5,5) must come out red and
    // (35,25) blue, unless the writer flips or shifts the image.
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++)
        image.setRGB(x, y, x < 20 ? 0xFF0000 : 0x0000FF);
    File page = dir.resolve("page.png").toFile();
    ImageIO.write(image, "png", page);

    BufferedImage tiff = save("image/tiff", page, false, 0, 0);
    assertEquals(40, tiff.getWidth());
    assertEquals(30, tiff.getHeight());
    // Masking with 0xFFFFFF drops the alpha byte that getRGB always sets, so only the colour is
    // compared.
    assertEquals(0xFF0000, tiff.getRGB(5, 5) & 0xFFFFFF);
    assertEquals(0x0000FF, tiff.getRGB(35, 25) & 0xFFFFFF);

    // The short name "tiff" is used here, where the call above used "image/tiff"; both are
    // expected to reach a TIFF writer. 80x60 is exactly twice 40x30, so scaling to fit keeps the
    // aspect ratio and the size must match exactly.
    BufferedImage scaled = save("tiff", page, true, 80, 60);
    assertEquals(80, scaled.getWidth());
    assertEquals(60, scaled.getHeight());
  }

  @Test
  void unknownOutputTypeHasNoWriter() throws Exception
  {
    assertNull(OutputFilters.createFilter("application/x-unknown", LOG_ID));
  }

  /**
   * Three complete pages; page 2 is still being laid out until page 3 is asked for, or for good
   * when stuck. The pages drawn are recorded in order.
   */
  private static PageSource threePages(final List<Integer> drawn, final boolean stuck)
  {
    // This is a one-element array because the anonymous classes can only capture effectively final
    // locals, yet the flag must change.
    final boolean[] changed = { true };
    return new PageSource()
    {
      public float getPageWidth(int pageNumber) { return 100; }
      public float getPageHeight(int pageNumber) { return 100; }
      public int renderPage(java.awt.Graphics2D g, int pageNumber, float scale, java.awt.Rectangle bounds)
      {
        drawn.add(pageNumber);
        return 0;
      }
      public PageProvider getSource()
      {
        return new PageProvider()
        {
          public int getPageCount() { return 3; }
          // Trace when not stuck: page 2 reports a change until page 3 is queried, which clears
          // the flag. When stuck, the flag stays true, so page 2 changes forever.
          public boolean hasPageChanged(int pageNumber)
          {
            if (pageNumber == 3 && !stuck)
              changed[0] = false;
            return pageNumber == 2 && changed[0];
          }
          public boolean isComplete() { return true; }
          public boolean isFailed() { return false; }
        };
      }
      public boolean isAvailable() { return true; }
      public app.filter.FilterCapabilities getCapabilities() { return null; }
    };
  }

  @Test
  void pdfHasEveryPageOnceItIsLaidOutAndFailsWhenAPageCannotBeWritten() throws Exception
  {
    List<Integer> drawn = new ArrayList<>();
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    // With -1 the test expects each of the three pages to be drawn exactly once, in order, so page
    // 2 is drawn only after it stops changing.
    new PdfConverter(threePages(drawn, false), null, null).writePdf(pdf, -1);
    assertEquals(Arrays.asList(1, 2, 3), drawn);
    assertTrue(pdf.size() > 0);

    // Page 5 is past the provider's count of 3, so the converter must throw IOException.
    assertThrows(IOException.class, () -> new PdfConverter(threePages(new ArrayList<>(), false), null, null)
        .writePdf(new ByteArrayOutputStream(), 5), "a page that does not exist");
    // The 20-second preemptive timeout makes a converter that waits forever on page 2 fail the
    // test instead of hanging it.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(IOException.class,
        () -> new PdfConverter(threePages(new ArrayList<>(), true), null, null).writePdf(new ByteArrayOutputStream(), -1)),
        "a page that never stops changing");
  }
}
