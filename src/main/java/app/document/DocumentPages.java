package app.document;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Vector;

import app.annotate.AnnotationList;
import app.decode.RasterFilter;
import app.filter.FilterContext;
import app.filter.FilterContext2;
import app.graphic.ScrollBar;
import app.image.ImageResult;
import app.image.ImageTile;
import app.io.BinaryReader;
import app.net.DataSourceLoader;
import ji.document.datasource.DocumentSource;
import ji.image.api.ImageView2;
import ji.v1base.JiPanel;
import ji.v1event.MessageListener;
import ji.v1event.ResultListener;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * The page strip of a document: a panel holding a canvas on which the pages are laid out as
 * thumbnails in a row or a column, with a scroll bar on each side. It keeps the display state
 * its subclasses (the page hosts) and the printing code set on it, and it draws the page it was
 * last loaded with at thumbnail size in that page's slot.
 */
public class DocumentPages extends Panel implements MouseListener, AdjustmentListener
{
  private static final long serialVersionUID = 1L;

  /** The canvas the pages are drawn on. */
  protected final PageStrip canvas;
  protected final PageScrollBar horizontalBar;
  protected final PageScrollBar verticalBar;

  /** Height of the header drawn above the pages, and whether it is shown. */
  protected int headerHeight = 20;
  protected boolean showHeader = false;
  protected boolean showVerticalBar = true;
  protected boolean showHorizontalBar = true;
  protected boolean scrollEnabled = true;
  /** The id the strip logs under. */
  protected final String logContext;
  /** The part of the strip shown in the window. */
  protected Rectangle viewBounds = new Rectangle();

  protected final Document2 document;
  protected final StatusListener2 statusListener;

  private final Vector<ResultListener> eventListeners = new Vector<ResultListener>();
  private final Vector<ActionListener> commandListeners = new Vector<ActionListener>();
  private final Vector<StatusListener2> documentListeners = new Vector<StatusListener2>();
  private final Vector<StatusEvent> paintEvents = new Vector<StatusEvent>();
  private final Vector<MessageListener> eventHandlers = new Vector<MessageListener>();

  private boolean busy;
  private boolean updating;
  private boolean layingOut;
  private boolean selfOwned;
  private boolean embedded;
  private boolean printing;
  private boolean wrapText = true;
  private boolean thumbnails = true;
  private boolean horizontalLayout;
  private boolean inverted;
  private boolean flipped;
  private boolean highQuality;
  private boolean maskVisible;
  private boolean annotationEditing;
  private boolean annotationLocked;
  private String annotationText;
  private String filterName;
  private int pageSpacing = 10;
  private int pageMode;
  private int pageStyle;
  private int lineWidth = 1;
  private int lineSpacing;
  private int tabStop;
  private int offsetX;
  private int offsetY;
  private int pageWidth;
  private int pageHeight;
  private int updateCount;
  private boolean[] pageMask;
  private boolean[] rowVisible = new boolean[0];
  private ImageTile[] items = new ImageTile[0];
  private int selectedItem = -1;
  private Object[] rawValues = new Object[0];
  private Object attribute;
  private int attributeCount;
  private String[] paletteNames;
  private Color[] paletteColors;
  private Color borderColor = Color.gray;
  private Color highlightColor = Color.yellow;
  private Color shadowColor = Color.darkGray;
  private final Map<Integer, int[]> ranges = new java.util.HashMap<Integer, int[]>();

  /** The page the strip was last loaded with, its stream, and its drawn thumbnail. */
  private ImageResult page;
  private BinaryReader pageReader;
  private BufferedImage pageImage;
  /** The document the strip shows, and the thumbnails drawn so far, by page number (null: none to draw). */
  private DocumentSource pageSource;
  private String pageName;
  /** The entries of a page list (one file a page; each thumbnail drawn from its entry's file), or null. */
  private Object[] pageList;
  /** The images given for the thumbnails of a page list's pages (null where none), or null. */
  private Object[] pageThumbs;
  /** The number (from 1) of the page the strip was last loaded with. */
  private int loadedNumber = 1;
  private final Map<Integer, java.awt.Image> thumbs = new java.util.HashMap<Integer, java.awt.Image>();
  /** The page marked current, from 0, or -1 to take the loaded page's. */
  private int currentIndex = -1;
  private boolean closed;

