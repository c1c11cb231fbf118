package com.renririx.ooxml.api;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

/**
 * Common part of the stand-ins for the Office rendering engines (the original engines are not
 * available). doc.filter.office.OfficeRenderer drives them by method name: it registers its
 * listeners, opens the document on a loader thread, waits for pages with blockForPage and asks for
 * page sizes (points) and drawing. A subclass reads the document (Apache POI) into its pages and
 * draws one page in page units.
 */
public abstract class OfficeEngine
{
  /** blockForPage: the page is laid out. */
  protected static final int PAGE_READY = 3;
  /** blockForPage: the page is not there (past the end, or the document failed). */
  protected static final int PAGE_FAILED = 1;
  /** Open result when the document could not be read. */
  protected static final int OPEN_FAILED = 32;
  /** Open result when the open was aborted. */
  protected static final int OPEN_ABORTED = 1024;

  private final List<LoggerListener> loggers = new ArrayList<LoggerListener>();
  private final List<StatusListener> listeners = new ArrayList<StatusListener>();
  private boolean opened;
  private volatile boolean aborted;
  private int pageCount;

  public void addLoggerListener(LoggerListener listener)
  {
    loggers.add(listener);
  }

  public void addStatusListener(StatusListener listener)
  {
    listeners.add(listener);
  }

  /** Embedded images are drawn by POI itself; the viewer's decoder is not used. */
  public void setImageDecoder(MultiFormatImageDecoder decoder)
  {
  }

  /** Fonts come from the Java runtime; the viewer's font finder is not used. */
  public void setFontFinder(Object fontFinder)
  {
  }

  public void setCachePath(String path)
  {
  }

  /** Reads the document into pages; returns how many there are. */
  protected abstract int readPages(InputStream data, String kind) throws Exception;

  /** Draws page (from 1) in page units (points) into g. */
  protected abstract void drawPage(Graphics2D g, int page) throws Exception;

  protected abstract float pageWidth(int page);

  protected abstract float pageHeight(int page);

  /** Opens the document: reads its pages and reports the open and the page count to the listeners. */
  protected int open(InputStream data, String kind)
  {
    for (StatusListener l : listeners)
      l.docOpenStart();
    int result = 0;
    int count = 0;
    try {
      for (StatusListener l : listeners)
        l.paginationStart(1);
      // POI closes the streams it reads; the viewer's stream stays open for the viewer
      count = readPages(new ByteArrayInputStream(data.readAllBytes()), kind);
      if (aborted)
        result = OPEN_ABORTED;
      for (StatusListener l : listeners)
        l.paginationEnd(count);
    } catch (Throwable t) {
      log(t);
      result = OPEN_FAILED;
      for (StatusListener l : listeners)
        l.paginationError(count, 1);
    }
    synchronized (this) {
      pageCount = result == 0 ? count : 0;
      opened = true;
      notifyAll();
    }
    for (StatusListener l : listeners)
      l.docOpenEnd();
    return result;
  }

  /** Waits until the document is open; the page is ready when it is one of the document's. */
  public int blockForPage(int pageNumber) throws InterruptedException
  {
    synchronized (this) {
      while (!opened && !aborted)
        wait(500);
      return pageNumber >= 1 && pageNumber <= pageCount ? PAGE_READY : PAGE_FAILED;
    }
  }

  public synchronized int getPageCount()
  {
    return pageCount;
  }

  protected int clamp(int page)
  {
    return Math.max(1, Math.min(page, Math.max(1, getPageCount())));
  }

  public float getPageWidth(int pageIdx)
  {
    return pageWidth(clamp(pageIdx));
  }

  public float getPageHeight(int pageIdx)
  {
    return pageHeight(clamp(pageIdx));
  }

  /** Draws the area r (page units) of the page at the scale into g; 0 when drawn. */
  public int render(Graphics2D g, int page, float scale, Rectangle r)
  {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.scale(scale, scale);
      if (r != null)
        g2.clip(r);
      for (StatusListener l : listeners)
        l.renderingStart(page);
      drawPage(g2, clamp(page));
      for (StatusListener l : listeners)
        l.renderingEnd(page);
      return 0;
    } catch (Throwable t) {
      log(t);
      for (StatusListener l : listeners)
        l.renderingError(page, 1);
      return 1;
    } finally {
      g2.dispose();
    }
  }

  public void abort()
  {
    aborted = true;
    synchronized (this) {
      notifyAll();
    }
  }

  public void clearAbort()
  {
    aborted = false;
  }

  public void close()
  {
  }

  protected void log(Throwable t)
  {
    for (LoggerListener l : loggers)
      l.log(t);
  }

  protected void logMessage(String message)
  {
    for (LoggerListener l : loggers)
      l.log(new Date(), 2, message);
  }
}
