package ji.filter.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.Document2;
import app.util.AppEnvironment;
import ji.document.datasource.FileSource;

/**
 * J8: an .eml opened through Document2 goes to the e-mail filter, which draws the message page:
 * its header block lists the message's fields, and a line of attachments when it has any.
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
  private static int headerRows(BufferedImage img)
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

  private static BufferedImage draw(File f) throws Exception
  {
    String id = "j8" + f.getName();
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
}
