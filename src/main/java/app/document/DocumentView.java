package app.document;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.util.Map;

import app.decode.RasterFilter;
import app.filter.FilterContext;
import app.filter.FilterContext2;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.io.BinaryReader;
import app.net.DataSourceLoader;
import app.util.GuiSettings;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.res.Messages;
import ui.awt.Worker;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import ji.v1event.ViewEvent;

import valritor.logging.jiLogManager;

/**
 * What the printing code knows of a document shown in a viewer: the document (settings), its
 * page view, its page strip and the view pages are printed through, the stream, filter and items
 * of the current page, the list of page names, and the state of a print job. It passes the
 * status events of the print views on to the document. As a panel it shows the page strip beside
 * the page view.
 */
public class DocumentView extends Panel implements StatusListener2
{
  private static final long serialVersionUID = 1L;

  /** The document. */
  public Document2 settings;
  /** The page view of the document. */
  public ImageViewer imageView;
  /** The page strip (thumbnails) of the document. */
  public DocumentPages thumbView;
  /** The view pages are printed through. */
  public ImageViewer imageOptions;
  /** The view labelled separator pages are printed through, or null. */
  public ImageViewer overlayImage;
  /** The id the document logs under. */
  public String logName;

  /** The stream, filter, items, attributes, loader and source of the current page. */
  public BinaryReader stream;
  public FilterContext filter;
  public Object[] items;
  public Map<String, Object> attributes;
  public DataSourceLoader netLoader;
  public Object source;
  /** The page names (URLs) of the document; a name ending in "-" is a page that is missing. */
  public Object[] pageData = new Object[0];

  /** The print accelerator's job. */
  public PrintLayout layout2 = new PrintLayout();
  /** The thread the print runs on, while it runs. */
  public Worker contentPanel;
  /** The print task while it runs. */
  public Runnable imageRunner;

  /** Copies a page (also the page spacing used while printing). */
  public int copies = 1;
  /**
   * The rotation saved for the printed pages, in degrees, while a print as shown (Document2.printTransformed) runs:
   * its pages print turned by it, flipped and inverted as the page view shows them, fitted to the paper; -1 for
   * a print of the pages as stored.
   */
  public int lastRotation = -1;
  public boolean hasAnnotations;
  /** Hides the cursor of the page view while printing. */
  public boolean hideCursor;
  /** The print job was started and pages go to it. */
  public boolean jobReady;
  /** The print accelerator was tried for the job. */
  public boolean p86Tried;
  /** The job's title was set (startJob ran). */
  public boolean jobStarted;
  /** Output is flushed after each page. */
  public boolean flushEachPage;
  /** The job was stopped: no more pages are printed. */
  public boolean printStopped;
  /** The job ended with pages not printed. */
  public boolean printFailed;
  /** The separator pages are being loaded. */
  public boolean loading2;

  private int pagesPrinted;

  /**
   * The print accelerator's job: the job title it was started with and the documents it holds.
   */
  public static class PrintLayout
  {
    private String title;
    private boolean reset;
    private int documents;
    private boolean started;

    /** Starts the job under title; with reset, it starts from a clean state. Returns true. */
    public boolean startJob(String title, boolean reset)
    {
      this.title = title;
      this.reset = reset;
      if (reset)
        documents = 0;
      started = true;
      return true;
    }

    public void startDocument()
    {
      documents++;
    }

    public void endDocument()
    {
      if (documents > 0)
        documents--;
    }
  }

  /** The view of document, printed through imageOptions, with its page view and page strip. */
  public DocumentView(Document2 document, ImageViewer imageView, DocumentPages thumbView, ImageViewer imageOptions,
      String logName)
  {
    this.settings = document;
    this.imageView = imageView;
    this.thumbView = thumbView;
    this.imageOptions = imageOptions;
    this.logName = logName;
    setLayout(new BorderLayout());
    if (thumbView != null)
      add(thumbView, BorderLayout.WEST);
    if (imageView != null)
      add(imageView, BorderLayout.CENTER);
  }

  // ---- pages

  /**
   * With total set, the number of pages of the document; else the number of the current page
   * (from 1).
   */
  public int getPageNumber(boolean total)
  {
    if (!total)
      return getCurrentPage();
    int n = settings == null ? 0 : settings.getNumPages();
    return Math.max(n, pageData == null ? 0 : pageData.length);
  }

  /** The number of the page the page view shows, from 1. */
  public int getCurrentPage()
  {
    ImageResult page = imageView == null ? null : imageView.getCurrentPage();
    return page == null ? 1 : Math.max(page.pageNumber, 1);
  }

  /** The name (URL) of page index (from 0), or the document's name with the page number. */
  public String getPageUrlAt(int index)
  {
    if (pageData != null && index >= 0 && index < pageData.length && pageData[index] != null)
      return pageData[index].toString();
    String name = imageView == null ? null : imageView.getDocumentName();
    return (name == null ? logName : name) + " " + (index + 1);
  }

  /**
   * The print job's title: the print job name the host set (Document2.setPrintJobName), else the
   * document's name; with the page count when count is above 0.
   */
  public String getTitleWithCount(int count)
  {
    String name = settings == null ? null : settings.getPrintJobName();
    if (name == null)
      name = getDocumentTitle();
    return count > 0 ? name + " (" + count + ")" : name;
  }