  /**
   * The canvas of the strip: it draws a slot for every page, the loaded page in its slot, and
   * keeps the scroll position.
   */
  public class PageStrip extends Canvas
  {
    private static final long serialVersionUID = 1L;

    private boolean scrolling;
    private int scrollX;
    private int scrollY;
    private ImageView2 imageView;
    private Dimension layoutSize = new Dimension();

    /** Clears the strip: no scroll offset, no layout. */
    public void initialize()
    {
      scrolling = false;
      scrollX = 0;
      scrollY = 0;
      layoutSize = new Dimension();
    }

    /** Whether the strip has scroll bars: it has, unless the strip is printing. */
    public boolean hasScrollbars()
    {
      return !printing;
    }

    /** Works out the size the pages take, one slot a page with the page spacing between. */
    public void prepareLayout()
    {
      int count = Math.max(pageCount(), 1);
      Dimension slot = slotSize();
      if (horizontalLayout)
        layoutSize = new Dimension(count * (slot.width + pageSpacing) + pageSpacing, slot.height + 2 * pageSpacing
            + (showHeader ? headerHeight : 0));
      else
        layoutSize = new Dimension(slot.width + 2 * pageSpacing, count * (slot.height + pageSpacing) + pageSpacing
            + (showHeader ? headerHeight : 0));
    }

    public void resetLayout()
    {
      layoutSize = new Dimension();
    }

    /** The page view shown on the strip, or null. */
    public ImageView2 getImageView()
    {
      return imageView;
    }

    public boolean isScrolling()
    {
      return scrolling;
    }

    public void setScrolling(boolean scrolling)
    {
      this.scrolling = scrolling;
    }

    /** Moves the pages to (x, y): both are 0 or less, the pages' offset from the strip's corner. */
    public void scrollTo(int x, int y)
    {
      scrollX = x;
      scrollY = y;
      repaint();
    }

    @Override
    public void paint(Graphics g)
    {
      Dimension slot = slotSize();
      int count = Math.max(pageCount(), 1);
      int current = currentIndex >= 0 ? currentIndex : page == null ? 0 : loadedNumber - 1;
      int y0 = showHeader ? headerHeight : 0;
      for (int i = 0; i < count; i++)
      {
        if (pageMask != null && i < pageMask.length && !pageMask[i])
          continue;
        int x = scrollX + offsetX + pageSpacing + (horizontalLayout ? i * (slot.width + pageSpacing) : 0);
        int y = scrollY + offsetY + y0 + pageSpacing + (horizontalLayout ? 0 : i * (slot.height + pageSpacing));
        g.setColor(shadowColor);
        g.fillRect(x + 3, y + 3, slot.width, slot.height);
        g.setColor(Color.white);
        g.fillRect(x, y, slot.width, slot.height);
        java.awt.Image thumb = thumbnailOf(i + 1);
        if (thumb != null)
          g.drawImage(thumb, x, y, slot.width, slot.height, null);
        g.setColor(i == current ? highlightColor : borderColor);
        g.drawRect(x, y, slot.width - 1, slot.height - 1);
        g.setColor(Color.black);
        g.drawString(String.valueOf(i + 1), x + 4, y + slot.height - 4);
      }
    }
  }

  /**
   * A scroll bar of the strip, in a panel: its adjustments reach the strip's
   * adjustmentValueChanged.
   */
  public class PageScrollBar extends JiPanel
  {
    private static final long serialVersionUID = 1L;

