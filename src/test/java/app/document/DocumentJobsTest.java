/*
 * Drives Document2 through CommandProcessor and through its own methods, on pages the tests draw
 * and write into a temporary folder, and checks the results pixel by pixel. page makes a seeded
 * page, tiff and readAll write and read multi-page files through javax.imageio, and diff counts
 * the pixels that differ from a reference, so each test can compare what Document2 drew or saved
 * with its source. Tests that need the mouse, keys, the clipboard or a painted view skip when
 * headless, while show simply returns null there. The window helpers find dialogs and their
 * controls, and mouse feeds events straight to the view's listeners.
 */
package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import com.sun.net.httpserver.HttpServer;

import app.graphic.SaveAllDialog;
import ji.document.datasource.FileSource;

/**
 * The document jobs (open, pages, view changes, search and copy, save) through
 * Document2 and CommandProcessor as the applet's command queue runs them, on pages the tests make.
 */
class DocumentJobsTest
{
  /**
   * JUnit makes a fresh temporary folder for each test, and every file written here goes into it.
   */
  @TempDir
  File dir;

  /** A page with blocks, a diagonal and its number, different for each seed. */
  static BufferedImage page(int type, int w, int h, int seed)
  {
    BufferedImage im = new BufferedImage(w, h, type);
    Graphics2D g = im.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, w, h);
    // A fixed seed gives the same blocks on each call, so a page made twice, or made here and
    // compared with a file written from it, matches.
    Random r = new Random(seed);
    for (int i = 0; i < 20; i++) {
      g.setColor(new Color(r.nextInt(0xFFFFFF)));
      // Blocks start anywhere on the page and are 1 to w/3 (or h/3) pixels in size, so some run
      // past the edge and are clipped; w and h must be at least 3, or nextInt(0) throws.
      g.fillRect(r.nextInt(w), r.nextInt(h), 1 + r.nextInt(w / 3), 1 + r.nextInt(h / 3));
    }
    g.setColor(Color.black);
    g.drawString("Page " + seed, 10, 20);
    // The diagonal is drawn last and in black, so pixels (0,0) and (w-1,h-1) are black on every
    // page; the brightness and photometric checks rely on (0,0).
    g.drawLine(0, 0, w - 1, h - 1);
    g.dispose();
    return im;
  }

  /** Writes the pages as one TIFF with the given compression (null: none). */
  static File tiff(File f, String compression, BufferedImage... pages) throws Exception
  {
    // Takes the first TIFF writer javax.imageio offers; next() throws if there is none.
    ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
      w.setOutput(out);
      // Explicit mode is set only when a compression is named; with null the default parameters
      // are left as they are.
      ImageWriteParam p = w.getDefaultWriteParam();
      if (compression != null) {
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionType(compression);
      }
      // The write sequence puts every page into the one file, in the order given.
      w.prepareWriteSequence(null);
      for (BufferedImage b : pages) {
        w.writeToSequence(new IIOImage(b, null, null), p);
      }
      w.endWriteSequence();
    } finally {
      // The stream is closed by try-with-resources before this finally runs, and the writer is
      // disposed even when writing fails.
      w.dispose();
    }
    return f;
  }

  /**
   * Reads every page with the first reader that accepts the stream; getNumImages(true) scans the
   * whole file to count the pages.
   */
  static BufferedImage[] readAll(File f) throws Exception
  {
    try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
      ImageReader r = ImageIO.getImageReaders(in).next();
      r.setInput(in);
      BufferedImage[] pages = new BufferedImage[r.getNumImages(true)];
      for (int i = 0; i < pages.length; i++) {
        pages[i] = r.read(i);
      }
      r.dispose();
      return pages;
    }
  }

  /** Pixels that differ: by black/white for bilevel pages, else by colour (a grey reference by sample). */
  static int diff(BufferedImage ref, BufferedImage got, boolean bilevel)
  {
    // A missing or differently sized page fails here, before any pixel is compared.
    assertNotNull(got, "no page drawn");
    assertEquals(ref.getWidth(), got.getWidth(), "width");
    assertEquals(ref.getHeight(), got.getHeight(), "height");
    int d = 0;
    for (int y = 0; y < ref.getHeight(); y++) {
      for (int x = 0; x < ref.getWidth(); x++) {
        // For a grey reference the raster sample is copied into all three channels (0x80 becomes
        // 0x808080), so grey pages are compared by sample rather than through getRGB's colour
        // conversion; other references use getRGB without alpha.
        int p = ref.getType() == BufferedImage.TYPE_BYTE_GRAY ? ref.getRaster().getSample(x, y, 0) * 0x10101
            : ref.getRGB(x, y) & 0xFFFFFF;
        int q = got.getRGB(x, y) & 0xFFFFFF;
        // The ternary binds looser than ||. Bilevel: only the low (blue) byte decides between
        // black (under 128) and white, and a pixel counts when the two sides disagree. Otherwise a
        // pixel counts when any channel differs by more than 2, so 0x808080 against 0x828080
        // passes, while against 0x838080 it counts.
        if (bilevel ? (p & 0xFF) < 128 != (q & 0xFF) < 128 : Math.abs((p >> 16 & 255) - (q >> 16 & 255)) > 2
            || Math.abs((p >> 8 & 255) - (q >> 8 & 255)) > 2 || Math.abs((p & 255) - (q & 255)) > 2) {
          d++;
        }
      }
    }
    return d;
  }

  /**
   * Builds a Command in the form the tests hand to CommandProcessor.execute.
   */
  static Command command(int code, String parameter)
  {
    Command c = new Command(code);
    c.parameter = parameter;
    return c;
  }

  /**
   * Three bilevel 203x157 pages with seeds 1 to 3, so each page differs and a wrong page shows up
   * in diff.
   */
  private BufferedImage[] g4Pages()
  {
    return new BufferedImage[] { page(BufferedImage.TYPE_BYTE_BINARY, 203, 157, 1),
        page(BufferedImage.TYPE_BYTE_BINARY, 203, 157, 2), page(BufferedImage.TYPE_BYTE_BINARY, 203, 157, 3) };
  }

  /** A 3-page G4 TIFF opened from a URL (command 0, as the applet queues it), then a second document. */
  @Test
  void opensDocumentFromUrlAndMovesToAnother() throws Exception
  {
    BufferedImage[] pages = g4Pages();
    // The pages are written as a CCITT T.6 TIFF and kept as bytes for the server to send.
    byte[] g4 = Files.readAllBytes(tiff(new File(dir, "g4.tif"), "CCITT T.6", pages).toPath());
    byte[] png;
    {
      File f = new File(dir, "p.png");
      ImageIO.write(page(BufferedImage.TYPE_INT_RGB, 120, 90, 9), "png", f);
      png = Files.readAllBytes(f.toPath());
    }
    // Port 0 lets the system pick a free port, which is read back below through getAddress; the
    // server listens on the loopback address only.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      // A path ending in .png gets the PNG bytes, and every other path gets the TIFF's; the length
      // is sent before the body.
      byte[] body = x.getRequestURI().getPath().endsWith(".png") ? png : g4;
      x.sendResponseHeaders(200, body.length);
      try (OutputStream o = x.getResponseBody()) {
        o.write(body);
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      Document2 doc = new Document2("openUrl", null);
      CommandProcessor cp = new CommandProcessor(doc);
      // Command 0 with a URL opens that document; when opening fails, the page-count check shows
      // the last error as its message.
      cp.execute(command(0, base + "g4.tif"));
      assertEquals(3, doc.getNumPages(), String.valueOf(doc.getLastError()));
      assertEquals(0, diff(pages[0], doc.getRenderedImage(), true));

      // Opening a second URL on the same Document2 replaces the TIFF: one page, drawn as ImageIO
      // reads the PNG back.
      cp.execute(command(0, base + "p.png"));
      assertEquals(1, doc.getNumPages());
      assertEquals(0, diff(ImageIO.read(new File(dir, "p.png")), doc.getRenderedImage(), false));
    } finally {
      // stop(0) ends the server at once, also after a failed assertion.
      server.stop(0);
    }
  }

  /** Paging commands move through the pages and the history; the document file stays as it was. */
  @Test
  void pagesThroughCommands() throws Exception
  {
    BufferedImage[] pages = g4Pages();
    File f = tiff(new File(dir, "g4.tif"), "CCITT T.6", pages);
    // The length is kept so that, after paging, the check can show the file on disk was left
    // unchanged.
    long length = f.length();
    Document2 doc = new Document2("paging", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    CommandProcessor cp = new CommandProcessor(doc);

    // The assertions fix what each code does here: 9 moves from page 1 to 2, 33 to page 3, 31 to
    // page 1, and 34 goes back in the history to page 3, the page shown before.
    cp.execute(command(9, null));
    assertEquals(2, doc.getCurrentPage());
    assertEquals(0, diff(pages[1], doc.getRenderedImage(), true));
    cp.execute(command(33, null));
    assertEquals(3, doc.getCurrentPage());
    assertEquals(0, diff(pages[2], doc.getRenderedImage(), true));
    cp.execute(command(31, null));
    assertEquals(1, doc.getCurrentPage());
    cp.execute(command(34, null));
    assertEquals(3, doc.getCurrentPage(), "back goes to the page shown before");
    // Command 10 goes to the page number in its parameter; page 4 of 3 is refused, and page 2
    // stays current.
    cp.execute(command(10, "2"));
    assertEquals(2, doc.getCurrentPage());
    cp.execute(command(10, "4"));
    assertEquals(2, doc.getCurrentPage(), "no page 4");
    assertTrue(f.isFile() && f.length() == length, "the opened file is left as it was");
  }

  /** Zoom, rotation, flip, inversion and brightness act on the page as drawn. */
  @Test
  void viewChangesActOnTheDrawnPage() throws Exception
  {
    BufferedImage src = page(BufferedImage.TYPE_INT_RGB, 80, 50, 4);
    File f = new File(dir, "p.png");
    ImageIO.write(src, "png", f);
    Document2 doc = new Document2("viewChanges", null);
    doc.view.setSize(400, 300);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    CommandProcessor cp = new CommandProcessor(doc);

    // Command 16 takes a percentage: at 100 the display image matches the 80x50 source exactly,
    // and at 200 (at the end) its width is 160.
    cp.execute(command(16, "100"));
    // A copy is taken, so the comparison uses the pixels as they were at this point.
    BufferedImage base = copy(doc.view.getDisplayImage());
    assertEquals(0, diff(src, base, false));

    // Command 25 turns the page right: 80x50 becomes 50x80, and source pixel (0,49), the
    // bottom-left corner, lands at (0,0).
    cp.execute(command(25, null));
    BufferedImage turned = (BufferedImage) doc.view.getDisplayImage();
    assertEquals(50, turned.getWidth());
    assertEquals(80, turned.getHeight());
    assertEquals(src.getRGB(0, 49), turned.getRGB(0, 0), "turned right: the bottom-left corner goes to the top left");
    // Command 24 is expected to undo the turn, because the flip check below compares against
    // unturned source coordinates.
    cp.execute(command(24, null));

    // Command 27 mirrors left to right, so source (79,10) shows at (0,10); running it a second
    // time restores the page for the checks that follow.
    cp.execute(command(27, null));
    BufferedImage flipped = (BufferedImage) doc.view.getDisplayImage();
    assertEquals(src.getRGB(79, 10), flipped.getRGB(0, 10));
    cp.execute(command(27, null));

    doc.setInverted(true);
    // Inverting flips every colour bit while alpha stays opaque, so a pixel 0xFF102030 is expected
    // as 0xFFEFDFCF.
    assertEquals(~src.getRGB(5, 5) | 0xFF000000, ((BufferedImage) doc.view.getDisplayImage()).getRGB(5, 5));
    doc.setInverted(false);

    // 384 is expected to add 127 to the blue byte, clamped at 255; pixel (0,0) lies on the black
    // diagonal, so dark is 0 and 127 is expected. Setting 256 afterwards puts the brightness back
    // before the zoom check.
    doc.setBrightness(384);
    int dark = src.getRGB(0, 0) & 0xFF;
    assertEquals(Math.min(255, dark + 127), ((BufferedImage) doc.view.getDisplayImage()).getRGB(0, 0) & 0xFF);
    doc.setBrightness(256);

    cp.execute(command(16, "200"));
    assertEquals(160, ((BufferedImage) doc.view.getDisplayImage()).getWidth());
  }

  /**
   * Redraws a display image, which must be a BufferedImage or the cast throws, into a new RGB
   * image of the same size.
   */
  private static BufferedImage copy(java.awt.Image image)
  {
    BufferedImage b = (BufferedImage) image;
    BufferedImage c = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
    c.getGraphics().drawImage(b, 0, 0, null);
    return c;
  }

  /** A search (command 128) on a text page finds the words where they are drawn. */
  @Test
  void searchFindsTextOnTheDrawnPage() throws Exception
  {
    File f = new File(dir, "t.txt");
    Files.write(f.toPath(), "Hello world\nThis is a text page.\nLine three with SEARCH term.\n".getBytes("US-ASCII"));
    Document2 doc = new Document2("textSearch", null);
    // show returns null when headless, so this test also runs without a display; the frame is
    // disposed only when one was made.
    java.awt.Frame frame = show(doc);
    try {
      searchTextPage(doc, f);
    } finally {
      if (frame != null) {
        frame.dispose();
      }
    }
  }

  /** With a display, the document in a window: text is drawn through the shown document's graphics, as in the applet. */
  static java.awt.Frame show(Document2 doc)
  {
    // A headless AWT throws on creating a Frame, so null is returned instead.
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    java.awt.Frame frame = new java.awt.Frame(doc.getName());
    // Document2 is itself an AWT component; it is added to a visible frame so it has graphics to
    // draw text through.
    frame.add(doc);
    frame.setSize(600, 400);
    frame.setVisible(true);
    return frame;
  }

  private static void searchTextPage(Document2 doc, File f) throws Exception
  {
    // text/plain is passed as the type, so the .txt file opens as a text page.
    assertTrue(doc.open(new FileSource(f.getPath()), "text/plain", 1), doc.getLastError());
    // The page image is taken before the search, so the match rectangle is checked against the
    // page as drawn.
    BufferedImage drawn = doc.getRenderedImage();
    // The only occurrence in the file is upper case, so the single expected match requires command
    // 128 to match "search" regardless of case.
    new CommandProcessor(doc).execute(command(128, "search"));
    // The search may finish after execute returns: the loop waits up to 100 x 50 ms = 5 s for
    // searchState.complete, and a search still running then fails the checks below.
    for (int i = 0; i < 100 && !doc.searchState.complete; i++) {
      Thread.sleep(50);
    }
    // Results are keyed by page number, starting at 1.
    Map<Integer, List<Rectangle2D>> found = doc.getFindResults();
    assertEquals(1, found.get(1).size(), String.valueOf(found));
    Rectangle2D r = found.get(1).get(0);
    // Three lines share the page height, so the third starts near 2 x lineHeight; for example, a
    // 300-row page accepts y = 200 ± 25.
    int lineHeight = drawn.getHeight() / 3;
    assertEquals(2 * lineHeight, r.getY(), lineHeight / 4.0, "on the third line");
    // Counts dark pixels (blue byte under 128) inside the match; more than a twentieth of the
    // rectangle must be ink, so a rectangle over blank paper fails.
    int ink = 0;
    for (int y = (int) r.getY(); y < r.getMaxY(); y++) {
      for (int x = (int) r.getX(); x < r.getMaxX(); x++) {
        if ((drawn.getRGB(x, y) & 0xFF) < 128) {
          ink++;
        }
      }
    }
    assertTrue(ink > r.getWidth() * r.getHeight() / 20, "the word is drawn inside its rectangle");
  }

  /** A search match is marked on the page as drawn, where the page's transform puts it when the page turns. */
  @Test
  void marksMatchesOnTheDrawnPage() throws Exception
  {
    File f = new File(dir, "t.txt");
    Files.write(f.toPath(), "Hello world\nthe needle is here\n".getBytes("US-ASCII"));
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    Document2 doc = new Document2("searchMarks", null);
    java.awt.Frame frame = show(doc);
    assertTrue(doc.open(new FileSource(f.getPath()), "text/plain", 1), doc.getLastError());
    CommandProcessor cp = new CommandProcessor(doc);
    cp.execute(command(16, "100"));
    doc.find("needle", false, false, false);
    awaitSearch(doc);
    // getBounds turns the match into whole pixels, the units assertMarkedOnlyAt counts in.
    java.awt.Rectangle r = doc.getFindResults().get(1).get(0).getBounds();
    assertMarkedOnlyAt(doc, r);
    // The height is read before the turn, because the turned rectangle's x depends on it.
    int height = doc.view.getDisplayImage().getHeight(null);
    cp.execute(command(25, null));
    // Turning right sends (x,y) to (height-1-y, x); for example, with height 100 and r =
    // (10,40,30,8), the rows 40 to 47 become columns 52 to 59, giving (52,10,8,30).
    assertMarkedOnlyAt(doc, new java.awt.Rectangle(height - r.y - r.height, r.x, r.height, r.width));
    frame.dispose();
  }

  /**
   * The view painted over its page differs from the page drawn only inside r (the page's pixels as drawn);
   * the page is read and the view painted on the event thread, as the program paints it.
   */
  private static void assertMarkedOnlyAt(Document2 doc, java.awt.Rectangle r) throws Exception
  {
    // Both images are made on the event thread and handed out through the array, since a lambda
    // can't assign the test's local variables.
    BufferedImage[] drawn = new BufferedImage[2];
    EventQueue.invokeAndWait(() -> {
      drawn[0] = (BufferedImage) doc.view.getDisplayImage();
      // The view is sized to the page so that paint covers the same pixels, one for one.
      doc.view.setSize(drawn[0].getWidth(), drawn[0].getHeight());
      drawn[1] = new BufferedImage(drawn[0].getWidth(), drawn[0].getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = drawn[1].createGraphics();
      // paint draws the page and any marks into a blank RGB image; the pixels that differ from the
      // page alone are the marks.
      doc.view.paint(g);
      g.dispose();
    });
    BufferedImage page = drawn[0], shown = drawn[1];
    int inside = 0, outside = 0;
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        if (page.getRGB(x, y) != shown.getRGB(x, y)) {
          if (r.contains(x, y)) {
            inside++;
          } else {
            outside++;
          }
        }
      }
    }
    // More than half of r must change, and fewer pixels than r's width plus height may change
    // outside it; for example, a 40x12 r needs over 240 inside and allows up to 51 outside.
    assertTrue(inside > r.width * r.height / 2 && outside < r.width + r.height, inside + " marked inside " + r + ", " + outside + " outside");
  }

  /**
   * After a click on the page, Ctrl+F shows the search bar with the keys going to its field: the word typed and
   * Enter find it; Down moves from match to match, on to the next page's.
   */
  @Test
  void findKeyShowsSearchBarWhoseTextIsSearched() throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    File f = new File(dir, "t.txt"), f2 = new File(dir, "t2.txt");
    Files.write(f.toPath(), "the needle and a needle\n".getBytes("US-ASCII"));
    Files.write(f2.toPath(), "one more needle\n".getBytes("US-ASCII"));
    Document2 doc = new Document2("searchBar", null);
    java.awt.Frame frame = show(doc);
    // openFiles with a list of two URIs gives one page per file, so page 2 is t2.txt.
    assertTrue(doc.openFiles("list", new Object[] { f.toURI().toString(), f2.toURI().toString() }, 1), doc.getLastError());
    // Robot sends real input through the system, so focus and key handling run as they do for a
    // user; waitForIdle lets queued events finish.
    java.awt.Robot robot = new java.awt.Robot();
    robot.waitForIdle();
    java.awt.Point p = doc.view.getLocationOnScreen();
    // A click in the middle of the view should give it the focus; the loop below waits up to 200 x
    // 50 ms for that.
    robot.mouseMove(p.x + doc.view.getWidth() / 2, p.y + doc.view.getHeight() / 2);
    robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 0; i < 200 && !doc.view.isFocusOwner(); i++) {
      Thread.sleep(50);
    }
    // Control is held down around F.
    robot.keyPress(KeyEvent.VK_CONTROL);
    robot.keyPress(KeyEvent.VK_F);
    robot.keyRelease(KeyEvent.VK_F);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    // the field takes the focus once the bar shows (focus moves are queued)
    for (int i = 0; i < 200 && (textField(doc) == null || !textField(doc).isFocusOwner()); i++) {
      Thread.sleep(50);
    }
    // Types "needle" and Enter, waiting after each key so the keys reach the field in order.
    for (int key : new int[] { KeyEvent.VK_N, KeyEvent.VK_E, KeyEvent.VK_E, KeyEvent.VK_D, KeyEvent.VK_L, KeyEvent.VK_E, KeyEvent.VK_ENTER }) {
      robot.keyPress(key);
      robot.keyRelease(key);
      robot.waitForIdle();
    }
    awaitSearch(doc);
    // Page 1 holds "needle" twice; the message shows what the field received if the count is
    // wrong.
    assertEquals(2, doc.getFindResults().getOrDefault(1, List.of()).size(), "typed: " + ((TextField) textField(doc)).getText());
    // Each Down is expected to step to the next match: two on page 1, then the one on page 2.
    for (int i = 0; i < 3; i++) {
      robot.keyPress(KeyEvent.VK_DOWN);
      robot.keyRelease(KeyEvent.VK_DOWN);
      robot.waitForIdle();
    }
    assertEquals(2, doc.getCurrentPage(), "the third Down moves past page 1's two matches");
    frame.dispose();
  }

  /** The text field in the component's tree, or null. */
  private static java.awt.Component textField(java.awt.Component c)
  {
    if (c instanceof java.awt.TextField) {
      return c;
    }
    // Searches depth first; a component that is not a container has no children, so the loop gets
    // an empty array.
    for (java.awt.Component k : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents()
        : new java.awt.Component[0]) {
      if (textField(k) != null) {
        return textField(k);
      }
    }
    return null;
  }

  /** Over a list of text pages, a term only on page 2 is found there, and the next match shows page 2. */
  @Test
  void searchFindsTermOnPageTwoOfList() throws Exception
  {
    File t1 = new File(dir, "t1.txt"), t2 = new File(dir, "t2.txt");
    Files.write(t1.toPath(), "First page\nnothing here\n".getBytes("US-ASCII"));
    Files.write(t2.toPath(), "Second page\nthe needle is here\n".getBytes("US-ASCII"));
    Document2 doc = new Document2("searchList", null);
    assertTrue(doc.openFiles("list", new Object[] { t1.toURI().toString(), t2.toURI().toString() }, 1), doc.getLastError());
    doc.find("needle", false, false, false);
    awaitSearch(doc);
    // The match is under page 2's key.
    assertEquals(1, doc.getFindResults().get(2).size(), String.valueOf(doc.getFindResults()));
    // The two moves together are expected to end on page 2, where the only match is.
    doc.moveToFindResult(false, true);
    doc.moveToFindResult(false, false);
    assertEquals(2, doc.getCurrentPage());
  }

  /** Over a list of PDFs, a word only in the second is found on page 2 and marked there where it is drawn. */
  @Test
  void searchMarksWordOfSecondPdfInList() throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    String[] words = { "apple", "zebra" };
    Object[] list = new Object[2];
    // Each of the two one-page PDFs holds one word in 36-point Helvetica at (200, 400); they are
    // saved as 0.pdf and 1.pdf, and the list holds their paths.
    for (int i = 0; i < 2; i++) {
      try (PDDocument pdf = new PDDocument()) {
        PDPage p = new PDPage();
        pdf.addPage(p);
        org.apache.pdfbox.pdmodel.edit.PDPageContentStream cs = new org.apache.pdfbox.pdmodel.edit.PDPageContentStream(pdf, p);
        cs.beginText();
        cs.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA, 36);
        cs.moveTextPositionByAmount(200, 400);
        cs.drawString(words[i]);
        cs.endText();
        // The content stream is closed before save, so the text is part of the page.
        cs.close();
        pdf.save(new File(dir, i + ".pdf"));
      }
      list[i] = new File(dir, i + ".pdf").getPath();
    }
    // An application environment is made under the document's name before the Document2 itself.
    app.util.AppEnvironment.getOrCreate("searchPdfs", false, false, false, true, null, null, null);
    Document2 doc = new Document2("searchPdfs", null);
    java.awt.Frame frame = show(doc);
    assertTrue(doc.openFiles("list", list, 1), doc.getLastError());
    // At 100 percent the view's pixels are the page's pixels, so the hit rectangle and the painted
    // mark share coordinates.
    new CommandProcessor(doc).execute(command(16, "100"));
    doc.find("zebra", false, false, false);
    awaitSearch(doc);
    // getOrDefault gives an empty list when page 2 has no entry, so a miss fails on the count,
    // with all results as the message.
    assertEquals(1, doc.getFindResults().getOrDefault(2, List.of()).size(), String.valueOf(doc.getFindResults()));
    // The rectangle that PdfPagesTest.assertFirstHitOnItsWord returns for page 2 is the area that
    // must hold the mark.
    assertMarkedOnlyAt(doc, ji.filter.pdf.PdfPagesTest.assertFirstHitOnItsWord(doc, 2));
    frame.dispose();
  }

  /**
   * Polls every 50 ms, up to 200 times (10 s), until searchState.complete; it returns either way,
   * leaving a timeout to the caller's checks.
   */
  private static void awaitSearch(Document2 doc) throws InterruptedException
  {
    for (int i = 0; i < 200 && !doc.searchState.complete; i++) {
      Thread.sleep(50);
    }
  }

  /** In the area copy mode a drag on the page puts the part dragged over on the clipboard, and the mode ends. */
  @Test
  void dragInCopyModeCopiesTheArea() throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    BufferedImage src = page(BufferedImage.TYPE_INT_RGB, 80, 50, 6);
    File f = new File(dir, "p.png");
    ImageIO.write(src, "png", f);
    Document2 doc = new Document2("areaCopy", null);
    java.awt.Frame frame = show(doc);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    // At 100 percent the mouse coordinates below are page pixels.
    new CommandProcessor(doc).execute(command(16, "100"));
    doc.view.getDisplayImage();
    // In copy mode the press at (10,5), the drags and the release at (40,25) cover a 30x20 area,
    // which is the subimage compared below.
    doc.startCopyAreaToClipboard();
    mouse(doc.view, java.awt.event.MouseEvent.MOUSE_PRESSED, 10, 5);
    mouse(doc.view, java.awt.event.MouseEvent.MOUSE_DRAGGED, 25, 15);
    mouse(doc.view, java.awt.event.MouseEvent.MOUSE_DRAGGED, 40, 25);
    mouse(doc.view, java.awt.event.MouseEvent.MOUSE_RELEASED, 40, 25);
    // mouse runs the listeners on this thread, so the clipboard already holds the copy when the
    // release returns.
    java.awt.Image copied = (java.awt.Image) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
        .getData(java.awt.datatransfer.DataFlavor.imageFlavor);
    assertEquals(0, diff(src.getSubimage(10, 5, 30, 20), toBuffered(copied), false));
    // Copy mode 0 after the release shows that the mode ended.
    assertEquals(0, doc.getCopyMode());
    frame.dispose();
  }

  /** The mouse event at (x, y) of the component as AWT hands it to the listeners the program added. */
  private static void mouse(java.awt.Component c, int id, int x, int y)
  {
    // Button 1 is held, with one click, at the given point and the current time.
    java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(),
        java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, java.awt.event.MouseEvent.BUTTON1);
    // Listeners are called directly, not through the event queue, so each has run when mouse
    // returns; ids other than pressed, released and dragged reach no listener.
    for (java.awt.event.MouseListener l : c.getMouseListeners()) {
      if (id == java.awt.event.MouseEvent.MOUSE_PRESSED) {
        l.mousePressed(e);
      } else if (id == java.awt.event.MouseEvent.MOUSE_RELEASED) {
        l.mouseReleased(e);
      }
    }
    for (java.awt.event.MouseMotionListener l : c.getMouseMotionListeners()) {
      if (id == java.awt.event.MouseEvent.MOUSE_DRAGGED) {
        l.mouseDragged(e);
      }
    }
  }

  /** Text and a page image go to the system clipboard and come back. */
  @Test
  void copiesToTheClipboard() throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    app.clip.ClipboardManager clip = new app.clip.ClipboardManager("clipboard");
    // Text copied through the manager is read back through it.
    clip.copyText("copied text");
    assertEquals("copied text", clip.pasteText());
    BufferedImage img = page(BufferedImage.TYPE_INT_RGB, 30, 20, 5);
    // copyImage is static, and the image is read back from the system clipboard itself, not
    // through the manager.
    app.clip.ClipboardManager.copyImage(img);
    java.awt.Image back = (java.awt.Image) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
        .getData(java.awt.datatransfer.DataFlavor.imageFlavor);
    // The clipboard image is drawn into RGB twice (toBuffered, then copy) before it is compared by
    // colour.
    assertEquals(0, diff(img, copy(toBuffered(back)), false));
  }

  private static BufferedImage toBuffered(java.awt.Image image)
  {
    // getWidth(null) is -1 for an image not yet loaded, and the BufferedImage constructor throws
    // on that.
    BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    b.getGraphics().drawImage(image, 0, 0, null);
    return b;
  }

  /** The pages saved as a TIFF (command 48 with a format) read back with the same pixels. */
  @Test
  void savesAllPagesAsTiff() throws Exception
  {
    BufferedImage[] pages = g4Pages();
    File f = tiff(new File(dir, "g4.tif"), "CCITT T.6", pages);
    Document2 doc = new Document2("saveTiff", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    File out = new File(dir, "saved.tif");
    // Command 48 takes the output path as its parameter and the format as secondParameter.
    Command c = command(48, out.getPath());
    c.secondParameter = "tiff";
    new CommandProcessor(doc).execute(c);
    BufferedImage[] saved = readAll(out);
    assertEquals(3, saved.length);
    for (int i = 0; i < 3; i++) {
      assertEquals(0, diff(pages[i], saved[i], true), "page " + (i + 1));
      // Each page must come back at 1 bit per pixel, not widened to grey or colour.
      assertEquals(1, saved[i].getColorModel().getPixelSize(), "a bitonal page stays 1-bit");
    }
    assertEquals(1, doc.getCurrentPage(), "the page on show is kept");
    assertTrue(doc.isMultipageTif());
  }

  /** The pages saved as a PDF through the output filters (saveAsFormat) read back as its pages. */
  @Test
  void savesAllPagesAsPdf() throws Exception
  {
    File f = tiff(new File(dir, "g4.tif"), "CCITT T.6", g4Pages());
    Document2 doc = new Document2("savePdf", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    File out = new File(dir, "saved.pdf");
    // saveAsFormat returns false on failure, with getLastSaveError as the message.
    assertTrue(doc.saveAsFormat(out.getPath(), "pdf"), doc.getLastSaveError());
    try (PDDocument pdf = PDDocument.load(out)) {
      assertEquals(3, pdf.getNumberOfPages());
      PDPage first = (PDPage) pdf.getDocumentCatalog().getAllPages().get(0);
      // Each 203x157-pixel page is expected as a 203x157-point media box, within half a point.
      assertEquals(203, first.getMediaBox().getWidth(), 0.5);
      assertEquals(157, first.getMediaBox().getHeight(), 0.5);
    }
  }

  /** A PDF page saved as a PDF keeps its size in points (612 x 792), not its rendered pixels. */
  @Test
  void savesAPdfPageAtItsSizeInPoints() throws Exception
  {
    // The helper from jiPrintingServletTest writes the source PDF with a 612x792 media box.
    File f = app.printer.jiPrintingServletTest.pdf(new File(dir, "letter.pdf"),
        new org.apache.pdfbox.pdmodel.common.PDRectangle(612, 792), 1);
    app.util.AppEnvironment.getOrCreate("savePdfPage", false, false, false, true, null, null, null);
    Document2 doc = new Document2("savePdfPage", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    File out = new File(dir, "saved.pdf");
    assertTrue(doc.saveAsFormat(out.getPath(), "pdf"), doc.getLastSaveError());
    // The media box must equal the source's size in points, whatever pixel size the page was drawn
    // at.
    try (PDDocument pdf = PDDocument.load(out)) {
      PDPage first = (PDPage) pdf.getDocumentCatalog().getAllPages().get(0);
      assertEquals(612, first.getMediaBox().getWidth(), 0.5);
      assertEquals(792, first.getMediaBox().getHeight(), 0.5);
    }
  }

  /** Save copies the document as it is, though its path holds what the viewer's scrambled cache files hold ("tmp", "xe"). */
  @Test
  void savesAFileUnderATmpFolderAsItIs() throws Exception
  {
    // The source path contains a folder named "tmp", and save must still copy the bytes unchanged.
    File tmp = new File(dir, "tmp");
    assertTrue(tmp.mkdir());
    File f = tiff(new File(tmp, "multi_mixed.tif"), "CCITT T.6", g4Pages());
    Document2 doc = new Document2("saveTmp", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    File out = new File(dir, "copy.tif");
    assertTrue(doc.save(out.getPath()), doc.getLastSaveError());
    // The copy must be equal byte for byte, so save copies the file rather than encoding the pages
    // again.
    assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(out.toPath())));
  }

  /** The save key opens the save dialog; the range chosen there is written in the format of the file chosen. */
  @Test
  void savesTheRangeChosenInTheSaveDialog() throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    BufferedImage[] pages = g4Pages();
    File f = tiff(new File(dir, "g4.tif"), "CCITT T.6", pages);
    Document2 doc = new Document2("saveDialog", null);
    // The frame is made here rather than through show, and it is disposed in finally.
    Frame frame = new Frame("saveDialog");
    frame.add(doc);
    frame.setSize(600, 400);
    frame.setVisible(true);
    try {
      assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
      // A KEY_PRESSED for F with no modifiers is dispatched on the event thread and is expected to
      // open SaveAllDialog; invokeLater returns at once, so the test thread can go on to look for
      // the dialog.
      EventQueue.invokeLater(() -> doc.view.dispatchEvent(
          new KeyEvent(doc.view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F, 'f')));
      // shown waits for the dialog, then every component in it is listed depth first.
      List<Component> parts = components((Container) shown(SaveAllDialog.class));
      // The controls change on the event thread: the third check box is set, the first text field
      // gets "2", and the first button gets an action event; the reads below expect pages 2 and 3
      // to be saved.
      EventQueue.invokeAndWait(() -> {
        ((Checkbox) parts.stream().filter(c -> c instanceof Checkbox).skip(2).findFirst().get()).setState(true);
        ((TextField) parts.stream().filter(c -> c instanceof TextField).findFirst().get()).setText("2");
        Button ok = (Button) parts.stream().filter(c -> c instanceof Button).findFirst().get();
        ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
      });
      // After OK, a file chooser is expected inside a JDialog, and it is found among that dialog's
      // components.
      JFileChooser chooser = (JFileChooser) components((Container) shown(JDialog.class)).stream()
          .filter(c -> c instanceof JFileChooser).findFirst().get();
      File out = new File(dir, "range.tif");
      // approveSelection closes the chooser as if out had been chosen; it is queued rather than
      // waited on, and the loop below polls up to 30 s for the file.
      EventQueue.invokeLater(() -> {
        chooser.setSelectedFile(out);
        chooser.approveSelection();
      });
      for (long end = System.currentTimeMillis() + 30000; !out.isFile() && System.currentTimeMillis() < end; ) {
        Thread.sleep(100);
      }
      EventQueue.invokeAndWait(() -> { }); // the save runs on the event thread: it is done
      // Two pages, starting at page 2 of the original.
      BufferedImage[] saved = readAll(out);
      assertEquals(2, saved.length);
      assertEquals(0, diff(pages[1], saved[0], true));
      assertEquals(0, diff(pages[2], saved[1], true));
    } finally {
      frame.dispose();
    }
  }

  /** The first window of a kind that shows, waited for. */
  private static Window shown(Class<?> kind) throws InterruptedException
  {
    // Checks every window every 100 ms for up to 30 s and returns the first showing one of the
    // kind; a timeout fails the test.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      for (Window w : Window.getWindows()) {
        if (kind.isInstance(w) && w.isShowing()) {
          return w;
        }
      }
    }
    throw new AssertionError("no " + kind.getSimpleName() + " shown");
  }

  /** The components in a container, depth first. */
  private static List<Component> components(Container c)
  {
    // Each child comes before its own children, so the filters that skip or take the first match
    // count in this depth-first order.
    List<Component> all = new ArrayList<>();
    for (Component k : c.getComponents()) {
      all.add(k);
      if (k instanceof Container) {
        all.addAll(components((Container) k));
      }
    }
    return all;
  }
}
