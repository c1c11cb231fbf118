package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.Document2;
import ji.annotate.api.Annotation;
import ji.document.datasource.FileSource;

/**
 * Annotating as the person at the screen drives it on the page view: drawing with each annotation tool,
 * selecting, moving and resizing by mouse, and the properties dialog a double
 * click opens. (Run under xvfb-run.)
 */
class AnnotationToolsTest
{
  @TempDir
  File dir;

  /** Opens a 500x400 page with the given annotation file; the view shows it at scale 1. */
  private Document2 open(String annotations) throws Exception
  {
    File png = new File(dir, "t.png");
    ImageIO.write(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB), "png", png);
    File ann = new File(dir, "t.txt");
    Files.write(ann.toPath(), annotations.getBytes("UTF-8"));
    Document2 doc = new Document2("tools", null);
    doc.setAnnotationFile(ann.getPath());
    assertTrue(doc.open(new FileSource(png.getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);
    return doc;
  }

  static void mouse(Component c, int id, int x, int y, int clicks)
  {
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
        id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks, false, MouseEvent.BUTTON1));
  }

  /** Presses the key on the page view as AWT does: every key listener the program added hears it. */
  static void key(Component c, int keyCode, char keyChar)
  {
    KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar);
    for (KeyListener l : c.getKeyListeners()) {
      l.keyPressed(e);
    }
  }

  /** Presses at (x,y), drags by (dx,dy) and releases. */
  static void drag(Component view, int x, int y, int dx, int dy)
  {
    mouse(view, MouseEvent.MOUSE_PRESSED, x, y, 1);
    mouse(view, MouseEvent.MOUSE_DRAGGED, x + dx, y + dy, 0);
    mouse(view, MouseEvent.MOUSE_RELEASED, x + dx, y + dy, 1);
  }

  /** Presses at (200,150), drags in steps and releases at (260,190). */
  private static void draw(Component view)
  {
    mouse(view, MouseEvent.MOUSE_PRESSED, 200, 150, 1);
    for (int i = 1; i <= 4; i++) {
      mouse(view, MouseEvent.MOUSE_DRAGGED, 200 + 15 * i, 150 + 10 * i, 0);
    }
    mouse(view, MouseEvent.MOUSE_RELEASED, 260, 190, 1);
  }

  /** Clicks at (x,y) as AWT does: a press, a release and a click of the given count. */
  static void click(Component view, int x, int y, int count)
  {
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
      mouse(view, id, x, y, count);
    }
  }

  /**
   * Each tool the document starts (as the page script's startAnnotation does, by the names it
   * accepts) but the polygons' draws its type with the dragged bounds; an oval is drawn out from
   * its centre, a text is placed where pressed and a note where released.
   */
  @Test
  void eachToolDrawsItsTypeByMouse() throws Exception
  {
    Rectangle dragged = new Rectangle(200, 150, 60, 40);
    Object[][] tools = {{"RECTANGLE", 1}, {"OVAL", 2, new Rectangle(140, 110, 120, 80)}, {"LINE", 4},
        {"ARROW", 5}, {"FREEHAND", 10}, {"REDACT", 11}, {"HIGHLIGHT", 13},
        {"TEXT", 7, new Point(200, 150)}, {"NOTE", 8, new Point(260, 190)}};
    Document2 doc = open("[EMPTY]");
    for (Object[] tool : tools) {
      int before = doc.getAnnotations(1).size();
      doc.startAnnotation((String) tool[0], null);
      draw(doc.view);
      doc.finishAnnotation();
      AnnotationList page = doc.getAnnotations(1);
      assertEquals(before + 1, page.size(), (String) tool[0]);
      Annotation drawn = page.get(page.size() - 1);
      assertEquals(tool[1], drawn.getType(), (String) tool[0]);
      Object expected = tool.length > 2 ? tool[2] : dragged;
      Rectangle bounds = drawn.getBounds().toRectangle();
      assertEquals(expected, expected instanceof Point ? bounds.getLocation() : bounds, (String) tool[0]);
    }
  }

  /** A shape shows on the page while it is dragged out, before the release ends it. */
  @Test
  void aShapeShowsWhileItIsDrawn() throws Exception
  {
    Document2 doc = open("[EMPTY]");
    doc.startAnnotation("RECTANGLE", null);
    mouse(doc.view, MouseEvent.MOUSE_PRESSED, 100, 100, 1);
    mouse(doc.view, MouseEvent.MOUSE_DRAGGED, 200, 180, 0);
    BufferedImage shown = (BufferedImage) doc.view.getDisplayImage();
    assertTrue((shown.getRGB(100, 140) & 0xFFFFFF) != 0, "the edge pressed on is not drawn");
  }

  /** A press selects an annotation and a drag moves it; a drag on its corner handle resizes it. */
  @Test
  void selectMoveAndResizeByMouse() throws Exception
  {
    Document2 doc = open("[RECTANGLE]\r\nPAGE = 1\r\nX = 100\r\nY = 150\r\nWIDTH = 300\r\nHEIGHT = 120");
    Annotation box = doc.getAnnotations(1).get(0);
    mouse(doc.view, MouseEvent.MOUSE_PRESSED, 250, 210, 1);
    assertEquals(box, doc.view.getSelectedAnnotation());
    mouse(doc.view, MouseEvent.MOUSE_DRAGGED, 270, 230, 0);
    mouse(doc.view, MouseEvent.MOUSE_RELEASED, 270, 230, 1);
    assertEquals(new Rectangle(120, 170, 300, 120), box.getBounds().toRectangle(), "moved");
    mouse(doc.view, MouseEvent.MOUSE_PRESSED, 420, 290, 1);
    mouse(doc.view, MouseEvent.MOUSE_DRAGGED, 440, 300, 0);
    mouse(doc.view, MouseEvent.MOUSE_RELEASED, 440, 300, 1);
    assertEquals(new Rectangle(120, 170, 320, 130), box.getBounds().toRectangle(), "resized by the bottom right handle");
  }

  /**
   * A line drawn by mouse is saved from where the drag began (X1) to where it ended (X2); a
   * redaction drawn by mouse is saved with its default fill (annotationRedactColor, black).
   */
  @Test
  void aLineIsSavedFromPressToReleaseAndARedactionWithItsFill() throws Exception
  {
    Document2 doc = open("[EMPTY]");
    doc.startAnnotation("LINE", null);
    draw(doc.view);
    doc.startAnnotation("REDACT", null);
    drag(doc.view, 50, 50, 40, 30);
    doc.setAnnotationsModified(true);
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    String saved = new String(Files.readAllBytes(new File(dir, "t.txt").toPath()), "UTF-8");
    assertTrue(saved.contains("X1 = 200\r\nY1 = 150\r\nX2 = 260\r\nY2 = 190"), saved);
    String redaction = saved.substring(saved.indexOf("[REDACT]"));
    assertTrue(redaction.contains("FILLCOLOR = 0,0,0"), saved);
  }

  /** Each polygon tool: a click adds a vertex, a double click ends the shape, which is saved with its three points. */
  @Test
  void aPolygonByThreeClicksAndADoubleClick() throws Exception
  {
    Document2 doc = open("[EMPTY]");
    String[] tools = {"POLY", "OPENPOLY", "REDACTPOLY", "HIGHLIGHTPOLY"};
    // (within a time limit: a double click that opened the properties dialog would wait for it)
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      for (String tool : tools) {
        doc.startAnnotation(tool, null);
        click(doc.view, 100, 100, 1);
        click(doc.view, 200, 100, 1);
        click(doc.view, 150, 180, 1);
        click(doc.view, 150, 180, 1);
        click(doc.view, 150, 180, 2);
      }
    });
    doc.setAnnotationsModified(true);
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    String saved = new String(Files.readAllBytes(new File(dir, "t.txt").toPath()), "UTF-8");
    assertEquals(tools.length, saved.split("X1 = 100\r\nY1 = 100\r\nX2 = 200\r\nY2 = 100\r\nX3 = 150\r\nY3 = 180\r\n",
        -1).length - 1, saved);
    assertTrue(!saved.contains("X4"), saved);
  }

  /** Keys typed after a text is placed go into it, and the text is saved with them. */
  @Test
  void typedTextGoesIntoANewText() throws Exception
  {
    Document2 doc = open("[EMPTY]");
    doc.startAnnotation("TEXT", null);
    mouse(doc.view, MouseEvent.MOUSE_PRESSED, 100, 100, 1);
    mouse(doc.view, MouseEvent.MOUSE_RELEASED, 100, 100, 1);
    key(doc.view, KeyEvent.VK_H, 'h');
    key(doc.view, KeyEvent.VK_I, 'i');
    doc.setAnnotationsModified(true);
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    String saved = new String(Files.readAllBytes(new File(dir, "t.txt").toPath()), "UTF-8");
    assertTrue(saved.contains("TEXT = hi") && saved.contains("FONTHEIGHT = 12"), saved);
  }

  /** Key events queued behind a key are each handled as their own key: a left arrow, then a typed x. */
  @Test
  void queuedKeyEventsAreHandledAsTheirOwnKeys() throws Exception
  {
    Document2 doc = open("[EMPTY]");
    doc.startAnnotation("TEXT", null);
    mouse(doc.view, MouseEvent.MOUSE_PRESSED, 100, 100, 1);
    mouse(doc.view, MouseEvent.MOUSE_RELEASED, 100, 100, 1);
    key(doc.view, KeyEvent.VK_H, 'h');
    key(doc.view, KeyEvent.VK_I, 'i');
    Annotation text = doc.view.getSelectedAnnotation();
    List<KeyEvent> queued = new ArrayList<KeyEvent>();
    queued.add(new KeyEvent(doc.view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_X, 'x'));
    doc.viewer.handleKeyEvent(doc, text, new KeyEvent(doc.view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
        KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED), null, queued);
    assertEquals("hxi", text.getContents());
  }

  /** Of two annotations the first in the file can be picked and moved too. */
  @Test
  void theFirstOfTwoAnnotationsMoves() throws Exception
  {
    Document2 doc = open("[RECTANGLE]\r\nPAGE = 1\r\nX = 50\r\nY = 50\r\nWIDTH = 100\r\nHEIGHT = 80\r\n"
        + "[RECTANGLE]\r\nPAGE = 1\r\nX = 300\r\nY = 50\r\nWIDTH = 100\r\nHEIGHT = 80");
    drag(doc.view, 100, 90, 20, 30);
    assertEquals(new Rectangle(70, 80, 100, 80), doc.getAnnotations(1).get(0).getBounds().toRectangle());
    assertEquals(new Rectangle(300, 50, 100, 80), doc.getAnnotations(1).get(1).getBounds().toRectangle());
  }

  /** The Delete key deletes the annotation selected by a click. */
  @Test
  void deleteKeyDeletesTheSelectedAnnotation() throws Exception
  {
    Document2 doc = open("[RECTANGLE]\r\nPAGE = 1\r\nX = 100\r\nY = 150\r\nWIDTH = 300\r\nHEIGHT = 120");
    drag(doc.view, 250, 210, 0, 0);
    key(doc.view, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
    assertEquals(0, doc.getAnnotations(1).size());
  }

  /**
   * The annotation bar's buttons: select leaves the tool (a click then draws nothing), delete
   * deletes the selected annotation, save writes the file and restore reads it back.
   */
  @Test
  void annotationBarButtons() throws Exception
  {
    Document2 doc = open("[RECTANGLE]\r\nPAGE = 1\r\nX = 100\r\nY = 150\r\nWIDTH = 300\r\nHEIGHT = 120\r\n"
        + "[OVAL]\r\nPAGE = 1\r\nX = 20\r\nY = 30\r\nWIDTH = 40\r\nHEIGHT = 50");
    for (String button : new String[] {"annrectangle", "annselect"}) {
      doc.actionPerformed(new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, button));
    }
    drag(doc.view, 250, 210, 0, 0);
    assertEquals(2, doc.getAnnotations(1).size(), "no tool after annselect");
    for (String button : new String[] {"anndelete", "annsave"}) {
      doc.actionPerformed(new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, button));
    }
    assertEquals(1, doc.getAnnotations(1).size());
    assertTrue(doc.addAnnotation("[OVAL]\r\nPAGE = 1\r\nX = 200\r\nY = 30\r\nWIDTH = 40\r\nHEIGHT = 50"));
    doc.actionPerformed(new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, "annrestore"));
    assertEquals(1, doc.getAnnotations(1).size(), "restored as saved");
  }

  /** A double click on an annotation opens its properties dialog; OK keeps the comment typed in. */
  @Test
  void propertiesDialogChangesTheAnnotation() throws Exception
  {
    Document2 doc = open("[RECTANGLE]\r\nPAGE = 1\r\nX = 100\r\nY = 150\r\nWIDTH = 300\r\nHEIGHT = 120");
    Annotation box = doc.getAnnotations(1).get(0);
    Thread clicker = new Thread(() -> mouse(doc.view, MouseEvent.MOUSE_CLICKED, 250, 210, 2));
    clicker.start();
    Dialog dialog = null;
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof Dialog && w.isShowing()) {
          dialog = (Dialog) w;
        }
      }
    }
    assertNotNull(dialog, "no properties dialog");
    List<Component> parts = new ArrayList<>();
    collect(dialog, parts);
    List<TextField> fields = new ArrayList<>();
    List<Button> buttons = new ArrayList<>();
    for (Component c : parts) {
      if (c instanceof TextField) {
        fields.add((TextField) c);
      } else if (c instanceof Button) {
        buttons.add((Button) c);
      }
    }
    // the comment field comes first; OK and Cancel are the last two buttons
    fields.get(0).setText("Checked");
    Button ok = buttons.get(buttons.size() - 2);
    EventQueue.invokeAndWait(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "")));
    clicker.join(10000);
    assertEquals("Checked", box.getDescription());
    assertTrue(!dialog.isShowing(), "dialog closed");
    doc.setAnnotationsModified(true);
    assertTrue(doc.saveAnnotations() && doc.reloadAnnotations(), doc.getAnnotationError());
    assertEquals("Checked", doc.getAnnotations(1).get(0).getDescription(), "the comment is saved");
  }

  private static void collect(Container c, List<Component> out)
  {
    for (Component child : c.getComponents()) {
      out.add(child);
      if (child instanceof Container) {
        collect((Container) child, out);
      }
    }
  }
}