  /** The document's name, or the viewer's name when the page view has none. */
  private String getDocumentTitle()
  {
    String name = imageView == null ? null : imageView.getDocumentName();
    return name == null ? logName : name;
  }

  /** Whether pages are left to print: the job was not stopped and the document has pages. */
  public boolean hasMorePages()
  {
    return !printStopped && getPageNumber(true) > 0;
  }

  /** Whether the document's page is loaded in the page view. */
  public boolean isLoaded()
  {
    return imageView != null && imageView.getCurrentPage() != null;
  }

  /** Whether the page view is ready for the print: a page is loaded and no load is running. */
  public boolean isReady()
  {
    return isLoaded() && imageView.isReady();
  }

  /** Whether the document may be printed, as its settings say. */
  public boolean isPrintAllowed()
  {
    return ViewerUtil.isPrintAllowed(logName);
  }

  /** The header of the current page, or null. */
  public ImageResult getCurrentImageHeader()
  {
    return imageView == null ? null : imageView.getCurrentPage();
  }

  /** The filter of the current page, or null. */
  public FilterContext getCurrentFilter()
  {
    ImageResult page = getCurrentImageHeader();
    if (page != null && page.filterContext != null)
      return page.filterContext;
    return filter;
  }

  /**
   * The header of page pageNo (from 1): the current page's, or the page read again from the
   * stream; null when it cannot be read. With reload, the current page is read again too.
   */
  public ImageResult getImageHeader(int pageNo, boolean reload)
  {
    ImageResult current = getCurrentImageHeader();
    if (!reload && current != null && Math.max(current.pageNumber, 1) == pageNo)
      return current;
    if (stream == null)
      return null;
    try
    {
      return RasterFilter.openPage(stream, getPageUrlAt(pageNo - 1), null, this,
          settings instanceof FilterContext2 ? (FilterContext2) settings : null, null, logName, pageNo);
    }
    catch (Exception e)
    {
      jiLogManager.handleException(logName, e);
      return null;
    }
  }

  // ---- print job

  /** Loads the separator page view with the document's pages. */
  public void loadPrintDocument(DocumentView view)
  {
    if (overlayImage == null || view.stream == null)
      return;
    try
    {
      overlayImage.resetForNewDocument();
      overlayImage.loadSource(view.stream, view.getDocumentTitle(), view.source, null, view.items, view.items,
          false, view.filter, null, view.attributes, view.netLoader, null, null, false, false);
    }
    catch (Exception e)
    {
      jiLogManager.handleException(logName, e);
    }
  }

  /** Draws the page strip again, with the marks a search left. */
  public void flushThumbs()
  {
    if (thumbView != null)
      thumbView.updateView(false);
  }

  /** Lets the print views go of the pages they hold. */
  public void releasePrintImages()
  {
    if (imageOptions != null)
      imageOptions.resetForNewDocument();
    if (overlayImage != null)
      overlayImage.resetForNewDocument();
  }

  /** Flushes the printed page's output. */
  public void flushP86()
  {
    p86Tried = true;
    pagesPrinted++;
    if (imageOptions != null)
      imageOptions.flush();
  }

  /** Closes the stream of the current page. */
  public void closeDocument()
  {
    try
    {
      if (stream != null)
        stream.close();
    }
    catch (Exception e)
    {
      jiLogManager.handleException(logName, e);
    }
    stream = null;
  }

  /**
   * Ends the print job: pages pages were printed, success tells whether it went well. The job
   * state is cleared and the outcome shown.
   */
  public void endPrint(int pages, boolean success)
  {
    printFailed = !success;
    lastRotation = -1;
    jobReady = false;
    jobStarted = false;
    contentPanel = null;
    if (jiLogManager.isTrace(jiLogManager.TRACE))
      jiLogManager.logText(logName, "Print ended: " + pages + " page(s), " + (success ? "done" : "failed")
          + ", " + pagesPrinted + " flushed");
    pagesPrinted = 0;
  }

  /** The settings of the viewer's look, which tell whether the print dialog is shown. */
  public GuiSettings getContext()
  {
    return ThreadUtil.getTheme(logName);
  }

  // ---- messages and events

  /** The message of id; with show set, it is shown too. key names it in the log. */
  public String lookupText(int id, String key, boolean show)
  {
    String text = localizedMessage(id);
    if (jiLogManager.isTrace(jiLogManager.TRACE))
      jiLogManager.logText(logName, key + ": " + text);
    if (show)
      showMessage(text);
    return text;
  }

  /** The message of id in the viewer's language. */
  public String localizedMessage(int id)
  {
    return Messages.getString(id, logName);
  }

  /** Shows text in the page view's status line. */
  public void showMessage(String text)
  {
    if (imageView != null)
      imageView.setStatusText(text);
  }

  /** Shows the message of id in the status line. */
  public void showStatusText(int id)
  {
    showMessage(localizedMessage(id));
  }

  /** Passes a view event on to the document. */
  public void fireEvent(ViewEvent event)
  {
    if (settings != null)
      settings.fireEvent(event);
  }

  /** Status events of the print views go to the document. */
  @Override
  public void statusChanged(StatusEvent event)
  {
    if (settings != null)
      settings.statusChanged(event);
  }
}