    /** The bar; null when the program runs headless (a server document), where only the values are kept. */
    private final ScrollBar bar;
    private int value, visible, minimum, maximum;

    PageScrollBar(int orientation, String name)
    {
      super(name, new java.awt.BorderLayout());
      bar = java.awt.GraphicsEnvironment.isHeadless() ? null : new ScrollBar(orientation, 0, name);
      if (bar != null) {
        bar.addAdjustmentListener(DocumentPages.this);
        add(bar, java.awt.BorderLayout.CENTER);
      }
    }

    public int getValue()
    {
      return bar != null ? bar.getValue() : value;
    }

    /** The largest value the bar takes: its maximum less the visible amount. */
    public int getMaximumValue()
    {
      return bar != null ? bar.getMaximum() - bar.getVisibleAmount() : maximum - visible;
    }

    public void setValues(int value, int visible, int minimum, int maximum)
    {
      if (bar != null) {
        bar.setValues(value, visible, minimum, maximum);
        return;
      }
      this.visible = Math.max(visible, 0);
      this.minimum = minimum;
      this.maximum = Math.max(maximum, minimum);
      this.value = Math.max(minimum, Math.min(value, this.maximum - this.visible));
    }

    @Override
    public Dimension getMinimumSize()
    {
      return bar != null ? bar.getMinimumSize() : new Dimension(0, 0);
    }
  }

  /**
   * A strip for the document, reporting to listener, named name (the id it logs under).
   */
  public DocumentPages(Document2 document, StatusListener2 listener, String name)
  {
    super(null);
    this.document = document;
    this.statusListener = listener;
    this.logContext = name;
    canvas = new PageStrip();
    horizontalBar = new PageScrollBar(Scrollbar.HORIZONTAL, name);
    verticalBar = new PageScrollBar(Scrollbar.VERTICAL, name);
    canvas.addMouseListener(this);
    add(canvas);
    add(horizontalBar);
    add(verticalBar);
  }

  private int pageCount()
  {
    if (pageList != null)
      return pageList.length;
    if (page != null && page.pageCount > 0)
      return page.pageCount;
    return document == null ? 1 : Math.max(document.getNumPages(), 1);
  }

  /** The size of a page slot: the page's shape at thumbnail width, or its set dimensions. */
  private Dimension slotSize()
  {
    int w = pageWidth > 0 ? pageWidth : 100;
    int h = pageHeight > 0 ? pageHeight : 130;
    if (pageWidth <= 0 && page != null && page.getWidth() > 0 && page.getHeight() > 0)
      h = (int) ((long) w * page.getHeight() / page.getWidth());
    return new Dimension(w, Math.max(h, 1));
  }

  // ---- layout

  /** Places the canvas and the scroll bars in the panel. */
  public void layoutComponents()
  {
    Dimension d = getSize();
    int bar = 16;
    boolean v = showVerticalBar && canvas.hasScrollbars();
    boolean h = showHorizontalBar && canvas.hasScrollbars();
    verticalBar.setVisible(v);
    horizontalBar.setVisible(h);
    if (v)
      verticalBar.setBounds(d.width - bar, 0, bar, d.height - (h ? bar : 0));
    if (h)
      horizontalBar.setBounds(0, d.height - bar, d.width - (v ? bar : 0), bar);
    canvas.setBounds(0, 0, d.width - (v ? bar : 0), d.height - (h ? bar : 0));
  }

  @Override
  public void doLayout()
  {
    updateView(true);
  }

  /**
   * One page slot with its spacing, and room for a scroll bar: the width a strip beside the page
   * view takes, or the height of one above or below it.
   */
  @Override
  public Dimension getPreferredSize()
  {
    Dimension slot = slotSize();
    int bar = 16;
    return new Dimension(slot.width + 2 * pageSpacing + bar, slot.height + 2 * pageSpacing + bar);
  }

  public void beginLayout()
  {
    layingOut = true;
  }

