package app.document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationEditor;
import app.annotate.AnnotationList;
import app.annotate.AnnotationSubstitution;
import app.annotate.DefaultAnnotationFactory;
import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import app.filter.RenderControl;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import app.graphic.Dialogs;
import app.graphic.DialogView;
import app.graphic.ToolbarItem;
import app.image.ImageHeader;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.io.BinaryReader;
import app.io.ProductInfo;
import app.net.DataSourceLoader;
import font.FontProvider;
import font.FontSpec;
import font.FontUtils;
import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFactory;
import ji.document.datasource.ByteArraySource;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.SimpleStreamBackend;
import ji.filter.output.AbstractImageWriter;
import ji.filter.output.OutputFilter;
import ji.filter.output.OutputFilters;
import ji.filter.output.PdfConverter;
import ji.filter.pagination.PaginationEvent;
import ji.font.api.FontService;
import ji.font.api.TextRenderer;
import ji.logging.jiLogger;
import ji.nio.ByteArrayResource;
import ji.v1base.ButtonMenu;
import ji.v1base.JiPanel;
import ji.v1event.ChainableStatusListener;
import ji.v1event.ClipEvent;
import ji.v1event.ClipListener;
import ji.v1event.Event;
import ji.v1event.MouseActionListener;
import ji.v1event.PageCountEvent;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import viewer.applet.ViewONE_AppletImpl;

/**
 * The document controller: the panel that shows one document in a viewer and the state and
 * actions every command, API call and component of the viewer reaches it through. It opens
 * documents (files, URLs, bytes, lists of pages) into its page view (an ImageViewer), moves between
 * pages and documents, zooms, fits, turns, flips and inverts the page, keeps the viewer's settings
 * (its ViewerSettings) and the switches the applet sets, and hands annotations, search, printing
 * and saving to the classes that do them.
 */
