package ji.filter.email;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .msg form: an Outlook message (an OLE2 compound file of MAPI property streams) opened through
 * Document2 goes to the .msg filter, which draws the message page; its header block lists the
 * sender, recipient and subject (from the message's properties, as a message never sent has no
 * transport headers) and a line of attachments when it has any.
 */
class MsgPagesTest
{
  @TempDir
  File dir;

  /** A property stream __substg1.0_TTTT001F (Unicode string) or ...0102 (binary). */
  private static void put(DirectoryEntry d, String tag, String text) throws Exception
  {
    d.createDocument("__substg1.0_" + tag + "001F", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_16LE)));
  }

  private File msg(String name, boolean fields, int attachments) throws Exception
  {
    return msg(name, fields, attachments, null);
  }

  /** With rtf, the message also has that RTF body (PR_RTF_COMPRESSED, stored uncompressed). */
  private File msg(String name, boolean fields, int attachments, String rtf) throws Exception
  {
    try (POIFSFileSystem fs = new POIFSFileSystem()) {
      DirectoryEntry root = fs.getRoot();
      // the class id Outlook gives a message's root storage
      root.setStorageClsid(new ClassID("{00020D0B-0000-0000-C000-000000000046}"));
      if (fields) {
        put(root, "0037", "Figures");
        put(root, "0C1A", "Ann");
        put(root, "0E04", "Bob");
      }
      put(root, "1000", "The figures are attached.");
      if (rtf != null) {
        byte[] raw = rtf.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(16 + raw.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(raw.length + 12).putInt(raw.length).put("MELA".getBytes(StandardCharsets.US_ASCII)).putInt(0).put(raw);
        root.createDocument("__substg1.0_10090102", new ByteArrayInputStream(b.array()));
      }
      // header of the top-level property stream: the next attachment id and the attachment count
      byte[] props = new byte[32];
      props[12] = (byte) attachments;
      props[20] = (byte) attachments;
      root.createDocument("__properties_version1.0", new ByteArrayInputStream(props));
      for (int i = 0; i < attachments; i++) {
        DirectoryEntry a = root.createDirectory(String.format("__attach_version1.0_#%08X", i));
        put(a, "3707", "figures" + i + ".txt");
        put(a, "3704", "FIGURE~" + i + ".TXT");
        a.createDocument("__substg1.0_37010102", new ByteArrayInputStream(("1 2 3 " + i).getBytes(StandardCharsets.US_ASCII)));
        a.createDocument("__properties_version1.0", new ByteArrayInputStream(new byte[8]));
      }
      File f = new File(dir, name);
      try (OutputStream out = new FileOutputStream(f)) {
        fs.writeFilesystem(out);
      }
      return f;
    }
  }

  @Test
  void drawsTheMessageWithItsFieldsAndAttachmentListed() throws Exception
  {
    int bare = EmlPagesTest.headerRows(EmlPagesTest.draw(msg("bare.msg", false, 0)));
    int none = EmlPagesTest.headerRows(EmlPagesTest.draw(msg("none.msg", true, 0)));
    int one = EmlPagesTest.headerRows(EmlPagesTest.draw(msg("one.msg", true, 1)));
    assertTrue(bare > 0, "no header block drawn");
    assertTrue(none > bare, "sender, recipient and subject not listed: " + bare + " -> " + none);
    assertTrue(one > none, "attachment not listed: " + none + " -> " + one);
  }

  private static int redPixels(BufferedImage img)
  {
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++) {
        int rgb = img.getRGB(x, y);
        if ((rgb >> 16 & 0xFF) > 180 && (rgb >> 8 & 0xFF) < 90 && (rgb & 0xFF) < 90)
          n++;
      }
    return n;
  }

  /**
   * An RTF body goes through the RTF converter (loaded by class name) under both e-mail
   * renderers, the page view's (emailRenderer 1) and the HTML decoder engine (2): its styled text
   * is drawn, not its RTF source.
   */
  @Test
  void drawsAnRtfBodyConvertedUnderBothRenderers() throws Exception
  {
    String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}{\\colortbl;\\red255\\green0\\blue0;}"
        + "\\f0\\fs32 Plain and \\cf1\\b red\\b0\\cf0  text.\\par}";
    for (String renderer : new String[] { "1", "2" }) {
      BufferedImage img = EmlPagesTest.draw(msg("rtf" + renderer + ".msg", true, 0, rtf), renderer);
      assertTrue(redPixels(img) > 0, "RTF body not drawn converted with emailRenderer " + renderer);
    }
  }
}