  /** Lays the page slots out on the canvas, sets the scroll bars to their extent and the pages to their values. */
  public void layoutPages()
  {
    canvas.prepareLayout();
    Dimension size = canvas.layoutSize;
    Dimension view = canvas.getSize();
    verticalBar.setValues(verticalBar.getValue(), Math.max(view.height, 1), 0, Math.max(size.height, view.height));
    horizontalBar.setValues(horizontalBar.getValue(), Math.max(view.width, 1), 0, Math.max(size.width, view.width));
    canvas.scrollTo(-horizontalBar.getValue(), -verticalBar.getValue());
  }

  public void endLayout()
  {
    layingOut = false;
    canvas.repaint();
  }

  /** Lays the strip out again and, with full set, its components too. */
  public void updateView(boolean full)
  {
    if (full)
      layoutComponents();
    layoutPages();
    canvas.repaint();
  }

  public void updateLayout()
  {
    updateView(true);
  }

  /** The size of a page slot. */
  public Dimension getPageSize()
  {
    return slotSize();
  }

  /**
   * The size the strip needs for a layout: layout 0 fits the height, 1 the width; w0 is the
   * page width to lay out for (0 keeps the slot width); with override the bounds given win.
   */
  protected Dimension calculateLayoutSize(int layout, int w0, Dimension scrollBounds, boolean override)
  {
    if (w0 > 0)
      pageWidth = w0;
    canvas.prepareLayout();
    Dimension size = new Dimension(canvas.layoutSize);
    if (override && scrollBounds != null)
    {
      if (layout == 0)
        size.height = scrollBounds.height;
      else if (layout == 1)
        size.width = scrollBounds.width;
    }
    return size;
  }

  protected boolean isScrollManaged()
  {
    return scrollEnabled;
  }

  public void setViewBounds(int x, int y, int w, int h)
  {
    viewBounds = new Rectangle(x, y, w, h);
  }