public class Document2 extends JiPanel implements ItemListener, ActionListener, StatusListener2,
    AnnotationContext, FilterContext2, ClipListener, SearchListener
{
  private static final long serialVersionUID = 1L;

  /** The number of documents made (the applet counts one down when it is destroyed). */
  public static int instanceCount = 0;

  /** Whether the applet's shutdown dialog code is on (applet parameter). */
  public static boolean shutdownDialogCodeEnabled = false;

  /** Whether the applet leaves out the notification it sends when it is stopped. */
  public static boolean suppressStopNotification = false;

  /** Whether the applet's worker keeps running commands after a stop was asked (only 47 ends it). */
  public static boolean cachedName = false;

  /** Whether annotations are fitted to the page when the page is fitted. */
  public static boolean fitEnabled = false;

  /** The program's licence information. */
  protected final ProductInfo productInfo;

  // ---- names
  /** The viewer name the document's settings and log lines are kept under. */
  public final String instanceName;
  /** The name the document logs under (the viewer name). */
  public final String logId;
  /** The viewer name, as the burner's log lines print it. */
  public final String viewerName;
  /** The name of the open document, or null. */
  public String documentName = null;
  /** The URL shown for the document while a burnt copy is displayed, or null. */
  public String displayUrl = null;

  // ---- state the command processor, burner and search read and set
  /** Set while the command processor dispatches a command to the document. */
  public volatile boolean processingCommand = false;
  /** Set while the applet applies its settings to a new document. */
  public volatile boolean initializing = false;
  /** Whether the document is ready for user actions (cleared while annotations are burnt). */
  public volatile boolean ready = false;
  /** Whether the document's actions (menus, buttons, keys) are enabled. */
  public volatile boolean actionsEnabled = true;
  /** The progress of the search shown last, -1 for none. */
  public int lastProgress = -1;
  /** The state of the running search: whether it is complete and its message. */
  public final SearchState searchState = new SearchState();
  /** The dialog showing the progress of a long task (burning), or null. */
  public DialogView progressMonitor = null;
  /** The panel showing the progress of a server job, or null. */
  public app.graphic.ProgressPanel progressView = null;
  /** The object status events of background tasks are dispatched through: the document. */
  public final Document2 statusDispatcher = this;
  /** The handler that cancels the user interaction in progress, or null. */
  public InteractionHandler interactionHandler = null;
  /** The task that cancels the drawing in progress, or null. */
  public CancelHandler cancelHandler = null;

  // ---- parts
  /** The viewer's settings. */
  protected final ViewerSettings config;
  /** The page view. */
  public final ImageViewer view;
  /** The page view pages are printed through (DocumentView's imageOptions). */
  protected final ImageViewer printView;
  /** The page strip (thumbnails). */
  protected final DocumentPages pages;
  /** The view of the document (page view and page strip), as the printing and search code read it. */
  protected final DocumentView documentView;
  /** The annotation editor of the page view. */
  public final AnnotationEditor viewer;
  /** The applet the document belongs to, or null. */
  protected ViewONE_AppletImpl applet = null;
  /** The component that holds the document, or null. */
  protected final Component container;
  /** The document a child window was opened from, or null. */
  protected final Document2 parentDocument;
  /** The creator's server flag (the applet and the server jobs both pass true). */
  protected final boolean server;
  /** The folder documents are cached in, or null. */
  protected final String cachePath;
  /** Whether page changes are animated. */
  protected final boolean animated;
  /** The annotations of the open document, all pages. */
  protected final AnnotationList annotations;
  /** The lock filters take while they use the document. */
  private final Lock lock = new ReentrantLock();

  /** The listener the document's buttons report mouse actions to. */
  private MouseActionListener mouseActionListener = null;

  /** The ids of the events the host page has asked to be told of. */
  private final Set<Integer> supportedEvents = new HashSet<>();

  /** The listeners told of the document's status events. */
  private final List<StatusListener2> listeners = new CopyOnWriteArrayList<>();

  private String documentKey = null;
  private boolean swing = false;
  private boolean wizard = false;
  private boolean menuLocked = false;
  private boolean hotKeys = true;
  private boolean active = false;
  private boolean burning = false;
  private volatile boolean closing = false;

  /** The listener the document's status events are passed on to, or null. */
  private volatile ChainableStatusListener statusListener = null;

  // ---- the open document
  /** The source of the open document, or null. */
  private DocumentSource source = null;
  /** The reader over the open document's source, or null. */
  private BinaryReader reader = null;
  /** The documents of a list (one per page in multiple-files mode), or null. */
  private Object[] files = null;
  /** The index of the list entry that is open. */
  private int fileIndex = 0;
  /** The page on show, from 1. */
  private int currentPage = 0;
  /** The number of pages of the open document. */
  private int numPages = 0;
  /** The pages visited, for goBack/goForward. */
  private final List<Integer> history = new ArrayList<>();
  private int historyIndex = -1;
  /** The message of the last failed open, or null. */
  private String lastError = null;
  /** The MIME type the open document was given with, or null. */
  private String mimeType = null;

  /**
   * One page of a print job that spans documents: the document source it comes from, that
   * source's name, and the page's number in it.
   */
  public static class PageEntry
  {
    public ji.document.datasource.DocumentSource documentSource;
    public String sourceName;
    public int pageNumber;

    public ji.document.datasource.DocumentSource getDocumentSource()
    {
      return documentSource;
    }

    public String getSourceName()
    {
      return sourceName;
    }
  }

  /** The state of a search: complete once the results are in, and the message to show. */
  public static class SearchState
  {
    public boolean complete = false;
    public String message = null;
  }

  /** Handles the user interaction in progress (a drag, a drawing): its cancel and its mouse events. */
  public interface InteractionHandler
  {
    void performCancel();

    /** A mouse click the host replays (command 146): its data and argument. */
    void handleMouseClick(Object data, Object argument, Document2 document);

    /** A mouse release the host replays (command 147). */
    void handleMouseRelease(Object data, Object argument, Document2 document);
  }

  /** Cancels the drawing in progress. */
  public interface CancelHandler
  {
    void cancel();
  }

  /** name is the viewer name the document's settings and log lines are kept under. */
  public Document2(String name, ProductInfo productInfo)
  {
    this(true, null, null, productInfo, null, null, null, name, false, false);
  }

  /**
   * The document of a viewer: server is the creator's server flag; container holds it;
   * applet is the applet it belongs to; productInfo is the program's licence information;
   * parentDocument the document a child window is opened from; cachePath the folder documents
   * are cached in; name the viewer name. The fifth and ninth arguments are passed null and false
   * by every caller.
   */
  public Document2(boolean server, Component container, ViewONE_AppletImpl applet, ProductInfo productInfo,
      Object unused, Document2 parentDocument, String cachePath, String name, boolean unusedFlag, boolean animated)
  {
    super(name);
    this.productInfo = productInfo;
    this.server = server;
    this.container = container;
    this.applet = applet;
    this.parentDocument = parentDocument;
    this.cachePath = cachePath;
    this.animated = animated;
    this.instanceName = name;
    this.logId = name;
    this.viewerName = name;
    this.config = ViewerConfig.findOrLoad(name, true);
    this.view = new ImageViewer(this, this, name, false, false, false);
    view.addKeyListener(this);
    this.pages = new DocumentPages(this, this, name);
    this.printView = new ImageViewer(this, this, name, true, false, false);
    this.documentView = new DocumentView(this, view, pages, printView, name);
    this.viewer = new AnnotationEditor(name, view, 0, false, null, true, false);
    this.annotations = new AnnotationList(name);
    view.applyAnnotation(annotations, null, false);
    // a click on a thumbnail of the page strip names the page (from 1) as its command
    pages.addCommandListener(e -> {
      int page = parsePage(e.getActionCommand());
      if (page > 0) {
        setPageNumber(page);
      }
    });
    setLayout(new java.awt.BorderLayout());
    add(documentView, java.awt.BorderLayout.CENTER);
    add(toolbar, java.awt.BorderLayout.NORTH);
    synchronized (Document2.class) {
      instanceCount++;
    }
  }

  /** The form of a document name used as a key: trimmed and lower-cased; null stays null. */
  public static String toKey(String name)
  {
    return (name == null) ? null : name.trim().toLowerCase(Locale.ENGLISH);
  }

  /**
   * Whether the program is licensed, as its licence information says; false when there is none.
   */
  public boolean isLicensed()
  {
    return productInfo != null && productInfo.isLicensed();
  }

  /** The program's licence information, or null. */
  @Override
  public ProductInfo getLicense()
  {
    return productInfo;
  }

  public String getDocumentKey()
  {
    return documentKey;
  }

  public void setDocumentKey(String key)
  {
    this.documentKey = key;
  }

  public MouseActionListener getMouseActionListener()
  {
    return mouseActionListener;
  }

  public void setMouseActionListener(MouseActionListener listener)
  {
    this.mouseActionListener = listener;
  }

  /** The listener the document's text fields report to: its mouse action listener. */
  public MouseActionListener getEventListener()
  {
    return mouseActionListener;
  }

  /** Whether the document's components are Swing components. */
  public boolean isSwing()
  {
    return swing;
  }

  public void setSwing(boolean swing)
  {
    this.swing = swing;
  }

  /** Whether the viewer runs as a wizard (a sequence of pages the user steps through). */
  public boolean _as_wizard()
  {
    return wizard;
  }

  /** Whether the document has no screen to show on: no display, or neither an applet nor a container. */
  @Override
  public boolean isHeadless()
  {
    return java.awt.GraphicsEnvironment.isHeadless() || container == null && applet == null;
  }

  public boolean isMenuLocked()
  {
    return menuLocked;
  }

  public void setMenuLocked(boolean locked)
  {
    this.menuLocked = locked;
  }

  public boolean hotKeysEnabled()
  {
    return hotKeys;
  }

  public void setKeyboardShortcuts(boolean enabled)
  {
    this.hotKeys = enabled;
  }

  /** Whether the user interface reads from right to left, as the viewer's settings say. */
  public boolean isRightToLeft()
  {
    return ViewerSettings.isBooleanSet(parentId, ViewerSettings.rtlGUI);
  }

  /**
   * Whether the host page wants to be told of the event: set here, or listed (by its number as
   * text) in the applet's event list.
   */
  public boolean supportsEvent(int id)
  {
    synchronized (supportedEvents) {
      if (supportedEvents.contains(Integer.valueOf(id))) {
        return true;
      }
    }
    ui.awt.AnnotationGroup list = eventList;
    return list != null && list.get((Object) String.valueOf(id)) != null;
  }

  public void setEventSupported(int id, boolean supported)
  {
    synchronized (supportedEvents) {
      if (supported) {
        supportedEvents.add(Integer.valueOf(id));
      } else {
        supportedEvents.remove(Integer.valueOf(id));
      }
    }
  }

  /** Makes the document the active one; with focus it also takes the keyboard focus. */
  public void activate(boolean focus, boolean repaint)
  {
    active = true;
    if (focus) {
      requestFocus();
    }
    if (repaint) {
      repaint();
    }
  }

  public boolean isActive()
  {
    return active;
  }

  /** Sets whether the document is the active one. */
  public void setActive(boolean active)
  {
    this.active = active;
  }

  /** Lays the document's bars and view out at its new bounds (the applet places it with no layout). */
  @Override
  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    validate();
  }

  /** Lays the document out again and repaints it. */
  public void refresh()
  {
    invalidate();
    validate();
    repaint();
  }

  /** Sets the listener the document's status events are passed on to; null for none. */
  public void setStatusListener(ChainableStatusListener listener)
  {
    this.statusListener = listener;
  }

  /** Adds a listener told of the document's status events. */
  public void addListener(StatusListener2 listener)
  {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /** Removes a listener added with addListener. */
  public void removeListener(StatusListener2 listener)
  {
    listeners.remove(listener);
  }

  /**
   * Passes a status event (progress, messages) on to the document's status listener and the
   * listeners added with addListener.
   */
  @Override
  public void statusChanged(StatusEvent event)
  {
    StatusListener2 listener = statusListener;
    if (listener != null) {
      listener.statusChanged(event);
    }
    for (StatusListener2 l : listeners) {
      l.statusChanged(event);
    }
  }

  /** Dispatches a status event of a background task to the document's listeners. */
  public void dispatchEvent(StatusEvent event)
  {
    statusChanged(event);
  }

  /**
   * A change of the document's page count from its filter (type 10 the final count, 11 the
   * count so far): the count is taken over and the listeners told.
   */
  @Override
  public void documentChanged(PageCountEvent event)
  {
    int count = event.getPageCount();
    if (count > 0 && (files == null || files.length <= 1)) {
      numPages = event.getType() == 10 ? count : Math.max(numPages, count);
    }
    statusChanged(event);
  }

  /** A filter laid out more pages (forced: all of them): taken as a page count change. */
  @Override
  public void paginationChanged(PaginationEvent event)
  {
    documentChanged(new PageCountEvent(this, event.isForced() ? 10 : 11, event.getPage(), currentPage - 1));
  }

  /** Whether the document is being closed, or an open failed and left none open (none to update). */
  @Override
  public boolean isClosing()
  {
    return closing || source == null && lastError != null;
  }

  public void setClosing(boolean closing)
  {
    this.closing = closing;
  }

  /** Whether annotations are being burnt into the document now; no dialog is shown meanwhile. */
  @Override
  public boolean isBurning()
  {
    return burning;
  }

  public void setBurning(boolean burning)
  {
    this.burning = burning;
  }

  /**
   * Passes the numbered viewer action to the panel's event handlers, as an action event whose
   * command is the number.
   */
  public void performAction(Document2 source, int action)
  {
    handleEvent(new Event(source, new ActionEvent(source, ActionEvent.ACTION_PERFORMED, String.valueOf(action))));
  }

  /** Runs a menu or button action by its name (handleAction); others go to the panel's event handlers. */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (!handleAction(e.getActionCommand(), e.getModifiers(), null, e)) {
      handleEvent(new Event(this, e));
    }
  }

  /** Runs a check box menu entry's action by its name (handleAction); others go to the panel's event handlers. */
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    Object item = e.getItemSelectable();
    if (!(item instanceof java.awt.MenuItem)
        || !handleAction(((java.awt.MenuItem) item).getActionCommand(), 0, null, null)) {
      handleEvent(new Event(this, e));
    }
  }

  /** A clipboard request of the status field: passed to the page view's change listeners. */
  @Override
  public void onClipEvent(ClipEvent event)
  {
    view.dispatchRenderEvent(event);
  }

  // =====================================================================================
  // settings

  /** The viewer's settings. */
  @Override
  public ViewerSettings getDocumentConfig()
  {
    return config;
  }

  /** Whether the boolean setting is on. */
  public boolean isOptionSet(ViewerConfig.BooleanOption option)
  {
    return config.isSet(option);
  }

  /** Sets a boolean setting. */
  public void setBooleanSetting(ViewerConfig.BooleanOption option, boolean value)
  {
    config.setBooleanValue(option, value);
  }

  /** The value of a string setting. */
  public String getStringSetting(ViewerConfig.StringOption option)
  {
    return config.getStringOption(option);
  }

  /** Sets a string setting. */
  public void setStringSetting(ViewerConfig.StringOption option, String value)
  {
    config.setString(option, value);
  }

  /** The value of an int setting. */
  public int getIntSetting(ViewerConfig.IntOption option)
  {
    return config.getIntOption(option);
  }

  /** Sets an int setting. */
  public void setIntSetting(ViewerConfig.IntOption option, int value)
  {
    config.setInt(option, value);
  }

  /** The value of a colour setting. */
  public Color getColorSetting(ViewerConfig.ColorOption option)
  {
    return config.getColor(option);
  }

  /** Sets a double setting. */
  public void setSetting(ViewerConfig.DoubleOption option, double value)
  {
    config.setDouble(option, value);
  }

  /** Sets a boolean setting. */
  public void setSetting(ViewerConfig.BooleanOption option, boolean value)
  {
    setBooleanSetting(option, value);
  }

  // =====================================================================================
  // AnnotationContext / FilterContext2

  /** The logger filters and annotations log through: the viewer's log. */
  @Override
  public jiLogger getLogger()
  {
    return new jiLogger()
    {
      @Override
      public void log(String message)
      {
        jiLogManager.logText(logId, message);
      }

      @Override
      public void log(String message, Throwable t)
      {
        jiLogManager.logText(logId, message);
        jiLogManager.handleException(logId, t);
      }
    };
  }

  private String annotationParseError = null;
  private boolean userAdmin = false;
  private String userId = null;

  /** Records the name of the annotation file that could not be parsed. */
  @Override
  public void setAnnotationParseError(String name)
  {
    this.annotationParseError = name;
  }

  /** The name of the annotation file that could not be parsed, or null. */
  public String getAnnotationParseError()
  {
    return annotationParseError;
  }

  /** Whether annotations may be read and written as XML (the annotation format setting). */
  @Override
  public boolean isAllowXML()
  {
    return allowXml;
  }

  private boolean allowXml = true;

  /** Sets whether annotations may be read and written as XML. */
  public void setAllowXML(boolean allow)
  {
    this.allowXml = allow;
  }

  @Override
  public void setUserAdmin(boolean admin)
  {
    this.userAdmin = admin;
  }

  @Override
  public boolean isUserAdmin()
  {
    return userAdmin;
  }

  /** The user annotations are made by. */
  @Override
  public String getUserId()
  {
    return userId;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  /** The component dialogs of the document are shown over: the document. */
  @Override
  public Component getComponent()
  {
    return this;
  }

  /** The listener status events of annotations and filters go to: the document. */
  @Override
  public StatusListener2 getStatusListener()
  {
    return this;
  }

  @Override
  public AnnotationFactory getAnnotationFactory()
  {
    return DefaultAnnotationFactory.getInstance();
  }

  @Override
  public FontService getFontFactory()
  {
    return FontProvider.getInstance();
  }

  /** The text renderer for a font; null when it can't be had and failure is allowed. */
  @Override
  public TextRenderer getFontResource(FontSpec spec, boolean allowFailure, StatusListener2 listener)
  {
    try {
      return FontUtils.loadFontResource(this, instanceName, spec, allowFailure, listener);
    } catch (Exception e) {
      jiLogManager.handleException(logId, e);
      return null;
    }
  }

  /** Shows a message dialog (or logs it when the document runs without a user interface). */
  @Override
  public void showMessage(String title, String message, int type, String helpKey, StatusListener2 listener)
  {
    if (isHeadless()) {
      jiLogManager.logText(logId, title + ": " + message);
    } else {
      Dialogs.showMessageOn(title, message, listener == null ? this : listener, instanceName);
    }
  }

  /** Logs an exception and shows its message. */
  @Override
  public void showException(Exception e, String id, int type, StatusListener2 listener)
  {
    jiLogManager.handleException(logId, e);
    showMessage(id, e.getMessage(), type, null, listener);
  }

  /** The header of page page (from 1) of the document: the page on show, or read from the source. */
  @Override
  public ImageHeader getImageHeader(int page, DocumentTag documentTag)
  {
    ImageResult current = view.getCurrentPage();
    if (current != null && (page == currentPage || page <= 0)) {
      return current;
    }
    try {
      Object[] list = files;
      if (list != null && list.length > 1) {
        return page >= 1 && page <= list.length
            ? openPageHeader(sourceOf(list[page - 1]), nameOf(list[page - 1]), null, 1) : null;
      }
      return openPageHeader(source, documentName, mimeType, page);
    } catch (Exception e) {
      jiLogManager.handleException(logId, e);
      return null;
    }
  }

  /** The page on show's header, as the search and print code read it. */
  public ImageResult getCurrentImageHeader()
  {
    return view.getCurrentPage();
  }

  /** The state of the page on show: its header, null until the page view has read it. */
  public static class ImageState
  {
    public final ImageResult imageHeader;

    public ImageState(ImageResult imageHeader)
    {
      this.imageHeader = imageHeader;
    }
  }

  /** The state of the page on show, as the network code reads it. */
  public ImageState getImageState()
  {
    return new ImageState(view.getCurrentPage());
  }

  /** The URL (or path) of page index (from 0): in multiple-files mode the page's own file. */
  @Override
  public String getPageURL0Based(int index)
  {
    if (files != null && index >= 0 && index < files.length && files[index] != null) {
      return files[index].toString();
    }
    return source == null ? null : source.getPath();
  }

  private boolean serverBurn = false;

  /** Whether annotations are burnt by the server. */
  @Override
  public boolean isServerBurn()
  {
    return serverBurn;
  }

  public void setServerBurn(boolean serverBurn)
  {
    this.serverBurn = serverBurn;
  }

  private boolean burnMode = false;
  private boolean burnToggleEnabled = false;
  private boolean burningToPdf = false;
  private boolean showBurnOnlyAnnots = false;

  /** Whether the viewer shows annotations as they will be burnt. */
  @Override
  public boolean isBurnMode()
  {
    return burnMode;
  }

  public void setBurnMode(boolean burnMode)
  {
    this.burnMode = burnMode;
  }

  /** Whether the user may switch burn mode on and off. */
  @Override
  public boolean getBurnToggleEnabled()
  {
    return burnToggleEnabled;
  }

  public void setBurnToggleEnabled(boolean enabled)
  {
    this.burnToggleEnabled = enabled;
  }

  /** Whether the burn in progress writes a PDF. */
  @Override
  public boolean isBurningToPDF()
  {
    return burningToPdf;
  }

  public void setBurningToPDF(boolean toPdf)
  {
    this.burningToPdf = toPdf;
  }

  /** Whether annotations that are only shown when burnt are shown. */
  @Override
  public boolean isShowBurnOnlyAnnots()
  {
    return showBurnOnlyAnnots;
  }

  public void setShowBurnOnlyAnnots(boolean show)
  {
    this.showBurnOnlyAnnots = show;
  }

  /** Whether the open document is a local file. */
  @Override
  public boolean isDocLocal()
  {
    return source != null && !(source.getPath() != null && source.getPath().contains("://"));
  }

  private final Map<String, AnnotationSubstitution> annotationSubstitutions = new HashMap<>();

  /** The field substitutions annotations' texts are filled from. */
  @Override
  public Map<String, AnnotationSubstitution> getAnnotationSubsitutions()
  {
    return annotationSubstitutions;
  }

  /** The field substitutions annotations' texts are filled from. */
  public Map<String, AnnotationSubstitution> getFieldSubstitutions()
  {
    return annotationSubstitutions;
  }

  private boolean separateThumbnails = false;

  /** Whether the thumbnails are shown in a window of their own. */
  @Override
  public boolean isSeparateThumbnails()
  {
    return separateThumbnails;
  }

  public void setFloatingThumbs(boolean floating)
  {
    this.separateThumbnails = floating;
  }

  /** The open document: its source, or null. */
  @Override
  public Object getCurrentDoc()
  {
    return source;
  }

  /** The rotation of the page on show, in degrees. */
  @Override
  public int getRotation()
  {
    return view.getRotationAngle();
  }

  /** The rotation of the whole page as shown, in degrees. */
  @Override
  public int getFullPageFullImageRotation()
  {
    return view.getRotationAngle();
  }

  /** The flip of the whole page as shown: 1 when it is flipped, else 0. */
  @Override
  public int getFullPageFullImageFlip()
  {
    return view.isFlipped() ? 1 : 0;
  }

  /** The flip of the page: 1 when it is flipped, else 0. */
  @Override
  public int getFlip()
  {
    return view.isFlipped() ? 1 : 0;
  }

  /** Flips the page (any value but 0) or puts it back (0). */
  public void setFlip(int flip)
  {
    view.setFlipped(flip != 0);
  }

  /** Whether a document is open. */
  @Override
  public boolean isDocumentOpen()
  {
    return source != null;
  }

  /** Whether a document is open. */
  public boolean hasOpenDocument()
  {
    return isDocumentOpen();
  }

  /** Whether the text scale of annotations must be worked out again: when the page is fitted. */
  @Override
  public boolean recalculateTextScale()
  {
    return view.isAutoFit();
  }

  /** Whether the document is a list of files, one a page. */
  @Override
  public boolean isMultipleFilesMode()
  {
    return files != null && files.length > 1;
  }

  private boolean printingNotesText = false;
  private boolean printMono = false;

  /** Whether sticky notes are printed: the note annotations (setPrintNoteAnnotation). */
  @Override
  public boolean getPrintingStickyNotes()
  {
    return printNoteAnnotation;
  }

  /** Whether the notes' text is printed (the printingNotesText parameter). */
  public void setPrintNotesText(boolean print)
  {
    this.printingNotesText = print;
  }

  /** Whether pages are printed in black and white. */
  @Override
  public boolean isPrintMono()
  {
    return printMono;
  }

  public void setPrintMono(boolean mono)
  {
    this.printMono = mono;
  }

  private final Set<String> semiTransparentTypes = new HashSet<>();
  private boolean redactionSemiTransparent = false;

  /**
   * Whether an annotation is drawn see-through: redactions when that is set, annotations of the
   * types set semi-transparent, and, when only burnt annotations are shown, the others.
   */
  @Override
  public boolean isAnnotationSemiTransparent(Annotation annotation, boolean anyBurnOnlyAnnots)
  {
    if (annotation == null) {
      return false;
    }
    String name = annotation.getTypeName();
    String type = (name != null ? name : annotation.getClass().getSimpleName()).toLowerCase(Locale.ENGLISH);
    if (redactionSemiTransparent && type.contains("redact")) {
      return true;
    }
    synchronized (semiTransparentTypes) {
      for (String t : semiTransparentTypes) {
        if (t.equals("all") || type.contains(t)) {
          return true;
        }
      }
    }
    return anyBurnOnlyAnnots && showBurnOnlyAnnots;
  }

  public void setRedactionSemiTransparent(boolean semi)
  {
    this.redactionSemiTransparent = semi;
  }

  /** Sets annotations of a type (or all with null) to be drawn see-through. */
  public void setAnnotationsSemiTransparent(boolean semi, String type)
  {
    String key = type == null ? "all" : type.toLowerCase(Locale.ENGLISH);
    synchronized (semiTransparentTypes) {
      if (semi) {
        semiTransparentTypes.add(key);
      } else {
        semiTransparentTypes.remove(key);
      }
    }
    view.repaint();
  }

  public boolean isAnnotationsSemiTransparent(String type)
  {
    String key = type == null ? "all" : type.toLowerCase(Locale.ENGLISH);
    synchronized (semiTransparentTypes) {
      return semiTransparentTypes.contains(key);
    }
  }

  /** Whether the selected annotation is being dragged. */
  @Override
  public boolean isDraggingSelectedAnnotation()
  {
    return view.isDragging() && view.getSelectedAnnotation() != null;
  }

  /** The annotations of page page (from 1). */
  @Override
  public AnnotationList getAnnotations(int page)
  {
    return annotations.forPage(page, this);
  }

  private boolean enhance = false;
  private int enhanceState = 0;

  /** Whether the page is drawn enhanced (smoothed for reading). */
  @Override
  public boolean isEnhance()
  {
    return enhance;
  }

  public void setEnhance(boolean enhance)
  {
    this.enhance = enhance;
    view.setSmoothing(enhance);
  }

  /** The enhancement state: the mode set with setEnhanceMode, 0 when off. */
  @Override
  public int getEnhanceState()
  {
    return enhance ? enhanceState : 0;
  }

  public void setEnhanceMode(boolean enhance, int mode)
  {
    this.enhanceState = mode;
    setEnhance(enhance);
  }

  private URL imageStampBaseUrl = null;

  /** The URL images of image stamps are resolved against: the document base, or the applet's. */
  @Override
  public URL getImageStampAnnotationBaseUrl()
  {
    return imageStampBaseUrl;
  }

  private boolean hidingTransparencyButton = false;

  /** Whether the annotation toolbar's transparency button is hidden. */
  @Override
  public boolean isHidingTransparencyButton()
  {
    return hidingTransparencyButton;
  }

  public void setHidingTransparencyButton(boolean hide)
  {
    this.hidingTransparencyButton = hide;
  }

  @Override
  public ViewONE_AppletImpl getParentjiApplet()
  {
    return applet;
  }

  private boolean encryptedParameters = false;

  /** Whether the applet's parameters came encrypted. */
  @Override
  public boolean isEncryptedParameters()
  {
    return encryptedParameters;
  }

  /** The id the host gave the document, else its key, else its name. */
  @Override
  public String getDocumentId()
  {
    return documentId != null ? documentId : documentKey != null ? documentKey : documentName;
  }

  /** Whether filters may count pages in a thread of their own: not while the document runs headless. */
  @Override
  public boolean isAllowPageCountInSeparateThread()
  {
    return !isHeadless();
  }

  /** Whether the viewer is shutting down. */
  @Override
  public boolean isShuttingDown()
  {
    return app.util.ViewerUtil.isLoadFlagOne(viewerName);
  }

  /** Whether the document serves a page viewer from the server (server flag, no applet). */
  @Override
  public boolean isAjax()
  {
    return server && applet == null;
  }

  private boolean streaming = false;

  /** Whether the document is streamed page by page from the server. */
  @Override
  public boolean isStreaming()
  {
    return streaming;
  }

  /** The decoder filters use for images embedded in documents. */
  @Override
  public ImageDecoder getEmbeddedImageDecoder(boolean forCrop, String mimeType)
  {
    return new app.decode.ImageDecoderImpl(false, instanceName, this, jiLogManager.isTrace(jiLogManager.TRACE), instanceName + ": ");
  }

  private RenderControl renderControl = null;

  /** The render control filters draw through, set with setFilter. */
  @Override
  public RenderControl getRenderControl()
  {
    return renderControl;
  }

  public void setFilter(RenderControl control)
  {
    this.renderControl = control;
  }

  @Override
  public Lock getLock()
  {
    return lock;
  }

  // =====================================================================================
  // SearchListener: results of a search reach the page view

  private SearchNode searchNode = null;
  private double bestScore = -1;

  @Override
  public void onScore(SearchNode node, double score, int page, boolean isImage)
  {
    if (score > bestScore) {
      bestScore = score;
    }
  }

  @Override
  public boolean acceptNode(SearchNode node)
  {
    return node != null;
  }

  @Override
  public void onStart(SearchNode node)
  {
    searchNode = node;
    bestScore = -1;
    synchronized (searchState) {
      searchState.complete = false;
      searchState.message = null;
    }
  }

  @Override
  public void onProgress(SearchNode node, int startPage, int endPage)
  {
    statusChanged(new StatusEvent(this, 4, numPages == 0 ? 0 : 100 * startPage / Math.max(numPages, 1)));
  }

  /** A match on page currentPage: the page is shown. */
  @Override
  public void onMatchFound(SearchNode node, int page, int pageKey)
  {
    resultPage = page;
  }

  /** The page the search results that arrive next belong to. */
  private int resultPage = 0;

  @Override
  public void onResults(int matchCount, Vector<? extends Rectangle2D> rectangles, String operation, SearchNode parentNode,
      int x, double score)
  {
    if (rectangles != null && !rectangles.isEmpty()) {
      int page = resultPage > 0 ? resultPage : Math.max(currentPage, 1);
      synchronized (findResults) {
        findResults.computeIfAbsent(page, k -> new ArrayList<>()).addAll(rectangles);
      }
    }
    synchronized (searchState) {
      searchState.message = matchCount + " " + (operation == null ? "" : operation);
    }
    view.repaint();
  }

  @Override
  public void onBestScore(double score, SearchNode node)
  {
    bestScore = score;
    lastProgress = (int) score;
    statusChanged(new StatusEvent(this, 4, (int) score));
  }

  /** The progress of a search, by percent: as onBestScore. */
  public void onBestScore(int score, SearchTerm2 term)
  {
    onBestScore((double) score, term);
  }

  // =====================================================================================
  // Open

  /**
   * Opens a document from its source and shows page page (from 1): the page view reads the
   * page's header and pixels through the format dispatch; mimeType (null when unknown) helps it
   * tell the format. Returns false (and reports the error) when the source can't be read.
   */
  public boolean open(DocumentSource documentSource, String mimeType, int page)
  {
    files = null;
    return openSource(documentSource, documentSource == null ? null : documentSource.getDisplayName(), mimeType,
        page);
  }

  /** Opens a document from its source, shown under name, at page page (from 1; past its end, at its last page). */
  private boolean openSource(DocumentSource documentSource, String name, String mimeType, int page)
  {
    if (documentSource == null) {
      if (lastError == null) {
        lastError = "No document: " + name;
      }
      fireOpenFailed(name);
      return false;
    }
    // the document open stays (and moves) until the new one's source is there and reads as a document
    name = name != null ? name : documentSource.getDisplayName();
    ImageResult header = null;
    try {
      header = openPageHeader(documentSource, name, mimeType, 1);
    } catch (Exception e) {
      jiLogManager.handleException(logId, e);
    }
    if (header == null) {
      lastError = "Unsupported document: " + name;
      fireOpenFailed(name);
      return false;
    }
    opening = true;
    closeSource();
    this.mimeType = mimeType;
    lastError = null;
    source = documentSource;
    documentName = name;
    currentPage = 0;
    numPages = 0;
    history.clear();
    historyIndex = -1;
    view.resetForNewDocument();
    view.setInverted(invertDefault);
    view.setFitMode(true, zoomMode);
    view.setFileName(documentName);
    boolean shown = showPage(Math.max(header.pageCount > 0 ? Math.min(page, header.pageCount) : page, 1));
    opening = false;
    if (!shown) {
      fireOpenFailed(documentName);
      closeSource();
      return false;
    }
    return opened();
  }

  /** The server's environment, made by the first open with viewOneServer set; null without one. */
  private ServerEnvironment serverEnvironment = null;

  /** Asks the server's environment (made with viewOneServer set) for the properties of the document opened. */
  private void askServerEnvironment()
  {
    String server = config.getStringOption(ViewerSettings.viewOneServer);
    if (serverEnvironment == null && server != null && !server.isEmpty()) {
      serverEnvironment = new ServerEnvironment(this);
    }
    // isActive waits until the environment's server check has run
    if (serverEnvironment != null && serverEnvironment.isActive()) {
      serverEnvironment.loadDocProps(getDocumentId());
    }
  }

  /** Logs a failed open and shows its error in the status bar. */
  private void fireOpenFailed(String name)
  {
    jiLogManager.logText(logId, "Document: open failed: " + name + (lastError == null ? "" : ": " + lastError));
    askedPage = -1;
    statusChanged(new StatusEvent(this, 1, lastError == null ? "" : lastError));
  }

  /** Opens a local file (a path) at page page (from 1). */
  public boolean openFile(String path, int page)
  {
    files = null;
    return openEntry(path, page);
  }

  /** Opens a document at a URL at page page (from 1). */
  public boolean openFile(URL url, int page)
  {
    files = null;
    return openEntry(url, page);
  }

  /** Opens a document at a URL at page page (from 1). */
  public boolean openUrl(URL url, int page)
  {
    return openFile(url, page);
  }

  /** Opens a document held in memory at page page (from 1). */
  public boolean openBytes(byte[] data, int page)
  {
    files = null;
    return openEntry(data, page);
  }

  /** Opens one document of the list or a single document: a path, a URL or the bytes of one. */
  private boolean openEntry(Object entry, int page)
  {
    lastError = null;
    try {
      return openSource(sourceOf(entry), nameOf(entry), null, page);
    } catch (Exception e) {
      lastError = e.getMessage();
      jiLogManager.handleException(logId, e);
      fireOpenFailed(nameOf(entry));
      return false;
    }
  }

  /** The source of a path, a URL (loaded through the network loader) or the bytes of a document. */
  protected DocumentSource sourceOf(Object entry) throws Exception
  {
    if (entry instanceof DocumentSource) {
      return (DocumentSource) entry;
    }
    if (entry instanceof byte[]) {
      String name = "bytes" + System.identityHashCode(entry);
      return new ByteArraySource(name, false,
          new SimpleStreamBackend(name, new ByteArrayResource(name, (byte[]) entry, null)));
    }
    DataSourceLoader loader = new DataSourceLoader(logId);
    if (entry instanceof URL) {
      URL url = (URL) entry;
      if ("file".equals(url.getProtocol())) {
        return loader.loadLocal(new File(url.toURI()).getPath(), null, this, this);
      }
      DocumentSource loaded = loader.loadUrl(url, true, true, null, this, false, this);
      if (loaded == null) {
        lastError = loader.getLastError();
      }
      return loaded;
    }
    if (entry instanceof String) {
      String path = (String) entry;
      if (path.indexOf("://") > 0 || path.startsWith("file:")) {
        return sourceOf(new URL(path));
      }
      DocumentSource local = loader.loadLocal(path, null, this, this);
      if (local == null) {
        lastError = loader.getLastError();
      }
      return local;
    }
    return null;
  }

  /** The name a document entry is shown under. */
  static String nameOf(Object entry)
  {
    if (entry instanceof byte[]) {
      return "data";
    }
    return entry == null ? null : entry.toString();
  }

  /** Reads the header of page page (from 1) of a document's source, read under name, with a fresh reader. */
  private ImageResult openPageHeader(DocumentSource documentSource, String name, String mimeType, int page)
      throws Exception
  {
    if (documentSource == null) {
      return null;
    }
    BinaryReader in = app.io.StreamFactory.getInstance().openDatasource(documentSource, false, false, 0,
        instanceName);
    try {
      return app.decode.RasterFilter.openPage(in, name, documentSource, this, this, mimeType, instanceName, page);
    } finally {
      app.io.StreamUtils.closeQuietly(in);
    }
  }

  /**
   * Shows page page (from 1) of the open document, or, in multiple-files mode, opens the file
   * of that page. Returns false when the page can't be read.
   */
  protected boolean showPage(int page)
  {
    if (page < 1) {
      return false;
    }
    if (files != null && files.length > 1) {
      if (page < 1 || page > files.length) {
        return false;
      }
      int keep = fileIndex;
      Object[] list = files;
      fileIndex = page - 1;
      try {
        DocumentSource s = sourceOf(list[page - 1]);
        if (s == null) {
          fileIndex = keep;
          return false;
        }
        closeSource();
        source = s;
        files = list;
        return loadPage(1, page);
      } catch (Exception e) {
        fileIndex = keep;
        jiLogManager.handleException(logId, e);
        return false;
      }
    }
    if (source == null || numPages > 0 && page > numPages) {
      return false;
    }
    return loadPage(page, page);
  }

  /** Loads page page (from 1) of the source into the page view; shown is the page number the user sees. */
  private boolean loadPage(int page, int shown)
  {
    try {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          jiLogManager.handleException(logId, e);
        }
      }
      reader = app.io.StreamFactory.getInstance().openDatasource(source, false, false, 0, instanceName);
      // a page of a list is read under its own file's name (its type goes by that name)
      ImageResult header = app.decode.RasterFilter.openPage(reader,
          files != null && files.length > 1 ? nameOf(files[fileIndex]) : documentName, source, this, this, mimeType,
          instanceName, page);
      if (header == null) {
        lastError = "Unsupported document: " + documentName;
        return false;
      }
      if (header.pageCount > 0 && page > header.pageCount) {
        lastError = "No page " + page + " in " + documentName;
        return false;
      }
      reader.seek(0);
      view.setPageIndex(shown - 1);
      view.loadSource(reader, documentName, null, source, null, null, false, header.filterContext, header, null,
          null, null, null, false, false);
      if (view.isImageMissing()) {
        lastError = "Page " + page + " could not be read: " + documentName;
        return false;
      }
      if (shown != currentPage) {
        if (pageRotations != null) {
          setRotation(shown <= pageRotations.length ? pageRotations[shown - 1] : 0);
        }
        if (currentPage == 0 ? !keepDocumentAdjustments : !keepPageAdjustments) {
          resetBrightness();
          resetContrast();
          resetLuminance();
        }
        if (!keepScroll) {
          view.scrollToTop();
        }
      }
      numPages = files != null && files.length > 1 ? files.length : Math.max(header.pageCount, 1);
      currentPage = shown;
      if (isThumbnailView()) {
        showThumbnails(header);
      }
      if (historyIndex < 0 || history.get(historyIndex) != shown) {
        while (history.size() > historyIndex + 1) {
          history.remove(history.size() - 1);
        }
        history.add(shown);
        historyIndex = history.size() - 1;
      }
      statusChanged(new PageCountEvent(this, 10, numPages, shown - 1));
      return true;
    } catch (Exception e) {
      lastError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    }
  }

  /** Page page (from 1) of a page list drawn (its entry's first page, read with a reader of its own); else null. */
  public java.awt.image.BufferedImage readListPage(int page)
  {
    if (!isMultipleFilesMode() || page < 1 || page > files.length) {
      return null;
    }
    return readPage(files[page - 1], 1);
  }

  /** Page number (from 1) of a file or URL drawn (read with a reader of its own); else null. */
  private java.awt.image.BufferedImage readPage(Object entry, int number)
  {
    BinaryReader in = null;
    try {
      DocumentSource s = sourceOf(entry);
      in = app.io.StreamFactory.getInstance().openDatasource(s, false, false, 0, instanceName);
      ImageResult header = app.decode.RasterFilter.openPage(in, nameOf(entry), s, this, this, null,
          instanceName, number);
      return header == null ? null : app.decode.RasterFilter.renderImage(header, in, this, this, instanceName);
    } catch (Exception e) {
      jiLogManager.handleException(logId, e);
      return null;
    } finally {
      app.io.StreamUtils.closeQuietly(in);
    }
  }

  /**
   * Hands the page strip the open page's reader, so that it draws the document's thumbnails (of a
   * page list, one an entry, from the entries' files or the images given for them).
   */
  private void showThumbnails(ImageResult header)
  {
    try {
      // the thumbnails given with the page list: those of the page set shown (openPages), else thumbN's
      Object[] given = displayingPages ? pageThumbs : customFileParameters;
      pages.loadPages(reader, documentName, isMultipleFilesMode() ? files : null, source,
          isMultipleFilesMode() ? given : null, null, false, header.filterContext, header, null, null, numPages, null,
          true);
    } catch (Exception e) {
      jiLogManager.handleException(logId, e);
    }
  }

  /** Closes the reader and drops the open document's source. */
  private void closeSource()
  {
    if (reader != null) {
      try {
        reader.close();
      } catch (Exception e) {
        jiLogManager.handleException(logId, e);
      }
    }
    reader = null;
    source = null;
  }

  /** The message of the last failed open, or null. */
  public String getLastError()
  {
    return lastError;
  }

  /** The source of the open document, or null. */
  public DocumentSource getDataSource()
  {
    return source;
  }

  /**
   * Opens a list of documents, each a page (multiple-files mode): entries are paths, URLs or
   * bytes; name names the list. Shows page page (from 1).
   */
  public boolean openFiles(String name, Object[] entries, int page)
  {
    if (entries == null || entries.length == 0) {
      return false;
    }
    if (entries.length == 1) {
      files = null;
      return openEntry(entries[0], page);
    }
    opening = true;
    closeSource();
    files = entries.clone();
    documentName = name;
    numPages = files.length;
    currentPage = 0;
    history.clear();
    historyIndex = -1;
    view.resetForNewDocument();
    view.setInverted(invertDefault);
    view.setFitMode(true, zoomMode);
    boolean shown = showPage(Math.max(Math.min(page, files.length), 1));
    opening = false;
    if (!shown) {
      fireOpenFailed(name);
      return false;
    }
    return opened();
  }

  /** Closes the open document: the page view is cleared and the listeners told (event 17). */
  public void closeCurrent()
  {
    closeSource();
    files = null;
    numPages = 0;
    currentPage = 0;
    documentName = null;
    view.resetForNewDocument();
    pages.resetAll();
    annotations.clear();
    view.repaint();
    statusChanged(new StatusEvent(this, 1, ""));
  }

  // =====================================================================================
  // Pages

  @Override
  public int getNumPages()
  {
    return numPages;
  }

  /** The number of pages; with wait set, once the page view has finished loading (so it is known). */
  public int getNumPages(boolean wait)
  {
    if (wait) {
      view.waitUntilIdle();
    }
    return numPages;
  }

  public void setNumPages(int pages)
  {
    this.numPages = pages;
  }

  /** The page on show, from 1; 0 when no document is open. */
  public int getCurrentPage()
  {
    return currentPage;
  }

  /** The page on show, from 1. */
  public int getCurrentPageNumber()
  {
    return currentPage;
  }

  /** The page on show, from 1. */
  public int getPageNum()
  {
    return currentPage;
  }

  /**
   * Ends an open whose page is shown: the document is ready, its annotations are read (when an annotation
   * file is set), then the annotation template's, a page asked for meanwhile is shown, the server asked.
   */
  private boolean opened()
  {
    ready = true;
    clearAnnotations(false);
    reloadAnnotations();
    loadAnnotationTemplate();
    if (askedPage > 0) {
      setPageNumber(askedPage);
      askedPage = 0;
    }
    askServerEnvironment();
    statusChanged(new StatusEvent(this, 16, ""));
    return true;
  }

  /**
   * Set while an open reads its document: a page asked for meanwhile, or before the first open has a
   * document, is kept in askedPage (0 for none) and shown when the open ends. A failed open drops it
   * (-1: no open runs, so a page asked for then is not kept for the next open).
   */
  private volatile boolean opening = false;
  private volatile int askedPage = 0;

  /**
   * Shows page page (from 1); a page out of range leaves the view as it is. Asked for while an open
   * runs, the page is shown once the open ends. A step to the next or previous entry of a page list
   * (pair of entries in the two-page view) goes on entry by entry in its direction over entries that can't be read.
   */
  public boolean setPageNumber(int page)
  {
    if (opening || askedPage >= 0 && !ready && source == null && files == null) {
      askedPage = page;
      return true;
    }
    if (page == currentPage && source != null) {
      return true;
    }
    int step = page - currentPage;
    boolean shown = showPage(page);
    while (!shown && files != null && (Math.abs(step) == 1 || Math.abs(step) == 2 && getViewMode() == 6)
        && page >= 1 && page <= files.length) {
      shown = showPage(page += Integer.signum(step));
    }
    return shown;
  }

  /**
   * Moves by count pages (negative to go back); in the two-page view (mode 6) by count pairs of pages.
   * While an open runs it steps from the page asked for meanwhile, else from the page shown (page 1 while none is).
   */
  public boolean stepPage(int count)
  {
    int from = !opening ? currentPage : askedPage > 0 ? askedPage : Math.max(currentPage, 1);
    int to = from + (getViewMode() == 6 ? 2 * count : count);
    return setPageNumber(count < 0 && to < 1 && from > 1 ? 1 : to); // a step back past page 1 shows page 1
  }

  /** Shows the first page. */
  public void goFirst()
  {
    setPageNumber(1);
  }

  /** Shows the last page. */
  public void goLast()
  {
    setPageNumber(numPages);
  }

  /** Goes back to the page shown before. */
  public void goBack()
  {
    if (historyIndex > 0) {
      int page = history.get(historyIndex - 1);
      historyIndex--;
      int keep = historyIndex;
      showPage(page);
      historyIndex = keep;
    }
  }

  /** Goes forward again to the page left by goBack. */
  public void goForward()
  {
    if (historyIndex >= 0 && historyIndex < history.size() - 1) {
      int page = history.get(historyIndex + 1);
      historyIndex++;
      int keep = historyIndex;
      showPage(page);
      historyIndex = keep;
    }
  }

  /** Goes back to the page shown before (the history of the page list). */
  public void goBackInHistory()
  {
    goBack();
  }

  // =====================================================================================
  // View changes

  /** The zoom, in percent. */
  public double getZoom()
  {
    return view.getZoomFactor();
  }

  /** Sets the zoom, in percent. */
  public void setZoom(double percent)
  {
    view.setScale(percent / 100.0, false);
    zoomChanged();
  }

  /** One zoom step in: the zoom grows by the zoom rate (setZoomRate, 25 percent by default). */
  public void zoomIn()
  {
    view.setScale(view.getScale() * (1 + zoomRate / 100.0), false);
    zoomChanged();
  }

  /** One zoom step out: the counterpart of zoomIn. */
  public void zoomOut()
  {
    view.setScale(view.getScale() * 100.0 / (100.0 + zoomRate), false);
    zoomChanged();
  }

  /** Shows the page at its own size. */
  public void zoom100()
  {
    view.resetZoom();
    zoomChanged();
  }

  /** The page's rotation, in degrees (0, 90, 180, 270). */
  public void setRotation(int degrees)
  {
    int r = ((degrees % 360) + 360) % 360;
    r = (r / 90) * 90;
    view.rotation = r;
    view.rotated = r != 0;
    view.dirty = true;
    view.refreshLayout();
    view.repaint();
  }

  /** Turns the page by 180 degrees. */
  public void rotate180()
  {
    setRotation(getRotation() + 180);
  }

  public boolean isInverted()
  {
    return view.isInverted();
  }

  public void setInverted(boolean inverted)
  {
    view.setInverted(inverted);
  }

  // =====================================================================================
  // Start and stop (the applet's calls)

  private volatile boolean initialized = false;
  private volatile boolean parametersProcessed = false;
  private volatile boolean appletStopped = false;
  private volatile boolean stopped = false;
  private volatile boolean disposed = false;
  private volatile boolean noDocument = false;
  private volatile boolean waitShown = false;
  private volatile boolean viewerEnabled = true;
  private String language = null;
  private final List<String> extraOptions = new ArrayList<>();
  private String[] argumentNames = null;
  private URL fileBase = null;
  private URL documentBase = null;
  private String documentBaseFlag = null;
  private String documentId = null;
  private String description = null;
  private String titleText = null;
  private String documentTitle = null;

  /**
   * Sets the document up for the applet: it takes the applet's settings and becomes ready to
   * open documents. False when the viewer is shutting down.
   */
  public boolean initialize(ViewONE_AppletImpl applet)
  {
    this.applet = applet;
    if (app.util.ViewerUtil.isLoadFlagOne(viewerName)) {
      return false;
    }
    stopped = false;
    appletStopped = false;
    initialized = true;
    return true;
  }

  /** Attaches the applet the document sends its events to. */
  public void attachApplet(ViewONE_AppletImpl applet)
  {
    this.applet = applet;
  }

  /** Records that the applet's parameters have all been applied to the document. */
  public void setParametersProcessed(boolean processed)
  {
    this.parametersProcessed = processed;
  }

  /** Whether the applet's parameters have all been applied to the document. */
  public boolean isParametersProcessed()
  {
    return parametersProcessed;
  }

  /** Ends the start: the initial view state, if one was set, is applied and the view refreshed. */
  public void finishInitializing()
  {
    initializing = false;
    if (pendingViewState != null && source != null) {
      applyViewState(pendingViewState, true);
    }
    refresh();
  }

  /** Whether the document was set up by initialize. */
  public boolean isInitialized()
  {
    return initialized;
  }

  /** Stops or restarts the document's work (page loading, timers) as the applet stops or starts. */
  public void setStopped(boolean stopped)
  {
    this.stopped = stopped;
    if (!stopped) {
      appletStopped = false;
    }
  }

  /** Whether the document's work is stopped. */
  public boolean isStopped()
  {
    return stopped;
  }

  /** Whether the document has been told the applet stopped. */
  public boolean isAppletStopped()
  {
    return appletStopped;
  }

  /** Tells the document the applet stopped: its work (timers, searches) stops. */
  public void doAppletStopped()
  {
    appletStopped = true;
    stop();
    cancelFind();
  }

  /** Stops the document's work. */
  public void stop()
  {
    stopped = true;
    stopTimeout();
  }

  /** Stops the document's work before it is disposed of: searches, timers and pending commands. */
  public void stopActivity()
  {
    stop();
    cancelFind();
    if (cancelHandler != null) {
      cancelHandler.cancel();
    }
  }

  /**
   * Disposes of the document: the open document is closed and, with release set, its settings
   * and listeners released (a pooled document keeps them for reuse).
   */
  public void dispose(boolean release)
  {
    stopActivity();
    closeCurrent();
    if (release) {
      listeners.clear();
      statusListener = null;
      view.close();
      disposed = true;
    }
  }

  /** Detaches the applet (it no longer gets the document's events). */
  public void removeListener(ViewONE_AppletImpl listener)
  {
    if (applet == listener) {
      applet = null;
    }
  }

  /**
   * Releases the annotation editor's hold on the document after a send (its SendTask calls it when
   * done, with the document as the host): the document is no longer busy sending and stays open.
   */
  public void release()
  {
    sending = false;
  }

  /** Whether the document has been disposed of. */
  public boolean isDisposed()
  {
    return disposed;
  }

  /** Prepares the document to be closed: pending annotation changes are saved when auto-save is on. */
  public void prepareClose()
  {
    if (autoSaveMode && hasUnsavedAnnotations()) {
      saveAnnotations();
    }
    closing = true;
  }

  /**
   * Closes the open document; with flush the cached copy is released too. The other arguments
   * are passed (null, -1, false) by the one caller.
   */
  public void closeDocument(boolean flush, Object target, int index, boolean notify)
  {
    closeDocument(flush, true);
  }

  /**
   * Closes the open document; with flush its cached (transient) copy is released too; with
   * repaint the emptied view is drawn at once.
   */
  public void closeDocument(boolean flush, boolean repaint)
  {
    DocumentSource s = source;
    closeCurrent();
    if (flush && s != null && s.isTransient()) {
      try {
        s.relocate(null);
      } catch (Exception e) {
        jiLogManager.handleException(logId, e);
      }
    }
    if (repaint) {
      view.flushPaint();
    }
  }

  /** Closes the open document and releases its cached copy. */
  public void closeWithFlush()
  {
    closeDocument(true, true);
  }

  /** Closes the open document and keeps its cached copy. */
  public void closeWithoutFlush()
  {
    closeDocument(false, true);
  }

  /** Clears the document: closes it without telling the host. */
  public void clearDocument()
  {
    closeDocument(false, false);
  }

  /** Sets whether the document is ready for user actions. */
  public void setReady(boolean ready)
  {
    this.ready = ready;
  }

  /** Whether a document is open and ready for user actions. */
  public boolean isReady()
  {
    return ready && !closing;
  }

  /** Whether the page on show has been loaded. */
  public boolean isLoaded()
  {
    return view.isLoaded();
  }

  /** Whether loading of the page on show has finished (well or not). */
  public boolean isLoadFinished()
  {
    return !view.isBusy();
  }

  /** Whether the page on show was read without error. */
  public boolean isImageOK()
  {
    return view.isLoaded() && !view.isImageMissing();
  }

  /** The pixels of the page on show, or null. */
  public Object getImage()
  {
    return view.getRawData();
  }

  /** Marks the view as having no document (nothing was opened at the start). */
  public void setNoDocument(boolean noDocument)
  {
    this.noDocument = noDocument;
    view.setHasDocument(!noDocument);
  }

  /** Whether the view was marked as having no document. */
  public boolean isNoDocument()
  {
    return noDocument;
  }

  /** Lays the page view out again. */
  public void updateView()
  {
    view.updateLayout();
  }

  /** Repaints the page view. */
  public void redrawView()
  {
    view.repaint();
  }

  /** Repaints the document at once (the command processor's redraw). */
  public void redraw()
  {
    view.refreshAll();
  }

  /** Repaints the page view now. */
  public void repaintImmediately()
  {
    view.flushPaint();
  }

  /** Flushes painting that is pending, so a page change starts from a drawn page. */
  public void flushPainting()
  {
    view.flushPaint();
  }

  /** Asks for the document to be laid out again; with now set it is done at once. */
  public void requestRefresh(boolean now)
  {
    if (now) {
      refresh();
    } else {
      java.awt.EventQueue.invokeLater(this::refresh);
    }
  }

  /** Waits until the page view has finished the work it has in hand. */
  public void waitForPendingWork()
  {
    view.waitUntilIdle();
  }

  /** Shows or hides the wait cursor; with repaint the view is repainted. */
  public void showWait(boolean show, boolean repaint)
  {
    waitShown = show;
    ImageViewer.setWaitCursor(show);
    if (repaint) {
      view.repaint();
    }
  }

  public boolean isWaitShown()
  {
    return waitShown;
  }

  /** Prepares the move to another document of the list: the page view stays until the new document reads (openSource). */
  public void prepareDocumentChange()
  {
  }

  /** Enables user actions on the document. */
  public void enableViewer()
  {
    viewerEnabled = true;
    view.setEnabled(true);
  }

  /** Disables user actions on the document. */
  public void disableViewer()
  {
    viewerEnabled = false;
    view.setEnabled(false);
  }

  /** Whether user actions on the document are enabled. */
  public boolean isViewerEnabled()
  {
    return viewerEnabled;
  }

  /** Sets the language the document's messages are shown in (an ISO code). */
  public void setLanguage(String language)
  {
    this.language = language;
    config.setString(ViewerSettings.language, language);
  }

  public String getLanguage()
  {
    return language;
  }

  /** Adds an extra option the applet was given (name=value). */
  public void addOption(String option)
  {
    if (option != null) {
      extraOptions.add(option);
      int eq = option.indexOf('=');
      if (eq > 0) {
        customParameters.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
      }
    }
  }

  /** The names of the applet's arguments passed to scripts. */
  public void setArgumentNames(String[] names)
  {
    this.argumentNames = names;
  }

  public String[] getArgumentNames()
  {
    return argumentNames;
  }

  /** The URL file names are resolved against. */
  public void setFileBase(URL base)
  {
    this.fileBase = base;
    if (imageStampBaseUrl == null) {
      imageStampBaseUrl = base;
    }
  }

  public URL getFileBase()
  {
    return fileBase;
  }

  /** The helpURL page (the applet passes it here) and the helpTarget window it opens in (showHelp). */
  public void setDocumentBase(URL base, String flag)
  {
    this.documentBase = base;
    this.documentBaseFlag = flag;
    if (base != null) {
      imageStampBaseUrl = base;
    }
  }

  public URL getDocumentBase()
  {
    return documentBase;
  }

  /** The id the host gave the document. */
  public void setDocumentId(String id)
  {
    this.documentId = id;
  }

  /** The name the open document is shown under. */
  public void setDocumentName(String name)
  {
    this.documentName = name;
    view.setFileName(name);
  }

  /** The document's description (shown in the document information). */
  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  /** The text shown in the document's title bar. */
  public void setTitleText(String text)
  {
    this.titleText = text;
    view.setTitle(text);
  }

  /** The document's title (the command processor's setDocumentTitle): as setTitleText. */
  public void setDocumentTitle(String title)
  {
    this.documentTitle = title;
    setTitleText(title);
  }

  public String getTitleText()
  {
    return titleText;
  }

  // =====================================================================================
  // The other ways in (the applet's open calls and the command processor's)

  private int openPageIndex = -1;
  private int openPagesCount = -1;
  private Object cacheKey = null;
  private Object urlCacheKey = null;
  private URL[] documentUrls = null;
  private boolean hyperlinkDblClick = false;
  private boolean tocOpen = false;
  private String alternateDocument = null;
  private String[] indexes = null;
  private final List<String> alternateUrls = new ArrayList<>();
  private final List<String> secondaryUrls = new ArrayList<>();
  private Object[] customFileParameters = null;
  private PageList documentList = null;
  private String[] thumbnailDocuments = null;
  private boolean documentListMode = false;
  private boolean documentThumbs = false;
  private String[] docNames = null;
  private Object listSource = null;
  private int listPage = 1;
  private Object[] pageThumbs = null;
  private URL[] separators = null;
  private boolean displayingPages = false;
  private int backgroundPage = 1;
  private Object referenceSource = null;
  private Object[] referenceSources = null;
  private boolean newWindow = false;

  /** Where the open document stands in the applet's list: its index and the list's count (-1, -1 for none). */
  public void setOpenPosition(int index, int count)
  {
    boolean docButtons = hasDocButtons();
    this.openPageIndex = index;
    this.openPagesCount = count;
    if (hasDocButtons() != docButtons) {
      toolbarChanged();
    }
  }

  /** The key the open document is cached under. */
  public void setCacheKey(Object key)
  {
    this.cacheKey = key;
    this.documentKey = key == null ? null : toKey(key.toString());
  }

  /** The cache key of a document opened from a URL (the list's title). */
  public void setUrlCacheKey(Object key)
  {
    this.urlCacheKey = key;
  }

  /** The URLs of the documents of the list (without a cache key): the document list. */
  public void setDocumentUrls(String[] urls)
  {
    this.docNames = urls;
  }

  /** The links of the documents (hyperlink1..N: that of document N); inContext is hyperlinkDblClick. */
  public void setDocumentUrls(URL[] urls, java.applet.AppletContext context, boolean inContext)
  {
    this.hyperlinkDblClick = inContext;
    this.documentUrls = urls;
  }

  /** The document list: the names (URLs) of the documents the applet's list moves through, or null. */
  public String[] getDocNames()
  {
    return docNames;
  }

  /** Whether the table of contents is open when the document opens. */
  public void setTocOpen(boolean open)
  {
    this.tocOpen = open;
  }

  public boolean isTocOpen()
  {
    return tocOpen;
  }

  /** The document shown when the main one can't be opened. */
  public void setAlternateDocument(String document)
  {
    this.alternateDocument = document;
  }

  /** The index entries of the document list. */
  public void setIndexes(String[] indexes)
  {
    this.indexes = indexes;
  }

  /** A URL tried when the document's own URL fails. */
  public void addAlternateUrl(String url)
  {
    if (url != null) {
      alternateUrls.add(url);
    }
  }

  /** A URL tried when the alternate URLs fail too. */
  public void addSecondaryUrl(String url)
  {
    if (url != null) {
      secondaryUrls.add(url);
    }
  }

  /**
   * Opens a file or URL; when it can't be opened, the alternate and then the secondary URLs are
   * tried in turn.
   */
  private boolean openWithFallbacks(Object entry, int page)
  {
    if (openEntry(entry, page)) {
      return true;
    }
    List<String> tries = new ArrayList<>(alternateUrls);
    tries.addAll(secondaryUrls);
    for (String url : tries) {
      if (openEntry(url, page)) {
        return true;
      }
    }
    if (alternateDocument != null && !alternateDocument.equals(entry)) {
      return openEntry(alternateDocument, page);
    }
    return false;
  }

  /** Opens a document the applet names inline (its own parameter): a path or URL. */
  public boolean openInline(String name, int page)
  {
    files = null;
    return openWithFallbacks(name, page);
  }

  /** Opens the file list (the filelist parameter) given as a path or URL text, and its documents, one a page. */
  public boolean openDataPageText(String page, int pageNumber)
  {
    return openList(page, pageNumber);
  }

  /** Opens the file list at a URL, and its documents, one a page. */
  public boolean openDataPageUrl(URL page, int pageNumber)
  {
    return openList(page, pageNumber);
  }

  /** Opens a list of files, one a page, with the images given for their thumbnails (thumbN). */
  public boolean openFilesWithParams(String name, Object[] entries, Object[] parameters, int page)
  {
    this.customFileParameters = parameters;
    return openFiles(name, entries, page);
  }

  /** Opens a reference document: a path or URL naming the document. */
  public boolean openReference(String reference)
  {
    referenceSource = reference;
    files = null;
    return openWithFallbacks(reference, 1);
  }

  /** Opens a reference document at a URL. */
  public boolean openReference(URL reference)
  {
    referenceSource = reference;
    files = null;
    return openWithFallbacks(reference, 1);
  }

  /** Opens a set of reference documents, one a page. */
  public boolean openReferences(Object[] references)
  {
    referenceSources = references;
    return openFiles(null, references, 1);
  }

  /** Opens the files of a folder, sorted by name, one a page. */
  public boolean openDirectory(String path, int page)
  {
    File[] list = new File(path).listFiles(File::isFile);
    if (list == null || list.length == 0) {
      lastError = "Empty or missing folder: " + path;
      fireOpenFailed(path);
      return false;
    }
    java.util.Arrays.sort(list);
    Object[] entries = new Object[list.length];
    for (int i = 0; i < list.length; i++) {
      entries[i] = list[i].getPath();
    }
    return openFiles(path, entries, page);
  }

  /** Opens a list file (one document name a line) and its documents, one a page. */
  public boolean openListByName(String name, int page)
  {
    listSource = name;
    listPage = page;
    return openList(name, page);
  }

  /** Opens a list file at a URL and its documents, one a page. */
  public boolean openListByUrl(URL url, int page)
  {
    listSource = url;
    listPage = page;
    return openList(url, page);
  }

  /** Opens the list file again. */
  public boolean reloadList()
  {
    return listSource != null && openList(listSource, listPage);
  }

  /** Reads a list of document names (one a line, blank lines skipped; resolved against the file base) and opens them. */
  private boolean openList(Object list, int page)
  {
    try {
      DocumentSource s = sourceOf(list);
      if (s == null) {
        fireOpenFailed(nameOf(list));
        return false;
      }
      String text;
      try (java.io.InputStream in = s.openInputStream()) {
        text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
      }
      List<Object> entries = new ArrayList<>();
      for (String line : text.split("\\r?\\n")) {
        if (!line.trim().isEmpty()) {
          entries.add(app.util.ViewerUtil.resolveUrl(fileBase, line.trim(), logId));
        }
      }
      return openFiles(nameOf(list), entries.toArray(), page);
    } catch (Exception e) {
      lastError = e.getMessage();
      jiLogManager.handleException(logId, e);
      fireOpenFailed(nameOf(list));
      return false;
    }
  }

  /** The names of the documents of the list (null clears them). */
  public void setDocNames(String[] names)
  {
    this.docNames = names;
  }

  /** Whether the document list is shown, and whether each document gets a thumbnail. */
  public void setDocumentListMode(boolean listMode, boolean thumbs)
  {
    this.documentListMode = listMode;
    this.documentThumbs = thumbs;
  }

  /** The documents whose thumbnails the list shows; with open set they go through openDocuments too. */
  public void setThumbnailDocuments(String[] names, boolean open)
  {
    this.thumbnailDocuments = names;
    if (open && names != null && names.length > 0 && source == null) {
      openDocuments(names, true);
    }
  }

  /** The applet's document list; with open set its first document is opened. */
  public void setDocumentList(PageList list, boolean open)
  {
    this.documentList = list;
    if (open && list != null) {
      openDocumentsFromList(list, true);
    }
  }

  /**
   * Opens the first of the named documents; the others stay in the list. With thumbs the names are
   * the thumbnail images of the list's documents (docThumbN): they are kept, and the list's own
   * document is the one opened (openDoc).
   */
  public boolean openDocuments(String[] names, boolean thumbs)
  {
    if (names == null || names.length == 0) {
      return false;
    }
    documentThumbs = thumbs;
    if (thumbs) {
      thumbnailDocuments = names;
      return false;
    }
    docNames = names;
    files = null;
    return openWithFallbacks(names[0], 1);
  }

  /** Opens the current document of the applet's list. */
  public boolean openDocumentsFromList(PageList list, boolean thumbs)
  {
    documentList = list;
    documentThumbs = thumbs;
    String[] names = list.getNames();
    String current = list.getCurrentName();
    docNames = names;
    files = null;
    if (current != null) {
      return openWithFallbacks(current, 1);
    }
    return names != null && names.length > 0 && openWithFallbacks(names[0], 1);
  }

  /** Whether a set of pages (openPages) is shown. */
  public boolean isDisplayingPages()
  {
    return displayingPages;
  }

  /** Switches the page set display off (or on); with clear the page set is dropped. */
  public void setPageDisplay(boolean display, boolean clear)
  {
    displayingPages = display;
    if (clear && !display) {
      pageThumbs = null;
    }
  }

  /** Opens a set of pages (paths, URLs or bytes), one a page, at page page. */
  public boolean openPages(Object[] pageData, int page)
  {
    displayingPages = true;
    return openFiles(documentName, pageData, page);
  }

  /** Opens a set of pages with their thumbnails (the second array). */
  public boolean openPagesWithThumbs(Object[] pageData, Object[] thumbs, int page)
  {
    pageThumbs = thumbs;
    return openPages(pageData, page);
  }

  /** The separator pages put between the documents of the list. */
  public void openSeparators(URL[] urls)
  {
    this.separators = urls;
  }

  /** The image drawn behind each page (its page page): a path; the document stays the one opened. */
  public boolean openBackground(String name, int page)
  {
    backgroundImage = name;
    backgroundPage = page;
    return true;
  }

  /** The image drawn behind each page (its page page) at a URL. */
  public boolean openBackground(URL url, int page)
  {
    backgroundImage = url;
    backgroundPage = page;
    return true;
  }

  /** The images drawn behind the pages (page page of each), one a page. */
  public boolean openBackgrounds(Object[] urls, int page)
  {
    backgroundImages = urls;
    backgroundPage = page;
    return true;
  }

  /** Whether the next document opens in a new window (index and fire are -1/false from the applet). */
  public void setNewWindow(boolean newWindow, Object target, int index, boolean fire)
  {
    this.newWindow = newWindow;
  }

  /** Ends the applet's parameter open: the initial view state is applied (the open itself read the annotations). */
  public void finishOpen()
  {
    if (pendingViewState != null && source != null) {
      applyViewState(pendingViewState, true);
    }
  }

  /** Opens a path or URL given as text at page 1 (command 0). */
  public boolean open(String name)
  {
    Object[] list = files;
    files = null;
    boolean opened = openWithFallbacks(name, 1);
    files = opened || source == null ? null : list; // a failed open leaves the old document (or list) open
    return opened;
  }

  /** Opens a document given as a path, URL or bytes, or a DocumentSource (command 1). */
  public boolean prepareOpen(Object document)
  {
    files = null;
    return openWithFallbacks(document, 1);
  }

  /** Opens a document held in memory (command 2). */
  public boolean openBytes(Object data)
  {
    return data instanceof byte[] && openBytes((byte[]) data, 1);
  }

  /** Opens a URL (command 3); page is the page to show (a number, or null for 1). */
  public boolean prepareOpenURL(String url, Object page)
  {
    files = null;
    return openWithFallbacks(url, pageOf(page));
  }

  /** Opens a URL given without resolving (command 4). */
  public boolean prepareOpenURLRaw(String url, Object page)
  {
    return prepareOpenURL(url, page);
  }

  /** Opens a URL with request options (command 5): the options are added as its query. */
  public boolean prepareOpenURLWithOptions(String url, String options, Object page)
  {
    return prepareOpenURL(withQuery(url, options), page);
  }

  /** Opens a URL given without resolving, with request options (command 6). */
  public boolean prepareOpenURLRawWithOptions(String url, String options, Object page)
  {
    return prepareOpenURL(withQuery(url, options), page);
  }

  /** The URL with the options added to its query. */
  private static String withQuery(String url, String options)
  {
    if (url == null || options == null || options.isEmpty()) {
      return url;
    }
    return url + (url.indexOf('?') >= 0 ? "&" : "?") + options;
  }

  /** The page number an Object argument gives: a number, a numeric text, else 1. */
  private static int pageOf(Object page)
  {
    if (page instanceof Number) {
      return Math.max(((Number) page).intValue(), 1);
    }
    if (page instanceof String) {
      try {
        return Math.max(Integer.parseInt(((String) page).trim()), 1);
      } catch (NumberFormatException e) {
        return 1;
      }
    }
    return 1;
  }

  /** Opens data (bytes or a source) with the pages' names (command 7). */
  public boolean prepareOpenData(Object data, Object[] names, Object page)
  {
    files = null;
    if (data == null && names != null) {
      return openFiles(null, names, pageOf(page));
    }
    return openWithFallbacks(data, pageOf(page));
  }

  /** Opens files fetched over FTP (command 8): the data, or the list of their URLs. */
  public boolean prepareOpenFtp(Object data, Object[] urls, Object[] parameters, Object page)
  {
    customFileParameters = parameters;
    return prepareOpenData(data, urls, page);
  }

  /** Opens a document held in memory at the page the argument gives (command 192). */
  public boolean openFromData(byte[] data, Object page)
  {
    files = null;
    return openEntry(data, pageOf(page));
  }

  /** Opens the open document again (command 63), at the page the text gives (or the page on show). */
  public boolean reopen(String page)
  {
    DocumentSource s = source;
    int p = page == null ? Math.max(currentPage, 1) : pageOf(page);
    if (files != null && files.length > 1) {
      return openFiles(documentName, files, p);
    }
    return s != null && openSource(s, documentName, mimeType, p);
  }

  /** Opens a set of pages by name (command 43); the colours are the pages' label colours. */
  public boolean prepareOpenPages(String[] names, Color[] colors, String[] subNames, Color[] subColors)
  {
    setLabels(names, colors, subNames, subColors);
    return names != null && openFiles(null, names, 1);
  }

  /** Opens the pages of a page list given by URL (command 151): a list file. */
  public boolean prepareOpenPagesURL(Object url)
  {
    return url != null && openList(url, 1);
  }

  /** Opens a list of image files, one a page (command 102). */
  public boolean prepareOpenImages(String[] names)
  {
    return names != null && openFiles(null, names, 1);
  }

  /** Opens a document from a source fetched before (command 184): name names it, page is the page. */
  public boolean prepareOpenPreDocURL(DocumentSource documentSource, String name, Object page)
  {
    files = null;
    return openSource(documentSource, name, null, pageOf(page));
  }

  /** The document the open one was opened from (a reference's original), or null. */
  public Object getOriginalDocument()
  {
    return referenceSource;
  }

  /** Whether the applet's document list has a document linked to the open one (the next in the list). */
  public boolean hasLinkedDocument()
  {
    return docNames != null && docNames.length > 1;
  }

  /** The document linked to this one: the document a child window was opened from, or this one. */
  public Document2 getLinkedDocument()
  {
    return parentDocument != null ? parentDocument : this;
  }

  public boolean hasParentDocument()
  {
    return parentDocument != null;
  }

  public Document2 getParentDocument()
  {
    return parentDocument;
  }

  /** The document shown in a new window, or this one when there is none. */
  public Document2 getNestedDocument()
  {
    return childDocument != null ? childDocument : this;
  }

  /** The document shown beside this one for comparison, or null. */
  public Document2 getSecondaryDocument()
  {
    return childDocument;
  }

  /** The window of the document opened in a new window, or null. */
  public Object getChildWindow()
  {
    Component c = childDocument;
    while (c != null && !(c instanceof java.awt.Window)) {
      c = c.getParent();
    }
    return c;
  }

  /** The document opened in a new window (or for comparison), or null. */
  private Document2 childDocument = null;

  /** Sets the document opened in a new window (or for comparison). */
  public void setChildDocument(Document2 child)
  {
    this.childDocument = child;
  }

  // =====================================================================================
  // Pages (the other calls)

  private boolean autoPaging = false;
  private int autoPagingDelay = 0;
  private boolean autoPagingAlways = false;
  private int startPage = 1;
  private final Map<Integer, Boolean> selectedPages = new HashMap<>();
  private Object initValue = null;
  private final Map<Integer, String> pageLabels = new HashMap<>();

  /** Parses a page number text; -1 when it is not a number. */
  private static int parsePage(String text)
  {
    if (text == null) {
      return -1;
    }
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** Shows the page a text gives (command 10). */
  public boolean gotoPage(String page)
  {
    int p = parsePage(page);
    return p > 0 && setPageNumber(p);
  }

  /** Shows the next page (command 9, queued path); the argument is the number of pages to move (default 1). */
  public boolean gotoNextPage(Object count)
  {
    return stepPage(count == null ? 1 : pageOf(count));
  }

  /** Shows the next page at once (command 9, immediate path). */
  public boolean gotoNextPageNow(Object count)
  {
    boolean moved = gotoNextPage(count);
    view.flushPaint();
    return moved;
  }

  /** Selects (marks) the page a text gives in the page strip and shows it (command 14). */
  public boolean selectPage(String page)
  {
    int p = parsePage(page);
    return p > 0 && selectPageInternal(p);
  }

  /** Selects page page (from 1) and shows it. */
  public boolean selectPageInternal(int page)
  {
    synchronized (selectedPages) {
      selectedPages.put(page, Boolean.TRUE);
    }
    return setPageNumber(page);
  }

  /** Scrolls the page strip to the thumbnail of page page (from 1). */
  public boolean showThumbnail(int page)
  {
    pages.makeVisible(page - 1);
    return true;
  }

  /** Shows the first two pages (two-page view): the first page. */
  public void goFirstTwoPages()
  {
    goFirst();
  }

  /** Shows the page an expert caller gives (command 152): as gotoPage. */
  public boolean goToPageExpert(String page)
  {
    return gotoPage(page);
  }

  /** Shows the page an expert caller gives (command 172): as gotoPage. */
  public boolean setCurrentPageExpert(String page)
  {
    return gotoPage(page);
  }

  /** Shows the page whose label is given; a number is taken as the page number. */
  public boolean goToPageLabel(String label)
  {
    synchronized (pageLabels) {
      for (Map.Entry<Integer, String> e : pageLabels.entrySet()) {
        if (e.getValue() != null && e.getValue().equals(label)) {
          return setPageNumber(e.getKey());
        }
      }
    }
    return gotoPage(label);
  }

  /** Shows the page an item (a bookmark) names: the page given as the second text. */
  public boolean goToPageItem(Object item, String page, String anchor)
  {
    return gotoPage(page);
  }

  /** The pages selected in the page strip, by index from 0. */
  public boolean[] getSelectedPages()
  {
    boolean[] sel = new boolean[Math.max(numPages, 0)];
    synchronized (selectedPages) {
      for (Map.Entry<Integer, Boolean> e : selectedPages.entrySet()) {
        int i = e.getKey() - 1;
        if (i >= 0 && i < sel.length) {
          sel[i] = e.getValue();
        }
      }
    }
    return sel;
  }

  /** Clears the selection of pages and of text. */
  public void clearSelections()
  {
    synchronized (selectedPages) {
      selectedPages.clear();
    }
    view.clearSelection();
  }

  /** The value the document was initialised with (the initial view state), or null. */
  public Object getInitValue()
  {
    return initValue;
  }

  /** The name (URL or path) of the page on show. */
  public Object getPageObject()
  {
    if (source == null) {
      return null;
    }
    return getPageURL0Based(currentPage - 1);
  }

  /** The names (URLs or paths) of all pages. */
  public String[] getPageObjects()
  {
    if (source == null) {
      return null;
    }
    String[] result = new String[numPages];
    for (int i = 0; i < numPages; i++) {
      result[i] = getPageURL0Based(i);
    }
    return result;
  }

  /** The size of page page (from 1) in pixels: the page on show's, else read from its header. */
  public Dimension getPageSize(int page)
  {
    ImageHeader header = getImageHeader(page, null);
    return header == null ? null : new Dimension(header.getWidth(), header.getHeight());
  }

  /** The size of a page (command 185), as "width,height"; the text gives the page (default the page on show). */
  public String getDocumentPageSize(String page)
  {
    int p = parsePage(page);
    Dimension d = getPageSize(p > 0 ? p : currentPage);
    return d == null ? null : d.width + "," + d.height;
  }

  /** The width of the page on show, in pixels. */
  public int getImageWidth()
  {
    ImageResult page = view.getCurrentPage();
    return page == null ? 0 : page.getWidth();
  }

  /** The height of the page on show, in pixels. */
  public int getImageHeight()
  {
    ImageResult page = view.getCurrentPage();
    return page == null ? 0 : page.getHeight();
  }

  /** The header of the page on show (its resolution and colour profile). */
  public ImageResult getProfile()
  {
    ImageResult page = view.getCurrentPage();
    return page == null ? new ImageResult() : page;
  }

  /** The horizontal resolution of the page on show, in dots an inch. */
  public int getXResolution()
  {
    return getProfile().getResolution();
  }

  /** The vertical resolution of the page on show, in dots an inch. */
  public int getYResolution()
  {
    ImageResult page = getProfile();
    return page.getDpiY() > 0 ? page.getDpiY() : page.getResolution();
  }

  /** The label of page page (from 1), or null. */
  public String getPageLabel(int page, Object context)
  {
    synchronized (pageLabels) {
      return pageLabels.get(page);
    }
  }

  /** Sets the label of page page (from 1). */
  public void setPageLabel(int page, String label)
  {
    synchronized (pageLabels) {
      pageLabels.put(page, label);
    }
  }

  /** Turns automatic paging (a slide show) on or off with its delay in seconds; restart restarts it. */
  public void setAutoPaging(boolean on, int delay, boolean restart)
  {
    this.autoPaging = on;
    this.autoPagingDelay = delay;
  }

  /** Whether automatic paging goes on past the last page (starting again). */
  public void setAutoPagingAlways(boolean always)
  {
    this.autoPagingAlways = always;
  }

  public boolean isAutoPaging()
  {
    return autoPaging;
  }

  /** The page the document opens at. */
  public void setStartPage(int page)
  {
    this.startPage = page;
  }

  public int getStartPage()
  {
    return startPage;
  }

  /** The number of pages read ahead of the page on show (the prefetch setting). */
  public int getPrefetchCount(ViewerConfig.IntOption option)
  {
    return config.getIntOption(option);
  }

  /** Sets the number of pages read ahead. */
  public void setPrefetchCount(ViewerConfig.IntOption option, int pages)
  {
    config.setInt(option, pages);
  }

  /** Whether the open document is a TIFF file of several pages. */
  public boolean isMultipageTif()
  {
    ImageResult page = view.getCurrentPage();
    return numPages > 1 && files == null && page != null && (page.mimeType != null
        && page.mimeType.toLowerCase(Locale.ENGLISH).contains("tif") || "TIFF".equals(page.format));
  }

  /** Whether the open document is one file of several pages. */
  public boolean isMultipageSingleFile()
  {
    return numPages > 1 && (files == null || files.length <= 1);
  }

  /** Adds a page (an image or a path/URL of one) to the pages of the document. */
  public void addPage(Object page)
  {
    List<Object> list = new ArrayList<>();
    if (files != null) {
      list.addAll(java.util.Arrays.asList(files));
    } else if (source != null) {
      list.add(source);
    }
    list.add(page);
    files = list.toArray();
    numPages = files.length;
  }

  // =====================================================================================
  // View changes (the other calls)

  /** The state of the view: zoom (percent), scroll position, and whether annotation tags follow. */
  public static class ViewState
  {
    public final double zoom;
    public final int x;
    public final int y;
    public final boolean allowTags;

    public ViewState(double zoom, int x, int y, boolean allowTags)
    {
      this.zoom = zoom;
      this.x = x;
      this.y = y;
      this.allowTags = allowTags;
    }
  }

  /** The view state applied when the document has opened, or null. */
  private ViewState pendingViewState = null;
  /** The view states the applet's states parameter gave, as text. */
  private String states = null;
  private int zoomMode = 1;
  private double zoomRate = 25;
  private boolean invertDefault = false;
  private boolean invertOverride = false;
  private int brightness = app.image.ImageTile.DEFAULT.brightness;
  private int contrast = app.image.ImageTile.DEFAULT.contrast;
  private int luminance = app.image.ImageTile.DEFAULT.luminance;
  private boolean magnifier = false;
  private int magFactor = 200;
  /** The magnifier window: where it stays when it does not follow the mouse, and its size (the magBounds parameter's defaults). */
  private Rectangle magBounds = new Rectangle(40, 40, 200, 220);
  private boolean areaZoom = false;
  private boolean draggingEnabled = true;
  private boolean scrollbars = true;
  private boolean scrollEnabled = true;
  private boolean userDragMode = false;
  private boolean adjustToolVisible = false;
  private Point adjustToolPosition = null;
  private boolean defaultRotate = false;
  private int[] pageRotations = null;
  private double tilt = 0;
  private int dpi = 96;
  private double imageScale = 1.0;
  private double dpiScale = 1.0;

  /** A view state: zoom in percent, scroll position x and y; allowTags lets annotation tags follow. */
  public ViewState createViewState(double zoom, int x, int y, boolean allowTags)
  {
    return new ViewState(zoom, x, y, allowTags);
  }

  /** Applies a view state: the zoom (when above 0) and the scroll position (when not -1). */
  public void applyViewState(ViewState state, boolean repaint)
  {
    if (state == null) {
      return;
    }
    if (state.zoom > 0) {
      setZoom(state.zoom);
    }
    if (state.x != -1 || state.y != -1) {
      view.setOffset(state.x == -1 ? view.getScrollX() : state.x, state.y == -1 ? view.getScrollY() : state.y);
    }
    if (repaint) {
      view.repaint();
    }
  }

  /**
   * The initial view state the applet's zoom parameter gives (the applet names this call
   * createLicense; it is no licence): zoom in percent; postItems lets annotation tags follow.
   */
  public ViewState createLicense(double zoom, boolean postItems)
  {
    return createViewState(zoom, -1, -1, postItems);
  }

  /** The initial view state with a scroll position (the applet's createSizedLicense; no licence). */
  public ViewState createSizedLicense(double zoom, int x, int y, boolean postItems)
  {
    return createViewState(zoom, x, y, postItems);
  }

  /** Sets the view state applied when the document has opened (the applet's setLicense; no licence). */
  public void setLicense(ViewState state)
  {
    this.pendingViewState = state;
    this.initValue = state;
  }

  /** Sets the view states as the applet's states parameter gives them (the applet's setLicense(String)). */
  public void setLicense(String states)
  {
    setStates(states);
    this.initValue = states;
  }

  /** Applies the initial view state now (the applet's applyLicense; no licence). */
  public void applyLicense()
  {
    applyViewState(pendingViewState, true);
  }

  /**
   * The view state as text: "zoom,x,y,rotation,flip,invert" (the states the applet's getStates
   * returns and setStates takes back).
   */
  public String getStates()
  {
    return (int) Math.round(getZoom()) + "," + view.getScrollX() + "," + view.getScrollY() + "," + getRotation()
        + "," + getFlip() + "," + (isInverted() ? 1 : 0);
  }

  /** Sets the view state from text as getStates gives it; missing or bad parts are left as they are. */
  public void setStates(String text)
  {
    this.states = text;
    if (text == null) {
      return;
    }
    String[] p = text.split(",");
    int[] v = new int[p.length];
    boolean[] ok = new boolean[p.length];
    for (int i = 0; i < p.length; i++) {
      try {
        v[i] = Integer.parseInt(p[i].trim());
        ok[i] = true;
      } catch (NumberFormatException e) {
        ok[i] = false;
      }
    }
    if (p.length > 0 && ok[0] && v[0] > 0) {
      setZoom(v[0]);
    }
    if (p.length > 2 && ok[1] && ok[2]) {
      view.setOffset(v[1], v[2]);
    }
    if (p.length > 3 && ok[3]) {
      setRotation(v[3]);
    }
    if (p.length > 4 && ok[4]) {
      setFlip(v[4]);
    }
    if (p.length > 5 && ok[5]) {
      setInverted(v[5] != 0);
    }
  }

  /** Sets the zoom from text (command 16): a percentage. */
  public void setZoom(String percent)
  {
    try {
      setZoom(Double.parseDouble(percent.trim()));
    } catch (Exception e) {
      jiLogManager.logText(logId, "Document: bad zoom: " + percent);
    }
  }

  /** Fits the page to the view: 0 fits the height, 1 the width, 2 the whole page. */
  public void setZoomMode(int mode)
  {
    setZoomMode(mode, true);
  }

  /** As setZoomMode; fire tells the host of the zoom change (zoomChanged). */
  private void setZoomMode(int mode, boolean fire)
  {
    this.zoomMode = mode;
    view.setFitMode(true, mode);
    if (fire) {
      zoomChanged();
    }
  }

  /** The fit mode (0 height, 1 width, 2 whole page), or 3 when a zoom was set. */
  public int getZoomMode()
  {
    return view.isAutoFit() ? zoomMode : 3;
  }

  /** Fits the whole page to the view (command 18). */
  public void fitPage(boolean repaint, boolean fire)
  {
    setZoomMode(2, fire);
  }

  /** Fits the page's width to the view (command 19). */
  public void fitWidth(boolean repaint, boolean fire)
  {
    setZoomMode(1, fire);
  }

  /** Fits the whole page to the view area (command 99). */
  public void fitToArea()
  {
    setZoomMode(2);
  }

  /** Turns the page a quarter right and fits its width (command 100). */
  public void fitWidthRotate()
  {
    setRotation(getRotation() + 90);
    setZoomMode(1);
  }

  /** The step a zoom in or out changes the zoom by, in percent. */
  public void setZoomRate(double rate)
  {
    this.zoomRate = rate;
  }

  public double getZoomRate()
  {
    return zoomRate;
  }

  /**
   * Zooms to the area (x1,y1)-(x2,y2) of the page (page pixels at the current zoom): the zoom is
   * the largest that shows the area, padded by padding pixels; centered centres it.
   */
  public void zoomArea(int x1, int y1, int x2, int y2, boolean centered, int padding)
  {
    int w = Math.abs(x2 - x1) + 2 * padding;
    int h = Math.abs(y2 - y1) + 2 * padding;
    if (w <= 0 || h <= 0) {
      return;
    }
    Dimension size = view.getSize();
    double scale = view.getScale();
    double factor = Math.min(size.width / (double) w, size.height / (double) h);
    if (factor <= 0) {
      return;
    }
    double newScale = scale * factor;
    view.setScale(newScale, false);
    int left = (int) ((Math.min(x1, x2) - padding) * factor);
    int top = (int) ((Math.min(y1, y2) - padding) * factor);
    if (centered) {
      left -= (size.width - (int) (w * factor)) / 2;
      top -= (size.height - (int) (h * factor)) / 2;
    }
    view.setOffset(Math.max(left, 0), Math.max(top, 0));
    zoomChanged();
  }

  /**
   * Sets the view mode (the viewmode setting: 0 full page, 1-4 thumbnails left, top, right,
   * bottom, 5 thumbnails only, 6 two pages): the page strip is placed to match.
   */
  public void setViewMode(int mode)
  {
    if (mode < 0 || mode > 6) {
      return;
    }
    config.setChoice(ViewerSettings.viewMode, mode);
    documentView.removeAll();
    String[] places = { null, java.awt.BorderLayout.WEST, java.awt.BorderLayout.NORTH, java.awt.BorderLayout.EAST,
        java.awt.BorderLayout.SOUTH, java.awt.BorderLayout.CENTER, null };
    if (mode == 5) {
      documentView.add(pages, java.awt.BorderLayout.CENTER);
    } else {
      documentView.add(view, java.awt.BorderLayout.CENTER);
      if (places[mode] != null) {
        documentView.add(pages, places[mode]);
      }
    }
    pages.setHorizontalLayout(mode == 2 || mode == 4);
    pages.setThumbnails(mode >= 1 && mode <= 5);
    view.setHorizontalLayout(mode == 6);
    if (isThumbnailView() && reader != null && view.getCurrentPage() != null) {
      showThumbnails(view.getCurrentPage());
    }
    documentView.validate();
    refresh();
  }

  /** Sets the view mode the command argument gives (command 12): a number. */
  public void setViewMode(Object mode)
  {
    if (mode instanceof Number) {
      setViewMode(((Number) mode).intValue());
    } else if (mode instanceof String) {
      setViewMode(parsePage((String) mode));
    }
  }

  /** The view mode (see setViewMode). */
  public int getViewMode()
  {
    return config.getChoice(ViewerSettings.viewMode);
  }

  /** Sets how pages are shown (command 13): one page (0) or two side by side (other numbers). */
  public void setDisplayMode(Object mode)
  {
    view.setHorizontalLayout(mode instanceof Number && ((Number) mode).intValue() != 0
        || mode instanceof String && !"0".equals(((String) mode).trim()));
  }

  /** The zoom in percent (command 194's setImageScale takes a scale factor). */
  public void setImageScale(Object scale)
  {
    if (scale instanceof Number) {
      imageScale = ((Number) scale).doubleValue();
      view.setScale(imageScale, false);
    }
  }

  /** The scale of the screen's dots against 96 an inch (command 182). */
  public void setDpiScale(Object scale)
  {
    if (scale instanceof Number) {
      dpiScale = ((Number) scale).doubleValue();
      view.setDpi((int) Math.round(96 * dpiScale));
    }
  }

  /** The screen resolution pages are shown at, as text (command 191). */
  public void setDpi(String dpiText)
  {
    int d = parsePage(dpiText);
    if (d > 0) {
      dpi = d;
      view.setDpi(d);
    }
  }

  /** Turns the page by the degrees a text gives (command 20). */
  public void rotate(String degrees)
  {
    int d = parsePage(degrees);
    setRotation(getRotation() + (d == -1 ? 90 : d));
  }

  /** Turns the page a quarter right (command 21); a number text gives the quarters. */
  public void rotateClockwise(String quarters)
  {
    setRotation(getRotation() + 90 * Math.max(parsePage(quarters), 1));
  }

  /** Turns the page a quarter left (command 22). */
  public void rotateCounterClockwise(String quarters)
  {
    setRotation(getRotation() - 90 * Math.max(parsePage(quarters), 1));
  }

  /** Puts the page back upright and unflipped (command 23). */
  public void resetRotation(String unused)
  {
    setRotation(0);
    view.setFlipped(false);
  }

  /** Turns the page a quarter left (command 24). */
  public void rotateLeft(String unused)
  {
    view.rotateLeft();
  }

  /** Turns the page a quarter right (command 25). */
  public void rotateRight(String unused)
  {
    view.rotateRight();
  }

  /** Turns the page upside down (command 26). */
  public void rotateUpsideDown(String unused)
  {
    rotate180();
  }

  /** Flips the page left to right (command 27). */
  public void flipHorizontal(String unused)
  {
    view.flipPage();
  }

  /** Flips the page top to bottom (command 28): a left-right flip turned by 180 degrees. */
  public void flipVertical(String unused)
  {
    view.flipPage();
    rotate180();
  }

  /** Flips the page and turns it a quarter right (command 29). */
  public void rotateFlipClockwise(String unused)
  {
    view.flipPage();
    setRotation(getRotation() + 90);
  }

  /** Flips the page and turns it a quarter left (command 30). */
  public void rotateFlipCounterClockwise(String unused)
  {
    view.flipPage();
    setRotation(getRotation() - 90);
  }

  /** Tilts the page by the degrees a text gives (command 15): kept with the view state. */
  public void setTilt(String degrees)
  {
    try {
      tilt = Double.parseDouble(degrees.trim());
    } catch (Exception e) {
      jiLogManager.logText(logId, "Document: bad tilt: " + degrees);
    }
  }

  /** Turns every page (not just the one on show) to degrees. */
  public void setRotationAll(int degrees)
  {
    pageRotations = null;
    setRotation(degrees);
  }

  /** The rotation of each page (index from 0); the page on show takes its own at once. */
  public void setRotations(int[] rotations)
  {
    this.pageRotations = rotations;
    if (rotations != null && currentPage > 0 && currentPage <= rotations.length) {
      setRotation(rotations[currentPage - 1]);
    }
  }

  /** Turns the page by an annotation's page rotation (degrees), so the annotation reads upright. */
  public void applyRotation(int degrees)
  {
    setRotation(degrees);
  }

  /** Whether the user may turn pages (not in a read-only or locked document). */
  public boolean isRotationAllowed()
  {
    return !readOnly;
  }

  /** Whether pages open turned as their own orientation says. */
  public void setDefaultRotate(boolean rotate)
  {
    this.defaultRotate = rotate;
  }

  /**
   * One coordinate of the page's transformation (the rotation): 0 the rotation in degrees, 1
   * the flip (0/1), 2 the zoom in percent.
   */
  public int getRotationTransformation(int coordinate)
  {
    switch (coordinate) {
      case 0:
        return getRotation();
      case 1:
        return getFlip();
      default:
        return (int) Math.round(getZoom());
    }
  }

  /** The page's transformation as text: "rotation,flip,zoom". */
  public String getTransformation()
  {
    return getRotation() + "," + getFlip() + "," + (int) Math.round(getZoom());
  }

  /** Whether pages open inverted (the invert parameter). */
  public void setInvert(boolean invert)
  {
    setInverted(invert);
  }

  /** Whether pages open inverted by default. */
  public void setInvertDefault(boolean invert)
  {
    this.invertDefault = invert;
  }

  public boolean isInvertDefault()
  {
    return invertDefault;
  }

  /** Whether the invert parameter overrides the inversion the document's format asks for. */
  public void setInvertOverride(boolean override)
  {
    this.invertOverride = override;
  }

  /** Brightness, 0..512 (256 unadjusted, as app.image.ImageTile). */
  public void setBrightness(int value)
  {
    this.brightness = value;
    applyAdjustments();
  }

  /** Hands the brightness, contrast and luminance to the page view (as its one adjustment set) and repaints. */
  private void applyAdjustments()
  {
    view.setItems(new app.image.ImageTile[] { new app.image.ImageTile(brightness, contrast, luminance) }, 0);
    view.repaint();
  }

  /** The adjustments of the page: brightness, contrast and luminance (0..512, 256 unadjusted). */
  public app.image.ImageTile getAdjustments()
  {
    return new app.image.ImageTile(brightness, contrast, luminance);
  }

  public int getBrightness()
  {
    return brightness;
  }

  public void resetBrightness()
  {
    setBrightness(app.image.ImageTile.DEFAULT.brightness);
  }

  /** Contrast, 0..512 (256 unadjusted, as app.image.ImageTile). */
  public void setContrast(int value)
  {
    this.contrast = value;
    applyAdjustments();
  }

  public int getContrast()
  {
    return contrast;
  }

  public void resetContrast()
  {
    setContrast(app.image.ImageTile.DEFAULT.contrast);
  }

  /** Luminance, 0..512 (256 unadjusted, as app.image.ImageTile). */
  public void setLuminance(int value)
  {
    this.luminance = value;
    applyAdjustments();
  }

  public int getLuminance()
  {
    return luminance;
  }

  public void resetLuminance()
  {
    setLuminance(app.image.ImageTile.DEFAULT.luminance);
  }

  /** Whether the magnifier is shown. */
  public boolean isMagnifier()
  {
    return magnifier;
  }

  /** Shows or hides the magnifier; with repaint the view is repainted. */
  public void setMagnifier(boolean show, boolean repaint)
  {
    this.magnifier = show;
    if (repaint) {
      view.repaint();
    }
  }

  /** Shows or hides the magnifier. */
  public void showMagnifier(boolean show)
  {
    setMagnifier(show, true);
  }

  /** The magnifier's zoom, in percent. */
  public void setMagFactor(int factor)
  {
    this.magFactor = factor;
  }

  public int getMagFactor()
  {
    return magFactor;
  }

  /** The magnifier window's place and size; null (a magBounds parameter that does not parse) leaves it. */
  public void setMagBounds(Rectangle bounds)
  {
    if (bounds != null) {
      this.magBounds = bounds;
    }
  }

  public Rectangle getMagBounds()
  {
    return magBounds;
  }

  /**
   * The magnifier's keys: zoominmag and zoomoutmag change its factor by the zoom rate,
   * magincrease/decreasewidth and -height its window by 20 pixels (down to 20).
   */
  private void changeMagnifier(String action)
  {
    int step = action.startsWith("maginc") ? 20 : -20;
    if (action.equals("zoominmag")) {
      magFactor = (int) Math.round(magFactor * (1 + zoomRate / 100.0));
    } else if (action.equals("zoomoutmag")) {
      magFactor = (int) Math.round(magFactor * 100 / (100 + zoomRate));
    } else if (action.endsWith("width")) {
      magBounds.width = Math.max(magBounds.width + step, 20);
    } else {
      magBounds.height = Math.max(magBounds.height + step, 20);
    }
    view.repaint();
  }

  /** Whether the user may zoom to an area dragged with the mouse (the areaZoomEnabled setting). */
  public void setAreaZoomEnabled(boolean enabled)
  {
    config.setBooleanValue(ViewerSettings.areaZoomEnabled, enabled);
  }

  public boolean isAreaZoomEnabled()
  {
    return config.isSet(ViewerSettings.areaZoomEnabled);
  }

  /** Whether the mouse now drags an area to zoom to. */
  public void setAreaZoom(boolean on)
  {
    this.areaZoom = on && isAreaZoomEnabled();
  }

  public void toggleAreaZoom()
  {
    setAreaZoom(!areaZoom);
  }

  public boolean isAreaZoom()
  {
    return areaZoom;
  }

  /** Whether the page can be dragged with the mouse. */
  public void setDraggingEnabled(boolean enabled)
  {
    this.draggingEnabled = enabled;
    view.setDragEnabled(enabled);
  }

  public boolean isDraggingEnabled()
  {
    return draggingEnabled;
  }

  /** Whether the page view has scroll bars. */
  public void setScrollbars(boolean show)
  {
    this.scrollbars = show;
  }

  public boolean isScrollbars()
  {
    return scrollbars;
  }

  /** Whether the page can be scrolled. */
  public void setScrollEnabled(boolean enabled)
  {
    this.scrollEnabled = enabled;
    view.setScrollLock(!enabled);
  }

  /** The horizontal scroll position, in pixels. */
  public int getXScroll()
  {
    return view.getScrollX();
  }

  /** The vertical scroll position, in pixels. */
  public int getYScroll()
  {
    return view.getScrollY();
  }

  public void setXScroll(int x)
  {
    view.setOffset(x, view.getScrollY());
  }

  public void setYScroll(int y)
  {
    view.setOffset(view.getScrollX(), y);
  }

  /** The horizontal offset the page opens at. */
  public void setOffsetX(int x)
  {
    setXScroll(x);
  }

  /** The vertical offset the page opens at. */
  public void setOffsetY(int y)
  {
    setYScroll(y);
  }

  /** Starts the user's drag mode (the mouse drags an area the script asks for); true when started. */
  public boolean startUserDragMode(boolean start)
  {
    userDragMode = start;
    return userDragMode;
  }

  /** Whether a drag of the user's drag mode is in progress. */
  public boolean isDragInProgress()
  {
    return userDragMode && view.isDragging();
  }

  /** Ends the user's drag mode; the host's script of that name is run (event 11). */
  public void endUserDragMode(String scriptName)
  {
    userDragMode = false;
    view.endDrag();
    if (scriptName != null) {
      runHostScript(scriptName);
    }
  }

  public boolean isUserDragMode()
  {
    return userDragMode;
  }

  /** The brightness and contrast tool, below the page; made when first shown. */
  private AdjustTool adjustTool = null;

  /** Shows or hides the brightness and contrast tool at a position. */
  public void setAdjustToolVisible(boolean visible, Point position)
  {
    this.adjustToolVisible = visible;
    this.adjustToolPosition = position;
    if (visible && adjustTool == null) {
      adjustTool = new AdjustTool(this);
      addBelow(adjustTool, java.awt.BorderLayout.SOUTH);
    }
    if (adjustTool != null) {
      adjustTool.display(visible);
      refresh();
    }
  }

  public void toggleAdjustTool(Point position)
  {
    setAdjustToolVisible(!adjustToolVisible, position);
  }

  public boolean isAdjustToolVisible()
  {
    return adjustToolVisible;
  }

  /** Sets the mouse cursor the document shows (command 59): a cursor name ("wait", "hand", "default"...). */
  public void setMouseCursor(String name)
  {
    mouseCursor = name;
    setCursor(java.awt.Cursor.getPredefinedCursor(cursorType(name)));
  }

  /** The name of the cursor set with setMouseCursor (command 60). */
  public String getMouseCursor(String unused)
  {
    return mouseCursor;
  }

  /** The name of the cursor shown at a place (command 127): the cursor set. */
  public String getMouseCursorAt(String place, Object unused)
  {
    return mouseCursor;
  }

  private String mouseCursor = "default";

  private static int cursorType(String name)
  {
    if (name == null) {
      return java.awt.Cursor.DEFAULT_CURSOR;
    }
    switch (name.toLowerCase(Locale.ENGLISH)) {
      case "wait":
        return java.awt.Cursor.WAIT_CURSOR;
      case "hand":
      case "pointer":
        return java.awt.Cursor.HAND_CURSOR;
      case "crosshair":
        return java.awt.Cursor.CROSSHAIR_CURSOR;
      case "text":
        return java.awt.Cursor.TEXT_CURSOR;
      case "move":
        return java.awt.Cursor.MOVE_CURSOR;
      default:
        return java.awt.Cursor.DEFAULT_CURSOR;
    }
  }

  /** Sets the document's cursor (command 123); the text names the place it is for. */
  public void setDocumentCursor(java.awt.Cursor cursor, String place)
  {
    if (cursor != null) {
      setCursor(cursor);
      view.setCursor(cursor);
    }
  }

  /** Puts the cursor back as the current tool wants it after a view change. */
  public void refreshCursor()
  {
    view.setCursor(java.awt.Cursor.getPredefinedCursor(
        waitShown ? java.awt.Cursor.WAIT_CURSOR : cursorType(mouseCursor)));
  }

  // =====================================================================================
  // settings under the names callers use (one read, one write each; the other names call them)

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean isEnabled(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean isFlagSet(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean isSettingEnabled(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean hasSetting(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean hasOption(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean getBoolean(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean getBooleanSetting(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean getBooleanProperty(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Whether the boolean setting is on (as isOptionSet). */
  public boolean getOption(ViewerConfig.BooleanOption option)
  {
    return isOptionSet(option);
  }

  /** Sets a boolean setting (as setBooleanSetting). */
  public void setBooleanProperty(ViewerConfig.BooleanOption option, boolean value)
  {
    setBooleanSetting(option, value);
  }

  /** Sets a boolean setting (as setBooleanSetting). */
  public void setBooleanOption(ViewerConfig.BooleanOption option, boolean value)
  {
    setBooleanSetting(option, value);
  }

  /** The value of a string setting (as getStringSetting). */
  public String getString(ViewerConfig.StringOption option)
  {
    return getStringSetting(option);
  }

  /** The value of a string setting (as getStringSetting). */
  public String getSetting(ViewerConfig.StringOption option)
  {
    return getStringSetting(option);
  }

  /** The value of a string setting (as getStringSetting). */
  public String getStringProperty(ViewerConfig.StringOption option)
  {
    return getStringSetting(option);
  }

  /** The value of a string setting (as getStringSetting). */
  public String getOptionValue(ViewerConfig.StringOption option)
  {
    return getStringSetting(option);
  }

  /** The value of a string setting (as getStringSetting). */
  public String getOption(ViewerConfig.StringOption option)
  {
    return getStringSetting(option);
  }

  /** The value of a string setting (as getStringSetting). */
  public String getParameter(ViewerConfig.StringOption option)
  {
    return getStringSetting(option);
  }

  /** Sets a string setting (as setStringSetting). */
  public void putSetting(ViewerConfig.StringOption option, String value)
  {
    setStringSetting(option, value);
  }

  /** Sets a string setting (as setStringSetting). */
  public void setStringProperty(ViewerConfig.StringOption option, String value)
  {
    setStringSetting(option, value);
  }

  /** Sets a string setting (as setStringSetting). */
  public void setStringOption(ViewerConfig.StringOption option, String value)
  {
    setStringSetting(option, value);
  }

  /** The value of an int setting (as getIntSetting). */
  public int getSettingValue(ViewerConfig.IntOption option)
  {
    return getIntSetting(option);
  }

  /** Whether pages are drawn with the extended fonts (the extendedFonts setting). */
  public boolean isExtendedFonts()
  {
    return config.isSet(ViewerSettings.extendedFonts);
  }

  /** Whether the printing code logs what it does (trace level 11 of the viewer's log). */
  public boolean isTraceEnabled()
  {
    return jiLogManager.isTrace(jiLogManager.TRACE);
  }

  private boolean singleThread = false;

  /** Whether the document does its work in the caller's thread (no worker threads): when it has no screen. */
  public boolean isSingleThread()
  {
    return singleThread || isHeadless();
  }

  public void setSingleThread(boolean singleThread)
  {
    this.singleThread = singleThread;
  }

  /** The applet parameters the host added at run time (name to value). */
  private final Map<String, String> customParameters = new HashMap<>();

  /** Sets a parameter of the host application; returns its previous value, or null. */
  public String setCustomAppParameter(String name, String value, String logName)
  {
    synchronized (customParameters) {
      return customParameters.put(name, value);
    }
  }

  /** Removes a parameter of the host application; returns its value, or null. */
  public String removeAppParam(String name, String logName)
  {
    synchronized (customParameters) {
      return customParameters.remove(name);
    }
  }

  /** The parameters of the host application (name to value), as the text filters fill variables from. */
  public Map<String, String> getVariables()
  {
    synchronized (customParameters) {
      return new HashMap<>(customParameters);
    }
  }

  /** The document's properties as a tree (name to value): what the applet's getImageProperties returns. */
  public Map<String, Object> getPropertyTree()
  {
    Map<String, Object> tree = new java.util.LinkedHashMap<>();
    tree.put("documentName", documentName);
    tree.put("pages", numPages);
    tree.put("page", currentPage);
    tree.put("width", getImageWidth());
    tree.put("height", getImageHeight());
    tree.put("xResolution", getXResolution());
    tree.put("yResolution", getYResolution());
    tree.put("zoom", getZoom());
    tree.put("rotation", getRotation());
    tree.put("flip", getFlip());
    tree.put("inverted", isInverted());
    ImageResult page = view.getCurrentPage();
    if (page != null) {
      tree.put("bitDepth", page.bitDepth);
      tree.put("mimeType", page.mimeType);
    }
    return tree;
  }

  /** Writes the viewer's settings as an XML document into stream (named name), as the annotation save sends them. */
  public void writeViewerConfig(java.io.ByteArrayOutputStream stream, String encoding, String name) throws Exception
  {
    stream.write(("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n").getBytes(encoding));
    config.writeXml(stream, name, encoding, null);
  }

  // =====================================================================================
  // which buttons, hot keys, menus and options the user interface offers (the applet's parameters
  // and script calls set them; the toolbar and menus read them back)

  /** The buttons, hot key groups, menu groups and option groups switched on, by name. */
  private final Map<String, Boolean> controls = new HashMap<>();

  /**
   * Whether the named control is on; when it was never set, the setting of that name (as the
   * *Buttons ones), else def.
   */
  public boolean isControlOn(String name, boolean def)
  {
    ViewerConfig.Option option = ViewerConfig.lookup(name);
    synchronized (controls) {
      Boolean on = controls.get(name);
      return on != null ? on
          : option instanceof ViewerConfig.BooleanOption ? config.isSet((ViewerConfig.BooleanOption) option) : def;
    }
  }

  /** Switches the named control on or off; the toolbar is rebuilt when it is shown. */
  public void setControl(String name, boolean on)
  {
    synchronized (controls) {
      controls.put(name, on);
    }
    toolbarChanged();
  }

  private boolean toolbarDirty = false;

  /** Marks the toolbars to be built again; while they are on screen, they are built at once. */
  private void toolbarChanged()
  {
    toolbarDirty = true;
    if (toolbar.isShowing()) {
      updateOptions();
    }
  }

  /** Whether the open button is shown. */
  public void setOpenButton(boolean on)
  {
    setControl("openButton", on);
  }

  /** Whether the print button is shown. */
  public void setPrintButton(boolean on)
  {
    setControl("printButton", on);
  }

  /** Whether the zoom button is shown. */
  public void setZoomButton(boolean on)
  {
    setControl("zoomButton", on);
  }

  /** Whether the rotate button is shown. */
  public void setRotateButton(boolean on)
  {
    setControl("rotateButton", on);
  }

  /** Whether the invert button is shown. */
  public void setInvertButton(boolean on)
  {
    setControl("invertButton", on);
  }

  /** Whether the magnifier button is shown. */
  public void setMagnifierButton(boolean on)
  {
    setControl("magnifierButton", on);
  }

  /** Whether the flip button is shown. */
  public void setFlipButton(boolean on)
  {
    setControl("flipButton", on);
  }

  /** Whether the notes button is shown. */
  public void setNotesButton(boolean on)
  {
    setControl("notesButton", on);
  }

  /** Whether the search button is shown. */
  public void setSearchButton(boolean on)
  {
    setControl("searchButton", on);
  }

  /** Whether the pages button is shown. */
  public void setPagesButton(boolean on)
  {
    setControl("pagesButton", on);
  }

  /** Whether the help button is shown. */
  public void setHelpButton(boolean on)
  {
    setControl("helpButton", on);
  }

  /** Whether the about button is shown. */
  public void setAboutButton(boolean on)
  {
    setControl("aboutButton", on);
  }

  /** Whether the export button is shown. */
  public void setExportButton(boolean on)
  {
    setControl("exportButton", on);
  }

  /** Whether the email button is shown. */
  public void setEmailButton(boolean on)
  {
    setControl("emailButton", on);
  }

  /** Whether the fit width button is shown. */
  public void setFitWidthButton(boolean on)
  {
    setControl("fitWidthButton", on);
  }

  /** Whether the fit height button is shown. */
  public void setFitHeightButton(boolean on)
  {
    setControl("fitHeightButton", on);
  }

  /** Whether the fit page button is shown. */
  public void setFitPageButton(boolean on)
  {
    setControl("fitPageButton", on);
  }

  /** Whether the reset button is shown. */
  public void setResetButton(boolean on)
  {
    setControl("resetButton", on);
  }

  /** Whether the scale button is shown. */
  public void setScaleButton(boolean on)
  {
    setControl("scaleButton", on);
  }

  /** Whether the select button is shown. */
  public void setSelectButton(boolean on)
  {
    setControl("selectButton", on);
  }

  /** Whether the pan button is shown. */
  public void setPanButton(boolean on)
  {
    setControl("panButton", on);
  }

  /** Whether the thumbs button is shown. */
  public void setThumbsButton(boolean on)
  {
    setControl("thumbsButton", on);
  }

  /** Whether the sidebar button is shown. */
  public void setSidebarButton(boolean on)
  {
    setControl("sidebarButton", on);
  }

  /** Whether the save file button is shown. */
  public void setSaveFileButton(boolean on)
  {
    setControl("saveFileButton", on);
  }

  /** Whether the close file button is shown. */
  public void setCloseFileButton(boolean on)
  {
    setControl("closeFileButton", on);
  }

  /** Whether the undo button is shown. */
  public void setUndoButton(boolean on)
  {
    setControl("undoButton", on);
  }

  /** Whether the bookmarks button is shown. */
  public void setBookmarksButton(boolean on)
  {
    setControl("bookmarksButton", on);
  }

  /** Whether the close button is shown. */
  public void setCloseButton(boolean on)
  {
    setControl("closeButton", on);
  }

  /** Whether the save button is shown. */
  public void setSaveButton(boolean on)
  {
    setControl("saveButton", on);
  }

  /** Whether the full-screen button is shown. */
  public void setFullScreenButton(boolean on)
  {
    setControl("fullScreenButton", on);
  }

  /** Whether the first and last page buttons are shown. */
  public void setFirstLastButtons(boolean on)
  {
    setControl("firstLastButtons", on);
  }

  /** Whether the annotation buttons are shown. */
  public void setAnnotationButtonsVisible(boolean on)
  {
    setControl("annotationButtons", on);
  }

  /** Whether the file buttons are shown (the fileButtons setting). */
  public void setFileButtons(boolean on)
  {
    config.setBooleanValue(ViewerSettings.fileButtons, on);
    toolbarChanged();
  }

  public boolean isFileButtons()
  {
    return config.isSet(ViewerSettings.fileButtons);
  }

  /** Whether the print buttons are shown (the printButtons setting). */
  public void setPrintButtons(boolean on)
  {
    config.setBooleanValue(ViewerSettings.printButtons, on);
    toolbarChanged();
  }

  public boolean isPrintButtons()
  {
    return config.isSet(ViewerSettings.printButtons);
  }

  /** Whether the image buttons are shown (the imageButtons setting). */
  public void setImageButtons(boolean on)
  {
    config.setBooleanValue(ViewerSettings.imageButtons, on);
    toolbarChanged();
  }

  public boolean isImageButtons()
  {
    return config.isSet(ViewerSettings.imageButtons);
  }

  /** Whether the new window buttons are shown (the newWindowButtons setting). */
  public void setNewWindowButtons(boolean on)
  {
    config.setBooleanValue(ViewerSettings.newWindowButtons, on);
    toolbarChanged();
  }

  public boolean isNewWindowButtons()
  {
    return config.isSet(ViewerSettings.newWindowButtons);
  }

  /** Whether the view buttons are shown (the viewButtons setting). */
  public void setViewButtons(boolean on)
  {
    config.setBooleanValue(ViewerSettings.viewButtons, on);
    toolbarChanged();
  }

  public boolean isViewButtons()
  {
    return config.isSet(ViewerSettings.viewButtons);
  }

  /** Whether the page buttons are shown (the pageButtons setting). */
  public void setPageButtons(boolean on)
  {
    config.setBooleanValue(ViewerSettings.pageButtons, on);
    toolbarChanged();
  }

  public boolean isPageButtons()
  {
    return config.isSet(ViewerSettings.pageButtons);
  }

  /** Whether the invert buttons are shown (the invertButtons setting). */
  public void setInvertButtons(boolean on)
  {
    config.setBooleanValue(ViewerSettings.invertButtons, on);
    toolbarChanged();
  }

  public boolean isInvertButtons()
  {
    return config.isSet(ViewerSettings.invertButtons);
  }

  /** Whether the top buttons are shown. */
  public void setTopButtons(boolean on)
  {
    setControl("topButtons", on);
  }

  public boolean isTopButtons()
  {
    return isControlOn("topButtons", true);
  }

  /** Whether the view and top buttons are shown. */
  public void setViewAndTopButtons(boolean on)
  {
    setTopButtons(on);
    setViewButtons(on);
  }

  public boolean isViewAndTopButtons()
  {
    return isTopButtons() && isViewButtons();
  }

  /** Whether the view buttons are grouped in one drop-down button. */
  public void setViewButtonGroup(boolean on)
  {
    setControl("viewButtonGroup", on);
  }

  /** Whether the file hot keys are enabled. */
  public void setFileKeys(boolean on)
  {
    setControl("fileKeys", on);
  }

  public boolean isFileKeys()
  {
    return isControlOn("fileKeys", true);
  }

  /** Whether the print hot keys are enabled. */
  public void setPrintKeys(boolean on)
  {
    setControl("printKeys", on);
  }

  public boolean isPrintKeys()
  {
    return isControlOn("printKeys", true);
  }

  /** Whether the image hot keys are enabled. */
  public void setImageKeys(boolean on)
  {
    setControl("imageKeys", on);
  }

  public boolean isImageKeys()
  {
    return isControlOn("imageKeys", true);
  }

  /** Whether the page hot keys are enabled. */
  public void setPageKeys(boolean on)
  {
    setControl("pageKeys", on);
  }

  public boolean isPageKeys()
  {
    return isControlOn("pageKeys", true);
  }

  /** Whether the select hot keys are enabled. */
  public void setSelectKeys(boolean on)
  {
    setControl("selectKeys", on);
  }

  public boolean isSelectKeys()
  {
    return isControlOn("selectKeys", true);
  }

  /** Whether the view hot keys are enabled. */
  public void setViewKeys(boolean on)
  {
    setControl("viewKeys", on);
  }

  public boolean isViewKeys()
  {
    return isControlOn("viewKeys", true);
  }

  /** Whether the all hot keys are enabled. */
  public void setAllKeys(boolean on)
  {
    setControl("allKeys", on);
  }

  public boolean isAllKeys()
  {
    return isControlOn("allKeys", true);
  }

  /** Whether the invert hot keys are enabled. */
  public void setInvertKeys(boolean on)
  {
    setControl("invertKeys", on);
  }

  public boolean isInvertKeys()
  {
    return isControlOn("invertKeys", true);
  }

  /** Whether the file menus are shown. */
  public void setFileMenus(boolean on)
  {
    setControl("fileMenus", on);
  }

  public boolean isFileMenus()
  {
    return isControlOn("fileMenus", true);
  }

  /** Whether the preference menus are shown. */
  public void setPreferenceMenus(boolean on)
  {
    setControl("preferenceMenus", on);
  }

  public boolean isPreferenceMenus()
  {
    return isControlOn("preferenceMenus", true);
  }

  /** Whether the print menus are shown. */
  public void setPrintMenus(boolean on)
  {
    setControl("printMenus", on);
  }

  public boolean isPrintMenus()
  {
    return isControlOn("printMenus", true);
  }

  /** Whether the cache menus are shown. */
  public void setCacheMenus(boolean on)
  {
    setControl("cacheMenus", on);
  }

  public boolean isCacheMenus()
  {
    return isControlOn("cacheMenus", true);
  }

  /** Whether the image menus are shown. */
  public void setImageMenus(boolean on)
  {
    setControl("imageMenus", on);
  }

  public boolean isImageMenus()
  {
    return isControlOn("imageMenus", true);
  }

  /** Whether the view menus are shown. */
  public void setViewMenus(boolean on)
  {
    setControl("viewMenus", on);
  }

  public boolean isViewMenus()
  {
    return isControlOn("viewMenus", true);
  }

  /** Whether the page menus are shown. */
  public void setPageMenus(boolean on)
  {
    setControl("pageMenus", on);
  }

  public boolean isPageMenus()
  {
    return isControlOn("pageMenus", true);
  }

  /** Whether the select menus are shown. */
  public void setSelectMenus(boolean on)
  {
    setControl("selectMenus", on);
  }

  public boolean isSelectMenus()
  {
    return isControlOn("selectMenus", true);
  }

  /** Whether the all menus are shown. */
  public void setAllMenus(boolean on)
  {
    setControl("allMenus", on);
  }

  public boolean isAllMenus()
  {
    return isControlOn("allMenus", true);
  }

  /** Whether the invert menus are shown. */
  public void setInvertMenus(boolean on)
  {
    setControl("invertMenus", on);
  }

  public boolean isInvertMenus()
  {
    return isControlOn("invertMenus", true);
  }

  /** Whether the mag options are offered (the magoptions setting). */
  public void setMagOptions(boolean on)
  {
    config.setBooleanValue(ViewerSettings.magoptions, on);
    toolbarChanged();
  }

  public boolean isMagOptions()
  {
    return config.isSet(ViewerSettings.magoptions);
  }

  /** Whether the zoom100 options are offered (the zoom100Options setting). */
  public void setZoom100Options(boolean on)
  {
    config.setBooleanValue(ViewerSettings.zoom100Options, on);
    toolbarChanged();
  }

  public boolean isZoom100Options()
  {
    return config.isSet(ViewerSettings.zoom100Options);
  }

  /** Whether the flip options are offered (the flipOptions setting). */
  public void setFlipOptions(boolean on)
  {
    config.setBooleanValue(ViewerSettings.flipOptions, on);
    toolbarChanged();
  }

  public boolean isFlipOptions()
  {
    return config.isSet(ViewerSettings.flipOptions);
  }

  /** Whether the info options are offered. */
  public void setInfoOptions(boolean on)
  {
    setControl("infoOptions", on);
  }

  public boolean isInfoOptions()
  {
    return isControlOn("infoOptions", true);
  }

  /** Whether the adjust options are offered. */
  public void setAdjustOptions(boolean on)
  {
    setControl("adjustOptions", on);
  }

  public boolean isAdjustOptions()
  {
    return isControlOn("adjustOptions", true);
  }

  /** Whether the user may print in black and white. */
  public void setPrintMonoAllowed(boolean on)
  {
    setControl("printMonoAllowed", on);
  }

  public boolean isPrintMonoAllowed()
  {
    return isControlOn("printMonoAllowed", true);
  }

  /** Whether the brightness and contrast bars are shown. */
  public void setAdjustBars(boolean on)
  {
    setControl("adjustBars", on);
  }

  /** Whether the viewer is drawn with a border. */
  public void setAppletBorder(boolean on)
  {
    setControl("appletBorder", on);
  }

  public boolean isAppletBorder()
  {
    return isControlOn("appletBorder", false);
  }

  /** Whether the actual-size buttons are shown. */
  public void setZoom100Buttons(boolean on)
  {
    setControl("zoom100Buttons", on);
  }

  public boolean isZoom100Buttons()
  {
    return isControlOn("zoom100Buttons", true);
  }

  /** Whether the image toolbar is collapsed. */
  public void setImageToolbarCollapsed(boolean on)
  {
    setControl("imageToolbarCollapsed", on);
  }

  /** Whether the view toolbar is collapsed. */
  public void setViewToolbarCollapsed(boolean on)
  {
    setControl("viewToolbarCollapsed", on);
  }

  /** Whether all buttons are shown (the allButtons setting: false, true or unset). */
  public void setAllButtons(boolean on)
  {
    config.setChoice(ViewerSettings.allButtons, on ? 1 : 0);
    toolbarChanged();
  }

  public boolean isAllButtons()
  {
    return config.getChoice(ViewerSettings.allButtons) != 0;
  }

  /** Whether the document-list buttons can be shown (a list of documents is open). */
  public boolean hasDocButtons()
  {
    return docNames != null && docNames.length > 1 || documentList != null || openPagesCount > 1;
  }

  /** Whether the document-list buttons are shown; withKeys switches their hot keys too. */
  public void setDocButtons(boolean on, boolean withKeys)
  {
    setControl("docButtons", on);
    if (withKeys) {
      setControl("docKeys", on);
    }
  }

  public boolean isDocButtons()
  {
    return isControlOn("docButtons", true);
  }

  /** Whether the actual-size buttons can be shown. */
  public boolean hasZoom100Buttons()
  {
    return isZoom100Options();
  }

  /** Whether the status bar is shown (the statusBar setting). */
  public void setStatusBar(boolean on)
  {
    config.setBooleanValue(ViewerSettings.statusBar, on);
  }

  public boolean isStatusBar()
  {
    return config.isSet(ViewerSettings.statusBar);
  }

  /** Whether tool tips are shown (the toolTips setting). */
  public void setTooltips(boolean on)
  {
    config.setBooleanValue(ViewerSettings.toolTips, on);
  }

  /** Whether the print dialog is shown before printing (the printDialog setting). */
  public boolean isPrintDialog()
  {
    return config.isSet(ViewerSettings.printDialog);
  }

  /** Whether the annotation toolbar is shown. */
  public void showAnnotationToolbar(boolean show)
  {
    setControl("annotationToolbar", show);
  }

  public boolean isAnnotationToolbar()
  {
    return isControlOn("annotationToolbar", false);
  }

  /** The toolbar layout: the buttons of each bar, by label. */
  private final ToolbarLayout toolbarLayout = new ToolbarLayout();

  /** Adds a button (by its label) to toolbar bar (1 the main bar). */
  public void addToolbarButton(String label, int bar)
  {
    if (label != null) {
      toolbarLayout.addItem(label, bar);
      toolbarChanged();
    }
  }

  /** The toolbar layout the buttons were added to. */
  public ToolbarLayout getToolbarLayout()
  {
    return toolbarLayout;
  }

  /** Builds the toolbars' layouts from the buttons added, and lays the document out again. */
  public void buildToolbars()
  {
    // one build at a time: a page script's change (toolbarChanged) and a button's action on the event thread may meet
    synchronized (toolbarLayout) {
      try {
        toolbarLayout.loadLayouts();
        showToolbars();
      } catch (RuntimeException e) {
        jiLogManager.handleException(logId, e);
      }
      toolbarDirty = false;
    }
    refresh();
  }

  /** The buttons of the bars shown, in item order, above the document's view. */
  private final java.awt.Panel toolbar = new java.awt.Panel(null);

  /**
   * Puts in the toolbar a button for each shown item of the main and page bars (and of the
   * annotation bar when it is shown), each bar on a row of its own, in item order and at the size
   * the bars' specs give; a press runs the item's action (a custom item's, the action its
   * bar1button.. parameter names). With allButtons false the toolbar has no buttons.
   */
  private void showToolbars()
  {
    toolbar.removeAll();
    Dimension size = new Dimension();
    int width = 0;
    int y = 0;
    for (int group = 1; group <= (isAnnotationToolbar() ? 3 : 2) && isAllButtons(); group++) {
      // the top buttons: the main bar's
      ToolbarItem[] items = group == 1 && !isTopButtons() ? null
          : toolbarLayout.buildItems(group, size, new Dimension(), null, instanceName);
      int x = 0;
      for (int i = 0; items != null && i < items.length; i++) {
        ToolbarItem item = items[i];
        if (item != null && !ToolbarLayout.isSpacer(item) && isOffered(item, "Buttons")) {
          item.button = new app.graphic.ImageButton(item.custom ? toolbarLayout.getLabel(item.customId) : item.itemId,
              item.resourceId, -1, -1, item.toggle, true, false, false, item.initState, item.helpRaised, item.helpInset, 1,
              false, null, null, false, null, null, instanceName);
          item.button.addActionListener(this);
          item.button.setBounds(x, y, size.width, size.height);
          toolbar.add(item.button);
          x += size.width;
        }
      }
      if (x > 0) {
        width = Math.max(width, x);
        y += size.height;
      }
    }
    toolbar.setPreferredSize(new Dimension(width, y));
  }

  /** Builds the toolbars again after their buttons changed. */
  public void rebuildToolbars()
  {
    buildToolbars();
  }

  /** Whether the toolbars must be built again. */
  public boolean isToolbarDirty()
  {
    return toolbarDirty;
  }

  /** Applies the option groups switched on to the toolbars. */
  public void updateOptions()
  {
    if (toolbarDirty) {
      buildToolbars();
    }
  }

  /** Custom buttons: their names and icons, with the delimiters the button texts use. */
  private String[] customButtonNames = null;
  private String[] customButtonIcons = null;

  /** Adds the host's custom buttons (names and icons); the delimiters split their texts. */
  public void addCustomButtons(String[] names, String[] icons, String left, String right, String centre,
      boolean rebuild)
  {
    this.customButtonNames = names;
    this.customButtonIcons = icons;
    if (names != null) {
      for (String name : names) {
        addToolbarButton(name, 1);
      }
    }
    if (rebuild) {
      buildToolbars();
    }
  }

  /** Re-evaluates which custom buttons are enabled: the toolbar is rebuilt. */
  public void evaluateCustomButtons()
  {
    buildToolbars();
  }

  /**
   * Updates the custom buttons from the annotation layer's state; true when their state changed
   * (the toolbar is then rebuilt).
   */
  public boolean updateCustomButtons(app.annotate.AnnotationEditor.AnnotationLayerAdapter model, Object unused)
  {
    boolean changed = toolbarDirty;
    if (changed) {
      buildToolbars();
    }
    return changed;
  }

  /** The pressed state and mode (1 highlighted, 2 normal) of the custom buttons, by name. */
  private final Map<String, int[]> customButtonStates = new HashMap<>();

  /** Shows or hides custom button name (a page source's flag bit 1); the options are the buttons' defaults. */
  public void setCustomEnabled(String name, boolean visible, app.graphic.PageOptions defaults)
  {
    setControl(name, visible);
  }

  /** Sets custom button name pressed or not (flag bit 4). */
  public void setCustomFlag(String name, boolean pressed, app.graphic.PageOptions defaults)
  {
    synchronized (customButtonStates) {
      customButtonStates.computeIfAbsent(name, k -> new int[] { 0, 2 })[0] = pressed ? 1 : 0;
    }
    toolbarChanged();
  }

  /** Sets the mode of custom button name: 1 highlighted (flag bit 2), 2 normal. */
  public void setCustomMode(String name, int mode, app.graphic.PageOptions defaults)
  {
    synchronized (customButtonStates) {
      customButtonStates.computeIfAbsent(name, k -> new int[] { 0, 2 })[1] = mode;
    }
    toolbarChanged();
  }

  /** Whether custom button name is pressed. */
  public boolean isCustomPressed(String name)
  {
    synchronized (customButtonStates) {
      int[] state = customButtonStates.get(name);
      return state != null && state[0] == 1;
    }
  }

  /** The mode of custom button name: 1 highlighted, 2 normal. */
  public int getCustomMode(String name)
  {
    synchronized (customButtonStates) {
      int[] state = customButtonStates.get(name);
      return state == null ? 2 : state[1];
    }
  }

  // =====================================================================================
  // annotations

  private boolean annotationsModified = false;
  private boolean autoSaveMode = false;
  private volatile boolean sending = false;
  private final List<String> pendingIds = new ArrayList<>();
  private int sequence = 0;
  private Object annotationSource = null;
  private Object annotationTemplate = null;
  private boolean annotationTemplateEnabled = false;
  private String annotationStart = null;
  private boolean annotationStartEnabled = false;
  private String saveUrl = null;
  private String saveMethod = null;
  private String annotationError = null;
  private boolean showAnnotations = true;
  private boolean annotationsEnabled = true;
  private int annotationFlags = 0;
  private boolean annotationSnap = false;
  private boolean defaultSelectAnnotation = false;
  private boolean printNoteAnnotation = false;
  private boolean readOnly = false;
  private boolean xmlMode = false;
  private boolean noteMode = false;
  private boolean securedDocument = false;
  private boolean restricted = false;
  private int accessLevel = 0;
  private String saveKey = null;
  private final StampMenu stampMenu;
  private final Set<String> annotationTypesOffered = new HashSet<>();

  {
    stampMenu = new StampMenu(getParentId());
  }

  /** The annotations of all pages. */
  public AnnotationList getAnnotations()
  {
    return annotations;
  }

  /** The annotations of all pages (as getAnnotations). */
  public AnnotationList getAnnotationList()
  {
    return annotations;
  }

  /** Removes all annotations and draws the page without them; modified is their changed mark after (false after a burn). */
  public void clearAnnotations(boolean modified)
  {
    annotations.clear();
    annotationsModified = modified;
    view.markAnnotation(annotations, true);
    view.repaint();
  }

  /** Whether the annotations changed since they were loaded or saved. */
  public void setAnnotationsModified(boolean modified)
  {
    this.annotationsModified = modified;
  }

  public boolean isAnnotationsUpdated()
  {
    return annotationsModified;
  }

  public boolean hasUnsavedAnnotations()
  {
    return annotationsModified;
  }

  /** Marks the annotations saved. */
  public void markSaved()
  {
    annotationsModified = false;
  }

  /** Clears the changed mark of the annotations (after a save). */
  public void clearDirty()
  {
    annotationsModified = false;
  }

  /** Whether annotations are saved when the document closes. */
  public void setAutoSaveMode(boolean autoSave)
  {
    this.autoSaveMode = autoSave;
  }

  /** Whether annotations are being sent to the server now. */
  public void setSending(boolean sending)
  {
    this.sending = sending;
  }

  /** Whether the annotations can be saved now: none is being sent. */
  public boolean isAnnotationsSaveReady()
  {
    return !sending;
  }

  /** Waits (up to a minute) until the annotations being sent have been sent. */
  public void waitForAnnotationSave()
  {
    long end = System.currentTimeMillis() + 60000;
    while (sending && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** The pages (numbers as text) of the annotations changed and not yet saved: the pages a save sends. */
  public List<String> getPendingIds()
  {
    return pendingIds;
  }

  public void clearPendingIds()
  {
    pendingIds.clear();
  }

  /** The next number of the sequence annotation ids and backups are numbered with. */
  public int getSequence()
  {
    return ++sequence;
  }

  /** Whether annotations are saved as strict XML (what the annotation editor's save passes on). */
  public boolean getAnnotationFlags()
  {
    return strictXml;
  }

  public void setStrictXml(boolean strict)
  {
    this.strictXml = strict;
  }

  private boolean strictXml = false;

  /** The flags of the annotation types and actions offered, as setAnnotationsEnabled set them. */
  public int getAnnotationTypeFlags()
  {
    return annotationFlags;
  }

  /** Whether annotations are enabled, and the flags of the annotation types and actions offered. */
  public void setAnnotationsEnabled(boolean enabled, int flags)
  {
    this.annotationsEnabled = enabled;
    this.annotationFlags = flags;
  }

  public boolean isAnnotationsEnabled()
  {
    return annotationsEnabled;
  }

  /** Whether annotations may be edited (the annotateEdit setting). */
  public void setAnnotateEdit(boolean edit)
  {
    config.setBooleanValue(ViewerSettings.annotateEdit, edit);
  }

  /** Whether annotations may be edited; repaint draws the page again, rebuild the toolbars. */
  public void setAnnotateEdit(boolean edit, boolean repaint, boolean fire)
  {
    setAnnotateEdit(edit);
    if (repaint) {
      view.repaint();
    }
    if (fire) {
      buildToolbars();
    }
  }

  public boolean isAnnotateEdit()
  {
    return config.isSet(ViewerSettings.annotateEdit);
  }

  /** Whether the document may not be changed (no annotation editing). */
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  /** Whether annotations are drawn. */
  public void setShowAnnotations(boolean show)
  {
    this.showAnnotations = show;
    view.setAnnotationsVisible(show);
  }

  public boolean isShowAnnotations()
  {
    return showAnnotations;
  }

  /**
   * Whether annotations are kept in XML: the FileNet setting (the parser makes the same choices on
   * filenetGroup and isAllowXML as the editor on isXmlMode and isAllowXML), or set here.
   */
  public boolean isXmlMode()
  {
    return xmlMode || config.isSet(ViewerSettings.filenetGroup);
  }

  public void setXmlMode(boolean xmlMode)
  {
    this.xmlMode = xmlMode;
  }

  /** Whether annotations are sent to the server as XML: in XML mode when XML is allowed. */
  public boolean isXmlEnabled()
  {
    return isXmlMode() && isAllowXML();
  }

  /** Whether notes are kept as text notes (the note mode of the annotation files). */
  public boolean isNoteMode()
  {
    return noteMode;
  }

  public void setNoteMode(boolean noteMode)
  {
    this.noteMode = noteMode;
  }

  /** Whether the document's annotations carry security (passwords on their actions). */
  public boolean isSecuredDocument()
  {
    return securedDocument;
  }

  public void setSecuredDocument(boolean secured)
  {
    this.securedDocument = secured;
  }

  /** Whether annotation access is restricted by the server (access levels). */
  public boolean isRestricted()
  {
    return restricted;
  }

  public void setRestricted(boolean restricted)
  {
    this.restricted = restricted;
  }

  /** The user's annotation access level (0 full). */
  public int getAccessLevel()
  {
    return accessLevel;
  }

  public void setAccessLevel(int level)
  {
    this.accessLevel = level;
  }

  /** The key the annotations are saved under on the server: the document key, unless one was set. */
  public String getSaveKey()
  {
    return saveKey != null ? saveKey : documentKey;
  }

  public void setSaveKey(String key)
  {
    this.saveKey = key;
  }

  /** Whether new annotations snap to the grid. */
  public void setAnnotationSnap(boolean snap)
  {
    this.annotationSnap = snap;
  }

  /** Whether a new annotation is selected once placed. */
  public void setDefaultSelectAnnotation(boolean select)
  {
    this.defaultSelectAnnotation = select;
  }

  /** Whether note annotations are printed. */
  public void setPrintNoteAnnotation(boolean print)
  {
    this.printNoteAnnotation = print;
  }

  /** Which annotation types are offered: a type switched on or off. */
  private void setAnnotationTypeOffered(String type, boolean on)
  {
    synchronized (annotationTypesOffered) {
      if (on) {
        annotationTypesOffered.add(type);
      } else {
        annotationTypesOffered.remove(type);
      }
    }
  }

  /** Whether the annotation type is offered (as set with setAnnotationStamps and the like). */
  public boolean isAnnotationTypeOffered(String type)
  {
    synchronized (annotationTypesOffered) {
      return annotationTypesOffered.contains(type);
    }
  }

  public void setAnnotationStamps(boolean on)
  {
    setAnnotationTypeOffered("stamp", on);
  }

  public void setAnnotationArrows(boolean on)
  {
    setAnnotationTypeOffered("arrow", on);
  }

  public void setAnnotationLines(boolean on)
  {
    setAnnotationTypeOffered("line", on);
  }

  public void setAnnotationHighlights(boolean on)
  {
    setAnnotationTypeOffered("highlight", on);
  }

  public void setAnnotationRedactions(boolean on)
  {
    setAnnotationTypeOffered("redact", on);
  }

  /** The annotation file of the document: a path. */
  public void setAnnotationFile(String file)
  {
    this.annotationSource = file;
  }

  /** The annotation file of the document: a URL. */
  public void setAnnotationFile(URL file)
  {
    this.annotationSource = file;
  }

  /** The annotation file (a path; null for none), as setAnnotationFile. */
  public void setAnnotationFileName(String file)
  {
    this.annotationSource = file;
  }

  /** The annotation file (a URL), as setAnnotationFile. */
  public void setAnnotationFileURL(URL file)
  {
    this.annotationSource = file;
  }

  /** Whether new annotations are made from a template. */
  public void setAnnotationTemplate(boolean enabled)
  {
    this.annotationTemplateEnabled = enabled;
  }

  /** The annotation template: a path. Its annotations are shown (at once when a document is open). */
  public void setAnnotationTemplate(String template)
  {
    this.annotationTemplate = template;
    loadAnnotationTemplate();
  }

  /** The annotation template: a URL. Its annotations are shown (at once when a document is open). */
  public void setAnnotationTemplate(URL template)
  {
    this.annotationTemplate = template;
    loadAnnotationTemplate();
  }

  /**
   * Adds the annotations of the annotation template, when one is set, to those of the open document
   * (in place of an earlier template's) and shows them; a save leaves them out.
   */
  private void loadAnnotationTemplate()
  {
    if (annotationTemplate == null || source == null) {
      return;
    }
    try {
      DocumentSource s = sourceOf(annotationTemplate);
      if (s == null) {
        annotationError = "Annotation template not found: " + annotationTemplate;
        return;
      }
      AnnotationList loaded = viewer.parseAnnotations(s, this, this, getSaveKey(), false, true, false, false);
      if (loaded != null) {
        annotations.removeIf(ji.annotate.api.Annotation::isTemplate);
        for (int i = 0; i < loaded.size(); i++) {
          loaded.get(i).setTemplate(true);
        }
        annotations.addAnnotations(loaded, this);
      }
      view.markAnnotation(annotations, true);
      view.repaint();
    } catch (Exception e) {
      annotationError = e.getMessage();
      jiLogManager.handleException(logId, e);
    }
  }

  /** The annotation template (a path), as setAnnotationTemplate. */
  public void setAnnotationTemplateName(String template)
  {
    setAnnotationTemplate(template);
  }

  /** The annotation template (a URL), as setAnnotationTemplate. */
  public void setAnnotationTemplateURL(URL template)
  {
    setAnnotationTemplate(template);
  }

  /** Whether an annotation is started when the document opens. */
  public void setAnnotationStart(boolean start)
  {
    this.annotationStartEnabled = start;
  }

  /** The type of annotation started when the document opens. */
  public void setAnnotationStart(String type)
  {
    this.annotationStart = type;
  }

  /** Reads the annotations of the annotation file again and shows them. */
  public boolean reloadAnnotations()
  {
    if (annotationSource == null) {
      return false;
    }
    try {
      DocumentSource s = sourceOf(annotationSource);
      if (s == null) {
        annotationError = "Annotation file not found: " + annotationSource;
        return false;
      }
      AnnotationList loaded = viewer.parseAnnotations(s, this, this, getSaveKey(), false, true, false, false);
      if (loaded != null) {
        annotations.clear();
        annotations.addAnnotations(loaded, this);
      }
      annotationsModified = false;
      view.markAnnotation(annotations, true);
      view.repaint();
      return true;
    } catch (Exception e) {
      annotationError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    }
  }

  /** The URL annotations are saved to. */
  public void setAnnotationSave(String url)
  {
    this.saveUrl = url;
  }

  /** The URL annotations are saved to (as setAnnotationSave). */
  public void setSaveUrl(String url)
  {
    setAnnotationSave(url);
  }

  /** The URL annotations are saved to and how ("post", "servlet"). */
  public void setSaveTarget(String url, String method)
  {
    this.saveUrl = url;
    this.saveMethod = method;
  }

  /** The URL annotations are saved to and how (as setSaveTarget). */
  public void setAnnotationSaveMethod(String url, String method)
  {
    setSaveTarget(url, method);
  }

  /** The prefix of the form fields annotations are posted in (the annotationPostPrefix setting). */
  public void setAnnotationPostPrefix(String prefix)
  {
    config.setString(ViewerSettings.annotationPostPrefix, prefix);
  }

  /** The prefix of the form fields annotations are posted in (as setAnnotationPostPrefix). */
  public void setPostPrefix(String prefix)
  {
    setAnnotationPostPrefix(prefix);
  }

  /** The character encoding of annotation files (the annotationEncoding setting). */
  public void setAnnotationEncoding(String encoding)
  {
    config.setString(ViewerSettings.annotationEncoding, encoding);
  }

  /** The URL annotations are burnt at (the annotationBurnURL setting); with enable the burn button is offered. */
  public void setAnnotationBurnURL(String url, boolean enable)
  {
    config.setString(ViewerSettings.annotationBurnURL, url);
    setBurnToggleEnabled(enable);
  }

  /**
   * Saves the annotations: sent to the save URL when one is set, else written to the annotation
   * file. False (with the error kept for getAnnotationError) when it fails; with no document open nothing is written.
   */
  public boolean saveAnnotations()
  {
    if (!isDocumentOpen()) {
      annotationError = "No document open";
      return false;
    }
    try {
      boolean[] changed = { annotationsModified };
      boolean[] multi = { isMultipleFilesMode() };
      // a file: URL (the applet resolves annotationFile and annotationSave to one) is written to its file
      String target = saveUrl != null ? saveUrl : annotationSource instanceof String || annotationSource instanceof URL
          ? annotationSource.toString() : null;
      boolean toFile = target != null && (target.startsWith("file:") || saveUrl == null && target.indexOf("://") < 0);
      if (saveUrl != null && !toFile) {
        sending = true;
        boolean ok = viewer.queueAndSend(annotations, new URL(saveUrl), saveMethod, this, this, this, true, null, null,
            false, changed, multi, false);
        if (ok) {
          annotationsModified = false;
        }
        return ok;
      }
      if (toFile) {
        pendingIds.clear(); // a file is written whole, not as updates of the pages changed (getPendingIds)
        byte[] data = viewer.buildAnnotationBytes(annotations, this, this, false, changed,
            config.getStringOption(ViewerSettings.annotationEncoding), false, false, multi, false, null);
        java.nio.file.Files.write((target.startsWith("file:") ? new File(new URL(target).toURI()) : new File(target)).toPath(), data);
        annotationsModified = false;
        return true;
      }
      annotationError = "No place to save the annotations to";
      return false;
    } catch (Exception e) {
      annotationError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    } finally {
      sending = false;
    }
  }

  /** The error of the last annotation call that failed, or null. */
  public String getAnnotationError()
  {
    return annotationError;
  }

  /** Whether an annotation matches a search phrase (in its label or text; null or empty matches all). */
  private static boolean matches(Annotation a, String phrase)
  {
    if (phrase == null || phrase.isEmpty() || "*".equals(phrase)) {
      return true;
    }
    String label = a.getLabel();
    String text = a.getText();
    return label != null && label.contains(phrase) || text != null && text.contains(phrase);
  }

  /** The annotations on page page (0 for all pages) that match the phrase, in order. */
  private List<Annotation> find(String phrase, int page)
  {
    List<Annotation> found = new ArrayList<>();
    AnnotationList list = page > 0 ? annotations.getPageAnnotations(page, getParentId()) : annotations;
    for (int i = 0; i < list.size(); i++) {
      Annotation a = list.get(i);
      if (matches(a, phrase)) {
        found.add(a);
      }
    }
    return found;
  }

  /** The number of annotations on page page (0 for all pages) that match the phrase. */
  public int getNumAnnotations(String phrase, int page)
  {
    return find(phrase, page).size();
  }

  /** The label of the entry-th (from 0) annotation on page page matching labels. */
  public String getAnnotationLabels(String labels, int page, int entry)
  {
    List<Annotation> found = find(labels, page);
    return entry >= 0 && entry < found.size() ? found.get(entry).getLabel() : null;
  }

  /** The properties text of the annotation with the label, or null. */
  public String getAnnotation(String label)
  {
    for (int i = 0; i < annotations.size(); i++) {
      Annotation a = annotations.get(i);
      if (label != null && label.equals(a.getLabel())) {
        return a.getDescription(this);
      }
    }
    return null;
  }

  /** The properties text of the annotation with the id, or null. */
  public String getAnnotationByID(String id)
  {
    Annotation a = annotations.findById(id);
    return a == null ? null : a.getDescription(this);
  }

  /** The properties text of the selected annotation, or null. */
  public String getActiveAnnotation()
  {
    Annotation a = view.getSelectedAnnotation();
    return a == null ? null : a.getDescription(this);
  }

  /** The properties text of the index-th (from 0) annotation on the page a text gives, or null. */
  public String getAnnotationOnPage(String page, int index)
  {
    List<Annotation> found = find(null, Math.max(parsePage(page), 0));
    return index >= 0 && index < found.size() ? found.get(index).getDescription(this) : null;
  }

  /** The ids of the selected annotations, comma separated (empty for none). */
  public String getSelectedAnnotations()
  {
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < annotations.size(); i++) {
      Annotation a = annotations.get(i);
      if (a.isSelected()) {
        if (ids.length() > 0) {
          ids.append(',');
        }
        ids.append(a.getId());
      }
    }
    return ids.toString();
  }

  /** Selects the annotation with the id; false when there is none. */
  public boolean selectAnnotation(String id)
  {
    Annotation a = annotations.findById(id);
    if (a == null) {
      return false;
    }
    view.selectAnnotation(a, false, true);
    return true;
  }

  /** Whether the annotation with the id is selected (command 176). */
  public boolean isAnnotationSelected(String id)
  {
    Annotation a = annotations.findById(id);
    return a != null && a.isSelected();
  }

  /** Adds the annotations a properties text describes; false (error kept) when it can't be parsed. */
  public boolean addAnnotation(String properties)
  {
    try {
      AnnotationList added = viewer.addAnnotation(properties, null, this, getSaveKey(), this, userId, autoSaveMode);
      if (added == null || added.size() == 0) {
        annotationError = "No annotation in: " + properties;
        return false;
      }
      annotations.addAnnotations(added, this);
      for (int i = 0; i < added.size(); i++) {
        pendingIds.add(String.valueOf(added.get(i).getPageNumber()));
      }
      annotationsModified = true;
      view.repaint();
      return true;
    } catch (Exception e) {
      annotationError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    }
  }

  /**
   * Changes the annotations with the label to the properties given: each is replaced by one made
   * from its own properties with the new ones put first (after its section's header), as the parser
   * keeps a key's first value. commit draws the change at once.
   */
  public boolean modifyAnnotation(String label, String properties, boolean commit)
  {
    boolean changed = false;
    for (Annotation a : find(null, 0)) {
      if (label != null && label.equals(a.getLabel())) {
        String old = a.getDescription(this);
        int header = old == null ? -1 : old.indexOf('\n');
        annotations.removeAnnotation(a.getId(), false);
        changed |= addAnnotation(old == null ? properties : header < 0 ? old + "\r\n" + properties
            : old.substring(0, header + 1) + properties + "\r\n" + old.substring(header + 1));
      }
    }
    if (changed && commit) {
      commitAnnotationChanges();
    }
    return changed;
  }

  /** Deletes the annotation a properties text names (by its label or id). */
  public boolean deleteAnnotation(String properties)
  {
    String key = valueOf(properties, "label");
    String id = valueOf(properties, "id");
    boolean deleted = false;
    for (Annotation a : find(null, 0)) {
      if (id != null && id.equals(a.getId()) || key != null && key.equals(a.getLabel())
          || id == null && key == null && properties != null && properties.equals(a.getLabel())) {
        annotations.removeAnnotation(a.getId(), true);
        pendingIds.add(String.valueOf(a.getPageNumber()));
        deleted = true;
      }
    }
    if (deleted) {
      annotationsModified = true;
      view.repaint();
    }
    return deleted;
  }

  /**
   * The value of name in a properties text ("name=value" pairs, one a line or split by the
   * delimiter setting), or null.
   */
  private String valueOf(String properties, String name)
  {
    if (properties == null) {
      return null;
    }
    String delimiter = config.getStringOption(ViewerSettings.delimiter);
    String text = delimiter == null || delimiter.isEmpty() ? properties : properties.replace(delimiter, "\n");
    for (String pair : text.split("\\r?\\n")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(name)) {
        return pair.substring(eq + 1).trim();
      }
    }
    return null;
  }

  /** Deletes the annotations on page page (0 for all) that match the phrase. */
  public boolean deleteAllAnnotations(String phrase, int page)
  {
    List<Annotation> found = find(phrase, page);
    for (Annotation a : found) {
      annotations.removeAnnotation(a.getId(), true);
    }
    if (!found.isEmpty()) {
      annotationsModified = true;
      view.repaint();
    }
    return !found.isEmpty();
  }

  /** Draws the changed annotations and marks them changed. */
  public void commitAnnotationChanges()
  {
    annotationsModified = true;
    view.repaint();
  }

  /** Draws the page again, with its annotations. */
  public void signalRender()
  {
    view.invalidateCache();
    view.repaint();
  }

  /** The type of annotation the user places next, or null. */
  private String annotationMode = null;

  /** Starts placing an annotation of a type, with the defaults (the properties are null from the applet). */
  public void startAnnotation(String type, String properties)
  {
    annotationMode = type;
    view.setAnnotationModel(null);
    view.setAnnotationEditing(true);
  }

  /**
   * Starts placing an annotation of a type with properties (given as text, names and values): the
   * view's annotation model, which the annotation placed next is made with.
   */
  public void startAnnotationWithProperties(String type, String properties, String names, String values,
      String propertySet)
  {
    startAnnotation(type, properties);
    app.annotate.AnnotationProperties model = StampMenu.parseStampProperties(getParentId(), null, null, properties, names,
        values, propertySet);
    // the stamp parser keeps COLOR in iconColor, FILLCOLOR in color and LINEWIDTH in zOrder; the model has them as named
    Color fill = model.color;
    model.color = model.iconColor;
    model.fillColor = fill;
    model.borderWidth = model.zOrder;
    view.setAnnotationModel(model);
  }

  /** Ends placing an annotation. */
  public void finishAnnotation()
  {
    annotationMode = null;
    view.setAnnotationEditing(false);
  }

  /** The type of annotation being placed, or null. */
  public String getAnnotationMode()
  {
    return annotationMode;
  }

  /** The stamps the user can place. */
  public StampMenu getStampMenu()
  {
    return stampMenu;
  }

  /** The stamp menu (annstamp, annstampmenu): one entry a stamp of getStampMenu. */
  private ButtonMenu stampChoices = null;

  /**
   * Shows the stamp menu (the default stamps when none were added) at the mouse position, else at
   * the top left corner.
   */
  public void showStampMenu()
  {
    stampMenu.buildMenu(config);
    if (stampChoices == null) {
      stampChoices = new ButtonMenu("annstampmenu", instanceName, this, stampMenu, 0);
      add(stampChoices);
    }
    stampChoices.initialize();
    showAtMouse(stampChoices);
  }

  /** Shows the menu at the mouse position (command 40), else at the top left corner, when the document is on screen. */
  private void showAtMouse(ButtonMenu menu)
  {
    if (isShowing()) {
      Point p = mousePosition != null ? mousePosition : new Point();
      menu.show(this, p.x, p.y);
    }
  }

  public ButtonMenu getStampChoices()
  {
    return stampChoices;
  }

  /**
   * Adds a stamp of a type and id to the stamps; properties (split by the three delimiters)
   * give its look.
   */
  public boolean addAnnotationStamp(String type, String id, String properties, String delim, String delim2,
      String delim3)
  {
    return insertAnnotationStamp(id, stampMenu.getStamps().size(), properties, delim, delim2, delim3);
  }

  /** Inserts a stamp at index (from 0); text gives its properties, split by the three delimiters. */
  public boolean insertAnnotationStamp(String id, int index, String text, String delim, String delim2, String delim3)
  {
    app.annotate.AnnotationProperties properties = text == null ? null
        : StampMenu.parseStampProperties(getParentId(), id, null, text, delim, delim2, delim3);
    return stampMenu.insertStamp(id, index, properties);
  }

  /** Sets the text of stamp index (the applet passes the index as flags). */
  public boolean setAnnotationStampText(String text, int index)
  {
    return stampMenu.setStampText(text, index);
  }

  public void clearAnnotationStamps()
  {
    stampMenu.clearStamps();
  }

  public boolean removeAnnotationStamp(int index)
  {
    return stampMenu.removeStamp(index);
  }

  /**
   * Burns the annotations into the document through the burn URL (as the server environment
   * looked it up, else annotationBurnURL): all pages, or the page on show. A server offering
   * standalone redaction converts the document by its polling worker before the burn.
   */
  public boolean burnAnnotations(boolean allPages)
  {
    String url = config.getStringOption(ViewerSettings.burnLookupList);
    if (url == null || url.isEmpty()) {
      url = config.getStringOption(ViewerSettings.annotationBurnURL);
    }
    if (url == null || url.isEmpty()) {
      annotationError = "No annotation burn URL";
      return false;
    }
    try {
      AnnotationList list = allPages ? annotations : annotations.getPageAnnotations(currentPage, getParentId());
      boolean[] changed = { true };
      boolean[] multi = { isMultipleFilesMode() };
      // a burn sends every annotation of its pages, not the updates of the pages changed (getPendingIds): those stay for the save
      List<String> pending = new ArrayList<>(pendingIds);
      pendingIds.clear();
      // nothing to burn: no data, and the burner tells so (message 1062) and sends nothing
      final byte[] data = list.size() == 0 ? null : viewer.buildAnnotationBytes(list, this, this, false, changed,
          "UTF-8", true, false, multi, false, null);
      pendingIds.addAll(pending);
      app.annotate.BurnSpecExport spec = new app.annotate.BurnSpecExport(this, list, data, documentName,
          isMultipleFilesMode() ? files : null, viewer.getFormatName(), "UTF-8", new ji.parser.xml.XmlExtras(),
          isBurningToPDF(), documentName, null);
      Runnable task = data != null && serverEnvironment != null && serverEnvironment.isStandaloneRedaction()
          ? new StandaloneConversionTask(this, new URL(url), spec, isMultipleFilesMode() ? 1 : null, false)
          : new AnnotationBurner(this, new URL(url), () -> data == null ? null : spec.openStream(), logId);
      Thread burner = new Thread(task, "annotationburn");
      burner.setDaemon(true);
      burner.start();
      return true;
    } catch (Exception e) {
      annotationError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    }
  }

  /**
   * The annotations of a burn request resolved for the standalone conversion: the list as it is
   * for depth 1 and more, null for depth 0 (nothing to resolve: the task is skipped).
   */
  public Object resolveAnnotations(app.annotate.BurnSpecExport list, int depth)
  {
    return depth <= 0 ? null : list;
  }

  /** Whether annotations are on the document (command 122). */
  public boolean checkAnnotationsPresent()
  {
    return annotations.size() > 0;
  }

  // =====================================================================================
  // events to the host page (through the applet), status and messages

  private int status = 0;
  private boolean reportErrors = false;
  private boolean reportErrorsOverride = false;
  private boolean zoomEventsEnabled = false;
  private ui.awt.AnnotationGroup eventList = null;
  private Object pendingTarget = null;
  private boolean scriptLinkEnabled = true;
  /** The last link event received from a linked viewer: its code and values. */
  private int lastLinkCode = 0;
  private Object[] lastLinkValues = null;

  /**
   * Tells the host page of a viewer event through the applet: id is the event's number, message
   * its text, page its page (the number of pages is not sent); the two values are its x and y.
   * Without an applet nothing is sent.
   */
  public String fireEvent(Object source, int id, String message, int page, int pages, int value1, int value2)
  {
    return fireEventWithMessage(source, id, message, page, pages, value1, value2, null, null);
  }

  /**
   * As fireEvent, with a second text (a status or error message) and a payload the host is
   * handed with the event. Returns the host's answer (empty for none).
   */
  public String fireEventWithMessage(Object source, int id, String message, int page, int pages, int value1,
      int value2, String detail, Object payload)
  {
    ViewONE_AppletImpl host = applet;
    if (host == null || closing && id != 17) {
      return "";
    }
    try {
      ji.v1event.EventMessage event = new ji.v1event.EventMessage(id, message, documentKey, detail, page, value1,
          value2, payload);
      // the host's event handler is called with (type, the event's script text): the message
      event.setScript(message);
      String answer = host.javaScriptUpdate(event);
      return answer == null ? "" : answer;
    } catch (Exception e) {
      if (reportErrors || reportErrorsOverride) {
        jiLogManager.handleException(logId, e);
      }
      return "";
    }
  }

  /** A status event of the annotation editor (annotation saves) for the host: as fireEvent. */
  public String notifyStatus(Object source, int id, String message, int page, int pages, int value1, int value2)
  {
    return fireEvent(source, id, message, page, pages, value1, value2);
  }

  /** An event of the burn task for the host: as fireEvent. */
  public String reportEvent(Object source, int id, String message, int page, int pages, int value1, int value2)
  {
    return fireEvent(source, id, message, page, pages, value1, value2);
  }

  /** An event of a server job for the host, with its message: as fireEventWithMessage. */
  public String fireCommand(Object source, int id, String message, int page, int pages, int value1, int value2,
      String detail, Object payload)
  {
    return fireEventWithMessage(source, id, message, page, pages, value1, value2, detail, payload);
  }

  /** The last view event the document's views fired, or null. */
  private ji.v1event.ViewEvent lastViewEvent = null;

  /**
   * A view event of the document's views (print start 12/13 and end 11, ...): kept as the last
   * one and dispatched to the document's own AWT event handling.
   */
  public void fireEvent(ji.v1event.ViewEvent event)
  {
    lastViewEvent = event;
    dispatchEvent(event);
  }

  public ji.v1event.ViewEvent getLastViewEvent()
  {
    return lastViewEvent;
  }

  /** Runs a script of the host page (the applet's event 11 runs event.getScript()). */
  private String runHostScript(String script)
  {
    ViewONE_AppletImpl host = applet;
    if (host == null || script == null) {
      return "";
    }
    ji.v1event.EventMessage event = new ji.v1event.EventMessage(11, script, documentKey, null, currentPage, 0, 0,
        null);
    event.setScript(script);
    String answer = host.javaScriptUpdate(event);
    return answer == null ? "" : answer;
  }

  /** Tells the host a tool tip was hidden (event 75): key is the document key. */
  public String notifyTooltipHide(Object source, int id, String message, String key, int pages, int x, int y)
  {
    return fireEventWithMessage(source, id, message, currentPage, pages, x, y, key, null);
  }

  /**
   * Tells the host a tool tip is shown (event 74) with the tip's name-value pairs; the host's
   * answer (the tip's text) goes to the text listener.
   */
  public String notifyTooltipShow(Object source, int id, String message, String key, int pages, int x, int y,
      java.util.ArrayList<app.util.NameValuePair> values, app.annotate.TextOutputListener listener)
  {
    String answer = fireEventWithMessage(source, id, message, currentPage, pages, x, y, key, values);
    if (listener != null && answer != null && !answer.isEmpty()) {
      listener.handleEvent(answer);
    }
    return answer;
  }

  /** A mouse click on the page (command 168): its action event goes to the document's action handling. */
  public void fireImageMouseClickedEvent(String place, int button, Object unused, ActionEvent event)
  {
    actionPerformed(event != null ? event
        : new ActionEvent(this, ActionEvent.ACTION_PERFORMED, place == null ? "" : place));
  }

  /**
   * A click (clicks 2: a double click) on the page that hits no annotation, at x, y of the page's
   * pixels: event 7 (8) to the host, its target the page ("image"), with the document, rotation and zoom.
   */
  public void fireClickEvent(int clicks, Point at)
  {
    ViewONE_AppletImpl host = applet;
    if (host != null && !closing && (clicks == 1 || clicks == 2)) {
      String text = "image: " + at.x + ", " + at.y;
      ji.v1event.EventMessage event = new ji.v1event.EventMessage(6 + clicks, text, documentKey, null, currentPage,
          at.x, at.y, null);
      event.setScript(text);
      event.setTarget("image", documentName, getRotation(), (int) Math.round(getZoom()));
      host.javaScriptUpdate(event);
    }
  }

  /** Shows the status message a command carries (command 145) in the status bar. */
  public void showStatusMessage(Command command)
  {
    statusChanged(new StatusEvent(this, 9, command.parameter));
  }

  /** Sends the hyperlink script a command carries (command 148) to the host, which runs it (event 11). */
  public void sendHyperlinkMessage(Command command)
  {
    runHostScript(command.parameter);
  }

  /** Whether errors are reported to the host. */
  public void setReportErrors(boolean report)
  {
    this.reportErrors = report;
  }

  /** Reports errors to the host even when the host did not ask for them. */
  public void setReportErrorsOverride(boolean override)
  {
    this.reportErrorsOverride = override;
  }

  /** Whether zoom changes are told to the host. */
  public void setZoomEventsEnabled(boolean enabled)
  {
    this.zoomEventsEnabled = enabled;
  }

  /** Tells the host the zoom changed (event 68, "zoom: " and the zoom in percent) when it asked for zoom events. */
  private void zoomChanged()
  {
    if (zoomEventsEnabled && source != null) {
      fireEvent(this, 68, "zoom: " + Math.round(getZoom()), currentPage, numPages, 0, 0);
    }
  }

  /** The list of the events the host wants passed on to other viewers. */
  public void setEventList(ui.awt.AnnotationGroup list)
  {
    this.eventList = list;
  }

  /** The target the next document-list action goes to (null for the list itself). */
  public void setPendingTarget(Object target)
  {
    this.pendingTarget = target;
  }

  /**
   * Runs a toolbar or menu action by its name (the toolbar's labels): the document-list actions
   * go to the applet as events 16-19, the others are done here.
   */
  public boolean handleAction(String action, int modifiers, Point where, ActionEvent event)
  {
    if (action == null || !actionsEnabled) {
      return false;
    }
    switch (action) {
      case "nextd":
        fireEvent(this, 16, action, currentPage, numPages, 0, 0);
        return true;
      case "prevd":
        fireEvent(this, 17, action, currentPage, numPages, 0, 0);
        return true;
      case "firstd":
        fireEvent(this, 18, action, currentPage, numPages, 0, 0);
        return true;
      case "lastd":
        fireEvent(this, 19, action, currentPage, numPages, 0, 0);
        return true;
      case "zoomin":
        zoomIn();
        return true;
      case "zoomout":
        zoomOut();
        return true;
      case "zoom100":
        zoom100();
        return true;
      case "ftow":
        setZoomMode(1);
        return true;
      case "ftoh":
        setZoomMode(0);
        return true;
      case "best":
        setZoomMode(2);
        return true;
      case "rotr":
        view.rotateRight();
        return true;
      case "rotl":
        view.rotateLeft();
        return true;
      case "rotv":
        rotate180();
        return true;
      case "fliph":
        view.flipPage();
        return true;
      case "flipv":
        flipVertical(null);
        return true;
      case "invert":
        setInverted(!isInverted());
        return true;
      case "adjust":
        toggleAdjustTool(null);
        return true;
      case "help":
      case "helpurl":
        return showHelp();
      case "about":
      case "info":
        showAbout();
        return true;
      case "tracedialog":
      case "processedparameters":
        showTraceDialog();
        return true;
      case "magnify":
        showMagnifier(!magnifier);
        return true;
      case "zoomarea":
        toggleAreaZoom();
        return true;
      case "pagegoto":
        // asks for the page (numbered from 1); an empty or bad answer, or a cancel, leaves the page
        gotoPage(new app.graphic.DialogBox(instanceName).promptString(null, "1 - " + numPages, "", this, false, false,
            instanceName, 6, (char) 0, true, false, false, null, false, 0, 0, null, null));
        return true;
      case "scrollnorth":
      case "scrollsouth":
        // the arrow keys scroll by 20 pixels: DOWN (scrollnorth) to what lies below, RIGHT (scrollwest) to the right
        setYScroll(getYScroll() + (action.equals("scrollnorth") ? 20 : -20));
        return true;
      case "scrollwest":
      case "scrolleast":
        setXScroll(getXScroll() + (action.equals("scrollwest") ? 20 : -20));
        return true;
      case "zoominmag":
      case "zoomoutmag":
      case "magincreasewidth":
      case "magdecreasewidth":
      case "magincreaseheight":
      case "magdecreaseheight":
        changeMagnifier(action);
        return true;
      case "enhance":
        setEnhance(!enhance);
        return true;
      case "thumbs":
        setViewMode(getViewMode() == 0 ? 1 : 0);
        return true;
      case "twopage":
        setViewMode(6);
        return true;
      case "thumbsleft":
        setViewMode(1);
        return true;
      case "thumbstop":
        setViewMode(2);
        return true;
      case "thumbsright":
        setViewMode(3);
        return true;
      case "thumbsbottom":
        setViewMode(4);
        return true;
      case "page":
        setViewMode(0);
        return true;
      case "close":
        closeDocument(false, true);
        return true;
      case "print":
      case "printdocument":
        printDocument();
        return true;
      case "printpage":
        printPage();
        return true;
      case "printrange":
        printRange();
        return true;
      case "printselected":
        printSelected();
        return true;
      case "pagenext":
        stepPage(1);
        return true;
      case "pageprev":
        stepPage(-1);
        return true;
      case "pagefirst":
        goFirst();
        return true;
      case "pagelast":
        goLast();
        return true;
      case "clipcopy":
        copyPageToClipboard();
        return true;
      case "save":
      case "savedocument":
        saveWithDialog();
        return true;
      case "clearselect":
        clearSelections();
        return true;
      case "find":
        showSearchBar();
        return true;
      case "undo":
        view.undo();
        return true;
      case "annsave":
        saveAnnotations();
        return true;
      case "annselect":
        finishAnnotation();
        return true;
      case "annrestore":
        reloadAnnotations();
        return true;
      case "anndelete":
        view.deleteSelected();
        return true;
      case "annhyperlink":
        view.editHyperlink();
        return true;
      case "annburn":
        burnAnnotations(true);
        return true;
      // open asks for a file (the save button's chooser), openurl for a URL; a cancel opens nothing
      case "open":
      case "openfile":
      case "openurl":
        app.graphic.DialogBox box = new app.graphic.DialogBox(instanceName);
        String name = action.equals("openurl")
            ? box.promptString("", "URL", "", this, false, false, null, 40, (char) 0, false, false, false, null,
                false, 0, 2, null, null)
            : box.selectFile(1, null, null, null, this, instanceName);
        if (name != null && !name.trim().isEmpty()) {
          open(name.trim());
        }
        return true;
      case "newwin":
        setNewWindowVisible(!isNewWindowVisible(), null, -1, false);
        return true;
      case "link":
        setScriptLinkEnabled(!isScriptLinkEnabled());
        return true;
      case "escape":
        // ends the mode in force: area zoom, a copy, placing an annotation, the magnifier
        setAreaZoom(false);
        copyMode = 0;
        finishAnnotation();
        showMagnifier(false);
        return true;
      case "pageselect":
        return selectPage(String.valueOf(currentPage));
      case "zoomindoc":
        zoomIn();
        return true;
      case "zoomoutdoc":
        zoomOut();
        return true;
      case "savemode":
      case "burnmode":
        setBurnMode(action.equals("burnmode") && !isBurnMode());
        view.repaint();
        return true;
      default:
        // a stamp chosen from the stamp menu; an annotation tool by its command (annrectangle...)
        ToolbarItem stamp = action.startsWith("annstampmenu") && stampChoices != null ? stampChoices.findItem(action)
            : null;
        if (stamp != null) {
          finishAnnotation();
          return view.applyTextStyle(9, stamp.color, stamp.fillColor, stamp.customText, stamp.fontType, stamp.fontSize,
              stamp.fontRotation, stamp.pwMod, stamp.pwSec, stamp.pwText, stamp.annDefaults);
        }
        String type = action.startsWith("ann")
            ? app.util.AnnotationNameMapper.toAnnotationType(action, getParentId(), false) : null;
        if ("STAMP".equals(type)) {
          showStampMenu();
        } else if (type != null) {
          startAnnotation(type, null);
        }
        return type != null;
    }
  }

  /** Below the page: the search bar on top of the adjust tool; null until one of them is made. */
  private java.awt.Panel below = null;

  /** Adds the search bar (where NORTH) or the adjust tool (SOUTH) below the page. */
  private void addBelow(Component part, String where)
  {
    if (below == null) {
      below = new java.awt.Panel(new java.awt.BorderLayout());
      add(below, java.awt.BorderLayout.SOUTH);
    }
    below.add(part, where);
  }

  /** The search bar (the find action), below the page once made; null until then. */
  private FramedPanel searchBar = null;

  /** Shows the search bar with its field taking the focus (or hides it when it shows): the text typed in its field is searched for (find). */
  private void showSearchBar()
  {
    if (searchBar == null) {
      searchBar = new FramedPanel(instanceName, this);
      searchBar.setPreferredSize(new java.awt.Dimension(0, searchBar.getContentHeight()));
      addBelow(searchBar, java.awt.BorderLayout.NORTH);
    } else {
      searchBar.setVisible(!searchBar.isVisible());
    }
    validate();
    if (searchBar.isVisible()) {
      searchBar.requestFocus();
    }
  }

  /** The hot keys: a key's name ("S-C-P" style, see KeyBindings) to the action it runs. */
  private final java.util.Hashtable<String, String> keyBindings = new KeyBindings().getKeyBindings();

  /**
   * Runs the action bound to the key pressed (handleAction), unless the hot keys or the key group
   * of the action are switched off; the event is consumed when an action ran.
   */
  @Override
  public void keyPressed(KeyEvent e)
  {
    // first the selected annotation's keys: typing into the text or note being edited, else Delete
    // or Backspace deleting it
    Annotation selected = view.getSelectedAnnotation();
    if (selected != null && view.isAnnotationEditing() && (selected.getType() == 7 || selected.getType() == 8)) {
      viewer.handleKeyEvent(this, selected, e, null, null);
      commitAnnotationChanges();
      e.consume();
      return;
    }
    if (selected != null && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
      view.deleteSelected();
      e.consume();
      return;
    }
    String key = keyName(e.getKeyCode());
    if (key == null || !isAllKeys()) {
      return;
    }
    String action = keyBindings.get((e.isShiftDown() ? "S-" : "") + (e.isControlDown() ? "C-" : "") + key);
    if (action != null && isGroupOn(action, "Keys")) {
      // the character the key types next is the action's: no dialog it opens takes it
      java.awt.KeyboardFocusManager focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
      java.awt.KeyEventDispatcher typed = new java.awt.KeyEventDispatcher()
      {
        @Override
        public boolean dispatchKeyEvent(KeyEvent k)
        {
          if (k.getID() != KeyEvent.KEY_RELEASED) {
            focus.removeKeyEventDispatcher(this);
          }
          return k.getID() == KeyEvent.KEY_TYPED && k.getKeyChar() == e.getKeyChar();
        }
      };
      if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
        focus.addKeyEventDispatcher(typed);
      }
      if (handleAction(action, e.getModifiers(), null, null)) {
        e.consume();
      } else {
        focus.removeKeyEventDispatcher(typed);
      }
    }
  }

  /**
   * Whether the group an action belongs to is on for a kind of control: "Keys" the hot keys
   * (setViewKeys, setPageKeys...), "Menus" the menu entries (setViewMenus, setPageMenus...).
   */
  private boolean isGroupOn(String action, String kind)
  {
    if (action.equals("page") || action.equals("twopage") || action.startsWith("thumbs")) {
      // viewButtonsDetail (setPageModes) names the view buttons shown: page, thumbs, twopage, left, bottom, right, top
      int mode = java.util.Arrays.asList("page", "thumbs", "twopage", "thumbsleft", "thumbsbottom", "thumbsright",
          "thumbstop").indexOf(action);
      return isBarOn("view", kind) && (pageModes == null || !kind.equals("Buttons") || mode >= 0 && pageModes[mode]);
    } else if (action.equals("newwin")) {
      return isControlOn("newWindow" + kind, true);
    } else if (action.matches("(first|prev|next|last)d")) {
      return hasDocButtons() && isControlOn("doc" + kind, true);
    } else if (action.startsWith("page")) {
      return isControlOn("page" + kind, true);
    } else if (action.startsWith("print")) {
      return isControlOn("print" + kind, true);
    } else if (action.equals("invert")) {
      return isControlOn("invert" + kind, true);
    } else if (action.startsWith("open") || action.equals("close") || action.equals("save")
        || action.equals("savedocument")) {
      return isControlOn("file" + kind, true) && (!kind.equals("Buttons") || isControlOn(action + "Button", true));
    } else if (action.equals("clipcopy") || action.equals("clearselect") || action.equals("find")) {
      return isControlOn("select" + kind, true);
    } else if (action.startsWith("zoom") || action.startsWith("rot") || action.startsWith("flip")
        || action.startsWith("ft") || action.equals("best") || action.startsWith("mag")) {
      return isBarOn("image", kind) && (!action.equals("zoom100") || isControlOn("zoom100" + kind, true));
    }
    return true;
  }

  /** Whether the image or view group is on for a kind of control; its buttons not while its toolbar is collapsed. */
  private boolean isBarOn(String bar, String kind)
  {
    return isControlOn(bar + kind, true) && !(kind.equals("Buttons") && isControlOn(bar + "ToolbarCollapsed", false));
  }

  /** Whether a bar item is offered as a control of a kind: visible (a flip item with flipOptions too), its group on. */
  private boolean isOffered(ToolbarItem item, String kind)
  {
    return (item.isVisible() || item.itemId.startsWith("flip") && isFlipOptions()) && isGroupOn(item.itemId, kind);
  }

  /** The name KeyBindings gives a key code (letters, digits, F1-F12, arrows and the named keys), or null. */
  private static String keyName(int code)
  {
    if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z || code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
      return String.valueOf((char) code);
    }
    if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
      return "F" + (code - KeyEvent.VK_F1 + 1);
    }
    switch (code) {
      case KeyEvent.VK_UP: return "UP";
      case KeyEvent.VK_DOWN: return "DOWN";
      case KeyEvent.VK_LEFT: return "LEFT";
      case KeyEvent.VK_RIGHT: return "RIGHT";
      case KeyEvent.VK_PAGE_UP: return "PAGEUP";
      case KeyEvent.VK_PAGE_DOWN: return "PAGEDOWN";
      case KeyEvent.VK_HOME: return "HOME";
      case KeyEvent.VK_END: return "END";
      case KeyEvent.VK_MULTIPLY: return "MUL";
      case KeyEvent.VK_DIVIDE: return "DIV";
      case KeyEvent.VK_ADD: return "ADD";
      case KeyEvent.VK_SUBTRACT: return "SUB";
      case KeyEvent.VK_EQUALS: return "EQUALS";
      case KeyEvent.VK_MINUS: return "DASH";
      case KeyEvent.VK_ESCAPE: return "ESCAPE";
      default: return null;
    }
  }

  /** Whether events from linked viewers (type 49) are acted on. */
  public boolean isScriptLinkEnabled()
  {
    return scriptLinkEnabled;
  }

  public void setScriptLinkEnabled(boolean enabled)
  {
    this.scriptLinkEnabled = enabled;
  }

  /**
   * A link event from a linked viewer (the applet's link dispatch, codes 1-36): the code and its
   * values are kept for the document to read back (what each code does is not known here).
   */
  private void onLinkEvent(int code, Object... values)
  {
    lastLinkCode = code;
    lastLinkValues = values;
  }

  /** The code of the last link event received, 0 for none. */
  public int getLastLinkCode()
  {
    return lastLinkCode;
  }

  /** The values of the last link event received, or null. */
  public Object[] getLastLinkValues()
  {
    return lastLinkValues;
  }

  public void onLinkCode1(String value, String value2)
  {
    onLinkEvent(1, value, value2);
  }

  public void onLinkCode2(Object payload)
  {
    onLinkEvent(2, payload);
  }

  public void onLinkCode3(String value, String detail)
  {
    onLinkEvent(3, value, detail);
  }

  public void onLinkCode4(String value)
  {
    onLinkEvent(4, value);
  }

  public void onLinkCode5(String value)
  {
    onLinkEvent(5, value);
  }

  public void onLinkCode6(String value)
  {
    onLinkEvent(6, value);
  }

  public void onLinkCode7(String detail)
  {
    onLinkEvent(7, detail);
  }

  public void onLinkCode8()
  {
    onLinkEvent(8);
  }

  public void onLinkCode9(String value)
  {
    onLinkEvent(9, value);
  }

  public void onLinkCode10()
  {
    onLinkEvent(10);
  }

  public void onLinkCode11()
  {
    onLinkEvent(11);
  }

  public void onLinkCode12()
  {
    onLinkEvent(12);
  }

  public void onLinkCode13()
  {
    onLinkEvent(13);
  }

  public void onLinkCode14()
  {
    onLinkEvent(14);
  }

  public void onLinkCode15(String value, String value2, String value3, String value4)
  {
    onLinkEvent(15, value, value2, value3, value4);
  }

  public void onLinkCode16(String value)
  {
    onLinkEvent(16, value);
  }

  public void onLinkCode17(String detail, String detailExtra)
  {
    onLinkEvent(17, detail, detailExtra);
  }

  public void onLinkCode18(String value, String value2)
  {
    onLinkEvent(18, value, value2);
  }

  /** Link codes 19-26 share one handler, told the code. */
  public void onLinkCodeRange(int code, String value, Object payload)
  {
    onLinkEvent(code, value, payload);
  }

  public void onLinkCode27(String value)
  {
    onLinkEvent(27, value);
  }

  public void onLinkCode28()
  {
    onLinkEvent(28);
  }

  public void onLinkCode29()
  {
    onLinkEvent(29);
  }

  public void onLinkCode30()
  {
    onLinkEvent(30);
  }

  public void onLinkCode31(String detail)
  {
    onLinkEvent(31, detail);
  }

  public void onLinkCode32(String value)
  {
    onLinkEvent(32, value);
  }

  public void onLinkCode33(String value, String qualifier)
  {
    onLinkEvent(33, value, qualifier);
  }

  public void onLinkCode34(String value)
  {
    onLinkEvent(34, value);
  }

  public void onLinkCode35(String value)
  {
    onLinkEvent(35, value);
  }

  public void onLinkCode36(String detail)
  {
    onLinkEvent(36, detail);
  }

  /** The document's status (4 while a search runs). */
  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  /** The text of message id in the viewer's language. */
  public String getResourceString(int id)
  {
    return ji.res.Messages.getText(id, instanceName);
  }

  /** The text of message id (as getResourceString). */
  public String getMessage(int id)
  {
    return getResourceString(id);
  }

  /** The text of message id (as getResourceString). */
  public String getResourceText(int id)
  {
    return getResourceString(id);
  }

  /** The product version the viewer reports: the licence information's, else the version resource's (jiv2). */
  public String getVersion()
  {
    String version = productInfo == null ? null : productInfo.getVersion();
    return version != null ? version : valritor.util.VersionUtil.getFullVersion(ji.res.jiv2.class);
  }

  /** The company the viewer reports (the licence information's, else the branded one); with full the whole name. */
  public String getCompany(boolean full)
  {
    String company = productInfo == null ? null : productInfo.getCompany();
    return company != null ? company : valritor.util.ProductInfo.companyNameOrDefault(null, true);
  }

  /** Opens the helpURL page in the helpTarget window through the applet context; false without a helpURL. */
  public boolean showHelp()
  {
    if (documentBase == null) {
      return false;
    }
    app.util.ThreadUtil.showDocument(documentBase, documentBaseFlag, this, this, instanceName, "help");
    return true;
  }

  /** Shows the About box (modal) over the viewer's window. */
  public void showAbout()
  {
    app.graphic.AboutBox.create(instanceName, ui.awt.ComponentUtils.getContainingFrame(this), this).show();
  }

  /** Shows the trace dialog: the traces switched on, the viewer's parameters, its version. */
  public void showTraceDialog()
  {
    new app.graphic.TraceDialog(instanceName, valritor.util.ProductInfo.applyBranding("<productname>"), "Trace",
        jiLogManager.getTraceValues(),
        ji.res.ResourceStrings.getBodyText(instanceName, false), true).setVisible(true);
  }

  // =====================================================================================
  // search and text

  /** The matches of the running or last search: page (from 1) to its rectangles. */
  private final Map<Integer, List<Rectangle2D>> findResults = new java.util.TreeMap<>();
  private volatile SearchTerm2 findTerm = null;
  private Thread findThread = null;
  private volatile boolean findCancelled = false;
  private boolean findResultsShown = false;
  private int findPage = 0;
  private int findIndex = -1;
  private boolean movedWithinPage = false;
  private String selectedText = null;

  /**
   * Starts a search for text (in the background): each page is searched through its filter, or
   * by the server when a server search is set up; the matches are kept by page. multiple says
   * the text holds several terms.
   */
  public void find(String text, boolean caseSensitive, boolean wholeWord, boolean multiple)
  {
    cancelFind();
    synchronized (findResults) {
      findResults.clear();
    }
    findIndex = -1;
    findPage = 0;
    final SearchTerm2 term = new SearchTerm2(text, 0);
    term.setCaseSensitive(caseSensitive);
    term.setWholeWord(wholeWord);
    term.setMultiple(multiple);
    findTerm = term;
    findCancelled = false;
    synchronized (searchState) {
      searchState.complete = false;
      searchState.message = null;
    }
    final int pagesToSearch = isMultipleFilesMode() ? numPages : 1;
    findThread = new Thread(() -> {
      for (int p = 1; p <= pagesToSearch && !findCancelled && findTerm == term; p++) {
        new PageSearchTask(term, this, this, isMultipleFilesMode() ? p : -1).run();
      }
      synchronized (searchState) {
        if (findTerm == term) {
          searchState.complete = true;
        }
      }
    }, "find");
    findThread.setDaemon(true);
    findThread.start();
  }

  /** Stops the running search. */
  public void cancelFind()
  {
    findCancelled = true;
    Thread t = findThread;
    if (t != null) {
      t.interrupt();
    }
    findThread = null;
  }

  /** Shows (or hides) the matches of the last search on the page. */
  public void showFindResults(boolean show, String parentId)
  {
    findResultsShown = show;
    if (!show) {
      synchronized (findResults) {
        findResults.clear();
      }
      findIndex = -1;
    }
    view.repaint();
  }

  /**
   * Moves to the next (or, backward, the previous) match: with withinPage only on the page on
   * show, else to the next page with matches when the move within the page found none.
   */
  public boolean moveToFindResult(boolean backward, boolean withinPage)
  {
    synchronized (findResults) {
      if (withinPage) {
        List<Rectangle2D> here = findResults.get(currentPage);
        int next = findIndex + (backward ? -1 : 1);
        movedWithinPage = here != null && next >= 0 && next < here.size();
        if (movedWithinPage) {
          findIndex = next;
          view.setSelectionArea(here.get(next).getBounds(), false, 0);
          view.repaint();
        }
        return movedWithinPage;
      }
      if (movedWithinPage) {
        movedWithinPage = false;
        return false;
      }
      Integer page = backward ? ((java.util.TreeMap<Integer, List<Rectangle2D>>) findResults).lowerKey(currentPage)
          : ((java.util.TreeMap<Integer, List<Rectangle2D>>) findResults).higherKey(currentPage);
      if (page == null) {
        return false;
      }
      List<Rectangle2D> there = findResults.get(page);
      findIndex = backward ? there.size() - 1 : 0;
      setPageNumber(page);
      if (!there.isEmpty()) {
        view.setSelectionArea(there.get(findIndex).getBounds(), false, 0);
      }
      return true;
    }
  }

  /** Searches for the text a command gives (command 128) and moves to the first match. */
  public void searchNext(boolean backward, String text, boolean caseSensitive)
  {
    if (text != null && (findTerm == null || !text.equals(findTerm.getLabel()))) {
      find(text, caseSensitive, false, false);
    } else if (!moveToFindResult(backward, true)) {
      moveToFindResult(backward, false);
    }
  }

  /**
   * Marks text on all pages (command 132): a search whose results go to listener as well; the
   * texts are the term and the search options.
   */
  public void markTextOnAllPages(SearchListener listener, String text, String option, String option2, String searchOption,
      String searchOption2)
  {
    final SearchTerm2 term = new SearchTerm2(text, 0);
    term.setCaseSensitive("true".equalsIgnoreCase(searchOption));
    term.setWholeWord("true".equalsIgnoreCase(searchOption2));
    final SearchListener target = listener == null ? this : listener;
    final int pagesToSearch = isMultipleFilesMode() ? numPages : 1;
    Thread t = new Thread(() -> {
      for (int p = 1; p <= pagesToSearch; p++) {
        new PageSearchTask(term, this, target, isMultipleFilesMode() ? p : -1).run();
      }
    }, "markText");
    t.setDaemon(true);
    t.start();
  }

  /** Marks the words on a page (command 141): a search of the words, one term each. */
  public void markWordsOnPage(String[] words, SearchTerm2 term, String page)
  {
    if (words == null) {
      return;
    }
    StringBuilder text = new StringBuilder();
    for (String w : words) {
      if (text.length() > 0) {
        text.append(' ');
      }
      text.append(w);
    }
    find(text.toString(), false, true, true);
  }

  /** Marks the texts of a list on the page (command 142): the list's entries searched for together. */
  public void markListTextOnPage(Object list)
  {
    if (list instanceof String[]) {
      markWordsOnPage((String[]) list, null, null);
    } else if (list instanceof java.util.Collection) {
      markWordsOnPage(((java.util.Collection<?>) list).stream().map(String::valueOf).toArray(String[]::new), null, null);
    }
  }

  /** The view of the document the search and print code read pages from. */
  public DocumentView getDocumentView()
  {
    return documentView;
  }

  /** A search starts: its state is reset and the term shown in the status bar. */
  public void notifySearchStart(Object unused, SearchTerm2 term)
  {
    onStart(term);
    statusChanged(new StatusEvent(this, 1, term == null ? "" : term.getLabel()));
  }

  /** The progress of a search, in percent, for the status bar. */
  public void reportPosition(int percent, SearchTerm2 term)
  {
    lastProgress = percent;
    statusChanged(new StatusEvent(this, 4, percent));
  }

  /** Whether searches are made by the server (a server is set and local search is not forced). */
  public boolean isServerSearch()
  {
    return isServerSearchEnabled();
  }

  /** Whether a server can search the document: a server URL is set and local search is not forced. */
  public boolean isServerSearchEnabled()
  {
    String server = config.getStringOption(ViewerSettings.viewOneServer);
    return server != null && !server.isEmpty() && !config.isSet(ViewerSettings.forceLocalSearch);
  }

  /** The URL the server search of term is asked at; encode makes the term safe for the wire. */
  public URL getServerSearchUrl(SearchTerm2 term, boolean encode)
  {
    String server = config.getStringOption(ViewerSettings.viewOneServer);
    if (server == null || server.isEmpty() || term == null) {
      return null;
    }
    try {
      String doc = getPageURL0Based(0);
      String q = "op=search&doc=" + java.net.URLEncoder.encode(doc == null ? "" : doc, "UTF-8") + "&term="
          + java.net.URLEncoder.encode(term.getLabel(), "UTF-8");
      return new URL(server + (server.indexOf('?') >= 0 ? "&" : "?") + q);
    } catch (Exception e) {
      jiLogManager.handleException(logId, e);
      return null;
    }
  }

  /** The matches of the last search, page (from 1) to rectangles. */
  public Map<Integer, List<Rectangle2D>> getFindResults()
  {
    synchronized (findResults) {
      return new HashMap<>(findResults);
    }
  }

  /** The text selected on the page, or null. */
  public String getSelectedText()
  {
    return selectedText;
  }

  public void setSelectedText(String text)
  {
    this.selectedText = text;
  }

  /** Copies the page on show to the clipboard as an image (through the viewer's clipboard manager). */
  public boolean copyPageToClipboard()
  {
    if (!copyAllowed || !copyEnabled) {
      return false;
    }
    Object image = view.getRawData();
    if (!(image instanceof java.awt.Image)) {
      return false;
    }
    app.clip.ClipboardManager.copyImage((java.awt.Image) image);
    return true;
  }

  /** Starts selecting an area to copy: the next area dragged is copied. */
  public void startCopyAreaToClipboard()
  {
    if (!copyAllowed || !copyEnabled || !selectEnabled) {
      return;
    }
    copyMode = 1;
    view.setSelectableFlag(true);
  }

  /** Starts selecting text to copy: the next text selected is copied. */
  public void startCopyTextToClipboard()
  {
    if (!copyAllowed || !copyEnabled || !selectEnabled) {
      return;
    }
    copyMode = 2;
    view.setSelectableFlag(true);
  }

  /** What the next selection is copied as: 0 nothing, 1 an area, 2 text. */
  private int copyMode = 0;

  public int getCopyMode()
  {
    return copyMode;
  }

  /**
   * Ends the selection a copy mode started (a drag on the page view): an area copy puts the part of
   * the page selected, as drawn, on the clipboard; a text copy the words the page's filter has in
   * area (the part in the page's pixels). Then the copy mode ends.
   */
  public void copySelection(Rectangle area)
  {
    if (copyMode == 1) {
      view.copySelection();
    } else if (copyMode == 2) {
      String text = textIn(area);
      if (text != null) {
        new app.clip.ClipboardManager(logId).copyText(text);
      }
    }
    copyMode = 0;
  }

  /** The words the page's filter has in area (page pixels), a line for each row of words; null when it gives none. */
  private String textIn(Rectangle area)
  {
    Object filter = documentView.getCurrentFilter();
    List<app.filter.SearchHit> words = filter instanceof app.filter.TileSource
        ? ((app.filter.TileSource) filter).getItems(isMultipleFilesMode() ? 1 : currentPage) : null;
    if (words == null) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    Rectangle last = null;
    for (app.filter.SearchHit word : words) {
      Rectangle r = word.getBounds();
      if (r.intersects(area)) {
        if (last != null) {
          text.append(r.y >= last.getMaxY() ? '\n' : ' ');
        }
        text.append(word.getKeywords());
        last = r;
      }
    }
    return text.toString();
  }

  // ---- highlights (commands 106-114, 130-135, 139, 153-154, 178-181, 186-190)

  /** The highlights on the pages: each an object the host gave (a rectangle, an annotation...). */
  private final List<Object> highlights = new ArrayList<>();
  private Object ghostHighlight = null;
  private Object highlightAnnotation = null;
  private Object highlightBorderFlags = null;
  private String highlightBorderFlag = null;
  private Object highlightWordMatches = null;
  private Object highlightWordMatchOptions = null;
  private Object enabledHighlightModes = null;
  private boolean highlighterOn = false;
  private boolean textHighlightAnnotations = false;

  public void addHighlight(Object highlight)
  {
    synchronized (highlights) {
      highlights.add(highlight);
    }
    view.repaint();
  }

  /** Removes the last highlight added. */
  public void removeHighlight()
  {
    synchronized (highlights) {
      if (!highlights.isEmpty()) {
        highlights.remove(highlights.size() - 1);
      }
    }
    view.repaint();
  }

  public List<Object> getHighlights()
  {
    synchronized (highlights) {
      return new ArrayList<>(highlights);
    }
  }

  public int getHighlightCount()
  {
    synchronized (highlights) {
      return highlights.size();
    }
  }

  /** All highlights, with the search matches. */
  public List<Object> getAllHighlights()
  {
    List<Object> all = getHighlights();
    synchronized (findResults) {
      for (List<Rectangle2D> r : findResults.values()) {
        all.addAll(r);
      }
    }
    return all;
  }

  /** The highlight shown while one is dragged (command 110; the argument is unused). */
  public Object getGhostHighlight(Object unused)
  {
    return ghostHighlight;
  }

  public void setGhostHighlight(Object highlight)
  {
    this.ghostHighlight = highlight;
    view.repaint();
  }

  /** The annotation highlights are made as. */
  public void setHighlightAnnotation(Object annotation)
  {
    this.highlightAnnotation = annotation;
  }

  public Object getHighlightAnnotation()
  {
    return highlightAnnotation;
  }

  /** The rectangle highlight annotation: on or off, its type and its properties (command 179). */
  public void setRectHighlightAnnotation(Boolean on, String type, Object properties)
  {
    this.highlightAnnotation = Boolean.TRUE.equals(on) ? properties : null;
  }

  /** Whether text highlights are made as annotations (command 130). */
  public void setTextHighlightAnnotations()
  {
    textHighlightAnnotations = true;
  }

  /** Which sides of highlights get a border (command 65). */
  public void setHighlightBorderFlags(Object flags)
  {
    this.highlightBorderFlags = flags;
  }

  /** Which sides of highlights get a border, as text (command 139). */
  public void setHighlightBorderFlag(String flag)
  {
    this.highlightBorderFlag = flag;
  }

  /** The word matches highlighted and how (command 61). */
  public void setHighlightWordMatches(Object matches, Object options)
  {
    this.highlightWordMatches = matches;
    this.highlightWordMatchOptions = options;
    view.repaint();
  }

  /** The highlight modes offered (command 165). */
  public void setEnabledHighlightModes(Object modes)
  {
    this.enabledHighlightModes = modes;
  }

  /** The highlight modes offered (command 166; the text is unused). */
  public Object getEnabledHighlightModes(String unused)
  {
    return enabledHighlightModes;
  }

  /** Removes the highlights that belong to the view (search matches), returning them (command 135). */
  public Object clearViewRelatedHighlights()
  {
    List<Object> removed = new ArrayList<>();
    synchronized (findResults) {
      for (List<Rectangle2D> r : findResults.values()) {
        removed.addAll(r);
      }
      findResults.clear();
    }
    view.repaint();
    return removed;
  }

  /** Switches the highlighter tool off (command 177). */
  public void removeHighlighter()
  {
    highlighterOn = false;
  }

  /** Switches the highlighter tool on (command 178). */
  public void addHighlighter()
  {
    highlighterOn = true;
  }

  /** Highlights a rectangle of a page at the page's scale (command 186); returns the highlight. */
  public Object highlightOnPageScaled(String page, String type, Object color, Rectangle bounds, Object options)
  {
    if (bounds == null) {
      return null;
    }
    Rectangle r = new Rectangle(bounds);
    addHighlight(r);
    return r;
  }

  /** Makes the highlights of the page on show part of the page (command 190): they become annotations-to-burn. */
  public void flattenHighlightOnPage()
  {
    synchronized (highlights) {
      highlights.clear();
    }
    view.repaint();
  }

  // =====================================================================================
  // printing, saving and rendering

  private boolean printDuplex = false;
  private boolean printHeader = false;
  private boolean printScaled = true;
  private boolean multiPage = false;
  private String printJobName = null;
  private volatile boolean saveComplete = true;
  private String lastSaveError = null;
  private Object grabbedImage = null;

  /**
   * Prints the pages marked in pages (null for all) in the background through the native print task,
   * unless printing is off or the setting that allows this way of printing (null: none) is off.
   */
  private void print(boolean[] pages, int pageLimit, ViewerConfig.BooleanOption allowed)
  {
    if (!printEnabled || allowed != null && !config.isSet(allowed)) {
      jiLogManager.logText(logId, "Document: printing is not allowed ("
          + (printEnabled ? allowed.getName() : "printDocumentAllowed") + ")");
      return;
    }
    if (pages == null) {
      // the print task reads one entry a page
      pages = new boolean[Math.max(numPages, 1)];
      java.util.Arrays.fill(pages, true);
    }
    NativePrintTask task = new NativePrintTask(documentView, printView, null, true, false, pageLimit, pages, false,
        config.isSet(ViewerSettings.printAnnotations), 1, null);
    Thread t = new Thread(task, printJobName == null ? "print" : printJobName);
    t.setDaemon(true);
    t.start();
  }

  /** The pages marked: just the page on show. */
  private boolean[] currentPageOnly()
  {
    boolean[] pages = new boolean[Math.max(numPages, currentPage)];
    if (currentPage > 0) {
      pages[currentPage - 1] = true;
    }
    return pages;
  }

  /** Prints the whole document. */
  public void printDocument()
  {
    print(null, numPages, null);
  }

  /** Prints the whole document as shown (turned, flipped and inverted as on the screen), fitted to the paper. */
  public void printTransformed()
  {
    documentView.lastRotation = view.getRotationAngle();
    print(null, numPages, null);
  }

  /** Prints the page on show. */
  public void printPage()
  {
    print(currentPageOnly(), 1, null);
  }

  /** Prints the page on show (the print task prints whole pages, so the visible part is its page). */
  public void printVisible()
  {
    print(currentPageOnly(), 1, ViewerSettings.printVisibleAllowed);
  }

  /** Prints the pages selected in the page strip. */
  public void printSelected()
  {
    boolean[] selected = getSelectedPages();
    int count = 0;
    for (boolean s : selected) {
      count += s ? 1 : 0;
    }
    print(selected, count, ViewerSettings.printSelectedAllowed);
  }

  /** Prints a range of pages asked in the print range dialog (from 1 to the last); a cancel prints nothing. */
  public void printRange()
  {
    // where printing a range is not allowed, print refuses it without the dialog being shown
    String range = printEnabled && config.isSet(ViewerSettings.printRangeAllowed)
        ? new app.graphic.DialogBox(instanceName).chooseRange(null, this, 1, numPages) : "1-" + numPages;
    if (range == null) {
      return;
    }
    int dash = range.lastIndexOf('-');
    boolean[] selected = new boolean[numPages];
    int count = 0;
    for (int p = Math.max(1, app.util.ViewerUtil.parseInt(range.substring(0, dash), 1));
        p <= Math.min(numPages, app.util.ViewerUtil.parseInt(range.substring(dash + 1), numPages)); p++) {
      selected[p - 1] = true;
      count++;
    }
    if (count > 0) {
      print(selected, count, ViewerSettings.printRangeAllowed);
    }
  }

  /** Prepares printing: the print views are set up for the page strip's pages. */
  public void initPrinting()
  {
    pages.setPrinting(false);
  }

  /** Whether the print preview shows the page items (the page strip) or the print dialog is on. */
  public boolean showsItems()
  {
    return isPrintDialog();
  }

  public void setPrintDuplex(boolean duplex)
  {
    this.printDuplex = duplex;
  }

  /** Whether a header is printed on each page. */
  public void setPrintHeader(boolean header)
  {
    this.printHeader = header;
  }

  /** Whether annotations are printed (the printAnnotations setting). */
  public void setPrintAnnotations(boolean print)
  {
    config.setBooleanValue(ViewerSettings.printAnnotations, print);
  }

  /** Whether pages are scaled to the paper. */
  public void setPrintScaled(boolean scaled)
  {
    this.printScaled = scaled;
  }

  /** Whether pages are turned to fit the paper (the printAutoRotate setting). */
  public void setPrintAutoRotate(boolean rotate)
  {
    config.setBooleanValue(ViewerSettings.printAutoRotate, rotate);
  }

  /** Whether several pages are printed on a sheet. */
  public void setMultiPage(boolean multiPage)
  {
    this.multiPage = multiPage;
  }

  /** The name of the print job. */
  public void setPrintJobName(String name)
  {
    this.printJobName = name;
  }

  public String getPrintJobName()
  {
    return printJobName;
  }

  /** The file a save target names: a path or a file: URL; null for other URLs. */
  private static File targetFile(String target)
  {
    if (target == null) {
      return null;
    }
    try {
      if (target.startsWith("file:")) {
        return new File(new URL(target).toURI());
      }
    } catch (Exception e) {
      return null;
    }
    return target.indexOf("://") > 0 ? null : new File(target);
  }

  /** The image format name of a file's extension (tif, png, jpg, gif, bmp); png by default. */
  private static String formatOf(String target, String format)
  {
    String f = format;
    if (f == null && target != null && target.lastIndexOf('.') > 0) {
      f = target.substring(target.lastIndexOf('.') + 1);
    }
    if (f == null) {
      return "png";
    }
    f = f.toLowerCase(Locale.ENGLISH);
    if (f.startsWith("image/")) {
      f = f.substring(6);
    }
    switch (f) {
      case "tiff":
      case "tif":
        return "tiff";
      case "jpeg":
      case "jpg":
        return "jpeg";
      default:
        return f;
    }
  }

  /** Saves the whole document (a copy of its content) to a path or file: URL. */
  public boolean save(String target)
  {
    saveComplete = false;
    try {
      File file = targetFile(target);
      if (file == null || source == null) {
        lastSaveError = "Cannot save to " + target;
        return false;
      }
      if (files != null && files.length > 1) {
        return saveSelectedPages(file, null, null);
      }
      // read as the page view reads it: FileSource.openInputStream unscrambles any path it takes for a cache file
      try (java.io.InputStream in = new app.io.SeekableInputStream(
          app.io.StreamFactory.getInstance().openDatasource(source, false, false, 0, instanceName))) {
        java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      return true;
    } catch (Exception e) {
      lastSaveError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    } finally {
      saveComplete = true;
    }
  }

  /** Saves all pages as images in a format (tif makes one file of all pages). */
  public boolean saveAsFormat(String target, String format)
  {
    saveComplete = false;
    try {
      File file = targetFile(target);
      return file != null && saveSelectedPages(file, null, formatOf(target, format));
    } finally {
      saveComplete = true;
    }
  }

  /** Saves the page on show as an image, in the format of the target's extension. */
  public boolean savePage(String target)
  {
    saveComplete = false;
    try {
      File file = targetFile(target);
      return file != null && saveSelectedPages(file, currentPageOnly(), formatOf(target, null));
    } finally {
      saveComplete = true;
    }
  }

  /** Saves the pages selected in the page strip as images. */
  public boolean saveSelected(String target)
  {
    saveComplete = false;
    try {
      File file = targetFile(target);
      return file != null && saveSelectedPages(file, getSelectedPages(), formatOf(target, null));
    } finally {
      saveComplete = true;
    }
  }

  /**
   * Writes the marked pages (null for all) as images: a TIFF or a PDF holds all of them, other formats get
   * one file each (the page number added before the extension when there are several).
   */
  private boolean saveSelectedPages(File file, boolean[] marked, String format)
  {
    String fmt = format == null ? "tiff" : format;
    int keep = currentPage;
    List<java.awt.image.BufferedImage> images = new ArrayList<>();
    List<double[]> dpi = new ArrayList<>();
    try {
      for (int p = 1; p <= numPages; p++) {
        if (marked == null || p - 1 < marked.length && marked[p - 1]) {
          if (setPageNumber(p) && view.getRawData() instanceof java.awt.image.BufferedImage) {
            java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) view.getRawData();
            ImageResult page = view.getCurrentPage();
            // the page view holds every page in colour: a bitonal page is saved at its own depth
            images.add(page != null && page.bitDepth == 1
                ? redrawn(image, java.awt.image.BufferedImage.TYPE_BYTE_BINARY) : image);
            // the dots an inch the page is drawn at, as the server's PDF writer takes them: a rendered
            // page's zoom, else its resolution, else 72 (a pixel a point)
            double x = page == null ? 0 : page.getZoom() != 1 ? page.getZoom() : page.getXResolution();
            double y = page == null ? 0 : page.getZoom() != 1 ? page.getZoom() : page.getYResolution();
            dpi.add(new double[] { x > 0 ? x : y > 0 ? y : 72, y > 0 ? y : x > 0 ? x : 72 });
          }
        }
      }
    } finally {
      if (keep > 0) {
        setPageNumber(keep);
      }
    }
    if (images.isEmpty()) {
      lastSaveError = "No page to save";
      return false;
    }
    try {
      boolean allInOne = "tiff".equals(fmt) || "pdf".equals(fmt);
      for (int i = 0; i < (allInOne ? 1 : images.size()); i++) {
        File out = file;
        if (!allInOne && images.size() > 1) {
          String name = file.getName();
          int dot = name.lastIndexOf('.');
          String base = dot > 0 ? name.substring(0, dot) : name;
          String ext = dot > 0 ? name.substring(dot) : "." + fmt;
          out = new File(file.getParentFile(), base + "_" + (i + 1) + ext);
        }
        java.awt.image.BufferedImage image = images.get(i);
        if ("jpeg".equals(fmt) || "bmp".equals(fmt)) {
          image = redrawn(image, java.awt.image.BufferedImage.TYPE_INT_RGB);
        }
        if (!writeImage(allInOne ? images : java.util.Collections.singletonList(image), dpi, fmt, out)) {
          lastSaveError = "No writer for " + fmt;
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      lastSaveError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    }
  }

  /** The image drawn again as an image of another type. */
  private static java.awt.image.BufferedImage redrawn(java.awt.image.BufferedImage image, int type)
  {
    java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(), type);
    copy.getGraphics().drawImage(image, 0, 0, null);
    return copy;
  }

  /**
   * Writes page images to a file through the output filter of the format (OutputFilters): PDF
   * through PdfConverter, a page a PDF page of the image's size at its dots an inch (dpi); a format
   * with no output filter through javax.imageio.
   */
  private boolean writeImage(final List<java.awt.image.BufferedImage> images, final List<double[]> dpi, String format,
      File out)
      throws Exception
  {
    OutputFilter filter = OutputFilters.createFilter(format, logId);
    if (filter == null && !"pdf".equals(format)) {
      return images.size() == 1 && javax.imageio.ImageIO.write(images.get(0), format, out);
    }
    try (java.io.OutputStream stream = new java.io.BufferedOutputStream(new java.io.FileOutputStream(out))) {
      if (filter != null) {
        return ((AbstractImageWriter) filter).writeImages(images, stream);
      }
      new PdfConverter(new ji.filter.output.PageSource()
      {
        public float getPageWidth(int pageNumber)
        {
          return (float) (images.get(pageNumber - 1).getWidth() * 72 / dpi.get(pageNumber - 1)[0]);
        }

        public float getPageHeight(int pageNumber)
        {
          return (float) (images.get(pageNumber - 1).getHeight() * 72 / dpi.get(pageNumber - 1)[1]);
        }

        public int renderPage(java.awt.Graphics2D g, int pageNumber, float scale, Rectangle bounds)
        {
          g.scale(72 / dpi.get(pageNumber - 1)[0], 72 / dpi.get(pageNumber - 1)[1]);
          g.drawImage(images.get(pageNumber - 1), 0, 0, null);
          return 0;
        }

        public app.filter.PageProvider getSource()
        {
          return new app.filter.PageProvider()
          {
            public int getPageCount()
            {
              return images.size();
            }

            public boolean hasPageChanged(int pageNumber)
            {
              return false;
            }

            public boolean isComplete()
            {
              return true;
            }

            public boolean isFailed()
            {
              return false;
            }
          };
        }

        public boolean isAvailable()
        {
          return true;
        }

        public app.filter.FilterCapabilities getCapabilities()
        {
          return null;
        }
      }, getLogger(), null).writePdf(stream, -1);
      return true;
    }
  }

  /**
   * The save button and key: the save dialog asks for the pages (all, the page on show or a range),
   * then the file chooser for the file, whose extension names the format (tif, pdf, png...).
   */
  private void saveWithDialog()
  {
    app.graphic.DialogBox box = new app.graphic.DialogBox(instanceName);
    String pages = box.selectPages(null, this, numPages, currentPageOnly());
    String path = pages == null ? null
        : box.selectFile(2, null, getStringSetting(ViewerSettings.defaultSaveFilename), null, this, instanceName);
    if (path != null) {
      boolean[] marked = new boolean[numPages];
      for (String page : pages.split(",")) {
        int p = app.util.ViewerUtil.parseInt(page, 0);
        if (p > 0 && p <= numPages) {
          marked[p - 1] = true;
        }
      }
      if (!saveSelectedPages(new File(path), marked, formatOf(path, null))) {
        showMessage(path, lastSaveError, 0, null, null);
      }
    }
  }

  /** Whether the last save has finished. */
  public boolean isSaveComplete()
  {
    return saveComplete;
  }

  /** The error of the last save that failed, or null. */
  public String getLastSaveError()
  {
    return lastSaveError;
  }

  /** Saves to a target in a format (command 48): as saveAsFormat, or save when no format is given. */
  public boolean saveAs(String target, String format)
  {
    return format == null || format.isEmpty() ? save(target) : saveAsFormat(target, format);
  }

  /**
   * Saves as SVG (command 49): each page's image embedded (PNG, Base64) in an SVG file of the
   * page's size.
   */
  public boolean saveAsSvg(String target, String unused)
  {
    File file = targetFile(target);
    Object image = view.getRawData();
    if (file == null || !(image instanceof java.awt.image.BufferedImage)) {
      return false;
    }
    try {
      java.awt.image.BufferedImage bi = (java.awt.image.BufferedImage) image;
      java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
      javax.imageio.ImageIO.write(bi, "png", png);
      String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\""
          + bi.getWidth() + "\" height=\"" + bi.getHeight() + "\"><image width=\"" + bi.getWidth() + "\" height=\""
          + bi.getHeight() + "\" xlink:href=\"data:image/png;base64,"
          + java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "\"/></svg>";
      java.nio.file.Files.write(file.toPath(), svg.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) {
      lastSaveError = e.getMessage();
      jiLogManager.handleException(logId, e);
      return false;
    }
  }

  /** Saves the document (command 73) to a target; the text names a format (as saveAs). */
  public boolean saveDocument(String target, String format)
  {
    return saveAs(target, format);
  }

  /** Saves the pages as images (command 110): target (a path) and the format. */
  public boolean saveDocumentImages(Object target, Object format)
  {
    return target != null && saveAsFormat(target.toString(), format == null ? null : format.toString());
  }

  /** Saves the document's text (command 111): no text layer is kept by the document, so nothing is written. */
  public boolean saveDocumentText(Object target)
  {
    lastSaveError = "The document has no text to save";
    return false;
  }

  /** Saves as PDF (command 112): through the print path's PDF writer when one is set up; the document bytes when it is a PDF. */
  public boolean savePdf(Object target, String unused)
  {
    ImageResult page = view.getCurrentPage();
    if (target != null && page != null && page.mimeType != null && page.mimeType.contains("pdf")) {
      return save(target.toString());
    }
    lastSaveError = "Only PDF documents can be saved as PDF";
    return false;
  }

  /** Writes the files of the document (command 75): its pages to the target folder, one file each. */
  public boolean writeFiles(Object data, String target, Object format)
  {
    return target != null && saveAsFormat(new File(target, "page.png").getPath(), format == null ? "png"
        : format.toString());
  }

  /** Writes the files with their information (command 74): as writeFiles. */
  public boolean writeFilesWithMetaInfo(String target, Object format)
  {
    return writeFiles(null, target, format);
  }

  /** Exports to EPUB (command 171): not a format the document writes; the error is kept. */
  public boolean exportToEpub(String target, String unused)
  {
    lastSaveError = "EPUB export is not available";
    return false;
  }

  /** The files of the document to digest (command 72; the code gives no digest form): their names, one a page. */
  public String[] digestFiles(Object unused)
  {
    return getPageObjects();
  }

  /** The pixels of the page on show as an image, or null. */
  public java.awt.image.BufferedImage getRenderedImage()
  {
    Object image = view.getRawData();
    return image instanceof java.awt.image.BufferedImage ? (java.awt.image.BufferedImage) image : null;
  }

  /** The pixels of the page on show (as getRenderedImage). */
  public java.awt.image.BufferedImage renderImage()
  {
    return getRenderedImage();
  }

  /** A checksum (CRC-32) of the pixels of the page on show; 0 without a page. */
  public long getRenderedImageChecksum()
  {
    java.awt.image.BufferedImage image = getRenderedImage();
    if (image == null) {
      return 0;
    }
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    int[] row = new int[image.getWidth()];
    for (int y = 0; y < image.getHeight(); y++) {
      image.getRGB(0, y, row.length, 1, row, 0, row.length);
      for (int v : row) {
        crc.update(v >>> 24);
        crc.update(v >>> 16);
        crc.update(v >>> 8);
        crc.update(v);
      }
    }
    return crc.getValue();
  }

  /** Reads the page on show again and draws it. */
  public void regenerateImage()
  {
    if (currentPage > 0) {
      showPage(currentPage);
    }
  }

  /** Stops the page being read or drawn (the embedded-image decoder's abort): its filter is cancelled. */
  public void abort()
  {
    app.filter.FilterContext filter = view.getFilter();
    if (filter != null) {
      filter.setCancelled(true);
    }
    stopActivity();
  }

  /**
   * Grabs part of the page on show as an image: shape (page pixels, null for all), scaled by
   * scale and turned by rotation degrees, written as type (image/png, image/jpeg, image/tiff;
   * null for PNG) and, with encoding "base64", as Base64 text. The result is kept
   * (getGrabbedImage) and returned.
   */
  public Object grabImage(String type, String encoding, double scale, Rectangle shape, int rotation)
  {
    java.awt.image.BufferedImage image = getRenderedImage();
    if (image == null) {
      return null;
    }
    try {
      Rectangle r = shape == null ? new Rectangle(0, 0, image.getWidth(), image.getHeight())
          : shape.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
      if (r.isEmpty()) {
        return null;
      }
      java.awt.image.BufferedImage part = image.getSubimage(r.x, r.y, r.width, r.height);
      double s = scale > 0 ? scale : 1.0;
      int quarter = (((rotation % 360) + 360) % 360) / 90;
      int w = (int) Math.max(1, Math.round(part.getWidth() * s));
      int h = (int) Math.max(1, Math.round(part.getHeight() * s));
      int ow = quarter % 2 == 1 ? h : w;
      int oh = quarter % 2 == 1 ? w : h;
      java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(ow, oh, java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = out.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, ow, oh);
      g.translate(ow / 2.0, oh / 2.0);
      g.rotate(Math.toRadians(quarter * 90));
      g.translate(-w / 2.0, -h / 2.0);
      g.drawImage(part, 0, 0, w, h, null);
      g.dispose();
      String fmt = formatOf(null, type);
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      if ("png".equals(fmt)) {
        new com.bridalix.image.PngWriter().write(out, bytes);
      } else {
        javax.imageio.ImageIO.write(out, fmt, bytes);
      }
      grabbedImage = "base64".equalsIgnoreCase(encoding) ? java.util.Base64.getEncoder().encodeToString(bytes.toByteArray())
          : bytes.toByteArray();
      return grabbedImage;
    } catch (Exception e) {
      jiLogManager.handleException(logId, e);
      return null;
    }
  }

  /** The image of the last grabImage, or null. */
  public Object getGrabbedImage()
  {
    return grabbedImage;
  }

  /** Where the host may save images of pages (page, and whether it is a thumbnail). */
  public void setImageSaveUrl(String url, int page, boolean thumbnail)
  {
    this.imageSaveUrl = url;
  }

  /** Where images of pages are saved, in what format (type) and whether as frames. */
  public void setImageSave(String url, int type, boolean frames)
  {
    this.imageSaveUrl = url;
    this.imageSaveType = type;
  }

  private String imageSaveUrl = null;
  private int imageSaveType = 0;

  // =====================================================================================
  // look, colours and the other settings the applet hands the document

  private static int defaultFontHeight = 0;
  private static int memoryLimit = 0;
  private static Dimension defaultPageSize = null;
  private static boolean measuredUnits = false;
  private static double defaultPageWidthMeasured = 0;
  private static double defaultPageHeightMeasured = 0;

  /** The font height text pages are drawn with when they give none (points; 0 for the default). */
  public static void setDefaultFontHeight(int height)
  {
    defaultFontHeight = height;
  }

  public static int getDefaultFontHeight()
  {
    return defaultFontHeight;
  }

  /** The memory pages may use, in megabytes (0 for no limit). */
  public static void setMemoryLimit(int megabytes)
  {
    memoryLimit = megabytes;
  }

  public static int getMemoryLimit()
  {
    return memoryLimit;
  }

  /** The page size text pages get when they give none, in inches. */
  public static void setDefaultPageSizeMeasured(double width, double height)
  {
    defaultPageWidthMeasured = width;
    defaultPageHeightMeasured = height;
    measuredUnits = true;
  }

  /** The page size text pages get when they give none, in pixels. */
  public static void setDefaultPageSizePixels(Dimension size)
  {
    defaultPageSize = size;
    measuredUnits = false;
  }

  /** The default page size in pixels (measured sizes at 96 dots an inch); null when none was set. */
  public static Dimension getDefaultPageSize()
  {
    if (measuredUnits) {
      return new Dimension((int) Math.round(defaultPageWidthMeasured * 96), (int) Math.round(defaultPageHeightMeasured * 96));
    }
    return defaultPageSize;
  }

  /** Whether the default page size was given in inches. */
  public boolean isMeasuredUnits()
  {
    return measuredUnits;
  }

  private Color imageBackground = null;
  private Color imageForeground = null;
  private Color overrideForeground = null;
  private Color[] overrideForegrounds = null;
  private Color[] foregroundColors = null;
  private String[] labelTexts = null;
  private Color[] labelColors = null;
  private String[] subLabelTexts = null;
  private Color[] subLabelColors = null;
  private String[] docLabelTexts = null;
  private Color[] docLabelColors = null;
  private String[] menuNames = null;
  private Color[] menuColors = null;
  private String[] indexNames = null;
  private Color[] indexColors = null;
  private String[] backgroundNames = null;
  private Color[] backgroundColors = null;

  /** The colour of the page's background (white pixels of black-and-white pages). */
  public void setImageBackground(Color color)
  {
    if (color != null) {
      imageBackground = color;
      view.setBackground(color);
    }
  }

  /** As setImageBackground (the script's name). */
  public void setImageBackColor(Color color)
  {
    setImageBackground(color);
  }

  /** The colour black pixels of black-and-white pages are drawn in. */
  public void setImageForeColor(Color color)
  {
    imageForeground = color;
    view.invalidateCache();
    view.repaint();
  }

  /** The foreground colour (black pixels) of pages; null puts back black. */
  public void setForegroundColor(Color color)
  {
    setImageForeColor(color);
  }

  /** The foreground colour of each page (index from 0). */
  public void setForegroundColors(Color[] colors)
  {
    this.foregroundColors = colors;
    view.invalidateCache();
    view.repaint();
  }

  /** A foreground colour that overrides the pages' own. */
  public void setOverrideImageForeColor(Color color)
  {
    this.overrideForeground = color;
    view.invalidateCache();
    view.repaint();
  }

  /** The overriding foreground colour of each page. */
  public void setOverrideForeColorArray(Color[] colors)
  {
    this.overrideForegrounds = colors;
    view.invalidateCache();
    view.repaint();
  }

  /** The foreground colour the page on show is drawn in: the override, the page's own, the general one. */
  public Color getForegroundColor()
  {
    int i = currentPage - 1;
    if (overrideForegrounds != null && i >= 0 && i < overrideForegrounds.length && overrideForegrounds[i] != null) {
      return overrideForegrounds[i];
    }
    if (overrideForeground != null) {
      return overrideForeground;
    }
    if (foregroundColors != null && i >= 0 && i < foregroundColors.length && foregroundColors[i] != null) {
      return foregroundColors[i];
    }
    return imageForeground;
  }

  /** Lets the user choose the page background colour. */
  public void showImageBackColorDialog()
  {
    Color c = Dialogs.showColorChooser(null, this, this, imageBackground != null ? imageBackground : view.getBackground(), false, false, true, false, instanceName);
    if (c != null) {
      setImageBackground(c);
    }
  }

  /** Lets the user choose the page foreground colour. */
  public void showImageForeColorDialog()
  {
    Color c = Dialogs.showColorChooser(null, this, this, imageForeground != null ? imageForeground : Color.black, false, false, true, false, instanceName);
    if (c != null) {
      setImageForeColor(c);
    }
  }

  /** The labels of the pages with their colours, and the sub-labels (null clears them). */
  public void setLabels(String[] texts, Color[] colors, String[] subTexts, Color[] subColors)
  {
    this.labelTexts = texts;
    this.labelColors = colors;
    this.subLabelTexts = subTexts;
    this.subLabelColors = subColors;
    synchronized (pageLabels) {
      pageLabels.clear();
      if (texts != null) {
        for (int i = 0; i < texts.length; i++) {
          pageLabels.put(i + 1, texts[i]);
        }
      }
    }
    pages.repaint();
  }

  /** The labels of the documents of the list with their colours (null clears them). */
  public void setDocLabels(String[] texts, Color[] colors)
  {
    this.docLabelTexts = texts;
    this.docLabelColors = colors;
  }

  /** The colours of the menus and document index entries, by name. */
  public void setColors(String[] menuNames, Color[] menuColors, String[] indexNames, Color[] indexColors)
  {
    this.menuNames = menuNames;
    this.menuColors = menuColors;
    this.indexNames = indexNames;
    this.indexColors = indexColors;
  }

  /** The background colours of the documents of the list, by name. */
  public void setBackgroundColors(String[] names, Color[] colors)
  {
    this.backgroundNames = names;
    this.backgroundColors = colors;
  }

  // ---- background images

  private boolean backgroundImageEnabled = true;
  private app.image.BackgroundImageMode backgroundImageMode = null;
  private app.image.ImageType backgroundImageType = null;
  private Object backgroundImage = null;
  private int backgroundImageModeNumber = 0;
  private Object[] backgroundImages = null;
  private int backgroundImageMatch = 0;
  private Object backgroundRead = null;
  private java.awt.image.BufferedImage backgroundDrawn = null;

  public void setBackgroundImageEnabled(boolean enabled)
  {
    this.backgroundImageEnabled = enabled;
    view.dirty = true;
    view.repaint();
  }

  public boolean isBackgroundImageEnabled()
  {
    return backgroundImageEnabled;
  }

  /** How the background image is placed behind the page. */
  public void setBackgroundImageMode(app.image.BackgroundImageMode mode)
  {
    this.backgroundImageMode = mode;
  }

  /** The kind of background image. */
  public void setBackgroundImageType(app.image.ImageType type)
  {
    this.backgroundImageType = type;
  }

  /** The image behind the page (a path) and how it is placed. */
  public void setBackgroundImage(String image, int mode)
  {
    useBackgroundImage(image, mode);
  }

  /** The image behind the page (a URL) and how it is placed. */
  public void setBackgroundImage(URL image, int mode)
  {
    useBackgroundImage(image, mode);
  }

  /** The one image behind the pages (a path or URL), in place of an array, from its first page. */
  private void useBackgroundImage(Object image, int mode)
  {
    this.backgroundImage = image;
    this.backgroundImages = null;
    this.backgroundImageModeNumber = mode;
    this.backgroundPage = 1;
    view.dirty = true;
    view.repaint();
  }

  /** The images behind each page, and how they are matched to the pages. */
  public void setBackgroundImageArray(Object[] images, int match)
  {
    this.backgroundImages = images;
    this.backgroundImageMatch = match;
    this.backgroundImage = null;
    this.backgroundPage = 1;
    view.dirty = true;
    view.repaint();
  }

  /**
   * The image drawn behind page page (from 1): the array's image for the page, else the one image (its
   * page backgroundPage); null for none, or while the background is disabled. A printed page keeps it
   * where allowBackgroundImageDisableOnPrint is off, and a printed COLD (text) page leaves it out where
   * filenetCOLDUsePageBackgroundImage is off.
   */
  public java.awt.image.BufferedImage getBackgroundImage(int page, boolean printing, boolean text)
  {
    Object image = backgroundImages != null && page <= backgroundImages.length ? backgroundImages[page - 1]
        : backgroundImage;
    boolean shown = backgroundImageEnabled
        || printing && !config.isSet(ViewerSettings.allowBackgroundImageDisableOnPrint);
    if (image == null || !shown
        || printing && text && !config.isSet(ViewerSettings.filenetCOLDUsePageBackgroundImage)) {
      return null;
    }
    if (!java.util.Arrays.asList(image, backgroundPage).equals(backgroundRead)) {
      backgroundDrawn = readPage(image, backgroundPage);
      backgroundRead = java.util.Arrays.asList(image, backgroundPage);
    }
    return backgroundDrawn;
  }

  // ---- switches of the user interface

  private boolean selectEnabled = true;
  private boolean copyEnabled = true;
  private boolean copyAllowed = true;
  private boolean[] gridOptions = null;
  private boolean[] gridOptionsSecondary = null;
  private boolean[] gridOptionsTertiary = null;
  private boolean[] pageModes = null;
  private boolean errorDetail = false;
  private String errorText = null;
  private boolean docCompare = false;
  private Object linkTarget = null;
  private boolean defaultLinkViewer = false;
  private boolean keepScroll = true;
  private boolean pageNumbersVisible = true;
  private boolean cancelEnabled = false;
  private final Map<Integer, boolean[]> adjustControls = new HashMap<>();
  private boolean keepPageAdjustments = true;
  private boolean keepDocumentAdjustments = true;
  private boolean printFooter = false;
  private URL logHandler = null;
  private URL serverFileMonitor = null;
  private int toolbarHeight = 0;
  private int sidebarWidth = 0;
  private Dimension preferredDisplaySize = null;
  private URL hyperlink = null;
  private boolean hyperlinkNewWindow = false;
  private String daemonHost = null;
  private int daemonPort = 0;
  private boolean cacheRule = false;
  private Object icon = null;
  private boolean newWindowVisible = false;
  private int pdfPixelDepth = 24;
  private int pdfResolution = 0;
  private boolean autoLimitPdfResolution = false;
  private int autoLimitPdfMemory = 0;
  private final List<String> documentIndex = new ArrayList<>();
  private final Map<String, Integer> documentIndexTypes = new HashMap<>();
  private Object indexList = null;
  private boolean base64Supported = false;
  private boolean viewerActive = true;

  /** Whether text and areas can be selected on the page. */
  public void setSelectEnabled(boolean enabled)
  {
    this.selectEnabled = enabled;
    view.setSelectableFlag(enabled);
  }

  /** Whether selections can be copied to the clipboard. */
  public void setCopyEnabled(boolean enabled)
  {
    this.copyEnabled = enabled;
  }

  /** Whether the document may be copied at all (the host's permission). */
  public void setCopyAllowed(boolean allowed)
  {
    this.copyAllowed = allowed;
  }

  /**
   * The largest page, in bytes, the document reads into memory: the PDF memory limit (the applet
   * reports ViewerUtil.maxImageBytes, this setting's default, as that limit before a document is ready).
   */
  public void setMaxImageBytes(int bytes)
  {
    setAutoLimitPdfMemoryValue(bytes);
  }

  /** The eleven switches of the grid's first set of options. */
  public void setGridOptions(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, boolean h,
      boolean i, boolean j, boolean k)
  {
    gridOptions = new boolean[] { a, b, c, d, e, f, g, h, i, j, k };
  }

  /** The eleven switches of the grid's second set of options. */
  public void setGridOptionsSecondary(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g,
      boolean h, boolean i, boolean j, boolean k)
  {
    gridOptionsSecondary = new boolean[] { a, b, c, d, e, f, g, h, i, j, k };
  }

  /** The eleven switches of the grid's third set of options. */
  public void setGridOptionsTertiary(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g,
      boolean h, boolean i, boolean j, boolean k)
  {
    gridOptionsTertiary = new boolean[] { a, b, c, d, e, f, g, h, i, j, k };
  }

  /** The seven page display modes the user may switch between. */
  public void setPageModes(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g)
  {
    pageModes = new boolean[] { a, b, c, d, e, f, g };
    toolbarChanged();
  }

  /** The rotation of each page (the pageRotation parameters, index from 0), as setRotations. */
  public void setHeaderFonts(int[] rotations)
  {
    setRotations(rotations);
  }

  /** Whether error messages show their detail. */
  public void setErrorDetail(boolean detail)
  {
    this.errorDetail = detail;
  }

  /** The text shown instead of the error messages. */
  public void setErrorText(String text)
  {
    this.errorText = text;
  }

  /** Whether documents can be compared side by side. */
  public void setDocCompare(boolean compare)
  {
    this.docCompare = compare;
  }

  /** The frame links open in (null for the host's default). */
  public void setLinkTarget(Object target)
  {
    this.linkTarget = target;
  }

  /** Whether links to documents open in this viewer. */
  public void setDefaultLinkViewer(boolean viewer)
  {
    this.defaultLinkViewer = viewer;
  }

  /** Whether the scroll position is kept when the page changes (keepscroll); else the new page starts at its top. */
  public void setFitMode(boolean fit)
  {
    this.keepScroll = fit;
  }

  /** Sets a boolean setting (as setBooleanSetting). */
  public void setOption(ViewerConfig.BooleanOption option, boolean value)
  {
    setBooleanSetting(option, value);
  }

  /** Whether annotations may be edited, with repaint and fire (as setAnnotateEdit). */
  public void setOption(boolean edit, boolean repaint, boolean fire)
  {
    setAnnotateEdit(edit, repaint, fire);
  }

  /** The annotation burn URL and whether burning is offered (as setAnnotationBurnURL). */
  public void setSettingString(String url, boolean enable)
  {
    setAnnotationBurnURL(url, enable);
  }

  /** The values of a list setting. */
  public String[] getStringList(ViewerConfig.StringArrayOption option)
  {
    return config.getStringArrayOption(option);
  }

  /** Whether page numbers are shown under the thumbnails. */
  public boolean isPageNumbersVisible()
  {
    return pageNumbersVisible;
  }

  public void setPageNumbersVisible(boolean visible)
  {
    this.pageNumbersVisible = visible;
    pages.repaint();
  }

  /** Whether long operations can be cancelled by the user. */
  public void setCancelEnabled(boolean enabled)
  {
    this.cancelEnabled = enabled;
  }

  /** Which brightness, contrast and gamma controls (the three flags) show in zone zone. */
  public void setAdjustControls(int zone, boolean brightness, boolean contrast, boolean gamma)
  {
    synchronized (adjustControls) {
      adjustControls.put(zone, new boolean[] { brightness, contrast, gamma });
    }
  }

  /** Whether brightness, contrast and luminance are kept when the page changes (keepPageAdjustments). */
  public void setCursorEnabled(boolean enabled)
  {
    this.keepPageAdjustments = enabled;
  }

  /** Whether brightness, contrast and luminance are kept when another document opens (keepDocumentAdjustments). */
  public void setHoverEnabled(boolean enabled)
  {
    this.keepDocumentAdjustments = enabled;
  }

  /** Whether the rulers are shown. */
  public void setRulerVisible(boolean visible)
  {
    view.setRulerVisible(visible);
  }

  /** Whether a footer is printed on each page. */
  public void setPrintFooter(boolean footer)
  {
    this.printFooter = footer;
  }

  /** Where the viewer's log lines are posted: a log writer posting each line there joins the viewer's log. */
  public void setLogHandler(URL url)
  {
    this.logHandler = url;
    jiLogManager.setLogWriter(logId, new app.net.HttpLogWriter(url, jiLogManager.getLogger(logId), logId));
  }

  /** The server URL told of the files the viewer opens. */
  public void setServerFileMonitor(URL url)
  {
    this.serverFileMonitor = url;
  }

  public void setToolbarHeight(int height)
  {
    this.toolbarHeight = height;
  }

  public void setSidebarWidth(int width)
  {
    this.sidebarWidth = width;
  }

  /** The size the page view asks for: the size set, else the page view's own. */
  public Dimension getPreferredDisplaySize()
  {
    return preferredDisplaySize != null ? preferredDisplaySize : view.getPreferredSize();
  }

  public void setPreferredDisplaySize(Dimension size)
  {
    this.preferredDisplaySize = size;
    invalidate();
  }

  /**
   * The link of the current document, shown when the page is clicked (null for none). The start
   * hands it with hyperlinkDblClick (a double click shows it), the page's setHyperlink with
   * openNewWindow (it is shown in a new window).
   */
  public void setHyperlink(URL url, java.applet.AppletContext context, boolean inContext)
  {
    this.hyperlink = url;
    if (initializing) {
      this.hyperlinkDblClick = inContext;
    } else {
      this.hyperlinkNewWindow = inContext;
    }
  }

  /** A click (clicks 1, 2 with hyperlinkDblClick) on the page that hits no annotation: the host shows the link. */
  public void showHyperlink(int clicks)
  {
    URL link = hyperlink != null || documentUrls == null || openPageIndex < 0 || openPageIndex >= documentUrls.length
        ? hyperlink : documentUrls[openPageIndex];
    if (link != null && clicks == (hyperlinkDblClick ? 2 : 1)) {
      app.util.ThreadUtil.showDocument(link, hyperlinkNewWindow ? "_blank" : null, this, this, instanceName, "hyperlink");
    }
  }

  /** The folder the viewer keeps its data in (the dataFolder setting). */
  public void setDataFolder(Object folder)
  {
    config.setString(ViewerSettings.dataFolder, folder == null ? null : folder.toString());
  }

  public void clearDataFolder()
  {
    config.setString(ViewerSettings.dataFolder, null);
  }

  /** The host and port of the helper process the viewer talks to. */
  public void setDaemon(String host, int port)
  {
    this.daemonHost = host;
    this.daemonPort = port;
  }

  /** Whether fonts are substituted while documents stream in (the allowStreamingFontSubstitutions setting). */
  public void setStreamingFontSubstitutions(boolean substitute)
  {
    config.setBooleanValue(ViewerSettings.allowStreamingFontSubstitutions, substitute);
  }

  /** Whether documents are cached by their rule (the host's cache rule). */
  public void setCacheRule(boolean rule)
  {
    this.cacheRule = rule;
  }

  /** The icon of the document's window: a path. */
  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  /** The icon of the document's window: a URL. */
  public void setIcon(URL icon)
  {
    this.icon = icon;
  }

  /** Whether the external images of e-mails are shown (the showExternalEmailImages setting). */
  public void setShowExternalEmailImages(boolean show)
  {
    config.setBooleanValue(ViewerSettings.showExternalEmailImages, show);
  }

  /** The bit depth PDF pages are drawn at. */
  public void setPdfPixelDepth(int depth)
  {
    this.pdfPixelDepth = depth;
  }

  public int getPdfPixelDepth()
  {
    return pdfPixelDepth;
  }

  /** The resolution PDF pages are drawn at (0 for the page's own). */
  public void setPdfResolution(int dpi)
  {
    this.pdfResolution = dpi;
  }

  public int getPdfResolution()
  {
    return pdfResolution;
  }

  /** Whether the PDF resolution is lowered to fit the memory limit. */
  public void setAutoLimitPdfResolution(boolean limit)
  {
    this.autoLimitPdfResolution = limit;
  }

  public boolean isAutoLimitPdfResolution()
  {
    return autoLimitPdfResolution;
  }

  /** The memory a PDF page may use before its resolution is lowered, in bytes (see setMaxImageBytes). */
  public void setAutoLimitPdfMemoryValue(int bytes)
  {
    this.autoLimitPdfMemory = bytes;
  }

  public int getAutoLimitPdfMemoryValue()
  {
    return autoLimitPdfMemory;
  }

  /** The window of its own the viewer shows in (setNewWindowVisible), null while it shows in its place. */
  private java.awt.Frame ownWindow = null;
  /** The container the viewer is taken from into its own window, and its bounds there. */
  private java.awt.Container home = null;
  private Rectangle homeBounds = null;

  /**
   * Shows the viewer in a window of its own, or back in its place (target, index and fire are
   * null, -1, false from the applet); closing the window puts it back.
   */
  public void setNewWindowVisible(boolean visible, Object target, int index, boolean fire)
  {
    if (visible == newWindowVisible || visible && getParent() == null) {
      return;
    }
    this.newWindowVisible = visible;
    if (visible) {
      home = getParent();
      homeBounds = getBounds();
      home.remove(this);
      ownWindow = new java.awt.Frame(documentName == null ? "" : documentName);
      ownWindow.addWindowListener(new java.awt.event.WindowAdapter()
      {
        @Override
        public void windowClosing(java.awt.event.WindowEvent e)
        {
          setNewWindowVisible(false, null, -1, false);
        }
      });
      ownWindow.add(this);
      ownWindow.addNotify();
      java.awt.Insets in = ownWindow.getInsets();
      ownWindow.setSize(homeBounds.width + in.left + in.right, homeBounds.height + in.top + in.bottom);
      ownWindow.setVisible(true);
    } else {
      java.awt.Frame window = ownWindow;
      ownWindow = null;
      window.remove(this);
      home.add(this);
      setBounds(homeBounds);
      home.validate();
      home.repaint();
      window.dispose();
    }
  }

  public boolean isNewWindowVisible()
  {
    return newWindowVisible;
  }

  /** Whether the thumbnails are shown (a view mode with the page strip). */
  public boolean isThumbnailView()
  {
    int mode = getViewMode();
    return mode >= 1 && mode <= 5;
  }

  /** Whether the user can act on the page view (not a print or headless document). */
  public boolean isInteractive()
  {
    return !isHeadless() && viewerEnabled;
  }

  /** Whether the page can be zoomed: a page is shown. */
  public boolean isZoomable()
  {
    return source != null;
  }

  // ---- the document index (the list of entries the host adds)

  public void addDocumentIndexItem(String label, int type)
  {
    synchronized (documentIndex) {
      documentIndex.add(label);
      documentIndexTypes.put(label, type);
    }
  }

  public void removeDocumentIndexItem(String label)
  {
    synchronized (documentIndex) {
      documentIndex.remove(label);
      documentIndexTypes.remove(label);
    }
  }

  /** The entries of the document index. */
  public List<String> getDocumentIndex()
  {
    synchronized (documentIndex) {
      return new ArrayList<>(documentIndex);
    }
  }

  /** The source of the index list (a path or URL of a list file). */
  public void setIndexList(Object list)
  {
    this.indexList = list;
  }

  /** The source of the document index list (as setIndexList). */
  public void setDocumentIndexList(Object list)
  {
    setIndexList(list);
  }

  /** Whether the host's scripts can take Base64 data. */
  public void setBase64Supported(boolean supported)
  {
    this.base64Supported = supported;
  }

  /** Makes the viewer active or not for the host window it belongs to. */
  public void setViewerActive(boolean active, String logName, Object window)
  {
    this.viewerActive = active;
    setActive(active);
  }

  // ---- inactivity timeout

  private int timeoutSeconds = 0;
  private long lastActivity = System.currentTimeMillis();

  /** Sets the inactivity timeout, in seconds (0 for none); the time starts now. */
  public void setTimeout(int seconds)
  {
    this.timeoutSeconds = Math.max(seconds, 0);
    wakeUp();
  }

  public int getTimeout()
  {
    return timeoutSeconds;
  }

  /** Restarts the inactivity time. */
  public void wakeUp()
  {
    lastActivity = System.currentTimeMillis();
  }

  /** Stops the inactivity timeout. */
  public void stopTimeout()
  {
    timeoutSeconds = 0;
  }

  /** Whether the inactivity time has run out. */
  public boolean isTimedOut()
  {
    return timeoutSeconds > 0 && getTimeLeft() <= 0;
  }

  /** The seconds left before the inactivity timeout (the timeout when none is set). */
  public int getTimeLeft()
  {
    if (timeoutSeconds <= 0) {
      return 0;
    }
    long left = timeoutSeconds * 1000L - (System.currentTimeMillis() - lastActivity);
    return (int) Math.max(0, left / 1000);
  }

  // ---- settings the applet passes on at the start

  private double fontProperty = 25.0;
  private int nwViewMode = 0;
  private boolean printEnabled = true;
  private boolean watermarkShown = false;

  /** The font size (points) text pages use when the applet's font parameter gives one. */
  public void setFontProperty(double size)
  {
    this.fontProperty = size;
  }

  public double getFontProperty()
  {
    return fontProperty;
  }

  /** The scale pages open at (the scale setting: 0 fit height, 1 fit width, 2 whole page). */
  public void setScaleOption(int scale)
  {
    config.setChoice(ViewerSettings.scale, scale);
    setZoomMode(scale);
  }

  /** The view mode of documents opened in a new window (the nwviewmode setting; see setViewMode). */
  public void setNwViewMode(int mode)
  {
    this.nwViewMode = mode;
    config.setChoice(ViewerSettings.nwViewMode, mode);
  }

  /** Whether the document may be printed. */
  public void setPrintEnabled(boolean enabled)
  {
    this.printEnabled = enabled;
  }

  public boolean isPrintEnabled()
  {
    return printEnabled;
  }

  /** Whether the watermark is drawn over pages. */
  public void setWatermark(boolean shown)
  {
    this.watermarkShown = shown;
    view.repaint();
  }

  // =====================================================================================
  // the command queue and the other commands of the command processor

  /** The processor that runs the document's queued commands, in a thread of its own. */
  private final CommandProcessor commandProcessor = new CommandProcessor(this);
  private Thread commandThread = null;

  /** Queues a command for the document's command processor (started on first use). */
  public void enqueue(Command command)
  {
    synchronized (commandProcessor) {
      if (commandThread == null || !commandThread.isAlive()) {
        commandProcessor.reset();
        commandThread = new Thread(commandProcessor, "jiDocument-" + instanceName);
        commandThread.setDaemon(true);
        commandThread.start();
      }
    }
    commandProcessor.enqueue(command);
  }

  /** Cancels the queued commands that can be cancelled (command 133; the text is unused). */
  public void clearQueue(String unused)
  {
    commandProcessor.cancelPending();
  }

  /** Stops the drawing in progress (command 17): the cancel handler, when one is set, is run. */
  public void cancelDrawing(Object unused)
  {
    if (cancelHandler != null) {
      cancelHandler.cancel();
    }
    view.setRenderEnabled(true);
  }

  /** The colour profile pages are drawn with: 0 none, 1 sRGB, 2 CMYK, 3 CMYK converted to RGB. */
  private int colorProfile = 0;
  private Object colorProfileSource = null;

  /** Draws pages with the sRGB profile (command 36); the argument is the profile's source. */
  public void selectSrgb(Object profile)
  {
    colorProfile = 1;
    colorProfileSource = profile;
    view.repaint();
  }

  /** Draws pages with the CMYK profile (command 37). */
  public void selectCmyk()
  {
    colorProfile = 2;
    view.repaint();
  }

  /** Draws CMYK pages converted to RGB with a profile (command 38). */
  public void selectCmykToRgb(Object profile)
  {
    colorProfile = 3;
    colorProfileSource = profile;
    view.repaint();
  }

  /** Draws pages with no colour profile (command 39). */
  public void selectNoColorProfile()
  {
    colorProfile = 0;
    colorProfileSource = null;
    view.repaint();
  }

  public int getColorProfile()
  {
    return colorProfile;
  }

  /** The mouse position the next mouse command uses (command 40): a Point. */
  private Point mousePosition = null;

  public void setMousePosition(Object position)
  {
    if (position instanceof Point) {
      mousePosition = (Point) position;
    }
  }

  /** Puts the mouse position at the page's top left corner (command 41). */
  public void moveMouseToPage()
  {
    mousePosition = new Point(-view.getScrollX(), -view.getScrollY());
  }

  /** Puts the mouse position on the selected annotation (command 42). */
  public void moveMouseToAnnotation()
  {
    Annotation a = view.getSelectedAnnotation();
    if (a != null) {
      ui.awt.AwtRectangle r = view.getAnnotationRect(a);
      if (r != null) {
        mousePosition = new Point((int) (r.x + r.width / 2), (int) (r.y + r.height / 2));
      }
    }
  }

  public Point getMousePosition2()
  {
    return mousePosition;
  }

  /** The mouse points of a gesture the host replays (command 151): the two texts. */
  private String[] mousePoints = null;

  public void setMousePoints(String points, String points2)
  {
    mousePoints = new String[] { points, points2 };
  }

  /** The login the server requests are made with (command 52): bytes, text or a URL to read it from. */
  private Object login = null;

  public void prepareLogin(byte[] data)
  {
    login = data;
  }

  public void prepareLogin(String data)
  {
    login = data;
  }

  public void prepareLogin(URL data)
  {
    login = data;
  }

  /**
   * The decode tables the host names (commands 53-55): their names are kept for the filters;
   * the document reads no table itself.
   */
  private final List<String> decodeTables = new ArrayList<>();
  private boolean decodeTablesPending = false;

  public void loadDecodeTables(String raw, String name)
  {
    synchronized (decodeTables) {
      decodeTables.add(name != null ? name : raw);
    }
  }

  public void prepareUpdateDecodeTables()
  {
    decodeTablesPending = true;
  }

  public void updateDecodeTables()
  {
    decodeTablesPending = false;
  }

  public void updateDecodeTablesFromFile(String name, String file)
  {
    loadDecodeTables(file, name);
  }

  /** Draws one tile of the page (command 57): the area (x, y, w, h) of the page view is repainted. */
  public void startTile(int x, int y, int w, int h, String page, Object unused)
  {
    view.repaint(x, y, w, h);
  }

  /** Whether the splash screen is shown. */
  private boolean splashShown = true;

  /** Hides the splash screen (command 58). */
  public void hideSplashScreen(String unused)
  {
    splashShown = false;
    repaint();
  }

  /** The URL of a scaled copy of the page (commands 62/129): the page's URL and the scale, kept for the page requests. */
  private String scaledUrl = null;
  private String scaledUrlScale = null;
  private boolean scaledUrlExact = false;

  public void prepareScaledUrl(String url, String scale, boolean exact)
  {
    scaledUrl = url;
    scaledUrlScale = scale;
    scaledUrlExact = exact;
  }

  /** The watermark drawn over pages: its source (bytes, path or URL) and text. */
  private Object watermark = null;
  private String watermarkText = null;
  private Object[] watermarkDrawing = null;
  private Object[] watermarkSurround = null;

  public void prepareOpenWatermarkURL(String url, String text)
  {
    watermark = url;
    watermarkText = text;
  }

  public void prepareOpenWatermark(byte[] data)
  {
    watermark = data;
  }

  public void prepareOpenWatermark(String path)
  {
    watermark = path;
  }

  public void prepareOpenWatermark(URL url)
  {
    watermark = url;
  }

  /** How watermarks are drawn (command 76): its text, data, options and position. */
  public void drawWatermarks(String text, Object data, Object options, String position)
  {
    watermarkDrawing = new Object[] { text, data, options, position };
    view.repaint();
  }

  /** The frame drawn around watermarks (command 107). */
  public void drawWatermarkSurround(Object style, Object color, Object width)
  {
    watermarkSurround = new Object[] { style, color, width };
    view.repaint();
  }

  /** A filter definition the host hands in (command 69): bytes, a path or a URL. */
  private Object filterDefinition = null;

  public void prepareOpenFilter(byte[] data)
  {
    filterDefinition = data;
  }

  public void prepareOpenFilter(String path)
  {
    filterDefinition = path;
  }

  public void prepareOpenFilter(URL url)
  {
    filterDefinition = url;
  }

  /** The most the document cache may hold (command 70): a number of megabytes. */
  private long cacheMaxSize = 0;

  public void updateCacheMaxSize(Object size, boolean now)
  {
    if (size instanceof Number) {
      cacheMaxSize = ((Number) size).longValue();
    } else if (size instanceof String) {
      try {
        cacheMaxSize = Long.parseLong(((String) size).trim());
      } catch (NumberFormatException e) {
        jiLogManager.logText(logId, "Document: bad cache size: " + size);
      }
    }
  }

  /** The image plug-ins the host names (command 71). */
  private String[] imagePlugins = null;

  public void prepareOpenImagePlugins(String[] plugins)
  {
    imagePlugins = plugins;
  }

  /** The objects the host answers questions through (commands 77-78, 104, 108, 187), kept by kind. */
  private final Map<String, Object> proxies = new HashMap<>();

  public void setDocInfoProxy(Object proxy)
  {
    proxies.put("docInfo", proxy);
  }

  public void setOptionsProxy(Object proxy)
  {
    proxies.put("options", proxy);
  }

  public void setViewInfoProxy(Object proxy)
  {
    proxies.put("viewInfo", proxy);
  }

  public void setPainterInfoProxy(Object proxy)
  {
    proxies.put("painterInfo", proxy);
  }

  /** The configuration proxy and the switches it answers for (command 189). */
  public void setDocConfigProxy(Object proxy, boolean[] flags)
  {
    proxies.put("docConfig", proxy);
    proxies.put("docConfigFlags", flags);
  }

  /** The proxy of a kind (docInfo, options, viewInfo, painterInfo, docConfig), or null. */
  public Object getProxy(String kind)
  {
    return proxies.get(kind);
  }

  /** Lays the page view out again for the region a text names (command 79). */
  public void updateViewRegion(String unused)
  {
    view.refreshLayout();
  }

  /** Shows the page the third text gives (command 80). */
  public void renderPage(String target, String options, String page)
  {
    gotoPage(page);
  }

  /** Shows the page a text gives and paints it at once (command 81). */
  public void paintPageImmediately(String page)
  {
    gotoPage(page);
    view.flushPaint();
  }

  /** The layers drawn over pages, as the host added them. */
  private final List<Object> layers = new ArrayList<>();

  /** Adds layers (command 82). */
  public void addLayer(Object[] values, Object unused)
  {
    if (values != null) {
      synchronized (layers) {
        layers.addAll(java.util.Arrays.asList(values));
      }
      view.repaint();
    }
  }

  /** Removes a layer (command 83). */
  public void removeLayer(Object layer, Object unused)
  {
    synchronized (layers) {
      layers.remove(layer);
    }
    view.repaint();
  }

  /** The buffer the host gives decoders to write into (command 84). */
  private int[] decodeBuffer = null;

  public void setDecodeBuffer(int[] buffer)
  {
    decodeBuffer = buffer;
  }

  /** The fonts the host offers, with their colours (command 103). */
  private String[] fontNames = null;
  private Color[] fontColors = null;

  public void prepareOpenFonts(String[] names, Color[] colors)
  {
    fontNames = names;
    fontColors = colors;
  }

  /** Waits until the page view has loaded the page (command 85). */
  public void waitUntilPageLoaded(String unused)
  {
    view.waitUntilIdle();
  }

  /** Waits until the page queued has been loaded (command 137). */
  public void waitUntilPageQueued(String unused, Object unused2)
  {
    view.waitUntilIdle();
  }

  /** Waits after a page was decoded (command 97): the argument is the time in milliseconds. */
  public void waitAfterDecode(Object millis)
  {
    if (millis instanceof Number) {
      try {
        Thread.sleep(Math.max(0, ((Number) millis).longValue()));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Drops the search thread when it has finished (command 86). */
  public void killIdleThreads()
  {
    Thread t = findThread;
    if (t != null && !t.isAlive()) {
      findThread = null;
    }
  }

  /** The handler socket commands go to, and the last command sent (commands 87-88). */
  private String socketHandler = null;
  private Object[] lastSocketCommand = null;

  /** Keeps a command for the socket handler (command 87); the document has no socket of its own. */
  public void runSocketCommand(String command, Object argument)
  {
    lastSocketCommand = new Object[] { command, argument };
  }

  public Object[] getLastSocketCommand()
  {
    return lastSocketCommand;
  }

  public void setSocketHandler(String handler)
  {
    socketHandler = handler;
  }

  /** The menu shown last (command 111): the main toolbar's commands (ToolbarLayout group 1). */
  private ButtonMenu shownMenu = null;

  /**
   * Shows the menu (command 111) at the mouse position (command 40), else at the top left corner,
   * without the hidden buttons (which have no listener) and the entries of the menu groups switched
   * off (setAllMenus, setImageMenus...).
   */
  public void showMenu(String menu)
  {
    if (shownMenu == null) {
      shownMenu = new ButtonMenu(menu, instanceName, this, toolbarLayout, 1);
      add(shownMenu);
    }
    shownMenu.initialize();
    for (int i = 0; i < shownMenu.size(); i++) {
      ToolbarItem item = shownMenu.itemAt(i);
      if (!isAllMenus() || !isOffered(item, "Menus")) {
        shownMenu.remove(item.menuItem != null ? item.menuItem : item.menuCheck);
      } else {
        // enabled as the action can run, as its button is
        shownMenu.updateEnabled(item.itemId, actionsEnabled);
      }
    }
    showAtMouse(shownMenu);
  }

  public ButtonMenu getShownMenu()
  {
    return shownMenu;
  }

  /** The view states the host saved (commands 95-96, 124, 173), and the one in use. */
  private final List<ViewState> views = new ArrayList<>();
  private int currentViewIndex = -1;

  /** Saves the current view state; returns its index (command 124). */
  public int createViewIndex(String unused, Object unused2)
  {
    synchronized (views) {
      views.add(createViewState(getZoom(), view.getScrollX(), view.getScrollY(), false));
      currentViewIndex = views.size() - 1;
      return currentViewIndex;
    }
  }

  public int getCurrentViewIndex()
  {
    return currentViewIndex;
  }

  /** Goes back to a saved view state (command 96): the first argument is its index. */
  public void setCurrentViewIndex(Object index, Object unused, Object unused2, Object unused3)
  {
    int i = index instanceof Number ? ((Number) index).intValue() : parsePage(String.valueOf(index));
    synchronized (views) {
      if (i >= 0 && i < views.size()) {
        currentViewIndex = i;
        applyViewState(views.get(i), true);
      }
    }
  }

  /** The saved view states (command 173). */
  public List<ViewState> getCurrentViews()
  {
    synchronized (views) {
      return new ArrayList<>(views);
    }
  }

  /** The annotations of a page (command 125): the page the second argument gives. */
  public AnnotationList getViewAnnotations(String unused, Object page, Object unused2)
  {
    return annotations.getPageAnnotations(pageOf(page), getParentId());
  }

  /** Which named parts of the viewer show (command 98): the name and "true"/"false". */
  public void setVisibleExpert(String name, String visible)
  {
    setControl(name, Boolean.parseBoolean(visible));
  }

  /** The header of the page the argument gives (command 105), or null. */
  public ImageResult getPageImpl(Object page, Object unused)
  {
    ImageHeader h = getImageHeader(pageOf(page), null);
    return h instanceof ImageResult ? (ImageResult) h : null;
  }

  /** Whether painting is held back (frozen). */
  private boolean frozen = false;

  /** Paints the document again after it was frozen (command 119). */
  public void unfreezeDocument()
  {
    frozen = false;
    view.setPaintEnabled(true);
    view.repaint();
  }

  /** Whether text can be selected (command 120): "true" or "false". */
  public void setSelectable(String selectable, Object unused)
  {
    setSelectEnabled(Boolean.parseBoolean(selectable));
  }

  /** The names of the files that have highlights (command 131). */
  public String[] getAllHighlightFileNames()
  {
    List<String> names = new ArrayList<>();
    synchronized (findResults) {
      for (Integer page : findResults.keySet()) {
        names.add(getPageURL0Based(page - 1));
      }
    }
    return names.toArray(new String[0]);
  }

  /** Whether the file a text names has highlights (command 134). */
  public boolean getHighlightFileNames(String file, Object unused)
  {
    for (String name : getAllHighlightFileNames()) {
      if (name != null && name.equals(file)) {
        return true;
      }
    }
    return false;
  }

  /** Draws the annotations PDF pages carry (command 136): the page is drawn again. */
  public void paintPdfAnnotations()
  {
    signalRender();
  }

  /** The background of the page on show, as text (command 144): a colour name or #rrggbb. */
  public void setCurrentBackground(String color)
  {
    Color c = app.util.ViewerUtil.stringToColor(color);
    if (c != null) {
      setImageBackground(c);
    }
  }

  /** Whether the page is drawn opaque (command 149): "true" or "false". */
  public void setPageOpaque(String opaque, String unused)
  {
    pageOpaque = Boolean.parseBoolean(opaque);
    view.repaint();
  }

  private boolean pageOpaque = true;

  public boolean isPageOpaque()
  {
    return pageOpaque;
  }

  /** The style sheet EPUB pages are drawn with (command 188). */
  private Object epubStyleSheet = null;

  public void setEpubStyleSheet(Object sheet)
  {
    epubStyleSheet = sheet;
  }

  /** Runs the host's callback script after the page was drawn (command 190). */
  public void runDrawImmediatePageCallback(String callback)
  {
    view.flushPaint();
    runHostScript(callback);
  }

  /** Whether pages are decoded in several threads (command 167): "true" or "false". */
  private boolean multiThreadedDecoding = false;

  public void setMultiThreadedDecoding(String on)
  {
    multiThreadedDecoding = Boolean.parseBoolean(on);
  }

  /** The page list of a PDF, rebuilt by the host (command 175): its names become the pages. */
  public void reconstructPdfInfo(PageList list)
  {
    if (list != null && list.getNames() != null) {
      docNames = list.getNames();
    }
  }

  /** Drops the pages read ahead (command 176): the page view's cache is cleared. */
  public void disposeRange()
  {
    view.clearCache();
  }

  /** Whether the viewer's window may be resized (command 181): "true" or "false". */
  private boolean resizable = true;

  public void setResizable(String on)
  {
    resizable = Boolean.parseBoolean(on);
  }

  /** The page information of command 183 (the code gives no form): the page count and page on show, kept as "pages,page". */
  private String pageInfo = null;

  public void setPageInfoJson()
  {
    pageInfo = numPages + "," + currentPage;
  }

  /** The page's place in the view (command 185; the code gives no form): "x,y,width,height" of the viewport. */
  public String getPageBoundsJson()
  {
    Rectangle r = view.getViewport();
    return r == null ? null : r.x + "," + r.y + "," + r.width + "," + r.height;
  }

  /** Whether a page can be shown (command 193): the page the first text gives is in range. */
  public boolean isPageSupported(String page, Object unused)
  {
    int p = parsePage(page);
    return p >= 1 && p <= numPages;
  }

  /** Whether the page's filter has text (command 195; the filters give no text itself, the code no form). */
  public Boolean getPageTextJson(String page, String unused, String unused2)
  {
    app.filter.FilterContext filter = view.getFilter();
    return filter != null && filter.hasText();
  }

  /** The scroll position of the view (command 196; the code gives no form). */
  public Point getScrollMapping(String unused, String unused2)
  {
    return view.getScrollOffset();
  }

  /** Zooms in one step and paints at once (command 197); returns the new zoom in percent. */
  public Double zoomInPaint(String unused, String unused2)
  {
    zoomIn();
    view.flushPaint();
    return getZoom();
  }

  /** How the page view aligns the page (command 198; the code gives no form): the view's alignment number. */
  public String getJustifyJson()
  {
    return String.valueOf(view.getAlignment());
  }

}
