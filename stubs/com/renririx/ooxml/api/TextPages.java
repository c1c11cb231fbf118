package com.renririx.ooxml.api;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain page layout of a text for the Word stand-in: the paragraphs are broken into lines of one
 * font on US Letter pages with one-inch margins, one line after the other; no other layout of the
 * document is kept.
 */
class TextPages
{
  static final float WIDTH = 612;
  static final float HEIGHT = 792;
  private static final float MARGIN = 72;
  private static final Font FONT = new Font(Font.SERIF, Font.PLAIN, 11);

  /** A laid out line and where its baseline starts. */
  private static final class Line
  {
    final TextLayout layout;
    final float y;

    Line(TextLayout layout, float y)
    {
      this.layout = layout;
      this.y = y;
    }
  }

  private final List<List<Line>> pages = new ArrayList<List<Line>>();

  TextPages(List<String> paragraphs)
  {
    FontRenderContext frc = new FontRenderContext(null, true, true);
    float lineHeight = FONT.getSize2D() * 1.2f;
    List<Line> page = new ArrayList<Line>();
    float y = MARGIN;
    for (String p : paragraphs) {
      List<TextLayout> lines = new ArrayList<TextLayout>();
      if (p.trim().length() > 0) {
        AttributedString text = new AttributedString(p);
        text.addAttribute(TextAttribute.FONT, FONT);
        LineBreakMeasurer m = new LineBreakMeasurer(text.getIterator(), frc);
        while (m.getPosition() < p.length())
          lines.add(m.nextLayout(WIDTH - 2 * MARGIN));
      }
      if (lines.isEmpty())
        lines.add(null);
      for (TextLayout l : lines) {
        if (y + lineHeight > HEIGHT - MARGIN && !page.isEmpty()) {
          pages.add(page);
          page = new ArrayList<Line>();
          y = MARGIN;
        }
        y += lineHeight;
        if (l != null)
          page.add(new Line(l, y - lineHeight * 0.25f));
      }
    }
    pages.add(page);
  }

  int size()
  {
    return pages.size();
  }

  /** Draws page (from 1) on a white sheet in black. */
  void draw(Graphics2D g, int page)
  {
    g.setColor(java.awt.Color.white);
    g.fillRect(0, 0, (int) WIDTH, (int) HEIGHT);
    g.setColor(java.awt.Color.black);
    for (Line l : pages.get(page - 1))
      l.layout.draw(g, MARGIN, l.y);
  }
}
