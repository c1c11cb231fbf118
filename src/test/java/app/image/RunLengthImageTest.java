package app.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.io.RandomAccessStream;
import app.render.RegionRenderer;

/**
 * A streamed RunLengthImage whose rows come from its row cache, drawn whole by RegionRenderer; a
 * bilevel one drawn a row at a time into packed bits.
 */
class RunLengthImageTest
{
  /** A streamed image of the given size, each row of mode 0 read from rowCache. */
  private static RunLengthImage cached(int width, int height, int[][] rowCache) throws Exception
  {
    return new RunLengthImage("rl", null, false, width, height, null, null, false, 1, new long[height * 3], null,
        false, true, false, rowCache, false, true, false, ColorMode.C_NONE, 0, null, null, 0L, 204800, true, "rl",
        0, 24, null, false, false, 0L, 0, new long[2]);
  }

  @Test
  void drawsAWideImageAtItsOwnWidthAndHeight() throws Exception
  {
    int[][] rows = { { 0xFF0000, 0x00FF00, 0x0000FF }, { 0x000000, 0xFFFFFF, 0x808080 } };
    BufferedImage out = RegionRenderer.renderWhole("rl", cached(3, 2, rows), ColorModel.getRGBdefault());
    assertNotNull(out);
    assertEquals(3, out.getWidth());
    assertEquals(2, out.getHeight());
    assertEquals(0x0000FF, out.getRGB(2, 0) & 0xFFFFFF);
    assertEquals(0x808080, out.getRGB(2, 1) & 0xFFFFFF);
  }

  @Test
  void aRowMissingFromTheCacheFailsTheDrawing() throws Exception
  {
    int[][] rows = { { 0xFF0000, 0x00FF00, 0x0000FF }, null };
    assertNull(RegionRenderer.renderWhole("rl", cached(3, 2, rows), ColorModel.getRGBdefault()));
  }

  /** A bilevel image of the given rows (short runs, gap first), read from run bytes when encoded. */
  private static RunLengthImage bilevel(int width, List<short[]> rows, boolean encoded, int[] positions, int[] lengths)
      throws Exception
  {
    return new RunLengthImage("rl", rows, encoded, width, rows.size(), null, null, false, 0, null, null, false, false,
        false, null, true, true, false, ColorMode.C_NONE, 2, lengths, positions, 0L, 204800, true, "rl", 0, 1, null,
        false, false, 0L, 0, new long[2]);
  }

  @Test
  void drawIntoDrawsTheRowAsked() throws Exception
  {
    // row 0 sets pixels 1 and 2, row 1 pixel 0
    RunLengthImage image = bilevel(8, Arrays.asList(new short[] { 1, 2 }, new short[] { 0, 1 }), false, null, null);
    byte[] out = new byte[1];
    image.drawInto(image, 0, 0, out, 0, 1, 0, 8);
    assertEquals(0x60, out[0] & 0xFF);
  }

  @Test
  void drawIntoOfAnEncodedImageKeepsTheDecodedRunBytes() throws Exception
  {
    // two rows of run bytes after a leading byte; row 0 is a gap of 2, then 3 set pixels
    File file = File.createTempFile("runs", ".bin");
    file.deleteOnExit();
    Files.write(file.toPath(), new byte[] { 0, 2, 3, 0, 8 });
    RunLengthImage image = bilevel(8, Arrays.asList(null, null), true, new int[] { 1, 3 }, new int[] { 2, 2 });
    image.stream = new RandomAccessStream(new RandomAccessFile(file, "r"));
    byte[] out = new byte[1];
    image.drawInto(image, 0, 0, out, 0, 1, 0, 8);
    image.release();
    assertEquals(0x38, out[0] & 0xFF);
  }

  @Test
  void aShortEncodedRowAfterALongerOneSetsOnlyItsOwnRuns() throws Exception
  {
    // row 0 is a gap of 0 and 3 set pixels; row 1 is a single gap of 5
    File file = File.createTempFile("runs", ".bin");
    file.deleteOnExit();
    Files.write(file.toPath(), new byte[] { 0, 3, 5 });
    RunLengthImage image = bilevel(8, Arrays.asList(null, null), true, new int[] { 0, 2 }, new int[] { 2, 1 });
    image.stream = new RandomAccessStream(new RandomAccessFile(file, "r"));
    byte[] out = new byte[1];
    image.drawInto(image, 0, 0, out, 0, 1, 0, 8);
    image.drawInto(image, 1, 0, out, 0, 1, 0, 8);
    byte[] row = new byte[8];
    image.writeRow(0, row);
    image.writeRow(1, row);
    image.release();
    assertEquals(0, out[0]);
    assertArrayEquals(new byte[8], row);
  }

  @Test
  void aNewEncodedImageReadsARowStoredAtTheStartOfItsStream() throws Exception
  {
    File file = File.createTempFile("runs", ".bin");
    file.deleteOnExit();
    Files.write(file.toPath(), new byte[] { 2, 3 });
    RunLengthImage image = bilevel(8, Arrays.asList((short[]) null), true, new int[] { 0 }, new int[] { 2 });
    image.stream = new RandomAccessStream(new RandomAccessFile(file, "r"));
    byte[] row = image.readBytes(0, false);
    image.release();
    assertEquals(0x38, row[0] & 0xFF);
  }
}
