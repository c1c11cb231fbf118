/*
 * Checks that Document2 draws each page format as javax.imageio reads it from the same file: TIFFs
 * across compressions and bilevel, grey and colour pages, common image files, and text pages. It
 * also checks that a file with an unknown compression, a damaged one, and a missing page are
 * handled as expected. TIFFs are written with DocumentJobsTest's helpers and, where a test needs
 * it, patched in place by read and patchTag, which walk the first directory in either byte order.
 * Each raster reference is ImageIO's reading of the final file, so a lossy writer or a patched tag
 * changes the reference and the document alike.
 */
package app.document;

import static app.document.DocumentJobsTest.diff;
import static app.document.DocumentJobsTest.page;
import static app.document.DocumentJobsTest.readAll;
import static app.document.DocumentJobsTest.show;
import static app.document.DocumentJobsTest.tiff;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ji.document.datasource.FileSource;

/**
 * Every raster format opened through Document2 is drawn with the pixels javax.imageio reads
 * from the same file (the tree's G4, LZW, strip and Deflate decoders, the rest through
 * javax.imageio), and the decoders' error paths.
 */
class PageFormatsTest
{
  @TempDir
  File dir;

  /**
   * Bilevel gives two pages and grey one; any other kind, such as rgb, gives one colour page; all
   * pages are 203x157.
   */
  private static BufferedImage[] pages(String kind)
  {
    switch (kind) {
      case "bilevel":
        return new BufferedImage[] { page(BufferedImage.TYPE_BYTE_BINARY, 203, 157, 1),
            page(BufferedImage.TYPE_BYTE_BINARY, 203, 157, 2) };
      case "grey":
        return new BufferedImage[] { page(BufferedImage.TYPE_BYTE_GRAY, 203, 157, 3) };
      default:
        return new BufferedImage[] { page(BufferedImage.TYPE_INT_RGB, 203, 157, 4) };
    }
  }

