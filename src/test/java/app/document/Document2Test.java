package app.document;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ji.document.datasource.FileSource;

/**
 * The rules of the document controller that the job tests (DocumentJobsTest) do not take: a list
 * of documents shown one a page, a save without a format, the view state text, and the opens that
 * fail.
 */
class Document2Test
{
  @TempDir
  File dir;

  /** A PNG of the given size with a coloured block in its top left corner. */
  static byte[] png(int w, int h, Color block) throws Exception
  {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, w, h);
    g.setColor(block);
    g.fillRect(0, 0, w / 2, h / 2);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(im, "png", out);
    return out.toByteArray();
  }

  /** Serves the given paths on 127.0.0.1 (404 for any other path). */
  static HttpServer serve(Map<String, byte[]> files) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] body = files.get(x.getRequestURI().getPath());
      if (body == null) {
        x.sendResponseHeaders(404, -1);
        x.close();
        return;
      }
      x.sendResponseHeaders(200, body.length);
      try (OutputStream o = x.getResponseBody()) {
        o.write(body);
      }
    });
    server.start();
    return server;
  }

  /** A list of documents (the applet's page array) is shown one document a page; back returns. */
  @Test
  void showsEachDocumentOfAListAsAPage() throws Exception
  {
    Map<String, byte[]> files = new HashMap<>();
    files.put("/a.png", png(60, 40, Color.red));
    files.put("/b.png", png(90, 30, Color.blue));
    HttpServer server = serve(files);
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Document2 doc = new Document2("list", null);
      assertTrue(doc.openPages(new Object[] { new URL(base + "/a.png"), new URL(base + "/b.png") }, 1),
          doc.getLastError());
      assertEquals(2, doc.getNumPages());
      assertEquals(60, doc.getImageWidth());
      assertEquals(Color.red.getRGB(), doc.getRenderedImage().getRGB(1, 1));
      assertTrue(doc.setPageNumber(2));
      assertEquals(90, doc.getImageWidth());
      assertEquals(Color.blue.getRGB(), doc.getRenderedImage().getRGB(1, 1));
      assertEquals(base + "/b.png", doc.getPageObject().toString());
      doc.goBack();
      assertEquals(1, doc.getCurrentPage());
      assertEquals(60, doc.getImageWidth());
      assertFalse(doc.setPageNumber(3), "no third document");
      assertEquals(1, doc.getCurrentPage());
    } finally {
      server.stop(0);
    }
  }

  /** A save without a format (command 48) writes a copy of the document itself. */
  @Test
  void saveWithoutFormatCopiesTheDocument() throws Exception
  {
    File f = new File(dir, "a.png");
    Files.write(f.toPath(), png(50, 50, Color.green));
    Document2 doc = new Document2("save", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    File out = new File(dir, "copy.png");
    Command c = new Command(48);
    c.parameter = out.getPath();
    new CommandProcessor(doc).execute(c);
    assertTrue(doc.isSaveComplete());
    assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(out.toPath()));
  }

  /** The view state text gives back zoom, scroll, rotation, flip and inversion; bad parts are left out. */
  @Test
  void viewStateTextRoundTrip() throws Exception
  {
    File f = new File(dir, "a.png");
    Files.write(f.toPath(), png(80, 60, Color.black));
    Document2 doc = new Document2("states", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    doc.setZoom(150);
    doc.setRotation(270);
    doc.setFlip(1);
    doc.setInverted(true);
    String states = doc.getStates();
    doc.setZoom(100);
    doc.setRotation(0);
    doc.setFlip(0);
    doc.setInverted(false);
    doc.setStates(states);
    assertEquals(states, doc.getStates());
    assertEquals(150, doc.getZoom(), 0.001);
    assertEquals(270, doc.getRotation());
    doc.setStates("x,0,0,-90,y,0");
    assertEquals(150, doc.getZoom(), 0.001, "a bad zoom leaves the zoom");
    assertEquals(270, doc.getRotation(), "-90 is a quarter left: 270");
    assertEquals(1, doc.getFlip(), "a bad flip leaves the flip");
    assertFalse(doc.isInverted());
    doc.setZoomRate(50);
    doc.zoomIn();
    assertEquals(225, doc.getZoom(), 0.001);
    doc.zoomOut();
    assertEquals(150, doc.getZoom(), 0.001);
  }

  /** Opens that fail leave no document open and say why; a document without licence information is not licensed. */
  @Test
  void failedOpensLeaveNoDocument() throws Exception
  {
    HttpServer server = serve(new HashMap<>());
    try {
      Document2 doc = new Document2("fail", null);
      assertFalse(doc.isLicensed());
      assertFalse(doc.openUrl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/none.tif"), 1));
      assertFalse(doc.isDocumentOpen());
      assertNotNull(doc.getLastError());
      assertFalse(doc.openBytes("not a page of any format".getBytes("US-ASCII"), 1));
      assertFalse(doc.isDocumentOpen());
      assertEquals(0, doc.getNumPages());
      assertNotNull(doc.getLastError());
    } finally {
      server.stop(0);
    }
  }

  /** An open at a page past the document's end shows its last page. */
  @Test
  void anOpenPastTheEndShowsTheLastPage() throws Exception
  {
    File f = new File(dir, "a.png");
    Files.write(f.toPath(), png(20, 20, Color.red));
    Document2 doc = new Document2("past", null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 2), "a PNG opened at page 2 did not show its page");
    assertEquals(1, doc.getCurrentPage());
  }
}
