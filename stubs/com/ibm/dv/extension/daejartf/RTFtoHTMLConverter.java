package com.ibm.dv.extension.daejartf;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.html.MinimalHTMLWriter;
import javax.swing.text.rtf.RTFEditorKit;

import app.document.ImageRef;
import ji.logging.jiLogger;

/**
 * Stand-in for the RTF to HTML converter that lorvarix.filter.email.RtfConverterLoader loads by
 * class name (the original converter is not available). It reads the RTF with Swing's
 * javax.swing.text.rtf.RTFEditorKit and writes the styled text as HTML (UTF-8) with
 * javax.swing.text.html.MinimalHTMLWriter: text, paragraphs, fonts, sizes, bold, italic, underline
 * and colours. It converts no pictures and no HTML carried inside the RTF, so the attachments and
 * flags it is given are not used.
 */
public class RTFtoHTMLConverter
{
  private final jiLogger logger;

  public RTFtoHTMLConverter(jiLogger logger, ImageRef[] attachments, String encoding, boolean quotedPrintable,
      boolean ignoreEmbeddedXml)
  {
    this.logger = logger;
  }

  /** Reads the RTF document from in and writes it to out as an HTML document. */
  public void convertToHTML(InputStream in, OutputStream out) throws Exception
  {
    RTFEditorKit kit = new RTFEditorKit();
    DefaultStyledDocument doc = new DefaultStyledDocument();
    kit.read(in, doc, 0);
    Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    new MinimalHTMLWriter(w, doc).write();
    w.flush();
    if (logger != null)
      logger.log("RTF converted to HTML: " + doc.getLength() + " characters");
  }
}
