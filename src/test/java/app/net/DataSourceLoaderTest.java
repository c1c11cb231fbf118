package app.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.document.Document2;
import app.document.ViewerConfig;
import app.util.ViewerUtil;
import ji.document.datasource.DocumentSource;
import ji.v1event.PageCountEvent;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * A document fetched over HTTP through DataSourceLoader.loadUrl as Document2 calls it, from a
 * server on 127.0.0.1 that sets a session cookie, redirects, and streams the document as a
 * multipart page stream in several writes; then the loader's error paths.
 */
class DataSourceLoaderTest
{
  private static final String BOUNDARY = "PAGESTREAM";

  private HttpServer server;
  private final byte[] page = new byte[6000];
  private final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());

  @BeforeEach
  void startServer() throws IOException
  {
    new Random(17).nextBytes(page);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/login", ex -> {
      ex.getResponseHeaders().add("Set-Cookie", "sid=s17; Path=/");
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    server.createContext("/redirect", ex -> {
      ex.getResponseHeaders().add("Set-Cookie", "sid=s17; Path=/");
      ex.getResponseHeaders().add("Location", "/doc");
      ex.sendResponseHeaders(302, -1);
      ex.close();
    });
    server.createContext("/start", ex -> {
      ex.getResponseHeaders().add("Location", "/doc");
      ex.sendResponseHeaders(302, -1);
      ex.close();
    });
    server.createContext("/doc", this::sendPageStream);
    server.createContext("/missing", ex -> {
      ex.getResponseHeaders().add("X-Error", DataSourceLoader.encode("No such document: a&b"));
      ex.sendResponseHeaders(200, 1);
      ex.getResponseBody().write('x');
      ex.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer()
  {
    server.stop(0);
  }

  /** Only a request with the session cookie gets the page stream: a status part, then the page. */
  private void sendPageStream(HttpExchange ex) throws IOException
  {
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    cookies.add(String.valueOf(cookie));
    if (cookie == null || !cookie.contains("sid=s17")) {
      ex.sendResponseHeaders(403, -1);
      ex.close();
      return;
    }
    ex.getResponseHeaders().add("Content-Type", "multipart/mixed; boundary=" + BOUNDARY);
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    out.write(("--" + BOUNDARY + "\r\nContent-Type: text/plain\r\nContent-Disposition: inline\r\n\r\n"
        + "data:pageCount:3\r\n--" + BOUNDARY + "\r\nContent-Type: image/tiff\r\n"
        + "Content-Disposition: attachment; size=" + page.length + "\r\n"
        + "X-Custom-Param1: alpha\r\nX-Custom-Param2: beta\r\n\r\n").getBytes("US-ASCII"));
    out.flush();
    for (int off = 0; off < page.length; off += 2000) {
      out.write(page, off, Math.min(2000, page.length - off));
      out.flush();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("US-ASCII"));
    out.close();
  }

  private URL url(String path) throws IOException
  {
    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
  }

  private static byte[] read(DocumentSource source) throws IOException
  {
    InputStream in = source.openInputStream();
    try {
      return in.readAllBytes();
    } finally {
      in.close();
    }
  }

  @Test
  void fetchesStreamedDocumentWithCookieAndRedirect() throws Exception
  {
    List<StatusEvent> events = Collections.synchronizedList(new ArrayList<StatusEvent>());
    StatusListener2 listener = events::add;
    DataSourceLoader loader = new DataSourceLoader("dsl-test1");
    assertNotNull(loader.loadUrl(url("/login"), true, false, null, listener, false, this));

    DocumentSource source = loader.loadUrl(url("/start"), true, true, null, listener, false, this);

    assertNotNull(source, loader.getLastError());
    assertArrayEquals(page, read(source));
    assertEquals(Collections.singletonList("sid=s17"), cookies);
    PageCountEvent count = null;
    synchronized (events) {
      for (StatusEvent e : events) {
        if (e instanceof PageCountEvent) {
          count = (PageCountEvent) e;
        }
      }
    }
    assertNotNull(count, "no page count event");
    assertEquals(3, count.getPageCount());
  }

  /**
   * A cookie the server sets on the redirect itself goes with the redirected request when the
   * viewer follows redirects itself (processHttpRedirects).
   */
  @Test
  void keepsCookieSetOnRedirect() throws Exception
  {
    ViewerConfig.load("dsl-test2").loadFromMap(Collections.singletonMap("processHttpRedirects", "true"));
    DataSourceLoader loader = new DataSourceLoader("dsl-test2");

    DocumentSource source = loader.loadUrl(url("/redirect"), true, false, null, null, false, this);

    assertEquals(Collections.singletonList("sid=s17"), cookies);
    assertNotNull(source, loader.getLastError());
  }

  /** The page's cookies (the documentCookies parameter) go with the request for the document. */
  @Test
  void sendsDocumentCookies() throws Exception
  {
    ViewerConfig.load("dsl-test7").loadFromMap(Collections.singletonMap("documentCookies", "lang=en; sid=s17"));
    DataSourceLoader loader = new DataSourceLoader("dsl-test7");

    DocumentSource source = loader.loadUrl(url("/doc"), true, false, null, null, false, this);

    assertEquals(Collections.singletonList("lang=en; sid=s17"), cookies);
    assertNotNull(source, loader.getLastError());
    assertArrayEquals(page, read(source));
  }

  /** A second stream of the viewer does not overwrite the data of the first, still open, one. */
  @Test
  void keepsEachStreamInItsOwnFile() throws Exception
  {
    DataSourceLoader loader = new DataSourceLoader("dsl-test4");
    loader.loadUrl(url("/login"), true, false, null, null, false, this);
    byte[] firstPage = page.clone();
    DocumentSource first = loader.loadUrl(url("/doc"), true, false, null, null, false, this);
    new Random(18).nextBytes(page);
    DocumentSource second = loader.loadUrl(url("/doc"), true, false, null, null, false, this);

    assertArrayEquals(firstPage, read(first));
    assertArrayEquals(page, read(second));
  }

  /** A stream without X-Custom-Param headers and with a final page count opens once its data is copied. */
  @Test
  void opensStreamWithoutCustomHeadersPromptly() throws Exception
  {
    serveWithFinalCount("/plain", Files.readAllBytes(Paths.get("sample/sample.tif")));
    ViewerUtil.setAppletMode(true); // registers the document, so the stream's final count finds it
    Document2 doc = new Document2("dsl-test5", null);
    ViewerUtil.setAppletMode(false);
    long start = System.currentTimeMillis();

    assertTrue(doc.openUrl(url("/plain"), 1), doc.getLastError());
    long took = System.currentTimeMillis() - start;
    assertTrue(took < 4000, "open took " + took + " ms");
    assertEquals(2, doc.getNumPages());
  }

  /**
   * A stream whose data part is not a document fails to open, and its final count then finds no open
   * document: no wait of 10 s for one, no timeout message and no dialog 1795.
   */
  @Test
  void failedStreamOpenEndsFinalCountAtOnce() throws Exception
  {
    serveWithFinalCount("/junk", "not a document".getBytes("US-ASCII"));
    List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    jiLogManager.setLogWriter("dsl-test6", new jiLogWriter()
    {
      public boolean createFormattedMessage() { return true; }
      public void logText(String text) { lines.add(text); }
      public void logStackTrace(Throwable t) { lines.add("stack:" + t); }
    });
    jiLogManager.setTrace(jiLogManager.TRACE_STREAMER, true);
    ViewerUtil.setAppletMode(true);
    Document2 doc = new Document2("dsl-test6", null);
    ViewerUtil.setAppletMode(false);
    try {
      assertFalse(doc.openUrl(url("/junk"), 1));
      for (int i = 0; i < 30 && !lines.toString().contains("no open document to update"); i++) {
        Thread.sleep(100);
      }
    } finally {
      jiLogManager.setTrace(jiLogManager.TRACE_STREAMER, false);
    }
    assertTrue(lines.toString().contains("no open document to update"), lines.toString());
  }

  /** Serves at path a page stream of the data part, then a part with its final page count (2). */
  private void serveWithFinalCount(String path, byte[] data)
  {
    server.createContext(path, ex -> {
      ex.getResponseHeaders().add("Content-Type", "multipart/mixed; boundary=" + BOUNDARY);
      ex.sendResponseHeaders(200, 0);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(("--" + BOUNDARY + "\r\nContent-Type: image/tiff\r\nContent-Disposition: attachment; size="
            + data.length + "\r\n\r\n").getBytes("US-ASCII"));
        out.write(data);
        out.write(("\r\n--" + BOUNDARY + "\r\nContent-Type: text/plain\r\nContent-Disposition: inline\r\n\r\n"
            + "data:pageCountComplete:2\r\n--" + BOUNDARY + "--\r\n").getBytes("US-ASCII"));
      }
    });
  }

  @Test
  void reportsErrorHeaderAndRefusal() throws Exception
  {
    DataSourceLoader loader = new DataSourceLoader("dsl-test3");

    assertNull(loader.loadUrl(url("/missing"), true, false, null, null, false, this));
    assertEquals("No such document: a&b", loader.getLastError());

    // no session cookie in this loader's store: the server refuses the document
    assertNull(loader.loadUrl(url("/doc"), true, false, null, null, false, this));
    assertTrue(loader.getLastError().contains("403"), loader.getLastError());
  }
}
