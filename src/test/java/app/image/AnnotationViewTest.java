/*
 * Tests the page view's handling of annotations by writing white PNG pages and sectioned "KEY =
 * value" annotation files into a temporary directory. Each test then opens them through Document2,
 * sizes the view to 500x400, paints it into a fresh image and checks single pixels or counts of
 * red pixels. Every test calls open or openFiles, then finishOpen, then view.setSize before
 * painting or sending mouse events; where an annotation file is used, setAnnotationFile comes
 * before open. One test instead draws and edits a line by sending mouse events to the view.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.Document2;
import ji.annotate.api.Annotation;
import ji.document.datasource.FileSource;
import ui.awt.LongPoint;

/** Annotations in the page view: the view paints the page's annotations, and hiding them takes them off. */
class AnnotationViewTest
{
  /**
   * JUnit injects this directory before each test, and every page, form and annotation file is
   * written into it.
   */
  @TempDir
  File dir;

  /** A white 500x400 PNG in dir. */
  private File white(String name) throws Exception
  {
    // The page is plain white, so any coloured pixel read later comes from an annotation or a
    // background image.
    BufferedImage im = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 500, 400);
    g.dispose();
    File png = new File(dir, name);
    ImageIO.write(im, "png", png);
    return png;
  }

  @Test
  void viewPaintsAnnotationsUntilHidden() throws Exception
  {
    File png = white("v.png");
    File ann = new File(dir, "v.txt");
    // The rectangle spans x 100 to 400 and y 150 to 270, so (250, 150) lies on its top edge, which
    // is drawn 4 pixels thick in red.
    Files.write(ann.toPath(), String.join("\r\n", "[RECTANGLE]", "PAGE = 1", "X = 100", "Y = 150", "WIDTH = 300",
        "HEIGHT = 120", "COLOR = 255,0,0", "LINEWIDTH = 4").getBytes("UTF-8"));
    Document2 doc = new Document2("v", null);
    doc.setAnnotationFile(ann.getPath());
    assertTrue(doc.open(new FileSource(png.getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    // The annotation error is the failure message, so a file that fails to parse shows why no
    // annotation was read.
    assertEquals(1, doc.getAnnotations(1).size(), doc.getAnnotationError());
    // The view is given the page's own size, and every check reads view pixels at page
    // coordinates.
    doc.view.setSize(500, 400);

    assertEquals(0xFF0000, paint(doc).getRGB(250, 150) & 0xFFFFFF, "rectangle's top edge shown");
    // Hiding annotations must leave the page's white at the same pixel, and showing them again
    // must bring the red back.
    doc.setShowAnnotations(false);
    assertEquals(0xFFFFFF, paint(doc).getRGB(250, 150) & 0xFFFFFF, "rectangle hidden");
    doc.setShowAnnotations(true);
    assertEquals(0xFF0000, paint(doc).getRGB(250, 150) & 0xFFFFFF, "rectangle shown again");
  }

  /** Page 2 shows its own annotation, not page 1's, once the view moves to it. */
  @Test
  void pageTwoShowsItsOwnAnnotations() throws Exception
  {
    File ann = new File(dir, "p.txt");
    Files.write(ann.toPath(), String.join("\r\n", "[RECTANGLE]", "PAGE = 1", "X = 100", "Y = 150", "WIDTH = 300",
        "HEIGHT = 120", "COLOR = 255,0,0", "LINEWIDTH = 4", "[RECTANGLE]", "PAGE = 2", "X = 50", "Y = 50", "WIDTH = 100",
        "HEIGHT = 100", "COLOR = 0,0,255", "LINEWIDTH = 4").getBytes("UTF-8"));
    Document2 doc = new Document2("p", null);
    doc.setAnnotationFile(ann.getPath());
    // Both pages are passed as file URI strings, and the annotation file holds one rectangle for
    // each page.
    assertTrue(doc.openFiles("pages", new Object[] { white("p1.png").toURI().toString(),
        white("p2.png").toURI().toString() }, 1), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);
    assertTrue(doc.setPageNumber(2), doc.getLastError());
    BufferedImage page = paint(doc);
    // Page 2's blue rectangle starts at (50, 50) and is 100 wide, so (100, 50) lies on its top
    // edge, while page 1's edge pixel (250, 150) must stay white.
    assertEquals(0x0000FF, page.getRGB(100, 50) & 0xFFFFFF, "page 2's rectangle");
    assertEquals(0xFFFFFF, page.getRGB(250, 150) & 0xFFFFFF, "not page 1's");
  }

  /** An arrow's head size (ARROWHEADSIZE) changes the drawn head: 40 pixels back from the tip, the big head is wide. */
  @Test
  void anArrowsHeadSizeChangesTheDrawnHead() throws Exception
  {
    File ann = new File(dir, "h.txt");
    // Both arrows point right with their tips at x 400: the upper one at y 100 with head size 1
    // and line width 1, the lower one at y 300 with head size 25 and no LINEWIDTH key.
    Files.write(ann.toPath(), String.join("\r\n", "[ARROW]", "PAGE = 1", "X1 = 50", "Y1 = 100", "X2 = 400",
        "Y2 = 100", "COLOR = 255,0,0", "LINEWIDTH = 1", "ARROWHEADSIZE = 1", "[ARROW]", "PAGE = 1", "X1 = 50", "Y1 = 300",
        "X2 = 400", "Y2 = 300", "COLOR = 255,0,0", "ARROWHEADSIZE = 25").getBytes("UTF-8"));
    Document2 doc = new Document2("h", null);
    doc.setAnnotationFile(ann.getPath());
    assertTrue(doc.open(new FileSource(white("h.png").getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);
    BufferedImage page = paint(doc);
    int small = 0, big = 0;
    // Column x 360 lies 40 pixels back from both tips; rows 0 to 199 cover the upper arrow and
    // rows 200 to 399 the lower one. The test expects under 5 red pixels for the thin head and
    // over 30 for the wide one.
    for (int y = 0; y < 200; y++) {
      small += (page.getRGB(360, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
      big += (page.getRGB(360, y + 200) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
    }
    assertTrue(small < 5 && big > 30, "the heads' heights 40 px back: " + small + ", " + big);
  }

  /** An arrow whose line runs just past the page's foot still draws the part of its head on the page, whatever its head size. */
  @Test
  void anArrowJustPastThePageFootKeepsItsHead() throws Exception
  {
    File ann = new File(dir, "f.txt");
    // The line lies at y 405, 5 pixels below the 400-pixel page, so only the upper part of the
    // head can reach the page.
    Files.write(ann.toPath(), String.join("\r\n", "[ARROW]", "PAGE = 1", "X1 = 50", "Y1 = 405", "X2 = 400",
        "Y2 = 405", "COLOR = 255,0,0", "ARROWHEADSIZE = 25").getBytes("UTF-8"));
    Document2 doc = new Document2("f", null);
    doc.setAnnotationFile(ann.getPath());
    assertTrue(doc.open(new FileSource(white("f.png").getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);
    BufferedImage page = paint(doc);
    int head = 0;
    // The rows 380 to 399 of column x 360 take the head's upper part, 40 pixels back from the tip.
    for (int y = 380; y < 400; y++) {
      head += (page.getRGB(360, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
    }
    assertTrue(head > 5, "the head's part on the page: " + head);
  }

  /** A line's end handle dragged moves that end alone: the end of a line drawn down and right goes with the drag, its start stays. */
  @Test
  void aLinesEndHandleMovesThatEndAlone() throws Exception
  {
    Document2 doc = new Document2("l", null);
    assertTrue(doc.open(new FileSource(white("l.png").getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);
    // The line is drawn with a press, a drag and a release, and finishAnnotation then ends drawing
    // mode.
    doc.startAnnotation("LINE", null);
    mouse(doc, MouseEvent.MOUSE_PRESSED, 100, 100); // the line drawn from (100,100) to (300,200)
    mouse(doc, MouseEvent.MOUSE_DRAGGED, 300, 200);
    mouse(doc, MouseEvent.MOUSE_RELEASED, 300, 200);
    doc.finishAnnotation();
    Annotation line = doc.getAnnotations(1).get(0);
    // A click at the line's midpoint (200, 150) selects it, so the next press at (300, 200) lands
    // on its end handle.
    mouse(doc, MouseEvent.MOUSE_PRESSED, 200, 150); // selects the line
    mouse(doc, MouseEvent.MOUSE_RELEASED, 200, 150);
    mouse(doc, MouseEvent.MOUSE_PRESSED, 300, 200); // its end handle
    mouse(doc, MouseEvent.MOUSE_DRAGGED, 350, 250);
    mouse(doc, MouseEvent.MOUSE_RELEASED, 350, 250);
    LongPoint start = line.getStartPoint(), end = line.getEndPoint();
    // The start must stay at (100, 100), while the end moves by the drag's (50, 50) to (350, 250).
    assertEquals("100,100 350,250", start.xCoord + "," + start.yCoord + " " + end.xCoord + "," + end.yCoord);
  }

  /**
   * Drag events carry BUTTON1_DOWN_MASK because button 1 is held down during a drag; presses and
   * releases carry no modifier.
   */
  private static void mouse(Document2 doc, int id, int x, int y)
  {
    doc.view.dispatchEvent(new MouseEvent(doc.view, id, System.currentTimeMillis(),
        id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  /** A page drawn over a background image (setBackgroundImage, replacing an array) shows it where the page is white. */
  @Test
  void aPageOverABackgroundImageShowsItWhereThePageIsWhite() throws Exception
  {
    File png = white("b.png");
    // The page gets a black square from (100, 100) to (200, 200), and the form is a plain blue
    // 50x40 image.
    BufferedImage ink = ImageIO.read(png), form = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = ink.createGraphics();
    g.setColor(Color.black);
    g.fillRect(100, 100, 100, 100);
    g.dispose();
    ImageIO.write(ink, "png", png);
    g = form.createGraphics();
    g.setColor(Color.blue);
    g.fillRect(0, 0, 50, 40);
    g.dispose();
    File formPng = new File(dir, "form.png");
    ImageIO.write(form, "png", formPng);
    Document2 doc = new Document2("b", null);
    assertTrue(doc.open(new FileSource(png.getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);
    // An array of background images is set first, and setBackgroundImage then replaces it at index
    // 0 with the blue form.
    doc.setBackgroundImageArray(new Object[] { png.getPath() }, 0);
    doc.setBackgroundImage(formPng.getPath(), 0);
    BufferedImage page = paint(doc);
    // (300, 300) is white on the page, so blue shows through there, while (150, 150) inside the
    // black square keeps the page's ink.
    assertEquals(0x0000FF, page.getRGB(300, 300) & 0xFFFFFF, "the image where the page is white");
    assertEquals(0x000000, page.getRGB(150, 150) & 0xFFFFFF, "the page's ink over it");
  }

  /** The view painted onto a fresh 500x400 image. */
  private static BufferedImage paint(Document2 doc)
  {
    // Each call paints the whole view onto a new black image.
    BufferedImage out = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    doc.view.paint(g);
    g.dispose();
    return out;
  }
}
