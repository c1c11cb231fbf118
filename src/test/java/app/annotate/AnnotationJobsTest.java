package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.document.BurnAnnotationTask;
import app.document.Document2;
import app.image.ImageResult;
import ji.annotate.api.Annotation;
import ji.document.datasource.FileSource;
import ui.awt.AwtRectangle;
import ui.awt.LongDimension;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * The jobs of annotating and burning annotations through the document controller and its annotation editor: load
 * and draw, create, move and delete, save and read back, the parser's rules, and the burn request.
 */
class AnnotationJobsTest
{
  /** The notes' minimal valid input (with line widths): a red rectangle, a line and a text on page 1. */
  static final String EXAMPLE = String.join("\r\n", "[RECTANGLE]", "PAGE = 1", "X = 100", "Y = 150", "WIDTH = 300",
      "HEIGHT = 120", "COLOR = 255,0,0", "LINEWIDTH = 4", "[LINE]", "PAGE = 1", "X1 = 10", "Y1 = 10", "X2 = 200",
      "Y2 = 10", "LINEWIDTH = 4", "[TEXT]",
      "PAGE = 1", "X = 50", "Y = 60", "FONTHEIGHT = 24", "TEXT = Hello");

  @TempDir
  File dir;

  /** Opens a white 500x400 PNG with the given annotation file. */
  private Document2 open(String name, String annotations) throws Exception
  {
    return open(dir, name, annotations);
  }

  /** Saves the document's annotations to its file, name.txt, and gives the text saved. */
  private String saved(Document2 doc, String name) throws Exception
  {
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    return new String(Files.readAllBytes(new File(dir, name + ".txt").toPath()), "UTF-8");
  }

  /** Opens a white 500x400 PNG in dir with an annotation file of the given text. */
  static Document2 open(File dir, String name, String annotations) throws Exception
  {
    File ann = new File(dir, name + ".txt");
    Files.write(ann.toPath(), annotations.getBytes("UTF-8"));
    return open(dir, name, doc -> doc.setAnnotationFile(ann.getPath()));
  }

