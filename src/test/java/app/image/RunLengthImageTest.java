package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import org.junit.jupiter.api.Test;

import app.render.RegionRenderer;

/** A streamed RunLengthImage whose rows come from its row cache, drawn whole by RegionRenderer. */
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
}
