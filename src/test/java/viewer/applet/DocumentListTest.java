package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J2: the doc1..N list (each entry a document's parameter file naming its filename) opens its first
 * document and nextDoc/prevDoc move through it; the filelist parameter opens its documents one a
 * page. Two applets in one JVM: the second starts after the first was destroyed. The parameter
 * files are served from 127.0.0.1 (a file: URL can't be read: CookieSupport.applyParams asks a
 * connected file connection for its Cookie header).
 */
class DocumentListTest
{
  @TempDir
  File dir;

  /** Serves a document parameter file naming the file and gives its URL. */
  static String docParams(HttpServer server, String name, String filename)
  {
    byte[] body = ("filename=" + filename + "\n").getBytes();
    server.createContext("/" + name, exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  @Test
  void nextDocAndPrevDocMoveThroughTheList() throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      BehindLicenceCheck.tiff(new File(dir, "a.tif"), BehindLicenceCheck.page(Color.white, 1),
          BehindLicenceCheck.page(Color.yellow, 2));
      BehindLicenceCheck.tiff(new File(dir, "b.tif"), BehindLicenceCheck.page(Color.cyan, 1));
      page.params.put("doc1", docParams(server, "a.txt", "a.tif"));
      page.params.put("doc2", docParams(server, "b.txt", "b.tif"));
      ViewONE_AppletImpl impl = page.start(dir);
      assertFalse(impl.showUi, "the start stopped before the licence check");
      page.await(() -> impl.getNumPages() == 2, "the first document of the list did not open");
      assertEquals(2, impl.getNumDocs());
      impl.nextDoc();
      page.await(() -> impl.getNumPages() == 1 && impl.getDocIndex() == 2, "nextDoc did not open the second document");
      impl.prevDoc();
      page.await(() -> impl.getNumPages() == 2 && impl.getDocIndex() == 1, "prevDoc did not open the first document");
    } finally {
      server.stop(0);
    }
  }

  @Test
  void fileListOpensItsDocumentsOnePageEach() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      BehindLicenceCheck.tiff(new File(dir, "c.tif"), BehindLicenceCheck.page(Color.white, 1));
      BehindLicenceCheck.tiff(new File(dir, "d.tif"), BehindLicenceCheck.page(Color.cyan, 1));
      Files.write(new File(dir, "list.txt").toPath(), "c.tif\nd.tif\n".getBytes("UTF-8"));
      page.params.put("filelist", "list.txt");
      ViewONE_AppletImpl impl = page.start(dir);
      assertFalse(impl.showUi, "the start stopped before the licence check");
      page.await(() -> page.contains("A-Open15"), "the open pass did not end");
      assertEquals(2, impl.getNumPages());
      assertFalse(page.contains("open failed"), "the file list did not open its documents; log: " + page.lines);
    }
  }
}