  public void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
    canvas.repaint();
  }

  public void resetOffset()
  {
    setOffset(0, 0);
  }

  public void recalcBounds()
  {
    canvas.prepareLayout();
    viewBounds = new Rectangle(new java.awt.Point(-canvas.scrollX, -canvas.scrollY), canvas.getSize());
  }

  public void setPageDimensions(int width, int height)
  {
    pageWidth = width;
    pageHeight = height;
  }

  public void setHorizontalLayout(boolean horizontal)
  {
    horizontalLayout = horizontal;
    updateView(false);
  }

  // ---- loading

  /**
   * Loads the strip with a page: the header and its stream; the page is drawn in its slot at
   * thumbnail size when thumbnails are shown. A page list as source (one file a page) gives the
   * strip one slot an entry, the page loaded being the document's current entry; firstValues are
   * the images given for its pages' thumbnails (null where none), drawn instead of the pages.
   */
  public void loadPages(BinaryReader reader, String name, Object source, DocumentSource documentSource,
      Object[] firstValues, Object[] secondValues, boolean flowText, FilterContext filter, ImageResult header,
      Map<String, Object> info, DataSourceLoader loader, int pages, Object decoder, boolean visible) throws Exception
  {
    Object[] list = source instanceof Object[] ? (Object[]) source : null;
    if (list != null ? list != pageList
        : pageList != null || documentSource != pageSource || name == null || !name.equals(pageName))
      thumbs.clear();
    this.pageList = list;
    this.pageThumbs = firstValues;
    this.loadedNumber = list != null ? document.getCurrentPage() : header == null ? 1 : Math.max(header.pageNumber, 1);
    this.pageSource = documentSource;
    this.pageName = name;
    this.page = header;
    this.pageReader = reader;
    this.pageImage = null;
    if (thumbnails && header != null && header.filterContext != null && reader != null)
    {
      try
      {
        pageImage = RasterFilter.renderImage(header, reader, statusListener,
            document instanceof FilterContext2 ? (FilterContext2) document : null, logContext);
      }
      catch (Exception e)
      {
        jiLogManager.handleException(logContext, e);
      }
    }
    if (pageImage != null && givenThumb(loadedNumber) == null)
      thumbs.put(loadedNumber, pageImage);
    updateView(false);
    makeVisible(loadedNumber - 1);
  }

  /**
   * The thumbnail of page number (from 1): the page as loaded, else read from the image given for
   * it or from the strip's document (of a page list, the first page of the entry's file) through
   * the format dispatch when thumbnails are shown; null when it can't be drawn.
   */
  private java.awt.Image thumbnailOf(int number)
  {
    synchronized (thumbs)
    {
      if (thumbs.containsKey(number))
        return thumbs.get(number);
      java.awt.Image image = null;
      if (thumbnails && pageReader != null && !closed)
      {
        BinaryReader in = pageReader;
        try
        {
          FilterContext2 context = document instanceof FilterContext2 ? (FilterContext2) document : null;
          Object entry = givenThumb(number) != null ? givenThumb(number)
              : pageList != null ? pageList[number - 1] : null;
          DocumentSource from = entry != null ? document.sourceOf(entry) : pageSource;
          if (entry != null)
            in = app.io.StreamFactory.getInstance().openDatasource(from, false, false, 0, logContext);
          ImageResult header = RasterFilter.openPage(in, entry != null ? Document2.nameOf(entry) : pageName, from,
              statusListener, context, null, logContext, entry != null ? 1 : number);
          if (header != null)
          {
            BufferedImage full = RasterFilter.renderImage(header, in, statusListener, context, logContext);
            Dimension slot = slotSize();
            if (full != null)
              image = full.getScaledInstance(slot.width, slot.height, java.awt.Image.SCALE_SMOOTH);
          }
        }
        catch (Exception e)
        {
          jiLogManager.handleException(logContext, e);
        }
        if (in != pageReader)
          app.io.StreamUtils.closeQuietly(in);
        thumbs.put(number, image);
      }
      return image;
    }
  }

  /** The image given for the thumbnail of page number (from 1), or null. */
  private Object givenThumb(int number)
  {
    return pageThumbs != null && number <= pageThumbs.length ? pageThumbs[number - 1] : null;
  }

  /** Drops the loaded page and the strip's listeners. */
  public void close()
  {
    closed = true;
    page = null;
    pageReader = null;
    pageImage = null;
    thumbs.clear();
    clearListeners();
  }

  public void flush()
  {
    pageImage = null;
    canvas.repaint();
  }

  public void invalidateCache()
  {
    pageImage = null;
  }

  /** Whether the strip is done: no load and no layout is running. */
  public boolean isReady()
  {
    return !busy && !layingOut;
  }

  /** Whether the strip has a page and is not being updated. */
  public boolean isStable()
  {
    return page != null && !updating;
  }

  // ---- printing

  public void setPrinting(boolean printing)
  {
    this.printing = printing;
  }

  /** Counts an update of the strip (what tells the kind of change) and repaints it. */
  public void update(int what)
  {
    updateCount++;
    canvas.repaint();
  }

  // ---- input

  /** Scrolls the strip, where the slot of page index (from 0) is not all in view, to put it first. */
  public void makeVisible(int index)
  {
    Dimension slot = slotSize();
    int extent = horizontalLayout ? slot.width : slot.height;
    int at = index * (extent + pageSpacing);
    int end = at + extent + 2 * pageSpacing;
    int view = horizontalLayout ? canvas.getWidth() : canvas.getHeight();
    PageScrollBar bar = horizontalLayout ? horizontalBar : verticalBar;
    if (at < bar.getValue() || end > bar.getValue() + view)
      bar.setValues(at, Math.max(view, 1), 0, Math.max(horizontalLayout ? canvas.layoutSize.width
          : canvas.layoutSize.height, view));
    layoutPages();
  }

  /** Scrolls the pages to the scroll bars' values. */
  @Override
  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    if (scrollEnabled)
      canvas.scrollTo(-horizontalBar.getValue(), -verticalBar.getValue());
  }

  /** A click on a page slot tells the command listeners the page's number (from 1). */
  @Override
  public void mouseClicked(MouseEvent e)
  {
    Dimension slot = slotSize();
    int along = horizontalLayout ? e.getX() - canvas.scrollX - offsetX : e.getY() - canvas.scrollY - offsetY
        - (showHeader ? headerHeight : 0);
    int step = (horizontalLayout ? slot.width : slot.height) + pageSpacing;
    int index = step > 0 ? (along - pageSpacing) / step : -1;
    if (index < 0 || index >= pageCount())
      return;
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(index + 1));
    for (ActionListener l : new Vector<ActionListener>(commandListeners))
      l.actionPerformed(event);
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
  }

  // ---- roles

  /** The strip can show thumbnails. */
  boolean isThumbnailCapable()
  {
    return true;
  }

  /** The strip shows all pages in one run. */
  boolean isContinuousCapable()
  {
    return true;
  }

  public boolean isWrapper()
  {
    return false;
  }

  public boolean isPageHost()
  {
    return false;
  }

  /** Marks page index (from 0) as the current page of the strip. */
  public void setPageIndex(int index)
  {
    currentIndex = index;
    canvas.repaint();
  }

  /** Whether the strip can be drawn: it is shown and was not closed. */
  public boolean isViewValid()
  {
    return isDisplayable() && !closed;
  }

  /** Back to the state of a new strip: no page, no offset, no mask, no items. */
  public void resetAll()
  {
    page = null;
    pageList = null;
    pageReader = null;
    pageImage = null;
    thumbs.clear();
    currentIndex = -1;
    resetOffset();
    clearPageMask();
    clearItems();
    canvas.initialize();
  }

  /** The name the strip was made with. */
  public String getViewName()
  {
    return logContext;
  }

  public boolean isPrimaryView()
  {
    return true;
  }

  public ImageView2 getDelegate()
  {
    return null;
  }

  public void setSelfOwned(boolean selfOwned)
  {
    this.selfOwned = selfOwned;
  }

  public void setEmbedded(boolean embedded)
  {
    this.embedded = embedded;
  }

  // ---- listeners

  @Override
  public synchronized void addMouseListener(MouseListener l)
  {
    canvas.addMouseListener(l);
  }

  @Override
  public synchronized void addMouseMotionListener(MouseMotionListener l)
  {
    canvas.addMouseMotionListener(l);
  }

  public void addEventListener(ResultListener l)
  {
    if (!eventListeners.contains(l))
      eventListeners.add(l);
  }

  public void removeEventListener(ResultListener l)
  {
    eventListeners.remove(l);
  }

  public void addCommandListener(ActionListener l)
  {
    if (!commandListeners.contains(l))
      commandListeners.add(l);
  }

  public void removeCommandListener(ActionListener l)
  {
    commandListeners.remove(l);
  }

  public void addDocumentListener(StatusListener2 l)
  {
    if (!documentListeners.contains(l))
      documentListeners.add(l);
  }

  public void removeDocumentListener(StatusListener2 l)
  {
    documentListeners.remove(l);
  }

  /** Keeps the event that is sent when the strip has painted. */
  public void addPaintListener(StatusEvent event)
  {
    paintEvents.add(event);
  }

  public void removeEventHandler(MessageListener handler)
  {
    eventHandlers.remove(handler);
  }

  public void clearListeners()
  {
    eventListeners.clear();
    commandListeners.clear();
    documentListeners.clear();
    paintEvents.clear();
    eventHandlers.clear();
  }

  // ---- state

  public void setBusy(boolean busy)
  {
    this.busy = busy;
  }

  public void setUpdating(boolean updating)
  {
    this.updating = updating;
    if (!updating)
      canvas.repaint();
  }

  public void setWrapText(boolean wrap)
  {
    wrapText = wrap;
  }

  @Override
  public void setBackground(Color c)
  {
    super.setBackground(c);
    canvas.setBackground(c);
  }

  public void setFilterName(String name)
  {
    filterName = name;
  }

  public void setPalette(String[] names, Color[] colors)
  {
    paletteNames = names;
    paletteColors = colors;
  }

  public void setPaletteColors(Color[] colors)
  {
    paletteColors = colors;
  }

  public void setPageSpacing(int spacing)
  {
    pageSpacing = spacing;
  }

  public void setThumbnails(boolean thumbnails)
  {
    this.thumbnails = thumbnails;
  }

  public void setAnnotationEditing(boolean editing)
  {
    annotationEditing = editing;
  }

  /** The strip draws no annotations: nothing is applied. */
  public boolean applyAnnotation(AnnotationList annotations, Object fields, boolean isChange)
  {
    return false;
  }

  public void setAnnotationText(String text)
  {
    annotationText = text;
  }

  public void setAnnotationLocked(boolean locked)
  {
    annotationLocked = locked;
  }

  public void setPageStyle(int style, boolean remove)
  {
    pageStyle = remove ? 0 : style;
  }

  public void setPageMode(int mode)
  {
    pageMode = mode;
  }

  public void setPageMask(boolean[] mask)
  {
    pageMask = mask;
    canvas.repaint();
  }

  public void clearPageMask()
  {
    setPageMask(null);
  }

  public void setMaskVisible(boolean visible)
  {
    maskVisible = visible;
  }

  public void setRowVisible(int row, boolean visible)
  {
    if (row < 0)
      return;
    if (row >= rowVisible.length)
      rowVisible = java.util.Arrays.copyOf(rowVisible, row + 1);
    rowVisible[row] = visible;
  }

  public void setItems(ImageTile[] list, int selectedIndex)
  {
    items = list == null ? new ImageTile[0] : list;
    selectedItem = selectedIndex;
  }

  public void clearItems()
  {
    setItems(null, -1);
  }

  public void setInverted(boolean inverted)
  {
    this.inverted = inverted;
  }

  public void setFlipped(boolean flipped)
  {
    this.flipped = flipped;
  }

  public void setHighQuality(boolean highQuality)
  {
    this.highQuality = highQuality;
  }

  public void setLineWidth(int width)
  {
    lineWidth = width;
  }

  public void setLineSpacing(int spacing)
  {
    lineSpacing = spacing;
  }

  public void setTabStop(int tabStop)
  {
    this.tabStop = tabStop;
  }

  /** Sets range idx to run from start to end. */
  public void setRange(int idx, int start, int end)
  {
    ranges.put(idx, new int[] { start, end, 1 });
  }

  /** Turns range idx, starting at start, on or off. */
  public void setRangeEnabled(int idx, int start, boolean enabled)
  {
    int[] r = ranges.get(idx);
    if (r == null)
      ranges.put(idx, new int[] { start, start, enabled ? 1 : 0 });
    else
      r[2] = enabled ? 1 : 0;
  }

  public void setAttribute(Object value, int count)
  {
    attribute = value;
    attributeCount = count;
  }

  /** Keeps the values from offset on. */
  public void setRawValues(Object[] values, int offset)
  {
    if (values == null)
      rawValues = new Object[0];
    else
      rawValues = java.util.Arrays.copyOfRange(values, Math.max(Math.min(offset, values.length), 0), values.length);
  }

  public void clearHover()
  {
    canvas.setCursor(java.awt.Cursor.getDefaultCursor());
  }

  public void resetInteraction()
  {
    canvas.setScrolling(false);
    clearHover();
  }

  public void setHighlightColor(Color color)
  {
    highlightColor = color;
  }

  public void setBorderColor(Color color)
  {
    borderColor = color;
  }

  public void setShadowColor(Color color)
  {
    shadowColor = color;
  }
}
