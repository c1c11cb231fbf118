package viewer.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ui.awt.ManagedTask;
import ui.awt.Worker;
import app.document.Document2;
import app.document.PageList;
import app.document.ViewerSettings;
import app.graphic.Dialogs;
import app.graphic.MessageRenderer;
import app.io.LocalCacheStore;
import app.io.PropertiesLoader;
import ji.pool.PoolItem;
import ji.pool.ResourcePool;
import ji.res.ResourceAccess;
import app.util.LayoutUtil;
import app.util.LoadResult;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.EventDispatcher;
import ji.v1event.EventSink;
import ji.applet.support.AppletCallback;
import ji.applet.support.DebugLog;
import ji.applet.support.JavaShutdownHandler;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ConfigurableSource;
import valritor.util.ProductInfo;

public class ViewONE_AppletImpl extends jiAppletContainer
        implements EventSink, ConfigurableSource, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI {

  /**
   * Moves the focus to the document where appropriate, otherwise to the applet itself.
   */
  final class FocusRequester implements Runnable {
    @Override
    public void run() {
      // Falls back to the applet's own focus when the document should take focus but none is
      // loaded yet, so a focus request is never silently dropped.
      if (ViewONE_AppletImpl.this.shouldFocusDocument()) {
        if (ViewONE_AppletImpl.this.document != null) {
          ViewONE_AppletImpl.this.document.requestFocus();
        } else {
          // The qualified super call uses the superclass's requestFocus directly and bypasses any
          // override in this class.
          ViewONE_AppletImpl.super.requestFocus();
        }
      } else {
        ViewONE_AppletImpl.super.requestFocus();
      }
    }
  }

  /**
   * Always reports the interface as available.
   * @return true (constant)
   */
  @Override
  public boolean isInterfaceOK() {
    return true;
  }

  // event handler synchronization
  private final Object dispatchLock = new Object();
  /**
   * Returns the lock shared by every instance when USE_STATIC_APPLET_DISPATCH_LOCK is set, so
   * applet inits run one at a time across the JVM; otherwise each instance only serializes against
   * itself. The flag must be settled before this is called, since a switch between calls would
   * hand out a different lock.
   */
  private Object getDispatchLock() {
    if (jiLogManager.isTrace(4)) {
      jiLogManager.logText(logName, "Requesting dispatch lock");
    }
    if (USE_STATIC_APPLET_DISPATCH_LOCK) {
      return staticLock;
    } else {
      return instanceLock;
    }
  }
  /**
   * Shared by all instances; used only while USE_STATIC_APPLET_DISPATCH_LOCK is true.
   */
  static final Object staticLock = new Object();
  final Object instanceLock = new Object();
  boolean layoutEnabled = true;
  /**
   * Static, so it decides for every instance whether init takes the dispatch locks.
   */
  private static boolean synchronizeOpen = true;

  private boolean settingsApplied;

  /**
   * Runs at most once per instance. The flag is set even when reading or applying the override
   * throws, so a failed override is not retried on a later call.
   */
  private final void applySystemOverrides() {
    if (!settingsApplied) {
      try {
        applyDocumentEvent(ViewerSettings.allowSystemPropertyOverride);
        applyDocumentEvent(ViewerSettings.systemPropertyOverride);
        // The override string is only applied when allowSystemPropertyOverride is true; both
        // settings are registered first so the property reads below can see them.
        if (PropertyAccess.getBooleanProperty(ViewerSettings.allowSystemPropertyOverride,
            logName)) {
          LayoutUtil.applyOverride(PropertyAccess
              .getStringProperty(ViewerSettings.systemPropertyOverride, logName));
        }
      }
      catch (Exception e) {
        // ignore any errors here
      }
      settingsApplied = true;
    }
  }

  /**
   * Synchronized so that concurrent constructions never get the same number. Post-increment with a
   * start value of 1 gives "-a1" to the first viewer, "-a2" to the second and so on.
   */
  private static synchronized int nextInstance() {
    return instanceCounter++;
  }

  public ViewONE_AppletImpl() {
    this(nextInstance());
  }

  /**
   * Construct a viewer whose log name is derived from the given instance number.
   */
  public ViewONE_AppletImpl(int v) {
    // Every per-instance registry below is keyed by this name, so it must be set before any of
    // those calls. An instance number of 7 gives "-a7".
    logName = "-a" + v;
    ViewerUtil.registerObject(this, logName);
    jiLogManager.resetLogTimes(logName);
    // Makes getActualApplet return this instance until another parent is set.
    setParentApplet(this);
    ViewerUtil.registerLoadFlags(logName);
    // Clears load flag one so showStatus is not suppressed from the start.
    ViewerUtil.setLoadFlagOne(logName, false);
  }

  /**
   * Return the instance counter, used for diagnostics.
   */
  @Override
  public final int getInstanceCount() {
    // Returns the next number nextInstance will hand out, not a live count: after two no-arg
    // constructions it is 3. The read is not synchronized with nextInstance.
    return instanceCounter;
  }

  /**
   * Return a unique id for the instance, used for diagnostics.
   */
  @Override
  public final String getInstanceId() {
    return logName;
  }

  /**
   * Set the installation path.
   */
  @Override
  public void setInstallationPath(String path) {
    ViewerUtil.setDocumentId(path);
  }

  @Override
  public void setParentApplet(Applet parent) {
    applet = parent;
  }

  @Override
  public final void setUsingCustomClassLoader(boolean ucl) {
    ViewerUtil.setTrial(ucl);
  }

  /**
   * Get the parent applet, or this viewer if no parent applet has been set.
   */
  public final Applet getActualApplet() {
    // Only null if setParentApplet(null) was called, because the constructor sets the field to
    // this.
    if (applet != null) {
      return applet;
    }
    return this;
  }

  @Override
  public void setCachedMessageInfo(byte[] array, String library) {
    ViewerUtil.setCachedBytes(array, library);
  }

  @Override
  public void setCachedVersionInfo(byte[] array) {
    ResourceAccess.setCachedVersion(array);
  }

  @Override
  public void setCachedLicInfo(byte[] array) {
    // Keeps the caller's array itself, so later changes to that array are visible here.
    cacheSeed = array;
  }

  /**
   * Return the applet code base.
   *
   * @return URL
   */
  @Override
  @SuppressWarnings({"deprecation", "UnnecessaryFullyQualifiedName"})
  public URL getCodeBase() {
    @SuppressWarnings("deprecation") Applet a = getActualApplet();
    // When the parent is this instance, the superclass is asked directly; calling a.getCodeBase()
    // would re-enter this method without end. The same holds for the context, document base and
    // status methods below.
    if (a == this) {
      return super.getCodeBase();
    } else {
      if (a != null) {
        return a.getCodeBase();
      }
    }
    if (jiLogManager.isTrace(11)) {
      jiLogManager.logText(logName, "Unable to retrieve codebase");
    }
    return null;
  }

  /**
   * Return the applet context.
   *
   * @return AppletContext
   */
  @Override
  @SuppressWarnings({"UnnecessaryFullyQualifiedName", "deprecation"})
  public AppletContext getAppletContext() {
    @SuppressWarnings("deprecation") Applet a = getActualApplet();
    if (a == this) {
      return super.getAppletContext();
    } else {
      if (a != null) {
        return a.getAppletContext();
      }
    }
    return null;
  }

  /**
   * Return the applet document base.
   *
   * @return URL
   */
  @Override
  @SuppressWarnings({"UnnecessaryFullyQualifiedName", "deprecation"})
  public URL getDocumentBase() {
    @SuppressWarnings("deprecation") Applet a = getActualApplet();
    if (a == this) {
      return super.getDocumentBase();
    } else {
      if (a != null) {
        return a.getDocumentBase();
      }
    }
    return null;
  }

  /**
   * Show status text in an applet viewer.
   *
   * @param sStatus String
   */
  @Override
  @SuppressWarnings({"UnnecessaryFullyQualifiedName", "deprecation"})
  public void showStatus(String sStatus) {
    // Status text is dropped entirely while load flag one is set for this instance.
    if (ViewerUtil.isLoadFlagOne(logName)) {
      return;
    }
    @SuppressWarnings("deprecation") Applet a = getActualApplet();
    if (a == this) {
      super.showStatus(sStatus);
    } else {
      if (a != null) {
        a.showStatus(sStatus);
      }
    }
  }

  private final void registerDocumentSettings() {
    // The platform mode and the system overrides come before the other settings are applied.
    ProductInfo.setMode(ProductInfo.Platform.JAVA);
    applySystemOverrides();
    applyDocumentEvent(ViewerSettings.useJRECacheForRepositoryFiles);
    applyDocumentEvent(ViewerSettings.disableJREPluginCache);
    applyDocumentEvent(ViewerSettings.useJRECacheForCustomResources);
    applyDocumentEvent(ViewerSettings.installJSShutdownHandler);
    applyDocumentEvent(ViewerSettings.JSShutdownHandlerEvent);
    applyDocumentEvent(ViewerSettings.jvmShutdownFix);
    applyDocumentEvent(ViewerSettings.enableShutdownDialogs);
    applyDocumentEvent(ViewerSettings.JSNewlines);
    // Only this setting is guarded; a failure here is logged and the rest still apply, while an
    // exception from any other setting leaves this method and aborts init.
    try {
      applyDocumentEvent(ViewerSettings.contentLengthIgnoreUnset);
    }
    catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    applyDocumentEvent(ViewerSettings.proAboutMenuText);
    applyDocumentEvent(ViewerSettings.ProcessDocnBOM);
    applyDocumentEvent(ViewerSettings.ProcessFileListBOM);
    applyDocumentEvent(ViewerSettings.ResourceToURLEncoding);
    applyDocumentEvent(ViewerSettings.useWindowsTempPath);
    applyDocumentEvent(ViewerSettings.obfuscate);
    applyDocumentEvent(ViewerSettings.standard);
    applyDocumentEvent(ViewerSettings.TemporaryFileConfiguration);
  }

  private final void loadStartupOptions() {
    try {
      // If reading the parameter throws, usePool keeps its previous value.
      usePool = isTrueValue(getParameterWithDefault("documentPool", null));
    }
    catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    jiLogManager.initTrace(logName, this);
    applyDocumentEvent(ViewerSettings.IMCWVshutdownFix);
    try {
      String code = getParameter("shutdownDialogCode");
      // A missing or blank parameter turns the shutdown dialog code off; it is not left at its
      // prior static value.
      if (!ViewerUtil.isBlankValue(code)) {
        Document2.shutdownDialogCodeEnabled = isTrueValue(code);
      } else {
        Document2.shutdownDialogCodeEnabled = false;
      }
      if (Document2.shutdownDialogCodeEnabled) {
        jiLogManager.logText(logName, "Shutdown dialog code enabled");
      }
    }
    catch (Exception ex1) {
      // ignored
    }
    try {
      // The disableShutdownDialogs parameter is stored in initialized; it is true only for a
      // non-empty value that isTrueValue accepts.
      String disable = getParameterWithDefault("disableShutdownDialogs", null);
      if (disable != null && disable.length() > 0) {
        initialized = isTrueValue(disable);
      } else {
        initialized = false;
      }
    }
    catch (Exception ex1) {
      // ignored
    }
    try {
      String disable = getParameterWithDefault("disableShutdownFix", null);
      if (disable != null && disable.length() > 0) {
        shutdownFixDisabled = isTrueValue(disable);
      } else {
        shutdownFixDisabled = false;
      }
    }
    catch (Exception ex1) {
      // ignored
    }
    ThreadUtil.instance().release();
    applyDocumentEvent(ViewerSettings.startupOption);
  }

  /**
   * Install the JavaScript and Java shutdown handlers where enabled and supported, and publish
   * whether shutdown dialogs may be shown.
   */
  private void installShutdownHandlers() {
    // The JS handler is only installed once, when the shutdown fix is not disabled and
    // installJSShutdownHandler is set; an existing listener is never replaced.
    if (!shutdownFixDisabled
        && PropertyAccess.getBooleanProperty(ViewerSettings.installJSShutdownHandler, logName)) {
      if (shutdownListener == null) {
        Applet a = getActualApplet();
        if (a instanceof Applet) {
          Object win = getJSWindow();
          shutdownListener = DebugLog.createShutdownHandler(logName, a, this, win, containerMode);
          if (shutdownListener != null) {
            DebugLog.log(logName, "JS shutdown handler installed successfully");
            // The command thread is started only after a JS handler was created.
            startCommandThread();
          } else {
            DebugLog.log(logName, "Problem with JS shutdown handler - null");
          }
        } else {
          DebugLog.log(logName, "Problem with JS shutdown handler - can't obtain parent applet");
        }
      } else {
        DebugLog.log(logName, "Not installing JS shutdown handler - something already registered");
      }
    } else {
      DebugLog.log(logName, "Not installing JS shutdown handler - not enabled");
    }
    if (isAppletShuttingDown() || clientStopped) {
      DebugLog.log(logName, "Not installing Java shutdown handler - applet is already shutting down");
    } else {
      // The Java handler is a fallback: it is only created when shutdown dialogs are not disabled,
      // the fix is not disabled and no JS handler exists.
      if (!initialized && !shutdownFixDisabled && shutdownListener == null) {
        if (JavaShutdownHandler.isSupportedContainer(containerType, containerMode, logName)) {
          DebugLog.log(logName, "Installing Java shutdown handler");
          shutdownListener = new JavaShutdownHandler(logName, frame, containerType, containerMode);
        } else {
          DebugLog.log(logName, "Not installing Java shutdown handler - invalid container type");
        }
      }
      if (shutdownFixDisabled) {
        DebugLog.log(logName, "Not installing shutdown fix - disabled by parameter");
      }
    }
    // The published flag ends up false when shutdown dialogs are disabled or the viewer is
    // shutting down, true under enableShutdownDialogs, and otherwise the listener's isActive,
    // false when there is no listener.
    boolean blockDialogs = false;
    if (initialized) {
      DebugLog.log(logName, "Shutdown dialog: all shutdown dialogs disabled");
      blockDialogs = false;
    } else {
      if (PropertyAccess.getBooleanProperty(ViewerSettings.enableShutdownDialogs, logName)) {
        DebugLog.log(logName, "Shutdown dialog: all shutdown dialogs enabled override");
        DebugLog.log(logName, "Shutdown dialog: answer would have been " +
            ((shutdownListener == null) ? false : shutdownListener.isActive()));
        blockDialogs = true;
      } else {
        if (shutdownListener != null) {
          blockDialogs = shutdownListener.isActive();
        }
      }
    }
    // if the viewer is currently being destroyed, prohibit the display of the close dialog
    if (isAppletShuttingDown()) {
      DebugLog.log(logName, "Turning off shutdown dialogs - viewer is already shutting down");
      blockDialogs = false;
    }
    // publish the flag
    ViewerUtil.setLoadFlagZero(logName, blockDialogs);
    if (PropertyAccess.getBooleanProperty(ViewerSettings.jvmShutdownFix, logName)) {
      // Only container types 5 and 3 get the lifecycle extension, and only when some listener was
      // installed above. Any exception is swallowed; it is logged only when tracing is on.
      if (containerType == 5
          || containerType == 3) {
        if (jiLogManager.isTrace(11) || jiLogManager.isTrace(4)) {
          jiLogManager.logText(logName, "Attempting to install IE shutdown handler");
        }
        try {
          if (shutdownListener != null) {
            if (jiLogManager.isTrace(11) || jiLogManager.isTrace(4)) {
              jiLogManager.logText(logName, "Setting IE shutdown handler on EP4");
            }
            ji.ext.AppletLifecycle lifecycle =
                new ji.ext.AppletLifecycle(this, logName);
            shutdownListener.onExtension(lifecycle);
          }
        }
        catch (Exception e) {
          if (jiLogManager.isTrace(11) || jiLogManager.isTrace(4)) {
            jiLogManager.logText(logName, "Unable to install IE shutdown handler: " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Hook to perform any additional initialization required.
   */
  @Override
  public void init() {
    // The feature set is created before anything else in init, since the settings applied below
    // are registered under the same log name.
    featureSet = ViewerSettings.forInstance(logName);
    featureSet.setCodebase(getCodeBase());
    permissions = new JsSecurityPolicy(logName, new JsSecurityPolicy.DeniedListener() {
      @Override
      public void onDenied(String message) {
        // The document field is read when a denial happens, not when the listener is created, so
        // the message is tied to the current document, which may still be null.
        Dialogs.showLocalizedMessage(message, document, logName);
      }
    });
    try {
      // The thread name gains the resource description and the log name, e.g. "main" becomes "main
      // <description> -a1". A failure in describe is caught as Throwable so naming still goes
      // ahead.
      String threadName = Thread.currentThread().getName();
      try {
        String resourceInfo = ResourceAccess.describe(logName, false);
        threadName += " " + resourceInfo;
      }
      catch (Throwable t) {
        jiLogManager.handleException(logName, t);
      }
      threadName += " " + logName;
      Thread.currentThread().setName(threadName);
      // Startup options must be read before the document settings are registered.
      loadStartupOptions();
      registerDocumentSettings();
      // Only the exact strings "true" and "false" change the flag; anything else leaves it as it
      // was. The flag is static, so the last instance to set it decides for all instances, and it
      // must be set before getDispatchLock is called below.
      String oldLock = getParameterWithDefault("useStaticAppletDispatchLock", null);
      if ("false".equals(oldLock)) {
        USE_STATIC_APPLET_DISPATCH_LOCK = false;
      }
      else if ("true".equals(oldLock)) {
        USE_STATIC_APPLET_DISPATCH_LOCK = true;
      }
      if (jiLogManager.isTrace(4)) {
        jiLogManager.logText(logName,
                             "init start " + Thread.currentThread().getName() + " " + logName);
      }
      if (jiLogManager.isTraceNet() || jiLogManager.isTrace(18)) {
        jiLogManager.logText(logName, "Applet Init");
      }
      frame = DebugLog.findParentContainer(logName, getActualApplet());
      // Without a parent container init stops here: container type and mode stay 0 and initApplet
      // never runs, though the finally block still logs.
      if (frame == null) {
        if (jiLogManager.isTrace(4)) {
          jiLogManager.logText(logName, "parent container null, aborting");
        }
        return;
      }
      containerType = DebugLog.getContainerType(logName, frame);
      containerMode = DebugLog.getContainerMode(containerType, frame, logName);
      commandsEnabled = true;
      if (jiLogManager.isTrace(11)
          || jiLogManager.showAppletSynchronize
          || jiLogManager.showClose
          || jiLogManager.isTrace(33)
          || jiLogManager.isTrace(4)) {
        if (synchronizeOpen) {
          jiLogManager.logText(logName, "init synchronizing...");
        }
        else {
          jiLogManager.logText(logName, "init pre-start...");
        }
      }
      if (synchronizeOpen) {
        // The outer lock comes from getDispatchLock and the inner one is private to this instance.
        // Any code that holds both must take them in this same order to avoid a deadlock.
        synchronized (getDispatchLock()) {
          if (jiLogManager.isTrace(33)) {
            jiLogManager.logText(logName, "init synchronized 1");
          }
          synchronized (dispatchLock) {
            if (jiLogManager.isTrace(33)
                || jiLogManager.isTrace(4)) {
              jiLogManager.logText(logName, "init synchronized 2");
            }
            initApplet();
            if (jiLogManager.isTrace(33)
                || jiLogManager.isTrace(4)) {
              jiLogManager.logText(logName, "init end synchronized");
            }
          }
        }
        if (jiLogManager.isTrace(33) ||
            jiLogManager.showClose) {
          jiLogManager.logText(logName, "init released dispatch lock");
        }
      }
      else {
        initApplet();
      }
    }
    catch (Exception e) {
      jiLogManager.handleException(logName, e);
      return;
    }
    finally {
      if (jiLogManager.isTraceNet()) {
        jiLogManager.logText(logName, "Applet Init done");
      }
      if (jiLogManager.isTrace(4)) {
        jiLogManager.logText(logName,
                             "init end " + Thread.currentThread().getName() + " " + logName);
      }
    }
  }

  private Window frame;
  public static final boolean SHUTDOWN_DIALOG_CODE_ON = true;

  public static final int NORTH = 0;
  public static final int EAST = 1;
  public static final int SOUTH = 2;
  public static final int WEST = 3;

  /**
   * Defaults to false until an init reads the useStaticAppletDispatchLock parameter.
   */
  public static boolean USE_STATIC_APPLET_DISPATCH_LOCK;
  private int containerType = 0;
  private int containerMode = 0;
  private static LocalCacheStore localCache;

  public static final Object EventProcessorLOCK = new Object();

  /**
   * Layout parameters.
   */
  public static final int FULLPAGE = 0;
  /**
   * Layout parameters.
   */
  public static final int THUMBS_WEST = 1;
  /**
   * Layout parameters.
   */
  public static final int THUMBS_NORTH = 2;
  /**
   * Layout parameters.
   */
  public static final int THUMBS_EAST = 3;
  /**
   * Layout parameters.
   */
  public static final int THUMBS_SOUTH = 4;
  /**
   * Layout parameters.
   */
  public static final int THUMBS_ONLY = 5;
  /**
   * Layout parameters.
   */
  public static final int TWO_PAGE = 6;
  /**
   * Name of the parameter holding encrypted parameters.
   */
  public static final String PARAM_ENCRYPTED_PARAMETERS = "encConfig";

  public final Map<String, String> htmlParamsList = new HashMap<String, String>();

  /**
   * Rescaling parameters.
   */
  public static final int SCALE_FTOH = 0;
  /**
   * Rescaling parameters.
   */
  public static final int SCALE_FTOW = 1;
  /**
   * Rescaling parameters.
   */
  public static final int SCALE_BEST_FIT = 2;
  /**
   * Rescaling parameters.
   */
  public static final int SCALE_ZOOM = 3;

  private final int unsetValue = -1;
  private final int defaultIndex = 1;

  PageList currentDocument;
  protected Document2 document;
  private PoolItem poolEntry;
  static ResourcePool pool;
  private boolean usePool;

  private Applet applet;

  private String language;
  private String description;
  private String currentDocName;
  private String baseFilename;
  private String pageCount;
  private String dataPage;
  private String appletName2;
  private String codeName;
  private String zoomLevel;
  private String hyperlink;
  private String contextFlag;
  private String openPageIndex;

  private String[] documentUrls;
  private String[] paramNames;
  private String[] customParams;
  private String[] docThumbs;
  private String[] imageUrls;
  private String backgroundImagePageNumber;
  private String backgroundImage;
  private String alternateDocument;
  private String[] backgroundImages;
  private String iconUrl;
  private String[] argValues;
  private final StringHolder paramValue = new StringHolder();

  private String appletName;
  private String[] customResources;
  private String[] documentIndexNames;
  private String[] menuNames;

  private String logTagName;
  private String[] indexes;
  private String cacheKey2;
  private String docRefName;
  private String[] backgroundColorSpecs;
  private String[] docIndexes;
  private String[] docNames;

  private String[] attributeNames;
  private String[] docFlags;
  private String[] bar1Buttons;
  private String[] bar2Buttons;
  private String[] bar3Buttons;
  private String[] argumentNames;
  private String defaultDoc;
  private String cacheKey;
  private String fontFaceDefault;
  private String fontBoldFlag;
  private String archivePath;
  private String fontSize;
  private String errorMessage;
  private String layoutMode;
  private String printingNotesText;
  private String printNoteAnnotation;
  private String enhance;
  private String enhanceMode;
  private String baseUrl;
  private String appletTitle;
  private String annotationsEnabled;
  private String documentLoadUrl;
  private String[] headerNames;
  private String annotationTextBold;

  private String bgName;
  private String documentBaseCache;
  private String dialogsEnabled;
  private String baseTarget;
  private String areaZoom;
  private String fileBase;
  private String docBase;

  private String mayscriptTag;
  private String windowName;
  private String bpName;
  private String keepAliveTime;
  private String dateFormat;
  private String bootScript;
  private String enhanceButton;
  private String bundleName;
  private String backgroundImage2;
  private String imageBackColor;
  private String allButtons;
  private String printTitle;
  private String bootState;
  private String allMenus;
  private String allKeys;
  private String eventHandler;
  private String annotationHideFlag;
  private String serverEventInterest;
  private String serverEventHandler;
  private String serverFileMonitor;
  private String logHandler;
  private String documentId;
  private String openOnClick;
  private String imageName;
  private String openOnClickTarget;
  private String hyperlinkTarget;
  private String annotationClip;
  private String autoScroll;
  private String adjustOptions;
  private String adjustControls1;
  private String adjustControls4;
  private String adjustControls8;
  private String adjustControls24;
  private String adjustBars;
  private String brightness;

  private String contrast;

  private String newWindow;
  private String gamma;
  private String cachePath;
  private String cursorName;
  private String hoverName;
  private String cancelUrl;
  private String defaultRotateDoc;
  private String defaultTransformDoc;
  private String defaultAutoLimitPDFResolution;
  private String autoLimitPDFResolutionValue;
  private String highMemTrigger;
  private String defaultPDFPixelDepth;
  private String defaultPDFResolution;
  private String fontCache;
  private String adjustFontScale;
  private String defaultFontHeight;
  private String annotationList;
  private String commentsFlag;
  private String fileButtonClose;
  private String fileButtonSave;
  private String fileKeys;
  private String fileKeyOpen;
  private String fileKeyClose;
  private String fileKeySave;
  private String newWindowKey;
  private String bookmarkUrl;
  private String bookmarkTitle;
  private String documentBase;
  private String documentBaseFlag;
  private String saveAllOptions;
  private String readOnlyFlag;
  private String licenseKey2;
  private String licenseKey;
  private String fileMenus;
  private String fileMenuOpen;
  private String fileMenuClose;
  private String fileMenuSave;
  private String menuNewWindow;
  private String gridOptionsA;
  private String gridOptionsB;
  private String imageKeys;
  private String gridOptionsC;
  private String imageMenus;
  private String gridOptionsD;
  private String invertButtons;
  private String invertKeys;
  private String invertMenus;
  private String pageButtons;
  private String pageKeys;
  private String searchWhole;
  private String pageMenus;
  private String searchLimit;

  private boolean initialized;
  private boolean shutdownFixDisabled;

  private String copyAllowed;
  private String copyFormat;
  private String printMenus;
  private String printStickyMenus;
  private String exportPath;
  private String exportFormat;
  private String importPath;
  private String pageModeOptions;
  private String thumbnailWidth;
  private String thumbnailHeight;
  private String hideMenu;
  private String cacheMenus;
  private String helpMenus;
  private String hideStatus;
  private String hideSidebar;
  private String backColor;
  private String foreColorKey;
  private String[] foregroundColors;
  private String activeColor;
  private String activeColor1;
  private String activeColor2;

  private boolean modifying;
  private boolean modified;
  private String mayScript;
  private String licenseText;

  private String crc32ChecksumFile;

  private String emptyClipboardOnClose;
  private String printDuplex;
  private String cabBase;
  private String archive;
  private String exitPath;
  private String width;
  private String height;
  private String fitMode;
  private String fitWidth;
  private String errorText;
  private String errorDetail;
  private String docCompare;
  private String defaultLinkViewer;
  private String fitTypeName;
  private String enableSelect;
  private JsSecurityPolicy permissions;
  private String enableCopy;
  private String rotationSetting;
  private String autoPaging;
  private String autoPagingAlways;
  private String autoPagingTime;
  private String eventHandlerError;
  private String cabBase2;
  private String archiveName;
  private String rulerUnits;
  private String angleUnits;
  private String hookUrl;
  private String annotateEdit;
  private String defaultAnnotationFont;
  private String annotationFont;
  private String annotationFontHeight;
  private String fontPath;
  private String fontSizeC;
  private PropertyAccess featureSet;
  private String annotationStart;
  private String annotationCache;
  private String annotationNoteSize;
  private String annotationSave;
  private String annotationSaveServlet;
  private String annotationSavePost;
  private String annotationPostPrefix;
  private String annotationFile;
  private String annotationTemplate;
  private String annotationEncoding;
  private boolean hiddenFlag;
  private String annotationDblClick;
  private String[] alternateUrls;
  private String[] alternateUrls2;
  private String securityDialogJar;
  private String[] alternateUrls3;
  private String annotationLocalSave;
  private String autoCompleteFlag;
  private String[] annotationStamps;
  private String[] annotationStampProperties;

  private String sourceName;
  private String adminFlag;
  private boolean userAdmin;
  private String imageSave;
  private String imageSaveServlet;
  private String imageSavePost;
  private String frameOption;

  private class StringHolder {
    String value;
  }

  MessagePanel applicationHandler;
  MessageRenderer appletMessage;
  private Rectangle innerBounds;

  Object[] pageData;
  URL[] separatorUrls;
  String[] errorTexts;
  String[] parameters;
  Object[] pageIndex;
  String[] labelTexts;
  Color[] labelColors;
  String[] labelSubTexts;
  Color[] labelSubColors;
  String[] docLabelTexts;
  Color[] docLabelColors;
  int[] rotations;

  private String noDDrawProperty;

  private String annotationPropertyDelimiter1 = "<";
  private String annotationPropertyDelimiter2 = ">";
  private String annotationPropertyDelimiter3 = "=";
  private boolean useDefaultDelimiters;
  private String cacheRule;
  private boolean openInProgress;

  protected boolean active;
  private boolean destroyed;
  private int initCount = 0;
  private boolean commandsEnabled = true;
  private Dimension appletSize;

  private boolean mayScriptValue;
  private boolean mayScriptChecked;

  private boolean destroying;
  private boolean stopping;
  private static boolean browserRestartRequired;
  private boolean clientStopped;
  private boolean clientDestroyed;

  private String overlayAdjustmentX;
  private String overlayAdjustmentY;
  private String overlayAdjustmentUnits;
  private String overlayAdjustmentStep;
  private String overlayRotationAdjustment;
  private String overlayBackgroundAdjustmentX;
  private String overlayBackgroundAdjustmentY;
  private String overlayBackgroundRotationAdjustment;
  private String overlayBackgroundAdjustmentUnits;
  private String overlayBackgroundAdjustmentStep;

  private String overlayRotationOriginX;
  private String overlayRotationOriginY;
  private String overlayBackgroundRotationOriginX;
  private String overlayBackgroundRotationOriginY;
  private String overlayRotationDegrees;
  private String overlayBackgroundRotationDegrees;

  private String overlayRotationUnits;
  private String overlayBackgroundRotationUnits;
  private String fontProperty;
  private String overlayBackgroundRotationCentre;
  private String dpiString;

  private String[] overlayAdjustmentXValues;
  private String[] overlayAdjustmentYValues;
  private String[] overlayBackgroundAdjustmentXValues;
  private String[] overlayBackgroundAdjustmentYValues;
  private String[] cacheKeys;
  private String[] overlayBackgroundRotationAdjustmentValues;
  private String[] overlayRotationOriginXValues;
  private String[] overlayRotationOriginYValues;
  private String[] overlayBackgroundRotationOriginXValues;
  private String[] overlayRotationUnitsValues;
  private String[] overlayBackgroundRotationUnitsValues;
  private String[] overlayRotationDegreesValues;
  private String[] urlList2;
  private String[] fontList;
  private String[] printOptionValues;
  private String[] printOptionNames;
  private String[] printOptionLabels;
  private String[] annotationValues;
  private String[] markList;
  private String[] annotationNames;

  private Worker commandProcessor;
  private CommandProcessor commandQueue;
  private AppletSupport appletSupport;
  protected boolean showUi = true;
  private boolean useCommandQueue = true;
  private boolean queueFlag;
  private LoadResult lastLoadResult;
  private ManagedTask primaryTask;
  private ManagedTask secondaryTask;

  private boolean quickStop;
  private boolean localInstalled;

  private static boolean debugMode;
  private static boolean debugFlag;
  private static boolean shutdownPending;
  private static String pendingStartup;
  /**
   * Static, so a single task is shared by all viewer instances.
   */
  private static ManagedTask sharedTask = new ManagedTask("jiApplet1");
  private static int instanceCounter = 1;
  private boolean startupFlag;
  private String statusText;
  private AppletCallback shutdownListener;
  private PropertiesLoader propertiesLoader;
  private boolean propertiesLoaded;
  protected String logName;
  private final Map<Integer, EventDispatcher.Listener> eventListeners = new HashMap<>();
  private int lastEventId = -1;
  private boolean eventFlag;
  private int eventCount;
  private byte[] cacheSeed;
  /**
   * Each thread sees its own value, independent of which viewer instance it runs for.
   */
  static ThreadLocal<String> threadContext = new ThreadLocal<>();
  Rectangle workBounds = new Rectangle();
  Rectangle tempBounds = new Rectangle();
}
