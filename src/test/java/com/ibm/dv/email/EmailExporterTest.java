/*
 * Exports .eml and .mht files from a temp folder through EmailExporter's open, exportHtml and
 * close calls and checks the HTML written beside each source. exportHtml returns the absolute path
 * of that HTML file: mail.eml becomes mail.html, while page.mht becomes page.mht.html. Parts
 * referenced by cid are written into a folder named after the message, and the img sources are
 * rewritten to ./name/ paths; a cid with no matching part stays as it was. One exporter is opened
 * on several messages in turn before a single close.
 */
package com.ibm.dv.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * E-mail export: EmailExporter turns an .eml into an HTML file beside it, with the images the body
 * references by cid (an inline part by its Content-ID, an attachment by its file name) written
 * into a folder named after the message and the image sources pointed at them.
 */
class EmailExporterTest
{
  /**
   * Each test gets a fresh folder, so the part folder listed later holds only that export's files.
   */
  @TempDir
  File dir;

  @Test
  void exportsTheMessageAsHtmlWithItsReferencedParts() throws Exception
  {
    // Both payloads begin with the same eight signature bytes and differ in their tails, so each
    // written file can be matched to its own part.
    byte[] image = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
    byte[] chart = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 5 };
    // The HTML body references one part by its Content-ID logo@x (angle brackets in the header,
    // none in the src) and the other by its attachment file name chart.png; both bodies are
    // base64.
    String m = "From: Ann <ann@example.com>\r\nTo: bob@example.com\r\nSubject: Logo\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"
        + "--XX\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n"
        + "<html><body><p>See <img src=\"cid:logo@x\"> and <img src=\"cid:chart.png\">.</p></body></html>\r\n"
        + "--XX\r\nContent-Type: image/png\r\nContent-ID: <logo@x>\r\nContent-Disposition: inline\r\n"
        + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(image) + "\r\n"
        + "--XX\r\nContent-Type: image/png; name=\"chart.png\"\r\n"
        + "Content-Disposition: attachment; filename=\"chart.png\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
        + Base64.getMimeEncoder().encodeToString(chart) + "\r\n"
        + "--XX--\r\n";
    File eml = new File(dir, "mail.eml");
    Files.write(eml.toPath(), m.getBytes(StandardCharsets.US_ASCII));

    EmailExporter exporter = new EmailExporter(new Properties(), "exporttest");
    exporter.open(eml.getPath());
    String htmlPath = exporter.exportHtml();
    exporter.close();

    File html = new File(dir, "mail.html");
    assertEquals(html.getAbsolutePath(), htmlPath);
    String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
    assertTrue(text.contains("Logo") && text.contains("See "), text);
    // No cid: may remain, so both sources must have been rewritten into the ./mail/ folder.
    assertTrue(text.contains("\"./mail/") && !text.contains("cid:"), "references not rewritten: " + text);

    File[] parts = new File(dir, "mail").listFiles();
    // Exactly two files, one for each referenced part.
    assertEquals(2, parts == null ? 0 : parts.length, "parts written");
    File attached = new File(dir, "mail/chart.png");
    assertArrayEquals(chart, Files.readAllBytes(attached.toPath()));
    // Only the attachment's file name is fixed by the test, so the inline part is taken as
    // whichever of the two files is not chart.png.
    File logo = parts[0].equals(attached) ? parts[1] : parts[0];
    assertArrayEquals(image, Files.readAllBytes(logo.toPath()));
    assertTrue(text.contains("\"./mail/" + logo.getName() + "\"") && text.contains("\"./mail/chart.png\""), text);
  }

  /** An image source that no part of the message answers is written as it stands. */
  @Test
  void keepsAnImageSourceWithoutAPart() throws Exception
  {
    File eml = new File(dir, "links.eml");
    // A single-part HTML message with no image part, so cid:missing@x has nothing to resolve to.
    Files.write(eml.toPath(), ("From: ann@example.com\r\nSubject: Links\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: text/html\r\n\r\n<p><img src=\"cid:missing@x\"></p>\r\n").getBytes(StandardCharsets.US_ASCII));
    EmailExporter exporter = new EmailExporter(new Properties(), "exportlinks");
    exporter.open(eml.getPath());
    String text = new String(Files.readAllBytes(new File(exporter.exportHtml()).toPath()), StandardCharsets.UTF_8);
    exporter.close();
    assertTrue(text.contains("src=\"cid:missing@x\""), text);
  }

  /** A web archive (.mht) exports to an HTML file beside it, named after the whole file name. */
  @Test
  void exportsAWebArchiveBesideIt() throws Exception
  {
    File mht = new File(dir, "page.mht");
    Files.write(mht.toPath(), ("From: ann@example.com\r\nSubject: Saved page\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: text/html\r\n\r\n<html><body><p>Saved text</p></body></html>\r\n").getBytes(StandardCharsets.US_ASCII));
    EmailExporter exporter = new EmailExporter(new Properties(), "exportmht");
    exporter.open(mht.getPath());
    String htmlPath = exporter.exportHtml();
    exporter.close();

    // The .mht name keeps its extension, giving page.mht.html.
    File html = new File(dir, "page.mht.html");
    assertEquals(html.getAbsolutePath(), htmlPath);
    assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("Saved text"));
  }

  /** One exporter serves several messages: a message without images after one with cid images. */
  @Test
  void exportsASecondMessageWithTheSameExporter() throws Exception
  {
    // The first message is multipart/related with a cid image whose body is plain text with no
    // transfer encoding; the second has no parts, so it is exported by an exporter that has
    // already written parts.
    String[] m = { "Content-Type: multipart/related; boundary=\"XX\"\r\n\r\n--XX\r\nContent-Type: text/html\r\n\r\n"
        + "<img src=\"cid:logo@x\">\r\n--XX\r\nContent-Type: image/png\r\nContent-ID: <logo@x>\r\n\r\nPNG\r\n--XX--\r\n",
        "Content-Type: text/html\r\n\r\n<p>No pictures</p>\r\n" };
    EmailExporter exporter = new EmailExporter(new Properties(), "exportagain");
    for (int i = 0; i < m.length; i++) {
      File eml = new File(dir, "mail" + i + ".eml");
      Files.write(eml.toPath(), ("From: ann@example.com\r\nSubject: Mail " + i + "\r\nMIME-Version: 1.0\r\n" + m[i])
          .getBytes(StandardCharsets.US_ASCII));
      exporter.open(eml.getPath());
      assertTrue(new File(exporter.exportHtml()).isFile(), "mail" + i + ".html");
    }
    // open is called again for the second message without a close in between; close comes once,
    // after both exports.
    exporter.close();
    String text = new String(Files.readAllBytes(new File(dir, "mail1.html").toPath()), StandardCharsets.UTF_8);
    assertTrue(text.contains("No pictures"), text);
  }
}
