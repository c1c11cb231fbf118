package com.renririx.ooxml.api;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

/**
 * Stand-in for the PowerPoint rendering engine that ji.filter.office.san.pptx.PowerPointRenderer
 * loads by class name (the original engine is not available). Apache POI reads the presentation
 * (.pptx XMLSlideShow, .ppt HSLFSlideShow) and draws its slides (Slide.draw); pages are slides,
 * their size the presentation's page size in points.
 */
public class PowerPointRenderer extends OfficeEngine
{
  private SlideShow<?, ?> show;
  private List<? extends Slide<?, ?>> slides;
  private Dimension size = new Dimension(720, 540);

  /** Opens a .pptx; the second argument (a start page the viewer passes as 0) is not used. */
  public int openPptx(InputStream data, int start)
  {
    return open(data, "pptx");
  }

  /** Opens a .ppt; the second argument is not used. */
  public int openPpt(InputStream data, int start)
  {
    return open(data, "ppt");
  }

  @Override
  protected int readPages(InputStream data, String kind) throws Exception
  {
    show = "pptx".equals(kind) ? new XMLSlideShow(data) : new HSLFSlideShow(data);
    slides = show.getSlides();
    size = show.getPageSize();
    return slides.size();
  }

  public float getSlideWidth()
  {
    return size.width;
  }

  public float getSlideHeight()
  {
    return size.height;
  }

  @Override
  protected synchronized void drawPage(Graphics2D g, int page)
  {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(Color.white);
    g.fillRect(0, 0, size.width, size.height);
    slides.get(page - 1).draw(g);
  }

  @Override
  protected float pageWidth(int page)
  {
    return size.width;
  }

  @Override
  protected float pageHeight(int page)
  {
    return size.height;
  }

  @Override
  public void close()
  {
    try {
      if (show != null)
        show.close();
    } catch (Exception e) {
      log(e);
    }
  }
}
