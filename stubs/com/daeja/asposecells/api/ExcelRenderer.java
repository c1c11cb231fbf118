package com.daeja.asposecells.api;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.renririx.ooxml.api.OfficeEngine;

/**
 * Stand-in for the Excel rendering engine that ji.filter.office.asp.xslx.ExcelRenderer loads by
 * class name (the original engine is not available, and no served package lays out workbooks).
 * Apache POI reads the workbook (.xlsx and .xls through WorkbookFactory); each sheet is one page
 * showing the used cells as DataFormatter formats them (formulas by their value), in a grid of the
 * sheet's column widths and row heights. View modes, hidden cells and recalculation are accepted
 * and not acted on.
 */
public class ExcelRenderer extends OfficeEngine
{
  private static final float MARGIN = 36;
  private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

  /** One sheet laid out: its name, column and row edges (points from the margin) and cell texts. */
  private static final class SheetPage
  {
    String name;
    float[] x;
    float[] y;
    String[][] text;

    float width()
    {
      return x[x.length - 1] + 2 * MARGIN;
    }

    float height()
    {
      return y[y.length - 1] + 2 * MARGIN;
    }
  }

  private final List<SheetPage> sheets = new ArrayList<SheetPage>();
  private boolean sheetViewMode;
  private boolean forcedPageMode;
  private boolean showGridlines = true;

  public int openExcelDoc(InputStream data)
  {
    return open(data, "excel");
  }

  @Override
  protected int readPages(InputStream data, String kind) throws Exception
  {
    Workbook wb = WorkbookFactory.create(data);
    try {
      DataFormatter format = new DataFormatter();
      FormulaEvaluator values = wb.getCreationHelper().createFormulaEvaluator();
      for (int s = 0; s < wb.getNumberOfSheets(); s++) {
        Sheet sheet = wb.getSheetAt(s);
        int rows = Math.max(1, sheet.getLastRowNum() + 1);
        int cols = 1;
        for (Row r : sheet)
          cols = Math.max(cols, r.getLastCellNum());
        SheetPage p = new SheetPage();
        p.name = wb.getSheetName(s);
        p.x = new float[cols + 1];
        for (int c = 0; c < cols; c++)
          p.x[c + 1] = p.x[c] + sheet.getColumnWidthInPixels(c) * 0.75f;
        p.y = new float[rows + 1];
        p.text = new String[rows][cols];
        for (int r = 0; r < rows; r++) {
          Row row = sheet.getRow(r);
          p.y[r + 1] = p.y[r] + (row != null ? row.getHeightInPoints() : sheet.getDefaultRowHeightInPoints());
          if (row != null) {
            for (Cell cell : row) {
              if (cell.getColumnIndex() < cols)
                p.text[r][cell.getColumnIndex()] = format.formatCellValue(cell, values);
            }
          }
        }
        sheets.add(p);
      }
    } finally {
      wb.close();
    }
    return sheets.size();
  }

  private SheetPage sheet(int page)
  {
    return sheets.get(clamp(page) - 1);
  }

  @Override
  protected float pageWidth(int page)
  {
    return sheets.isEmpty() ? 612 : sheet(page).width();
  }

  @Override
  protected float pageHeight(int page)
  {
    return sheets.isEmpty() ? 792 : sheet(page).height();
  }

  @Override
  protected void drawPage(Graphics2D g, int page)
  {
    SheetPage p = sheet(page);
    g.setColor(Color.white);
    g.fill(new java.awt.geom.Rectangle2D.Float(0, 0, p.width(), p.height()));
    g.translate(MARGIN, MARGIN);
    if (showGridlines) {
      g.setColor(Color.lightGray);
      for (float x : p.x)
        g.draw(new java.awt.geom.Line2D.Float(x, 0, x, p.y[p.y.length - 1]));
      for (float y : p.y)
        g.draw(new java.awt.geom.Line2D.Float(0, y, p.x[p.x.length - 1], y));
    }
    g.setColor(Color.black);
    g.setFont(FONT);
    for (int r = 0; r < p.text.length; r++) {
      for (int c = 0; c < p.text[r].length; c++) {
        String t = p.text[r][c];
        if (t == null || t.length() == 0)
          continue;
        Graphics2D cell = (Graphics2D) g.create();
        cell.clip(new java.awt.geom.Rectangle2D.Float(p.x[c], p.y[r], p.x[c + 1] - p.x[c], p.y[r + 1] - p.y[r]));
        cell.drawString(t, p.x[c] + 2, p.y[r + 1] - 3);
        cell.dispose();
      }
    }
  }

  /** Draws page into the area r (output pixels), the page scaled to r's width; 0 when drawn. */
  public int renderExcel(Graphics2D g, int pageNum, Rectangle r, int flags, boolean removeGrey)
  {
    float scale = r.width / pageWidth(pageNum);
    return render(g, pageNum, scale, null);
  }

  public int setSheetViewMode(boolean mode)
  {
    sheetViewMode = mode;
    return 0;
  }

  public boolean isSheetViewMode()
  {
    return sheetViewMode;
  }

  public int setForcedPageMode(boolean mode)
  {
    forcedPageMode = mode;
    return 0;
  }

  public boolean isForcedPageMode()
  {
    return forcedPageMode;
  }

  public int setShowGridlines(boolean show)
  {
    showGridlines = show;
    return 0;
  }

  public int setShowHiddenCells(boolean show)
  {
    return 0;
  }

  public int showHiddenCells()
  {
    return 0;
  }

  public int hideHiddenCells()
  {
    return 0;
  }

  public boolean isHiddenCellsPresent()
  {
    return false;
  }

  public int setForceRecalc(boolean force)
  {
    return 0;
  }

  public void setMaxSheetViewHeight(double height)
  {
  }

  public void setMaxSheetViewWidth(double width)
  {
  }

  public void setDebug(boolean debug)
  {
  }

  public String getSheetName(int sheet)
  {
    return sheet >= 0 && sheet < sheets.size() ? sheets.get(sheet).name : null;
  }

  public int getSheetCount()
  {
    return sheets.size();
  }

  /** Sheets count from 0, pages from 1: sheet i is page i + 1. */
  public double getSheetWidth(int sheetIdx)
  {
    return pageWidth(sheetIdx + 1);
  }

  public double getSheetHeight(int sheetIdx)
  {
    return pageHeight(sheetIdx + 1);
  }

  public int getFirstPageForSheet(int sheetIdx)
  {
    return sheetIdx + 1;
  }

  public int getSheetForPage(int page)
  {
    return clamp(page) - 1;
  }

  public int getSheetPageCount(int sheetIndex)
  {
    return 1;
  }

  public String getSheetLayoutForPage(int sheet, int page)
  {
    return null;
  }

  public Rectangle getPageBoundries(int sheetIdx, int pageNum, int renderOptions)
  {
    return new Rectangle(0, 0, Math.round(pageWidth(sheetIdx + 1)), Math.round(pageHeight(sheetIdx + 1)));
  }

  public int getPageForCoordinate(int sheetIndex, long x, long y, int renderOptions)
  {
    return sheetIndex + 1;
  }

  /** No cells are hidden, so a point needs no adjustment. */
  public Point getHiddenCellAdjustment(int sheetIndex, Point p, int renderMode)
  {
    return p;
  }
}
