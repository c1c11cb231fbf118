package app.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Makes the images shown in place of a page that cannot be shown, one per error kind: a blank
 * placeholder in the kind's colour, as PNG bytes.
 */
public final class ErrorImageFactory
{
  /** The size of the placeholder images, in pixels. */
  private static final int SIZE = 64;

  private ErrorImageFactory()
  {
  }

  /** The PNG bytes of a placeholder filled with the colour, or null when it cannot be made. */
  public static byte[] toBytesDefault(int code, Color color)
  {
    BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, SIZE, SIZE);
    g.dispose();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}
