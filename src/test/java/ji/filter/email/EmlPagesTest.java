package ji.filter.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.Document2;
import app.document.ViewerConfig;
import app.util.AppEnvironment;
import ji.document.datasource.FileSource;

/**
 * An .eml opened through Document2 goes to the e-mail filter, which draws the message page:
 * its header block lists the message's fields, and a line of attachments when it has any. A
 * malformed message is refused; with emailRenderer 2 the HTML decoder engine draws the page.
 */
class EmlPagesTest
{
  @TempDir
  File dir;

  private File eml(String name, int attachments) throws Exception
  {
    StringBuilder m = new StringBuilder();
    m.append("From: Ann <ann@example.com>\r\nTo: Bob <bob@example.com>\r\nSubject: Figures\r\n");
    m.append("Date: Mon, 7 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n");
    m.append("Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n");
    m.append("--XX\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n");
    m.append("<html><body><p>The figures are attached.</p></body></html>\r\n");
    for (int i = 0; i < attachments; i++) {
      m.append("--XX\r\nContent-Type: text/plain; name=\"figures" + i + ".txt\"\r\n");
      m.append("Content-Disposition: attachment; filename=\"figures" + i + ".txt\"\r\n");
      m.append("Content-Transfer-Encoding: base64\r\n\r\n");
      m.append(Base64.getMimeEncoder().encodeToString(("1 2 3 " + i).getBytes(StandardCharsets.US_ASCII)));
      m.append("\r\n");
    }
    m.append("--XX--\r\n");
    File f = new File(dir, name);
    Files.write(f.toPath(), m.toString().getBytes(StandardCharsets.US_ASCII));
    return f;
  }

  /** Rows of the header block (its grey background) in the column at 70% of the page width. */
  static int headerRows(BufferedImage img)
  {
    int x = img.getWidth() * 7 / 10;
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++) {
      int rgb = img.getRGB(x, y) & 0xFFFFFF;
      int r = rgb >> 16, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
      if (r == g && g == b && r > 150 && r < 240)
        n++;
    }
    return n;
  }

  /** Dark pixels below the last row of the header block: the body text. */
  static int bodyInk(BufferedImage img)
  {
    int x = img.getWidth() * 7 / 10, top = 0, n = 0;
    for (int y = 0; y < img.getHeight(); y++) {
      int rgb = img.getRGB(x, y) & 0xFFFFFF;
      if (rgb != 0xFFFFFF && (rgb >> 16) == (rgb & 0xFF) && (rgb >> 16) > 150 && (rgb >> 16) < 240)
        top = y + 1;
    }
    for (int y = top; y < img.getHeight(); y++)
      for (int i = 0; i < img.getWidth(); i++)
        if ((img.getRGB(i, y) & 0xFF) < 100)
          n++;
    return n;
  }

  /** Draws the message with the emailRenderer setting given (null: the default) for its viewer. */
  static BufferedImage draw(File f, String emailRenderer) throws Exception
  {
    if (emailRenderer != null)
      ViewerConfig.load("emlPages" + f.getName()).loadFromMap(Collections.singletonMap("emailRenderer", emailRenderer));
    return draw(f);
  }

  static BufferedImage draw(File f) throws Exception
  {
    String id = "emlPages" + f.getName();
    // the viewer's start registers its environment before it opens documents
    AppEnvironment.getOrCreate(id, false, false, false, true, null, null, null);
    Document2 doc = new Document2(id, null);
    assertTrue(doc.open(new FileSource(f.getPath()), null, 1), doc.getLastError());
    assertEquals(1, doc.getNumPages());
    BufferedImage img = doc.getRenderedImage();
    assertNotNull(img);
    return img;
  }

  @Test
  void drawsTheMessageWithItsAttachmentsListed() throws Exception
  {
    int none = headerRows(draw(eml("none.eml", 0)));
    int one = headerRows(draw(eml("one.eml", 1)));
    assertTrue(none > 0, "no header block drawn");
    // the attachment adds its line to the header block
    assertTrue(one > none, "attachment not listed: " + none + " -> " + one);
  }

  /**
   * Malformed messages are refused with an error, not drawn: a body in a transfer encoding the
   * filter does not know (it fails when the body is read), and a header block broken by a line
   * that is no header (the message does not parse).
   */
  @Test
  void refusesMalformedMessages() throws Exception
  {
    String head = "From: a@example.com\r\nSubject: Broken\r\nContent-Type: text/plain\r\n";
    String[][] cases = { { "encoding.eml", head + "Content-Transfer-Encoding: x-unknown\r\n\r\nbody\r\n" },
        { "header.eml", head + "This line is no header\r\n\r\nbody\r\n" } };
    for (String[] c : cases) {
      File f = new File(dir, c[0]);
      Files.write(f.toPath(), c[1].getBytes(StandardCharsets.US_ASCII));
      String id = "emlPages" + c[0];
      AppEnvironment.getOrCreate(id, false, false, false, true, null, null, null);
      Document2 doc = new Document2(id, null);
      assertFalse(doc.open(new FileSource(f.getPath()), null, 1), c[0] + " opened");
      assertTrue(doc.getLastError() != null, c[0] + ": no error reported");
    }
  }

  /** With emailRenderer 2 the page is drawn by the HTML decoder engine, loaded by its class name. */
  @Test
  void drawsTheMessageThroughTheHtmlDecoderWithEmailRenderer2() throws Exception
  {
    BufferedImage img = draw(eml("decoder.eml", 1), "2");
    assertTrue(headerRows(img) > 0, "no header block drawn");
    assertTrue(bodyInk(img) > 0, "no body text drawn");
  }

  /** An HTML body whose bgcolor is no colour is drawn all the same, with its text. */
  @Test
  void drawsAnHtmlBodyWithABadBackgroundColour() throws Exception
  {
    String m = "From: ann@example.com\r\nSubject: Colour\r\nMIME-Version: 1.0\r\nContent-Type: text/html\r\n\r\n"
        + "<html><body bgcolor=\"#zzzzzz\"><p>The figures are attached.</p></body></html>\r\n";
    File f = new File(dir, "colour.eml");
    Files.write(f.toPath(), m.getBytes(StandardCharsets.US_ASCII));
    assertTrue(bodyInk(draw(f)) > 0, "no body text drawn");
  }

  /** An HTML body's <img> of an inline part (by its Content-ID) is drawn with the message. */
  @Test
  void drawsTheCidImageOfAnHtmlBody() throws Exception
  {
    BufferedImage red = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
    Arrays.fill(((DataBufferInt) red.getRaster().getDataBuffer()).getData(), 0xFF0000);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    String m = "From: ann@example.com\r\nSubject: Picture\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/related; boundary=\"XX\"\r\n\r\n--XX\r\nContent-Type: text/html\r\n\r\n"
        + "<html><body><img src=\"cid:pic1\" width=\"120\" height=\"80\"></body></html>\r\n"
        + "--XX\r\nContent-Type: image/png\r\nContent-ID: <pic1>\r\nContent-Transfer-Encoding: base64\r\n\r\n"
        + Base64.getMimeEncoder().encodeToString(png.toByteArray()) + "\r\n--XX--\r\n";
    File f = new File(dir, "picture.eml");
    Files.write(f.toPath(), m.getBytes(StandardCharsets.US_ASCII));
    BufferedImage img = draw(f);
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++)
        if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000)
          n++;
    assertTrue(n > 1000, "image not drawn: " + n + " red pixels");
  }
}
