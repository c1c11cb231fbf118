package com.renririx.ooxml.api;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Stand-in for the Word rendering engine that ji.filter.office.san.docx.WordRenderer loads by
 * class name (the original engine is not available, and no served package lays out Word
 * documents). Apache POI reads the document's text (.docx XWPFDocument, .doc HWPFDocument); the
 * text is drawn plainly on Letter pages (TextPages): fonts, styles, tables and images are not kept.
 */
public class WordRenderer extends OfficeEngine
{
  private TextPages pages;

  public int openDocx(InputStream data)
  {
    return open(data, "docx");
  }

  public int openDoc(InputStream data)
  {
    return open(data, "doc");
  }

  @Override
  protected int readPages(InputStream data, String kind) throws Exception
  {
    String text;
    if ("docx".equals(kind)) {
      XWPFWordExtractor x = new XWPFWordExtractor(new XWPFDocument(data));
      text = x.getText();
      x.close();
    } else {
      WordExtractor x = new WordExtractor(new HWPFDocument(data));
      text = x.getText();
      x.close();
    }
    pages = new TextPages(Arrays.asList(text.replace("\r\n", "\n").replace('\r', '\n').split("\n")));
    return pages.size();
  }

  @Override
  protected void drawPage(Graphics2D g, int page)
  {
    pages.draw(g, page);
  }

  @Override
  protected float pageWidth(int page)
  {
    return TextPages.WIDTH;
  }

  @Override
  protected float pageHeight(int page)
  {
    return TextPages.HEIGHT;
  }
}
