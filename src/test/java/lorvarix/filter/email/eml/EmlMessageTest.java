package lorvarix.filter.email.eml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.ImageRef;
import app.io.DataSink;
import app.io.StreamFactory;

/**
 * The .eml job: a message file read the way the e-mail export reads it (StreamFactory, then
 * EmlMessage and its initialize step) gives its body and its attachments, decoded.
 */
class EmlMessageTest
{
  private static final String LOG_ID = "emltest";

  @TempDir
  Path dir;

  private EmlMessage parse(String name, String text) throws Exception
  {
    File file = dir.resolve(name).toFile();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    DataSink data = StreamFactory.getInstance().openFile(file.getPath(), false, false, 0, false, LOG_ID);
    EmlMessage message = new EmlMessage(data, null, LOG_ID, null, data.getPath());
    message.initialize(file.getPath(), null);
    return message;
  }

  private static String attachmentText(EmlMessage message, ImageRef attachment) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    message.writeImage(attachment, out);
    return out.toString("US-ASCII");
  }

  private static String multipart(String attachmentHeaders, String attachmentBody)
  {
    return "From: a@example.com\r\nTo: b@example.com\r\nSubject: Report\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"
        + "--XX\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nHello body\r\n"
        + "--XX\r\n" + attachmentHeaders + "\r\n" + attachmentBody + "\r\n--XX--\r\n";
  }

  @Test
  void messageWithBase64AttachmentGivesBodyAndDecodedAttachment() throws Exception
  {
    EmlMessage message = parse("m.eml", multipart("Content-Type: text/plain; name=\"report.txt\"\r\n"
        + "Content-Disposition: attachment; filename=\"report.txt\"\r\nContent-Transfer-Encoding: base64\r\n",
        "YXR0YWNoZWQgZGF0YQ=="));

    assertTrue(message.isParsed());
    assertTrue(message.hasAttachments());
    ImageRef[] attachments = message.getAttachments(false);
    assertEquals(1, attachments.length);
    assertEquals("report.txt", attachments[0].displayName);
    assertEquals("attached data", attachmentText(message, attachments[0]));

    assertTrue(message.getDataSource() != null);
    assertEquals("Plain text", message.getSubject(), "the body is recognised as plain text");
  }

  @Test
  void bodySourceReadsBackTheMessageText() throws Exception
  {
    EmlMessage message = parse("body.eml", multipart("Content-Type: text/plain; name=\"a.txt\"\r\n", "abc"));
    try (InputStream in = message.getDataSource().openInputStream())
    {
      String body = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
      assertTrue(body.contains("Hello body"), body);
    }
  }

  @Test
  void aPlainBodyKeepsACharacterThatStraddlesTheWritersBufferEnd() throws Exception
  {
    // "a" and 200 times "\u00e9" in UTF-8: the second byte of one "\u00e9" is byte 321
    EmlMessage message = parse("utf8.eml", "From: a@example.com\r\nSubject: Accents\r\nContent-Type: text/plain; charset=utf-8\r\n"
        + "Content-Transfer-Encoding: quoted-printable\r\n\r\na" + "=C3=A9=\r\n".repeat(200) + "\r\n");
    try (InputStream in = message.getDataSource().openInputStream())
    {
      // the plain text is wrapped at its line width
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
      assertTrue(body.contains("a" + "\u00e9".repeat(200)), body);
    }
  }

  @Test
  void aBase64PlainBodyIsDecodedBetweenItsWrapperTags() throws Exception
  {
    EmlMessage message = parse("b64.eml", "From: a@example.com\r\nSubject: Plain\r\nContent-Type: text/plain; charset=us-ascii\r\n"
        + "Content-Transfer-Encoding: base64\r\n\r\n" + java.util.Base64.getEncoder().encodeToString("Hello there".getBytes()) + "\r\n");
    try (InputStream in = message.getDataSource().openInputStream())
    {
      String body = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
      assertTrue(body.startsWith("<html><body>") && body.contains("Hello there"), body);
    }
  }

  @Test
  void aBodyThatFailsToBeReadFailsAgainOnTheNextRead() throws Exception
  {
    EmlMessage message = parse("enc.eml", "From: a@example.com\r\nSubject: Broken\r\nContent-Type: text/plain\r\n"
        + "Content-Transfer-Encoding: x-unknown\r\n\r\nbody\r\n");
    assertThrows(Exception.class, message::getDataSource);
    assertThrows(Exception.class, message::getDataSource, "the second read gave the empty file of the first");
  }

  @Test
  void quotedPrintableAttachmentIsDecodedAndAPlainMessageHasNoAttachments() throws Exception
  {
    EmlMessage message = parse("qp.eml", multipart("Content-Type: text/plain; name=\"qp.txt\"\r\n"
        + "Content-Disposition: attachment; filename=\"qp.txt\"\r\nContent-Transfer-Encoding: quoted-printable\r\n",
        "a=3Db and a soft=\r\n break"));
    ImageRef[] attachments = message.getAttachments(false);
    assertEquals(1, attachments.length);
    // The line end before the closing boundary is copied with the part; only the escapes matter here.
    assertEquals("a=b and a soft break", attachmentText(message, attachments[0]).replaceFirst("\\r?\\n$", ""));

    EmlMessage plain = parse("plain.eml", "From: a@example.com\r\nSubject: Hi\r\nContent-Type: text/plain\r\n\r\nJust text\r\n");
    assertTrue(plain.isParsed());
    assertFalse(plain.hasAttachments());
  }

  @Test
  void spaceAfterAnEncodedWordIsKeptAndSpaceBetweenTwoIsDropped() throws Exception
  {
    // "w4RwZmVs" is "\u00c4pfel" and "QmF1bQ==" is "Baum" in UTF-8
    EmlMessage message = parse("p.eml", "Subject: =?UTF-8?B?w4RwZmVs?= plain\r\nContent-Type: text/plain\r\n\r\nx\r\n");
    assertEquals("\u00c4pfel plain.eml", message.getMessageId());
    message = parse("pp.eml", "Subject: =?UTF-8?B?w4RwZmVs?= =?UTF-8?B?QmF1bQ==?=\r\nContent-Type: text/plain\r\n\r\nx\r\n");
    assertEquals("\u00c4pfelBaum.eml", message.getMessageId());
  }

  @Test
  void headerWithoutSpaceAfterTheColonAndOneCharacterParameterAreKeptWhole() throws Exception
  {
    EmlMessage message = parse("n.eml", "Subject:Report\r\nContent-Type: text/plain\r\n\r\nx\r\n");
    assertEquals("Report.eml", message.getMessageId());
    message = parse("a.eml", multipart("Content-Type: text/plain\r\nContent-Disposition: attachment; filename=a\r\n", "abc"));
    assertEquals("a", message.getAttachments(false)[0].displayName);
  }

  @Test
  void attachmentOfATruncatedMessageRunsToTheEndOfTheData() throws Exception
  {
    // The closing delimiter of the multipart is missing.
    String text = multipart("Content-Type: application/octet-stream; name=\"x.bin\"\r\n"
        + "Content-Disposition: attachment; filename=\"x.bin\"\r\nContent-Transfer-Encoding: base64\r\n", "YWJj");
    EmlMessage message = parse("cut.eml", text.substring(0, text.indexOf("\r\n--XX--")) + "\r\n");

    ImageRef[] attachments = message.getAttachments(false);
    assertEquals(1, attachments.length);
    assertEquals("x.bin", attachments[0].displayName);
    assertEquals("abc", attachmentText(message, attachments[0]));
  }

  @Test
  void attachmentBeforeAClosingDelimiterThatEndsTheDataIsWhole() throws Exception
  {
    // No line end follows the closing delimiter.
    String text = multipart("Content-Type: application/octet-stream; name=\"x.bin\"\r\n"
        + "Content-Disposition: attachment; filename=\"x.bin\"\r\nContent-Transfer-Encoding: base64\r\n", "YWJjZGVm");
    EmlMessage message = parse("end.eml", text.substring(0, text.length() - 2));

    ImageRef[] attachments = message.getAttachments(false);
    assertEquals(1, attachments.length);
    assertEquals("abcdef", attachmentText(message, attachments[0]));
  }

}