  /**
   * Each row pairs a compression name as the TIFF writer knows it, or none, with the kind of page
   * written.
   */
  @ParameterizedTest(name = "{0} {1}")
  @CsvSource({ "CCITT T.6, bilevel", "CCITT T.4, bilevel", "LZW, bilevel", "none, bilevel", "PackBits, bilevel",
      "LZW, grey", "none, grey", "ZLib, grey", "LZW, rgb", "none, rgb", "Deflate, rgb", "JPEG, rgb" })
  void drawsTiffPages(String compression, String kind) throws Exception
  {
    // none writes with the writer's default parameters.
    File f = tiff(new File(dir, "p.tif"), "none".equals(compression) ? null : compression, pages(kind));
    // The reference is ImageIO's read of the written file, so a JPEG page is compared with its
    // decoded, lossy pixels rather than with the page drawn.
    BufferedImage[] ref = readAll(f);
    Document2 doc = new Document2("pageFormats", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    assertEquals(ref.length, doc.getNumPages());
    for (int p = 1; p <= ref.length; p++) {
      assertTrue(doc.gotoPage(String.valueOf(p)));
      assertEquals(0, diff(ref[p - 1], doc.getRenderedImage(), "bilevel".equals(kind)), "page " + p);
    }
  }

  /** A bilevel page's photometric interpretation (tag 262) turned the other way round is drawn inverted. */
  @ParameterizedTest
  @CsvSource({ "CCITT T.6", "LZW", "none" })
  void honoursBilevelPhotometric(String compression) throws Exception
  {
    byte[] b = Files.readAllBytes(tiff(new File(dir, "p.tif"), "none".equals(compression) ? null : compression,
        pages("bilevel")[0]).toPath());
    // 'I' as the first byte marks a little-endian (II) file; anything else is read big-endian.
    boolean le = b[0] == 'I';
    // Bytes 4 to 7 hold the first directory's offset; its first two bytes count the 12-byte
    // entries that follow.
    int ifd = (int) read(b, 4, 4, le);
    int photometric = -1;
    for (int i = 0; i < read(b, ifd, 2, le); i++) {
      if (read(b, ifd + 2 + 12 * i, 2, le) == 262) {
        // An entry's value sits at offset 8, and reading 2 bytes there gives a short in either
        // byte order, because TIFF keeps short values at the start of the field.
        photometric = (int) read(b, ifd + 2 + 12 * i + 8, 2, le);
      }
    }
    // 0 and 1 swap white and black; any other value read becomes 0.
    patchTag(b, 262, photometric == 0 ? 1 : 0);
    File f = new File(dir, "turned.tif");
    Files.write(f.toPath(), b);
    Document2 doc = new Document2("pageFormats", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    BufferedImage drawn = doc.getRenderedImage();
    // The reference comes from the patched file, so both sides read the swapped tag.
    assertEquals(0, diff(readAll(f)[0], drawn, true));
    assertEquals(0xFFFFFF, drawn.getRGB(0, 0) & 0xFFFFFF, "the diagonal's first pixel, black on the page, is drawn white");
  }

  @ParameterizedTest
  @CsvSource({ "png", "jpg", "gif", "bmp" })
  void drawsImageFiles(String format) throws Exception
  {
    File f = new File(dir, "p." + format);
    // ImageIO.write returns false when no writer takes the format.
    assertTrue(ImageIO.write(page(BufferedImage.TYPE_INT_RGB, 120, 90, 7), format, f));
    Document2 doc = new Document2("pageFormats", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    assertEquals(0, diff(ImageIO.read(f), doc.getRenderedImage(), false));
  }

  /** A blank line of a text page is drawn as a blank band, so the line after it is drawn one line lower. */
  @Test
  void drawsBlankLinesOfTextPages() throws Exception
  {
    Document2 doc = new Document2("pageFormats", null);
    // When a display exists, show gives the text page a window's graphics.
    java.awt.Frame frame = show(doc);
    File f = new File(dir, "t.txt");
    Files.write(f.toPath(), "LINE ONE\n\nLINE THREE\n".getBytes("US-ASCII"));
    assertTrue(doc.open(new FileSource(f.getPath()), "text/plain", 1), doc.getLastError());
    BufferedImage drawn = doc.getRenderedImage();
    frame.dispose();
    // The rows are split into three equal bands, one per line of the file, and dark pixels are
    // counted in each; rows past 3 x line are left out, so the band index stays 0 to 2 (for height
    // 100, rows 0 to 98).
    int line = drawn.getHeight() / 3;
    int[] ink = new int[3];
    for (int y = 0; y < 3 * line; y++) {
      for (int x = 0; x < drawn.getWidth(); x++) {
        if ((drawn.getRGB(x, y) & 0xFF) < 128) {
          ink[y / line]++;
        }
      }
    }
    assertEquals(0, ink[1], "the blank line");
    assertTrue(ink[2] > 0, "the third line is drawn on the third line's rows");
  }

  /** Sets the value of a one-value TIFF directory entry of the first page (either byte order). */
  private static void patchTag(byte[] b, int tag, int value)
  {
    boolean le = b[0] == 'I';
    int ifd = (int) read(b, 4, 4, le);
    int count = (int) read(b, ifd, 2, le);
    for (int i = 0; i < count; i++) {
      int o = ifd + 2 + 12 * i;
      if (read(b, o, 2, le) == tag) {
        // TIFF type 3 is a 2-byte short, and any other type is written as 4 bytes; big-endian puts
        // the high byte first, so 1 as a short is 00 01, or 01 00 little-endian.
        int size = read(b, o + 2, 2, le) == 3 ? 2 : 4;
        for (int k = 0; k < size; k++) {
          b[o + 8 + k] = (byte) (value >> (le ? 8 * k : 8 * (size - 1 - k)));
        }
        return;
      }
    }
    throw new AssertionError("no tag " + tag);
  }

  private static long read(byte[] b, int at, int n, boolean le)
  {
    long v = 0;
    for (int k = 0; k < n; k++) {
      // Assembles n bytes in the file's order: 2A 00 read little-endian and 00 2A read big-endian
      // both give 42.
      v |= (long) (b[at + k] & 255) << (le ? 8 * k : 8 * (n - 1 - k));
    }
    return v;
  }

  @Test
  void refusesUnknownCompressionAndSurvivesDamage() throws Exception
  {
    Document2 doc = new Document2("pageFormats", null);

    byte[] raw = Files.readAllBytes(tiff(new File(dir, "raw.tif"), null, pages("rgb")).toPath());
    // Tag 259 is the TIFF compression field; 99 is set as a value the open is expected to refuse.
    patchTag(raw, 259, 99);
    File unknown = new File(dir, "unknown.tif");
    Files.write(unknown.toPath(), raw);
    assertFalse(doc.open(new FileSource(unknown.getPath()), null, 1), "compression 99 is not drawn");
    assertNotNull(doc.getLastError());

    File g4 = tiff(new File(dir, "g4.tif"), "CCITT T.6", pages("bilevel"));
    byte[] cut = Files.readAllBytes(g4.toPath());
    // Zeroes the middle third of the file's bytes; the file must still open and give a page 203
    // wide.
    for (int i = cut.length / 3; i < 2 * cut.length / 3; i++) {
      cut[i] = 0;
    }
    File damaged = new File(dir, "damaged.tif");
    Files.write(damaged.toPath(), cut);
    assertTrue(doc.open(new FileSource(damaged.getPath()), null, 1), "a damaged strip still opens");
    assertEquals(203, doc.getRenderedImage().getWidth(), "and gives a page of its size");

    // The same Document2 opens a good two-page file after the failures.
    File good = tiff(new File(dir, "good.tif"), "LZW", pages("bilevel"));
    assertTrue(doc.open(new FileSource(good.getPath()), null, 1));
    // There are two pages, so page 3 is refused and page 1 stays current.
    assertFalse(doc.gotoPage("3"), "there is no page 3");
    assertEquals(1, doc.getCurrentPage());
  }
}