  /** Opens a white 500x400 PNG in dir, its annotation file set by annotationFile before the open. */
  static Document2 open(File dir, String name, Consumer<Document2> annotationFile) throws Exception
  {
    BufferedImage im = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 500, 400);
    g.dispose();
    File png = new File(dir, name + ".png");
    ImageIO.write(im, "png", png);
    Document2 doc = new Document2(name, null);
    annotationFile.accept(doc);
    assertTrue(doc.open(new FileSource(png.getPath()), null, 1), doc.getLastError());
    doc.finishOpen();
    return doc;
  }

  /** The parser as the editor builds it, on the document as its context. */
  private static AnnotationList parse(Document2 doc, String text) throws Exception
  {
    AnnotationDataParser p = new AnnotationDataParser(doc.getParentId(), 0, "user", false, doc, null,
        new SimpleDateFormat());
    return p.parseAnnotations(doc, null, null, text.split("\r\n"), false, true, false);
  }

  /** The number of annotations parsed (none when the parser returns no list). */
  private static int count(AnnotationList list)
  {
    return list == null ? 0 : list.size();
  }

  /** A short text of each annotation: type, page and bounds. */
  static List<String> describe(AnnotationList list)
  {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      Annotation a = list.get(i);
      out.add(a.getType() + "@" + a.getPage(0) + " " + a.getBounds() + " " + a.getColor() + " " + a.getText());
    }
    Collections.sort(out);
    return out;
  }

  /** Loading and drawing: the file's annotations are read on open and drawn onto the page. */
  @Test
  void loadsAFileAndDrawsItsAnnotations() throws Exception
  {
    Document2 doc = open("a1", EXAMPLE);
    AnnotationList list = doc.getAnnotations(1);
    assertEquals(3, list.size(), doc.getAnnotationError());
    BufferedImage page = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 500, 400);
    doc.view.setSize(500, 400);
    ImageResult view = doc.getCurrentImageHeader();
    assertNotNull(view);
    if (view.canvas == null) {
      view.canvas = doc.view;
    }
    doc.viewer.drawAnnotations(view, g, list, 1.0, 0, 0, false, 0, false, doc, new AwtRectangle(0L, 0L, 500, 400),
        new LongDimension(500, 400), true, false, false, false, 1, null, null, false, true);
    g.dispose();
    assertEquals(0xFF0000, page.getRGB(250, 150) & 0xFFFFFF, "rectangle's top edge");
    assertEquals(0xFFFFFF, page.getRGB(250, 210) & 0xFFFFFF, "rectangle's inside");
    assertTrue((page.getRGB(100, 10) & 0xFFFFFF) != 0xFFFFFF, "line");
  }

  /**
   * Every kind of annotation drawn: on the page view (in a window, as a highlight is blended with the page
   * under it), an oval is drawn round, an oval with a FILLCOLOR, a highlight and a note filled.
   */
  @Test
  void drawsAnOvalAHighlightAndANote() throws Exception
  {
    Document2 doc = open("a6", String.join("\r\n", "[OVAL]", "PAGE = 1", "X = 20", "Y = 20", "WIDTH = 120",
        "HEIGHT = 80", "COLOR = 0,0,255", "LINEWIDTH = 3", "[HIGHLIGHT]", "PAGE = 1", "X = 200", "Y = 20",
        "WIDTH = 100", "HEIGHT = 50", "FILLCOLOR = 255,255,0", "[NOTE]", "PAGE = 1", "X = 20", "Y = 200",
        "WIDTH = 100", "HEIGHT = 80", "TEXT = Note", "[OVAL]", "PAGE = 1", "X = 350", "Y = 20", "WIDTH = 100",
        "HEIGHT = 80", "COLOR = 0,0,255", "FILLCOLOR = 0,255,0", "LINEWIDTH = 3"));
    Frame window = new Frame();
    try {
      window.add(doc);
      window.addNotify();
      doc.view.setSize(500, 400);
      BufferedImage page = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = page.createGraphics();
      doc.view.paint(g);
      g.dispose();
      int oval = 0;
      for (int x = 20; x <= 140; x++) {
        oval += (page.getRGB(x, 60) & 0xFFFFFF) == 0x0000FF ? 1 : 0;
      }
      assertTrue(oval >= 4 && oval < 20, "the oval's left and right sides: " + oval);
      assertEquals(0x00FF00, page.getRGB(400, 60) & 0xFFFFFF, "the filled oval's inside");
      assertEquals(0xFFFF00, page.getRGB(250, 45) & 0xFFFFFF, "the highlight's inside");
      assertTrue((page.getRGB(60, 250) & 0xFFFFFF) != 0xFFFFFF, "the note's inside");
      int text = 0;
      for (int x = 25; x < 115; x++) {
        for (int y = 205; y < 275; y++) {
          text += (page.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
        }
      }
      assertTrue(text > 10, "the note's text");
    } finally {
      window.dispose();
    }
  }

  /** Local save of annotations: a file: URL (as the applet resolves annotationFile and annotationSave) is written to its file. */
  @Test
  void savesToFileUrls() throws Exception
  {
    File ann = new File(dir, "a7.txt");
    Files.write(ann.toPath(), EXAMPLE.getBytes("UTF-8"));
    Document2 doc = open(dir, "a7", d -> d.setAnnotationFile(toUrl(ann)));
    assertTrue(doc.addAnnotation("[OVAL]\r\nPAGE = 1\r\nX = 20\r\nY = 30\r\nWIDTH = 40\r\nHEIGHT = 50"));
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    assertTrue(new String(Files.readAllBytes(ann.toPath()), "UTF-8").contains("[OVAL]"));
    File saved = new File(dir, "saved.txt");
    doc.setSaveUrl(saved.toURI().toString());
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("[RECTANGLE]"));
  }

  private static URL toUrl(File f)
  {
    try {
      return f.toURI().toURL();
    } catch (java.net.MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Creating, moving and deleting annotations through the document's calls into the editor. */
  @Test
  void createsMovesAndDeletes() throws Exception
  {
    Document2 doc = open("a2", "[EMPTY]");
    assertEquals(0, doc.getAnnotations().size());
    assertTrue(doc.addAnnotation("[OVAL]\r\nPAGE = 1\r\nX = 20\r\nY = 30\r\nWIDTH = 40\r\nHEIGHT = 50"),
        doc.getAnnotationError());
    assertEquals(1, doc.getAnnotations().size());
    Annotation a = doc.getAnnotations().get(0);
    a.moveBy(5, 7);
    assertEquals(25, a.getBounds().x);
    assertEquals(37, a.getBounds().y);
    assertTrue(doc.deleteAnnotation("id=" + a.getId()));
    assertEquals(0, doc.getAnnotations().size());
  }

  /** Save and read back: the saved file reloads to the same annotations (a stamp with its WIDTH and HEIGHT). */
  @Test
  void savesAndReadsBackTheSameAnnotations() throws Exception
  {
    Document2 doc = open("a3", EXAMPLE + "\r\n[STAMP]\r\nPAGE = 1\r\nX = 20\r\nY = 30\r\nRESOURCE = s.png\r\nWIDTH = 250\r\nHEIGHT = 100");
    List<String> before = describe(doc.getAnnotations());
    assertEquals(4, before.size());
    assertTrue(before.get(3).contains("width=250,height=100"), before.toString());
    doc.setAnnotationsModified(true);
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    assertTrue(doc.reloadAnnotations(), doc.getAnnotationError());
    assertEquals(before, describe(doc.getAnnotations()));
  }

  /** An annotation template: its annotations are shown (once, when set again) and a save writes the file's own only. */
  @Test
  void aSaveAfterATemplateWritesTheFilesOwnAnnotationsOnly() throws Exception
  {
    File template = new File(dir, "t1.txt");
    Files.write(template.toPath(), "[OVAL]\r\nPAGE = 1\r\nX = 20\r\nY = 30\r\nWIDTH = 40\r\nHEIGHT = 50".getBytes("UTF-8"));
    Document2 doc = open("a16", EXAMPLE);
    doc.setAnnotationTemplate(template.getPath());
    doc.setAnnotationTemplate(template.getPath());
    assertEquals(4, doc.getAnnotations().size());
    assertFalse(saved(doc, "a16").contains("[OVAL]"));
  }

  /** A saved annotation reads back with its own line width: a highlight of width 0 after a rectangle of width 4 stays 0. */
  @Test
  void aWidthZeroAnnotationAfterAWiderOneReadsBackWithWidthZero() throws Exception
  {
    Document2 doc = open("a14", "[RECTANGLE]\r\nPAGE = 1\r\nX = 100\r\nY = 150\r\nWIDTH = 300\r\nHEIGHT = 120\r\nLINEWIDTH = 4"
        + "\r\n[HIGHLIGHT]\r\nPAGE = 1\r\nX = 20\r\nY = 30\r\nWIDTH = 50\r\nHEIGHT = 40\r\nLINEWIDTH = 0");
    doc.setAnnotationsModified(true);
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    assertTrue(doc.reloadAnnotations(), doc.getAnnotationError());
    List<String> widths = new ArrayList<>();
    for (int i = 0; i < doc.getAnnotations().size(); i++) {
      widths.add(doc.getAnnotations().get(i).getType() + ":" + doc.getAnnotations().get(i).getLineWidth());
    }
    Collections.sort(widths);
    assertEquals("[13:0, 1:4]", widths.toString());
  }

  /** FileNet data: arrows after one with LINEWIDTH = 2 and none of their own are drawn doubled once (4), not 8 and 16. */
  @Test
  void fileNetArrowsWithoutALineWidthAreDoubledOnce() throws Exception
  {
    String arrow = "[ARROW]\r\nPAGE = 1\r\nX1 = 10\r\nY1 = 10\r\nX2 = 90\r\nY2 = 90";
    File ann = new File(dir, "a31.txt");
    Files.write(ann.toPath(), (arrow + "\r\nLINEWIDTH = 2\r\n" + arrow + "\r\n" + arrow).getBytes("UTF-8"));
    Document2 doc = open(dir, "a31", d -> {
      d.getDocumentConfig().setBooleanValue(app.document.ViewerSettings.filenetGroup, true);
      d.setAnnotationFile(ann.getPath());
    });
    List<Integer> widths = new ArrayList<>();
    for (int i = 0; i < doc.getAnnotations().size(); i++) {
      widths.add(doc.getAnnotations().get(i).getLineWidth());
    }
    assertEquals("[4, 4, 4]", widths.toString(), doc.getAnnotationError());
  }

  /** A stamp resized by its bottom right handle (in a window at scale 1) grows by the drag, in the file. */
  @Test
  void aStampResizedByItsHandleGrowsByTheDrag() throws Exception
  {
    Document2 doc = open("a13", "[STAMP]\r\nPAGE = 1\r\nX = 20\r\nY = 30\r\nRESOURCE = text:Paid\r\nWIDTH = 250\r\nHEIGHT = 100");
    Frame window = new Frame();
    try {
      window.add(doc);
      window.addNotify();
      doc.view.setSize(500, 400);
      EventQueue.invokeAndWait(() -> { // on the event thread, so no paint runs meanwhile
        AnnotationToolsTest.click(doc.view, 100, 80, 1);
        AnnotationToolsTest.drag(doc.view, 270, 130, 30, 20);
      });
    } finally {
      window.dispose();
    }
    String saved = saved(doc, "a13");
    assertTrue(saved.contains("X = 20\r\nY = 30\r\n") && saved.contains("WIDTH = 280\r\nHEIGHT = 120"), saved);
  }

  /** A shape drawn by mouse on page 2 is saved on page 2. */
  @Test
  void aShapeDrawnOnPage2IsSavedOnPage2() throws Exception
  {
    Document2 doc = open("a10", "[EMPTY]");
    String png = new File(dir, "a10.png").toURI().toString();
    assertTrue(doc.openFiles("pages", new Object[] { png, png }, 2), doc.getLastError());
    doc.finishOpen();
    doc.view.setSize(500, 400);
    doc.startAnnotation("RECTANGLE", null);
    AnnotationToolsTest.drag(doc.view, 50, 50, 40, 30);
    String saved = saved(doc, "a10");
    assertTrue(saved.contains("[RECTANGLE]\r\nPAGE = 2\r\nX = 50\r\nY = 50\r\n"), saved);
  }

  /** A square drawn by the square tool reads back with equal sides. */
  @Test
  void aSquareDrawnByTheSquareToolReadsBackWithEqualSides() throws Exception
  {
    Document2 doc = open("a11", "[EMPTY]");
    doc.view.setSize(500, 400);
    doc.startAnnotation("SQUARE", null);
    AnnotationToolsTest.drag(doc.view, 50, 50, 40, 30);
    assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    assertTrue(doc.reloadAnnotations(), doc.getAnnotationError());
    Annotation a = doc.getAnnotations().get(0);
    AwtRectangle box = a.getBounds();
    assertEquals("1 50,50 40x40", a.getType() + " " + box.x + "," + box.y + " " + box.width + "x" + box.height);
  }

  /** sample/sample.tif in the two-page view at scale 0.5, drawn once, with an annotation file of the given text. */
  private Document2 openTwoPages(String name, String annotations) throws Exception
  {
    Document2 doc = open(name, annotations);
    assertTrue(doc.open(new FileSource("sample/sample.tif"), null, 1), doc.getLastError()); // 850x1100, two pages
    doc.finishOpen();
    doc.setDisplayMode(1);
    doc.view.setSize(860, 560);
    doc.view.setScale(0.5, false); // the pages 425 wide, the page beside from x 435
    doc.view.getDisplayImage(); // the pages as shown
    return doc;
  }

  /** The two-page view: a shape drawn over the page beside is saved on that page, in its pixels. */
  @Test
  void aShapeDrawnOverThePageBesideIsSavedOnIt() throws Exception
  {
    Document2 doc = openTwoPages("a12", "[EMPTY]");
    doc.startAnnotation("RECTANGLE", null);
    AnnotationToolsTest.drag(doc.view, 485, 50, 40, 30);
    String saved = saved(doc, "a12");
    assertTrue(saved.contains("[RECTANGLE]\r\nPAGE = 2\r\nX = 100\r\nY = 100\r\nWIDTH = 80\r\nHEIGHT = 60\r\n"), saved);
  }

  /** The two-page view: an annotation of the page beside, dragged there, is saved moved by the drag in its pixels, on its page. */
  @Test
  void anAnnotationDraggedOnThePageBesideIsSavedMoved() throws Exception
  {
    Document2 doc = openTwoPages("a14", "[RECTANGLE]\r\nPAGE = 2\r\nX = 100\r\nY = 100\r\nWIDTH = 80\r\nHEIGHT = 60");
    AnnotationToolsTest.drag(doc.view, 500, 60, 40, 30); // on the rectangle, at 485,50 to 525,80
    String saved = saved(doc, "a14");
    assertTrue(saved.contains("[RECTANGLE]\r\nPAGE = 2\r\nX = 180\r\nY = 160\r\nWIDTH = 80\r\nHEIGHT = 60\r\n"), saved);
  }

  /** A save after a delete: the page it was on is posted whole, with the annotations left on it. */
  @Test
  void aDeletionThenSavePostsTheOthers() throws Exception
  {
    Document2 doc = open("a8", EXAMPLE);
    List<String> posted = postedAfterADelete(doc);
    assertEquals(1, posted.size());
    assertTrue(posted.get(0).contains("[LINE]") && posted.get(0).contains("[TEXT]")
        && !posted.get(0).contains("[EMPTY]"), posted.get(0));
  }

  /** A save after the page script's openFile (the applet closes the document, then opens the file) keeps the file's annotation. */
  @Test
  void aSaveAfterAnApiOpenKeepsTheFilesAnnotation() throws Exception
  {
    Document2 doc = open("a17", EXAMPLE);
    doc.closeDocument(false, true);
    assertTrue(doc.openFile("sample/sample.tif", 1), doc.getLastError());
    String saved = saved(doc, "a17");
    assertTrue(saved.contains("[RECTANGLE]"), saved);
  }

  /** A second document opened without an annotation file shows none of the first one's annotations. */
  @Test
  void aSecondDocumentOpenedWithoutAnnotationFileHasNoneOfTheFirstsAnnotations() throws Exception
  {
    Document2 doc = open(dir, "a30", d -> { });
    assertTrue(doc.addAnnotation(EXAMPLE), doc.getAnnotationError());
    assertTrue(doc.openFile("sample/sample.tif", 1), doc.getLastError());
    assertEquals(0, doc.getAnnotations().size());
  }

  /** A save after a failed openFile (the document is closed) writes nothing and keeps the file's annotation. */
  @Test
  void aSaveAfterAFailedOpenKeepsTheFilesAnnotation() throws Exception
  {
    Document2 doc = open("a18", EXAMPLE);
    doc.closeDocument(false, true);
    assertFalse(doc.openFile(new File(dir, "nosuch.tif").getPath(), 1));
    assertFalse(doc.saveAnnotations());
    String kept = new String(Files.readAllBytes(new File(dir, "a18.txt").toPath()), "UTF-8");
    assertTrue(kept.contains("[RECTANGLE]") && doc.getAnnotationError() != null, kept);
  }

  /** A viewer's save after a delete on page 1 posts the whole file, page 2's annotation too. */
  @Test
  void aViewersSaveAfterADeletePostsTheOtherPagesToo() throws Exception
  {
    String id = new viewer.applet.ViewONE_AppletImpl().getInstanceId(); // the viewer, and its document's id
    Document2 doc = open(id, EXAMPLE + "\r\n[TEXT]\r\nPAGE = 2\r\nX = 50\r\nY = 60\r\nFONTHEIGHT = 24\r\nTEXT = Two");
    List<String> posted = postedAfterADelete(doc);
    assertTrue(posted.size() == 1 && posted.get(0).contains("TEXT = Two"), String.valueOf(posted));
  }

  /** What a save by POST sends after the document's first annotation is deleted. */
  private static List<String> postedAfterADelete(Document2 doc) throws Exception
  {
    List<String> posted = Collections.synchronizedList(new ArrayList<String>());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/save", ex -> {
      posted.add(java.net.URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
      reply(ex, "text/plain", "OK");
    });
    server.start();
    try {
      doc.setSaveTarget("http://127.0.0.1:" + server.getAddress().getPort() + "/save", "post");
      assertTrue(doc.deleteAnnotation("id=" + doc.getAnnotations().get(0).getId()));
      assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    } finally {
      server.stop(0);
    }
    return posted;
  }

  /** A save after one the server failed (500) is marked saved: the pages it posted are no longer pending. */
  @Test
  void aSaveAfterAFailedOneIsMarkedSaved() throws Exception
  {
    Document2 doc = open("a32", EXAMPLE);
    int[] posts = {0};
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/save", ex -> {
      ex.getRequestBody().readAllBytes();
      if (posts[0]++ == 0) {
        ex.sendResponseHeaders(500, -1);
        ex.close();
      } else {
        reply(ex, "text/plain", "OK");
      }
    });
    server.start();
    try {
      doc.setSaveTarget("http://127.0.0.1:" + server.getAddress().getPort() + "/save", "post");
      assertTrue(doc.deleteAnnotation("id=" + doc.getAnnotations().get(0).getId()));
      assertFalse(doc.saveAnnotations());
      assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    } finally {
      server.stop(0);
    }
    assertTrue(doc.getPendingIds().isEmpty(), String.valueOf(doc.getPendingIds()));
  }

  /** The selected annotation's own bar: a click on its delete button deletes it, one on line width raises it, in the file. */
  @Test
  void theSelectionsBarActsOnIt() throws Exception
  {
    Document2 doc = open("b1", EXAMPLE);
    clickBarButton(doc, 250, 210, "anndelete");
    String saved = saved(doc, "b1");
    assertTrue(!saved.contains("[RECTANGLE]") && saved.contains("[LINE]"), saved);
    doc = open("b2", EXAMPLE);
    clickBarButton(doc, 250, 210, "annlinewidthmore");
    saved = saved(doc, "b2");
    assertTrue(saved.contains("LINEWIDTH = 5"), saved);
  }

  /** A shape drawn after the bar's line width button has the width it chose (the default 8, one wider), in the file. */
  @Test
  void aShapeDrawnAfterTheLineWidthButtonIsSavedWithItsWidth() throws Exception
  {
    Document2 doc = open("b7", EXAMPLE);
    clickBarButton(doc, 250, 210, "annlinewidthmore");
    doc.startAnnotation("OVAL", null);
    AnnotationToolsTest.mouse(doc.view, MouseEvent.MOUSE_MOVED, 420, 320, 0); // off the bar
    AnnotationToolsTest.drag(doc.view, 420, 320, 40, 30);
    String saved = saved(doc, "b7");
    assertTrue(saved.substring(saved.indexOf("[OVAL]")).contains("LINEWIDTH = 9"), saved);
  }

  /** A click on another annotation after a delete from the selection's bar selects it and deletes nothing. */
  @Test
  void aClickAfterABarDeleteSelectsAndDeletesNothing() throws Exception
  {
    Document2 doc = open("b3", EXAMPLE);
    clickBarButton(doc, 250, 210, "anndelete", new Point(100, 10));
    String saved = saved(doc, "b3");
    assertTrue(!saved.contains("[RECTANGLE]") && saved.contains("[LINE]"), saved);
    assertEquals(4, doc.view.getSelectedAnnotation().getType(), "the line is selected");
  }

  /** With annotateEdit=false the Delete key deletes nothing: the saved file keeps the annotation. */
  @Test
  void withAnnotateEditOffDeleteLeavesTheAnnotation() throws Exception
  {
    Document2 doc = open("b4", EXAMPLE);
    doc.setAnnotateEdit(false);
    doc.view.setSize(500, 400);
    AnnotationToolsTest.click(doc.view, 250, 210, 1);
    AnnotationToolsTest.key(doc.view, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
    String saved = saved(doc, "b4");
    assertTrue(saved.contains("[RECTANGLE]"), saved);
  }

  /** Annotation security: Delete and Print turned off in the bar's security dialog on a model-1 rectangle read back so. */
  @Test
  void aSecurityChangeOnAModel1AnnotationReadsBackAsChosen() throws Exception
  {
    Document2 doc = open("b5", EXAMPLE);
    Thread user = new Thread(() -> { // the dialog is modal: the user answers it while the click waits
      for (int i = 0; i < 100 && !answered(Window.getWindows()); i++) {
        java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
      }
    });
    user.start();
    clickBarButton(doc, 250, 210, "anneditsecurity");
    user.join();
    saved(doc, "b5");
    assertTrue(doc.reloadAnnotations(), doc.getAnnotationError());
    ji.secure.SecureSettings r = doc.getAnnotations().get(0).getAttributes(); // the rectangle's
    assertEquals("true true false false", r.isRead() + " " + r.isModify() + " " + r.isDelete() + " " + r.isPrint());
  }

  /** In a shown security dialog among the windows, turns Delete and Print off and presses OK. */
  private static boolean answered(Window[] windows)
  {
    for (Window w : windows) {
      if (w instanceof Dialog && w.isShowing()) {
        Container boxes = (Container) w.getComponent(0);
        ((Checkbox) boxes.getComponent(2)).setState(false);
        ((Checkbox) boxes.getComponent(3)).setState(false);
        Button ok = (Button) ((Container) w.getComponent(1)).getComponent(0);
        ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
        return true;
      }
    }
    return false;
  }

  /** Annotation security rules: the bar's line width leaves a rectangle its rules keep from change (MODIFY = 0) as saved. */
  @Test
  void aBarCommandLeavesAnAnnotationItsRulesKeepFromChange() throws Exception
  {
    Document2 doc = open("b6", EXAMPLE.replace("LINEWIDTH = 4\r\n[LINE]",
        "LINEWIDTH = 4\r\nSECURITYMODEL = 2\r\nMODIFY = 0\r\n[LINE]"));
    String before = saved(doc, "b6");
    clickBarButton(doc, 250, 210, "annlinewidthmore");
    assertEquals(before, saved(doc, "b6"));
  }

  /** An angle (ANGLETOOL) is drawn with its arc; the bar's flip turns it to measure the other side, and is saved. */
  @Test
  void theBarFlipsAnAngleDrawnWithItsArc() throws Exception
  {
    Document2 doc = open("b7", String.join("\r\n", "[OPENPOLYGON]", "PAGE = 1", "X1 = 100", "Y1 = 300", "X2 = 250",
        "Y2 = 150", "X3 = 400", "Y3 = 300", "ANGLETOOL = 1"));
    clickBarButton(doc, 175, 225, "annangleflip");
    doc.view.paint(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
    assertEquals(270, Math.round(doc.getAnnotations().get(0).getAngle()));
    assertTrue(saved(doc, "b7").contains("ANGLETOOL = 1\r\nANGLETOOLFLIP = 1\r\n"));
  }

  /**
   * In a window at scale 1, selects the annotation at x, y, paints the view (the selection's bar is
   * laid out as it is drawn), then points at and clicks the bar's button for the command: the bar's
   * panel names its buttons in order, each 18 pixels along; then clicks each point of then.
   */
  static void clickBarButton(Document2 doc, int x, int y, String command, Point... then) throws Exception
  {
    Frame window = new Frame();
    try {
      window.add(doc);
      window.addNotify();
      doc.view.setSize(500, 400);
      AnnotationToolsTest.click(doc.view, x, y, 1);
      EventQueue.invokeAndWait(() -> doc.view.paint(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB).getGraphics()));
      Container bar = (Container) doc.view.getComponent(0);
      int i = 0;
      while (!command.equals(bar.getComponent(i).getName())) {
        i++;
      }
      Point p = new Point(bar.getX() + 18 * i + 10, bar.getY() + bar.getHeight() / 2);
      AnnotationToolsTest.mouse(doc.view, MouseEvent.MOUSE_MOVED, p.x, p.y, 0);
      AnnotationToolsTest.click(doc.view, p.x, p.y, 1);
      for (Point q : then) {
        AnnotationToolsTest.click(doc.view, q.x, q.y, 1);
      }
    } finally {
      window.dispose();
    }
  }

  /** Parser rules: a bad section drops the whole input; booleans are 0/1; colours by r,g,b or name. */
  @Test
  void parserRules() throws Exception
  {
    Document2 doc = open("a4", "[EMPTY]");
    String rect = "[RECTANGLE]\r\nPAGE = 1\r\nX = 1\r\nY = 1\r\nWIDTH = 2\r\nHEIGHT = 2";
    assertEquals(3, parse(doc, EXAMPLE).size());
    assertEquals(0, count(parse(doc, EXAMPLE + "\r\n[POLYGON]\r\nPAGE = 1\r\nX1 = 1\r\nY1 = 1\r\nX2 = 2\r\nY2 = 2")));
    assertEquals(0, count(parse(doc, EXAMPLE + "\r\n[OVAL]\r\nX = 1\r\nY = 1\r\nWIDTH = 2\r\nHEIGHT = 2")), "no PAGE");
    assertEquals(0, count(parse(doc, rect + "\r\nTRANSPARENT = true")));
    assertEquals(1, parse(doc, rect + "\r\nTRANSPARENT = 1").size());
    assertEquals(new Color(0, 128, 255), parse(doc, rect + "\r\nCOLOR = 0,128,255").get(0).getColor());
    assertEquals(Color.blue, parse(doc, rect + "\r\nCOLOR = blue").get(0).getColor());
  }

  /** The editor's rows sorted by page (sort type 1): page 2's annotation comes before page 10's. */
  @Test
  void rowsByPagePutPage2BeforePage10() throws Exception
  {
    String rect = "\r\nX = 1\r\nY = 1\r\nWIDTH = 5\r\nHEIGHT = 5\r\n";
    AnnotationList list = parse(open("a33", "[EMPTY]"), "[RECTANGLE]\r\nPAGE = 10" + rect + "[RECTANGLE]\r\nPAGE = 2" + rect);
    Annotation[] rows = AnnotationEditor.buildRows(list, -1, -1, 1);
    assertEquals("2 10", rows[0].getPage(0) + " " + rows[1].getPage(0));
  }

  /** A burn server's reply of the given type. */
  private static void reply(HttpExchange ex, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes("UTF-8");
    ex.getResponseHeaders().add("Content-Type", type);
    ex.sendResponseHeaders(200, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  /** The burn request goes to a worker on 127.0.0.1; its completed reply marks the burn done. */
  @Test
  void burnRequestIsSentAndTheReplyHandled() throws Exception
  {
    Document2 doc = open("a5", "[REDACT]\r\nPAGE = 1\r\nX = 5\r\nY = 5\r\nWIDTH = 10\r\nHEIGHT = 10");
    AnnotationList list = doc.getAnnotations();
    assertEquals(1, list.size());
    List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    HttpServer worker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    worker.createContext("/burn", ex -> {
      try (InputStream in = new GZIPInputStream(ex.getRequestBody())) {
        bodies.add(new String(in.readAllBytes(), "UTF-8"));
      }
      reply(ex, "application/xml", "<?xml version=\"1.0\" ?>\n<workstatus id=\"3\">\n<complete>\nDone\n</complete>\n"
          + "<url>\nhttp://127.0.0.1/burn?sub_op=result\n</url>\n</workstatus>\n");
    });
    worker.start();
    try {
      byte[] data = doc.viewer.buildAnnotationBytes(list, doc, doc, false, new boolean[] { true }, "UTF-8", true,
          false, new boolean[1], false, null);
      BurnSpecExport spec = new BurnSpecExport(doc, list, data, null, new Object[] { "http://127.0.0.1/doc.png" },
          "ini", "UTF-8", null, false, null, null);
      URL url = new URL("http://127.0.0.1:" + worker.getAddress().getPort() + "/burn");
      new BurnAnnotationTask(doc, url, spec).run();
    } finally {
      worker.stop(0);
    }
    assertTrue(bodies.size() >= 1);
    assertTrue(bodies.get(0).contains("<burnspec"), bodies.get(0));
    assertEquals(0, doc.getAnnotations().size(), "burnt annotations are cleared");
  }

  /** A page URL set on the burnspec of a single file (no page array) is written as that page. */
  @Test
  void aPageUrlOnASingleFilesBurnspecIsWrittenAsItsPage() throws Exception
  {
    Document2 doc = open("a19", EXAMPLE);
    BurnSpecExport spec = new BurnSpecExport(doc, doc.getAnnotations(), null, "http://127.0.0.1/doc.png", null,
        "ini", "UTF-8", null, false, null, null);
    String xml = String.valueOf(spec.withPageUrl(new URL("http://127.0.0.1/page1.png"), 1).toXml());
    assertTrue(xml.contains("<page number=\"1\" url=\"http://127.0.0.1/page1.png\"/>"), xml);
  }

  /** With a burn URL, in burn mode the selection's bar offers annburn, and its click marks the annotation burned. */
  @Test
  void inBurnModeTheSelectionsBarBurnsIt() throws Exception
  {
    Document2 doc = open("a7", EXAMPLE);
    doc.setAnnotationBurnURL("http://127.0.0.1:9/burn", true);
    doc.handleAction("burnmode", 0, null, null);
    clickBarButton(doc, 250, 210, "annburn");
    assertTrue(doc.view.getSelectedAnnotation().isBurned());
  }

  /** Nothing to burn: the user is told so (message 1062; without a window, in the log) and nothing is sent. */
  @Test
  void anEmptyBurnSendsNothing() throws Exception
  {
    Document2 doc = open("a9", "[EMPTY]");
    BlockingQueue<String> log = new LinkedBlockingQueue<>();
    jiLogManager.setLogWriter("a9", new jiLogWriter()
    {
      public boolean createFormattedMessage() { return true; }
      public void logText(String text) { log.add(text); }
      public void logStackTrace(Throwable t) { log.add(t.toString()); }
    });
    List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    HttpServer burner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    burner.createContext("/", ex -> {
      requests.add(ex.getRequestURI().toString());
      reply(ex, "text/plain", "0:Completion:OK:Done\n");
    });
    burner.start();
    try {
      doc.setAnnotationBurnURL("http://127.0.0.1:" + burner.getAddress().getPort() + "/burn", true);
      assertTrue(doc.burnAnnotations(true), doc.getAnnotationError());
      String line;
      do {
        line = log.poll(10, TimeUnit.SECONDS);
        assertNotNull(line, "no message 1062");
      } while (!line.contains("text: 1062"));
    } finally {
      burner.stop(0);
      jiLogManager.removeLogWriter("a9");
    }
    assertEquals(List.of(), requests);
  }

  /** A burn after a delete on page 1 sends every annotation of the pages it burns, page 2's too; the save still has the delete to send. */
  @Test
  void aBurnAfterADeleteSendsTheUnchangedPagesToo() throws Exception
  {
    Document2 doc = open("a15", EXAMPLE + "\r\n[TEXT]\r\nPAGE = 2\r\nX = 50\r\nY = 60\r\nFONTHEIGHT = 24\r\nTEXT = Two");
    assertTrue(doc.open(new FileSource("sample/sample.tif"), null, 1), doc.getLastError()); // two pages
    doc.finishOpen();
    BlockingQueue<String> burns = new LinkedBlockingQueue<>();
    HttpServer burner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    burner.createContext("/burn", ex -> {
      try (InputStream in = new GZIPInputStream(ex.getRequestBody())) {
        Element spec = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        burns.add(new String(Base64.getMimeDecoder().decode(spec.getElementsByTagName("annotations").item(0)
            .getTextContent().trim()), "UTF-8"));
      } catch (Exception e) {
        burns.add(e.toString());
      }
      reply(ex, "text/plain", "0:Completion:OK:Done\n");
    });
    burner.start();
    try {
      assertTrue(doc.deleteAnnotation("id=" + doc.getAnnotations(1).get(0).getId())); // the rectangle
      doc.setAnnotationBurnURL("http://127.0.0.1:" + burner.getAddress().getPort() + "/burn", true);
      assertTrue(doc.burnAnnotations(true), doc.getAnnotationError());
      String burn = burns.poll(10, TimeUnit.SECONDS);
      assertTrue(burn != null && burn.contains("[LINE]") && burn.contains("TEXT = Two") && !burn.contains("[RECTANGLE]"), burn);
      assertEquals(List.of("1"), doc.getPendingIds());
    } finally {
      burner.stop(0);
    }
  }

  /** Burning through the document: burnAnnotations sends a well-formed burnspec naming the document. */
  @Test
  void burnRequestIsTheDocumentsBurnspec() throws Exception
  {
    Document2 doc = open("a6", "[REDACT]\r\nPAGE = 1\r\nX = 5\r\nY = 5\r\nWIDTH = 10\r\nHEIGHT = 10");
    BlockingQueue<Object> specs = new LinkedBlockingQueue<>();
    HttpServer burner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    burner.createContext("/burn", ex -> {
      try (InputStream in = new GZIPInputStream(ex.getRequestBody())) {
        specs.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
      } catch (Exception e) {
        specs.add(e);
      }
      reply(ex, "text/plain", "0:Completion:OK:Done\n");
    });
    burner.start();
    try {
      doc.setAnnotationBurnURL("http://127.0.0.1:" + burner.getAddress().getPort() + "/burn", true);
      assertTrue(doc.burnAnnotations(true), doc.getAnnotationError());
      Object spec = specs.poll(10, TimeUnit.SECONDS);
      assertTrue(spec instanceof Element, String.valueOf(spec));
      Element filename = (Element) ((Element) spec).getElementsByTagName("filename").item(0);
      assertEquals(new File(dir, "a6.png").getPath(), filename.getAttribute("url"));
      assertEquals("ini", ((Element) ((Element) spec).getElementsByTagName("annotations").item(0)).getAttribute("format"));
    } finally {
      burner.stop(0);
    }
  }
}
