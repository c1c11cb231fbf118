package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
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
import ji.v1base.ButtonMenu;

/**
 * The annotation tools as the toolbar and menus choose them: a tool's command (the annot
 * bar's ids) starts that tool, and the stamp command shows the stamp menu, whose entry starts the
 * stamp tool with that stamp. (Run under xvfb-run.)
 */
class AnnotationToolChoiceTest
{
  @TempDir
  File dir;

  private static void mouse(Component c, int id, int x, int y)
  {
    AnnotationToolsTest.mouse(c, id, x, y, 1);
  }

  @Test
  void chosenToolsAndStampsArePlacedByMouse() throws Exception
  {
    File png = new File(dir, "t.png");
    ImageIO.write(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB), "png", png);
    File ann = new File(dir, "t.txt");
    Files.write(ann.toPath(), "[EMPTY]".getBytes("UTF-8"));
    Document2 doc = new Document2("choice", null);
    doc.setAnnotationFile(ann.getPath());
    assertTrue(doc.open(new FileSource(png.getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);

    // the rectangle button's command, as a toolbar button or menu entry sends it
    doc.actionPerformed(new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, "annrectangle"));
    mouse(doc.view, MouseEvent.MOUSE_PRESSED, 200, 150);
    mouse(doc.view, MouseEvent.MOUSE_DRAGGED, 260, 190);
    mouse(doc.view, MouseEvent.MOUSE_RELEASED, 260, 190);
    assertEquals(1, doc.getAnnotations(1).size());
    Annotation box = doc.getAnnotations(1).get(0);
    assertEquals(1, box.getType());
    assertEquals(new Rectangle(200, 150, 60, 40), box.getBounds().toRectangle());

    // the stamp button shows the stamp menu; its second entry is chosen and a click places it, drawn
    // with the stamp's text and colour
    doc.addAnnotationStamp(null, "Approved", null, null, null, null);
    doc.addAnnotationStamp(null, "Rejected", "color=#FF0000", "\"", ";", "=");
    doc.actionPerformed(new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, "annstamp"));
    ButtonMenu stamps = doc.getStampChoices();
    assertEquals(2, stamps.getItemCount());
    MenuItem rejected = stamps.getItem(1);
    assertEquals("Rejected", rejected.getLabel());
    rejected.dispatchEvent(new ActionEvent(rejected, ActionEvent.ACTION_PERFORMED, rejected.getActionCommand()));
    mouse(doc.view, MouseEvent.MOUSE_PRESSED, 100, 300);
    mouse(doc.view, MouseEvent.MOUSE_RELEASED, 100, 300);
    assertEquals(2, doc.getAnnotations(1).size());
    Annotation placed = doc.getAnnotations(1).get(1);
    assertEquals(9, placed.getType());
    assertEquals("Rejected", placed.getText());
    assertEquals(Color.red, placed.getColor());
    Rectangle bounds = placed.getBounds().toRectangle();
    assertEquals(new Point(100, 300), bounds.getLocation());
    // the stamp's text is drawn in its colour on the page
    BufferedImage shown = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = shown.createGraphics();
    doc.view.paint(g);
    g.dispose();
    int red = 0;
    for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
      for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
        red += (shown.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
      }
    }
    assertTrue(red > 20, "stamp text drawn: " + red);
  }
}
