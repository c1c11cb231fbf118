package com.daeja.ooxml.pdf.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.renririx.util.api.Renderer;

/**
 * Stand-in for the Office-to-PDF converter that doc.filter.office.PdfConverter loads by class name
 * (the original converter is not available). Each page the Office engine stand-in draws
 * (com.renririx.util.api.Renderer) is drawn into a PDF page of the same size through iText's
 * Graphics2D (PdfContentByte.createGraphics); text and shapes are kept as vector drawing.
 */
public class PDFConverter
{
  private Renderer renderer;

  public void setRenderer(Renderer renderer)
  {
    this.renderer = renderer;
  }

  /** Fonts come from the Java runtime; the viewer's font finder is not used. */
  public void setFontFinder(Object fontFinder)
  {
  }

  /** Writes pages 1 to pageCount of the renderer's document as a PDF to out; 0 when written, 1 when not. */
  public int convertToPDF(OutputStream out, int pageCount)
  {
    try {
      Document pdf = new Document();
      PdfWriter writer = PdfWriter.getInstance(pdf, out);
      for (int page = 1; page <= pageCount; page++) {
        renderer.blockForPage(page);
        float w = renderer.getPageWidth(page);
        float h = renderer.getPageHeight(page);
        pdf.setPageSize(new com.lowagie.text.Rectangle(w, h));
        if (page == 1)
          pdf.open();
        else
          pdf.newPage();
        PdfContentByte cb = writer.getDirectContent();
        Graphics2D g = cb.createGraphics(w, h);
        try {
          g.setColor(Color.white);
          g.fillRect(0, 0, (int) Math.ceil(w), (int) Math.ceil(h));
          renderer.render(g, page, 1f, new Rectangle(0, 0, (int) Math.ceil(w), (int) Math.ceil(h)));
        } finally {
          g.dispose();
        }
      }
      if (pageCount < 1) {
        pdf.open();
        pdf.add(new Paragraph(" "));
      }
      pdf.close();
      return 0;
    } catch (Exception e) {
      return 1;
    }
  }

  /** Writes a one-page PDF holding the message to out. */
  public void writeError(OutputStream out, String message) throws Exception
  {
    Document pdf = new Document();
    PdfWriter.getInstance(pdf, out);
    pdf.open();
    pdf.add(new Paragraph(message == null ? "" : message));
    pdf.close();
  }
}
