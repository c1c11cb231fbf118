package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import app.document.Document2;

/**
 * The data side of annotating: annotation files read from a URL and in their hex-encoded form, and the second
 * save format (fnxml) written by the editor's save code.
 */
class AnnotationDataTest
{
  @TempDir
  File dir;

  /** Opens a white PNG with an annotation file given as a URL, as the applet passes a resolved one. */
  private Document2 open(String name, URL annotations) throws Exception
  {
    return AnnotationJobsTest.open(dir, name, doc -> doc.setAnnotationFile(annotations));
  }

  private static List<String> describe(AnnotationList list)
  {
    return AnnotationJobsTest.describe(list);
  }

  /**
   * Annotations loaded from a URL (the annotation file the applet resolves from its parameter or page-script
   * call), plain and hex-encoded, and hex data handed to the page-script addAnnotation call: all
   * give the same three annotations.
   */
  @Test
  void loadsFromAUrlPlainAndHexEncoded() throws Exception
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : AnnotationJobsTest.EXAMPLE.getBytes("US-ASCII")) {
      hex.append(String.format("%02X", b));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      byte[] body = (path.endsWith(".hex") ? hex.toString() : path.endsWith("empty.txt") ? "[EMPTY]"
          : AnnotationJobsTest.EXAMPLE).getBytes("US-ASCII");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      Document2 plain = open("u1", new URL(base + "a.txt"));
      Document2 fromHex = open("u2", new URL(base + "a.hex"));
      assertEquals(3, plain.getAnnotations().size(), plain.getAnnotationError());
      assertEquals(describe(plain.getAnnotations()), describe(fromHex.getAnnotations()), fromHex.getAnnotationError());
      Document2 api = open("u3", new URL(base + "empty.txt"));
      assertTrue(api.addAnnotation(hex.toString()), api.getAnnotationError());
      assertEquals(describe(plain.getAnnotations()), describe(api.getAnnotations()));
    } finally {
      server.stop(0);
    }
  }

  /**
   * Annotations saved in the second format: with the document in XML mode, a save to a servlet sends the
   * fnxml form. The program reads no fnxml back itself (it is the server's format); its annotation
   * elements, read as sections by the program's parser, give the same annotations.
   */
  @Test
  void savesInTheFnxmlFormatWithTheSameAnnotations() throws Exception
  {
    List<byte[]> saved = Collections.synchronizedList(new ArrayList<byte[]>());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      if (ex.getRequestURI().getPath().endsWith("/save")) {
        saved.add(ex.getRequestBody().readAllBytes());
      }
      byte[] body = AnnotationJobsTest.EXAMPLE.getBytes("US-ASCII");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    Document2 doc;
    List<String> before;
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      doc = open("x1", new URL(base + "a.txt"));
      doc.setXmlMode(true);
      doc.setSaveTarget(base + "save", "servlet");
      before = describe(doc.getAnnotations());
      doc.setAnnotationsModified(true);
      assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
    } finally {
      server.stop(0);
    }
    assertEquals("fnxml", doc.viewer.getFormatName());
    assertEquals(before, describe(doc.getAnnotations()), "the document keeps its annotations after the save");
    assertEquals(1, saved.size());
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(saved.get(0))).getDocumentElement();
    StringBuilder sections = new StringBuilder();
    NodeList annotations = root.getElementsByTagName("annotation");
    for (int i = 0; i < annotations.getLength(); i++) {
      Element a = (Element) annotations.item(i);
      sections.append('[').append(a.getAttribute("type")).append("]\r\n");
      NodeList properties = a.getElementsByTagName("property");
      for (int j = 0; j < properties.getLength(); j++) {
        Element p = (Element) properties.item(j);
        sections.append(p.getAttribute("name")).append(" = ").append(p.getTextContent()).append("\r\n");
      }
    }
    AnnotationList read = new AnnotationDataParser(doc.getParentId(), 0, "user", false, doc, null,
        new SimpleDateFormat()).parseAnnotations(doc, null, null, sections.toString().split("\r\n"), false, true, false);
    assertEquals(3, before.size());
    assertEquals(before, describe(read));
  }
}
