/*
 * Checks that drawTiledImageAt copies a rectangle out of a source image starting at a given source
 * offset, by drawing into a blank image and reading its pixels back.
 */
package app.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class GraphicsWrapperTest
{
  @Test
  void tiledDrawWithoutBandsTakesTheRectFromTheSourceOffset()
  {
    // a 4x1 source of four colours; the 2x1 rect from source x 2 should show the last two
    BufferedImage src = new BufferedImage(4, 1, BufferedImage.TYPE_INT_RGB);
    int[] colours = { 0x110000, 0x220000, 0x330000, 0x440000 };
    for (int x = 0; x < 4; x++)
      src.setRGB(x, 0, colours[x]);
    BufferedImage out = new BufferedImage(4, 1, BufferedImage.TYPE_INT_RGB);
    Graphics g = out.getGraphics();
    // The 2x1 rect at destination x 0 is filled from source x 2 and 3, so the destination gets the
    // third and fourth colours; destination x 2 lies outside the rect and stays black.
    GraphicsWrapper.drawTiledImageAt(g, new Rectangle(0, 0, 2, 1), src, 2, 0, "gw");
    g.dispose();
    // Masking with 0xFFFFFF drops the alpha byte that getRGB returns, so only the colour is
    // compared.
    assertEquals(0x330000, out.getRGB(0, 0) & 0xFFFFFF);
    assertEquals(0x440000, out.getRGB(1, 0) & 0xFFFFFF);
    assertEquals(0, out.getRGB(2, 0) & 0xFFFFFF);
  }
}
