package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.Document2;
import ji.document.datasource.FileSource;

/** J10 in the page view: the view paints the page's annotations, and hiding them takes them off. */
class AnnotationViewTest
{
  @TempDir
  File dir;

  @Test
  void viewPaintsAnnotationsUntilHidden() throws Exception
  {
    BufferedImage im = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 500, 400);
    g.dispose();
    File png = new File(dir, "v.png");
    ImageIO.write(im, "png", png);
    File ann = new File(dir, "v.txt");
    Files.write(ann.toPath(), String.join("\r\n", "[RECTANGLE]", "PAGE = 1", "X = 100", "Y = 150", "WIDTH = 300",
        "HEIGHT = 120", "COLOR = 255,0,0", "LINEWIDTH = 4").getBytes("UTF-8"));
    Document2 doc = new Document2("v", null);
    doc.setAnnotationFile(ann.getPath());
    assertTrue(doc.open(new FileSource(png.getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    assertEquals(1, doc.getAnnotations(1).size(), doc.getAnnotationError());
    doc.view.setSize(500, 400);

    assertEquals(0xFF0000, paint(doc).getRGB(250, 150) & 0xFFFFFF, "rectangle's top edge shown");
    doc.setShowAnnotations(false);
    assertEquals(0xFFFFFF, paint(doc).getRGB(250, 150) & 0xFFFFFF, "rectangle hidden");
    doc.setShowAnnotations(true);
    assertEquals(0xFF0000, paint(doc).getRGB(250, 150) & 0xFFFFFF, "rectangle shown again");
  }

  /** The view painted onto a fresh 500x400 image. */
  private static BufferedImage paint(Document2 doc)
  {
    BufferedImage out = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    doc.view.paint(g);
    g.dispose();
    return out;
  }
}
