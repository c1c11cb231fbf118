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
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;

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
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.EventDispatcher;
import ji.applet.support.AppletCallback;
import ji.applet.support.DebugLog;
import ji.applet.support.JavaShutdownHandler;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ProductInfo;
import ji.annotate.api.Annotation;
import app.document.Command;
import app.document.DocumentItem;
import app.document.ViewerConfig;
import app.image.BackgroundImageMode;
import app.image.ImageType;
import app.io.CacheStreamOpener;
import app.io.IoResource;
import app.util.AppEnvironment;
import app.util.Base64Encoder;
import app.util.ColorTheme;
import app.util.CommonUtil;
import app.util.LocalInstall;
import app.util.UrlCodec;
import app.util.UrlPaths;
import app.util.UrlReader;
import app.util.WritablePropertyMap;
import font.FontRegistry;
import font.FontUtils;
import ji.applet.support.JsCaller;
import ji.applet.support.JsShutdownHandler;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import ji.document.pool.DocumentPoolItemKey;
import ji.document.pool.jiDocumentPoolItemDefaults;
import ji.logging.jiLogger;
import ji.pool.DefaultPoolSettings;
import ji.pool.ObjectPool;
import ji.res.ImageOps;
import ji.res.MessageResources;
import ji.res.Messages;
import ji.res.ProductNames;
import ji.res.Resources;
import ji.res.StringResources;
import ji.sec.NativeLibraryLoader;
import ji.v1event.ChainableStatusListener;
import ji.v1event.EventMessage;
import ji.v1event.ViewerEventListener;
import ui.awt.AnnotationGroup;
import ui.awt.ComponentUtils;
import valritor.io.CacheManager;
import valritor.util.FileInfo;
import valritor.util.MessageDecoder;
import valritor.util.ProductNameFormat;
import valritor.util.ScriptException;
import valritor.util.SecurityJarInfo;
import valritor.util.TextUtil;


public class ViewONE_AppletImpl extends jiAppletContainer
        implements ViewerEventListener, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI {

  /**
   * Moves the focus to the document where appropriate, otherwise to the applet itself.
   */
  final class FocusRequest implements Runnable {
    @Override
    public void run() {
      // Falls back to the applet's own focus when the document should take focus but none is
      // loaded yet, so a focus request is never silently dropped.
      if (ViewONE_AppletImpl.this.isDocumentReady()) {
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
    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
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
    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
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
    applyDocumentEvent(ViewerSettings.documentCookies);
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
      if (!ViewerUtil.isEmpty(code)) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
          jiLogManager.logText(logName, "Attempting to install IE shutdown handler");
        }
        try {
          if (shutdownListener != null) {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
              jiLogManager.logText(logName, "Setting IE shutdown handler on EP4");
            }
            ji.ext.AppletLifecycle lifecycle =
                new ji.ext.AppletLifecycle(this, logName);
            shutdownListener.onExtension(lifecycle);
          }
        }
        catch (Exception e) {
          if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
        jiLogManager.logText(logName,
                             "init start " + Thread.currentThread().getName() + " " + logName);
      }
      if (jiLogManager.isTraceNet() || jiLogManager.isTrace(jiLogManager.TRACE_DECOMP)) {
        jiLogManager.logText(logName, "Applet Init");
      }
      frame = DebugLog.findParentContainer(logName, getActualApplet());
      // Without a parent container init stops here: container type and mode stay 0 and initWorker
      // never runs, though the finally block still logs.
      if (frame == null) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
          jiLogManager.logText(logName, "parent container null, aborting");
        }
        return;
      }
      containerType = DebugLog.getContainerType(logName, frame);
      containerMode = DebugLog.getContainerMode(containerType, frame, logName);
      commandsEnabled = true;
      if (jiLogManager.isTrace(jiLogManager.TRACE)
          || jiLogManager.showAppletSynchronize
          || jiLogManager.showClose
          || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)
          || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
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
          if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) {
            jiLogManager.logText(logName, "init synchronized 1");
          }
          synchronized (dispatchLock) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)
                || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
              jiLogManager.logText(logName, "init synchronized 2");
            }
            initWorker();
            if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)
                || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
              jiLogManager.logText(logName, "init end synchronized");
            }
          }
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) ||
            jiLogManager.showClose) {
          jiLogManager.logText(logName, "init released dispatch lock");
        }
      }
      else {
        initWorker();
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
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

  /////////////////////////////
  ///////////////////////////// HTML and Arguments
  /////////////////////////////////////////////////////////////////////////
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
  /** the document viewer component */
  protected Document2 document;
  /** Pool item wrapping the document when pooling is enabled */
  private PoolItem poolEntry;
  /**
   * Static, so one pool is shared by every instance loaded by the same class loader.
   */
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
  /** Name of the document whose parameters were loaded last. */
  private final StringHolder paramValue = new StringHolder();

  private String appletName;
  private String[] customResources;
  private String[] documentIndexNames;
  private String[] pageLabels;

  private String logTagName;
  private String[] indexes;
  private String cacheKey2;
  private String docRefName;
  private String[] pageLabelColors;
  private String[] thumbLabels;
  private String[] docThumbLabels;

  private String[] thumbLabelColors;
  private String[] docThumbLabelColors;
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
  private String docBase; // used for the <documentbase> macro

  private String mayscriptTag;
  private String windowName;
  private String bpName;
  private String keepAliveTime;
  private String dateFormat;
  // Instance variables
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
  //Event handler to be notified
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
  private String selectKeys;
  private String pageMenus;
  private String selectMenus;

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
  private String viewKeys;
  private String thumbnailHeight;
  private String viewMenus;
  private String cacheMenus;
  private String helpMenus;
  private String preferenceMenus;
  private String scrollbarsFlag;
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
  private String displayWidth;
  private String displayHeight;
  private String fitMode;
  private String fitWidth;
  private String errorText;
  private String errorDetail;
  private String docCompare;
  private String defaultLinkViewer;
  private String fitTypeName;
  private String enableSelect;
	
  /** Permission set which manages operation of JS API calls */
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
  private ViewerSettings featureSet;
  private String annotationStart;
  private String annotationCache;
  private String annotationNoteSize;
  private String annotationSave;
  /** The annotation save servlet. */
  private String annotationSaveServlet;
  /** The annotation save post name. */
  private String annotationSavePost;
  /** The annotation post prefix. */
  private String annotationPostPrefix;
  private String annotationFile;
  private String annotationTemplate;
  private String annotationEncoding;
  private boolean hiddenFlag;
  private String annotationDblClick;
  private String[] alternateUrls1;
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

  MessagePanel applicationHandler;
  MessageRenderer appletMessage;
  /** Bounds given to the document; when null the document fills the applet. */
  private Rectangle innerBounds;

  Object[] pageData;
  URL[] separatorUrls;
  String[] errorTexts;
  Object[] pageIndex;
  String[] labelTexts;
  Color[] labelColors;
  String[] labelSubTexts;
  Color[] labelSubColors;
  String[] docLabelTexts;
  Color[] docLabelColors;
  int[] rotations;

  private String noDDrawProperty;

  
  /**
   * <p>Delimiters for annotation properties, with their defaults.</p>
   */
  private String annotationPropertyDelimiter1 = "<";
  private String annotationPropertyDelimiter2 = ">";
  private String annotationPropertyDelimiter3 = "=";
  private boolean useDefaultDelimiters;
  private String cacheRule;
  /** Open is in progress. */
  private boolean openInProgress;

	
  /**
   * Whether the applet is up; logged with each JS call and reported by isReady().
   */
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
  private String[] overlayBackgroundRotationAngles;
  private String[] overlayBackgroundRotationCentreValues;
  private String[] printOptionValues;
  private String[] printOptionNames;
  private String[] printOptionLabels;
  private String[] annotationValues;
  private String[] markList;
  private String[] annotationNames;
  private CommandProcessor commandQueue;
  protected boolean showUi = true;
  private boolean useCommandQueue = true;
  private boolean queueFlag;
  private ManagedTask primaryTask;
  private ManagedTask secondaryTask;

  private boolean quickStop;
  private boolean localInstalled;

  private static boolean debugMode;
  private static boolean debugFlag;
  /**
   * This is static, so the flag is shared by every instance of this class loaded by the same class
   * loader.
   */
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
  //Log name
  protected String logName; // id used for tracing and settings lookups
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


  /*
   * Applet lifecycle container. start, stop and destroy do their work either directly or as queued
   * commands, guarded by the shared locks when synchronizeOpen is set. Stop and destroy each run
   * once per start.
   */

	private AppletWorker commandProcessor;

	private boolean needsRemoval;
	private PropertiesLoader fileIo;


	private void initWorker()
	{
		try
		{
			ViewerUtil.setAppletMode(true);
			ViewerUtil.initialize();
			needsRemoval = false;

			if(debugMode)
			{
				jiLogManager.setTrace(39, true);
				jiLogManager.logTime(logName, "Start1");
			}

			if(!needsRemoval)
			{
				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"initA shuttingDown=" + ViewerUtil.isLoadFlagOne(logName));

				if(ViewerUtil.isCommandQueueDisabled())
					useCommandQueue = false;

				// Set on every init. It sends stopWorker down its direct stop-and-destroy branch,
				// and makes destroyWorker skip its own destroy step, since stop has already
				// destroyed.
				quickStop = true;

				// With the queue enabled, initialisation runs as a queued command in place of
				// calling initApplet2 on this thread.
				if(!useCommandQueue)
					initApplet2();
				else
					addCommand(new Command(44));
			}
			else
			{
				// tell the user to restart the browser instead of showing the viewer
				setLayout(new BorderLayout());
				TextArea area = new TextArea("A previous version of viewONE needed to be removed which has just been completed.\nPlease restart your browser to use viewONE",
						2, 1, 3);
				area.setEditable(false);
				add(area, "Center");
				validate();
			}

			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
				jiLogManager.logText(logName,"initC shuttingDown=" + ViewerUtil.isLoadFlagOne(logName));
		}
		catch(Throwable t)
		{
			throw t;
		}
		if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
			jiLogManager.logText(logName,"init complete.");
	}

	@Override
	public String onBeforeUnload(String reason) {
		try {
			DebugLog.log(logName, ">JS: onBeforeUnload()");
			// Returns an empty string when inactive, when the handler is not a JsShutdownHandler,
			// or on any failure. The last argument tells the handler whether init has not yet
			// completed.
			if (!active || !(shutdownListener instanceof JsShutdownHandler)) return "";
			return ((JsShutdownHandler) shutdownListener).beforeUnload(reason, commandProcessor, !initialized);
		} catch (Throwable t) {
			DebugLog.log(logName, ">JS: onBeforeUnload() FAILED: " + t.getMessage());
			return "";
		}
	}

	@Override
	public String onBeforeUnloadResponse(boolean leavePage) {
		try {
			DebugLog.log(logName, ">JS: onBeforeUnloadResponse(" + leavePage + ")");
			// Same guards as onBeforeUnload; an empty string is the answer whenever no handler can
			// respond.
			if (!active || !(shutdownListener instanceof JsShutdownHandler)) return "";
			return ((JsShutdownHandler) shutdownListener).answerDialog(leavePage);
		} catch (Throwable t) {
			DebugLog.log(logName, ">JS: onBeforeUnloadResponse(" + leavePage + ") FAILED: " + t.getMessage());
			return "";
		}
	}

	@Override
	public void start() 
	{
		try {
			clientStopped = false;
			// Clearing this lets a later stop() run again; clientDestroyed is never reset, so
			// destroy runs at most once.
			initDocumentState();
			prepareDocuments();

			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "start start " + Thread.currentThread().getName() + " " + logName);

			// frame is null after releaseResources, so start, stop and destroy all return early
			// once the applet has been destroyed.
			if (frame == null) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText( logName, "parent container null, aborting");
				return;
			}

			if(jiLogManager.isTraceNet())
				jiLogManager.logText(logName,"Applet Start");
			ViewerUtil.initEncoding(logName);

			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
			{
				if(synchronizeOpen)
					jiLogManager.logText(logName,"start synchronizing...");
				else
					jiLogManager.logText(logName,"start pre-start...");
			}
			// Lock order is always the global lock first and then dispatchLock, here and in stop()
			// and destroy(). Taking them in another order anywhere risks deadlock between applet
			// instances.
			if(synchronizeOpen)
			{
				synchronized(getDispatchLock())
				{				
					synchronized (dispatchLock)
					{
						if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
							jiLogManager.logText(logName,"start synchronized");

						startWorker();
						
						if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
							jiLogManager.logText(logName,"start end synchronized");
					}
				}
				if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
					jiLogManager.logText(logName,"start released dispatch lock");
			}
			else
			{
				startWorker();
			}
		} catch (Exception e ) {
			e.printStackTrace();
		} finally {
			if(jiLogManager.isTraceNet())
				jiLogManager.logText(logName,"Applet Start done");			if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "start end " + Thread.currentThread().getName() + " " + logName);
		}
	}

	private void startWorker()
	{
		if(jiLogManager.isTrace(jiLogManager.TRACE))
			jiLogManager.logText(logName, "startWorker called");
		try
		{
			// A failure here is logged and start continues.
			try {
				if(document != null)
					document.setStopped(false);
			} catch (Exception e) {
				jiLogManager.handleException(logName,e);
			}

			if(!needsRemoval)
			{	
				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"start");

				// As with init, start runs either directly or as a queued command.
				if(!useCommandQueue)
					start2();
				else
					addCommand(new Command(45));

				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"start done");
			}
		}
		catch(Exception e)
		{
			// ignored
		}
		if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
			jiLogManager.logText(logName,"start complete.");
	}
		


	@Override
	public void stop()
	{
		try {
			if(jiLogManager.isTraceNet())
				jiLogManager.logText( logName, "Applet Stop");					
			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "stop start " + Thread.currentThread().getName() + " " + logName);

			if (frame == null) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText( logName, "parent container null, aborting");
				return;
			}

			if(clientStopped)
			{
				if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText( logName, "stop already called, returning");
				return;
			}
			clientStopped = true;

			// Only for non-pooled use; while this flag is set, getRenderedImageChecksum returns
			// null.
			if (!usePool)
				ViewerUtil.setLoadFlagOne(logName, true);

			if (shutdownListener != null)
				shutdownListener.setEnabled(true);

			try {
				if(document != null)
					document.setStopped(true);
			} catch (Exception e) {
				jiLogManager.handleException(logName,e);
			}			
			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText(logName,"stop pre-start...");

			if(synchronizeOpen)
			{
				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText(logName,"stop synchronizing...");
				synchronized(getDispatchLock())
				{
					synchronized (dispatchLock)
					{
						if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
							jiLogManager.logText(logName,"stop synchronized");

						stopWorker(false);

						if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
							jiLogManager.logText(logName,"stop end synchronized");
					}
				}
				if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
					jiLogManager.logText(logName,"stop released dispatch lock");
			}
			else
			{
				// Without the shared locks, stop waits for pending commands before tearing down,
				// so it does not overlap a queued start.
				stopWorker(true);
			}

		} catch (Throwable t) {
			jiLogManager.handleException(logName,t);
		} finally {
			// This finally block also runs on the early returns above (null frame, repeated stop),
			// so the processor is always asked to stop and the queue is always waited on before
			// returning.
			if(commandProcessor != null)
				commandProcessor.requestStop();
			if(commandQueue != null)
				commandQueue.stopAndWait();


			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "stopFinished called in stop()");					
			if (shutdownListener != null)
				shutdownListener.onShow();
			if (jiLogManager.isTraceNet())
				jiLogManager.logText( logName, "Applet Stop Done");					
			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "stop end " + Thread.currentThread().getName() + " " + logName);

		}
	}

	private void stopWorker(boolean bWait)
	{
		try
		{
			if(bWait)
			{
				// Only the unsynchronised path waits; under the locks, waiting for the command
				// queue is left to stop()'s finally block.
				if(commandProcessor != null)
					commandProcessor.waitForCommands();
			}

			if(!needsRemoval)
			{
				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime() || jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				{
					jiLogManager.logText(logName,"stop quick="+quickStop);
					jiLogManager.logText(logName,"stop useCommandQueue="+useCommandQueue);
				}

				ViewerUtil.flushCount();

				if(!quickStop)
				{

					if(!useCommandQueue)
					{
						new Frame("test").setBounds(100, 100, 300, 100);
						stopApplet();
					}
					else
					{
						addCommand(new Command(46));
					}
				}
				else
				{
                                        // In quick stop the processor is asked to stop first, so
                                        // stopApplet and destroyApplet below run on this thread
                                        // rather than racing with queued commands.
                                        if(commandProcessor != null)
                                                commandProcessor.requestStop();

					if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop1");

				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
					jiLogManager.logText(logName,"A-Stop2");

				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
					jiLogManager.logText(logName,"A-Stop3");

					stopApplet();

					if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop4");

					// Notify only when a document exists and stop notifications are not suppressed
					// globally.
					boolean bResponse = document != null;

					if(Document2.suppressStopNotification)
						bResponse = false;

					if (bResponse)
					{
						notifyAppletStopped();
					}

					if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop5");
					
					destroyApplet(bWait);

					if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop6");

					if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop7");
				}
			} 
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		} 
		finally 
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "stopFinished called in stopWorker");					
			if (shutdownListener != null)
				shutdownListener.onShow();
		}

		if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
			jiLogManager.logText(logName,"stop complete.");
	}

	// tells the document that the applet has stopped
	private final void notifyAppletStopped() 
	{
		try
		{
		    // Skipped when there is no document or it already reports the applet as stopped, so
		    // repeated stops notify once.
		    if ( ( document != null && !document.isAppletStopped()) )
		    {
  				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime() )
  					jiLogManager.logText(logName,"doAppletStopped3 ");

  				// Pooled documents are not told the applet stopped; they stay usable for reuse.
  				if(!usePool)
  				{
  					document.doAppletStopped();
  				}
		    }
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
	}

	@Override
	public void releaseResources() 
	{ 
		 // Nulling frame is what makes later start, stop and destroy return early.
		 frame = null; 
		 commandProcessor = null;
		 commandQueue = null;
		 applet = null;
	}

	@Override
	public void destroy()
	{
		try 
		{
			if(jiLogManager.isTraceNet() || jiLogManager.showClose)
				jiLogManager.logText(logName,"Applet Destroy");

			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "destroy start " + Thread.currentThread().getName() + " " + logName);

			
			if (frame == null) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText( logName, "parent container null, aborting");
				return;
			}

			if(clientDestroyed)
			{
				if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
					jiLogManager.logText( logName, "destroy already called, returning");
				return;
			}

			clientDestroyed = true;

			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
		    	jiLogManager.logText(logName, "JVM-destroy1");

			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
			{
				if(synchronizeOpen)
					jiLogManager.logText(logName,"destroy synchronizing...");
				else
					jiLogManager.logText(logName,"destroy pre-start..");
			}

			if(synchronizeOpen)
			{
				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
			    	jiLogManager.logText(logName, "JVM-destroy2");
				
				synchronized(getDispatchLock())
				{
					if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
						jiLogManager.logText(logName,"destroy synchronized 1");

					synchronized (dispatchLock)
					{
						if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
							jiLogManager.logText(logName,"destroy synchronized 2");

						destroyWorker( true );
						
						if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
							jiLogManager.logText(logName,"destroy end synchronized");
					}
				}
				
				if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
					jiLogManager.logText(logName,"destroy released dispatch lock");
			}
			else
			{
				destroyWorker( true );
			}

			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
		    	jiLogManager.logText(logName, "JVM-destroy3");
					
		} 
		catch (Throwable t) 
		{
			jiLogManager.handleException(logName,t);
		} 
		finally
		{		     
				// Each cleanup step catches its own failure so later steps still run.
				try 
				{	    					
					try 
					{
						if (shutdownListener != null)
						{
							if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
								jiLogManager.logText( logName, "notifying shutdown object destroyFinished");
							shutdownListener.onHide();
						}
						else if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
							jiLogManager.logText( logName, "not notifying shutdown object destroyFinished (null)");
					}
					catch(Exception e)
					{
						jiLogManager.handleException(logName,e);
					}
				}
				finally 
				{
					// Cleared after onHide so later onBeforeUnload calls find no handler and
					// return an empty string.
					shutdownListener = null;
					
					try 
					{
						releaseResources();
					} 
					catch(Throwable t) 
					{
						jiLogManager.handleException(logName,t);
					}
				}
				
				try
				{
					// Native libraries are unloaded only when the unloadNativeLibs setting is
					// true.
					if (PropertyAccess.getBooleanProperty(ViewerSettings.unloadNativeLibs,logName))
					{					
						NativeLibraryLoader.unload(this, logName);
					}
					
					try 
					{
						jiDocumentPoolItemDefaults.destroy(); 
					}
					catch(Throwable t) 
					{
						jiLogManager.handleException(logName,t);
					}
				}
				finally 
				{
					// Pooled viewers keep the shared viewer resources and feature set and only
					// close their cache manager; non-pooled viewers release everything.
					if(!usePool) {
						try 
						{
							ViewerUtil.releaseResources(logName);
						} 
						catch(Throwable t) 
						{
							jiLogManager.handleException(logName,t);
						}
					} else {
						try 
						{
							CacheManager cm = CacheManager.getInstance(logName);
							if(cm != null)
								cm.close();
							
						} catch(Throwable t) {
							jiLogManager.handleException(logName,t);
						}
					}
					try 
					{
						ViewerUtil.registerObject(null,logName);
					} 
					catch(Throwable t) 
					{
						jiLogManager.handleException(logName,t);
					}
					
					applet = null;
		
					if(featureSet != null && !usePool)
					{
						featureSet.releaseResources();
						featureSet = null;
					}				
				}
			
			Document2.instanceCount--;
			
			ManagedTask.disposeStaticResources();
			
			if(jiLogManager.isTraceNet() || jiLogManager.showClose)
				jiLogManager.logText(logName,"Applet Destroy done");
			if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
				jiLogManager.logText( logName, "destroy end " + Thread.currentThread().getName() + " " + logName);
		}		
	}
	
	private void destroyWorker(boolean bWait)
	{
		try
		{
			if (!needsRemoval)
			{
				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"A-Destroy");

				// Skipped in quick-stop mode because stopWorker has already called destroyApplet.
				if (!quickStop)
				{
					if(!useCommandQueue)
						destroyApplet(bWait);
					else
						addCommand(new Command(47));
				}

				if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"A-Destroyed");
			}
		} 
		catch (Exception e) 
		{ 
			jiLogManager.handleException(logName,e);
		}		

       if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
	       	jiLogManager.logText(logName,"destroy complete.");		
	}

 	 /**
	 * runs the link script for the message on the document and, if there is one,
	 * on its linked document
	 */
	@Override
	public final void performLinkCommand (Object oMsg, String scriptName)
	{
		if (document != null)
		{
			// oMsg must be an EventMessage, otherwise the cast throws.
			EventMessage msg = (EventMessage) oMsg;

			// Scripts run only when hiddenFlag is set. The linked document gets the exitPath
			// script, not scriptName.
			if (hiddenFlag)
			{
				dispatchScriptEvent(msg, scriptName, document);

				if (document.hasLinkedDocument())
					dispatchScriptEvent(msg, exitPath, document.getLinkedDocument());
			}
		}
	}

	/**
	 * called from JavaScript
	 */
	@Override
	public final String getRenderedImageChecksum ()
	{
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum()");

		String retVal = null;

		// Returns null while inactive, while the load flag is set, with no document, or when the
		// checksum call throws.
		if (active && !ViewerUtil.isLoadFlagOne(logName))
		{
			if(document != null)
			{
				try
				{
					long chksum = document.getRenderedImageChecksum();
					// -1 means no checksum is available and is reported as null.
					if(chksum != -1)
						retVal = String.valueOf(chksum);
				}
				catch(Exception e)
				{
					if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
						jiLogManager.logText(logName, active + ">JS: getRenderedImageChecksum() failed " + e.getMessage());
				}

				if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
					jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum() returning " + retVal);
			}
			else if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
				jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum() null image");
		}
		else if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum() no init");

		return retVal;
	}
	

  /**
   * This set is static, so a key is logged once per class, not once per viewer instance.
   */
  private static AnnotationGroup appletWorker = new AnnotationGroup("jiApplet1");
  private String[] keyList;
  private String[] valueList;
  private final StringHolder stringHolder = new StringHolder();
  private String settingText;
  private String[] nameList;
  private String titleText;
  private String prefixText;
  private String suffixText;
  private String[] itemList;
  private String[] entryList;
  private String[] optionList;
  private String[] labelList;
  private String[] pathList;
  private String[] typeList;
  private String[] filterList;
  private String modeText;
  private String sourceText;
  private String[] extraList;
  private boolean applicationReady;
  private Worker commandThread;
  private WritablePropertyMap imageCache;
  private final void dispatchScriptEvent(EventMessage eventMessage, String eventName, Document2 document) {
    try {
      // Only events of type 49 are forwarded, and only while active with a document present and
      // script linking enabled. Link types with no case are ignored, and exceptions are printed,
      // not propagated.
      if (document != null && active && eventMessage.getType() == 49) {
        if (document.isScriptLinkEnabled()) {
          if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: Event link = " + eventMessage.getLinkType());
          }
          switch (eventMessage.getLinkType()) {
          case 1:
            document.onLinkCode1(eventMessage.getPrimaryValue(), eventMessage.getSecondaryValue());
            break;
          case 2:
            document.onLinkCode2(eventMessage.getPayload());
            break;
          case 3:
            document.onLinkCode3(eventMessage.getPrimaryValue(), eventMessage.getDetail());
            break;
          case 4:
            document.onLinkCode4(eventMessage.getPrimaryValue());
            break;
          case 5:
            document.onLinkCode5(eventMessage.getPrimaryValue());
            break;
          case 6:
            document.onLinkCode6(eventMessage.getPrimaryValue());
            break;
          case 7:
            document.onLinkCode7(eventMessage.getDetail());
            break;
          case 8:
            document.onLinkCode8();
            break;
          case 9:
            document.onLinkCode9(eventMessage.getPrimaryValue());
            break;
          case 10:
            document.onLinkCode10();
            break;
          case 11:
            document.onLinkCode11();
            break;
          case 12:
            document.onLinkCode12();
            break;
          case 13:
            document.onLinkCode13();
            break;
          case 14:
            document.onLinkCode14();
            break;
          case 15:
            document.onLinkCode15(eventMessage.getPrimaryValue(), eventMessage.getSecondaryValue(), eventMessage.getThirdValue(), eventMessage.getFourthValue());
            break;
          case 16:
            document.onLinkCode16(eventMessage.getPrimaryValue());
            break;
          case 17:
            document.onLinkCode17(eventMessage.getDetail(), eventMessage.getDetailExtra());
            break;
          case 18:
            document.onLinkCode18(eventMessage.getPrimaryValue(), eventMessage.getSecondaryValue());
            break;
          // Link types 19 to 26 share one handler, which receives the link type to tell them
          // apart.
          case 19:
            /* fall through */
          case 20:
            /* fall through */
          case 21:
            /* fall through */
          case 22:
            /* fall through */
          case 23:
            /* fall through */
          case 24:
            /* fall through */
          case 25:
            /* fall through */
          case 26:
            document.onLinkCodeRange(eventMessage.getLinkType(), eventMessage.getPrimaryValue(), eventMessage.getPayload());
            break;
          case 27:
            document.onLinkCode27(eventMessage.getPrimaryValue());
            break;
          case 28:
            document.onLinkCode28();
            break;
          case 29:
            document.onLinkCode29();
            break;
          case 30:
            document.onLinkCode30();
            break;
          case 31:
            document.onLinkCode31(eventMessage.getDetail());
            break;
          case 32:
            document.onLinkCode32(eventMessage.getPrimaryValue());
            break;
          case 33:
            document.onLinkCode33(eventMessage.getPrimaryValue(), eventMessage.getQualifier());
            break;
          case 34:
            document.onLinkCode34(eventMessage.getPrimaryValue());
            break;
          case 35:
            document.onLinkCode35(eventMessage.getPrimaryValue());
            break;
          case 36:
            document.onLinkCode36(eventMessage.getDetail());
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  @Override
  public String getParameterDecode(String key) {
    // Returns null until the properties loader has been set.
    return (fileIo != null) ? fileIo.getProperty(key) : null;
  }
  /**
   * Checks for reserved parameter key-names, where encoding is not desired.
   * @param testKey String key name, which may be reserved for HTML parameters
   * @return true if the key name is reserved
   */
  private boolean isReservedParam(String testKey) {
    boolean isReserved = false;
    if (testKey.equalsIgnoreCase("encConfig")) {
      isReserved = true;
    } else if (testKey.equalsIgnoreCase("mayscript")) {
      isReserved = true;
    } else if (testKey.equalsIgnoreCase("cabbase")) {
      isReserved = true;
    } else if (testKey.equalsIgnoreCase("archive")) {
      isReserved = true;
    } else if (testKey.equalsIgnoreCase("doc")) {
      isReserved = true;
    } else if (testKey.equalsIgnoreCase("docRef")) {
      isReserved = true;
    } else if (testKey.equalsIgnoreCase("customResource")) {
      isReserved = true;
    }
    return isReserved;
  }
  /*
   * Gets the parameter with the specified key. A <code>null</code>
   * value is returned if the parameter is not found.
   */
  @Override
  public String getParameter(String key) {
    String result = null;
    try {
      // Once the application is ready, only non-reserved keys come from the loaded properties;
      // reserved keys and any lookup before readiness go to the host page. If this lookup throws,
      // the catch block runs the same lookup once more, and a second exception reaches the caller.
      if (applicationReady && !isReservedParam(key)) {
        result = getParameterDecode(key);
      } else {
        if (applet == null) {
          // Delegating to super when applet is this itself avoids calling back into this method
          // and recursing without end.
          result = super.getParameter(key);
        } else if (applet != this) {
          result = applet.getParameter(key);
        } else {
          result = super.getParameter(key);
        }
      }
    } catch (Exception e) {
      if (applicationReady && !isReservedParam(key)) {
        result = getParameterDecode(key);
      } else {
        if (applet == null) {
          result = super.getParameter(key);
        } else if (applet != this) {
          result = applet.getParameter(key);
        } else {
          result = super.getParameter(key);
        }
      }
    }
    try {
      // Each key is logged at most once, because it is added to appletWorker after logging.
      if (debugFlag && result != null && appletWorker != null && !appletWorker.contains(key)) {
        jiLogManager.logText(logName, "TAG: " + key + " = " + result);
        appletWorker.add(key);
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    return result;
  }
  @Override
  public String getParameterWithDefault(String key, String defalt) {
    return lookupParameter(key, defalt, true);
  }
  private String lookupParameter(String key, String defalt, boolean save) {
    String result = null;
    // The cache is consulted first, then the parameters, then the default. A cached value that is
    // not a String throws ClassCastException, which is caught, so the lookup falls back to
    // getParameter.
    try {
      if (imageCache != null) {
        result = imageCache.get(key);
      }
    } catch (Exception e) {
      result = null;
    }
    if (result == null) {
      result = getParameter(key);
      if (result == null) {
        result = defalt;
      }
    }
    try {
      if (result != null && save) {
        htmlParamsList.put(key, result);
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    try {
      if (debugFlag && result != null && save && !appletWorker.contains(key)) {
        jiLogManager.logText(logName, "TAGL: " + key + " = " + result);
        appletWorker.add(key);
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    // Empty values are turned into null only after the value has been saved and logged. So a
    // default of "" is still recorded in htmlParamsList, but the caller receives null. For
    // example, an unset "cabbase" is returned as null here, and initApplet2 then stores "".
    if (ViewerUtil.isEmpty(result)) {
      result = null;
    }
    return result;
  }
  /**
   * Add a command action to the jiApplet command queue.
   * @param command the command object to add to the command queue
   */
  private final void addCommand(Command command) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) {
      jiLogManager.logText(logName, "add command synchronizing");
    }
    // queueCommand calls the synchronized startCommandThread. Both lock this, so the nested lock
    // is reentrant, and creating the thread and enqueueing form one atomic step.
    synchronized (this) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) {
        jiLogManager.logText(logName, "add command synchronized");
      }
      queueCommand(command);
      if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) {
        jiLogManager.logText(logName, "add command end synchronized");
      }
    }
  }
  /**
   * Creates the command processor and its thread, if not yet created.
   */
  private synchronized void startCommandThread() {
    if (jiLogManager.isTrace(jiLogManager.TRACE)
        || jiLogManager.showAppletMethods
        || jiLogManager.showClose
        || jiLogManager.isTraceTime()) {
      jiLogManager.logText(logName, "Queue Thread: "
                          + commandThread);
    }
    // The thread and the processor are created at most once. An existing processor is reused if
    // only the thread reference is null.
    if (commandThread == null) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
        jiLogManager.logText(logName,
                            "Creating new applet command processor thread");
      }
      if (commandProcessor == null) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
          jiLogManager.logText(logName,
                              "Creating new applet command processor");
        }
        commandProcessor = new AppletWorker(this);
      }
      commandThread = ui.awt.ThreadUtil.createThread(logName, commandProcessor);
    }
  }
  /**
   * Appends an applet command action to the command queue.
   * @param command the command to be executed sequentially
   */
  private final void queueCommand(Command command) {
    try {
      startCommandThread();
      // A failure while starting or enqueueing is printed and the command is dropped.
      if (commandProcessor != null) {
        commandProcessor.accept(command);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Gets the name of this viewer.
   * @return <code>String</code> name
   */
  @Override
  public final String getMyName() {
    return exitPath;
  }
  /*
   * This method responds to a document-close command.
   * If annotation verification is turned on, then return false
   * when the verification does not allow closing; else return true.
   */
  private boolean confirmDocumentClose(Command command) {
    boolean close = true;
    if (PropertyAccess.getBooleanProperty(ViewerSettings.useBrowserAlertOnShutdown, logName)
        && document.hasUnsavedAnnotations()) {
      synchronized (command) {
        // Both branches apply only when the shutdown listener is a JsShutdownHandler. With any
        // other listener, close stays true even when annotations are unsaved.
        if (shutdownListener instanceof JsShutdownHandler
            && PropertyAccess.getBooleanProperty(ViewerSettings.annotationAutoSave, logName)) {
          if (command.argument instanceof ChainableStatusListener) {
            document.setStatusListener((ChainableStatusListener) command.argument);
          }
          // The command is marked pending and the annotations are saved. The status listener taken
          // from the command argument is cleared again, so it does not stay attached to the
          // document. The document stays open unless the command was approved.
          command.setPending(true);
          document.setAutoSaveMode(true);
          document.saveAnnotations();
          document.setStatusListener(null);
          if (!command.isApproved()) {
            //
            // Keep the document open when the command was not approved
            //
            close = false;
          }
        } else if (shutdownListener instanceof JsShutdownHandler
                   && !PropertyAccess.getBooleanProperty(ViewerSettings.annotationAutoSave, logName)) {
          // A true result from the handler keeps the document open.
          if (((JsShutdownHandler) shutdownListener).setCommandMessage(command, "^HAS_UNSAVED_ANNOT^")) {
            close = false;
          }
        }
      }
    }
    // prepareClose runs only when closing goes ahead, so a refused close leaves the document state
    // untouched.
    if (close) {
      document.prepareClose();
    }
    return close;
  }
  private final void openCurrentDocument() {
    // Exceptions are printed, not passed on.
    try {
      if (jiLogManager.isTraceTime()) {
        jiLogManager.logTime(logName, "jiJustOPenDocument Open doc");
      }
      openDocInternal(false);
      if (jiLogManager.isTraceTime()) {
        jiLogManager.logTime(logName, "jiJustOPenDocument Done");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  ////////////////////////////////
  //////// Begin jiJavaScriptAPI
  ////////////////////////////////
  /**
   * Opens the next document in a previously specified list of
   * multiple documents.
   * This <code>nextDoc</code> method can be called from JavaScript.
   * @see jiJavaScriptAPI
   */
  @Override
  public final void nextDoc() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: nextDoc()");
    }
    try {
      if (document != null) {
        // Navigation goes through the document's action handling and does nothing when no document
        // is loaded.
        document.handleAction("nextd",
                    0,
                    new Point(10, 10),
                    new ActionEvent(this,
                                    ActionEvent.ACTION_PERFORMED,
                                    "nextd"));
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
  }
  private final void nextDocAction2() {
    if (currentDocument == null) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
        jiLogManager.logText(logName, "Attempt to use nextDocAction() method without a multiple document setup");
      }
      return;
    }
    document.setPendingTarget(null);
    // The next index may equal the page count. openDoc ignores indexes at or beyond getPageCount,
    // so calling this on the last document does nothing.
    openDoc(currentDocument.getIndex() + 1);
  }
  /**
   * Opens the previous document in a previously specified list of
   * multiple documents.
   * This <code>prevDoc</code> method can be called from JavaScript.
   * @see jiJavaScriptAPI
   */
  @Override
  public final void prevDoc() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: prevDoc()");
    }
    try {
      if (document != null) {
        document.handleAction("prevd",
                    0,
                    new Point(10, 10),
                    new ActionEvent(this,
                                    ActionEvent.ACTION_PERFORMED,
                                    "prevd"));
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
  }
  private final void prevDocAction2() {
    if (currentDocument == null) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
        jiLogManager.logText(logName, "Attempt to use prevDocAction() method without a multiple document setup");
      }
      return;
    }
    document.setPendingTarget(null);
    // On the first document this passes -1, which openDoc rejects through its index >= 0 check.
    openDoc(currentDocument.getIndex() - 1);
  }
  /**
   * Opens the first document in a previously specified list of
   * multiple documents.
   * This <code>firstDoc</code> method can be called from JavaScript.
   * @see jiJavaScriptAPI
   */
  @Override
  public final void firstDoc() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: firstDoc()");
    }
    try {
      if (document != null) {
        document.handleAction("firstd",
                    0,
                    new Point(10, 10),
                    new ActionEvent(this,
                                    ActionEvent.ACTION_PERFORMED,
                                    "firstd"));
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
  }
  private final void firstDocAction2() {
    if (currentDocument == null) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
        jiLogManager.logText(logName, "Attempt to use firstDocAction() method without a multiple document setup");
      }
      return;
    }
    document.setPendingTarget(null);
    openDoc(0);
  }
  /**
   * Opens the last document in a previously specified list of
   * multiple documents.
   * This <code>lastDoc</code> method can be called from JavaScript.
   * @see jiJavaScriptAPI
   */
  @Override
  public final void lastDoc() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: lastDoc()");
    }
    try {
      if (document != null) {
        document.handleAction("lastd",
                    0,
                    new Point(10, 10),
                    new ActionEvent(this,
                                    ActionEvent.ACTION_PERFORMED,
                                    "lastd"));
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
  }
  private final void lastDocAction2() {
    if (currentDocument == null) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
        jiLogManager.logText(logName, "Attempt to use lastDocAction() method without a multiple document setup");
      }
      return;
    }
    document.setPendingTarget(null);
    // With an empty list this passes -1, which openDoc ignores because hasPages fails and the
    // index is negative.
    openDoc(currentDocument.getPageCount() - 1);
  }
  /**
   * Opens the document of the multiple document list selected by index.
   * This <code>openDoc</code> method can be called from JavaScript.
   * @see jiJavaScriptAPI
   */
  @Override
  public final void openDoc(int index) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: openDoc(" + index + ")");
    }
    // Without the permission, the request is ignored silently.
    if (permissions.checkPermission("openDoc", 2)) {
      if (currentDocument == null) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
          jiLogManager.logText(logName, "Attempt to use openDoc(" + index + ") method without a multiple document setup");
        }
        return;
      }
      try {
        if (currentDocument.hasPages() && index >= 0) {
          if (featureSet.isSet(ViewerSettings.docThumbsEnabled)
              && document.isThumbnailView()) {
            // no action for this case
          }
          boolean doNotFireEvent = false;
          if (document != null) {
            doNotFireEvent = document.isDocumentOpen();
          }
          // The open is skipped only when the requested index is already current and a document is
          // open. Any other index, or a closed document, reopens the document and fires the
          // change.
          if (index != currentDocument.getIndex() || !doNotFireEvent) {
            if (index < currentDocument.getPageCount()) {
              document.prepareDocumentChange();
              if (currentDocument.selectPage(index)) {
                if (!document.isWaitShown()) {
                  document.showWait(true, true);
                }
                // Command 88 is queued before command 93. The command processor receives them in
                // that order through addCommand.
                addCommand(new Command(88, currentDocument, index));
                addCommand(new Command(93));
              } else {
                jiLogManager.logText(logName, active + ">JS: Error openDoc(" + index + ") not defined.");
              }
            }
          }
        }
      } catch (Exception e) {
        jiLogManager.handleException(logName, e);
      }
    }
  }
  /**
   * Get current document index. This index starts at 1.
   * @return the current document index
   */
  @Override
  public final int getDocIndex() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: getDocIndex()");
    }
    int docIndex = 1;
    try {
      if (currentDocument == null) {
        docIndex = 1;
      } else {
        docIndex = currentDocument.getIndex() + 1;
      }
    } catch (Exception e) {
      docIndex = 1;
    }
    return docIndex;
  }
  /**
   * Get current document reference string.
   * @return the current document reference, or an empty string
   */
  @Override
  public final String getDocReference() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: getDocReference()");
    }
    String docRef = "";
    try {
      String[] memRefs = null;
      if (currentDocument != null) {
        memRefs = currentDocument.getLabels();
      }
      if (memRefs == null) {
        docRef = "";
      } else {
        // Labels are indexed from 0 while getDocIndex is 1-based. For example, internal index 2
        // gives getDocIndex 3 and reads labels[2]. An index outside the label array throws, and
        // the catch returns "".
        docRef = memRefs[getDocIndex() - 1];
      }
    } catch (Exception e) {
      docRef = "";
    }
    return docRef;
  }
  /**
   * Get the number of documents, at least 1.
   * @return the number of documents
   */
  @Override
  public final int getNumDocs() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName, active + ">JS: getNumDocs()");
    }
    int docIndex = 1;
    try {
      if (currentDocument == null) {
        docIndex = 1;
      } else {
        docIndex = currentDocument.getPageCount();
        if (docIndex == 0) {
          docIndex = 1;
        }
      }
    } catch (Exception e) {
      docIndex = 1;
    }
    return docIndex;
  }
  ///////////////////////////////////////
  //////// End jiJavaScriptAPI
  ///////////////////////////////////////
  private void initApplet2() {
    if (jiLogManager.isTrace(jiLogManager.TRACE)
        || jiLogManager.showAppletMethods
        || jiLogManager.showClose) {
      jiLogManager.logText(logName, "jiInit");
    }
    // Every init call is counted, and the lifecycle flags are reset so that an init after stop or
    // destroy starts from a clean state.
    initCount += 1;
    destroying = false;
    stopping = false;
    destroyed = false;
    try {
      // The null checks mean that cabbase, archive and mayscript are read only on the first init.
      // Later inits keep the earlier values.
      if (cabBase2 == null) {
        cabBase2 = getParameterWithDefault("cabbase", "");
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    try {
      if (archiveName == null) {
        archiveName = getParameterWithDefault("archive", "");
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    try {
      if (mayScript == null) {
        mayScript = getParameterWithDefault("mayscript", null);
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    // getParameterWithDefault returns null for empty values, so the empty defaults are restored
    // here.
    if (ViewerUtil.isEmpty(cabBase2)) {
      cabBase2 = "";
    }
    if (ViewerUtil.isEmpty(archiveName)) {
      archiveName = "";
    }
    // Each step has its own try, so a failure in one does not stop the steps after it.
    try {
      String[] DOC_FILENAME = splitParams("doc");
      String[] DOC_REF = splitParams("docRef");
      String[] DOC_NUMBER = splitParams("documentIndex");
      String DOC_INDEX = getParameterWithDefault("documentIndexList", null);
      // The document list is rebuilt only when "doc" or "docRef" is supplied. The old list is
      // cleared before it is replaced. Otherwise any earlier list is kept.
      if (DOC_FILENAME != null || DOC_REF != null) {
        if (currentDocument != null) {
          currentDocument.clear();
        }
        currentDocument = new PageList(DOC_FILENAME,
                                   DOC_REF,
                                   DOC_NUMBER,
                                   DOC_INDEX);
      }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    try {
      customResources = splitParams("customResource");
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
    try {
      // An index of -1 signals that there is no multiple-document list.
      if (currentDocument != null) {
        setDocuments(currentDocument, currentDocument.getIndex());
      } else {
        setDocuments(null, -1);
      }
        if (!ViewerSettings.isBooleanSet(logName, ViewerSettings.disableFixNativeFocusHandler)) {
          removeKeyDispatchers();
        }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
  }
  
  private void removeKeyDispatchers() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
      jiLogManager.logText(logName, "About to verify whether plugin-added keyDispatchers need to be un-registered.");
    }
    Container parentApplet = (Container)this;
    KeyboardFocusManager manager;
    // If the hierarchy is deeper than five levels, the fifth ancestor is examined, not the root.
    int parentsWalked = 0;
    // walk up at most five parent containers
    while((parentsWalked<5)&&(parentApplet.getParent()!=null)) {
      parentsWalked++;
      parentApplet = parentApplet.getParent();
    }
    if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
      jiLogManager.logText(logName, "The top-most parent container for the viewer is " + parentApplet + ".");
    }
    // Only the ancestor reached by the walk is tested. Intermediate containers that are
    // dispatchers are left registered.
    if (parentApplet instanceof KeyEventDispatcher) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
        jiLogManager.logText(logName, "A keyDispatcher was added by the plug-in, so we'll un-register it.");
      }
      KeyEventDispatcher pluginKeyDispatcher = (KeyEventDispatcher)parentApplet;
      manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      // A remove call for a dispatcher that is not registered does nothing, so repeating it is
      // harmless.
      manager.removeKeyEventDispatcher(pluginKeyDispatcher);
      // removal is done a second time
      manager.removeKeyEventDispatcher(pluginKeyDispatcher);
    } else {
      if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
        jiLogManager.logText(logName, "No keyDispatchers added by the plug-in were found.");
      }
    }
  }

  private void setDocuments(PageList embeddedDocuments, int docActionIndex) {
    // Load failures are printed, so initialization continues.
    try {
      loadDocument(embeddedDocuments, docActionIndex);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  private void applyDocumentEvent(ViewerConfig.Option anEvent) {
    anEvent.parseWith(this, featureSet);
  }


    private String pageLabelNullifier;
    private String flip;
    private String keepAlive;
    private String printOriginalSizeOverride;
    private String printKeys;
    private String viewButtons;
    private String traceFinalize;
    private String toolbarStyle;
    String[] replaceTexts;

    private String[] overlayBackgroundRotationOriginYValues;
    private String[] overlayRotationAngleValues;
    private String[] overlayAdjustmentUnitsValues;
    private String[] overlayBackgroundAdjustmentUnitsValues;
    private String[] overlayAdjustmentStepValues;
    private String[] overlayRotationCentreValues;
    /** Set once the encConfig decode failure has been shown. */
    private boolean encryptErrorShown;

    /**
     * Reads the applet parameters, taking the document parameters from the named entry of the list.
     * @param list the list of data objects on which this applet is working
     * @param index the index of the current document being viewed
     * @exception Exception if any error occurs
     */
    private void loadDocument(PageList list, int index) throws Exception
    {
        String documentName = null;
        // A null list or an index of -1 leaves documentName null. No settings file is then read,
        // and the repeat check never returns early.
        if ((list != null) && (index != -1)) {
            documentName = list.getName(index);
        }
        // With docnLoadOnce enabled the repeat check is skipped, so every call re-reads all
        // parameters. Loading only once is then left to loadDocumentParams further down.
        if (ViewerSettings.isEnabled(logName, ViewerSettings.docnLoadOnce))
        {
            // do nothing
        } else {
            // Re-reading is skipped only when the same document name is asked for twice in a row.
            // A null name never matches, so it always re-reads, and it stores null, which makes
            // the next named call re-read too. The lock keeps two callers from both passing the
            // check for the same name.
            synchronized(paramValue) {
                if (documentName == null || paramValue.value == null || !paramValue.value.equals(documentName))
                {
                    paramValue.value = documentName;
                } else {
                    // Returning here leaves every field, the environment and the cache manager as
                    // the previous call set them. Nothing below runs, not even processUpdates.
                    return;
                }
            }
        }

        try {
            // cachePath is read before anything else because CacheManager.initialize below needs
            // it before the bulk of the parameters are loaded.
            cachePath = getParameterWithDefault("cachePath", null);
        } catch (Exception e) {
        }
        if (cachePath != null)
        {
            // All trailing "/" are removed first, then all trailing "\\". For example,
            // "c:\\cache\\/" becomes "c:\\cache", and a value made only of separators such as
            // "///" becomes "".
            while (cachePath.endsWith("/"))
                cachePath = cachePath.substring(0, cachePath.length() - 1);
            while (cachePath.endsWith("\\"))
                cachePath = cachePath.substring(0, cachePath.length() - 1);
        }

        // processUpdates runs before the environment and cache manager are set up.
        processUpdates();
        // Set up the application environment.

        boolean useWindowsTempPath = false;
        // Windows and other platforms each have their own setting for whether to use the temporary
        // path.
        if (valritor.util.PlatformUtil.isWindows())
          useWindowsTempPath = ViewerSettings.isEnabled(logName, ViewerSettings.useWindowsTempPath);
        else useWindowsTempPath = ViewerSettings.isEnabled(logName, ViewerSettings.useNonWindowsTempPath);

        String imageCacheClass = ViewerSettings.getString(logName, ViewerSettings.TemporaryFileConfiguration);
      	CacheStreamOpener csOpener = null;

        // A non-empty TemporaryFileConfiguration names the class the cache opener is built from.
        // When it is absent or empty, the shared instance is used.
        if(imageCacheClass != null && !imageCacheClass.isEmpty())
        {
        	csOpener = new CacheStreamOpener(imageCacheClass);
        }
        else
          csOpener = CacheStreamOpener.getInstance();

        // The environment must exist before CacheManager.initialize, which takes it as an
        // argument, and before the custom parameters at the end are stored into it.
        AppEnvironment environment = AppEnvironment.getOrCreate(logName,
                                                    true, ViewerSettings.isEnabled(logName, ViewerSettings.standard),
                                                    false, useWindowsTempPath, csOpener, null, getCodeBase());

		CacheManager.initialize(logName, cachePath, valritor.util.ProductInfo.getOverrideProductName(),
			new app.document.DocumentFileCallbacks(logName), environment);

        // Message resources must be set before the lookups of messages 1010 and 260 further down.
        Messages.setResources(Resources.getDefault());

        // An encConfig parameter takes precedence over the per-document settings file; when it is
        // present, the documentName branch is never entered. applicationReady is set even when the
        // value is empty and nothing is decoded.
        if (this.getParameter("encConfig") != null) {
            applicationReady = true;

            String encryptedParameters = this.getParameter("encConfig");
            if ((encryptedParameters != null) && (encryptedParameters.length() > 0))
            {
                try {
                    byte[] decryptedBytes = Base64Encoder.decode(encryptedParameters.getBytes(),
                                                                                          0, encryptedParameters.getBytes().length, 8);
                    fileIo = new app.io.PropertiesLoader(decryptedBytes);
                    // A SupportKeys entry missing from the decoded properties is written as
                    // "false", so later lookups see an explicit value rather than none.
                    if (fileIo.getProperty(ViewerSettings.SupportKeys.getName())== null)
                        fileIo.setProperty(ViewerSettings.SupportKeys.getName(), "false");
                } catch (Exception e) {
                    // Only the first decode failure shows the dialog and throws. Once
                    // encryptErrorShown is set, a later failure is swallowed and loading carries
                    // on without fileIo being replaced.
                    if (!encryptErrorShown) {
                        encryptErrorShown = true;
                        final String applicationName = ProductNames.resolveProductName(logName);
                        final String supportMessage = Messages.getMessage(1010, logName);
                        Dialogs.showMessage(applicationName, supportMessage, getActualApplet(), null, null, logName, false);
                        // Throwing here aborts the rest of loadDocument, so none of the applet
                        // parameters below are read on that call.
                        throw new Exception("Encrypted parameter string invalid");
                    }
                }
            }
        }
        else if (documentName != null) {

            try {
                try {
                    docBase = getParameterWithDefault("docBase", null);
                }
                catch (Exception e)
                {

                }

            // docnLoadOnce also decides how the document settings are obtained: through
            // loadDocumentParams under the list lock, or by reading and parsing the settings file
            // on every call.
            if (ViewerSettings.isEnabled(logName, ViewerSettings.docnLoadOnce)) {
                // Locking on the list serialises loadDocumentParams across callers sharing the
                // same list. The list is non-null here, because documentName can only be set from
                // it.
                synchronized (list) {
                    imageCache = loadDocumentParams(list, index, true);
                }
            } else {
                FileInfo fileInfo = new FileInfo();

                if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
                    jiLogManager.logText(logName, "Reading document parameters from: " + documentName);
                }

                byte[] settingsData = ImageOps.readResource(9,
                        documentName, getDocumentBaseText(), 3, 
                        null, null, logName, fileInfo);

                // parseParameters runs before the null check, so it is also handed null when the
                // read fails. The alert below only reports the failure; it does not stop loading.
                imageCache = ViewerUtil.parseParameters(settingsData, logName,
                        ViewerSettings.isEnabled(logName, ViewerSettings.parseParametersOption));

                if (settingsData == null) {
                    String ininames = ViewerUtil.getLastRequestPath();

                    // When no request path was recorded, the alert shows the document name with a
                    // leading "/", e.g. "viewer.ini" is shown as "/viewer.ini".
                    if (ininames == null) {
                        ininames = "/" + documentName;
                    }

                    Dialogs.showAlert(ProductNames.resolveProductName(logName),
                            documentName
                            + "\n"
                            + " ----- "
                            + Messages.getMessage(260, logName)
                            + " -----\n"
                            + ininames, this, 30, null, null, logName);

                } // end if settingsData = null
            }

            } catch (Exception e) {
                // Any failure while fetching or parsing the document settings is only printed.
                // Loading then goes on with the applet parameters alone.
                e.printStackTrace();
            }
        }

        try {
            pendingStartup = getParameterWithDefault("showtags",    null);
        } catch (Exception e) {
        }
        // debugFlag changes only when showtags is given; otherwise it keeps its earlier value.
        if (pendingStartup != null)
            debugFlag         = isTrueValue(pendingStartup);
        try {
            // Each read has its own try so that one failing parameter does not stop the rest. When
            // a call throws, the assignment does not happen and the field keeps whatever a
            // previous call left in it, not null.
            language           = getParameterWithDefault("language", null);
        } catch (Exception e) {
        }
        try {
            description        = getParameterWithDefault("description", null);
        } catch (Exception e) {
        }
        try {
            currentDocName     = getParameterWithDefault("filename", null);
        } catch (Exception e) {
        }
        try {
            baseFilename     = getParameterWithDefault("basefilename", null);
        } catch (Exception e) {
        }
        try {
            backgroundImage     = getParameterWithDefault("backgroundOption", null);
        } catch (Exception e) {
        }
        try {
            backgroundImagePageNumber = getParameterWithDefault("backgroundImagePageNumber", null);
        } catch (Exception e) {
        }
        try {
            alternateDocument     = getParameterWithDefault("backgroundImage", null);
        } catch (Exception e) {
        }
        try {
            pageCount          = getParameterWithDefault("pagecount", null);
        } catch (Exception e) {
        }
        try {
            fileBase = getParameterWithDefault("filebase", null);
        } catch (Exception e) { }
        try {
            keepAlive  = getParameterWithDefault("keepAlive", null);
        } catch (Exception e) { }
        try {
            keepAliveTime  = getParameterWithDefault("keepAliveTime", null);
        } catch (Exception e) { }
        try {
            appletName2     = getParameterWithDefault("fileDir", null);
        } catch (Exception e) {
        }
        try {
            dataPage  = getParameterWithDefault("filelist", null);
        } catch (Exception e) {
        }
        try {
            hyperlink  = getParameterWithDefault("hyperlink", null);
        } catch (Exception e) {
        }
        try {
            codeName  = getParameterWithDefault("timeout", null);
        } catch (Exception e) {
        }
        try {
            openPageIndex = getParameterWithDefault("pagenumber", null);
        } catch (Exception e) {
        }
        try {
            zoomLevel   = getParameterWithDefault("zoomRate", null);
        } catch (Exception e) {
        }
        try {
            emptyClipboardOnClose  = getParameterWithDefault("emptyClipboardOnClose", null);
        } catch (Exception e) { }
        try {
            fitMode  = getParameterWithDefault("keepscroll", null);
        } catch (Exception e) { }
        try {
            annotationFile  = getParameterWithDefault("annotationFile", null);
        } catch (Exception e) { }
        try {
            annotationTemplate  = getParameterWithDefault("annotationTemplate", null);
        } catch (Exception e) { }
        try {
            iconUrl  = getParameterWithDefault("separatorAnnotationFile", null);
        } catch (Exception e) { }
        try {
            annotationEncoding = getParameterWithDefault("annotationEncoding", null);
        } catch (Exception e) {
        }
        try {
            // The field initialisers "<", ">" and "=" last only until this point. Whatever these
            // calls return, null included, replaces them.
            annotationPropertyDelimiter1 = getParameterWithDefault("annotationPropertyDelimiter1", null);
        } catch (Exception e) { }
        try {
            annotationPropertyDelimiter2 = getParameterWithDefault("annotationPropertyDelimiter2", null);
        } catch (Exception e) { }
        try {
            annotationPropertyDelimiter3 = getParameterWithDefault("annotationPropertyDelimiter3", null);
        } catch (Exception e) { }

        try {
            imageSave = getParameterWithDefault("imageSave", null);
        } catch (Exception e) { }
        try {
            imageSaveServlet = getParameterWithDefault("imageSaveServlet", null);
        } catch (Exception e) { }
        // The servlet and post targets are resolved against the code base only when set, so a
        // missing parameter stays null instead of becoming a bare code base URL.
        if (imageSaveServlet != null)
            imageSaveServlet = UrlCodec.resolveHttpUrl(getCodeBase(), imageSaveServlet);
        try {
            imageSavePost = getParameterWithDefault("imageSavePost", null);
        } catch (Exception e) { }
        if (imageSavePost != null)
            imageSavePost = UrlCodec.resolveHttpUrl(getCodeBase(), imageSavePost);

        try {
            frameOption = getParameterWithDefault("saveButtonToServer", null);
        } catch (Exception e) { }

        try {
            cacheRule = getParameterWithDefault("defaultAnnotationSelection", null);
        } catch (Exception e) { }

        try {
            noDDrawProperty = getParameterWithDefault("noDirectDraw", null);
        } catch (Exception e) { }
        try {
            annotationCache = getParameterWithDefault("annotationCache", null);
        } catch (Exception e) { }

        try {
            annotationLocalSave = getParameterWithDefault("annotationLocalSave", null);
        } catch (Exception e) { }

        try {
            hookUrl = getParameterWithDefault("newColor", null);
        } catch (Exception e) { }

        try {
            annotateEdit = getParameterWithDefault("annotateEdit", null);
        } catch (Exception e) {
        }

        try {
            fontScale = getParameterWithDefault("adjustFontScale", null);
        } catch (Exception e) {
        }

        try {
            annotationFont = getParameterWithDefault("annotationFont", null);
        } catch (Exception e) {
        }

        try {
            defaultAnnotationFont = getParameterWithDefault("defaultAnnotationFont", null);
        } catch (Exception e) {
        }

        try {
            annotationFontHeight = getParameterWithDefault("annotationFontHeight", null);
        } catch (Exception e) {
        }

        try {
            annotationStart = getParameterWithDefault("annotationStart", null);
        } catch (Exception e) {
        }

        // The applet colors are only read when the system colors option allows it.
        try {
            // Applet colours are read unless the option is "on". With "auto" they are always read;
            // with any other value they are read only when ThreadUtil reports no system colours. A
            // null featureSet ends up in the outer catch and is logged.
            int systemColors = (featureSet.getChoice(ViewerSettings.useSystemColors));
            if (systemColors != ViewerSettings.SystemColorsOption.onIndex
                    && (ViewerSettings.SystemColorsOption.autoIndex == systemColors || !ThreadUtil.hasSystemColors()))
            {
                  try {
                    backColor = getParameterWithDefault("backColor",   null);
                  } catch (Exception e) { }
                  try {
                    activeColor = getParameterWithDefault("activeColor",   null);
                  } catch (Exception e) { }
                  try {
                    activeColor1 = getParameterWithDefault("activeColor1",   null);
                  } catch (Exception e) { }
                  try {
                    activeColor2 = getParameterWithDefault("activeColor2",   null);
                  } catch (Exception e) { }
            }
        } catch (Exception e) {
          // Only the colour block is guarded by this handler, so a failure here still lets the
          // remaining parameters load.
          jiLogManager.handleException(logName, e);
        }

        try {
            foreColorKey = getParameterWithDefault("overrideImageForeColor",   null);
        } catch (Exception e) { }

        try {
            fontPath = getParameterWithDefault("textFont",   null);
        } catch (Exception e) { }

        try {
            fontSizeC = getParameterWithDefault("textFontHeight", null);
        } catch (Exception e) {
        }

        try {
            rotationSetting = getParameterWithDefault("rotation",   null);
        } catch (Exception e) { }

        try {
            flip = getParameterWithDefault("flip",   null);
        } catch (Exception e) { }

        try {
            fitWidth = getParameterWithDefault("magFactor",   null);
        } catch (Exception e) { } // magnify area zoom factor

        try {
            imageBoundsText = getParameterWithDefault("magBounds",   null);
        } catch (Exception e) { } // magnify area bounds

        try {
            annotationTextBold = getParameterWithDefault("annotationTextBold", null);
        } catch (Exception e) {
        }

        try {
            rulerUnits = getParameterWithDefault("rulerUnits", null);
        } catch (Exception e) { }

        try {
            angleUnits = getParameterWithDefault("angleUnits", null);
        } catch (Exception e) { }

        try {
            pageLabelNullifier = getParameterWithDefault("pageLabelNullifier",   null);
        } catch (Exception e) { }

        try {
            bgName = getParameterWithDefault("thumbsWidth",   null);
        } catch (Exception e) { }

        try {
            documentBaseCache = getParameterWithDefault("thumbsHeight",   null);
        } catch (Exception e) { }

        try {
            dialogsEnabled = getParameterWithDefault("thumbsText",   null);
        } catch (Exception e) { }

        try {
            annotationNoteSize = getParameterWithDefault("annotationNoteSize", null);
        } catch (Exception e) { }

        try {
            autoCompleteFlag = getParameterWithDefault("showPrintStatus", null);
        } catch (Exception e) { }

        try {
            backgroundImage2 = getParameterWithDefault("imageForeColor",   null);
        } catch (Exception e) { }

        try {
            imageBackColor = getParameterWithDefault("imageBackColor",   null);
        } catch (Exception e) { }

        try {
            displayWidth = getParameterWithDefault("width",   null);
        } catch (Exception e) { } // width of applet

        try {
            displayHeight = getParameterWithDefault("height",   null);
        } catch (Exception e) { } // height of applet

        try {
            getParameterWithDefault("useImageHeaderDIB", null);
        } catch (Exception e) {
        }

        try {
            overlayAdjustmentX = getParameterWithDefault("overlayAdjustmentX", null);
        } catch (Exception e) {
        }

        try {
            overlayAdjustmentY = getParameterWithDefault("overlayAdjustmentY", null);
        } catch (Exception e) {
        }

        try {
            overlayRotationAdjustment = getParameterWithDefault("overlayRotationAdjustment", null);
        } catch (Exception e) {
        }

        try {
            overlayBackgroundAdjustmentX = getParameterWithDefault("overlayBackgroundAdjustmentX", null);
        } catch (Exception e) {
        }

        try {
            overlayBackgroundAdjustmentY = getParameterWithDefault("overlayBackgroundAdjustmentY", null);
        } catch (Exception e) {
        }

        try {
            overlayBackgroundRotationAdjustment = getParameterWithDefault("overlayBackgroundRotationAdjustment", null);
        } catch (Exception e) {
        }

        try {
            overlayRotationOriginX = getParameterWithDefault("overlayRotationOriginX", null);
        } catch (Exception e) {
        }

        try {
            overlayRotationOriginY = getParameterWithDefault("overlayRotationOriginY", null);
        } catch (Exception e) {
        }

        try {
            overlayBackgroundRotationOriginX = getParameterWithDefault("overlayBackgroundRotationOriginX", null);
        } catch (Exception e) {
        }

        try {
            overlayBackgroundRotationOriginY = getParameterWithDefault("overlayBackgroundRotationOriginY", null);
        } catch (Exception e) {
        }

        try {
            overlayRotationDegrees = getParameterWithDefault("overlayRotationDegrees", null);
        } catch (Exception e) {
        }

        try {
            overlayBackgroundRotationDegrees = getParameterWithDefault("overlayBackgroundRotationDegrees", null);
        } catch (Exception e) {
        }

        try {
            overlayAdjustmentUnits = getParameterWithDefault("overlayAdjustmentUnits", null);
        } catch (Exception e) { }

        try {
            overlayBackgroundAdjustmentUnits = getParameterWithDefault("overlayBackgroundAdjustmentUnits", null);
        } catch (Exception e) { }

        try {
            overlayAdjustmentStep = getParameterWithDefault("overlayAdjustmentStep", null);
        } catch (Exception e) { }

        try {
            overlayBackgroundAdjustmentStep = getParameterWithDefault("overlayBackgroundAdjustmentStep", null);
        } catch (Exception e) { }

        try {
            overlayRotationUnits = getParameterWithDefault("overlayRotationUnits", null);
        } catch (Exception e) {  }

        try {
            overlayBackgroundRotationUnits = getParameterWithDefault("overlayBackgroundRotationUnits", null);
        } catch (Exception e) {  }

        try {
            fontProperty = getParameterWithDefault("overlayRotationCentre", null);
        } catch (Exception e) {
        }

        try {
            overlayBackgroundRotationCentre = getParameterWithDefault("overlayBackgroundRotationCentre", null);
        } catch (Exception e) {
        }

        try {
            dpiString = getParameterWithDefault("imageAdjustmentPermissions", null);// the allowed transformations for individual overlay components
        } catch (Exception e) {
        }

        // Each array is the split of the parameter named in the call, not of the field's name. For
        // example, overlayBackgroundRotationAdjustmentValues holds "overlayRotationAdjustment" and
        // cacheKeys holds "overlayBackgroundRotationAdjustment". Keep the pairs together when
        // reordering.
        overlayAdjustmentXValues = splitParams("overlayAdjustmentX");
        overlayAdjustmentYValues = splitParams("overlayAdjustmentY");
        overlayBackgroundAdjustmentXValues = splitParams("overlayBackgroundAdjustmentX");
        overlayBackgroundAdjustmentYValues = splitParams("overlayBackgroundAdjustmentY");
        // This and the next line map the rotation adjustment parameters to fields whose names do
        // not match them; the call argument is what decides the content.
        overlayBackgroundRotationAdjustmentValues = splitParams("overlayRotationAdjustment");
        cacheKeys = splitParams("overlayBackgroundRotationAdjustment");
        overlayRotationOriginXValues = splitParams("overlayRotationOriginX");
        overlayRotationOriginYValues = splitParams("overlayRotationOriginY");
        overlayBackgroundRotationOriginXValues = splitParams("overlayBackgroundRotationOriginX");
        overlayBackgroundRotationOriginYValues = splitParams("overlayBackgroundRotationOriginY");
        overlayRotationAngleValues = splitParams("overlayRotationAngle");
        overlayBackgroundRotationAngles = splitParams("overlayBackgroundRotationAngle");
        overlayAdjustmentUnitsValues = splitParams("overlayAdjustmentUnits");
        overlayBackgroundAdjustmentUnitsValues = splitParams("overlayBackgroundAdjustmentUnits");
        overlayAdjustmentStepValues = splitParams("overlayAdjustmentStep");
        markList = splitParams("overlayBackgroundAdjustmentStep");
        overlayRotationCentreValues = splitParams("overlayRotationCentre");
        overlayBackgroundRotationCentreValues = splitParams("overlayBackgroundRotationCentre");
        overlayRotationUnitsValues = splitParams("overlayRotationUnits");
        overlayBackgroundRotationUnitsValues = splitParams("overlayBackgroundRotationUnits");

        replaceTexts = splitParams("replaceText");
        errorTexts = splitParams("errorText");
        paramNames = splitParams("page");
        imageUrls = splitParams("separator");
        documentIndexNames = splitParams("pagecolor");
        customParams = splitParams("thumb");
        docThumbs = splitParams("docThumb");
        argValues = splitParams("doc");
        documentUrls = splitParams("hyperlink");
        pageLabels = splitParams("pagelabel");
        pageLabelColors = splitParams("pageLabelColor");
        thumbLabels = splitParams("thumblabel");
        docThumbLabels = splitParams("docThumbLabel");
        thumbLabelColors = splitParams("thumbLabelColor");
        docThumbLabelColors = splitParams("docThumbLabelColor");
        bar1Buttons = splitParams("bar1button");
        bar2Buttons = splitParams("bar2button");
        bar3Buttons = splitParams("bar3button");
        argumentNames = splitParams("bar4button");
        annotationStamps = splitParams("annotationStamp");
        annotationStampProperties = splitParams("annotationStampProperties");
        alternateUrls1 = splitParams("annotationDefaultLineColor");
        alternateUrls2 = splitParams("annotationDefaultFillColor");
        alternateUrls3 = splitParams("annotationInputKeyMapping");
        backgroundImages = splitParams("backgroundImage");
        foregroundColors = splitParams("overrideImageForeColor");
        headerNames = splitParams("pageRotation");
        indexes = splitParams("index");

        try {
            traceFinalize = getParameterWithDefault("traceFinalize", null);
        } catch (Exception e) { }
        try {
            printOriginalSizeOverride = getParameterWithDefault("printOriginalSizeOverride", null);
        } catch (Exception e) { }
        try {
            cacheKey2   = getParameterWithDefault("indexList", null);
        } catch (Exception e) {
        }
        try {
            docRefName = getParameterWithDefault("separatorList", null);
        } catch (Exception e) {
        }
        try {
            enableSelect = getParameterWithDefault("printAcceleratorSuppressMessages", null);
        } catch (Exception e) { }

        try {
            enableCopy = getParameterWithDefault("ProcessKeys", null);
        } catch (Exception e) { }

        // processUpdates runs a second time, after the list parameters have been split and before
        // the toolbar and paging parameters are read.
        processUpdates();

        try {
            toolbarStyle = getParameterWithDefault("toolbarStyle", null);
        } catch (Exception e) { }
        try {
            autoPaging = getParameterWithDefault("autoPaging", null);
        } catch (Exception e) { }
        try {
            autoPagingAlways = getParameterWithDefault("autoPagingAlways", null);
        } catch (Exception e) { }
        try {
            autoPagingTime = getParameterWithDefault("autoPagingTime", null);
        } catch (Exception e) { }

        // The security policy reads its own parameters only when one has been set; a null policy
        // is skipped.
        if (null != permissions) {
            permissions.loadParameters(this);
        }

        try {
            contextFlag = getParameterWithDefault("hyperlinkDblClick", null);
        } catch (Exception e) {
        }

        try {
            annotationDblClick = getParameterWithDefault("annotationDblClick", null);
        } catch (Exception e) {
        }

        try {
            sourceName = getParameterWithDefault("userId", null);
        } catch (Exception e) { }

        try {
            adminFlag = getParameterWithDefault("userAdmin", null);
        } catch (Exception e) { }

        try {
            enhance = getParameterWithDefault("enhance", null);
        } catch (Exception e) { }

        try {
            enhanceMode = getParameterWithDefault("enhanceMode", null);
        } catch (Exception e) { }

        try {
            // The parameter name comes from the enhanceModeAutoSharp setting, so renaming that
            // setting changes which parameter is read.
            baseUrl = getParameterWithDefault(ViewerSettings.enhanceModeAutoSharp.getName(), null);
        } catch (Exception e) { }

        try {
            appletName = getParameterWithDefault("thumbsRetrieveOnView", null);
        } catch (Exception e) { }

        try {
            defaultDoc   = getParameterWithDefault("printLabels", null);
        } catch (Exception e) {
        }

        try {
            fontFaceDefault   = getParameterWithDefault("printingFontName", null);
        } catch (Exception e) { }

        try {
            cacheKey = getParameterWithDefault("printingFontSize", null);
        } catch (Exception e) { }

        try {
            fontBoldFlag = getParameterWithDefault("printingFontBold", null);
        } catch (Exception e) { }

        try {
            archivePath = getParameterWithDefault("printingNotesFontName", null);
        } catch (Exception e) { }

        try {
            fontSize = getParameterWithDefault("printingNotesFontSize", null);
        } catch (Exception e) { }

        try {
            layoutMode = getParameterWithDefault("printingColorHeader", null);
        } catch (Exception e) { }

        try {
            printingNotesText = getParameterWithDefault("printingNotesText", null);
        } catch (Exception e) {
        }

        // defaultPrintingNotesText is read only when printingNotesText gave null.
        if (printingNotesText == null) {
            try {
                printingNotesText = getParameterWithDefault("defaultPrintingNotesText", null);
            } catch (Exception e) {
            }
        }

        try {
            printNoteAnnotation = getParameterWithDefault("printNoteAnnotation", null);
        } catch (Exception e) {
        }

        // defaultPrintNoteAnnotation is read only when printNoteAnnotation gave null.
        if (printNoteAnnotation == null) {
            try {
                printNoteAnnotation = getParameterWithDefault("defaultPrintNoteAnnotation", null);
            } catch (Exception e) {
            }
        }

        try {
            errorMessage = getParameterWithDefault("printingNotesTitleFontSize", null);
        } catch (Exception e) { }

        try {
            docCompare = getParameterWithDefault("docCompare", null);
        } catch (Exception e) { }

        try {
            defaultLinkViewer = getParameterWithDefault("defaultLinkViewer", null);
        } catch (Exception e) { }

        try {
            appletTitle = getParameterWithDefault("border", null);
        }
        catch (Exception e) {
        }

        try {
            invertFlag = getParameterWithDefault("invert", null);
        }
        catch (Exception e) {
        }

        try {
            errorDetail = getParameterWithDefault("fullPrint", null);
        } catch (Exception e) {
        }

        try {
            fitTypeName = getParameterWithDefault("printJobName", null);
        } catch (Exception e) {
        }

        try {
            mayscriptTag = getParameterWithDefault("xScroll", null);
        } catch (Exception e) { }

        try {
            windowName = getParameterWithDefault("yScroll", null);
        } catch (Exception e) { }

        try {
            areaZoom = getParameterWithDefault("areaZoom", null);
        } catch (Exception e) {
        }

        try {
            dateFormat = getParameterWithDefault("emptyStickyNotesEnabled", null);
        } catch (Exception e) {
        }

        try {
            bootScript = getParameterWithDefault("draggingEnabled", null);
        } catch (Exception e) { }

        try {
            bundleName = getParameterWithDefault("newWindowButtons", null);
        } catch (Exception e) { }

        try {
            newWindow = getParameterWithDefault("newWindow", null);
        } catch (Exception e) { }

        try {
            enhanceButton = getParameterWithDefault("enhanceButton", null);
        } catch (Exception e) { }
        try {
            printTitle   = getParameterWithDefault("progressBar", null);
        } catch (Exception e) {
        }

        try {
            bootState = getParameterWithDefault("hideAnnotationToolbar",   null);
        } catch (Exception e) {
        }

        try {
            allButtons      = getParameterWithDefault("allButtons",    null);
        } catch (Exception e) {
        }

        try {
            allMenus = getParameterWithDefault("allMenus", null);
        } catch (Exception e) { }

        try {
            allKeys = getParameterWithDefault("allKeys", null);
        } catch (Exception e) { }

        try {
            // a handler the page set with setEventHandler stays when the parameter is absent
            eventHandler = getParameterWithDefault("eventHandler",   eventHandler);
        } catch (Exception e) {
        }

        try {
            annotationHideFlag = getParameterWithDefault("eventInterest", null);
        } catch (Exception e) { }

        try {
            serverEventInterest = getParameterWithDefault("serverEventInterest", null);
        } catch (Exception e) { }

        try {
            annotationSave = getParameterWithDefault("annotationSave", null);
        } catch (Exception e) { }

        try {
            annotationSaveServlet = getParameterWithDefault("annotationSaveServlet", null);
        } catch (Exception e) { }

        try {
            annotationSavePost = getParameterWithDefault("annotationSavePost", null);
        } catch (Exception e) { }

        try {
            annotationPostPrefix = getParameterWithDefault("annotationPostPrefix", null);
        } catch (Exception e) { }

        try {
            serverEventHandler = getParameterWithDefault("serverEventHandler", null);
        } catch (Exception e) { }
        try {
            serverFileMonitor = getParameterWithDefault("serverFileMonitor", null);
        } catch (Exception e) { }
        try {
            documentId = getParameterWithDefault("documentId", null);
        } catch (Exception e) { }
        try {
            logHandler = getParameterWithDefault("logHandler", null);
        } catch (Exception e) { }
        try {
            openOnClick = getParameterWithDefault("openOnClick", null);
        } catch (Exception e) { }
        try {
            imageName = getParameterWithDefault("openOnClickKey", null);
        } catch (Exception e) { }

        try {
            openOnClickTarget = getParameterWithDefault("openOnClickTarget", null);
        } catch (Exception e) { }
        try {
            autoScroll = getParameterWithDefault("autoScroll", null);
        } catch (Exception e) { }

        try {
            hyperlinkTarget = getParameterWithDefault("serviceTransformation", null);
        } catch (Exception e) { }

        try {
            cancelUrl = getParameterWithDefault("defaultPrintDoc", null);
        } catch (Exception e) {
        }

        try {
            defaultRotateDoc = getParameterWithDefault("defaultRotateDoc", null);
        } catch (Exception e) {
        }

        try {
            defaultTransformDoc = getParameterWithDefault("defaultTransformDoc", null);
        } catch (Exception e) {
        }

        try {
            fontCache = getParameterWithDefault("textFileFont", null);
        } catch (Exception e) {
        }

        try {
            defaultFontHeight = getParameterWithDefault("defaultFontHeight", null);
        } catch (Exception e) { }

        // PDF Rendering parameters
        try {
            defaultPDFPixelDepth = getParameterWithDefault("defaultPDFPixelDepth", null);
        } catch (Exception e) {
        }

        try {
            defaultPDFResolution = getParameterWithDefault("defaultPDFResolution", null);
        } catch (Exception e) {
        }

        try {
            defaultAutoLimitPDFResolution = getParameterWithDefault("defaultAutoLimitPDFResolution", null);
        } catch (Exception e) {
        }

        try {
            autoLimitPDFResolutionValue = getParameterWithDefault("autoLimitPDFResolutionValue", null);
        } catch (Exception e) {
        }

        try {
            highMemTrigger = getParameterWithDefault("highMemTrigger", null);
        } catch (Exception e) {
        }

        try {
            annotationClip = getParameterWithDefault("annotationClip", null);
        } catch (Exception e) {
        }

        try {
            adjustOptions = getParameterWithDefault("adjustOptions", null);
        } catch (Exception e) { }


        try {
            adjustBars = getParameterWithDefault("adjustBars", null);
        } catch (Exception e) { }

        try {
            brightness = getParameterWithDefault("brightness", null);
        } catch (Exception e) { }

        try {
            contrast = getParameterWithDefault("contrast", null);
        } catch (Exception e) { }

        try {
            gamma = getParameterWithDefault("luminance", null);
        } catch (Exception e) { }

        try {
            cursorName = getParameterWithDefault("keepPageAdjustments", null);
        } catch (Exception e) { }

        try {
            hoverName = getParameterWithDefault("keepDocumentAdjustments", null);
        } catch (Exception e) { }

        try {
            adjustControls1 = getParameterWithDefault("adjustControls1", null);
        } catch (Exception e) {
        }
        try {
            adjustControls4 = getParameterWithDefault("adjustControls4", null);
        } catch (Exception e) {
        }
        try {
            adjustControls8 = getParameterWithDefault("adjustControls8", null);
        } catch (Exception e) {
        }
        try {
            adjustControls24 = getParameterWithDefault("adjustControls24", null);
        } catch (Exception e) {
        }
        try {
            listPanelFlag = getParameterWithDefault("fileButtons", null);
        } catch (Exception e) {
        }

        try {
            commentsFlag = getParameterWithDefault("fileButtonOpen", null);
        } catch (Exception e) {
        }

        try {
            fileButtonClose = getParameterWithDefault("fileButtonClose", null);
        } catch (Exception e) {
        }

        try {
            fileButtonSave = getParameterWithDefault("fileButtonSave", null);
        } catch (Exception e) {
        }

        try {
            fileKeys = getParameterWithDefault("fileKeys", null);
        } catch (Exception e) {
        }

        try {
            fileKeyOpen = getParameterWithDefault("fileKeyOpen", null);
        } catch (Exception e) {
        }

        try {
            fileKeyClose = getParameterWithDefault("fileKeyClose", null);
        } catch (Exception e) {
        }

        try {
            fileKeySave = getParameterWithDefault("fileKeySave", null);
        } catch (Exception e) {
        }

        try {
            newWindowKey = getParameterWithDefault("newWindowKey", null);
        } catch (Exception e) { }

        try {
            fileMenus = getParameterWithDefault("fileMenus", null);
        } catch (Exception e) {
        }

        try {
            fileMenuOpen = getParameterWithDefault("fileMenuOpen", null);
        } catch (Exception e) {
        }

        try {
            fileMenuClose = getParameterWithDefault("fileMenuClose", null);
        } catch (Exception e) {
        }

        try {
            fileMenuSave = getParameterWithDefault("fileMenuSave", null);
        } catch (Exception e) {
        }

        try {
            menuNewWindow = getParameterWithDefault("menuNewWindow", null);
        } catch (Exception e) { }

        try {
            bookmarkTitle = getParameterWithDefault("infoOptions", null);
        } catch (Exception e) { }

        try {
            bookmarkUrl = getParameterWithDefault("flipOptions", null);
        } catch (Exception e) { }

        try {
            documentBase = getParameterWithDefault("helpURL", null);
        } catch (Exception e) { }

        try {
            documentBaseFlag = getParameterWithDefault("helpTarget", null);
        } catch (Exception e) { }

        try {
            saveAllOptions = getParameterWithDefault("saveAllOptions", null);
        } catch (Exception e) { }

        try {
            readOnlyFlag = getParameterWithDefault("zoom100Options", null);
        } catch (Exception e) {
        }

        try {
            licenseKey2 = getParameterWithDefault("zoom100", null);
        } catch (Exception e) {
        }

        try {
            licenseKey = getParameterWithDefault("zoom", null);
        } catch (Exception e) {
        }

        // cachePath is read and trimmed a second time here. CacheManager was already initialised
        // with the earlier value, so this refresh changes only the field.
        try {
            cachePath = getParameterWithDefault("cachePath", null);
        } catch (Exception e) {
        }
        if (cachePath != null) {
            while (cachePath.endsWith("/")) {
                cachePath = cachePath.substring(0, cachePath.length() - 1);
            }
            while (cachePath.endsWith("\\")) {
                cachePath = cachePath.substring(0, cachePath.length() - 1);
            }
        }

        try {
            licenseText = getParameterWithDefault("states", null);
        } catch (Exception e) {
        }

        try {
            gridOptionsB = getParameterWithDefault("visibleImageButtons", null);
        } catch (Exception e) { }

        try {
            securityDialogJar = getParameterWithDefault("securityDialogJar", null);
        } catch (Exception e) { }

        // Security Error parameters for .NET Applet.
        try {
            // These values go into static fields of ViewerUtil, so they are shared by every
            // instance rather than kept per applet.
            ViewerUtil.homeUrl = getParameterWithDefault("dotNetSecurityErrorURL", null);
        } catch (Exception e) { }

        try {
            ViewerUtil.proxyUrl = getParameterWithDefault("dotNetSecurityErrorText", null);
        } catch (Exception e) { }

        try {
            ViewerUtil.cacheFolder = getParameterWithDefault("dotNetSecurityErrorFile", null);
        } catch (Exception e) { }

        try {
            gridOptionsC = getParameterWithDefault("visibleImageKeys", null);
        } catch (Exception e) {
        }

        try {
            gridOptionsD = getParameterWithDefault("visibleImageMenus", null);
        } catch (Exception e) {
        }

        try {
            gridOptionsA = getParameterWithDefault("imageButtons", null);
        } catch (Exception e) {
        }

        try {
            imageKeys = getParameterWithDefault("imageKeys", null);
        } catch (Exception e) {
        }

        try {
            imageMenus = getParameterWithDefault("imageMenus", null);
        } catch (Exception e) {
        }

        try {
            invertButtons = getParameterWithDefault("invertButtons", null);
        } catch (Exception e) {
        }

        try {
            invertKeys = getParameterWithDefault("invertKeys", null);
        } catch (Exception e) {
        }

        try {
            invertMenus = getParameterWithDefault("invertMenus", null);
        } catch (Exception e) {
        }

        try {
            pageButtons = getParameterWithDefault("pageButtons", null);
        } catch (Exception e) {
        }

        try {
            pageKeys = getParameterWithDefault("pageKeys", null);
        } catch (Exception e) {
        }

        try {
            selectKeys = getParameterWithDefault("selectKeys", null);
        } catch (Exception e) {
        }

        try {
            pageMenus = getParameterWithDefault("pageMenus", null);
        } catch (Exception e) {
        }

        try {
            selectMenus = getParameterWithDefault("selectMenus", null);
        } catch (Exception e) {
        }

        try {
            printKeys = getParameterWithDefault("printKeys", null);
        } catch (Exception e) {
        }

        try {
            printMenus = getParameterWithDefault("printMenus", null);
        } catch (Exception e) { }

        try {
            exportFormat = getParameterWithDefault("printMonoAllowed", null);
        } catch (Exception e) { }

        try {
            importPath = getParameterWithDefault("printMono", null);
        } catch (Exception e) { }

        try {
            printStickyMenus = getParameterWithDefault("printStickyMenus", null);
        } catch (Exception e) { }

        try {
            cacheMenus = getParameterWithDefault("cacheMenus", null);
        } catch (Exception e) { }

        try {
            viewButtons = getParameterWithDefault("viewButtons", null);
        } catch (Exception e) { }
        try {
            pageModeOptions = getParameterWithDefault("viewButtonsDetail", null);
        } catch (Exception e) { }

        try {
            viewKeys = getParameterWithDefault("viewKeys", null);
        } catch (Exception e) { }

        try {
            thumbnailHeight = getParameterWithDefault("zoomKeys", null);
        } catch (Exception e) { }

        try {
            viewMenus = getParameterWithDefault("viewMenus", null);
        } catch (Exception e) { }

        try {
            preferenceMenus = getParameterWithDefault("preferenceMenus", null);
        } catch (Exception e) { }

        try {
            helpMenus = getParameterWithDefault("helpMenus", null);
        } catch (Exception e) { }

        try {
            scrollbarsFlag = getParameterWithDefault("scrollbars",   null);
        } catch (Exception e) {
        }

        try {
            crc32ChecksumFile   = getParameterWithDefault("crc32checksumFile", null);
        } catch (Exception e) {
        }

        try {
            cabBase   = getParameterWithDefault("cabbase", null);
        } catch (Exception e) {
        }
        // alternate name for cabinets
        if (cabBase == null) {
            try {
                cabBase   = getParameterWithDefault("cabinets", null);
            } catch (Exception e) {
            }
        }

        try {
            archive = getParameterWithDefault("archive", null);
        } catch (Exception e) {
        }
        // The first non-null of "archive", "cache_archive" and "cache-archive" wins; later names
        // are not read once one is found.
        if (archive == null) {
            try {
                archive = getParameterWithDefault("cache_archive", null);
            } catch (Exception e) {
            }
        }
        if (archive == null) {
            try {
                archive = getParameterWithDefault("cache-archive", null);
            } catch (Exception e) {
            }
        }

        try {
            exitPath = getParameterWithDefault("name", null);
        } catch (Exception e) { }
        // "id" is used only when "name" is absent.
        if (exitPath == null) {
            try {
                exitPath = getParameterWithDefault("id", null);
            } catch (Exception e) {
            }
        }

        // Archive details are handed over only after each name has gone through its fallbacks
        // below.
        ViewerUtil.setArchiveInfo(archive, cabBase);

        // These checks only log. The event handler stays configured either way.
        if (eventHandler != null) {
            if (mayScript == null) {

                jiLogManager.logText(logName, "The MayScript tag needs to be included in your HTML, and set to a value of 'TRUE' for your EventHandler to work (" + eventHandler + ").");
            } else {
                if (!isMayScriptEnabled()) {
                    jiLogManager.logText(logName, "The MayScript tag needs to be set to a value of 'TRUE' for your EventHandler to work (" + eventHandler + ").");
                }
            }
        }
        // This runs before featureSet is checked for javaPdfUseJAI below.
        applyDocumentEvent(ViewerSettings.javaPdfUseJAI);

        // Check if JAI present before activating "Java PDF (J)".
        if (featureSet.isSet(ViewerSettings.javaPdfUseJAI)) {
            // All four classes must load for jaiAvailable to be set. The first missing one throws
            // ClassNotFoundException, which is caught below, and the flag is left as it was.
            ClassLoader cl = getClass().getClassLoader();

            try {
                cl.loadClass("javax.media.jai.JAI");
                cl.loadClass("com.sun.media.jai.codec.ImageCodec");
                cl.loadClass("com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam");
                cl.loadClass("jj2000.j2k.IntegerSpec");
                featureSet.setBooleanValue(ViewerSettings.jaiAvailable, true);
                jiLogManager.logText(logName, "JAVA PDF (J) can load JAI.");
            } catch (Exception e) {
                jiLogManager.logText(logName, "Java PDF (J) cannot load JAI.");
            }
        }

        if (featureSet.isSet(ViewerSettings.filenetGroup)) {
            int filenetSystem = featureSet.getIntOption(ViewerSettings.filenetSystem);

            // Under the filenet group, a blank securityDialogJar falls back to the default name
            // for the configured system. securityDialogJarPresent is set only when that name is
            // found in the archive text.
            if (SecurityJarInfo.isRequired(true, filenetSystem)) {
                String isSecurityJarCustom = this.securityDialogJar;

                // -- MARK: If custom JAR name is not provided, then use default value
                if (ViewerUtil.isBlank(isSecurityJarCustom)) {
                    isSecurityJarCustom = SecurityJarInfo.getDefaultJarName(filenetSystem);
                }

                if (!ViewerUtil.isBlank(isSecurityJarCustom)) {
                    if (ViewerUtil.htmlStart != null) {
                        // The match is a case-insensitive substring test, so "Sec.jar" is accepted
                        // inside "a.jar,mysec.jar". A null archive text is reported as a missing
                        // ARCHIVE parameter.
                        if (ViewerUtil.htmlStart.toLowerCase().indexOf(isSecurityJarCustom.toLowerCase()) < 0) {
                            jiLogManager.logText(logName, "*** ERROR IN HTML *** Missing \"" + isSecurityJarCustom + "\" value from ARCHIVE parameter! (\"" + ViewerUtil.htmlStart + "\")");
                        } else {
                            featureSet.setBooleanValue(ViewerSettings.securityDialogJarPresent, true);
                            jiLogManager.logText(logName, isSecurityJarCustom + ": Make sure to test security dialog.");
                        }
                    } else {
                        jiLogManager.logText(logName, "*** ERROR IN HTML *** Missing ARCHIVE parameter!");
                    }
                }
            }
        }
        else {
            // Outside the filenet group there is no default jar name, and securityDialogJarPresent
            // is never set. This branch only logs problems with the HTML parameters.
            String dialogClass = featureSet.getStringOption(ViewerSettings.securityDialogClass);

            // Check whether a security dialog class is configured
            if (!ViewerUtil.isBlank(dialogClass)) {
                String isSecurityJarCustom = this.securityDialogJar;

                // -- MARK: If custom JAR name is not provided, then log an error
                if (ViewerUtil.isBlank(isSecurityJarCustom)) {
                    jiLogManager.logText(logName, "*** ERROR IN HTML *** HTML Parameter securityDialogJar has not been set.");
                } else if (ViewerUtil.htmlStart != null) {
                    // -- MARK: If the custom JAR name is provided, make sure that it is listed in the ARCHIVE HTML Parameter.
                    if (ViewerUtil.htmlStart.toLowerCase().indexOf(isSecurityJarCustom.toLowerCase()) < 0) {
                        jiLogManager.logText(logName, "*** ERROR IN HTML *** Missing \"" + isSecurityJarCustom + "\" value from ARCHIVE parameter! (\"" + ViewerUtil.htmlStart + "\")");
                    }
                } else {
                    jiLogManager.logText(logName, "*** ERROR IN HTML *** Missing ARCHIVE parameter!");
                }
            }
        }

        // readParameters runs after the JAI and security jar flags have been set on featureSet
        // above.
        featureSet.loadAll(this);

        // Load custom parameters.
        String[] customParamValues = splitParams(ViewerSettings.customAppParameter.getName());
        // A null array means the custom parameter list was not given. Entries that parseTaggedPair
        // cannot split into a pair are skipped.
        if (customParamValues != null) {
            for (int i = 0; i < customParamValues.length; i++) {
                String[] pair = CommonUtil.parseTaggedPair(customParamValues[i]);
                if (pair != null) {
                    environment.setProperty(pair[0], pair[1]);
                }
            }
        }
    }

    private String[] alternateUrls;
    private String[] paramValues;
    private String startPage;
    private String emphasisThreshold;
    private String path;
    private String proportionalFont;
    private String searchLevel;
    private String docnPart2;
    private String searchTime;
    private String nameFormat;
    private String[] configNames;

    /**
     * Returns the page's cached parameters when present; otherwise reads and parses the file once
     * and caches the result, failure included.
     */
    private WritablePropertyMap loadDocumentParams(PageList pages, int pageNo, boolean extMode) throws Exception {
        // Load the page's parameters unless they are already cached
        WritablePropertyMap params = pages.getPageInfo(pageNo);
        if (params == null) {
            String filename = pages.getName(pageNo);
            FileInfo location = new FileInfo();
            if (jiLogManager.isTrace(jiLogManager.TRACE_NET))
                jiLogManager.logText(logName, "Reading document parameters from: " + filename);
            byte[] data = ImageOps.readResource(9, filename, getDocumentBaseText(), 3, null, null, logName, location);

            if (data == null) {
                String temp = ViewerUtil.getLastError();
                // Without a recorded last error, the dialog detail is the filename with a leading
                // slash.
                if (temp == null)
                    temp = "/" + filename;
                Dialogs.showAlert(
                        ProductNames.resolveProductName(logName),
                        filename + "\n ----- " + Messages.getMessage(260, logName) + " -----\n" + temp,
                        this, 30, null, null, logName);
                params = new WritablePropertyMap();
                params.put("filename", ThreadUtil.describeException(new FileNotFoundException(filename), filename, null, logName));
                pages.setPageInfo(pageNo, params);
            } else {
                params = ViewerUtil.parseParameters(data, logName, ViewerSettings.getBoolean(logName, ViewerSettings.ProcessDocnBOM));
                pages.setPageInfo(pageNo, params);
            }
        }
        return params;
    }

    private String[] splitParams(String cfgNamesVal) {
        return ViewerUtil.splitNames(cfgNamesVal, this);
    }

    /**
     * Exceptions from startApplet are swallowed here; the finally trace is logged either way.
     */
    private void start2() {
        try {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA1");
            this.startApplet();
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA2");


            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA3");


        } catch (Exception e) {
            return;
        } finally {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA4");
        }
    }

    /**
     * If the check throws, the previous value of localInstalled is returned, false until a check
     * succeeds.
     */
    private final boolean hasLocalInstall() {
        try {
            localInstalled = LocalInstall.isInstalled(getCodeBase(), this, logName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localInstalled;
    }

    private final void removeLocalInstall() {
        try {
            jiLogManager.logText(logName, "Removing local installation...");
            LocalInstall.remove(getCodeBase(), this, logName);
            jiLogManager.logText(logName, "Removed...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startApplet() {
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName, "jiStart");

        // Cleared on every start so a stop or destroy from an earlier cycle does not block this
        // one; checked again after the dialogs.
        destroying = false;
        stopping = false;
        try {

            // Static flag, so it survives into new applet instances in the same JVM. The text is
            // literal English because the translation files were removed along with the local
            // install.
            if (browserRestartRequired) {
                jiLogManager.logText(logName, "*** User did not restart all browser instances as requested before trying to use viewONE!");
                jiLogManager.logText(logName, "*** Re-promtping user (in English - because local langiage files have been removed)");
                Dialogs.showLocalizedMessage("Please restart your browser!", null, logName);
                try {
                    // A sandboxed runtime may refuse exit with a SecurityException; it is logged
                    // and start still returns without initializing.
                    System.exit(0);
                } catch (Exception e) {
                    jiLogManager.handleException(logName, e);

                }
                return;
            }

            // Language is set before the cache is opened and before any translated message is
            // fetched.
            Messages.setLanguage(language, logName);

            app.io.ProductInfo info = openDocumentCache(logName);

            if (info.isTestBuild())
                Dialogs.showLocalizedMessage("WARNING: This is a test build", null, logName);

            if (hasLocalInstall()) {
                if (PropertyAccess.getBooleanProperty(ViewerSettings.ACMCanRemoveCachedVersion, logName)) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                        jiLogManager.logText(logName, "Local removal required....");
                    }
                    processUpdates();
                    // Must load before removeLocalInstall below, because it may read the
                    // translation from the local install; the second dialog reuses these keys
                    // after the files are gone.
                    StringResources httpKeys = loadMessages();
                    Dialogs.showLocalizedMessage(Messages.getMessageFrom(684, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(685, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(686, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(687, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(688, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(689, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(690, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(691, logName, httpKeys),
                            null, logName);
                    removeLocalInstall();
                    jiLogManager.logText(logName, "Requesting user restarts browser.");
                    Dialogs.showLocalizedMessage(Messages.getMessageFrom(692, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(693, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(694, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(695, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(696, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(697, logName, httpKeys),
                            null, logName);
                    // Set before exiting so that, if exit is refused, any later start in this JVM
                    // hits the early re-prompt instead of running on a removed install.
                    browserRestartRequired = true;
                    jiLogManager.logText(logName, "User clicked OK. Ending applet to permit restart.");
                    LocalInstall.release(getCodeBase(), logName);
                    try {
                        System.exit(0);
                    } catch (Exception e) {
                        jiLogManager.handleException(logName, e);

                    }
                    return;
                } else {
                    jiLogManager.logText(logName, "Unable to remove cached version due to ACMCanRemoveCachedVersion=FALSE");
                    jiLogManager.logText(logName, "Continuing...");
                }
            }
            // A stop or destroy that arrives while the dialogs above are open skips layout.
            if (!destroying && !stopping) {

                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                    jiLogManager.logText(logName, "jiStartA");

                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                    jiLogManager.logText(logName, "jiStartB");
                // Only a null appletSize gets the full image initialization; otherwise only the
                // bounds are reapplied.
                if (appletSize == null) {

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                        jiLogManager.logText(logName, "jiStartC");

                    initializeImage(false, info, featureSet);
                } else {

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                        jiLogManager.logText(logName, "jiStartD");
                    applyBounds();
                }
            }

            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName, "jiStartF");
        } finally {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName, "jiStartD");
        }

        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName, "jiStartE2");
    }

    /**
     * Reads "<code>.v1" from the local install (code "xyz" gives "xyz.v1"). Only an exception
     * falls back to the server; a null local read just logs and returns an empty map.
     */
    private StringResources loadMessages() {
        String iso3 = Messages.getLanguageCode(logName);

        MessageResources httpKeys = new MessageResources(logName, "lanMessages");

        String url = iso3 + "." + "v1";
        try {
            byte[] data = LocalInstall.readFile(getCodeBase(), url, this, logName);
            if (data != null) {
                httpKeys.load(null, data, null, false);
            } else {
                jiLogManager.logText(logName, "Local translation " + iso3 + " not loaded, using server messages.");
            }
        } catch (Exception ex) {
            // Fall back to the translation on the server
            try {
                byte[] data = UrlReader.readUrlBytes(new URL(getCodeBase(), url), null, logName, false);
                if (data != null) {
                    new FileInfo();
                    // Server data passes through the decoder first; local data is loaded as read.
                    httpKeys.load(null, MessageDecoder.decode(data, url, null, logName), null, false);
                } else {
                    jiLogManager.logText(logName, "Server based, local translation " + iso3 + " not loaded, using server messages.");
                }
            } catch (Exception e) {
                // If the server read also fails, the first (local) exception is printed and the
                // empty map is returned.
                ex.printStackTrace();
            }
        }
        return httpKeys;
    }

    /**
     * A null document is allowed; stop failures are logged and not rethrown.
     */
    private final void stopDocument() {
        try {
            if (document != null)
                document.stop();
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

    private final void processUpdates() {
        applyDocumentEvent(ViewerSettings.ProductOverride);
        applyDocumentEvent(ViewerSettings.ProductFamily);
        applyDocumentEvent(ViewerSettings.ProductFormFactor);

        // The override name is built from family and form factor, and only when ProductOverride is
        // set; all three settings are applied first.
        if (featureSet.isSet(ViewerSettings.ProductOverride)) {
            ProductInfo.setOverrideProductName(ProductNameFormat.format(featureSet.getStringOption(ViewerSettings.ProductFamily),
                    featureSet.getStringOption(ViewerSettings.ProductFormFactor)));
        }
    }

    /**
     * The store is created and loaded once per class, shared by every instance; later calls reuse
     * it as loaded with the first caller's cacheSeed.
     */
    synchronized app.io.ProductInfo openDocumentCache(String appName) {
        if (localCache == null) {
            localCache = new LocalCacheStore(ViewerUtil.getStoreLocation(appName), null, true);
            localCache.load(appName, null, cacheSeed, true);
        }
        if (localCache != null)
            return localCache.getBuildInfo(appName);
        return null;
    }


  /*
    * An applet that contains image datafiles
    *
    */

    private String[] extraDocumentUrls;
    private String helpUrl;
    private String[] annotationFiles;
    private String[] printHeaders;
    private String[] printFooters;
    private String toolbarFlag;
    private String annotationSnap;
    private String fontSmoothing;
    private String statusBar;
    private String toolbarHeight;
    private String uiScale;
    private String daemonHost;
    private String daemonPort;
    private String printHeader;
    private String printOrientation;
    private String printAnnotations;
    private String printScaled;
    private String cacheFlag;
    private String tooltipsFlag;
    private String scrollEnabled;
    private String maxImageBytesParam;
    private String memoryLimit;
    private String offsetX;
    private String offsetY;
    private String fontScale;
    private String fontSizeBase;
    private String listPanelFlag;
    private String annotationStampsFlag;
    private String annotationArrows;
    private String annotationLines;
    private String annotationHighlights;
    private String annotationRedactions;
    private String buttonOpen;
    private String buttonPrint;
    private String buttonZoom;
    private String buttonRotate;
    private String buttonInvert;
    private String buttonMagnifier;
    private String buttonFlip;
    private String buttonNotes;
    private String buttonSearch;
    private String buttonPages;
    private String buttonFirstLast;
    private String buttonHelp;
    private String buttonAbout;
    private String buttonExport;
    private String buttonEmail;
    private String invertFlag;
    private String buttonFitWidth;
    private String buttonFitHeight;
    private String buttonScale;
    private String buttonFitPage;
    private String buttonReset;
    private String buttonPan;
    private String buttonThumbs;
    private String buttonSidebar;
    private String buttonSave;
    private String buttonSelect;
    private String buttonUndo;
    private String buttonClose;
    private String multiPage;
    private String highlightColor;
    private String licenseOwner;
    private String burnAnnotations;
    private String sidebarWidth;
    private String imageBoundsText;
    private CommandQueue pendingCommands;
    private String autoPagingMode;
    private String rulerColor;
    private String measurementScale;
    private String fontName;
    private String fontList;
    private String fontSizeDefault;
    private String fileMonitorInterval;
    private String buttonBookmarks;
    private String sessionTimeout;
    private String annotationUser;
    private String annotationGroup;
    private String annotationDefaults;
    private String annotationPermissions;
    private boolean docCompareEnabled;
    private String hideRuler;
    private String pageNumbersFlag;
    private String[] buttonNames;
    private String[] buttonIcons;
    String[] extraOptions;
    private int startCount = 0;
    private String helpText;
    private String timeoutValue;
    private String[] helpLinks;
    private String[] menuItems;
    private String[] popupItems;
    private String[] hiddenButtons;
    //Interested event list
    private AnnotationGroup eventPropagation;
    private AnnotationGroup eventFilter;
    private boolean resizing;
    private boolean embeddedMode;
    PageList documentList;
    final Object commandLock = new Object();
    private int selectedIndex = -1;
    private int pendingPage;

    public interface DocumentCallback {
      void accept(DocumentItem item);
    }

    /**
     * A mutable box for one string. As a non-static inner class, each instance holds a reference
     * to the enclosing applet.
     */
    private class StringHolder {
      String value;
    }

  /**
   * Builds or reuses the Document2 for this applet, applies every stored applet parameter to it,
   * then starts it. A document that already exists on entry keeps startFailed false and skips
   * creation and toolbar setup. Everything from the content-pane step onward is still applied to
   * it. startMode or hiddenFlag also lets the content-pane and configuration steps run when no
   * document was created in this call.
   */
  // The start's state, kept across initializeImage and prepareImage.
  private boolean startFailed;
  private int errorState;
  private int step;

  public void initializeImage(boolean startMode, app.io.ProductInfo logger, ViewerSettings config) {
    ViewerUtil.prepare(this);

        // Starts true so that any exception or early exit is treated as a failure. Only the two
        // explicit assignments below clear it, and the finally block releases the command
        // processor only while it is still true.
        startFailed = true;
        // Non-zero only between acquiring and creating the document (set to 1 before pooling,
        // reset to 0 once the document exists). The failure dialog in the finally block appears
        // only when startup failed inside that window.
        errorState = 0;

        if (jiLogManager.isTrace(jiLogManager.TRACE) || (jiLogManager.showAppletMethods == true)
        || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime())
    )
        jiLogManager.logText(logName, "jiStartInit1");
        // Progress marker; its last value is written to the log when a failed start releases the
        // command processor.
        step = 1;
    try {
      if (prepareImage(startMode, logger, config)) {

            if (!showUi && !destroying && !stopping) {

                // A licensed document clears startFailed and proceeds to open. licenseText takes
                // precedence over licenseKey and licenseKey2.
                if (document.isLicensed()) {
                    if ((jiLogManager.isTrace(jiLogManager.TRACE)))
            jiLogManager.logText(logName, "jiStartInit license is ok");

                    startFailed = false;
                    openLicensed();
                    } else {
                        if ((jiLogManager.isTrace(jiLogManager.TRACE)))
                            jiLogManager.logText(logName, "jiStartInit license failure");
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Done 2");

                        }
                    }
                    if (document != null) {
                        document.initializing = false;
                        document.finishInitializing();
                    }
                    // urls keeps the same length and order as documentUrls. An entry that does not
                    // resolve to a URL is left null in its slot rather than removed.
                    if (!destroying && !stopping && documentUrls != null) {
                            URL[] urls = new URL[documentUrls.length];
                            for (int u = 0; u < documentUrls.length; u++) {
                                Object imageUrl = ViewerUtil.resolveUrl(getCodeBase(), documentUrls[u], logName);
                if ((imageUrl != null) && (imageUrl instanceof URL)) {
                    urls[u] = (URL) imageUrl;
                }
              }
                            document.setDocumentUrls(urls, getAppletContext(),
                           isTrueValue(this.contextFlag));
                    }
            }
            }

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit14");

            // Reached only when not destroying or stopping. On failure the image is torn down,
            // applicationReady set, and a mid-grey (153,153,153) background shown. On success
            // active is set only if no open is still in progress.
            if (!this.destroying && !stopping) {
              if (startFailed) {
                destroyImage();
                this.applicationReady = true;
                if ((jiLogManager.isTrace(jiLogManager.TRACE)))
                  jiLogManager.logText(logName, "jiStartInit destroying image due to start failure");
                ThreadUtil.getColorScheme(logName).setFallbackBackground(new Color(0x99, 0x99, 0x99));
                setBackground(new Color(0x99, 0x99, 0x99));
              } else {
                if (showUi && config.isSet(ViewerSettings.requestFocusOnStart)) {
                    document.requestFocus();
                }

                if (!this.openInProgress)
        this.active = true;
              }
            }
        } catch (Throwable ex) {

          if ((jiLogManager.isTrace(jiLogManager.TRACE)))
          jiLogManager.logText(logName, "jiStartInit exception occurred:" + ex.toString());

          ex.printStackTrace();
        try {
            destroyImage();
            this.applicationReady = true;

        } catch (Exception ex2) {
            jiLogManager.handleException(logName, ex2);
        }

        } finally {
            // Runs for both explicit failure and exceptions. Releasing the command processor means
            // queued commands are no longer held for a start that will not complete. active is
            // forced false even if it was set earlier.
            if (startFailed) {

                try {

          if ((jiLogManager.isTrace(jiLogManager.TRACE)))
          jiLogManager.logText(logName, "jiStartInit startFailed=" + startFailed);

                } catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }

                    releaseCommands(false);
                    if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                        || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                        jiLogManager.logText(logName, "set commandLock to null due to failed start: " +
                                  step);

                this.active = false;

                try {
                    // The multi-line message is shown only when the failure happened while the
                    // document was being acquired or created, and only in interactive mode.
                    // Otherwise the failure is silent apart from tracing.
                    if ((errorState != 0) && (ViewerUtil.isInteractive())) {
                        String msg = Messages.getText(1124, this.logName) + "\n";
                        msg += Messages.getText(1125, this.logName) + "\n";
                        msg += Messages.getText(
                                1126, this.logName) + "\n";
                        msg += Messages.getText(1127, this.logName) + "\n";
                        msg += Messages.getText(1128, this.logName) + "\n";
                        // Each message line is fetched through Messages for this logName and
                        // joined with newlines.
                        msg += Messages.getText(
                                1129, this.logName) + "\n";
                        msg += Messages.getText(1130, this.logName) + "\n";
                        msg += Messages.getText(1131, this.logName) + "\n";
                        msg += Messages.getText(
                                1132, this.logName) + "\n";
                        jiLogManager.logText(logName, msg);

                        String dialogTitle =
                            Messages.getText(192, this.logName);
                        showMessage(msg, dialogTitle);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit15");

    }

  /**
   * The start's steps before the licence check (initializeImage): creates or reuses the
   * Document2 and applies the stored parameters to it; true when the licence check is to follow
   * (a document was created, startMode, or the applet is hidden).
   */
  boolean prepareImage(boolean startMode, app.io.ProductInfo logger, ViewerSettings config) throws Exception {
        boolean documentCreated = false;
        int stage = 0;
      processUpdates();

      // Initialize from property settings
            try {
                // Each entry is "name=value", split at the first '=', so "a=b=c" gives name "a"
                // and value "b=c". An entry without '=' makes indexOf return -1, and substring(0,
                // -1) throws. That exception is caught per entry, so later entries are still
                // applied.
                if (this.replaceTexts != null) {
                    for (int i = 0; i < this.replaceTexts.length; i++) {
                        try {
                          int p = this.replaceTexts[i].indexOf("=");
                            Messages.setProperty(ViewerUtil.trimText(this.replaceTexts[i].substring(0, p)),
                                                 ViewerUtil.trimText(this.replaceTexts[i].substring(p + 1)));

                        } catch (Exception ex) {
                            jiLogManager.handleException(logName, ex);
                        }
                    }
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }

      this.applicationReady = false;

            URL baseUrl = getCodeBase();

            try {
                if (this.noDDrawProperty != null) {
                    // A system property, so it applies to the whole JVM and not just this applet.
                    System.getProperties().put("sun.java2d.noddraw", this.noDDrawProperty);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            step = 2;

    loadBrowserCookies();
        step = 3;

      ViewerUtil.setAppletMode(true);
      // Captured now and used later to apply trace parameters once the document exists.
      boolean traceMode = jiLogManager.hasAnyTraceParametersSet();

      // Turn on/off printing stack traces upon finalization of objects
      if (this.traceFinalize != null)
      jiLogManager.setTraceFinalize(isTrueValue(this.traceFinalize));
      step = 4;
      String lookAndFeel = null;

        try {

          // Failure to read the look-and-feel parameter is ignored and the look and feel stays
          // unchanged.
          lookAndFeel = getParameterWithDefault("SwingLookAndFeel", null);

        } catch (Exception ex) {
        }

      if (lookAndFeel != null) {
        setLookAndFeel(lookAndFeel);
      }

      // Any documentBase value, even an empty one, disables document compare.
      if (this.documentBase != null) {
        featureSet.setBooleanValue(ViewerSettings.documentCompare, false);
      }

      // Order matters: when toolbarExpandAllowed is disabled, display mode 2 overrides any
      // rotationSetting value.
      if (this.rotationSetting != null)
        ViewerUtil.setDisplayMode(parseIntValue(this.rotationSetting));
      if (!featureSet.isSet(ViewerSettings.toolbarExpandAllowed)) {
        ViewerUtil.setDisplayMode(2);
      }

      // Set the background color
      if (this.backColor != null) {
        try {
          ThreadUtil.getColorScheme(logName).setBackgroundColor(this.backColor);
          if (ThreadUtil.getSchemeFor(logName) instanceof ColorTheme) {
            this.setBackground(ViewerUtil.stringToColor(this.backColor));
          }
        } catch (Exception ex) {
          jiLogManager.handleException(logName, ex);
        }
      }

        // activeColor1 takes precedence; activeColor is used only when activeColor1 is absent.
        if (this.activeColor1 != null) {
            try {
            ThreadUtil.getColorScheme(logName).setActiveColor(this.activeColor1);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    } else if (this.activeColor != null) {
            try {
            ThreadUtil.getColorScheme(logName).setActiveColor(this.activeColor);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

        if (this.activeColor2 != null) {
            try {
            ThreadUtil.getColorScheme(logName).setSecondaryColor(this.activeColor2);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

      // A hidden applet still goes through UI setup.
      if (this.hiddenFlag)
        showUi = true;

      if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
          || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit2");
            if (this.document != null) {
            startFailed = false;

      } else {

        getSize();

              // Both flags are reassigned from trace setting 38, replacing any earlier values.
              jiLogManager.showClose = jiLogManager.isTrace(jiLogManager.TRACE_CLOSE);
        jiLogManager.monitorWaitLoops = jiLogManager.isTrace(jiLogManager.TRACE_CLOSE);
          // Events of interest are cleared before registering, so a repeated init does not add
          // duplicates to the reused group. The -1 and 1 values keep the browser-side list apart
          // from the server-side list at 461.
          if (this.annotationHideFlag != null) {
              if (this.eventPropagation == null)
                  this.eventPropagation = new AnnotationGroup("jiApplet-jsEventList");
              this.clearEventInterestInternal(-1, this.eventPropagation);
              this.registerEventsInterestInternal(this.annotationHideFlag, -1, this.eventPropagation);
          } else if (this.eventHandler != null) {
              jiLogManager.logText(logName, "The eventHandler parameter has been set but no events have been registered as being of interest.");
              jiLogManager.logText(logName, "Use the eventInterest parameter to specify events you wish to register an interest in and receive events for.");
          }

          if (this.serverEventInterest != null) {
              if (this.eventFilter == null)
                  this.eventFilter = new AnnotationGroup("jiApplet-serverEventList");
              this.clearEventInterestInternal(1, this.eventFilter);
              this.registerEventsInterestInternal(this.serverEventInterest, 1, this.eventFilter);
          } else if (this.serverEventHandler != null) {
              jiLogManager.logText(logName, "The serverEventHandler parameter has been set but no events have been registered as being of interest.");
              jiLogManager.logText(logName, "Use the serverEventInterest parameter to specify events you wish to register an interest in and receive events for.");
          }

          if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
              || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
            jiLogManager.logText(logName, "jiStartInit3");
        if (jiLogManager.isTraceTime()) {
          jiLogManager.logTime(logName, "Start2");
        }

if (document != null) {
  document.setReady(false);
}

      step = 5;
        errorState = 1;
            // A null container is only logged, and later steps skip it.
            Applet container = this.getActualApplet();
            if (container == null && jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
          jiLogManager.logText(logName, "QuickStart Applet: actual applet is null");
      }

      step = 6;

      // With pooling, a pooled document is reused only if its app context can be reset. Otherwise
      // document becomes null and a fresh one is created further down. A null pool entry also
      // falls through to fresh creation.
      if (this.usePool) {
        CacheManager cacheManager = CacheManager.getInstance(logName);

        DocumentPoolItemKey itemKey =
            new DocumentPoolItemKey(this,
                                    this,
                                    logger,
                                    null,
                                    cacheManager,
                                    logName,
                                    null,
                                    false,
                                    new jiLogger() {
              @Override
              public void log(String s) {
                System.out.println(s);
              }

              @Override
              public void log(String s, Throwable t) {
                System.out.println(s);
                t.printStackTrace();
              }
            },
                                    this.embeddedMode,
                                    1);

        // The second argument asks the pool to create an entry when none is available.
        poolEntry =
            getAppletPool().acquire(itemKey, true, null);

        if (poolEntry != null) {
          document = poolEntry.getDocument();
          if (document != null) {
            if (ComponentUtils.resetAppContext(logName, document)) {
              document.invalidate();

              // A reused document may still carry a shutting-down mark for its parent id from its
              // earlier owner. The mark is cleared before the parent is registered and the
              // document attached.
              String parentId = document.getParentId();
              if (ViewerUtil.isLoadFlagOne(parentId)) {
                ViewerUtil.setLoadFlagOne(parentId, false);
              }
              // The parent must be registered with the dispatcher before the document is attached
              // to it.
              EventDispatcher.registerParent(document.getParentId());
              ViewerUtil.attachDocument(document, document.getParentId());
            } else {
              document = null;
            }
          }
        } else {
          if (jiLogManager.isTrace(jiLogManager.TRACE)) {
            jiLogManager.logText(logName, "Failure creating pooled document");
          }
        }

      }

      step = 7;

      // Select which RenderingModel to use
      if (!featureSet.isSet(ViewerSettings.classicToolbar)) {
        String renderingModelOption = featureSet.getStringOption(ViewerSettings.renderingModel);
        if ("modern".equals(renderingModelOption) || "undefined".equals(renderingModelOption)) {
          ThreadUtil.getColorScheme(logName).setModernRendering(true);
        }
      }

      step = 8;

      // Each resource is resolved against the file base. toString keeps the text whether
      // resolution gave a URL or a String.
      if (this.customResources != null) {
        String[] resources = new String[this.customResources.length];
        for (int i = 0; i < this.customResources.length; i++) {
          resources[i] = ViewerUtil.resolveUrl(this.getFileBase(), this.customResources[i], this.logName).toString();
        }
        ImageOps.setCustomResources(resources);
      }

            step = 9;
            // The real applet is registered too, unless it is null or this object itself, which is
            // already registered.
            ThreadUtil.registerComponent(this, logName);

            if ((container != null) && (container != this)) {
                ThreadUtil.registerComponent(container, logName);
            }

            if (this.document == null) {
        this.document = createDocument(true, container, this,
														  logger, null, this.cachePath,
														  logName, this.embeddedMode);
            }
      step = 10;

      // Kept true while settings are applied and cleared only after the licence and open block.
      this.document.initializing = true;
            if (language != null) {
                // Locale.ENGLISH keeps the language code from locale-specific case mapping such as
                // the Turkish dotted I.
                document.setLanguage(language.toLowerCase(Locale.ENGLISH));
            }
      errorState = 0;

      if (jiLogManager.isTraceTime()) {
        jiLogManager.logTime(logName, "Start3");
      }

      if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
          || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit3A");

 if (extraOptions != null) {
  try {
  for (int i = 0; i < extraOptions.length; i++) {
  document.addOption(extraOptions[i]);
}
} catch (Exception ex) {
  jiLogManager.handleException(logName, ex);
}
}

        // Toolbars are rebuilt once, and only if any bar received buttons; the second argument is
        // the bar number 1 to 3.
        boolean toolbarButtonsAdded = false;

        if (this.bar1Buttons != null) {
                        for (int i = 0; i < this.bar1Buttons.length; i++) {
              document.addToolbarButton(this.bar1Buttons[i], 1);
            }
            toolbarButtonsAdded = true;
        }

                if (this.bar2Buttons != null) {
                        for (int i = 0; i < this.bar2Buttons.length; i++) {
              document.addToolbarButton(this.bar2Buttons[i], 2);
            }
            toolbarButtonsAdded = true;
        }

        if (this.bar3Buttons != null) {
                    for (int i = 0; i < this.bar3Buttons.length; i++) {
              document.addToolbarButton(this.bar3Buttons[i], 3);
            }
            toolbarButtonsAdded = true;
        }

        if (this.argumentNames != null) {
              document.setArgumentNames(this.argumentNames);

        }
        if (toolbarButtonsAdded) {
              document.rebuildToolbars();
        }

      documentCreated = true;

      if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
         || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit4");
            document.setFileBase(getFileBase());

      }

            // With a null layout, position and size come from applyBounds, queued further down.
            boolean configure = documentCreated || startMode || this.hiddenFlag;
            if (configure) {
        if (showUi) {
        getContentPane().setLayout(null);
        getContentPane().add(document);
        }

        if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
             || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
          jiLogManager.logText(logName, "jiStartInit5");

       // Null or empty values leave the image's fore and back colours unchanged.
       if ((this.backgroundImage2 != null) && (!ViewerUtil.isEmpty(this.backgroundImage2))) {
          document.setImageForeColor(ViewerUtil.stringToColor(this.backgroundImage2));
       }

       if ((this.imageBackColor != null) && (!ViewerUtil.isEmpty(this.imageBackColor))) {
                      document.setImageBackground(ViewerUtil.stringToColor(this.imageBackColor));
       }

            if (this.enableSelect != null) {
                document.setSelectEnabled(isTrueValue(this.enableSelect));
            }
            // Disabling copy also switches off the hot-keys property for this logName.
            if (this.enableCopy != null) {
                boolean copyEnabled = isTrueValue(this.enableCopy);
                document.setCopyEnabled(copyEnabled);
                if (!copyEnabled)
                  PropertyAccess.setBooleanProperty(ViewerSettings.showHotKeys, false, this.logName);
            }

            // The interval is 0 when autoPagingTime is absent.
            if (this.autoPaging != null) {
          int ivalue = 0;
          if (this.autoPagingTime != null) {
            ivalue = parseIntValue(this.autoPagingTime);
          }
          document.setAutoPaging(isTrueValue(this.autoPaging), ivalue, false);
            }
            if (this.autoPagingAlways != null) {
                document.setAutoPagingAlways(isTrueValue(this.autoPagingAlways));
            }
            // The override flag tells the document whether reporting was set by parameter; without
            // it the document's own setting stands.
            if (this.eventHandlerError != null) {
                document.setReportErrorsOverride(true);
                document.setReportErrors(isTrueValue(this.eventHandlerError));
            } else {
                document.setReportErrorsOverride(false);
            }
            if (this.fontPath != null) {
        FontUtils.setFontPath(this.fontPath);
            }
            if (this.fontSizeC != null) {
        FontUtils.setTextFontSize(parseIntValue(this.fontSizeC));
            }

      if (this.defaultFontHeight != null) {
          Document2.setDefaultFontHeight(parseIntValue(this.defaultFontHeight));
      }

          if (this.fontSizeBase != null) {
        FontUtils.setBaseFontSize(parseIntValue(this.fontSizeBase));
          }

            if (traceMode) {
                ViewerUtil.applyTraceParameters(this, null, null, logName);
            }
      // When both bounds-check options are set, auto paging is forced on. This overrides an
      // autoPaging parameter of false applied above, using autoPagingTime or 0.
      if (this.document.isOptionSet(ViewerSettings.filenetAnnotBoundsCheck)
          && this.document.isOptionSet(ViewerSettings.filenetAnnotBoundsCheckAllPages)) {
      int ivalue = 0;
      if (this.autoPagingTime != null) {
      ivalue = parseIntValue(this.autoPagingTime);
}
          document.setAutoPaging(true, ivalue, false);
      }

      if (this.alternateUrls1 != null) {
      for (int i = 0; i < this.alternateUrls1.length; i++) {
  document.addAlternateUrl(this.alternateUrls1[i]);
}
}

      if (alternateUrls2 != null) {
      for (int i = 0; i < alternateUrls2.length; i++) {
  document.addSecondaryUrl(alternateUrls2[i]);
}
}

      if (alternateUrls3 != null) {
            ViewerUtil.setAlternateUrls(alternateUrls3, logName);
}

      if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
              || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit6a");
            if (PropertyAccess.getBooleanProperty(ViewerSettings.hideAnnotationButtonsInHtmlOnly,
                                                 this.logName)) {
              document.setAnnotationButtonsVisible(false);
            }
      if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
          || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit6b");

      if (this.offsetX != null) {
  document.setOffsetX(parseIntValue(this.offsetX));
}
      if (this.offsetY != null) {
  document.setOffsetY(parseIntValue(this.offsetY));
}
      if (this.scrollEnabled != null) {
  document.setScrollEnabled(isTrueValue(this.scrollEnabled));
}

        // Without the parameter the limit comes from ViewerUtil.maxImageBytes.
        if (this.maxImageBytesParam != null) {
      document.setMaxImageBytes(parseIntValue(this.maxImageBytesParam));
  } else {
      document.setMaxImageBytes(ViewerUtil.maxImageBytes);
}

            if (this.memoryLimit != null) {
                int newValue = 102400; // this is 100K
        if (parseIntValue(this.memoryLimit) < newValue) {
          newValue = newValue;
        }
                Document2.setMemoryLimit(parseIntValue(this.memoryLimit));
            }

      if (showUi) {

  if ((this.eventPropagation != null) && (this.eventPropagation.contains("68"))) {
  document.setZoomEventsEnabled(true);
}
  document.setEventList(this.eventPropagation);

    if (this.gridOptionsA != null) {
      document.setImageButtons(isTrueValue(this.gridOptionsA));
    }
    if (this.gridOptionsB != null) {
      // The parsed list is padded or cut to exactly 11 flags. Missing entries stay false and
      // extras are ignored, so "true,false" gives true, false and nine falses. The same rule holds
      // for gridOptionsC and gridOptionsD below.
      boolean[] zoneOptions = ViewerUtil.parseBooleanArray(this.gridOptionsB);
      if (zoneOptions != null) {
        boolean[] tempOptions = new boolean[11];
        for (int j = 0; ((j < zoneOptions.length) && (j < tempOptions.length)); j++) {
          tempOptions[j] = zoneOptions[j];
        }

                document.setGridOptions(tempOptions[0], tempOptions[1], tempOptions[2], tempOptions[3],
                                tempOptions[4], tempOptions[5], tempOptions[6], tempOptions[7],
                                tempOptions[8], tempOptions[9], tempOptions[10]);
            }
    }

    if (this.gridOptionsC != null) {
    boolean[] zoneOptions = ViewerUtil.parseBooleanArray(this.gridOptionsC);
    if (zoneOptions != null) {
    boolean[] tempOptions = new boolean[11];
    for (int j = 0; ((j < zoneOptions.length) && (j < tempOptions.length)); j++) {
    tempOptions[j] = zoneOptions[j];
  }
              document.setGridOptionsSecondary(tempOptions[0], tempOptions[1], tempOptions[2], tempOptions[3],
                         tempOptions[4], tempOptions[5], tempOptions[6], tempOptions[7],
                         tempOptions[8], tempOptions[9], tempOptions[10]);
}
  }
    if (this.gridOptionsD != null) {
    boolean[] zoneOptions = ViewerUtil.parseBooleanArray(this.gridOptionsD);
    if (zoneOptions != null) {
    boolean[] tempOptions = new boolean[11];
    for (int j = 0; ((j < zoneOptions.length) && (j < tempOptions.length)); j++) {
    tempOptions[j] = zoneOptions[j];
  }
              document.setGridOptionsTertiary(tempOptions[0], tempOptions[1], tempOptions[2], tempOptions[3],
                         tempOptions[4], tempOptions[5], tempOptions[6], tempOptions[7],
                         tempOptions[8], tempOptions[9], tempOptions[10]);
}
  }
}
      // Matching is case-insensitive through Locale.ENGLISH, unknown tokens are ignored and
      // repeats are harmless. Any mode not named stays false. The index order page, thumbs,
      // twopage, left, bottom, right, top matches the setPageModes arguments.
      if (this.pageModeOptions != null) {
        String[] tempOptions = ViewerUtil.parseStringArray(this.pageModeOptions);
        if (tempOptions != null) {
          boolean[] tempModes = new boolean[7];
          for (int i = 0; i < tempOptions.length; i++) {
            if (tempOptions[i].toLowerCase(Locale.ENGLISH).equals("page")) {
              tempModes[0] = true;
            } else if (tempOptions[i].toLowerCase(Locale.ENGLISH).equals("thumbs")) {
              tempModes[1] = true;
            } else if (tempOptions[i].toLowerCase(Locale.ENGLISH).equals("twopage")) {
              tempModes[2] = true;
            } else if (tempOptions[i].toLowerCase(Locale.ENGLISH).equals("left")) {
              tempModes[3] = true;
            } else if (tempOptions[i].toLowerCase(Locale.ENGLISH).equals("bottom")) {
              tempModes[4] = true;
            } else if (tempOptions[i].toLowerCase(Locale.ENGLISH).equals("right")) {
              tempModes[5] = true;
            } else if (tempOptions[i].toLowerCase(Locale.ENGLISH).equals("top")) {
              tempModes[6] = true;
            }
          }
          document.setPageModes(tempModes[0], tempModes[1], tempModes[2],
                                                    tempModes[3], tempModes[4], tempModes[5],
              tempModes[6]);
        }
      }

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit7");

      if (this.cacheFlag != null) {
  ViewerUtil.cacheEnabled = isTrueValue(this.cacheFlag);
}
      if (this.titleText != null) {
  document.setTitleText(this.titleText);
}

      this.configureDocument(baseUrl, this.document);

      // Non-numeric entries become rotation 0; the array keeps one slot per page.
      if (this.headerNames != null) {
        int[] fonts = new int[this.headerNames.length];
        for (int h = 0; h < this.headerNames.length; h++) {
          fonts[h] = ViewerUtil.parseInt(this.headerNames[h], 0);
        }
        document.setHeaderFonts(fonts);
      }

            if (this.fontProperty != null) {
                // A value that does not parse gives 25.0.
                document.setFontProperty(ViewerUtil.parseNumber(this.fontProperty, 25.0));
            }

      document.setScaleOption(config.getChoice(ViewerSettings.scale));

      document.setViewMode(config.getChoice(ViewerSettings.viewMode));
      document.setNwViewMode(config.getChoice(ViewerSettings.nwViewMode));

      if (showUi) {
        if (this.annotateEdit != null) {

              document.setAnnotateEdit(isTrueValue(this.annotateEdit));
        }
      }
            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit9");

      if (this.errorDetail != null) {
          document.setErrorDetail(isTrueValue(this.errorDetail));
      }
            if (this.errorText != null)
                document.setErrorText(this.errorText);
            if (this.docCompare != null) {
                this.docCompareEnabled = isTrueValue(this.docCompare);
                document.setDocCompare(this.docCompareEnabled);
            }
            // The default link viewer is honoured only when document compare is on, and the link
            // target is cleared first.
            if ((this.defaultLinkViewer != null) && this.docCompareEnabled) {
                    document.setLinkTarget(null);
                    document.setDefaultLinkViewer(isTrueValue(this.defaultLinkViewer));
            }

            if (this.fitMode != null)
            document.setFitMode(isTrueValue(this.fitMode));
          if (this.toolbarFlag != null) {
        document.setOption(ViewerSettings.toolbarVisible, isTrueValue(this.toolbarFlag));
      }

            // Both values given means both are applied. Only the enabled flag gives a local-save
            // value of 0. Only the local-save value forces annotations on.
            if ((this.annotationsEnabled != null) && (this.annotationLocalSave != null)) {
          document.setAnnotationsEnabled(isTrueValue(this.annotationsEnabled),
                                               parseIntValue(this.annotationLocalSave));
            } else if (this.annotationsEnabled != null) {
          document.setAnnotationsEnabled(isTrueValue(this.annotationsEnabled), 0);
            } else if (this.annotationLocalSave != null) {
          document.setAnnotationsEnabled(true, parseIntValue(this.annotationLocalSave));
            }

            if (this.annotationTemplate != null) {
                document.setAnnotationTemplate(isTrueValue(this.annotationTemplate));
            }

            if (this.annotationStart != null) {
                document.setAnnotationStart(isTrueValue(this.annotationStart));
            }

            if (this.fontFaceDefault != null) {
        FontUtils.setDefaultFace(this.fontFaceDefault);
            }
            if (this.annotationNoteSize != null) {
        FontUtils.setNoteFontSize(parseIntValue(this.annotationNoteSize));
            }
            if (this.fontBoldFlag != null) {
        FontUtils.setBold(isTrueValue(this.fontBoldFlag));
            }
            if (this.archivePath != null) {
        FontUtils.setFontArchive(this.archivePath);
            }
            if (this.fontSize != null) {
        FontUtils.setLabelFontSize(parseIntValue(this.fontSize));
            }

            if (this.errorMessage != null) {
        FontUtils.setErrorFontSize(parseIntValue(this.errorMessage));
            }

            // Printing note text defaults to true when the parameter is absent; the same default
            // applies to the note annotation below.
            if (this.printingNotesText != null) {
        document.setPrintNotesText(isTrueValue(this.printingNotesText));
            } else {
        document.setPrintNotesText(true);
            }

            if (this.printNoteAnnotation != null) {
        document.setPrintNoteAnnotation(isTrueValue(this.printNoteAnnotation));
            } else {
        document.setPrintNoteAnnotation(true);
            }
            if (this.annotationSnap != null) {
                document.setAnnotationSnap(isTrueValue(this.annotationSnap));
            }

      // A non-empty annotationBurnURL option enables burning whatever burnAnnotations says. That
      // option is consulted only when burnAnnotations is present at all.
      if (this.burnAnnotations != null) {

                if (!ViewerUtil.isEmpty(this.document.getOptionValue(ViewerSettings.annotationBurnURL))) {
                    PropertyAccess.setBooleanProperty(ViewerSettings.burnAnnotationsEnabled, true, this.logName);
                } else {
                    PropertyAccess.setBooleanProperty(ViewerSettings.burnAnnotationsEnabled, isTrueValue(this.burnAnnotations),
                                                   this.logName);
                }
      }

            if (this.scrollbarsFlag != null) {
                document.setScrollbars(isTrueValue(this.scrollbarsFlag));
            }
            if (this.pageNumbersFlag != null) {
                document.setPageNumbersVisible(isTrueValue(this.pageNumbersFlag));
            }
      if (this.fontScale != null) {
        FontUtils.setFontScale(parseDoubleValue(this.fontScale));
        }
            if (this.fontList != null) {
        FontUtils.setFontList(this.fontList);
            }
            if (this.fontSizeDefault != null) {
        // Also sets the base font size. Applied after fontSizeBase, it wins when both are given.
        FontUtils.setBaseFontSize(parseIntValue(this.fontSizeDefault));
            }
            if (this.fontName != null) {
        FontUtils.setFontName(this.fontName);
            }
      if (showUi) {

        // List mode is entered only for a non-empty list. Explicit docThumbs win. Otherwise, with
        // preloading, each entry's parameters are loaded while holding the list's lock so the
        // count cannot change mid-loop; without preloading only names are passed.
        if ((this.currentDocument != null) && (this.currentDocument.getPageCount() > 0)) {
          document.setDocumentListMode(true, true);
          if (featureSet.isSet(ViewerSettings.thumbnailsEnabled)) {
            if (this.docThumbs != null) {
              document.setThumbnailDocuments(this.docThumbs, true);
            } else {
              if (featureSet.isSet(ViewerSettings.preloadDocumentParams)) {
                synchronized (this.currentDocument) {
                  int ntemp = this.currentDocument.getPageCount();
                  for (int i = 0; i < ntemp; i++) {
                      this.loadDocumentParams(this.currentDocument, i, true);
                  }
                }
                document.setDocumentList(this.currentDocument, false);
              } else {
                document.setThumbnailDocuments(this.currentDocument.getNames(), false);
              }
            }
          }

        }

                if (this.listPanelFlag != null) {
                    document.setFileButtons(isTrueValue(this.listPanelFlag));
                }
                if (this.commentsFlag != null) {
                    document.setOpenButton(isTrueValue(this.commentsFlag));
                }
                if (this.fileButtonClose != null) {
                    document.setCloseButton(isTrueValue(this.fileButtonClose));
                }
                if (this.fileButtonSave != null) {
                    document.setSaveButton(isTrueValue(this.fileButtonSave));
                }
                if (this.allButtons != null) {
                    document.setAllButtons(isTrueValue(this.allButtons));
                }
                if (this.fileKeys != null)
                    document.setFileKeys(isTrueValue(this.fileKeys));
                if (this.printKeys != null)
                    document.setPrintKeys(isTrueValue(this.printKeys));
                if (this.imageKeys != null)
                    document.setImageKeys(isTrueValue(this.imageKeys));
                if (this.pageKeys != null)
                    document.setPageKeys(isTrueValue(this.pageKeys));
                if (this.selectKeys != null)
                    document.setSelectKeys(isTrueValue(this.selectKeys));
                if (this.viewKeys != null)
                    document.setViewKeys(isTrueValue(this.viewKeys));
                if (this.allKeys != null)
                    document.setAllKeys(isTrueValue(this.allKeys));
                if (this.invertKeys != null)
                    document.setInvertKeys(isTrueValue(this.invertKeys));
                if (this.fileMenus != null)
                    document.setFileMenus(isTrueValue(this.fileMenus));
                if (this.preferenceMenus != null)
                    document.setPreferenceMenus(isTrueValue(this.preferenceMenus));
                if (this.printMenus != null)
                    document.setPrintMenus(isTrueValue(this.printMenus));
                if (this.cacheMenus != null)
                    document.setCacheMenus(isTrueValue(this.cacheMenus));
                if (this.imageMenus != null)
                    document.setImageMenus(isTrueValue(this.imageMenus));
                if (this.viewMenus != null)
                    document.setViewMenus(isTrueValue(this.viewMenus));
                if (this.pageMenus != null)
                    document.setPageMenus(isTrueValue(this.pageMenus));
                if (this.selectMenus != null)
                    document.setSelectMenus(isTrueValue(this.selectMenus));
                if (this.allMenus != null)
                    document.setAllMenus(isTrueValue(this.allMenus));
                if (this.invertMenus != null)
                    document.setInvertMenus(isTrueValue(this.invertMenus));
            }

            if (this.printTitle != null) {
                ViewerUtil.printTitleEnabled = isTrueValue(this.printTitle);
            }
            if (this.bootScript != null) {
        document.setDraggingEnabled(isTrueValue(this.bootScript));
            }
            if (this.copyAllowed != null) {
        document.setCopyAllowed(isTrueValue(this.copyAllowed));
            }
            document.setPrintEnabled(
          this.document.isOptionSet(ViewerSettings.printDocumentAllowed));
            // An empty value clears the base. Otherwise it is resolved against the code base, and
            // a resolution that yields no URL fails the cast; that exception is caught and printed
            // without stopping startup.
            if (this.documentBase != null) {
                try {
          if (ViewerUtil.isEmpty(this.documentBase)) {
            document.setDocumentBase(null, this.documentBaseFlag);
                  } else {
                      document.setDocumentBase((URL) ViewerUtil.resolveUrl(baseUrl, this.documentBase, this.logName),
                              this.documentBaseFlag);
                  }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (showUi) {
                if (this.bookmarkTitle != null) {
                    document.setInfoOptions(isTrueValue(this.bookmarkTitle));
                }
                if (this.bookmarkUrl != null) {
                    document.setFlipOptions(isTrueValue(this.bookmarkUrl));
                }

        document.setWatermark(config.isSet(ViewerSettings.watermarkEnabled));

                // zoom100Options defaults to true when the parameter is absent, but only while the
                // UI is being configured.
                if (this.readOnlyFlag != null) {
            document.setZoom100Options(isTrueValue(this.readOnlyFlag));
                } else {
            document.setZoom100Options(true);

                }
                if (this.bundleName != null) {
                    document.setNewWindowButtons(isTrueValue(this.bundleName));
                }
            }

            // The override flag records whether invert came from a parameter. Without one the
            // document's own default is passed back to it unchanged.
            if (this.invertFlag != null) {
        document.setInvertOverride(true);
        document.setInvert(isTrueValue(this.invertFlag));
        document.setInvertDefault(isTrueValue(this.invertFlag));
            } else {
        document.setInvertOverride(false);
        document.setInvertDefault(document.isInvertDefault());
            }

            if ((this.cancelUrl != null) && (this.document.isOptionSet(ViewerSettings.cancelAllowed))) {
                document.setCancelEnabled(isTrueValue(this.cancelUrl));
            }

            // defaultRotateDoc wins over defaultTransformDoc when both are given.
            if (this.defaultRotateDoc != null) {
        document.setDefaultRotate(isTrueValue(this.defaultRotateDoc));
      } else if (this.defaultTransformDoc != null) {
        document.setDefaultRotate(isTrueValue(this.defaultTransformDoc));
      }
            if (this.tooltipsFlag != null) {
                document.setTooltips(isTrueValue(this.tooltipsFlag));
            }
      if (this.rulerUnits != null) {
        this.applyRulerUnits(ViewerUtil.trimText(this.rulerUnits.toLowerCase()));
      }
      // Matched by prefix after cleaning and lower-casing: "dms…" gives 1, "rad…" gives 2,
      // anything else including unknown text gives 0. The field itself is overwritten with the
      // cleaned value.
      if (this.angleUnits != null) {
        this.angleUnits = ViewerUtil.trimText(this.angleUnits.toLowerCase());
        if (this.angleUnits.startsWith("dms")) {
          ViewerUtil.setAngleUnits(1);
        } else if (this.angleUnits.startsWith("rad")) {
          ViewerUtil.setAngleUnits(2);
        } else {
          ViewerUtil.setAngleUnits(0);
        }
      }

            // Read as "width,height" for the default page size; a value without a comma is
            // ignored. Measured units take doubles. Pixel sizes take ints, and a non-positive side
            // keeps the current default, so "0,1100" keeps the current width.
            if (this.annotationSaveServlet != null) {
                int k = this.annotationSaveServlet.indexOf(",");
                if (k >= 0) {
                    String widthText = this.annotationSaveServlet.substring(0, k);
                    String heightText = this.annotationSaveServlet.substring(k + 1);
                    if (document.isMeasuredUnits()) {
                        Document2.setDefaultPageSizeMeasured(parseDoubleValue(widthText),
                                                       parseDoubleValue(heightText));
                    } else {
                        Dimension size = Document2.getDefaultPageSize();
                  Dimension newSize = new Dimension(parseIntValue(widthText), parseIntValue(heightText));
                        if (newSize.width <= 0) {
                            newSize.width = size.width;
                        }
                        if (newSize.height <= 0) {
                            newSize.height = size.height;
                        }
            Document2.setDefaultPageSizePixels(newSize);

                    }
                }
            }

      if (this.timeoutValue != null) {
  ViewerUtil.setTimeoutValue(parseIntValue(this.timeoutValue));
}

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit10");

      if (showUi) {

    if (this.adjustOptions != null) {
      document.setAdjustOptions(isTrueValue(this.adjustOptions));
    }
    if (this.adjustBars != null) {
      document.setAdjustBars(isTrueValue(this.adjustBars));
    }
      // Three flags that default to true. A shorter list overrides only the leading ones, so
      // "false" gives (false, true, true). The first argument matches the parameter's suffix (1,
      // 4, 8, 24).
      if (this.adjustControls1 != null) {
      boolean[] tempOptions = ViewerUtil.parseBooleanArray(this.adjustControls1);
           if (tempOptions != null) {
           boolean[] zoneOptions = new boolean[3];
           zoneOptions[0] = true;
           zoneOptions[1] = true;
           zoneOptions[2] = true;
           for (int i = 0; ((i < tempOptions.length) && (i < 3)); i++) {
           zoneOptions[i] = tempOptions[i];
       }
        document.setAdjustControls(1, zoneOptions[0], zoneOptions[1], zoneOptions[2]);
      }
    }

      if (this.adjustControls4 != null) {
      boolean[] tempOptions = ViewerUtil.parseBooleanArray(this.adjustControls4);
           if (tempOptions != null) {
           boolean[] zoneOptions = new boolean[3];
           zoneOptions[0] = true;
           zoneOptions[1] = true;
           zoneOptions[2] = true;
           for (int i = 0; ((i < tempOptions.length) && (i < 3)); i++) {
           zoneOptions[i] = tempOptions[i];
       }
        document.setAdjustControls(4, zoneOptions[0], zoneOptions[1], zoneOptions[2]);
      }
    }

      if (this.adjustControls8 != null) {
      boolean[] tempOptions = ViewerUtil.parseBooleanArray(this.adjustControls8);
           if (tempOptions != null) {
           boolean[] zoneOptions = new boolean[3];
           zoneOptions[0] = true;
           zoneOptions[1] = true;
           zoneOptions[2] = true;
           for (int i = 0; ((i < tempOptions.length) && (i < 3)); i++) {
           zoneOptions[i] = tempOptions[i];
       }
        document.setAdjustControls(8, zoneOptions[0], zoneOptions[1], zoneOptions[2]);
      }
    }

      if (this.adjustControls24 != null) {
      boolean[] tempOptions = ViewerUtil.parseBooleanArray(this.adjustControls24);
           if (tempOptions != null) {
           boolean[] zoneOptions = new boolean[3];
           zoneOptions[0] = true;
           zoneOptions[1] = true;
           zoneOptions[2] = true;
           for (int i = 0; ((i < tempOptions.length) && (i < 3)); i++) {
           zoneOptions[i] = tempOptions[i];
       }
        document.setAdjustControls(24, zoneOptions[0], zoneOptions[1], zoneOptions[2]);
      }
    }

  } // if showUi

  // The percent value is rescaled to a 0..512 range with integer division. For example, 50 gives
  // 256 and 33 gives 168 (16896/100 truncated). Inputs of 4194304 or more overflow int in the
  // multiplication.
  if (this.brightness != null) {
  document.setBrightness((parseIntValue(this.brightness) * 512) / 100);
}
  if (this.contrast != null) {
  document.setContrast((parseIntValue(this.contrast) * 512) / 100);
}
  if (this.gamma != null) {
  document.setLuminance((parseIntValue(this.gamma) * 512) / 100);
}
  if (this.zoomLevel != null) {
  document.setZoomRate(parseDoubleValue(this.zoomLevel));
}
  if (this.fitWidth != null) {
  document.setMagFactor(parseIntValue(this.fitWidth));
}
  if (this.areaZoom != null) {
  document.setAreaZoom(isTrueValue(this.areaZoom));
}
  if (this.enhanceMode != null) {
  document.setEnhanceMode(parseIntValue(this.enhanceMode) != 0, parseIntValue(this.enhanceMode));
}
  if (this.enhance != null) {
  document.setEnhance(isTrueValue(this.enhance));
}
  if (this.cursorName != null) {
  document.setCursorEnabled(isTrueValue(this.cursorName));
}
  if (this.hoverName != null) {
  document.setHoverEnabled(isTrueValue(this.hoverName));
}

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit11");

      // Any of brightness, contrast or gamma keeps the adjustments (page and document). This overrides cursorName
      // and hoverName, which were just applied.
      if ((this.brightness != null) || (this.contrast != null) || (this.gamma != null)) {
        document.setCursorEnabled(true);
        document.setHoverEnabled(true);

      }

      // Reset on every start so an earlier start's admin state is not carried over.
      this.userAdmin = false;

      if (this.sourceName != null) {
    document.setUserId(this.sourceName);
  }

  if (this.adminFlag != null) {

            this.userAdmin = isTrueValue(this.adminFlag);
            document.setUserAdmin(this.userAdmin);

  }

  if (showUi) {

    if (this.annotationStampsFlag != null) {
      document.setAnnotationStamps(isTrueValue(this.annotationStampsFlag));

    }

    if (this.annotationStamps != null) {
      // the stamp menu's stamps (annotationStamp1..), their properties split as insertAnnotationStamp splits them
      document.getStampMenu().loadStamps(this.annotationStamps, this.annotationStampProperties, getDelimiter2(1),
          getDelimiter2(2), getDelimiter2(3));
    }

    if (this.annotationArrows != null) {
      document.setAnnotationArrows(isTrueValue(this.annotationArrows));

    }

    if (this.annotationLines != null) {
      document.setAnnotationLines(isTrueValue(this.annotationLines));

    }

    if (this.annotationHighlights != null) {
      document.setAnnotationHighlights(isTrueValue(this.annotationHighlights));

    }

    if (this.annotationRedactions != null) {
      document.setAnnotationRedactions(isTrueValue(this.annotationRedactions));

    }

    if (this.buttonOpen != null) {
      document.setOpenButton(isTrueValue(this.buttonOpen));

    }

    if (this.buttonPrint != null) {
      document.setPrintButton(isTrueValue(this.buttonPrint));

    }

    if (this.buttonZoom != null) {
      document.setZoomButton(isTrueValue(this.buttonZoom));

    }

    if (this.buttonRotate != null) {
      document.setRotateButton(isTrueValue(this.buttonRotate));

    }

    if (this.buttonInvert != null) {
      document.setInvertButton(isTrueValue(this.buttonInvert));

    }

    if (this.buttonMagnifier != null) {
      document.setMagnifierButton(isTrueValue(this.buttonMagnifier));

    }

    if (this.buttonFlip != null) {
      document.setFlipButton(isTrueValue(this.buttonFlip));

    }

    if (this.buttonNotes != null) {
      document.setNotesButton(isTrueValue(this.buttonNotes));

    }

    if (this.buttonSearch != null) {
      document.setSearchButton(isTrueValue(this.buttonSearch));

    }

    if (this.buttonPages != null) {
      document.setPagesButton(isTrueValue(this.buttonPages));

    }

    if (this.buttonFirstLast != null) {
      document.setFirstLastButtons(isTrueValue(this.buttonFirstLast));

    }

    if (this.buttonHelp != null) {
      document.setHelpButton(isTrueValue(this.buttonHelp));

    }

    if (this.buttonAbout != null) {
      document.setAboutButton(isTrueValue(this.buttonAbout));

    }

    if (this.buttonExport != null) {
      document.setExportButton(isTrueValue(this.buttonExport));

    }

    if (this.buttonEmail != null) {
      document.setEmailButton(isTrueValue(this.buttonEmail));

    }

    document.setFullScreenButton(config.isSet(ViewerSettings.fullScreenToggle));

    if (this.buttonFitWidth != null) {
                    document.setFitWidthButton(isTrueValue(this.buttonFitWidth));
    }

    if (this.buttonFitHeight != null) {
      document.setFitHeightButton(isTrueValue(this.buttonFitHeight));

    }

    if (this.buttonFitPage != null) {
      document.setFitPageButton(isTrueValue(this.buttonFitPage));

    }

    if (this.buttonReset != null) {
      document.setResetButton(isTrueValue(this.buttonReset));

    }

    if (this.buttonScale != null) {
      document.setScaleButton(isTrueValue(this.buttonScale));

    }

    if (this.buttonSelect != null) {
      document.setSelectButton(isTrueValue(this.buttonSelect));

    }

    if (this.buttonPan != null) {
      document.setPanButton(isTrueValue(this.buttonPan));

    }

    if (this.buttonThumbs != null) {
      document.setThumbsButton(isTrueValue(this.buttonThumbs));

    }

    if (this.buttonSidebar != null) {
            document.setSidebarButton(isTrueValue(this.buttonSidebar));

    }

    if (this.buttonSave != null) {
      document.setSaveFileButton(isTrueValue(this.buttonSave));

    }

    if (this.buttonClose != null) {
      document.setCloseFileButton(isTrueValue(this.buttonClose));

    }

    if (this.buttonUndo != null) {
      document.setUndoButton(isTrueValue(this.buttonUndo));

    }

    // Unlike the other buttons, bookmarks is switched off when its parameter is absent instead of
    // keeping the document default.
    if (this.buttonBookmarks != null) {
      document.setBookmarksButton(isTrueValue(this.buttonBookmarks));

    } else {
      document.setBookmarksButton(false);

    }

    if (this.hideRuler != null) {
      document.setRulerVisible(!isTrueValue(this.hideRuler));

    }

    // Exactly one of the two buildToolbars calls runs. Non-classic toolbars are built before
    // custom buttons are added and classic ones after.
    if (!featureSet.isSet(ViewerSettings.classicToolbar)) {
      document.buildToolbars();

    }

    String lDelimiter = getDelimiter2(1);

    String rDelimiter = getDelimiter2(2);

    String cDelimiter = getDelimiter2(3);

        // Buttons from parameters are added first, then those from the document's option lists;
        // the final argument tells the two sources apart.
        document.addCustomButtons(this.buttonNames, this.buttonIcons, lDelimiter, rDelimiter, cDelimiter, false);

        document.addCustomButtons(document.getStringList(ViewerSettings.customButtonNames),
                                              document.getStringList(ViewerSettings.customButtonIcons),
                                              lDelimiter, rDelimiter, cDelimiter, true);

    if (featureSet.isSet(ViewerSettings.classicToolbar)) {
      document.buildToolbars();

    }

    if (this.printDuplex != null) {
      document.setPrintDuplex(isTrueValue(this.printDuplex));

    }

    if (this.printHeader != null) {
      document.setPrintHeader(isTrueValue(this.printHeader));

    }

    document.setPrintFooter(document.isOptionSet(ViewerSettings.printFooterEnabled));

    if (this.printAnnotations != null) {
      document.setPrintAnnotations(isTrueValue(this.printAnnotations));

    }

        if (this.printScaled != null) {
      document.setPrintScaled(isTrueValue(this.printScaled));

    }

    if (this.multiPage != null) {
      document.setMultiPage(isTrueValue(this.multiPage));

    }

    if (this.fitTypeName != null) {
      document.setPrintJobName(this.fitTypeName);
    }

    if (this.exportFormat != null) {
      document.setPrintMonoAllowed(isTrueValue(this.exportFormat));
    }

    document.setKeyboardShortcuts(featureSet.isSet(ViewerSettings.keyboardShortcuts));

    // resolveUrl can return a String when the value is not a usable URL, so a String result is
    // reported to the user instead of being set.
    if (this.logHandler != null) {

      Object logURL = ViewerUtil.resolveUrl(baseUrl, this.logHandler, logName);

      if ((logURL != null) && (!(logURL instanceof String))) {
          document.setLogHandler((URL) ViewerUtil.resolveUrl(baseUrl, this.logHandler, this.logName));
      } else {
          Dialogs.showMessageOn("ViewONE Startup problem", "The logHandler parameter is an incorrect URL (" + this.logHandler + ")", null, this.logName);
      }
    }

      // Same check as logHandler: a non-URL result is reported rather than passed on.
      if (this.serverFileMonitor != null) {

      Object listenerURL = ViewerUtil.resolveUrl(baseUrl, this.serverFileMonitor, logName);

      if ((listenerURL != null) && (!(listenerURL instanceof String))) {
          document.setServerFileMonitor((URL) listenerURL);
      } else {
          Dialogs.showMessageOn("ViewONE Startup problem", "The serverFileMonitor parameter is an incorrect URL (" + this.serverFileMonitor + ")", null, this.logName);
      }
    }
  } // if (showUi)

                if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                    || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                    jiLogManager.logText(logName, "jiStartInit12");
            if (this.documentId != null)
                document.setDocumentId(this.documentId);
            if (this.description != null)
                document.setDescription(this.description);
            if (this.startPage != null)
                document.setStartPage(parseIntValue(this.startPage));

            if (this.toolbarHeight != null)
                document.setToolbarHeight(parseIntValue(this.toolbarHeight));
            if (this.sidebarWidth != null)
                document.setSidebarWidth(parseIntValue(this.sidebarWidth));
            if (this.statusBar != null)
                document.setStatusBar(isTrueValue(this.statusBar));
            if (this.appletTitle != null)
                document.setAppletBorder(isTrueValue(this.appletTitle));

      // True turns antialiasing on with italic off. False turns antialiasing off and sets italic
      // on. Bold is off in both cases.
      if (this.fontSmoothing != null) {
            if (isTrueValue(this.fontSmoothing)) {
                    FontRegistry.antialiasDefault = true;
                    FontRegistry.boldDefault = false;
                    FontRegistry.italicDefault = false;
          } else {
            FontRegistry.antialiasDefault = false;
                    FontRegistry.boldDefault = false;
                    FontRegistry.italicDefault = true;
          }
      }

            // The document's preferred size is the starting point; width and height are each
            // overridden only if supplied.
            if (showUi) {
          Dimension imageSize = document.getPreferredDisplaySize();
                if (this.displayWidth != null)
                    imageSize.width = parseIntValue(this.displayWidth);
                if (this.displayHeight != null)
                    imageSize.height = parseIntValue(this.displayHeight);
            document.setPreferredDisplaySize(imageSize);
                if (this.imageBoundsText != null)
                    document.setMagBounds(parseRectangle(this.imageBoundsText));
          }
            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A1");

            if (this.hyperlink != null) {
        Object hyperlinkURL = ViewerUtil.resolveUrl(baseUrl, this.hyperlink, logName);
        if (hyperlinkURL != null) {
            document.setHyperlink((URL) hyperlinkURL, this.getAppletContext(),
                    isTrueValue(this.contextFlag));
        }
            }

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A2");

            try {
        document.initPrinting();
        // The data folder is resolved against the file base, or cleared when not configured. A
        // failure here is logged and startup continues.
        if (config.getStringOption(ViewerSettings.dataFolder) != null) {
                    Object url = ViewerUtil.resolveUrl(this.getFileBase(),
                            ViewerUtil.trimText(config.getStringOption(
                                            ViewerSettings.dataFolder)), logName);
              document.setDataFolder(url);

            } else
              document.clearDataFolder();
            } catch (Exception exx) {
                jiLogManager.handleException(logName, exx);
            }

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A3");
            // Bounds are applied through ThreadUtil's queue for this logName rather than inline.
            ThreadUtil.invokeLater(new Runnable() {
              @Override
              public void run() {
                ViewONE_AppletImpl.this.applyBounds();
              }
            }, logName);
        if (this.codeName != null) {
                document.setTimeout(parseIntValue(this.codeName));
            }
            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A4");
            // Ensure the background is set
            if (this.backColor != null) {
                try {
                    boolean recolorNeeded = false;
            Color bColor = ViewerUtil.stringToColor(this.backColor);
                    try {
                        Color dColor = document.getBackground();
                        if (dColor == null) {
                            recolorNeeded = true;
                        } else {
                            if (!dColor.equals(bColor)) {
                                recolorNeeded = true;
                            }
                        }
                    } catch (Exception ex) {
                        jiLogManager.handleException(logName, ex);
                    }
                    if (recolorNeeded) {
                        document.setBackground(ViewerUtil.stringToColor(this.backColor)
                                );
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }
         }
            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A5");
            validate();
            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A6");
            if (document != null) {
            document.setDaemon(this.daemonHost, parseIntValue(this.daemonPort));
            }
            if (showUi) {
                if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                                        || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                    jiLogManager.logText(logName, "jiStartInit12A7");
                // showUi doubles as the success flag for UI initialisation. initialize() returning
                // true clears it, and only a cleared showUi lets the licence and open block below
                // run. If initialize() fails, or the applet is destroying, stopping or shutting
                // down, that block is skipped. startFailed then stays true, unless the document
                // existed on entry, and the start is torn down.
                if (!this.destroying && !stopping && !ViewerUtil.isLoadFlagOne(logName)) {

                    if (document.initialize(this))
                    {
                        showUi = false;
                        document.attachApplet(this);
                        if (!ViewerUtil.isLoadFlagOne(logName)) {
                            // Shutdown support is installed only if shutdown has not begun during
                            // initialisation.
                            installShutdownHandlers();
                        }
                    }
                    else {
                DebugLog.log(this.logName, "Not initing shutdown support, startup was unsuccessful");
          }
                }
            }

            if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit13");
            if (jiLogManager.isTraceNet()) {
                jiLogManager.logText(logName, "Applet paramaters processed");
            }

            document.setParametersProcessed(true);
            }
      return configure;
  }

  /** What the start runs behind a passing licence check (initializeImage): applies the view state, activates the document and opens it. */
  void openLicensed() throws Exception {
                    if (licenseText != null) {
                        document.setLicense(licenseText);

                }
                else {

                                    boolean postItems = featureSet.isSet(ViewerSettings.postLicenseItems);
                                    // Only a positive licenseKey creates a licence. The sized form
                                    // is used only when both mayscriptTag and windowName are
                                    // given. licenseKey2 is consulted only when licenseKey is
                                    // absent, and that licence is also applied at once.
                                    if (this.licenseKey != null) {
                      double dlicense = parseDoubleValue(this.licenseKey);
                      if (dlicense > 0.0) {

                                            if ((mayscriptTag != null) && (windowName != null)) {
                                                document.setLicense(document.createSizedLicense(dlicense, parseIntValue(this.mayscriptTag),
                                                  parseIntValue(this.windowName), postItems));
                                            } else {
                                                document.setLicense(document.createLicense(dlicense, postItems));
                                            }
                      }
                    } else if ((this.licenseKey2 != null) &&
                                (isTrueValue(this.licenseKey2))) {
                                        document.setLicense(document.createLicense(1.0, postItems));
                                        document.applyLicense();
                    }
                }

                    if (this.alternateDocument != null) {
            document.setAlternateDocument(this.alternateDocument);
                    }

                    // Indexes are passed only when cacheKey2 is absent.
                    if ((this.indexes != null) && (this.cacheKey2 == null)) {
            document.setIndexes(this.indexes);
                    }

                        document.setActive(true);

                        if ((jiLogManager.isTrace(jiLogManager.TRACE)) || (jiLogManager.showAppletMethods == true)
                         || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                            jiLogManager.logText(logName, "jiStartInit12B");
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Open doc");
                        }
                        openDocInternal(true);
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Done 1");
                        }
  }



  /*
   * ViewONE applet implementation.
   */

  
  private Document2 createDocument(
    boolean server,
    Applet applet,
    ViewONE_AppletImpl viewOneApplet,     
    app.io.ProductInfo productInfo,
    Document2 doc,
    String name,
    String documentConfig,
    boolean animationFlag)
  {
    // The fifth argument is always null and the ninth is always false on this path.
    return new Document2(server, applet, viewOneApplet, productInfo,
      null,
      doc, name, documentConfig, false, animationFlag);
  }
  

  /** Displays a message centred over the applet.
   *
   *  @param msg the message, or empty/null to remove the panel from display.
   *  @param lines the line count, or a negative value for a minimal panel.
   */
  @Override
  public void setAppletMessage(String msg, int lines) {
    if (appletMessage == null)
      appletMessage = new MessageRenderer(
        true,
        getBackground(),
        logName,
        true,
        false,
        true);

    // clear or repaint panel
    if (!ViewerUtil.isBlank(msg)) {

      // Display message of minimal size.
      if (lines > -1)
        appletMessage.setLineCount(lines);
      else {
        // A negative line count gives a zero line count and a reset panel before the new text is
        // set.
        appletMessage.setLineCount(0);
        appletMessage.reset();
      } //end else minimal size
      appletMessage.setText(msg, getGraphics());

      if (appletMessage.getParent() != this) {
        add(appletMessage);
      }

      Dimension containerSize = getSize();
      // The size read here is the one set by setBounds on an earlier call, so a reused panel keeps
      // at least its earlier width and height even when the new text needs less.
      Dimension prefs = appletMessage.getSize();
      int prefsWidth = appletMessage.getTextWidth();
      int prefsHeight = appletMessage.getTextHeight();
      if (prefs != null) {
        if (prefs.width > 0)
          prefsWidth = Math.max(prefs.width, prefsWidth);
        if (prefs.height > 0)
          prefsHeight = Math.max(prefs.height, prefsHeight);
      }

      Rectangle bounds =
        new Rectangle(0, 0, containerSize.width, containerSize.height);

      // The offset is not clamped to zero, so a panel wider or taller than the applet gets a
      // negative origin and overhangs both edges equally; for example, a 400 wide applet and a 500
      // wide panel give x = -50.
      int x = bounds.x + ((bounds.width - prefsWidth) / 2);
      int y = bounds.y + ((bounds.height - prefsHeight) / 2);

      appletMessage.setBounds(x, y, prefsWidth, prefsHeight);
      appletMessage.repaint();
    // Clear panel
    } else {
      // The panel may never have been added; AWT ignores removing a component that is not a child
      // of this container.
      remove(appletMessage);
    } // end else clear panel
  } // end setAppletMessage

  private void setLookAndFeel(String _lnfFlag) {
    try {
      UIManager.getLookAndFeel();
      if(jiLogManager.isTrace(jiLogManager.TRACE)) {
        LookAndFeel osLAF = UIManager.getLookAndFeel();
        jiLogManager.logText(logName,"Initial Look And Feel:"+osLAF.toString());
      }

      // "system" and "default" are keywords, anything else is treated as a look and feel name.
      String laf=null;

      // A null flag throws here. The catch below logs the exception and leaves the look and feel
      // unchanged.
      String lnfFlag = _lnfFlag.toLowerCase();
      if(lnfFlag.equals("system")) {
        laf = UIManager.getSystemLookAndFeelClassName();
      } else if(lnfFlag.equals("default")) {
        laf = UIManager.getCrossPlatformLookAndFeelClassName();
      } else {
        laf = null;
        UIManager.LookAndFeelInfo[] laflist = UIManager.getInstalledLookAndFeels();
        int index, len;
        for(index=0,len=laflist.length; index<len; index++) {
          UIManager.LookAndFeelInfo info = laflist[index];
          // The comparison is case-insensitive against the display name, not the class name, and
          // the first match wins.
          if(info.getName().toLowerCase().equals(lnfFlag)) {
            laf = info.getClassName();
            break;
          } // end if name matches
        } // next laflist
      } // end else not system or default

      // set look and feel
      if(laf!=null) {
        UIManager.setLookAndFeel(laf);
        if(jiLogManager.isTrace(jiLogManager.TRACE)) jiLogManager.logText(logName,"Look and Feel set to: "+ laf);
      } else {
        if(jiLogManager.isTrace(jiLogManager.TRACE)) jiLogManager.logText(logName,"Could not find requested Look and Feel so left as default.");
      } // end else use default
    } catch (Exception e) {
        String msg = e.getMessage();
        if(msg==null) msg = e.toString();
        jiLogManager.logText(logName,"Could not set the system Look and Feel: "+msg);
        jiLogManager.handleException(logName,e);
    }
  } // end setLookAndFeel


  private void applyColors() {
    Color[] pageColors = null;
    Color[] docThumbColors = null;
    Color[] thumbColors = null;
    if (pageLabelColors != null) {
      // Each colour array stays null when its specification array is null. Otherwise it has one
      // parsed entry per specification, in the same order.
      pageColors = new Color[pageLabelColors.length];
      for (int i = 0; i < pageLabelColors.length; i++) {
        pageColors[i] = ViewerUtil.stringToColor(pageLabelColors[i]);
      }
    }
    if (docThumbLabelColors != null) {
      docThumbColors = new Color[docThumbLabelColors.length];
      for (int i = 0; i < docThumbLabelColors.length; i++) {
        docThumbColors[i] = ViewerUtil.stringToColor(docThumbLabelColors[i]);
      }
    }
    if (thumbLabelColors != null) {
      thumbColors = new Color[thumbLabelColors.length];
      for (int i = 0; i < thumbLabelColors.length; i++) {
        thumbColors[i] = ViewerUtil.stringToColor(thumbLabelColors[i]);
      }
    }

    document.setColors(pageLabels, pageColors, thumbLabels, docThumbColors);

    // Background colours are applied only when at least one of the two arrays is present.
    if (docThumbLabels != null || thumbColors != null) {
      document.setBackgroundColors(docThumbLabels, thumbColors);
    }
  }

  private final void configureDocument(URL base, Document2 doc) {
    if (annotationPostPrefix != null) {
      doc.setPostPrefix(annotationPostPrefix);
    }

    // Only one save target is configured. A post target takes precedence over a save URL, which
    // takes precedence over a servlet.
    if (annotationSavePost != null) {
      doc.setSaveTarget(ViewerUtil.resolveUrl(base, annotationSavePost,logName).toString(), "post");

    } else if (annotationSave != null) {
      doc.setSaveUrl(ViewerUtil.resolveUrl(base, annotationSave, logName).toString());
    }
    else if (annotationSaveServlet != null) {
      doc.setSaveTarget(ViewerUtil.resolveUrl(base, annotationSaveServlet,logName).toString(), "servlet");
    }
    if(!ViewerUtil.isBlank(doc.getSetting(ViewerSettings.annotationBurnURL)))
      doc.setSettingString(doc.getSetting(ViewerSettings.annotationBurnURL),true);

    if (annotateEdit != null && doc != null) {
      doc.setOption(doc.getOption(ViewerSettings.annotateEdit), false, false);
    }

    if(bootState!=null) {

      // A true boot state also clears the annotation edit button property before font substitution
      // is set.
      if(isTrueValue(bootState))
        PropertyAccess.setBooleanProperty(ViewerSettings.annotationEditButton, false,logName);

      doc.setStreamingFontSubstitutions(isTrueValue(bootState));
    }
    if (!PropertyAccess.getBooleanProperty(ViewerSettings.hideAnnotationButtonsInHtmlOnly, logName))
      document.requestRefresh(true);
  }

  @Override
  public void setAnnotationHideButtons(String bval) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName,
                           active + ">JS: setAnnotationHideButtons(" + bval +
        ")");
    }
    // The two failure cases trace different reasons: the JS not being ready, or the document being
    // null.
    if (isDocumentReady()) {
      if(document != null) {
        document.putSetting(ViewerSettings.annotationHideButtons,bval);
        document.requestRefresh(true);
      } else {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
          jiLogManager.logText(logName,
                               active + ">JS: setAnnotationHideButtons(" +
                               bval + ") failed - viewer not ready");
        }
      }
    } else {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
        jiLogManager.logText(logName,
                             active + ">JS: setAnnotationHideButtons(" + bval +
          ") failed - JS not ready");
      }
    }
  }
  
  @Override
  public void setAnnotationHideContextButtons(String bval) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName,
                           active + ">JS: setAnnotationHideContextButtons(" + bval +
        ")");
    }
    if (isDocumentReady()) {
      ViewerSettings.annotationHideContextButtons.setFromString(bval,document.getDocumentConfig());
      if(document != null) document.requestRefresh(true);
    }
  }

  /**
   * Sets the annotationHideContextButtonsIds property from JavaScript.
   */
  @Override
  public void setAnnotationHideContextButtonsIds(String bval) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName,
                           active + ">JS: setAnnotationHideContextButtonsIds(" + bval +
        ")");
    }
    if (isDocumentReady()) {
      ViewerSettings.annotationHideContextButtonsIds.setFromString(bval,document.getDocumentConfig());
      if(document != null) document.requestRefresh(true);
    }
  }

  /**
   * Sets the document cookies.
   *
   * @param bval The cookie string
   */
  @Override
  public void setDocumentCookies(String bval) {
    // Cookie values are not written to the trace log.
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
      jiLogManager.logText(logName,
                           active + ">JS: setDocumentCookies(<hidden>)");
    }
    if (isDocumentReady()) {
      if (document != null)
        document.putSetting(ViewerSettings.documentCookies, new String(bval));
      else {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
          jiLogManager.logText(logName,
                               active + ">JS: setDocumentCookies(<hidden>) failed - image not ready");
        }
      }
    } else {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
        jiLogManager.logText(logName,
                             active + ">JS: setDocumentCookies(<hidden>) failed - JS not ready");
      }
    }
  }


  /** Replaces the document with a centred message panel showing the given
   *  text under the given title.
   */
  private final void showMessage(String errorText0, String title) {
    try {
      if (document != null)
        remove(document);
      // With a null layout, the bounds set by centerMessage are kept and not overridden by a
      // layout manager.
      setLayout(null);
      applicationHandler = new MessagePanel(title);

      // Compute needed buffer size for errorText0
      int pad = 10;
      int iWidth = 0;
      // The initial 20 acts as a minimum width before the side margins are added. For example, two
      // lines with the widest at 180 px and a line height of 15 give a width of max(20, 180) + 20
      // = 200 and a height of 15 + 2 * 15 + 30 = 75.
      iWidth += pad * 2;
      int iHeight = 0;
      // Consecutive newlines produce no empty tokens, so blank lines add no height.
      StringTokenizer strTok = new StringTokenizer(errorText0, "\n");
      int cnt = strTok.countTokens();

      Graphics g = getGraphics();
      // With no graphics context (for example, before the applet is displayable), this returns
      // with the document already removed and no panel added.
      if (g == null) return;
      int lineHeight = g.getFontMetrics().getHeight();
      iHeight += lineHeight; // top margin
      String alertLn = null;
      for (int ii = 0; ii < cnt; ii++) {
        alertLn = strTok.nextToken();
        iWidth = Math.max(iWidth, g.getFontMetrics().stringWidth(alertLn));
        iHeight += lineHeight;
      }
      iHeight += lineHeight * 2; // bottom margin
      iWidth += pad * 2; //side margins

      // Set message panel size
      applicationHandler.getSize();
      applicationHandler.setText("", false);
      applicationHandler.setWidth(iWidth);
      applicationHandler.setHeight(iHeight);
      centerMessage();

      add(applicationHandler);

      validate();

      applicationHandler.setDetail(errorText0, true);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  } // end showMessage


  private final void centerMessage() {
    try {
      Dimension appletSize = getSize();
      Dimension prefs = applicationHandler.getSize();

      int w = appletSize.width;
      int w2 = prefs.width;
      int h = appletSize.height;
      int h2 = prefs.height;

      // Unlike setAppletMessage, both offsets are clamped to zero, so an oversized panel keeps its
      // top-left corner visible; for example, a 300 wide applet and a 400 wide panel give x = 0.
      int x = Math.max((w - w2) / 2, 0);
      int y = Math.max((h - h2) / 2, 0);

      applicationHandler.setBounds( x, y, w2, h2);
    } catch (Exception e) {
        jiLogManager.handleException(logName,e);
    }
  }


  /** Starts opening the document as a separate task unless the applet
   *  is shutting down.
   */
  private final void openDocInternal(boolean drawFile) throws Exception {
    try {
      // This is set before the shutdown check, so it is true even when no open is started.
      openInProgress = true;
      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
        jiLogManager.logText(logName, "A-doOpenDoc1");
      
      // Start-up task
      if (ViewerUtil.isLoadFlagOne(logName)) {
        // When the load flag is set, no opener thread is started. This is logged only if a
        // shutdown is pending or applet method tracing is on.
        if(shutdownPending || jiLogManager.showAppletMethods) {
          jiLogManager.logText(logName, "doOpenDoc: task start-up aborted due to pending shutown for this task.");
        }
      } else if (!ViewerUtil.isLoadFlagOne(logName)) {
          // The open runs on a separate thread, so this method returns before the document is
          // loaded.
          ui.awt.ThreadUtil.createThread(logName, new SyncDocOpener(drawFile));
      }

      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
        jiLogManager.logText(logName, "A-doOpenDoc2");
    } catch (Throwable e) {
      throw e;
    }
  } // end openDocInternal

  
  @Override
  public final boolean isAppletShuttingDown() {
    // This is the same check that openDocument and openDocInternal use to skip opening.
    boolean value = ViewerUtil.isLoadFlagOne(logName);
    ji.applet.support.DebugLog.log(logName, "isAppletShuttingDown("+logName+"): " +  value);
    return value;
  }

  /** Opens the document unless the applet is shutting down.
   */
  private final void openDocument(boolean drawFile) {
    try {
      try {
        if (ViewerUtil.isLoadFlagOne(logName)) {
          if(shutdownPending || jiLogManager.showAppletMethods) {
            jiLogManager.logText(logName, "OpenDocAction: task aborted due to pending shutown for this task.");
          }
        } else {
          if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
            jiLogManager.logText(logName, "A-jiOpenDoc1");
          
          openApplet(drawFile);
          
          if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
            jiLogManager.logText(logName, "A-jiOpenDoc2");
        }
      } catch (Exception e) {
          // Exceptions mentioning "null" are only printed when tracing.
          if (e.toString().toLowerCase().indexOf("null") < 0 || jiLogManager.isTrace(jiLogManager.TRACE))
            e.printStackTrace();
      }
    } catch (Throwable e) {
      throw e;
    }
  } // end openDocument
  

    /**
     * Runs one open pass. Nothing is opened while the applet is being destroyed or stopped, but
     * the finally block still runs. isTocOpen is handed to the document before any open call is
     * made.
     */
    private final void openApplet(final boolean isTocOpen) throws Exception{
        try{
            boolean openOrLoadIssued=false;
            int openPageIndex=-1;
            int pagesCount=-1;
            // skip opening while the applet is being destroyed or stopped
            if(!destroying&&!stopping){
                if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                    jiLogManager.logText(logName,"A-Open1");
                }
                if(currentDocument!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-Open2");
                    }
                    openPageIndex=currentDocument.getIndex();
                    pagesCount=currentDocument.getPageCount();
                }
                // Both values are -1 when there is no current page list.
                document.setOpenPosition(openPageIndex,pagesCount);
                final URL codeBase=getCodeBase();
                // name of the document to open
                if(currentDocName!=null){
                    document.setDocumentName(currentDocName);
                }
                if(annotationEncoding!=null){
                    document.setAnnotationEncoding(annotationEncoding);
                }
                // Precedence is imageSave (type 0), then imageSaveServlet (type 2), then
                // imageSavePost (type 1). The frame flag defaults to false when frameOption is
                // absent.
                if(imageSaveServlet!=null||imageSavePost!=null||imageSave!=null){
                    String tmp=null;
                    int tmpType=0;
                    if(imageSave!=null){
                        // set image URL
                        tmp=imageSave;
                    }else if(imageSaveServlet!=null){
                        tmpType=2;
                        tmp=imageSaveServlet;
                    }else if(imageSavePost!=null){
                        tmpType=1;
                        tmp=imageSavePost;
                    }
                    boolean tmpFrame=false;
                    if(frameOption!=null){
                        tmpFrame=isTrueValue(frameOption);
                    }
                    document.setImageSave(tmp,tmpType,tmpFrame);
                }
                if(cacheRule!=null){
                    document.setCacheRule(isTrueValue(cacheRule));
                }
                if(hookUrl!=null){
                    PropertyAccess.setBooleanProperty(ViewerSettings.hookEnabled,isTrueValue(hookUrl),logName);
                }
                if(iconUrl!=null){
                    // resolveUrl yields either a String or a URL, and each goes to the matching
                    // overload. A null result leaves the setting untouched.
                    final Object icon=ViewerUtil.resolveUrl(getFileBase(),ViewerUtil.normalizePath(iconUrl),logName);
                    if(icon!=null){
                        if(icon instanceof String){
                            document.setIcon((String)icon);
                        }else{
                            document.setIcon((URL)icon);
                        }
                    }
                }
                if(annotationFile!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-Open3");
                    }
                    final Object file=ViewerUtil.resolveUrl(getFileBase(),ViewerUtil.normalizePath(annotationFile),logName);
                    if(file!=null){
                        if(file instanceof String){
                            document.setAnnotationFile((String)file);
                        }else{
                            document.setAnnotationFile((URL)file);
                        }
                    }
                }
                if(annotationTemplate!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-Open4");
                    }
                    final Object file=ViewerUtil.resolveUrl(getFileBase(),ViewerUtil.normalizePath(annotationTemplate),logName);
                    if(file!=null){
                        if(file instanceof String){
                            document.setAnnotationTemplate((String)file);
                        }else{
                            document.setAnnotationTemplate((URL)file);
                        }
                    }
                }
                int backgroundPageNumber=1;
                if(backgroundImage!=null){
                    // The numeric value is mapped to an image type through its code.
                    final ImageType bgImageB=ImageType.fromCode(parseIntValue(backgroundImage));
                    document.setBackgroundImageType(bgImageB);
                }
                if(backgroundImagePageNumber!=null){
                    // Clamped to at least 1, so "0" or "-3" both give page 1. openPageNumber below
                    // gets no such clamp.
                    backgroundPageNumber=Math.max(parseIntValue(backgroundImagePageNumber),1);
                }
                // A single alternate document wins over the backgroundImages list. Only this
                // branch counts as an issued open; the list branch does not.
                if(alternateDocument!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-OpenBack1");
                    }
                    // Unlike the icon and annotation paths, this one is resolved without
                    // normalizePath.
                    final Object back=ViewerUtil.resolveUrl(getFileBase(),alternateDocument,logName);
                    if(back!=null){
                        openOrLoadIssued=true;
                        if(back instanceof String){
                            document.openBackground((String)back,backgroundPageNumber);
                        }else{
                            document.openBackground((URL)back,backgroundPageNumber);
                        }
                    }
                }else if(backgroundImages!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-OpenBack2");
                    }
                    final Object[] urls=new Object[backgroundImages.length];
                    // The loop stops at the first entry that throws. The rest of the array stays
                    // null, and the partly filled array is still passed on.
                    try{
                        for(int i=0;i<backgroundImages.length;i++){
                            urls[i]=ViewerUtil.resolveUrl(getFileBase(),backgroundImages[i],logName);
                        }
                    }catch(final Exception e){
                        jiLogManager.handleException(logName,e);
                    }
                    document.openBackgrounds(urls,backgroundPageNumber);
                }
                // A single foreground colour key wins over the colour list. If parsing throws
                // partway, the remaining colours stay null.
                if(foreColorKey!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-OpenForeCol1");
                    }
                    document.setForegroundColor(ViewerUtil.stringToColor(foreColorKey));
                }else if(foregroundColors!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-OpenForeCol12");
                    }
                    final Color[] colors=new Color[foregroundColors.length];
                    try{
                        for(int i=0;i<foregroundColors.length;i++){
                            colors[i]=ViewerUtil.stringToColor(foregroundColors[i]);
                        }
                    }catch(final Exception e){
                        jiLogManager.handleException(logName,e);
                    }
                    document.setForegroundColors(colors);
                }
                int openPageNumber=1;
                // Defaults to page 1 when no open page index is given.
                if(this.openPageIndex!=null){
                    openPageNumber=parseIntValue(this.openPageIndex);
                }
                if(annotationStart!=null){
                    document.setAnnotationStart(annotationStart);
                }
                if(cacheKey2!=null){
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-Open5");
                    }
                    // The cache key, the title key, dataPage and docRefName resolve against the
                    // code base. Every other path resolves against the file base.
                    final Object key=ViewerUtil.resolveUrl(codeBase,cacheKey2,logName);
                    if(key!=null){
                        document.setCacheKey(key);
                    }
                }
                // files/urls to open from specified array
                if(currentDocument!=null){
                    // A non-null title is used as the URL cache key, and the document URL list is
                    // then not passed. Without a title, the URL list is passed instead.
                    final String urlCacheKey=currentDocument.getTitle();
                    if(urlCacheKey!=null){
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open5a");
                        }
                        final Object urlKey=ViewerUtil.resolveUrl(codeBase,urlCacheKey,logName);
                        if(urlKey!=null){
                            document.setUrlCacheKey(urlKey);
                        }
                    }else{
                        final String[] docUrls=currentDocument.getUrls();
                        // no cache key, just a list of document urls
                        if(docUrls!=null&&urlCacheKey==null){
                            document.setDocumentUrls(docUrls);
                        }
                    }
                }
                document.setTocOpen(isTocOpen);
                // perform the open call only if the load flag is not set
                if(!ViewerUtil.isLoadFlagOne(logName)){
                    if(appletName2!=null){
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open6");
                        }
                        document.openInline(appletName2,openPageNumber);
                        openOrLoadIssued=true;
                    }else if(dataPage!=null){
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open7");
                        }
                        final Object page=ViewerUtil.resolveUrl(codeBase,dataPage,logName);
                        if(page!=null){
                            openOrLoadIssued=true;
                            if(page instanceof String){
                                document.openDataPageText((String)page,openPageNumber);
                            }else{
                                document.openDataPageUrl((URL)page,openPageNumber);
                            }
                        }
                    }else if(currentDocName!=null){
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open8");
                        }
                        final Object fileUrlOb=ViewerUtil.resolveUrl(getFileBase(),currentDocName,logName);
                        if(fileUrlOb!=null){
                            openOrLoadIssued=true;
                            if(fileUrlOb instanceof String){
                                document.openFile((String)fileUrlOb,openPageNumber);
                            }else{
                                document.openUrl((URL)fileUrlOb,openPageNumber);
                            }
                        }
                    }else if(baseFilename!=null&&pageCount!=null){
                        // Needs both values, and the count must be above zero; a count of zero or
                        // less opens nothing and leaves openOrLoadIssued false. Page numbers are
                        // 1-based, so a count of 3 gives baseFilename plus "&page=1", "&page=2"
                        // and "&page=3".
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open9");
                        }
                        final int count=parseIntValue(pageCount);
                        if(count>0){
                            final Object[] fileUrls=new Object[count];
                            try{
                                for(int i=0;i<count;i++){
                                    fileUrls[i]=ViewerUtil.resolveUrl(getFileBase(),baseFilename+"&page="+(i+1),logName);
                                }
                            }catch(final Exception e){
                                jiLogManager.handleException(logName,e);
                            }
                            openOrLoadIssued=true;
                            // files/urls to open from specified array (url pattern)
                            document.openFiles(baseFilename,fileUrls,openPageNumber);
                            // Both fields are cleared only after a successful pattern open, so a
                            // later pass skips this branch and can fall through to paramNames.
                            pageCount=null;
                            baseFilename=null;
                        }
                    }else if(paramNames!=null){
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open10");
                        }
                        // files/urls to open from specified array
                        if(paramNames!=null){
                            Object[] customParamsArr=null;
                            // Per-file parameters are resolved like the file names. When they are
                            // present, the files are opened with them.
                            if(customParams!=null){
                                customParamsArr=new Object[customParams.length];
                                try{
                                    for(int i=0;i<customParams.length;i++){
                                        customParamsArr[i]=ViewerUtil.resolveUrl(getFileBase(),customParams[i],logName);
                                    }
                                }catch(final Exception e){
                                    jiLogManager.handleException(logName,e);
                                }
                            }
                            final Object[] fileUrls=new Object[paramNames.length];
                            try{
                                for(int i=0;i<paramNames.length;i++){
                                    fileUrls[i]=ViewerUtil.resolveUrl(getFileBase(),paramNames[i],logName);
                                }
                            }catch(final Exception e){
                                jiLogManager.handleException(logName,e);
                            }
                            openOrLoadIssued=true;
                            // May stay null when there is no current page list.
                            String _currentDocName=null;
                            if(currentDocument!=null){
                                _currentDocName=currentDocument.getCurrentName();
                            }
                            // with additional per-file parameters
                            if(customParamsArr!=null){
                                document.openFilesWithParams(_currentDocName,fileUrls,customParamsArr,openPageNumber);
                            }else{
                                document.openFiles(_currentDocName,fileUrls,openPageNumber);
                            }
                        }
                    }
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-Open11");
                    }
                    // When invisibleAppletNewWindow is true, the window setting is applied before
                    // finishOpen. When it is false, it is applied after finishOpen in the block
                    // further down.
                    if(newWindow!=null&&PropertyAccess.getBooleanProperty(ViewerSettings.invisibleAppletNewWindow,logName)){
                        document.setNewWindow(isTrueValue(newWindow),null,-1,false);
                    }
                    // Runs after the source open call and before the colours and references below
                    // are applied.
                    document.finishOpen();
                    if(flip!=null){
                        document.setFlip(parseIntValue(flip));
                    }
                    if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-Open12");
                    }
                    applyColors();
                    // A single reference document wins over the imageUrls list. References are
                    // opened only after finishOpen.
                    if(docRefName!=null){
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open13");
                        }
                        final Object refDoc=ViewerUtil.resolveUrl(codeBase,docRefName,logName);
                        if(refDoc!=null){
                            if(refDoc instanceof String){
                                document.openReference((String)refDoc);
                            }else{
                                document.openReference((URL)refDoc);
                            }
                        }
                    }else if(imageUrls!=null){
                        if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open14");
                        }
                        final Object[] fileUrls=new Object[imageUrls.length];
                        try{
                            for(int i=0;i<imageUrls.length;i++){
                                fileUrls[i]=ViewerUtil.resolveUrl(getFileBase(),imageUrls[i],logName);
                            }
                        }catch(final Exception e){
                            jiLogManager.handleException(logName,e);
                        }
                        document.openReferences(fileUrls);
                    }
                }
            }
            if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                jiLogManager.logText(logName,"A-Open15 openIssued="+openOrLoadIssued);
            }
            // perform the open call only of load flag is not set
            if(!ViewerUtil.isLoadFlagOne(logName)){
                // signal completion even if no files to load were defined
                if(!openOrLoadIssued){
                    document.finishOpen();
                }
                // This is the counterpart of the earlier newWindow call and applies only when
                // invisibleAppletNewWindow is false. This block does not check destroying or
                // stopping.
                if(newWindow!=null&&!PropertyAccess.getBooleanProperty(ViewerSettings.invisibleAppletNewWindow,logName)){
                    document.setNewWindow(isTrueValue(newWindow),null,-1,false);
                }
                // No source produced an open, so the view is marked as having no document and
                // redrawn.
                if(!openOrLoadIssued){
                    if(document!=null){
                        document.setNoDocument(true);
                    }
                    document.updateView();
                    document.redrawView();
                }
            }
            if(jiLogManager.isTrace(jiLogManager.TRACE)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                jiLogManager.logText(logName,"A-Open16");
            }
        }finally{
            // Runs even on an exception or a skipped open, so openInProgress is always cleared,
            // active is always set and stopDocument is always called.
            openInProgress=false;
            active=true;
            stopDocument();
        }
    }
    /**
     * Falls back to the code base when no file base is given. With the documentbase macro allowed,
     * the macro is replaced and the result is encoded. Otherwise the text is parsed as a URL
     * directly, which throws for a malformed value.
     */
    private URL getFileBase() throws Exception{
        if(fileBase!=null){
            URL fileBase1=null;
            if(PropertyAccess.getBooleanProperty(ViewerSettings.allowDocumentBaseMacro,logName)){
                fileBase1=resolveDocumentRelativeUrl(fileBase,true);
            }else{
                fileBase1=new URL(fileBase);
            }
            if(jiLogManager.isTrace(jiLogManager.TRACE_NET)){
                jiLogManager.logText(logName,"FileBase Value: "+fileBase1.toString());
            }
            return fileBase1;
        }else{
            return getCodeBase();
        }
    }
    /**
     * Return document base only, if specified explicitly as base value, which can be used for &lt;DOCUMENTBASE&gt; macro replacement. Else return the applet's document base
     * @return Resolved content/document base URL
     * @throws Exception
     */
    private String getDocumentBaseText() throws Exception{
        if(docBase!=null){
            String docBase1=null;
            if(PropertyAccess.getBooleanProperty(ViewerSettings.allowDocumentBaseMacro,logName)){
                // Unlike getFileBase, the resolved value is not encoded, because it is returned as
                // text.
                docBase1=resolveDocumentRelativeUrl(docBase,false).toString();
            }else{
                docBase1=docBase;
            }
            if(jiLogManager.isTrace(jiLogManager.TRACE_NET)){
                jiLogManager.logText(logName,"DocumentBase Value: "+docBase1);
            }
            return docBase1;
        }else{
            return getDocumentBase().toString();
        }
    }
    /**
     * Replaces the &lt;documentbase&gt; macro in the specified url with the parent of the document base and returns the
     * resulting URL. If there is no macro, or the document base is not available, the url is returned as given.
     * @param url The base url string
     * @param doEncode true if the resulting url should be encoded
     * @return The new, resolved URL specified by base parameter and the documentbase
     * @throws Exception
     */
    private URL resolveDocumentRelativeUrl(final String url,final boolean doEncode) throws Exception{
        final String tagName="<documentbase>";
        // Matching is case-insensitive, so "<DocumentBase>" also matches. Locale.ENGLISH keeps the
        // lowercasing independent of the default locale, such as a Turkish locale changing how "I"
        // lowercases.
        final int idx=url.toLowerCase(Locale.ENGLISH).indexOf(tagName);
        if(idx!=-1){
            final URL parentUrl=ViewerUtil.getParentUrl(getDocumentBase(),logName);
            if(parentUrl!=null){
                return ViewerUtil.buildUrlFromBase(url,tagName,parentUrl,doEncode,logName);
            }
        }
        // Reached when the macro is absent or the document base has no parent URL. A relative or
        // malformed string throws here.
        return new URL(url);
    }
    /**
     * Acts only while hidden and active. Every applet in the context is visited. This instance, or
     * its wrapped applet, handles the message itself. Every other applet receives it through its
     * performLinkCommand method.
     */
    private void dispatchLinkCommand(final EventMessage message_){
        if(hiddenFlag&&active){
            try{
                if(getActualApplet()!=null){
                    try{
                        final Enumeration en=getAppletContext().getApplets();
                        while(en.hasMoreElements()){
                            final Applet applet=(Applet)en.nextElement();
                            if(applet!=null){
                                boolean isMe=false;
                                boolean dispatch=true;
                                if(applet.equals(this)){
                                    isMe=true;
                                }
                                if(this.applet!=null&&applet.equals(this.applet)){
                                    isMe=true;
                                }
                                if(isMe){
                                    dispatch=false;
                                    // Local events go to this document; other events go to the
                                    // parent document, if there is one. Otherwise they are
                                    // dropped.
                                    if(message_.isLocalEvent()){
                                        dispatchScriptEvent(message_,exitPath,document);
                                        // otherwise forward to the parent document, if any
                                    }else if(document.hasParentDocument()){
                                        dispatchScriptEvent(message_,exitPath,document.getParentDocument());
                                    }
                                }
                                if(dispatch){
                                    try{
                                        // Needs a public method taking exactly (Object, String).
                                        // An applet without one throws NoSuchMethodException,
                                        // which is caught here, so the loop goes on to the next
                                        // applet.
                                        final Method method=applet.getClass().getMethod("performLinkCommand",new Class[]{Object.class,String.class});
                                        if(method!=null){
                                            method.invoke(applet,new Object[]{message_,exitPath});
                                        }
                                    }catch(final Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }catch(final Exception e){
                        jiLogManager.handleException(logName,e);
                    }
                }
            }catch(final Exception e){
                jiLogManager.handleException(logName,e);
            }
        }
    }
    @Override
    public final String javaScriptUpdate(final EventMessage message){
        return handleEvent(message);
    }

    private String eventHandlerResponse;

    private final Map<Integer, EventMessage.EventCallback> callbacks = new HashMap<>();
    private int callbackId = -1;
    private boolean callbackRequired;
    private int callbackCounter;

    /**
     * Routes one viewer event and returns the text handed back to the caller. An empty string
     * means no response, and any exception is returned as its toString() text.
     */
    private final String handleEvent(EventMessage event) {
        String response = "";

        try {
            if ((event.getType() == 49)) {
                dispatchLinkCommand(event);
            } else if (event.getType() == 16) {
                nextDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 17) {
                prevDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 18) {
                firstDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 19) {
                lastDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 20) {
                openDoc(event.getIntParam());
            }

            // Type 11 runs a script and returns at once. It never reaches the event handlers
            // below.
            if (event.getType() == 11) {
                boolean useCommandProcessor = false;

                // An eventHandler of "*" sends the script to invokeScript instead of evaluating it
                // in the page.
                if ((eventHandler != null) && (eventHandler.equals("*"))) {
                    useCommandProcessor = true;
                }

                boolean newInstance = event.isNewWindow();
                // Cleared first, so that if the parent id lookup throws, no id from an earlier
                // event stays on this thread.
                ViewONE_AppletImpl.viewerWindowId.set(null);

                if (newInstance) {
                    ViewONE_AppletImpl.viewerWindowId.set(this.document.getNestedDocument().getParentId());
                } else {
                    ViewONE_AppletImpl.viewerWindowId.set(this.document.getParentId());
                }

                // The script must call getEventHandlerCallbackId while it runs to keep the
                // callback. Otherwise the entry is dropped after the call.
                this.callbackRequired = false;
                callbackId = -1;

                if (event.getCallback() != null) {
                    callbackId = nextCallbackId();
                    callbacks.put(callbackId, event.getCallback());

                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                        jiLogManager.logText(logName, "JavaScript event contains a callback, setting up id: "
                                + callbackId);
                    }
                }

                if (!useCommandProcessor) {
                    this.callCustomJSFunction(event.getScript());
                } else {
                    this.invokeScript(event.getScript());
                }

                if (!callbackRequired) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                        jiLogManager.logText(logName, "JavaScript event callback not required, removing: "
                                + callbackId);
                    }

                    callbacks.remove(callbackId);
                }

                return response;
            }

            // With none of the four settings present, no handler runs and the empty response is
            // returned.
            if (eventHandler == null && serverEventHandler == null && annotationHideFlag == null
                    && openOnClick == null) {
                // no local or server event handler specified - return value
            } else if (eventHandler == null && serverEventHandler == null && annotationHideFlag != null
                    && openOnClick == null) {
                return "Javascript event handler has not been defined";
            } else if (eventHandler == null && serverEventHandler == null && openOnClick == null) {
                // no handler to call
            } else {

                // Without a MayScript value, only the openOnClick case may go on, and then only
                // for events other than type 23.
                if (mayScript == null) {
                    if (openOnClick != null) {
                        if (event.getType() == 23) {
                            String errorTxt1 = "The MayScript tag needs to be included in your HTML, and set "
                                    + "to a value of 'TRUE' for your EventHandler to work (" + eventHandler
                                    + ").";
                            jiLogManager.logText(logName, errorTxt1);
                            return errorTxt1;
                        }
                    } else {
                        String errorTxt1 = "The MayScript tag needs to be included in your HTML, and set "
                                + "to a value of 'TRUE' for your EventHandler to work (" + eventHandler + ").";
                        jiLogManager.logText(logName, errorTxt1);
                        return errorTxt1;
                    }
                } else if (!this.isMayScriptEnabled()) {
                    String errorTxt2 = "The MayScript tag needs to be set to a value of 'TRUE' "
                            + "for your EventHandler to work ("
                            + eventHandler + ").";
                    jiLogManager.logText(logName, errorTxt2);
                    return errorTxt2;
                }

                boolean ok;
                if (serverEventHandler != null) {
                    // these event types are not routed to the server event handler
                    if (event.getType() != 34 && event.getType() != 44
                            && event.getType() != 45) {
                        ok = true;

                        if (eventFilter != null) {
                            ok = eventFilter.contains("" + event.getType());
                        }
                        if (ok) {
                            // Creates the command queue on first use only.
                            initEventHandler();
                            commandQueue.submit(new Command(174, event, serverEventHandler));
                        }
                    }
                }

                if (eventHandler != null) {
                    // Only event types listed in eventPropagation reach the script handler. With
                    // no list, none do.
                    ok = false;

                    if ((eventPropagation != null) && (eventPropagation.get("" + event.getType()) != null)) {
                        ok = true;
                    }

                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                        jiLogManager.logText(logName, active + ">JS: Event propogate = " + ok
                                + ", event = " + event);
                    }

                    if (ok) {
                        String params = event.getScript();

                        // Escapes quotes so the text survives inside a quoted script string, e.g.
                        // it's becomes it\'s. Each line break becomes the two characters \n.
                        if (this.document.isEnabled(ViewerSettings.escapeCallbackParams)) {
                            // make script safe to pass to javascript
                            params = ViewerUtil.replaceAll(params, "'", "\\'");

                            // remove line breaks
                            params = ViewerUtil.replaceAll(params, "\n", "\\n");
                        }

                        Object[] vals;

                        // The handler receives (type, params), or (type, params, json) when
                        // eventHandlerJSON is enabled.
                        if (!this.document.isEnabled(ViewerSettings.eventHandlerJSON)) {
                            vals = new Object[2];
                        } else {
                            String json = event.getJsonArg();
                            vals = new Object[3];
                            vals[2] = json;

                            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                                jiLogManager.logText(logName, active
                                        + ">JS: JSON event handler chosen; third parameter = " + vals[2]);
                            }
                        }

                        vals[0] = new Integer(event.getType());
                        vals[1] = params;

                        // Events from a new window are tagged, e.g. "page2" becomes "page2 (NW)".
                        // A null params value first becomes "" so the tag never reads "null (NW)".
                        if (event.isNewWindow() && event.getType() != 23) {
                            if (vals[1] == null) {
                                vals[1] = "";
                            }

                            vals[1] = (String) vals[1] + " (NW)";
                        }

                        response = this.callEventHandler(eventHandler, vals, event.getType(), event
                                .getCallback());
                    }
                }

                if (openOnClick != null) {
                    // Types 23, 44 and 45 never open a URL.
                    if ((event.getType() != 23) && (event.getType() != 44)
                            && (event.getType() != 45)) {
                        ok = true;

                        // When contextFlag is a true value, only type 8 opens the URL. When it is
                        // absent or false, only type 7 does.
                        if (contextFlag != null) {
                            boolean tb = !this.isTrueValue(contextFlag);
                            ok = tb;
                        }

                        if (ok) {
                            ok = false;

                            if (event.getType() == 7) {
                                ok = true;
                            }
                        } else if (event.getType() == 8) {
                            ok = true;
                        }

                        if (ok) {
                            String targetType = event.getTargetType();

                            // Only clicks on an image target open the URL. The target type is
                            // compared without regard to case.
                            if ((targetType != null) && targetType.toLowerCase().equals("image")) {
                                ok = true;

                                if (imageName != null) {
                                    // With imageName set, the event's key char must match its
                                    // first letter in either case. An empty imageName throws here,
                                    // and the outer catch returns the exception text.
                                    char[] cl = imageName.toLowerCase().toCharArray();
                                    ok = false;

                                    if (event.getKeyChar() == cl[0]) {
                                        ok = true;
                                    }

                                    cl = imageName.toUpperCase().toCharArray();

                                    if (event.getKeyChar() == cl[0]) {
                                        ok = true;
                                    }

                                    if (ok) {
                                        ViewerUtil.flushCount();
                                    }
                                }
                                if (ok) {
                                    // Placeholders are filled in after the URL is resolved against
                                    // the code base. For example, "show?x=<x>&y=<y>" with x=10 and
                                    // y=20 gives "show?x=10&y=20". <f> is the full file and <fo>
                                    // only its last path segment.
                                    String serverObject = new String(openOnClick);
                                    Object codeBaseAndObject = ViewerUtil.resolveUrl(getCodeBase(), serverObject, logName);
                                    serverObject = codeBaseAndObject.toString();
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<x>",
                                        "" + event.getX());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<y>",
                                        "" + event.getY());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<r>",
                                        "" + event.getRotation());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<f>",
                                        "" + event.getFile());
                                    String fileName = UrlPaths.lastSegment(event.getFile().toString());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<fo>", "" + fileName);
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<z>",
                                        "" + event.getZ());

                                    // Spaces are encoded after substitution, so spaces that come
                                    // from inserted values are covered too.
                                    serverObject = ViewerUtil.encodeSpaces(serverObject);

                                    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                                        jiLogManager.logText(logName, "Server object = " + serverObject);
                                    }

                                    if (openOnClickTarget != null) {
                                        ThreadUtil.showDocument(new URL(serverObject), openOnClickTarget,
                                            document, null, logName, "AppletOpenOnClick1");
                                    } else {
                                        ThreadUtil.showDocument(new URL(serverObject), null, document, null, logName,
                                            "AppletOpenOnClick2");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ee) {
            response = ee.toString();
            ee.printStackTrace();
        }

        return response;
    }

    /**
     * Synchronized so ids stay unique across threads. The first id is 1, and -1 in callbackId
     * means none has been assigned.
     */
    private synchronized int nextCallbackId() {
        return ++callbackCounter;
    }

    /**
     * Called by the page script during a handler call to keep its callback. Throws to the script
     * when no callback has been set up.
     */
    @Override
    public int getEventHandlerCallbackId() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, ">JS: getEventHandlerCallbackId()");
        }

        if (callbackId != -1) {
            callbackRequired = true;

            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(logName, ">JS: getEventHandlerCallbackId() returning " + callbackId);
            }

            return callbackId;
        }

        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, ">JS: This event does not support callbacks");
        }

        throw new JSException("This event does not support callbacks");
    }

    private synchronized void initEventHandler() {
        if (commandQueue == null) {
            commandQueue = CommandProcessor.create(HttpCommandProcessor.class, this, logName);
        }
    }

    /**
     * The MayScript setting is read once and cached. Later changes to mayScript are not seen, and
     * a missing value counts as false.
     */
    private final boolean isMayScriptEnabled() {
        try {
            if (!mayScriptChecked) {
                if (mayScript != null) {
                    mayScriptValue = this.isTrueValue(mayScript);
                } else {
                    mayScriptValue = false;
                }

                mayScriptChecked = true;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return mayScriptValue;
    }

    /**
     * Tries the window for this container first, then for the wrapped applet. Returns null when
     * neither can be found or the JSObject classes are not available.
     */
    private Object getJSWindow() {
        try {
            JSObject jsWindow = null;

            try {
                this.getActualApplet();
                jsWindow = JSObject.getWindow(this);
            } catch (Throwable tt) {
                jiLogManager.handleException(logName, tt);
            }

            if (jsWindow != null) {
                return jsWindow;
            }

            try {
                return JSObject.getWindow(this.getActualApplet());
            } catch (Exception ie) {
                // A JSException here usually means the page did not allow scripting, hence the
                // hint about the applet tag.
                if (ie instanceof JSException) {
                    jiLogManager.logText(logName, "Unable to retrieve JS parent window. Ensure that"
                            + " a mayscript=\"true\" element is listed in the <applet> tag");
                }

                return null;
            }
        } catch (NoClassDefFoundError ex) {
            jiLogManager.logText(logName, "getJSWindow failed: " + ex.getMessage());
            jiLogManager.handleException(logName, ex);
            return null;
        } catch (Throwable tt) {
            jiLogManager.handleException(logName, tt);
            return null;
        }
    }

    @Override
    public void traceJavaScript(String message) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, "---> JS: " + message);
        }
    }

    @Override
    public final void setEventHandlerResponse(String resp) {
        eventHandlerResponse = resp;
    }

    /**
     * Responding does not release the id. The page must call releaseEventHandlerCallback for that.
     * Unknown ids throw back to the script.
     */
    @Override
    public final void setEventHandlerCallbackResponse(int id, String response) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, ">JS: setEventHandlerCallbackResponse(" + id + "," + response + ")");
        }

        if (callbacks.containsKey(id)) {
            callbacks.get(id).handleEvent(response);
        } else {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(logName, ">JS: callback id " + id + " not recognised");
            }

            throw new JSException("Callback id " + id + " not recognised");
        }
    }

    @Override
    public void releaseEventHandlerCallback(int id) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, ">JS: releaseEventHandlerCallback(" + id + ")");
        }

        if (callbacks.containsKey(id)) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(logName, ">JS: releasing " + id);
            }

            callbacks.remove(id);
        } else {
            throw new JSException("Callback id " + id + " not recognised - not relasing");
        }
    }

    /**
     * Holds the window id for the event being handled on the current thread, for scripts that call
     * getViewerWindowInstanceId.
     */
    static ThreadLocal<String> viewerWindowId = new ThreadLocal<String>();

    @Override
    public String getViewerWindowInstanceId() {
        return viewerWindowId.get() == null ? null : String.valueOf(viewerWindowId.get());
    }

    /**
     * Matches the id against this viewer's window, then the nested document's window. Returns null
     * if neither matches.
     */
    @Override
    public Object getViewerWindow(String parentWindowId) {
        if (document.getParentId().equals(parentWindowId)) {
            return this;
        } else if (document.getNestedDocument() != null
                && document.getNestedDocument().getParentId().equals(parentWindowId)) {
            return document.getChildWindow();
        } else {
            return null;
        }
    }

    /**
     * Evaluates the script in the page window. Returns null when permission is refused, MayScript
     * is off, or the call fails. Errors are not logged while stopping.
     */
    @Override
    public Object callCustomJSFunction(String scriptObject) {
        String scriptAndParams = scriptObject;

        try {
            if (permissions.checkPermission(scriptAndParams, 7)) {
                boolean ok1 = this.isMayScriptEnabled();

                if (ok1) {
                    String evalFcn = null;

                    JSObject jsRefParent = (JSObject) this.getJSWindow();
                    evalFcn = "eval";

                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                        jiLogManager.logText(logName, "Calling custom function: " + scriptObject);
                    }

                    Object result = JsCaller.callJs(jsRefParent, jsRefParent, evalFcn, new String[]{
                            scriptObject}, logName);

                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                        jiLogManager.logText(logName, "Calling custom function: " + scriptObject
                                + " returned <" + result + ">");
                    }

                    return result;
                }
            }
        } catch (Exception err) {
            if (!stopping) {
                jiLogManager.logText(logName, "Error processing : " + scriptAndParams);
                err.printStackTrace();
                jiLogManager.handleException(logName, err);
            }
        }

        return null;
    }

    /**
     * Calls the named script function with vals. A name of "*" calls callJavaEventHandler instead.
     */
    private final String callEventHandler(String scriptFcn, Object[] vals, int type,
            EventMessage.EventCallback callback) {
        String scriptAndParams = scriptFcn;

        try {
            if (permissions.checkPermission(scriptAndParams, 7)) {
                boolean ok = this.isMayScriptEnabled();

                if (ok) {
                    String evalFcn = null;

                    // Cleared so that only a response set through setEventHandlerResponse during
                    // this call is used.
                    eventHandlerResponse = null;
                    Object result = null;

                    boolean useCommandProcessor;

                    if ((scriptFcn != null) && (scriptFcn.equals("*"))) {
                        useCommandProcessor = true;
                    } else {
                        useCommandProcessor = false;
                    }
                    callbackRequired = false;
                    callbackId = -1;

                    if (callback != null) {
                        callbackId = nextCallbackId();
                        callbacks.put(callbackId, callback);

                        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                            jiLogManager.logText(logName, "JavaScript event contains a callback, setting up id: "
                                    + callbackId);
                        }
                    }

                    if (!useCommandProcessor) {
                        JSObject jsRefParent = (JSObject) this.getJSWindow();
                        evalFcn = scriptFcn;
                        result = JsCaller.callJs(jsRefParent, jsRefParent, evalFcn, vals, logName);
                    } else {
                        result = callJavaEventHandler(type, vals);
                    }

                    if (!callbackRequired) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                            jiLogManager.logText(logName, "JavaScript event callback not required, removing: "
                                    + callbackId);
                        }

                        callbacks.remove(callbackId);
                    }

                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                        jiLogManager.logText(logName, "EventHandler: " + scriptFcn + " returned <" + result
                                + ">");
                        jiLogManager.logText(logName, "EventHandler: " + scriptFcn + " response <"
                                + eventHandlerResponse + ">");
                    }

                    // A null result, or one whose text starts with "undefined" in any case, falls
                    // back to the response the script set.
                    if (result == null) {
                        result = eventHandlerResponse;
                    } else if (result.toString() != null) {
                        if (result.toString().toLowerCase().startsWith("undefined")) {
                            result = eventHandlerResponse;
                        }
                    } else {
                        result = eventHandlerResponse;
                    }

                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                        jiLogManager.logText(logName, "EventHandler: " + scriptFcn + " final response <"
                                + result + ">");
                    }

                    try {
                        if (result == null) {
                            return "";
                        }

                        // Type 23 always returns "", whatever the handler produced.
                        if (type == 23) {
                            return "";
                        }

                        // return the handler's response as a string
                        return result.toString();
                    } catch (Exception err10) {
                        jiLogManager.handleException(logName, err10);
                    }
                }
            }
        } catch (Exception err) {
            // Errors are recorded and returned as text, except while the applet is stopping. Then
            // "" is returned.
            if (!stopping) {
                jiLogManager.logText(logName, "Error processing : " + scriptAndParams);
                eventHandlerError = err.toString();
                err.printStackTrace();
                jiLogManager.handleException(logName, err);
                return err.toString();
            }
        }

        return "";
    }

    /**
     * Hook for subclasses that handle events in Java. This default returns null, so the response
     * set by the script is used.
     */
    protected Object callJavaEventHandler(int type, Object[] vals) {
        return null;
    }

    /**
     * Hook for subclasses that run scripts themselves. This default does nothing.
     */
    protected Object invokeScript(String script) {
        return null;
    }

    private static boolean isTrueValue(String value) {
        return TextUtil.parseBooleanOr(value, false);
    }

    private static int parseIntValue(String value) {
        return ViewerUtil.parseIntValue(value);
    }

    /**
     * Text that does not parse as a number gives 0.0.
     */
    private static double parseDoubleValue(String value) {
        return ViewerUtil.parseNumber(ViewerUtil.trimText(value), 0.0);
    }

    /**
     * Expects exactly four comma-separated values x,y,w,h, e.g. "10,20,300,400". Any other count
     * gives null. Empty fields are skipped by StringTokenizer, so "10,,20,30" counts as three and
     * also gives null.
     */
    private Rectangle parseRectangle(String val) {
        Rectangle rect = null;
        val = ViewerUtil.trimText(val);

        if (val != null) {
            String rx = null;
            String ry = null;
            String rw = null;
            String rh = null;

            final String delim = ",";

            StringTokenizer rtk = new StringTokenizer(val, delim);

            if (rtk.countTokens() == 4) {
                rx = rtk.nextToken();
                ry = rtk.nextToken();
                rw = rtk.nextToken();
                rh = rtk.nextToken();
            } else {
                return null;
            }

            if ((rx != null) && (ry != null) && (rw != null) && (rh != null)) {
                // Each field that does not parse falls back to its own default: x 40, y 40, width
                // 200, height 220.
                rect = new Rectangle(ViewerUtil.parseIntOrDefault(rx, 40), ViewerUtil.parseIntOrDefault(ry,
                        40), ViewerUtil.parseIntOrDefault(rw, 200),
                        ViewerUtil.parseIntOrDefault(rh, 220));
            }
        }

        return rect;
    }

    @Override
    public final void print(Graphics g) {
        try {
            if (document != null) {
                document.print(g);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Sets stopping before closing, so errors raised by handlers during shutdown are not logged.
     */
    private void stopApplet() {
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods
                || jiLogManager.showClose || jiLogManager.isTraceTime()) {
            jiLogManager.logText(logName, "jiStop1 ");
        }

        try {
            stopping = true;

            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods
                    || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStop1a ");
            }

            if (document != null) {
                document.setClosing(true);
                document.setFloatingThumbs(false);
                // notifyAppletStopped is only reached when there is a document and closing did not
                // throw.
                document.closeDocument(false, null, -1, false);

                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods
                        || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStop1b1 ");
                }

                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods
                        || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStop1b2 ");
                }

                notifyAppletStopped();

                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods
                        || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStop1d ");
                }
            }
        } catch (Exception error) {
            jiLogManager.handleException(logName, error);
        } finally {
            // The closing flag is reset even when closing fails.
            if (document != null) {
                document.setClosing(false);
            }

            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods
                    || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStop2 ");
            }
        }
    }


  /*
   * Applet implementation of the ViewONE viewer.
   */

	
	private void destroyApplet(boolean waitForCommandThread) {
	    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "jiDestroy start "+Thread.currentThread().getName() + " " + logName);

		if (jiLogManager.isTrace(jiLogManager.TRACE) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   	jiLogManager.logText(logName, "jiDestroy1a23");
		}
				
		if (jiLogManager.isTrace(jiLogManager.TRACE) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   	jiLogManager.logText(logName, "jiDestroy1b");
		}

		// The inner finally runs every cleanup step even if destroyImage throws. Each step has its
		// own try, so one failure does not stop the steps after it.
		try {
			try {
				destroying = true;

				if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "jiDestroy2");
				}
	
				// destroyed is set only after destroyImage returns, so repeated calls tear down
				// the image once. The cleanup in the finally block still runs on every call.
				if (!destroyed) {
					
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				     	jiLogManager.logText(logName, "jiDestroy3");
					}
	
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy7");
					}
					
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy8");
					}
					
					destroyImage();
	
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9");
					}
					
					destroyed = true;
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				 
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9a");
					}
				
					try {
					if (currentDocument!=null)
						currentDocument.clear();
			
					currentDocument = null;
			  
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
					
					try {
						if (imageCache != null) {
							imageCache.clear();
							imageCache = null;
						}
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
					
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9b");
					}
						
					try {
						if (htmlParamsList != null)
							htmlParamsList.clear();
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
					
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9c");
					}
	
					// appletWorker is static, so disposing it and setting it to null affects every
					// instance in the same class loader. Later calls find null and skip this step.
					try {
						if (appletWorker != null) {
							appletWorker.dispose();
							appletWorker = null;
						}
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
	
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9d");
					}

					// Commands are released after the document, cache and parameters are cleared.
					// When waitForCommandThread is true, this call blocks until the command thread
					// ends.
					releaseCommands(waitForCommandThread);
					
					if (jiLogManager.isTrace(jiLogManager.TRACE) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy10");
					}
			}

			if (jiLogManager.isTrace(jiLogManager.TRACE) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy11");
			}
			
			if (jiLogManager.isTrace(jiLogManager.TRACE) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy12");
			}
			
			if (jiLogManager.isTrace(jiLogManager.TRACE) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy13");
			}
			
			// This runs after the cleanup in the finally block, so the event groups are cleared
			// last.
			clearEventInterestInternal(-1, eventPropagation);
			clearEventInterestInternal(1, eventFilter);
			
			if (jiLogManager.isTrace(jiLogManager.TRACE) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy14");
			}
			
		} finally {
		    // The end trace is written even when teardown throws.
		    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "jiDestroy end "+Thread.currentThread().getName() + " " + logName);
		}

	}

	/**
	 * commandsEnabled is cleared before the stop request, so the flag is already false while the
	 * processor winds down. The join happens only when the caller asks to wait and a command
	 * thread exists.
	 */
	private final void releaseCommands(boolean waitForCommandThread) {
		try {
			commandsEnabled = false;
	
			if (jiLogManager.isTrace(jiLogManager.TRACE) ||
				jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
					jiLogManager.logText(this.logName, "Applet command processor releasing commands: " + waitForCommandThread);
			}
			if (commandProcessor != null) {
				commandProcessor.requestStop();
			}
			
			if (jiLogManager.isTrace(jiLogManager.TRACE) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "set commandLock to null in releaseCommands");
			}
			if (commandThread != null  && waitForCommandThread) {
				
				try {
					ViewerUtil.joinThread(commandThread, logName);
				} catch (InterruptedException e) {
					
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	
	}

	@Override
	public void resize(int width, int height) {
		if (width ==0 && height == 0 && frame != null ) {
		}
		super.resize(width, height);
	}
	
	/**
	 * active is cleared first. The listener is removed before stopActivity and dispose, so this
	 * applet gets no document callbacks during teardown.
	 */
	private void destroyImage() {
		
		if (jiLogManager.isTrace(jiLogManager.TRACE) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
	   		jiLogManager.logText(logName, "A-DestroyImage1");
		}
		
		active= false;
	
		try {
			 
			 if(document != null) {
			     if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage2");
				 }
			     
			    document.removeListener(this);
	     
			    if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage3-1");
				 }
			    
				// stopActivity and dispose each have their own try, so a failure in either still
				// lets the document be removed and the pool entry released.
				try {
					document.stopActivity();
				} catch(Exception e) {e.printStackTrace();}
				
				if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage3-2");
				 }
				
				try {
					// Pooled documents get false here, and their pool entry goes back to the
					// shared pool below.
					document.dispose(!usePool);
				} catch(Exception e) { e.printStackTrace(); }

				if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage4");
				 }
			    
			    remove(document);
			    if(usePool) {
			        // release the pool entry
			        pool.release(poolEntry);
			    }
			    
			    if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
					   jiLogManager.logText(logName, "A-DestroyImage4a");
				}
	
			    ViewerUtil.removeAllComponents(this, logName);
			    
			    if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage5");
				 }
			    
			    if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage7");
				 }
			    
			     if (imageCache != null) {
			         imageCache.clear();
			         imageCache = null;
			     }

			     if (htmlParamsList != null) htmlParamsList.clear();

			     if (jiLogManager.isTrace(jiLogManager.TRACE) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage8");
				 }
			     
			     // document is set to null only when every earlier step in this block completes.
			     // An exception thrown by remove or the pool release leaves it set.
			     document = null;
			 }
		} catch(Exception e) {
			jiLogManager.handleException(logName, e);
		}
		
		if (jiLogManager.isTrace(jiLogManager.TRACE) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   	jiLogManager.logText(logName, "A-DestroyImage9");
		}
		
	}
	
	/**
	 * Methods called through the JavaScript API log at trace level 31, prefixed with the current
	 * active flag. This one always returns false.
	 */
	@Override
	public boolean isMSJVM() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(this.logName, active + ">JS: isMSJVM()");
		}
		return false;
	}
	
	@Override
	public void setPrintAutoRotate(boolean autoRotate) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(this.logName, active + ">JS: setPrintAutoRotate(" + autoRotate + ")");
		}
		
		if(document != null)
		    document.setPrintAutoRotate(autoRotate);
	}
	
	@Override
	public void setPrintJobName(String name) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(this.logName, active + ">JS: setPrintJobName(" + name + ")");
		}
		
		if(document != null) document.setPrintJobName(name);
	
	}
	
	  /**
	     * Gets the applet info.
	     *
	     * @return the version of the applet
	     * @see java.applet.Applet#getAppletInfo
	     */
	    @Override
	   public String getAppletInfo() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getAppletInfo()");
			}
			return getVersion();
	    }

	     /**
	     * Gets the applet information parameters.
	     *
	     * @return always null
	     */
	    @Override
	    public String[][] getParameterInfo() {
	        return null;
	    }

	    @Override
	    public void waitForAnnotationSave() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: waitForAnnotationSave()");
			}
			if (isDocumentReady()) {
			    document.waitForAnnotationSave();
			}
	    }
	
	   @Override
	   public void closeDocument() {
		   if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: closeDocument()");
			}
		   // Closing through the JavaScript API always flushes.
		   closeDocumentInternal(true);
       }
        
	   /**
	    * This does nothing unless the document is ready. addFlush picks closeWithFlush or
	    * closeWithoutFlush, and the method returns only after any annotation save finishes.
	    */
	   private void closeDocumentInternal(boolean addFlush) { 
		   if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + " closeDocument() internal");
			}
        
		 if (isDocumentReady()){
           pageData = null;
           pageIndex = null;
           if (addFlush) {
        	   document.closeWithFlush();
           } else {
        	   document.closeWithoutFlush(); 
           }
           document.waitForAnnotationSave();
		 }
		 
	   } 
	    
	      @Override
	    public void setSize(int width, int height) {
	   		// The time is recorded before resizing, and validate runs afterwards so the layout
	   		// reflects the new size.
	   		ViewerUtil.lastBoundsChange = System.currentTimeMillis();  

			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: setSize(" +width + ", " +  height + ")");
			}
	    	
	        super.setSize(width, height);
	        
	        validate();
	    }
	    
	    @Override
	    public void setInnerBounds(int x, int y, int width, int height) {
	        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: setInnerBounds()");
				}
				// Replacing the rectangle makes the getInner methods report these values from now
				// on. applyBounds then applies them.
				innerBounds = null;
				innerBounds = new Rectangle(x, y, width, height);
	
				applyBounds();
		    } 
	    
	    /**
	     * Gets image width.
	     *
	     * @return image width
	     */
	    @Override
	    public final int getImageWidth() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getImageWidth()");
			}
	    	
	        // This returns 0 both when document is null and when the call throws, so callers
	        // cannot tell a failure from a zero width. The height and resolution getters below
	        // behave the same way.
	        try {
	        return document.getImageWidth();
	        } catch (Exception e) { return 0; }
	    }
	    
	    /**
	     * Gets image height.
	     *
	     * @return image height
	     */
	    @Override
	    public final int getImageHeight() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getImageHeight()");
			}
	       
	    	try {
	        return document.getImageHeight();
	    	} catch (Exception e) { return 0; }
	    }
	    
	    /**
	     * Gets X resolution.
	     *
	     * @return X resolution
	     */
	    @Override
	    public final int getXResolution() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getXResolution()");
			}
	        try { return document.getXResolution(); } catch (Exception e) {
	            return 0; }
	    }
	    
	    /**
	     * Gets Y resolution
	     *
	     * @return Y resolution
	     */
	    @Override
	    public final int getYResolution() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getYResolution()");
			}
	    	
	        try { return document.getYResolution(); } catch (Exception e) {
	            return 0; }
	    }
	    
	    /**
	     * Unlike the JavaScript getters, this does not trace. Any exception is logged, and the
	     * method returns 0.
	     */
	    @Override
	    public int getWidth() {
	    	int result = 0;
	    	try{
	    		result = getSize().width;
	    	} catch (Exception e) {
	    		jiLogManager.handleException(logName, e);
	    	}
	        return result;
	    }
	    
	    @Override
	    public int getInnerWidth() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getInnerWidth()");
			}
	    	// With no inner bounds set, this falls back to the full applet width, while getInnerX
	    	// and getInnerY fall back to 0.
	    	try {
	    	if(innerBounds != null) return innerBounds.width;
	    	else return getSize().width;
	    	} catch (Exception e) { return 0; }	
	   }
	    
	    @Override
	    public int getHeight() {
	    	int result = 0;
	    	try{
	    	result = getSize().height;
	    	} catch (Exception e) {
	    		jiLogManager.handleException(logName, e);
	    	}
	        return result;
	    }
	    
	    @Override
	    public int getInnerHeight() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getInnerHeight()");
			}
	        try{
	        if(innerBounds != null) return innerBounds.height;
	        else return getSize().height;
	    	} catch (Exception e) {
	            return 0; }
	    }
	    
	    @Override
	    public int getInnerX() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getInnerX()");
			}
	        try{
	            if(innerBounds == null) return 0;
	            else return innerBounds.x;
	    	} catch (Exception e) {
	            return 0; }
	    }
	    
	    @Override
	    public int getInnerY() {
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, active + ">JS: getInnerY()");
			}
	        try{
	            if(innerBounds == null) return 0;
	            else return innerBounds.y;
	    	} catch (Exception e) {
	            return 0; }
	    }
	    
	    /** returns the load count */
	    @Override
	    public final int getLoadCount() { 
	        return initCount;
	    }
	    
	    /**
	     * lastBounds starts as an all-zero rectangle, so a first setBounds(0, 0, 0, 0) counts as
	     * unchanged and is ignored. A first setBounds(10, 20, 300, 200) differs, so it is stored
	     * and applied.
	     */
	    Rectangle requestedBounds = new Rectangle();
	    Rectangle lastBounds = new Rectangle();

	    /**
	     * flushBounds runs on every call, even when the bounds turn out unchanged. Only a real
	     * change reaches super.setBounds, stamps lastBoundsChange and, while layoutEnabled is
	     * true, runs applyBounds.
	     */
	    @Override
	    public final void setBounds(int x, int y, int width, int height) {
		 
	    	if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(this.logName, active + ">JS: setBounds(" + x + ", " + y + ", " + width + ", " + height + ")");
			}
	    	
			flushBounds();
	     
	     // save off the requested bounds
	     requestedBounds.setBounds(x, y, width, height);
	     if(requestedBounds.equals(lastBounds)) {
			
	     // bounds not changed, keep old ones
	     return;
	     } else {
	      lastBounds.setBounds(x, y, width, height);  
	     }

	     super.setBounds(x, y, width, height);
	     
	   ViewerUtil.lastBoundsChange=System.currentTimeMillis();
	        	
				if (layoutEnabled) {
	        	applyBounds();
				}
	        
	    }
		
	    /**
	     * Unlike the int overload, this skips flushBounds and applyBounds and only records and
	     * forwards the rectangle. A null rectangle is not equal to lastBounds, so it throws
	     * NullPointerException when reading bounds.x.
	     */
	    @Override
	    public final void setBounds(Rectangle bounds){
	    // Rectangle.equals compares x, y, width and height, so a rectangle with the same values as
	    // the last one is ignored even if it is a different object.
	    if(lastBounds.equals(bounds)) {
	            return;
	        }
	        ViewerUtil.lastBoundsChange=System.currentTimeMillis();
	        lastBounds.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	        	jiLogManager.logText(logName, active+">JS: setBounds(" + bounds + ")");
	        }
	      super.setBounds(bounds);
	    }
	    
	

  /*
   * Bridges JavaScript API calls to the viewer document. Each API method logs its call when trace 31
   * is on. Most act only when isDocumentReady() holds; otherwise setters do nothing and getters
   * return a fixed default, which differs per method.
   */

	private String secondaryName;
	
	/**
	 * Sizes the document inside the applet. With no innerBounds the document fills the applet at
	 * the origin. An innerBounds of zero width and height keeps the document's current size but
	 * moves it to the origin. Any other innerBounds is applied only when it differs from the
	 * current bounds, so repeated calls do not reset the document's bounds. Exceptions are
	 * printed, not thrown.
	 */
	private synchronized void applyBounds()
	{
		try
		{
			if (innerBounds == null) {
				if (document != null)
				{
					Rectangle rect = getBounds();
					document.setBounds(0, 0, rect.width, rect.height);
				}
				
			} else {
				if (document != null) {
					Rectangle rect = document.getBounds();
					// A null bounds is treated as an empty rectangle so the comparisons below can
					// run.
					if (rect == null) rect = new Rectangle(0, 0, 0, 0);
					if ((innerBounds.width == 0) && (innerBounds.height == 0)) document.setBounds(0, 0, rect.width, rect.height);
					else if ((rect.width != innerBounds.width) || (rect.height != innerBounds.height) ||
							(rect.x != innerBounds.x) || (rect.y != innerBounds.y)) document.setBounds(innerBounds);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isEventHandlerOK() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isEventHandlerOK()"); }
		// Cleared before the test call, so a non-null value afterwards comes from this call alone.
		eventHandlerError = null;
		// The checks run in order: a Mayscript tag, then an EventHandler tag, then a test call.
		// The first to fail sets the error text that getEventHandlerError() returns.
		if (isMayScriptEnabled()) {
			if (eventHandler != null) {
				// Call the event handler routine, passing a 0 id and a "test" string.
				callEventHandler(eventHandler, new Object[] {0, "test"}, -1, null);
				// Any error from the test call is replaced with a message naming the handler
				// function.
				if (eventHandlerError != null) eventHandlerError = "function " + eventHandler + "(id, text) not found";
				else return true;
			} else eventHandlerError = "No EventHandler tag";
		} else eventHandlerError = "No Mayscript tag";
		return false;
	}
	
	// jiJavaScriptAPI
	@Override
	public String getEventHandlerError() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: getEventHandlerError()"); }
		return eventHandlerError;
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isReady() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isReady()"); }
		// When active and an original document exists, the answer is the document's load state.
		// When active with no original document, this returns true. When inactive, it returns
		// false.
		if (active) {
			if (document.getOriginalDocument() != null) {
				boolean loaded = document.isLoaded();
				if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, ">JS: doc loaded? " + loaded); }
				return loaded;
			} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, ">JS: originaldoc is null"); }
		}
		return active;
	}

	// jiJavaScriptAPI
	@Override
	public void setDescription(String description) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setDescription(" + description + ")"); }
		if (isDocumentReady()) {
			if (description != null) document.setDescription(description);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public String getDescription() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: getDescription()"); }
		String description = null;
		if (isDocumentReady()) {
			try
			{
				if (document == null) description = null;
				else description = document.getDescription();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(logName, e);
				description = null;
			}
		}
		
		// Null when the document is not ready, absent, or throws while reading the description.
		return description;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBurnPDFToPDF(boolean value) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnPDFToPDF(" + value + ")"); }
		if (isDocumentReady()) {
			if (document != null) document.setBooleanSetting(ViewerSettings.burnPDFToPDF, value);
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnPDFToPDF(" + value + ") failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnPDFToPDF(" + value + ") failed - JS not ready"); }
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBurnPDFToPDF() {
		boolean burn = false;
		
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnPDFToPDF()"); }
		if (isDocumentReady()) {
			if (document != null) burn = document.getBooleanSetting(ViewerSettings.burnPDFToPDF);
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnPDFToPDF() failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: istBurnPDFToPDF() failed - JS not ready"); }
		
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: istBurnPDFToPDF() result: " + burn); }
		return burn;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBurnDOCXToPDF(boolean value) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnDOCXToPDF(" + value + ")"); }
		if (isDocumentReady()) {
			if (document != null) document.setBooleanSetting(ViewerSettings.burnDOCXToPDF, value);
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnDOCXToPDF(" + value + ") failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnDOCXToPDF(" + value + ") failed - JS not ready"); }
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBurnDOCXToPDF() {
		boolean burn = false;
		
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF()"); }
		if (isDocumentReady()) {
			if (document != null) burn = document.getBooleanSetting(ViewerSettings.burnDOCXToPDF);
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF() failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF() failed - JS not ready"); }
		
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF() result: " + burn); }
		return burn;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBurnPPTXToPDF(boolean value) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnPPTXToPDF(" + value + ")"); }
		if (isDocumentReady()) {
			if (document != null) document.setBooleanSetting(ViewerSettings.burnPPTXToPDF, value);
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnPPTXToPDF(" + value + ") failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBurnPPTXToPDF(" + value + ") failed - JS not ready"); }
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBurnPPTXToPDF() {
		boolean burn = false;
		
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF()"); }
		if (isDocumentReady()) {
			if (document != null) burn = document.getBooleanSetting(ViewerSettings.burnPPTXToPDF);
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF() failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF() failed - JS not ready"); }
		
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF() result: " + burn); }
		return burn;
	}
	
	// jiJavaScriptAPI
	@Override
	public void save(String url)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: save(" + url + ")"); }
			// Needs both a ready document and permission level 3. Exceptions are printed and not
			// passed back to the JavaScript caller.
			if (isDocumentReady() && permissions.checkPermission("save", 3)) {
				document.save(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public void saveAsFormat(String url, String format)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: saveAsFormat(" + url + ", " + format + ")"); }
			if (isDocumentReady() && permissions.checkPermission("saveAsFormat", 3)) {
				document.saveAsFormat(url, format);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public void savePage(String url)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: savePage(" + url + ")"); }
			if (isDocumentReady() && permissions.checkPermission("savePage", 3)) {
				document.savePage(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public void saveSelected(String url)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: saveSelected(" + url + ")"); }
			if (isDocumentReady() && permissions.checkPermission("saveSelected", 3)) {
				document.saveSelected(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isSaveComplete()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isSaveComplete()"); }
		if (isDocumentReady()) {
			return document.isSaveComplete();
		}

		// Reports true when no document is ready, so a caller polling for completion does not wait
		// forever.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setDefaultSaveFilename(String fileName)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setDefaultSaveFilename(" + fileName + ")"); }
			if (isDocumentReady() && permissions.checkPermission("setDefaultSaveFilename", 3)) {
				document.setStringSetting(ViewerSettings.defaultSaveFilename, fileName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isMultipageTif()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isMultipageTif()"); }
		if (isDocumentReady()) {
			return document.isMultipageTif();
		}

		// Defaults to true when no document is ready.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isMultipageSingleFile()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isMultipageSingleFile()"); }
		if (isDocumentReady()) {
			return document.isMultipageSingleFile();
		}

		// Defaults to true when no document is ready.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public void openDirectory(String url)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: openDirectory(" + url + ")"); }
		if (isDocumentReady() && permissions.checkPermission("openDirectory", 2)) {
			if (document != null) {
				Object source = ViewerUtil.resolveUrl(getCodeBase(), url, logName);
				if (source != null) {
					// Only a resolved path string is opened; a URL result is logged as an invalid
					// path.
					if (source instanceof String) {
						document.openDirectory((String)source, 1);
					} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: invalid path specified"); }
				} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: invalid path specified"); }
			} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: image not ready"); }
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setRedactionIsSemiTransparent(boolean value)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setRedactionIsSemiTransparent(" + value + ")"); }
		if (isDocumentReady() && permissions.checkPermission("setRedactionIsSemiTransparent", 8)) {
			document.setRedactionSemiTransparent(value);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setAnnotationsSemiTransparent(boolean value, String type)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setAnnotationsSemiTransparent(" + value + ", " + type + ")"); }
		if (isDocumentReady() && permissions.checkPermission("setAnnotationsSemiTransparent", 8)) {
			document.setAnnotationsSemiTransparent(value, type);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isAnnotationsSemiTransparent(String type)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isAnnotationsSemiTransparent(" + type + ")"); }
		if (isDocumentReady() && permissions.checkPermission("isAnnotationsSemiTransparent", 8)) {
			return document.isAnnotationsSemiTransparent(type);
		}
		
		return false;
	}
	
	// jiJavaScriptAPI
	@Override
	public void copyPageToClipboard()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: copyPageToClipboard()"); }
		// Both permission checks must pass before anything reaches the clipboard.
		if (isDocumentReady() && permissions.checkPermission("copyPageToClipboard", 5) &&
				permissions.checkPermission("copyPageToClipboard", 9)) {
			document.copyPageToClipboard();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void startCopyAreaToClipboard()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: startCopyAreaToClipboard()"); }
		if (isDocumentReady() && permissions.checkPermission("startCopyAreaToClipboard", 5) &&
				permissions.checkPermission("startCopyAreaToClipboard", 9)) {
			document.startCopyAreaToClipboard();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void startCopyTextToClipboard()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: startCopyTextToClipboard()"); }
		if (isDocumentReady() && permissions.checkPermission("startCopyTextToClipboard", 5) &&
				permissions.checkPermission("startCopyTextToClipboard", 9)) {
			document.startCopyTextToClipboard();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImageEnabled(boolean value) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImageEnabled(" + value + ")"); }
		if (isDocumentReady()) {
			document.setBackgroundImageEnabled(value);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBackgroundImageEnabled() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: isBackgroundImageEnabled()"); }
		if (isDocumentReady()) {
			return document.isBackgroundImageEnabled();
		}
		// Defaults to true when no document is ready.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImageMode(int mode) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImage(" + mode + ")"); }
		if (isDocumentReady()) {
			// The numeric code from JavaScript is converted to a BackgroundImageMode before it
			// reaches the document.
			BackgroundImageMode bgMode = BackgroundImageMode.fromCode(mode);
			document.setBackgroundImageMode(bgMode);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImage(String url, int mode) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImage(" + url + ", " + mode + ")"); }
		if (isDocumentReady() && permissions.checkPermission("setBackgroundImage", 2)) {
			// Resolved against the code base, while the background image array below is resolved
			// against the file base.
			Object newImageUrl = ViewerUtil.resolveUrl(getCodeBase(), url, logName);
			if (newImageUrl != null) {
				if (newImageUrl instanceof String) document.setBackgroundImage(url, mode);
				else document.setBackgroundImage((URL)newImageUrl, mode);
			}
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void initializeBackgroundImageArray(int items) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: initializeBackgroundImageArray(" + items + ")"); }
		try {
			if (isDocumentReady()) {
				// Replaces any earlier array, so items set before this call are lost. A negative
				// count throws NegativeArraySizeException, which the catch logs. Slots never set
				// stay null.
				backgroundImages = new String[items];
				// Starting a new background array also clears alternateDocument.
				alternateDocument = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImageArrayItem(String url, int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImageArrayItem(" + url + ", " + index + ")"); }
		try {
			if (isDocumentReady()) {
				// Out-of-range or early calls are logged and ignored, never thrown.
				if (backgroundImages == null) jiLogManager.logText(logName, "Cannot set the background image " + index + " as the background images array has not been initialized.");
				else if ((index < 0) || (index >= backgroundImages.length)) {
					jiLogManager.logText(logName, "Cannot set the background image " + index + " as it is outside the range of the background image array.");
				} else backgroundImages[index] = url;
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void useBackgroundImageArray(int match) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: useBackgroundImageArray(" + match + ")"); }
		// Needs an initialized array and permission level 2; otherwise nothing happens.
		try { if (isDocumentReady() && (backgroundImages != null) && permissions.checkPermission("useBackgroundImageArray", 2)) {
			Object[] imageArray = new Object[backgroundImages.length];
			// If one entry fails to resolve, the loop stops. The entries after it stay null, and
			// the partly filled array is still handed to the document.
			try {
				for (int index = 0; index < backgroundImages.length; index++) {
						imageArray[index] = ViewerUtil.resolveUrl(getFileBase(), backgroundImages[index], logName);
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
			
			document.setBackgroundImageArray(imageArray, match);
		}} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setOverrideImageForeColor(String color) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setOverrideImageForeColor(" + color + ")"); }
		if (isDocumentReady()) {
			document.setOverrideImageForeColor(ViewerUtil.stringToColor(color));
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void initializeOverrideForeColorArray(int items) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: initializeOverrideForeColorArray(" + items + ")"); }
		try {
			if (isDocumentReady()) {
				// Replaces any earlier colors and clears foreColorKey. Slots never set stay null
				// until filled.
				foregroundColors = new String[items];
				foreColorKey = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setOverrideForeColorArrayItem(String color, int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setOverrideForeColorArrayItem(" + color + ", " + index + ")"); }
		try {
			if (isDocumentReady()) {
				// An index out of range, or a call before the array exists, throws an exception
				// that the catch logs; the array is left unchanged.
				foregroundColors[index] = color; 
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void useOverrideForeColorArray() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: useOverrideForeColorArray()"); }
		try { if (isDocumentReady() && (foregroundColors != null)) {
			Color[] colorArray = new Color[foregroundColors.length];
			// If one color fails to convert, later entries stay null, and the partial array is
			// still passed on.
			try {
				for (int index = 0; index < foregroundColors.length; index++) {
					colorArray[index] = ViewerUtil.stringToColor(foregroundColors[index]);
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
			
			document.setOverrideForeColorArray(colorArray);
		}} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}

	// jiJavaScriptAPI
	@Override
	public final void showImageBackColorDialog() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: showImageBackColorDialog()"); }
		if (isDocumentReady()) {
			document.showImageBackColorDialog();
		}
	}

	// jiJavaScriptAPI
	@Override
	public final void showImageForeColorDialog() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: showImageForeColorDialog()"); }
		if (isDocumentReady()) {
			document.showImageForeColorDialog();
		}
	}

	// jiJavaScriptAPI
	@Override
	public void setStickyAnnotations(boolean value) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: setStickyAnnotations(" + value + ")"); }
		if (isDocumentReady()) {
			document.setBooleanSetting(ViewerSettings.annotationsSticky, value);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void openFile(String url, int index)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, active + ">JS: openFileName(" + url + ", " + index + ")"); }
		if (isDocumentReady() && permissions.checkPermission("openFile", 2)) {
			// The previous page list is dropped even when the new url fails to resolve.
			if (currentDocument != null) currentDocument.clear();
			currentDocument = null;
			
			Object source = ViewerUtil.resolveUrl(getCodeBase(), url, logName);
			if (source != null) {
				// An open document is closed before the new file is opened, so a failed open
				// leaves no document shown. Exceptions from the open are printed, not thrown.
				if (document.hasOpenDocument()) document.closeDocument(false, true);
				try {
					if (source instanceof String) document.openFile((String)source, index);
					else document.openFile((URL)source, index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}



  /*
   * Applet entry point for the JavaScript API. Most calls do nothing until isDocumentReady() is true
   * and the named permission check passes, and each call is logged at trace level 31.
   */


  @Override
  @Deprecated
  public void openByteArray(byte[] data, int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName, active+">JS: openByteStream(<data>, "+page+")");
    if (isDocumentReady()){
      // All three permission levels must pass before the bytes are opened. Null data is only
      // logged.
      if (permissions.checkPermission("openByteStream",2) &&
          permissions.checkPermission("openByteStream",3) &&
        permissions.checkPermission("openByteStream",9)){
        if (data!=null) document.openBytes(data,page);
        else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: openByteStream(<data>, "+page+") failed - empty data");
      }
    }else{
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName, active+">JS: openByteStream(<data>, "+page+") failed - JS not ready");
    }
  }

  @Override
  public void openList(String listUrl,int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: openList("+listUrl+", "+page+")");
    if (isDocumentReady()&&permissions.checkPermission("openList",2)){
      Object o=ViewerUtil.resolveUrl(getCodeBase(), listUrl, logName);
      // resolveUrl yields a String name, a URL or null. Null opens nothing. The else belongs to
      // the instanceof test, so a non-String result is cast to URL.
      if (o!=null) if (o instanceof String) document.openListByName((String)o,page);
      else document.openListByUrl((URL)o,page);
    }
  }

  @Override
  public void reloadList()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName, active+">JS: reloadList()");
    if (isDocumentReady()&&permissions.checkPermission("reloadList",2))
      document.reloadList();
  }

  /**
   * Starts a new multi-document list of i slots. The open document is closed and the old list
   * cleared first, and the current name and document names are reset.
   */
  @Override
  public void initializeDocumentArray(int i) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: initializeDocumentArray("+i+")");
    if (isDocumentReady()&&permissions.checkPermission("initializeDocumentArray",2)){
      closeDocumentInternal(false);
      if (currentDocument!=null) currentDocument.clear();
      currentDocument=new PageList(i,0);
      currentDocName=null;
      document.setDocNames(null);
    }
  }

  @Override
  public void setDocumentArray(String doc, int page){
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setDocumentArray("+doc+", "+page+")");

    if (isDocumentReady()&&permissions.checkPermission("setDocumentArray",2)){
      if (currentDocument==null) {
        jiLogManager.logText(logName,"Attempt to use setDocumentArray("+doc+", "+page+") method without a multiple document setup");
        return;
      }
      // Here the index is 0-based and must lie within the count given to initializeDocumentArray.
      // openDocumentArray takes a 1-based number instead.
      if (page>=0 && page<currentDocument.getPageCount()){
        try{
          currentDocument.replacePage(page,doc);
        }catch (Exception e){
          jiLogManager.handleException(logName,e);
          jiLogManager.logText(logName,"Could not set document "+page+" because "+e.toString());
        }
      }else jiLogManager.logText(logName,"Could not set document "+page+" as it is outside the range of the document array.");
    }
  }

  /**
   * Opens the list built by initializeDocumentArray and setDocumentArray. Without that setup it
   * only logs, and an empty list is reported as an error.
   */
  @Override
  public void openDocumentArray(int pageNum)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: openDocumentArray(" + pageNum + ")");
    if (isDocumentReady()&&permissions.checkPermission("openDocumentArray",2)){
      if (currentDocument == null) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName,"Attempt to use openDocumentArray("+pageNum+") method without a multiple document setup");
        return;
      }
      try {
        if (currentDocument.getPageCount() > 0) {
          // Every entry must be defined before anything opens. A non-null message names the
          // undefined documents, and the call stops after logging it.
          String msg = currentDocument.listInvalidPages();
          if (msg != null) jiLogManager.logText(logName, active+">JS: Error - openDocumentArray(), document " + msg + " not defined.");
          else {
            // Clears the list's selection before the thumbnails and the document are opened.
            currentDocument.selectPage(-1);
            // With document thumbnails enabled, the source order is explicit docThumbs first, then
            // the list with parameters loaded once, then plain names from the list.
            if (featureSet.isSet(ViewerSettings.docThumbsEnabled)) {
              if (docThumbs != null) document.openDocuments(docThumbs, true);
              else if (featureSet.isSet(ViewerSettings.docnLoadOnce)) {
                // The list is locked while every entry's parameters are loaded, so the whole set
                // is read under one lock before openDocumentsFromList uses it.
                synchronized (currentDocument) {
                  int n = currentDocument.getPageCount();
                  for (int i = 0; i < n; i++) loadDocumentParams(currentDocument, i, true);
                }
                document.openDocumentsFromList(currentDocument,true);
              }else document.openDocuments(currentDocument.getNames(),false);
            }
            pageNum--;
            // pageNum arrives 1-based and is converted to a 0-based index, then clamped into the
            // list. For example, 0 becomes -1 and is clamped to 0, and 7 with 5 documents becomes
            // 6 and is clamped to 4. Out-of-range requests therefore open the first or last
            // document instead of failing.
            pageNum = Math.max(Math.min(pageNum, currentDocument.getPageCount() - 1), 0);
            openDoc(pageNum);
          }
        } else jiLogManager.logText(logName, active+">JS: Error - openDocumentArray(), documents not defined.");
      }
      catch (Exception e) { jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public void initializePageArray(int i)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: initializePageArray("+i+")");
    if (isDocumentReady()&&permissions.checkPermission("initializePageArray",2)){
      closeDocumentInternal(false);
      // Setting pageIndex to null makes openPageArray open pages without thumbnails.
      // initializePageAndThumbsArray allocates both arrays with the same length instead.
      pageData=new Object[i];
      pageIndex=null;
    }
  }

  @Override
  public void initializePageAndThumbsArray(int i)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: initializePageAndThumbsArray("+i+")");
    if (isDocumentReady()&&permissions.checkPermission("initializePageAndThumbsArray",2)){
      closeDocumentInternal(false);
      pageData=new Object[i];
      pageIndex=new Object[i];
    }
  }

  @Override
  public void initializeLabels(int i)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: initializeLabels(" + i + ")");
    // Only readiness is checked. All four label arrays are reallocated together with length i,
    // which discards earlier labels.
    if (isDocumentReady()){
      labelTexts=new String[i];
      labelSubTexts=new String[i];
      labelColors=new Color[i];
      labelSubColors=new Color[i];
    }
  }
  @Override
  public void initializeSeparatorArray(int i)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: initializeSeparatorArray("+i+")");
    // Replaces any earlier separator array. Only readiness is checked.
    if (isDocumentReady()) separatorUrls=new URL[i];
  }

  @Override
  public final void setImageSaveURL(String url, int page, boolean isThumb)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: setImageSaveURL(" + url + "," + page + "," + isThumb + ")");
    if (isDocumentReady()&&permissions.checkPermission("setImageSaveURL",3) && (document != null)){
      document.setImageSaveUrl(url, page, isThumb);
    }
  }

  @Override
  public void clearLabels()
  {
	 if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: clearLabels()");
    try{
      labelTexts = null;
      labelSubTexts = null;
      // Entries are nulled in place before the fields are dropped. useLabels hands these same
      // array references to the document.
      if (labelColors!=null) for(int i=0;i<labelColors.length;i++) labelColors[i]=null;
      if (labelSubColors!=null) for(int i=0;i<labelSubColors.length;i++) labelSubColors[i]=null;
      labelColors=null;
      labelSubColors=null;
    }catch (Exception e){
      jiLogManager.handleException(logName,e);
    }
    try
    {
      if (document != null) document.setLabels(null, null, null, null);
    }
    catch (Exception e)
    {
      jiLogManager.handleException(logName, e);
    }
  }

  @Override
  public void setLabel(String label, String color, String subLabel, String subColor, int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setLabel(" + label + ", " + color + ", " + subLabel + ", " + subColor + ", " + page + ")");
    try
    {
      // A null or blank label keeps the earlier entry, but a null color clears the stored color.
      // There is no bounds or null check here, so an uninitialized array or a bad page throws and
      // is only logged.
      if (label != null && !ViewerUtil.isBlank(label)) labelTexts[page] = label;
      if (subLabel != null && !ViewerUtil.isBlank(subLabel)) labelSubTexts[page] = subLabel;
      if (color != null)  labelColors[page] = ViewerUtil.stringToColor(color);
      else  labelColors[page] = null;
      if (subColor != null) labelSubColors[page] = ViewerUtil.stringToColor(subColor);
      else  labelSubColors[page] = null;
    }catch (Exception e){ jiLogManager.handleException(logName,e); }
  }
  @Override
  public void useLabels()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: useLabels()");
    try
    {
      int textsUsed = 0;
      int subTextsUsed = 0;
      if (labelTexts != null) {
        for (int i = 0; i < labelTexts.length; i++) {
          // A texts array counts as used only if at least one entry is non-blank. If all are
          // blank, null is passed to the document for both texts and colors.
          if (ViewerUtil.isBlank(labelTexts[i])) continue;
          textsUsed = 1;
          break;
        }
      }
      if (labelSubTexts != null) {
        for (int i = 0; i < labelSubTexts.length; i++) {
          if (ViewerUtil.isBlank(labelSubTexts[i])) continue;
          subTextsUsed = 1;
          break;
        }
      }
      String[] texts = null;
      String[] subTexts = null;
      Color[] colors = null;
      Color[] subColors = null;
      if (textsUsed != 0) {
        texts = labelTexts;
        colors = labelColors;
      }
      // Sub-labels are checked independently, so main labels can be shown without them and the
      // reverse.
      if (subTextsUsed != 0) {
        subTexts = labelSubTexts;
        subColors = labelSubColors;
      }
      document.setLabels(texts, colors, subTexts, subColors);
    }
    catch (Exception e) { jiLogManager.handleException(logName, e); }
  }

  @Override
  public void clearDocLabels()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: clearDocLabels()");
    try{
      docLabelTexts = null;
      // Entries are nulled in place, as in clearLabels, before the field is dropped.
      if (docLabelColors!=null) for(int i=0;i<docLabelColors.length;i++) docLabelColors[i]=null;
      docLabelColors=null;
    }catch (Exception e){
      jiLogManager.handleException(logName,e);
    }
    try{
      if (document != null) document.setDocLabels(null, null);
    }catch (Exception e){
      jiLogManager.handleException(logName,e);
    }
  }

  @Override
  public void initializeDocLabels(int i)
  {
    try {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: initializeDocLabels(" + i + ")");
      if (isDocumentReady()) {
        docLabelTexts = new String[i];
        docLabelColors = new Color[i];
      }
    } catch (Exception e) { jiLogManager.handleException(logName,e); }
  }

  @Override
  public void setDocLabel(String label, String color, int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: setDocLabel(" + label + ", " + color + ", " + page + ")");
    try{
      // Same rules as setLabel. A blank label keeps the earlier text, and a null color clears the
      // entry.
      if (label != null && !ViewerUtil.isBlank(label)) docLabelTexts[page] = label;
      if (color != null) docLabelColors[page] = ViewerUtil.stringToColor(color);
      else docLabelColors[page] = null;
    }catch (Exception e){
      jiLogManager.handleException(logName, e);
    }
  }

  @Override
  public void useDocLabels()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: useDocLabels()");
    try {
      int stop=0;
      if (docLabelTexts!=null) for(int i=0;i<docLabelTexts.length;i++) if (!ViewerUtil.isBlank(docLabelTexts[i])) {stop=1;break;}
      String[] texts = null;
      Color[] colors = null;
      if (stop!=0) {
        texts = docLabelTexts;
        colors = docLabelColors;
      }
      document.setDocLabels(texts, colors);
    } catch (Exception e) {
      jiLogManager.handleException(logName,e);
    }
  }

  @Override
  public void setPageArray(String gifUrl, int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setPageArray("+gifUrl+", "+page+")");
    if (isDocumentReady()&&permissions.checkPermission("setPageArray",2)){
      if (pageData==null) jiLogManager.logText(logName,"Could not set page "+page+" as the page array has not been initialized.");
      else if (page>=0 && page<pageData.length) try {
        Object o=ViewerUtil.resolveUrl(getCodeBase(), gifUrl, logName);
        if (o!=null){
          // A null resolve result leaves the slot unchanged. The stored entry may be a String name
          // or a URL.
          pageData[page]=o;
        }
      }
      catch (Exception e) { jiLogManager.logText(logName, "Could not set page " + page + " because " + e.toString()); }
      else jiLogManager.logText(logName, "Could not set page " + page + " as the page number is outside the size of the initialized array.");
    }
  }

  @Override
  public void setSeparatorArray(String gifUrl, int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setSeparatorArray("+gifUrl+", "+page+")");
    if (isDocumentReady()){
      if (separatorUrls==null) jiLogManager.logText(logName,"Could not set separator "+page+" as the separator array has not been initialized.");
      else if (page>=0 && page<separatorUrls.length) try {
        Object o=ViewerUtil.resolveUrl(getCodeBase(), gifUrl, logName);
        // Only URL results are stored, because separatorUrls holds URLs. A String name from
        // resolveUrl is ignored.
        if (o!=null && (o instanceof URL)){
          separatorUrls[page]=(URL) o;
        }
      }
      catch (Exception e) { jiLogManager.logText(logName, "Could not set separator " + page + " because " + e.toString()); }
      else jiLogManager.logText(logName, "Could not set separator " + page + " as the separator index is outside the size of the initialized array.");
    }
  }

  @Override
  public void setThumbsArray(String gifUrl, int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setThumbsArray("+gifUrl+", "+page+")");
    if (isDocumentReady()&&permissions.checkPermission("setThumbsArray",2)) {
      if (pageIndex == null) jiLogManager.logText(logName, "Could not set thumb " + page + " as the thumbs array has not been initialized.");
      else if (page >= 0 && page < pageIndex.length) {
        try {
          Object o = ViewerUtil.resolveUrl(getCodeBase(), gifUrl, logName);
          if (o!=null){
            // As in setPageArray, the entry may be a String or a URL, and a null result leaves the
            // slot unchanged.
            pageIndex[page] = o;
          }
        } catch (Exception e) {
          jiLogManager.logText(logName, "Could not set thumb " + page + " because " + e.toString());
        }
      } else {
        jiLogManager.logText(logName,
          "Could not set thumb " + page + " as the thumb index is outside the size of the initialized array.");
      }
    }
  }

  @Override
  public void openPageArray(int page)
  {
    try{
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: openPageArray("+page+")");
      if (isDocumentReady()&&permissions.checkPermission("openPageArray",2)){
        // Dropping the multi-document list means a later openDocumentArray logs "without a
        // multiple document setup" until initializeDocumentArray runs again.
        currentDocName=null;
        if (currentDocument!=null) currentDocument.clear();
        currentDocument=null;
        // Page display is switched off before a new page set is opened.
        if (document.isDisplayingPages()){
          document.setPageDisplay(false,true);
        }
        // Thumbnails are used only when both arrays exist. With pageData alone, plain pages open.
        // With neither, nothing opens.
        if ((pageData!=null)&&(pageIndex!=null)) document.openPagesWithThumbs(pageData, pageIndex, page);
        else if (pageData!=null) document.openPages(pageData, page);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public void openSeparatorArray()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: openSeparatorArray()");
    // Does nothing until initializeSeparatorArray has run.
    if (isDocumentReady()&&separatorUrls!=null){
      document.openSeparators(separatorUrls);
    }
  }

  @Override
  public final void makeThumbnailVisible(int i)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: makeThumbnailVisible("+i+")");
    if (isDocumentReady()){
      try {
        document.showThumbnail(i);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public void selectPage(int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: selectPage("+page+")");
    if (isDocumentReady()){
      try {
        document.selectPageInternal(page);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public final int getPrefetchPages(){
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: getPrefetchPages()");
    if (isDocumentReady()){
      try {
        // Returns 0 when the viewer is not ready or the lookup throws.
        return document.getPrefetchCount(ViewerSettings.prefetchPages);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
    return 0;
  }

  @Override
  public void setPrefetchPages(int pages){
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setPrefetchPages("+pages+")");
    if (isDocumentReady()){
      try {
        document.setPrefetchCount(ViewerSettings.prefetchPages,pages);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public final int getPrefetchThumbs(){
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: getPrefetchThumbs()");
    if (isDocumentReady()){
      try {
        // Returns 0 when the viewer is not ready or the lookup throws.
        return document.getPrefetchCount(ViewerSettings.prefetchThumbs);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
    return 0;
  }

  @Override
  public void setPrefetchThumbs(int pages){
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setPrefetchThumbs("+pages+")");
    if (isDocumentReady()){
      try {
        document.setPrefetchCount(ViewerSettings.prefetchThumbs,pages);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public void setPage(int page)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: setPage("+page+")");
    if (isDocumentReady()){
      try
      {
	      // Stats are reset just before the page change, so the timings cover this navigation
	      // only.
	      ViewerUtil.stats.startMillis= System.currentTimeMillis();
	      ViewerUtil.stats.idleMillis=0;
	      ViewerUtil.stats.lastMillis=System.currentTimeMillis();
	      ViewerUtil.stats.counter=0;
        document.setPageNumber(page);
      }catch (Exception e){ jiLogManager.handleException(logName,e); }
    }
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: setPage(" + page + ") finished");
  }

  @Override
  public void nextPage()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: nextPage()");
    if (isDocumentReady()){
      try
      {
        ViewerUtil.stats.startMillis= System.currentTimeMillis();
        ViewerUtil.stats.idleMillis=0;
        ViewerUtil.stats.lastMillis=System.currentTimeMillis();
        ViewerUtil.stats.counter=0;
        // There is no range check here. setPageNumber receives current+1 even on the last page.
        document.setPageNumber(document.getCurrentPage()+1);
      }catch (Exception e){ jiLogManager.handleException(logName,e); }
    }
  }

  @Override
  public void previousPage()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: previousPage()");
    if (isDocumentReady()){
      try
      {
	      ViewerUtil.stats.startMillis= System.currentTimeMillis();
	      ViewerUtil.stats.idleMillis=0;
	      ViewerUtil.stats.lastMillis=System.currentTimeMillis();
	      ViewerUtil.stats.counter=0;
        // There is no range check here. setPageNumber receives current-1 even on the first page.
        document.setPageNumber(document.getCurrentPage() - 1);
      }catch (Exception e){ jiLogManager.handleException(logName,e); }
    }
  }

  @Override
  public int getPage()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: getPage()");
    int i=0;
    if (isDocumentReady()){
      int n=0;
      n=document.getPageNum();
      int anInt = document.getCurrentPage();
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: p="+n+", a="+anInt);
      // The result is never below 1, even when the document reports 0 or less. The page count n is
      // only logged.
      i = Math.max(anInt, 1);
    }else if (document!=null && document.getInitValue()!=null) i=1;//behave as if the document is at page 1 when an init value is set
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active+">JS: getPage() result "+i);
    return i;
  }


  /*
   * Implements the JavaScript API on top of the applet container. Nearly every call first checks
   * isDocumentReady(), so a call made before a document is ready does nothing and a getter returns a
   * fixed default. Every call is traced at level 31, prefixed with the active flag.
   */

	private String[] stringValues;
	private String textValue;
	private String otherTextValue;
	private IoResource ioResource;
	private boolean statusFlag;

	@Override
	public final String getPageObject() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getPageObject()");
		// Before the document is ready this returns the text "unknown". When the document has no
		// page object, it returns null.
		if(isDocumentReady()) {
			Object o = document.getPageObject();
			return o == null? null : o.toString();
		}
		else
			return "unknown";
	}
	
	@Override
	public final String[] getPageObjects() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getPageObjects()");
		// This checks the active flag and the load flag rather than isDocumentReady(). Null is
		// returned unless all three conditions pass. The permission check runs only after the
		// first two pass.
		if (!this.active || ViewerUtil.isLoadFlagOne(logName) || !permissions.checkPermission("getPageObjects", 9))
			return null;
		return this.document.getPageObjects();
	}

	/**
	 * Sets the link for the current document
	 */
	@Override
	public void setHyperlink(String link, boolean newFrame) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setHyperlink(" + link + ", "+ newFrame +")");
		if (isDocumentReady()) {
			// The link is resolved against the applet code base. If it cannot be resolved, the
			// current hyperlink is left as it is.
			Object url = ViewerUtil.resolveUrl(
							getCodeBase(), 
							link, 
							this.logName);
			if (url instanceof URL)
				document.setHyperlink((URL) url, getAppletContext(), newFrame);
		}
	}

	/**
	 * Gets the selected pages if any are so
	 * if no pages or the document doesn't exist 
	 * then it returns an empty string
	 * @return the comma delimited selected pages
	 */
	@Override
	public String getSelection() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getSelection()");
		// Pages are numbered from 1 and joined by commas, so {true, false, true} gives "1,3". The
		// result is an empty string if no page is selected or the document is not ready. If an
		// exception occurs, it is logged and whatever was built so far is returned.
		String result = "";
		try {
			if (isDocumentReady()) {
				boolean[] sel = document.getSelectedPages();
				if (sel != null) {
					for (int i = 0; i < sel.length; i++) {
						if (sel[i]) {
							if (result.length() > 0)
								result += ",";
							result += (i+1);
						}
					}
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(this.logName, ex);
		}
		return result;
	}
	
	@Override
	public void clearHyperlink() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: clearHyperlink()");
		if (isDocumentReady()) {
			// A null URL clears the hyperlink.
			document.setHyperlink(null, getAppletContext(), false);
		}
	}
	
	@Override
	public void invert() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: invert()");
		if (isDocumentReady())
			document.setInverted(!document.isInverted());
	}
	
	@Override
	public void setInverted(boolean status) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setInverted()");
		if (isDocumentReady())
			document.setInverted(status);
	}
	
	@Override
	public boolean isInverted() {
		// Before the document is ready, the image is reported as not inverted.
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isInverted()");
		if (isDocumentReady()) {
			return document.isInverted();
		}
		return false;
	}
	
	@Override
	public void toggleAdjustTool() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: toggleAdjustTool()");
		if (isDocumentReady())
			document.toggleAdjustTool(new Point(0,0));
	}
	
	@Override
	public boolean isAdjustToolVisible() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isAdjustTool()");
		if (isDocumentReady())
			return document.isAdjustToolVisible();
		return false;
	}
	
	@Override
	public void setAdjustToolVisible(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setAdjustToolVisible(" + flag + ")");
		if (isDocumentReady())
			document.setAdjustToolVisible(flag, new Point(0,0));
	}
	
	@Override
	public void setEnhance(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setEnhance(" + flag + ")");
		if (isDocumentReady())
			document.setEnhance(flag);
	}
	
	@Override
	public boolean isEnhance() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isEnhance()");
		if (isDocumentReady())
			return document.isEnhance();
		return false;
	}
	
	@Override
	public void setEnhanceMode(int mode) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setEnhance(" + mode + ")");
		if (isDocumentReady()) {
			boolean testapi = PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName);
			// In test-API mode only, -1 turns enhance on at mode 0. Otherwise every mode is
			// clamped to 0..3, and 0 turns enhance off. For example, 7 becomes 3, and -1 without
			// the test API becomes 0, which turns enhance off.
			boolean us = testapi && (mode == -1);
			if(mode < 0) mode = 0;
			if(mode > 3) mode = 3;
			if(us || mode != 0) document.setEnhanceMode(true, mode);
			else document.setEnhanceMode(false , 0);
		}
		// In test-API mode the call waits for pending document work before returning, so a
		// script's next read sees the result.
		if (PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName)) {
			document.waitForPendingWork();
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
				jiLogManager.logText(logName, this.active + ">JS: setEnhance(" + mode + ") finished");
		}
	}
	
	@Override
	public int getEnhanceMode() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getEnhanceMode()");
		int mode = 1;
		if (isDocumentReady()) {
			// Only the state 0 is remapped. In test-API mode an enhance that is on with state 0 is
			// reported as -1, which matches what setEnhanceMode(-1) sets up. When the document is
			// not ready, this method reports 1.
			mode = 0;
			if(document.isEnhance()) {
				mode = document.getEnhanceState();
				boolean testapi = PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName);
				if(testapi && mode == 0) mode = -1;
			}
		}
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getEnhanceMode() returning " + mode);
		return mode;
	}
	
	@Override
	public void setFlip(int flip) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setFlip(" + flip + ")");
		if (isDocumentReady()) {
			document.setFlip(flip);
		}
	}
	
	@Override
	public int getFlip() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getFlip()");
		if (isDocumentReady())
			return document.getFlip();
		// Before the document is ready, this reports no flip.
		return 0;
	}
	
	@Override
	public void setDocumentId(String id) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setDocumentId(" + id + ")");
		if (isDocumentReady())
			document.setDocumentId(id);
	}
	
	@Override
	public String getDocumentId() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getDocumentId()");
		if (isDocumentReady()) {
			return document.getDocumentId();
		} else {
			// Before the document is ready, this reports an empty id instead of null.
			return "";
		}
	}
	
	@Override
	public void setAllowTextRubberband(boolean allow) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setAllowTextRubberband(" + allow + ")");
		if (isDocumentReady())
			this.document.setBooleanProperty(ViewerSettings.allowTextRubberband, allow);
	}
	
	@Override
	public void setShowExternalEmailImages(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setShowExternalEmailImages(" + flag + ")");
		if (isDocumentReady())
			document.setShowExternalEmailImages(flag);
	}
	
	@Override
	public void setRotationAll(int rotation) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setRotationAll(" + rotation + ")");
		if (isDocumentReady()) {
			document.setRotationAll(rotation);
		}
	}
	
	@Override
	public void setRotation(int rotation) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setRotation(" + rotation + ")");
		if (isDocumentReady()) {
			document.setRotation(rotation);
		}
	}

	@Override
	public final void setShowAnnotations(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setShowAnnotations(" + flag + ")");
		if(isDocumentReady())
			document.setShowAnnotations(flag);
		return;
	}

	@Override
	public final boolean isShowAnnotations() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isShowAnnotations()");
		if(isDocumentReady())
			return document.isShowAnnotations();
		// Before the document is ready, annotations are reported as shown.
		return true;
	}
	
	@Override
	public void initializeRotationArray(int size) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: initializeRotationArray(" + size + ")");
		if(isDocumentReady()){
			// This replaces any previously staged rotations with a zeroed array. A negative size
			// throws, the exception is logged, and the old array is kept.
			try {
				rotations = new int[size];
			}		
			catch (Exception ex) {
				jiLogManager.handleException(this.logName, ex);				
			}
		}
	}
	
	@Override
	public boolean setRotationArray(int rotation, int repetition) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setRotation(" + rotation + "," + repetition + ")");
		boolean result = false;
		if (isDocumentReady()) {
			try {
				// Repetition is the index into the array staged by initializeRotationArray. The
				// call returns false when no array is staged or the index is past the end. A
				// negative index throws, the exception is logged, and false is returned.
				if(rotations != null && rotations.length > repetition){
					rotations[repetition] = rotation;
					result = true;
				}
			} catch (Exception e) {
				jiLogManager.logText(logName, "Could not set rotation for " + repetition + " because " + e.toString());
			}
		}
		return result;
	}
	
	@Override
	public void applyRotationArray(){
		try {
			// This needs only a non-null document, not isDocumentReady(). A missing or empty
			// staged array does nothing.
			if(rotations != null && rotations.length > 0 && document != null)
				document.setRotations(rotations);
		} catch (Exception ex) {
			jiLogManager.handleException(this.logName, ex);
		}
	}
	
	@Override
	public int getRotation() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getRotation()");
		if (isDocumentReady())
			return document.getRotation();
		return 0;
	}
	
	@Override
	public final int getRotationTransformation(int coordinate) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getRotationTransformation()");
		if (isDocumentReady())
			return document.getRotationTransformation(coordinate);
		return 0;
	}
	
	/**
	 * Rotates the document clockwise
	 */
	@Override
	public final void rotateClockwise() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: rotateClockwise()");
		if (isDocumentReady())
			document.setRotation(document.getRotation() + 90);
	}
	
	/**
	 * Rotates the document anti-clockwise
	 */
	@Override
	public final void rotateAnticlockwise() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: rotateAnticlockwise()");
		if (isDocumentReady())
			document.setRotation(document.getRotation() - 90);
	}
	
	/**
	 * Rotates the document counterclockwise
	 */
	@Override
	public final void rotateCounterclockwise() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: rotateCounterclockwise()");
		// This delegates to rotateAnticlockwise(), so both names behave alike, and the call is
		// traced twice.
		this.rotateAnticlockwise();
	}

	/**
	 * Rotates the document by 180 degress
	 */
	@Override
	public final void rotate180() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: rotate180()");
		if (isDocumentReady())
			document.rotate180();
	}

	/**
	 * Sets the scale of the document
	 */
	@Override
	public void setScale(int scale) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setScale(" + scale + ")");
		if (isDocumentReady()) {
			// Script scale values run in the opposite order to the document's zoom modes: 0 maps
			// to 2, 1 to 1, and 2 to 0. Any other value is traced and ignored. getScale() applies
			// the reverse mapping.
			switch (scale) {
				case 0 :
					document.setZoomMode(2);
					break;
				case 1 :
					document.setZoomMode(1);
					break;
				case 2 :
					document.setZoomMode(0);
					break;
				default :
					if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
						jiLogManager.logText(logName, this.active + ">JS: Scale value specified (" + scale + ") not accepted; accepted values are 0, 1, 2");
					return;
			}
			if (PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName)) {
				document.waitForPendingWork();
				if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
					jiLogManager.logText(logName, this.active + ">JS: setScale(" + scale + ") finished");
			}
		}
	}

	/**
	 * Gets the scale of the document
	 */
	@Override
	public int getScale() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getScale()");
		if (isDocumentReady()) {
			// Any zoom mode other than 0 or 1 is reported as script scale 0.
			int zoom = document.getZoomMode();
			if (zoom == 1)
				return 1;
			else if (zoom == 0)
				return 2;
			else
				return 0;
		}
		return 0;
	}

	@Override
	public void setView(int view) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setView(" + view + ")");
		if (isDocumentReady()) {
			// Script view numbers and document view modes differ: 0 to 0, 1 to 6, 2 to 5, 3 to 1,
			// 4 to 3, 5 to 2, and 6 to 4. A value outside 0..6 is ignored. getView() must keep the
			// inverse of this table.
			switch (view) {
				case 0 :
					document.setViewMode(0);
					break;
				case 1 :
					document.setViewMode(6);
					break;
				case 2 :
					document.setViewMode(5);
					break;
				case 3 :
					document.setViewMode(1);
					break;
				case 4 :
					document.setViewMode(3);
					break;
				case 5 :
					document.setViewMode(2);
					break;
				case 6 :
					document.setViewMode(4);
					break;
			}
		}
	}

	@Override
	public void findMultiple(String[] asTerms, boolean abCaseSensitive, boolean abWholeWord) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: findMultiple(" + asTerms + ", " + abCaseSensitive + ", " + abWholeWord + ")");
		if (isDocumentReady()) {
			StringBuffer sbTerms = new StringBuffer();
			// Each term is kept as a single phrase. A term containing a space is wrapped in quotes
			// unless it already starts and ends with one. A null array or null entries are
			// skipped. Every term is followed by a space, so {"a b", "c"} becomes "\"a b\" c ".
			if (asTerms != null) {
				for (int i = 0; i < asTerms.length; i++) {
					if (asTerms[i] != null) {
						if (asTerms[i].indexOf(" ") > -1) {
							if (asTerms[i].indexOf("\"") > -1) {
								if (asTerms[i].charAt(0) == '"' && asTerms[i].charAt(asTerms[i].length() - 1) == '"') {
									sbTerms.append(asTerms[i]);
								} else {
									sbTerms.append('"');
									sbTerms.append(asTerms[i].replaceAll("\"", "\\\""));
									sbTerms.append('"');
								}
							} else {
								sbTerms.append('"');
								sbTerms.append(asTerms[i]);
								sbTerms.append('"');
							}
						} else {
							sbTerms.append(asTerms[i]);
						}
						sbTerms.append(' ');
					}
				}
			}
			// The last argument is true here and false in find(), which separates a multi-term
			// search from a single-term one.
			this.document.find(sbTerms.toString(), abCaseSensitive, abWholeWord, true);
		}
	}

	@Override
	public void find(String term, boolean caseSensitive, boolean wholeWord) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: find(" + term + ", " + caseSensitive + ", " + wholeWord + ")");
		if (isDocumentReady()) {
			this.document.find(term, caseSensitive, wholeWord, false);
		}
	}

	@Override
	public void clearFindResults() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: clearFindResults()");
		if (isDocumentReady()) {
			this.document.cancelFind();
			this.document.showFindResults(false, this.document.getParentId());
		}
	}

	@Override
	public void cancelFind() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: cancelFind()");
		if (isDocumentReady()) {
			this.document.cancelFind();
		}
	}

	@Override
	public void nextFindResult() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: nextFindResult()");
		if (isDocumentReady()) {
			// Each direction makes the two moves in this order, first with true and then with
			// false.
			this.document.moveToFindResult(false, true);
			this.document.moveToFindResult(false, false);
		}
	}

	@Override
	public void prevFindResult() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: prevFindResult()");
		if (isDocumentReady()) {
			this.document.moveToFindResult(true, true);
			this.document.moveToFindResult(true, false);
		}
	}

	@Override
	public int getView() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getView()");
		if (isDocumentReady()) {
			// This is the inverse of setView(). An unmapped mode is reported as 0.
			switch (document.getViewMode()) {
				case 6 :
					return 1;
				case 5 :
					return 2;
				case 1 :
					return 3;
				case 3 :
					return 4;
				case 2 :
					return 5;
				case 4 :
					return 6;
				default :
					return 0;
			}
		} else
			return 0;
	}

	/**
	 * Set Scrollbars
	 */
	@Override
	public void setScrollbars(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setScrollbars(" + flag +")");
		if (isDocumentReady())
			document.setScrollbars(flag);
	}

	/**
	 * Is Scrollbars on 
	 */
	@Override
	public boolean isScrollbars() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isScrollbars()");
		if (isDocumentReady())
			return document.isScrollbars();
		else
			return false;
	}	

	/**
	 * Set Dragging Enabled
	 */
	@Override
	public void setDraggingEnabled(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setDraggingEnabled(" + flag +")");
		if (isDocumentReady())
			document.setDraggingEnabled(flag);
	}

	/**
	 * Is Dragging Enabled 
	 */
	@Override
	public boolean isDraggingEnabled() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isDraggingEnabled()");
		if (isDocumentReady())
			return document.isDraggingEnabled();
		else
			return false;
	}	

	/**
	 * Set Area Zoom Enabled
	 */
	@Override
	public void setAreaZoomEnabled(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setAreaZoomEnabled(" + flag +")");
		if (isDocumentReady())
			document.setAreaZoomEnabled(flag);
	}

	/**
	 * Is Area Zoom Enabled
	 */
	@Override
	public boolean isAreaZoomEnabled() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isAreaZoomEnabled()");
		if (isDocumentReady())
			return document.isAreaZoomEnabled();
		else
			return false;
	}	

	/**
	 * Set Area Zoom
	 */
	@Override
	public void setAreaZoom(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setAreaZoom(" + flag +")");
		if (isDocumentReady())
			document.setAreaZoom(flag);
	}

	/**
	 * Toggle Area Zoom
	 */
	@Override
	public final void toggleAreaZoom()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: toggleAreaZoom()");
		if (isDocumentReady())
			document.toggleAreaZoom();
	}
	
	/**
	 * Is Area Zoom
	 */
	@Override
	public boolean isAreaZoom() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isAreaZoom()");
		if (isDocumentReady())
			return document.isAreaZoom();
		else
			return false;
	}	

	@Override
	public String getStates() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: getStates()");
		if (isDocumentReady())
			return document.getStates();
		else
			return "";
	}
        
	@Override
	public void setStates(String states) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setStates(" + states + ")");
                if(isDocumentReady()){
                    // In test-API mode the call waits for pending work to finish before returning.
                    document.setStates(states);
                
                    if (PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName)) {
                            document.waitForPendingWork();
                            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                                    jiLogManager.logText(logName, this.active + ">JS: setStates(" + states + ") finished");
                            }
                    }
                }
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, this.active + ">JS: setStates(" + states + ") finished");
		}
	}


	/**
	 * Set statusbar Enabled
	 */
	@Override
	public void setStatusBar(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setStatusBar(" + flag +")");
		if (isDocumentReady())
			document.setStatusBar(flag);
	}

	/**
	 * Is statusbar Enabled 
	 */
	@Override
	public boolean isStatusBar() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: isStatusBar()");
		if (isDocumentReady())
			return document.isStatusBar();
		else
			return false;
	}
	/**
	 * Set printer name
	 */
	@Override
	public void setPrinter(String name) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setPrinter(" + name +")");
		if (isDocumentReady())
			this.document.setStringProperty(ViewerSettings.printer, name);
	}
	/**
	 * Set print dialog, boolean for showing/hiding
	 */
	@Override
	public void setPrintDialog(boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, this.active + ">JS: setPrintDialog(" + flag +")");
		if (isDocumentReady())
			this.document.setBooleanProperty(ViewerSettings.printDialog, flag);
	}


  /*
   * Bridge between page script and the viewer. Each call is logged at trace level 31 with a ">JS:"
   * prefix after the active flag, as in "true>JS: isMagnifier()". Until the document is ready,
   * setters do nothing and getters return fixed defaults.
   */

   private String[] textList;
   private String mainText;
   private String extraText;
   private String pendingText;

   @Override
   public boolean isPrintDialog()
   {
      // Trace is checked first so the log string is only built when level 31 is on.
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      {
         jiLogManager.logText(logName, active + ">JS: isPrintDialog()");
      }

      boolean value;

      // Before the document is ready this reports true, unlike most boolean getters here, which
      // report false.
      if (isDocumentReady())
      {
         value = document.isPrintDialog();
      }
      else
      {
         value = true;
      }

//Do not call eventHandler
      return value;
   }

   @Override
   public void toggleMagnifier()
   {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      {
         jiLogManager.logText(logName, active + ">JS: toggleMagnifier()");
      }

      if (isDocumentReady())
      {
         document.showMagnifier(!document.isMagnifier());
      }

//Do not call eventHandler
   }

   @Override
   public void setMagnifier(boolean newMagnifier)
   {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      {
         jiLogManager.logText(logName,
                              active + ">JS: setMagnifier(" + newMagnifier +
                              ")");
      }

      // Nothing is stored while the document is not ready, so a value set from script before then
      // is lost.
      if (isDocumentReady())
      {
         // The setting is written before the magnifier is changed, so that the change sees the new
         // setting. Script callers mark it true and internal callers mark it false.
         document.setSetting(ViewerSettings.
                                           externalMagnifier, true);
         document.setMagnifier(newMagnifier, true);
      }

//Do not call eventHandler
   }

   @Override
   public boolean isMagnifier()
   {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      {
         jiLogManager.logText(logName, active + ">JS: isMagnifier()");
      }

      boolean value;

      // Reports false while the document is not ready, whatever the magnifier state will become.
      if (isDocumentReady())
      {
         value = document.isMagnifier();
      }
      else
      {
         value = false;
      }

//Do not call eventHandler
      return value;
   }

    @Override
    public void setMagnifierInternal(boolean newMagnifier)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setMagnifierInternal(" +
                                 newMagnifier + ")");
        }

        if (isDocumentReady())
        {

            // Clears the flag that setMagnifier sets, then applies the change with false. The two
            // steps must stay in this order, as in setMagnifier.
            document.setSetting(ViewerSettings.
                                              externalMagnifier,
                                              false);

            document.setMagnifier(newMagnifier, false);
        }

        //Do not call eventHandler
    }

    @Override
    public void setMagFactor(int mag)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setMagFactor(" + mag + ")");
        }

        // Values pass on unchecked, so range checks are up to the document.
        if (isDocumentReady())
        {
           document.setMagFactor(mag);
        }

//Do not call eventHandler
    }

    @Override
    public int getMagFactor()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: getMagFactor()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getMagFactor();
        }
        else
        {
            // Zero means the document is not ready yet, not a real factor.
            value = 0;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setMagBounds(int minX, int minY, int width, int height)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setMagBounds(" + minX + ", " +
                                 minY + ", " + width + ", " + height + ")");
        }

        if (isDocumentReady())
        {
           // Rectangle keeps width and height exactly as given, including zero or negative values.
           document.setMagBounds(new Rectangle(minX, minY, width,
                                               height));
        }

//Do not call eventHandler
    }

    @Override
    public void setPDFPixelDepth(int value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPDFPixelDepth(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setPdfPixelDepth(value);
        }

//Do not call eventHandler
    }

    @Override
    public int getPDFPixelDepth()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: getPDFPixelDepth()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getPdfPixelDepth();
        }
        else
        {
            // Before the document is ready this reports the shared default depth, not a document
            // value.
            value = ViewerUtil.defaultDepth;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setPDFResolution(int value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPDFResolution(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setPdfResolution(value);
        }

//Do not call eventHandler
    }

    @Override
    public int getPDFResolution()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: getPDFResolution()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getPdfResolution();
        }
        else
        {
            // Before the document is ready this reports ViewerUtil.maxLines.
            value = ViewerUtil.maxLines;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setAutoLimitPDFResolution(boolean value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setAutoLimitPDFResolution(" +
                                 value + ")");
        }

        if (isDocumentReady())
        {
           document.setAutoLimitPdfResolution(value);
        }

//Do not call eventHandler
    }

    @Override
    final public boolean isAutoLimitPDFResolution()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: isAutoLimitPDFResolution()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isAutoLimitPdfResolution();
        }
        else
        {
            // Before the document is ready this reports the shared default from ViewerUtil.
            value = ViewerUtil.autoLimitPdfResolution;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    final public void setAutoLimitPDFMemoryValue(int value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setAutoLimitPDFMemoryValue(" +
                                 value + ")");
        }

        if (isDocumentReady())
        {
           document.setAutoLimitPdfMemoryValue(value);
        }

//Do not call eventHandler
    }

    @Override
    final public int getAutoLimitPDFMemoryValue()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: getAutoLimitPDFMemoryValue()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getAutoLimitPdfMemoryValue();
        }
        else
        {
            // Before the document is ready this reports ViewerUtil.maxImageBytes.
            value = ViewerUtil.maxImageBytes;
        }

//Do not call eventHandler
        return value;
    }

    //File I/O
    @Override
    public void setFileButtons(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setFileButtons(" + buttons + ")");
        }

        // The document is checked first, so the permissions are only consulted once it is ready.
        // Both permission checks must pass, for codes 4 and 9. The same pair guards
        // setPrintButtons, setAllButtons, setFileKeys, setPrintKeys, setAllKeys, setFileMenus and
        // setPrintMenus.
        if (isDocumentReady() && permissions.checkPermission("setFileButtons",
                4) && permissions.checkPermission("setFileButtons", 9))
        {
           document.setFileButtons(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isFileButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isFileButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isFileButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Print
    @Override
    public void setPrintButtons(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setPrintButtons(" + buttons + ")");
        }

        if (isDocumentReady() && permissions.checkPermission("setPrintButtons",
                4) && permissions.checkPermission("setPrintButtons", 9))
        {
           document.setPrintButtons(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isPrintButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Image I/O
    @Override
    public void setImageButtons(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setImageButtons(" + buttons + ")");
        }

        // Only code 9 is checked here, not the 4 and 9 pair used by the file and print setters.
        if (isDocumentReady() && permissions.checkPermission("setImageButtons",
                9))
        {
           document.setImageButtons(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isImageButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isImageButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isImageButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Top buttons
    @Override
    public void setTopButtons(boolean visible)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setTopButtons(" + visible + ")");
        }

        // No permission check, unlike setFileButtons.
        if (isDocumentReady())
        {
           document.setTopButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isTopButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isTopButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isTopButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //View and top buttons
    @Override
    public void setViewAndTopButtons(boolean visible)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setViewAndTopButtons(" + visible + ")");
        }

        if (isDocumentReady())
        {
           document.setViewAndTopButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isViewAndTopButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isViewAndTopButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isViewAndTopButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setEventHandler(String value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setEventHandler(" + value + ")");
        }

        // There is no document check, so the handler can be set before the document is ready. It
        // needs both codes 7 and 9. When refused, the previous handler stays.
        if (permissions.checkPermission("setEventHandler",
                7) && permissions.checkPermission("setEventHandler",
                                                                          9))
        {
            eventHandler = value;
        }

//Do not call eventHandler
    }

    @Override
    public void registerEventInterest(int event)
    {
        // -1 marks a script caller, so the trace goes to level 31 with the ">JS:" prefix.
        registerEventInterestInternal(event, -1,
                                      eventPropagation);
    }

    /**
     * Adds an event to the given interest list.
     * @param source -1 when called from script, 1 when called internally
     */
    private void registerEventInterestInternal(int event, int source,
                                               AnnotationGroup interestedParty)
    {
        // Every failure is handed to handleException, so script callers never get an exception
        // back.
        try
        {
            if (interestedParty != null)
            {
                // Keys are decimal strings, and the value repeats the key, e.g. event 12 is stored
                // as "12" -> "12". Registering it again leaves the single entry as it is.
                if (interestedParty.containsKey(event + ""))
                {

                }
                else
                {
                    interestedParty.put(event + "", event + "");
                }

                // Only -1 and 1 are logged. Any other source still registers the event, with no
                // trace.
                if (source == -1)
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             ">JS: registerEventInterest(" +
                                             event + ")");
                    }
                }
                else if (source == 1)
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             "> registerEventInterest(" + event +
                                             ")");
                    }
                }

            }
            else
            {
                // With no list nothing is stored. The event is only logged.
                if (source == -1)
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             ">JS: registerEventInterest(" +
                                             event +
                                             ") interested party list is null");
                    }
                }
                if (source == 1)
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             "> registerEventInterest(" + event +
                                             ") interested party list is null");
                    }
                }
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }
    }

    @Override
    public void registerEventsInterest(String eventString)
    {
        registerEventsInterestInternal(eventString, -1,
                                       eventPropagation);
    }

    /**
     * Adds each event of a comma separated list to the given interest list.
     * @param source -1 when called from script, 1 when called internally
     */
    private void registerEventsInterestInternal(String eventString,
                                                int source,
                                                AnnotationGroup interestedParty)
    {
        if (source == -1)
        {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
                jiLogManager.logText(logName,
                                     active + ">JS: registerEventsInterest(" +
                                     eventString + ")");
            }
        }
        else if (source == 1)
        {
            if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
            {
                jiLogManager.logText(logName,
                                     active + "> registerEventsInterest(" +
                                     eventString + ")");
            }
        }

        try
        {
            // StringTokenizer skips empty tokens, so "1,,5," registers 1 and 5. A null string
            // throws inside the try and is only logged.
            StringTokenizer tok = new StringTokenizer(eventString, ",");

            // Each token is registered in turn. An exception ends the loop, so events before the
            // failing token stay registered and those after it are skipped.
            while (tok.hasMoreTokens())
            {
                // The parsed value is passed on as is.
                registerEventInterestInternal(parseIntValue(tok.nextToken()), source,
                                              interestedParty);
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }
    }

    @Override
    public void unregisterEventInterest(int event)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: unregisterEventInterest(" +
                                 event + ")");
        }

        try
        {
            // A missing list or an unknown event leaves things unchanged. Unregistering twice is
            // harmless.
            if (eventPropagation != null)
            {
                // Uses the same decimal string key that registration stores.
                if (eventPropagation.get(event + "") != null)
                {
                    eventPropagation.remove(event + "");
                }
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }

//Do not call eventHandler
    }

    @Override
    public void clearEventInterest()
    {
        // Script callers clear the same list that registerEventInterest fills.
        clearEventInterestInternal(-1, eventPropagation);
    }

    /**
     * Clear the given event interest list
     * @param source -1 when called from script, 1 when called internally
     * @param interestedParty Event list to be cleared
     */
    private void clearEventInterestInternal(int source,
                                            AnnotationGroup interestedParty)
    {
        try
        {
            if (interestedParty != null)
            {
                // The size is read only to decide whether to log, so clearing an empty list writes
                // no trace.
                int s = interestedParty.size();

                if (s > 0)
                {
                    if (source == -1)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                        {
                            jiLogManager.logText(logName,
                                                 active +
                                                 ">JS: clearEventInterest(" +
                                                 interestedParty.
                                                 toString() + ")");
                        }
                    }
                    // A plain if rather than else if, but -1 and 1 cannot both match.
                    if (source == 1)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
                        {
                            jiLogManager.logText(logName,
                                                 active +
                                                 "> clearEventInterest(" +
                                                 interestedParty.
                                                 toString() + ")");
                        }
                    }
                }
                // Runs whether or not the list was empty.
                interestedParty.dispose();
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }
//Do not call eventHandler
    }

    @Override
    public void setServerEventHandler(String value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setServerEventHandler(" + value + ")");
        }

        // Stored without a document check or a permission check, unlike setEventHandler.
        serverEventHandler = value;
//Do not call eventHandler
    }

    @Override
    public void setNewWindowVisible(boolean value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setNewWindowVisible(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           // Only the visibility flag comes from script. The other arguments are fixed.
           document.setNewWindowVisible(value, null, -1, false);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isNewWindowVisible()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isNewWindowVisible()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isNewWindowVisible();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setNewWindowButtons(boolean value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setNewWindowButtons(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setNewWindowButtons(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isNewWindowButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isNewWindowButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isNewWindowButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setViewButtons(boolean value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setViewButtons(" + value + ")");
        }

        if (isDocumentReady())
        {
           // The same value goes to both the view buttons and their button group, so the two stay
           // in step.
           document.setViewButtons(value);
           document.setViewButtonGroup(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isViewButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isViewButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isViewButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Set all buttons
    @Override
    public void setAllButtons(boolean visible)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setAllButtons(" + visible + ")");
        }

        // Covers every button at once, so it needs the same 4 and 9 pair as the file and print
        // setters.
        if (isDocumentReady() && permissions.checkPermission("setAllButtons",
                4) && permissions.checkPermission("setAllButtons", 9))
        {
           document.setAllButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isAllButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isAllButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isAllButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setPageButtons(boolean visible)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setPageButtons(" + visible + ")");
        }

        if (isDocumentReady())
        {
           document.setPageButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPageButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isPageButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPageButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Keys
    //File I/O
    @Override
    public void setFileKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setFileKeys(" + buttons + ")");
        }

        // Needs both codes 4 and 9, as setFileButtons does.
        if (isDocumentReady() && permissions.checkPermission("setFileKeys", 4) &&
            permissions.checkPermission("setFileKeys", 9))
        {
           document.setFileKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isFileKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isFileKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isFileKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Print
    @Override
    public void setPrintKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setPrintKeys(" + buttons + ")");
        }

        if (isDocumentReady() && permissions.checkPermission("setPrintKeys", 4) &&
            permissions.checkPermission("setPrintKeys", 9))
        {
           document.setPrintKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isPrintKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Image I/O
    @Override
    public void setImageKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setImageKeys(" + buttons + ")");
        }

        // No permission check, unlike setFileKeys and setPrintKeys.
        if (isDocumentReady())
        {
           document.setImageKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isImageKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isImageKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isImageKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Page navigation
    @Override
    public void setPageKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setPageKeys(" + buttons + ")");
        }

        if (isDocumentReady())
        {
           document.setPageKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPageKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isPageKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPageKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setSelectKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setSelectKeys(" + buttons + ")");
        }

        if (isDocumentReady())
        {
           document.setSelectKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isSelectKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isSelectKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isSelectKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Other Keys
    //View
    @Override
    public void setViewKeys(boolean keys)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setViewKeys(" + keys + ")");
        }

        if (isDocumentReady())
        {
           document.setViewKeys(keys);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isViewKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isViewKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isViewKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //All keys
    @Override
    public void setAllKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: setAllKeys(" + buttons + ")");
        }

        // Needs both codes 4 and 9, because it reaches the file and print keys too.
        if (isDocumentReady() && permissions.checkPermission("setAllKeys", 4) &&
            permissions.checkPermission("setAllKeys", 9))
        {
           document.setAllKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isAllKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isAllKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isAllKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Menus
    // File
    @Override
    public void setFileMenus(boolean value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setFileMenus(" + value + ")");
        }

        // Needs both codes 4 and 9. The preference menus below need no check.
        if (isDocumentReady() && permissions.checkPermission("setFileMenus",
                4) && permissions.checkPermission("setFileMenus", 9))
        {
           document.setFileMenus(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isFileMenus()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isFileMenus()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isFileMenus();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Preference
    @Override
    public void setPreferenceMenus(boolean value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPreferenceMenus(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setPreferenceMenus(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPreferenceMenus()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isPreferenceMenus()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPreferenceMenus();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Preferences
    @Override
    public void setPrintMonoAllowed(boolean printMono)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPrintMonoAllowed(" +
                                 printMono + ")");
        }

        // No permission check. The value goes straight to the document.
        if (isDocumentReady())
        {
           document.setPrintMonoAllowed(printMono);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintMonoAllowed()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: isPrintMonoAllowed()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintMonoAllowed();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Print
    @Override
    public void setPrintMenus(boolean value)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPrintMenus(" + value + ")");
        }

        if (isDocumentReady() && permissions.checkPermission("setPrintMenus",
                4) && permissions.checkPermission("setPrintMenus", 9))
        {
           document.setPrintMenus(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintMenus()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        {
            jiLogManager.logText(logName, active + ">JS: isPrintMenus()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintMenus();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }


  /*
   * Bridge between JavaScript calls and the loaded document. Most calls do nothing, or return a
   * fixed fallback, until isDocumentReady() is true. Each entry point writes a trace line first,
   * prefixed with the active flag, so calls can be followed in the log even when they are ignored.
   */

	
	@Override
	public void setCacheMenus(boolean cacheMenus)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setCacheMenus(" + cacheMenus + ")");
        // Readiness is tested first, so no permission is consulted while the document is not
        // ready. Both permission checks must pass, and evaluation stops at the first one that
        // fails.
        if (isDocumentReady() && permissions.checkPermission("setCacheMenus", 4)
                && permissions.checkPermission("setCacheMenus", 9)
        )
        {
            document.setCacheMenus(cacheMenus);
        }
    }

	@Override
	public boolean isCacheMenus()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: isCacheMenus()");

        // All menu and option getters report false before the document is ready, so false can mean
        // either "off" or "not ready".
        if (isDocumentReady()) return document.isCacheMenus();
        else return false;
    }

    @Override
    public void setImageMenus(boolean imageMenus)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setImageMenus(" + imageMenus + ")");

        if (isDocumentReady()) document.setImageMenus(imageMenus);
    }

    @Override
    public boolean isImageMenus()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: isImageMenus()");

        if (isDocumentReady()) return document.isImageMenus();
        else return false;
    }

    @Override
    public void setViewMenus(boolean viewMenus)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setViewMenus(" + viewMenus + ")");

        if (isDocumentReady()) document.setViewMenus(viewMenus);
    }

    @Override
    public boolean isViewMenus()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: isViewMenus()");

        if (isDocumentReady()) return document.isViewMenus();
        else return false;
    }

    @Override
    public void setPageMenus(boolean pageMenus)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setPageMenus(" + pageMenus + ")");

        if (isDocumentReady()) document.setPageMenus(pageMenus);
    }

    @Override
    public boolean isPageMenus()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: isPageMenus()");

        if (isDocumentReady()) return document.isPageMenus();
        else return false;
    }

    @Override
    public void setSelectMenus(boolean selectMenus)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setSelectMenus(" + selectMenus + ")");

        if (isDocumentReady()) document.setSelectMenus(selectMenus);
    }

    @Override
    public boolean isSelectMenus()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: isSelectMenus()");

        if (isDocumentReady()) return document.isSelectMenus();
        else return false;
    }
    
    @Override
    public void setAllMenus(boolean allMenus)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setAllMenus(" + allMenus + ")");

        // This is gated like setCacheMenus: readiness first, then both permission checks. The
        // individual menu setters below need only readiness.
        if (isDocumentReady() 
                && permissions.checkPermission("setAllMenus", 4)
                && permissions.checkPermission("setAllMenus", 9)
        ) document.setAllMenus(allMenus);
    }

    @Override
    public boolean isAllMenus()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: isAllMenus()");

        if (isDocumentReady()) return document.isAllMenus();
        else return false;
    }

    public final String getVersion()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getVersion()");

        // An empty string is returned before the document is ready. Callers receive "" rather than
        // null.
        if (isDocumentReady()) return document.getVersion();
        else return "";
    }

    @Override
    public final String getCompany()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getCompany()");

        // Before the document is ready, this also returns "".
        if (isDocumentReady()) return document.getCompany(true);
        else return "";
    }

    @Override
    public final String getCacheFile()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getCacheFile()");

        if (isDocumentReady() && permissions.checkPermission("getCacheFile", 1))
        {
            DocumentSource docSource = document.getDataSource();
            // A path is only available when the document came from a file source. Any other source
            // type falls through to the empty string.
            if (docSource instanceof FileSource) return ((FileSource) docSource).getFullPath();
        }
        return "";
    }
    
    @Override
    public final String getCacheRoot()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getCacheRoot()");

		// This stays null unless the document is ready, the permission passes and a cache manager
		// exists for this log name. Unlike getCacheFile, which returns "", callers here can get
		// null.
		String result = null;

        if (isDocumentReady()
                && permissions.checkPermission("getCacheRoot", 1)
        )
        {
            final CacheManager cacheManager = CacheManager.getInstance(logName);
            if (cacheManager != null)
				result = cacheManager.getRootPath();
        }

        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getCacheRoot() result: "+result);
        
		return result;
    }

    @Override
    public void setAppletBorder(boolean border)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setAppletBorder(" + border + ")");

        if (isDocumentReady()) document.setAppletBorder(border);
    }

    @Override
    public boolean isAppletBorder()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: isAppletBorder()");

        if (isDocumentReady()) return document.isAppletBorder();
        else return false;
    }

    @Override
    public int getXScroll()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getXScroll()");

        return document.getXScroll();
    }

    @Override
    public int getYScroll()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getYScroll()");

        return document.getYScroll();
    }

    @Override
    public void setYScroll(int y)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setYScroll(" + y + ")");

        document.setYScroll(y);
    }

    @Override
    public void setXYScroll(int x, int y)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setXYScroll(" + x + ", " + y + ")");

        if (isDocumentReady())
        {
            // The current zoom is kept and only the scroll position changes. The header-tag
            // setting is read from the feature set on every call, so a change to it applies to the
            // next call.
            boolean allowTags = featureSet.isSet(ViewerSettings.allowHeaderTags);
            document.applyViewState(document.createViewState(document.getZoom(), x, y, allowTags), true);
        }
    }

    @Override
    public void setZoomAndXYScroll(double zoom, int x, int y)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setZoomAndXYScroll(" + zoom + ", " + x + ", " + y + ")");

        if (isDocumentReady())
        {
            boolean allowTags = featureSet.isSet(ViewerSettings.allowHeaderTags);
            // Unlike setXYScroll, this replaces the zoom and the scroll position in a single view
            // state.
            document.applyViewState(document.createViewState(zoom, x, y, allowTags), true);
        }
    }

    @Override
    public final void setZoomRate(double rate)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setZoomRate(" + rate + ")");

        if (isDocumentReady()) document.setZoomRate(rate);
    }

    @Override
    public final double getZoomRate()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getZoomRate()");

        // 25 is the rate reported before the document is ready.
        if (isDocumentReady()) return document.getZoomRate();
        else return 25;
    }

    @Override
    public final void setZoom(double zoom)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: setZoom(" + zoom + ")");

        if (isDocumentReady()) document.setZoom(zoom);
    }

    @Override
    public final double getZoom()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: getZoom()");

        // 0 is reported as the zoom before the document is ready.
        if (isDocumentReady()) return document.getZoom();
        else return 0;
    }

    @Override
    public final void zoomIn()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: zoomIn()");

        if (isDocumentReady()) document.zoomIn();
    }

    @Override
    public final void zoomArea(int x1, int y1, int x2, int y2, boolean centered, int padding)
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: zoomArea(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ", " + centered + ", " + padding + ")");

        // A negative padding is clamped to 0 before it reaches the document. For example, -5
        // becomes 0, and 10 is passed through.
        if (isDocumentReady()) document.zoomArea(x1, y1, x2, y2, centered, Math.max(padding, 0));
    }

    @Override
    public final void zoomOut()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: zoomOut()");

        if (isDocumentReady()) document.zoomOut();
    }

    @Override
    public final void zoom100()
    {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active+">JS: zoom100()");

        if (isDocumentReady()) document.zoom100();
    }

@Override
public final void printDocument()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: printDocument()");

        // Printing requires both permission checks. Like the other print entry points, it does not
        // test readiness.
        if (permissions.checkPermission("printDocument", 6)
                && permissions.checkPermission("printDocument", 9)
        ) document.printDocument();
}

@Override
public final void printTransformed()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: printTransformed()");

        if (permissions.checkPermission("printTransformed", 6)
                && permissions.checkPermission("printTransformed", 9)
        ) document.printTransformed();
}

@Override
public final void printPage()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: printPage()");

        if (permissions.checkPermission("printPage", 6)
                && permissions.checkPermission("printPage", 9)
        ) document.printPage();
}

@Override
public final void setPrintCopies(int copies)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setPrintCopies(" + copies + ")");

        // The copy count goes to a shared utility rather than the document, so it can be set
        // before any document is loaded.
        ViewerUtil.setPrintCopies(copies); 
}

@Override
public final void clearSelections()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: clearSelections()");

        if (isDocumentReady()) document.clearSelections();
}

@Override
public final void printSelected()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: printSelected()");

        if (permissions.checkPermission("printSelected", 6)
                && permissions.checkPermission("printSelected", 9)
        ) document.printSelected();
}

@Override
public final void printRange()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: printRange()");

        if (permissions.checkPermission("printRange", 6)
                && permissions.checkPermission("printRange", 9)
        ) document.printRange();
}

@Override
public final void printVisible()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: printVisible()");

        // This print entry point needs only the single permission check used throughout.
        if (permissions.checkPermission("printVisible", 9)) document.printVisible();
}

@Override
public final void setPrintHeader(String header)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setPrintHeader(" + header + ")");

        // The header is stored as a string property, and only after both permission checks pass.
        if (permissions.checkPermission("setPrintHeader", 6)
                && permissions.checkPermission("setPrintHeader", 9)
        ) document.setStringProperty(ViewerSettings.printHeader, header);
}

@Override
public final void setImageTooLargePrintHeader(String header)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setIMageTooLargePrintHeader(" + header + ")");

        // Only readiness is required here. No permission check applies to this header.
        if (isDocumentReady()) document.setStringProperty(ViewerSettings.imageTooLargePrintHeader, header);
}

@Override
public final String getTransformation()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: getTransformation()");

        // Before the document is ready, the empty string stands in for the transformation.
        if (isDocumentReady()) return document.getTransformation();
        else return "";
}

// Brightness, contrast and luminance are given in percent and scaled to the model's 512-based values.
@Override
public final void setBrightness(int v)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setBrightness(" + v + ")");

        // Integer division truncates toward zero: 50 gives 256, and 33 gives 16896/100 = 168.
        // Inputs above 4194303 overflow int before the division.
        if (isDocumentReady()) document.setBrightness((v * 512) / 100);
}

@Override
public final void resetBrightness()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: resetBrightness()");

        if (isDocumentReady()) document.resetBrightness();
}

@Override
public final int getBrightness()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: getBrightness()");

        // This reverses the scaling with truncation, so a set/get round trip can lose a point: set
        // 33 stores 168, and 16800/512 reads back as 32. The fallback of 50 is what is reported
        // before the document is ready.
        if (isDocumentReady())
        return (100 * document.getBrightness()) / 512;
        else return 50;
}

@Override
public final void setContrast(int value)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setContrast(" + value + ")");

        if (isDocumentReady()) document.setContrast((value * 512) / 100);
}

@Override
public final void resetContrast()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: resetContrast()");

        if (isDocumentReady()) document.resetContrast();
}

@Override
public final int getContrast()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: getContrast()");

        // The same percent scaling as brightness, with the same truncation. 256 reads back as 50,
        // which is also the fallback before the document is ready.
        if (isDocumentReady()) return (100 * document.getContrast()) / 512;
        else return 50;
}

 @Override
 public final void setLuminance(int value)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setLuminance(" + value + ")");

        if (isDocumentReady()) document.setLuminance((value * 512) / 100);
}

@Override
public final void resetLuminance()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: resetLuminance()");

        if (isDocumentReady()) document.resetLuminance();
}

@Override
public final void wakeUp()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: wakeUp()");

        // Only a non-null document is required here, not a ready one, so the timeout controls work
        // while the document is still loading. The permission is checked before the null test.
        if (permissions.checkPermission("wakeUp", 9) && document != null) document.wakeUp();
}

@Override
public final boolean isTimedOut()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isTimedOut()");

                if (isDocumentReady()) {
                  return document.isTimedOut();
                }
                return false;
}

@Override
public final void setTimeout(int timeout)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setTimeout(" + timeout + ")");

        // As with wakeUp, a non-null document is enough, provided the permission passes.
        if (permissions.checkPermission("setTimeout", 9) && document != null) document.setTimeout(timeout);
}


@Override
public final int getTimeout()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: getTimeout()");

        // 0 is returned when no document exists. No readiness or permission check applies.
        if (document != null)
        {
            return document.getTimeout();
        }
        else return 0;
}

@Override
public final void stopTimeout()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: stopTimeout()");

        // This follows the same rule as setTimeout: permission first, then a non-null document.
        if (permissions.checkPermission("stopTimeout", 9) && document != null) document.stopTimeout();
}


@Override
public final int getTimeLeft()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: getTimeLeft()");

        if (isDocumentReady()) {
          return document.getTimeLeft();
        }
        // -1 tells callers that no document is ready, as distinct from a real remaining time.
        return -1;
}

@Override
public final int getLuminance()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: getLuminance()");

        // The same percent scaling as brightness and contrast, including the 50 fallback.
        if (isDocumentReady())
        return (100 * document.getLuminance()) / 512;
        else return 50;
}


@Override
public final void setMagOptions(boolean magOptions)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setMagOptions(" + magOptions + ")");

        if (isDocumentReady()) document.setMagOptions(magOptions);
}

@Override
public boolean isMagOptions()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isMagOptions()");

        if (isDocumentReady()) return document.isMagOptions();
        else return false;
}

@Override
public final void setZoom100Options(boolean zoom100Options)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setZoom100Options(" + zoom100Options + ")");

        if (isDocumentReady()) document.setZoom100Options(zoom100Options);
}

@Override
public boolean isZoom100Options()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isZoom100Options()");

        if (isDocumentReady()) return document.isZoom100Options();
        else return false;
}

@Override
public final void setFlipOptions(boolean flipOptions)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setFlipOptions(" + flipOptions + ")");

        if (isDocumentReady()) document.setFlipOptions(flipOptions);
}

@Override
public boolean isFlipOptions()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isFlipOptions()");

        if (isDocumentReady()) return document.isFlipOptions();
        else return false;
}

@Override
public final void setInfoOptions(boolean infoOptions)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setInfoOptions(" + infoOptions + ")");

        if (isDocumentReady()) document.setInfoOptions(infoOptions);
}

@Override
public boolean isInfoOptions()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isInfoOptions()");

        if (isDocumentReady()) return document.isInfoOptions();
        else return false;
}

@Override
public final void setClipOptions(boolean clipOptions)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setClipOptions(" + clipOptions + ")");

       if (isDocumentReady())
       {
           // Clip options have no dedicated setter, so the value is written as a generic boolean
           // property. updateOptions follows, so the option state is rebuilt from the properties.
           document.setBooleanProperty(ViewerSettings.clipOptions, clipOptions);
           document.updateOptions();
       }
}

@Override
public boolean isClipOptions()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isClipOptions()");

        // This reads back the same generic property that setClipOptions writes.
        if (isDocumentReady()) return document.getBooleanProperty(ViewerSettings.clipOptions);
        else return false;
}

@Override
public final void setAdjustOptions(boolean adjustOptions)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setAdjustOptions(" + adjustOptions + ")");

        if (isDocumentReady()) document.setAdjustOptions(adjustOptions);
}

@Override
public boolean isAdjustOptions()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isAdjustOptions()");

        if (isDocumentReady()) return document.isAdjustOptions();
        else return false;
}

@Override
public final void setInvertButtons(boolean invertButtons)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setInvertButtons(" + invertButtons + ")");

        if (isDocumentReady()) document.setInvertButtons(invertButtons);
}

@Override
public final void setInvertMenus(boolean invertMenus)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setInvertMenus(" + invertMenus + ")");

        if (isDocumentReady()) document.setInvertMenus(invertMenus);
}

@Override
public final void setInvertKeys(boolean invertKeys)
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: setInvertKeys(" + invertKeys + ")");

        if (isDocumentReady()) document.setInvertKeys(invertKeys);
}

@Override
public boolean isInvertButtons()
{
if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	jiLogManager.logText(logName, active+">JS: isInvertButtons()");

        if (isDocumentReady()) return document.isInvertButtons();
        else return false;
}





  /*
   * <p>Implementation of the ViewONE applet.</p>
   */

  
  
  @Override
  public void requestFocus()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: requestFocus()");
    try
    {
      ThreadUtil.invokeLater(new FocusRequest(), logName);
    }
    catch(Exception e)
    {
     jiLogManager.handleException(logName, e);  
    }
  }
  
  
  
  /*
   ***************************************************************************
   *                                                                         *
   *  JavaScript API                                                         *
   *                                                                         *
   ***************************************************************************
   */
  
  
  

  
  
  /**
   * <p>Tells if the Java document is ready and the image is loaded.</p>
   * @return TRUE if the document is ready and the image is completely loaded.
   */
  @Override
  public boolean isImageOK()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isImageOK()");
    if(isDocumentReady())
    {
      if(document.getImage() != null)
      {
        try
        {
          while(!document.isLoadFinished())
            Thread.sleep(100L);
        }
        catch(Exception e)
        {
          jiLogManager.handleException(logName, e);
        }
        return document.isImageOK();
      }
    }
    return false;
  }
  
  
  /**
   * <p>Tells if the document is ready.</p>
   * @return TRUE if the document is ready.
   */
  private boolean isDocumentReady()
  {
    boolean ready = false;
    if(active)
      ready = active && !ViewerUtil.isLoadFlagOne(logName);
    else
      ready = document != null && !ViewerUtil.isLoadFlagOne(logName); 
    if(!ready && jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: not ready");
    return ready;
  }// endmethod isDocumentReady()
  
  
  /**
   * <p>Tells the caller if the image is inverted for image processing
   * purposes.</p>
   * @return TRUE if the image is inverted for processing purposes.
   */
  @Override
  public boolean isInvertKeys()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isInvertKeys()");
    if(isDocumentReady())
      return document.isInvertKeys();
    else
      return false;
  }// endmethod isInvertKeys()
  
  
  /**
   * <p>Tells the caller if cached objects cannot be accessed.</p>
   * @return TRUE if cached objects cannot be accessed.
   */
  @Override
  public boolean isCacheAccessFailed()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isCacheAccessFailed()");
    CacheManager cacheManager = CacheManager.getInstance(logName);
    if(cacheManager != null)
      return cacheManager.isAccessFailed();
    else
      return false;
  }
  
  
  /**
   * <p>Tells the caller if the menus are inverted.</p>
   * @return TRUE if the menus are inverted.
   */
  @Override
  public boolean isInvertMenus()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isInvertMenus()");
    if(isDocumentReady())
      return document.isInvertMenus();
    else
      return false;
  }// endmethod isInvertMenus()
  
  
  /**
   * <p>Sets the image foreground color.</p>
   * @param color a Java color or an HTML string.
   */
  @Override
  public void setImageForeColor(String color)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setImageForeColor(" + color + ")");
    if(isDocumentReady() && !ViewerUtil.isEmpty(color))
      document.setImageForeColor(ViewerUtil.stringToColor(color));
  }
  
  
  /**
   * <p>Sets the image background color.</p>
   * @param color a Java color or an HTML string.
   */
  @Override
  public void setImageBackColor(String color)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setImageBackColor(" + color + ")");
    if(isDocumentReady() && !ViewerUtil.isEmpty(color))
      document.setImageBackColor(ViewerUtil.stringToColor(color));
  }
  
  
  /**
   * <p>Adds the indicated index item to the index list for the displayed
   * image.</p>
   * @param label the strings with the index property information.
   * @param type the item type.
   */
  @Override
  public void addDocumentIndexItem(String label, int type)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: addDocumentIndexItem(" + label + ", " + type + ")");
    if(isDocumentReady())
    {
      try
      {
        document.addDocumentIndexItem(label, type);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }// endmethod addDocumentIndexItem()
  
  
  /**
   * <p>Removes the indicated index item from the index list for the displayed
   * image.</p>
   * @param label the strings with the index property information.
   */
  @Override
  public void removeDocumentIndexItem(String label)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: removeDocumentIndexItem(" + label + ")");
    if(isDocumentReady())
    {
      try
      {
        document.removeDocumentIndexItem(label);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }// endmethod removeDocumentIndexItem()
  
  
  /**
   * <p>Sets the image index list for the displayed image.</p>
   * @param listFile a file name or URL of a file with index property information.
   */
  @Override
  public void setIndexListFile(String listFile)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setIndexListFile(" + listFile + ")");
    if(isDocumentReady() && listFile != null)
    {
      try
      {
        Object listSource = ViewerUtil.resolveLocation(this.getCodeBase(), listFile, logName);
        if(listSource != null)
          document.setIndexList(listSource);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }// endmethod setIndexListFile()
  
  
  /**
   * <p>Sets the document index list for the displayed document.</p>
   * @param listFile a file name or URL of a file with index property information.
   */
  @Override
  public void setDocumentIndexListFile(String listFile)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setDocumentIndexListFile(" + listFile + ")");
    if(isDocumentReady() && listFile != null)
    {
      try
      {
        Object listSource = ViewerUtil.resolveLocation(this.getCodeBase(), listFile, logName);
        if(listSource != null)
          document.setDocumentIndexList(listSource);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }// endmethod setDocumentIndexListFile()
  
  
  /**
   * <p>Sets the annotation burn URL.</p>
   * @param url the URL used to burn annotations.
   */
  @Override
  public void setAnnotationBurnURL(String url)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotationBurnURL(" + url + ")");
    if(isDocumentReady())
      document.setAnnotationBurnURL(ViewerUtil.resolveLocation(this.getCodeBase(), url, logName).toString(), true);
  }
  
  
  /**
   * <p>Sets the FileNet COLD template resource name for the displayed document.</p>
   * @param templateName name of the COLD template resource.
   */
  @Override
  public void setFileNetCOLDTemplateResource(String templateName)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setFileNetCOLDTemplateResource(" + templateName + ")");
    if(isDocumentReady())
    {
      ViewerSettings.fileNetCOLDTemplateResource.setFromString(templateName, document.getDocumentConfig());
    }
  }
  
  
  /**
   * <p>Sets the streamer URL.</p>
   * @param url Streamer URL; an empty value clears it.
   */
  @Override
  public void setStreamerURL(String url)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setStreamerURL(" + url + ")");
    if(isDocumentReady() && permissions.checkPermission("setAnnotationFile", 1) )
    {
      if(ViewerUtil.isEmpty(url))
        document.setStringOption(ViewerSettings.streamerURL, null);
      else
      {
        String resolvedURL = UrlCodec.resolveHttpUrl(getCodeBase(), url);
        if(resolvedURL != null)
          document.setStringOption(ViewerSettings.streamerURL, resolvedURL);
        else
          if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: invalid Streamer URL specified");
      }
    }
  }
  
  
  /**
   * <p>Sets the streamer enabled flag.</p>
   * @param flag Streamer enabled flag.
   */
  @Override
  public void setStreamerEnabled(boolean flag)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setStreamerEnabled(" + flag + ")");
    if(isDocumentReady() && permissions.checkPermission("setStreamerEnabled", 1) )
    {
      document.setBooleanOption(ViewerSettings.streamerEnabled, flag);
    }
  }
  
  
  /**
   * <p>Sets the annotation file for the displayed image.</p>
   * @param annoListFile a file name or URL of a file with annotation property information.
   */
  @Override
  public void setAnnotationFile(String annoListFile)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotationFile(" + annoListFile + ")");
    if(isDocumentReady() && permissions.checkPermission("setAnnotationFile", 8))
    {
      if(annoListFile != null)
      {
        if(annoListFile.length() == 0)
          document.setAnnotationFileName(null);
        else
        {
          Object listSource = ViewerUtil.resolveLocation(this.getCodeBase(), annoListFile, logName);
          if(listSource != null)
          {
            if(listSource instanceof String)
              document.setAnnotationFileName((String)listSource);
            else
              document.setAnnotationFileURL((URL)listSource);
          }
        }
      }
    }
  }// endmethod setAnnotationFile()
  
  
  /**
   * <p>Sets the annotation template for the displayed image.</p>
   * @param templateFile a file name or URL of a file with annotation template information.
   */
  @Override
  public void setAnnotationTemplate(String templateFile)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotationTemplate(" + templateFile + ")");
    if(isDocumentReady() && templateFile != null)
    {
      Object listSource = ViewerUtil.resolveLocation(this.getCodeBase(), templateFile, logName);
      if(listSource != null)
      {
        if(listSource instanceof String)
          document.setAnnotationTemplateName((String)listSource);
        else
          document.setAnnotationTemplateURL((URL)listSource);
      }
    }
  }// endmethod setAnnotationTemplate()
  
  
  /**
   * <p>Tells the applet to reload the annotation file for the displayed file.</p>
   */
  @Override
  public void reloadAnnotations()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: reloadAnnotations()");
    if(isDocumentReady() && permissions.checkPermission("reloadAnnotations", 8))
      document.reloadAnnotations();
  }// endmethod reloadAnnotations()
  
  
  /**
   * <p>Tells the applet to start saving annotations.</p>
   */
  @Override
  public void saveAnnotations()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: saveAnnotations()");
    // not while the open runs: its annotations are not read yet, and the save would write over them
    if(isDocumentReady() && !openInProgress)
      document.saveAnnotations();
  }
  
  
  /**
   * <p>Tells the applet to start burning annotations.</p>
   * @param allPages
   */
  @Override
  public final void burnAnnotations(boolean allPages)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: burnAnnotations(" + allPages + ")");
    if(isDocumentReady())
      document.burnAnnotations(allPages);
  }
  
  
  /**
   * <p>Tests whether annotations have been changed.</p>
   * @return TRUE if the annotations have been changed.
   */
  @Override
  public final boolean isAnnotationsUpdated()
  {
    boolean updated = false;
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isAnnotationsUpdated()");
    if(isDocumentReady())
      updated = document.isAnnotationsUpdated();
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isAnnotationsUpdated() returning " + updated);
    return updated;
  }
  
  
  /**
   * <p>Sets the annotation save URL.</p>
   * @param url URL used for the save.
   */
  @Override
  public void setAnnotationSave(String url)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotationSave(" + url + ")");
    if(isDocumentReady())
      document.setAnnotationSave(ViewerUtil.resolveLocation(this.getCodeBase(), url, logName).toString());
  }
  
  
  /**
   * <p>Sets the annotation save URL, saving through a servlet.</p>
   * @param parm URL used for the save.
   */
  @Override
  public void setAnnotationSaveServlet(String parm)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotationSaveServlet(" + parm + ")");
    if(isDocumentReady())
      document.setAnnotationSaveMethod(ViewerUtil.resolveLocation(this.getCodeBase(), parm, logName).toString(), "servlet");
  }
  
  
  /**
   * <p>Sets the annotation save URL, saving by HTTP post.</p>
   * @param parm URL used for the save.
   */
  @Override
  public void setAnnotationSavePost(String parm)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotationSavePost(" + parm + ")");
    if(isDocumentReady())
      document.setAnnotationSaveMethod(ViewerUtil.resolveLocation(this.getCodeBase(), parm, logName).toString(), "post");
  }
  
  
  /**
   * <p>Sets the annotation parameter prefix.</p>
   * @param prefix HTTP parameter prefix.
   */
  @Override
  public void setAnnotationPostPrefix(String prefix)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotationPostPrefix(" + prefix + ")");
    if(isDocumentReady())
      document.setAnnotationPostPrefix(prefix);
  }
  
  
  /**
   * <p>Sets whether annotations can be edited.</p>
   * @param editAllowed TRUE if annotations can be edited.
   */
  @Override
  public void setAnnotateEdit(boolean editAllowed)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setAnnotateEdit(" + editAllowed + ")");
    if(isDocumentReady() && permissions.checkPermission("setAnnotateEdit", 10))
      document.setAnnotateEdit(editAllowed, true, true);
  }// endmethod setAnnotateEdit()
  
  
  /**
   * <p>Tests whether annotations can be edited.</p>
   * @return TRUE if annotations can be edited.
   */
  @Override
  public boolean isAnnotateEdit()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isAnnotateEdit()");
    if(isDocumentReady())
      return document.isAnnotateEdit();
    else
      return false;
  }// endmethod isAnnotateEdit()
  
  
  /**
   * <p>Collapses/expands the toolbar with image command buttons.</p>
   * @param flag collapsed state of the toolbar.
   */
  @Override
  public void setImageToolbarCollapsed(boolean flag)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setImageToolbarCollapsed(" + flag + ")");
    try
    {
      if(isDocumentReady())
        document.setImageToolbarCollapsed(flag);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(logName, e);
    }
  }// endmethod setImageToolbarCollapsed()
  

  /** 
   * <p>Collapses/expands the toolbar with view command buttons.</p>
   * @param flag collapsed state of the toolbar.
   */
  @Override
  public void setViewToolbarCollapsed(boolean flag)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: setViewToolbarCollapsed(" + flag + ")");
    try
    {
      if(isDocumentReady())
        document.setViewToolbarCollapsed(flag);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(logName, e);
    }
  }// endmethod setViewToolbarCollapsed()
  
  
  /**
   * <p>Shows/hides the toolbar with annotation command buttons.</p>
   * @param flag TRUE if the toolbar is to be shown.
   */
  @Override
  public void showAnnotationToolbar(boolean flag)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: showAnnotationToolbar(" + flag + ")");
    try
    {
      if(isDocumentReady())
        document.showAnnotationToolbar(flag);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(logName, e);
    }
  }// endmethod showAnnotationToolbar()
  
  
  /**
   * <p>Tells the caller if the annotations toolbar is shown.</p>
   * @return TRUE if the toolbar is shown.
   */
  @Override
  public boolean isAnnotationToolbar()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: isAnnotationToolbar()");
    if(isDocumentReady())
      return document.isAnnotationToolbar();
    else
      return false;
  }// endmethod isAnnotationToolbar()
  
  
  /**
   * <p>Gets the number of annotations on a page which match the indicated
   * search phrase.</p>
   * @param searchPhrase a phrase to search for.
   * @param pageNumber the page to search on.
   * @return the number of matching annotations.
   */
  @Override
  public int getNumAnnotations(String searchPhrase, int pageNumber)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: getNumAnnotations(" + searchPhrase + ", " + pageNumber + ")");
    if(isDocumentReady() && permissions.checkPermission("getNumAnnotations", 8))
      return document.getNumAnnotations(searchPhrase, pageNumber);
    else
      return 0;
  }// endmethod getNumAnnotations()
  
  
  /**
   * <p>Gets a list of labels for annotations matching the indicated label string
   * contents.</p>
   * @param labels strings to match labels to.
   * @param pageNumber the page to search for the annotation.
   * @param entryNumber the annotation entry in the matched list.
   * @return the labels of the matching annotations.
   */
  @Override
  public String getAnnotationLabels(String labels, int pageNumber, int entryNumber)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: getAnnotationLabels(" + labels + ", " + pageNumber + ", " + entryNumber + ")");
    if(isDocumentReady() && permissions.checkPermission("getAnnotationLabels", 8))
      return document.getAnnotationLabels(labels, pageNumber, entryNumber);
    else
      return null;
  }// endmethod getAnnotationLabels()
  
  
  /**
   * <p>Gets the parameter string for an annotation defined by the label.</p>
   * @param label the annotation label.
   * @return the properties string for the annotation.
   */
  @Override
  public String getAnnotation(String label)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: getAnnotation(" + label + ")");
    if(isDocumentReady() && permissions.checkPermission("getAnnotation", 8))
    {
      String annotation = document.getAnnotation(label);
      if(annotation != null)
        return annotation;
      else
        return "NONE";
    }
    else
    {
      if(!isDocumentReady())
        return "NONE";
      else
        return "OPTION DISABLED";
    }
  }// endmethod getAnnotation()

  /**
   * <p>Gets the parameter string for an annotation defined by the ID.</p>
   * @param ID the annotation ID.
   * @return the properties string for the annotation.
   */
  @Override
  public String getAnnotationByID(String ID)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: getAnnotation(" + ID + ")");
    if(isDocumentReady() && permissions.checkPermission("getAnnotationById", 8))
    {
      String annotation = document.getAnnotationByID(ID);
      if(annotation != null)
        return annotation;
      else
        return "NONE";
    }
    else
    {
      if(!isDocumentReady())
        return "NONE";
      else
        return "OPTION DISABLED";
    }
  }// endmethod getAnnotationByID()
  
  /**
   * <p>Gets the parameter string for the currently active annotation.</p>
   * @return the properties string for the active annotation.
   */
  @Override
  public String getActiveAnnotation()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: getActiveAnnotation()");
    if(isDocumentReady() && permissions.checkPermission("getActiveAnnotation", 8))
    {
      String annotation = document.getActiveAnnotation();
      if(annotation == null)
        annotation = "NONE";
      return annotation;
    }
    else
    {
      if(!isDocumentReady())
        return "NONE";
      else
        return "OPTION DISABLED";
    }
  }// endmethod getActiveAnnotation()
  
  
  /**
   * <p>Gets the parameter string for an annotation on a page.</p>
   * @return the properties string for the annotation.
   */  
  @Override
  public String getAnnotationOnPage(String pageNumber, int labelIndex)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: getAnnotationOnPage(" + pageNumber + ", " + labelIndex + ")");
    if(isDocumentReady() && permissions.checkPermission("getAnnotationOnPage", 8))
    {
      String annotation = document.getAnnotationOnPage(pageNumber, labelIndex);
      if(annotation != null)
        return annotation;
      else
        return "NONE";
    }
    else
    {
      if(!isDocumentReady())
        return "NONE";
      else
        return "OPTION DISABLED";
    }
  }// endmethod getAnnotationOnPage()
  
  
  /**
   * <p>Sends a signal to have the viewer render itself.</p>
   */
  @Override
  public void signalRender()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: signalRender()");
    if(isDocumentReady())
    {
      if(document != null)
        document.signalRender();
      else
      {
        if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
          jiLogManager.logText(logName, active + ">JS: signalRender(): Could not send signal to render.");
      }
    }
    else
      if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, active + ">JS: signalRender(): JavaScript is not ready");
  }
  
  
  /**
   * <p>Adds an annotation defined by the given parameter string.</p>
   * @param parms name-value pairs all in one string.
   * @return TRUE if the annotation was added.
   */
  @Override
  public boolean addAnnotation(String parms)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: addAnnotation(" + parms + ")");
    boolean returnCode = false;
    if(isDocumentReady() && permissions.checkPermission("addAnnotation", 8))
      returnCode = document.addAnnotation(parms);
    return returnCode;
  }// endmethod addAnnotation()
  
  
  /**
   * <p>Marks the beginning of modification of annotations.</p>
   */
  @Override
  public void startModifyAnnotations()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: startModifyAnnotation()");    
    if(isDocumentReady() && permissions.checkPermission("startModifyAnnotation", 8))
      modifying = true;
    modified = false;
  }// endmethod startModifyAnnotations()
  
  
  /**
   * <p>Marks the end of the modification of annotations.</p>
   */
  @Override
  public void endModifyAnnotations()
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: endModifyAnnotation()");
    if(isDocumentReady() && permissions.checkPermission("endModifyAnnotations", 8))
    {
      if(modifying && modified)
        document.commitAnnotationChanges();
    }
    modifying = false;
  }// endmethod endModifyAnnotations()
  
  
  /**
   * <p>Modifies an annotation on the annotation list based on a name-value pair list.</p>
   * @param label identifies the annotation to be modified.
   * @param parms name-value pairs used to modify the annotation of the given label.
   * @return TRUE if the annotation was modified.
   */
  @Override
  public boolean modifyAnnotation(String label, String parms)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: modifyAnnotation(" + label + ", " + parms + ")");
    boolean returnCode = false;
    if(isDocumentReady() && permissions.checkPermission("modifyAnnotation", 8))
    {
      if(modifying)
        returnCode = document.modifyAnnotation(label, parms, false);
      else
        returnCode = document.modifyAnnotation(label, parms, true);
    }
    if(returnCode && modifying)
      modified = true;
    return returnCode;
  }// endmethod modifyAnnotation()
  
  
  /**
   * <p>Modifies multiple annotations on the annotation list based on 
   * a name-value pair list.</p>
   * @param label identifies the annotation to be modified.
   * @param parms name-value pairs used to modify the annotations of the given label.
   * @return TRUE if the annotations were modified.
   */
  @Override
  public boolean modifyMultipleAnnotation(String label, String parms)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: modifyAnnotation(" + label + ", " + parms + ")");
    boolean returnCode = false;
    if(isDocumentReady() && permissions.checkPermission("modifyMultipleAnnotation", 8))
      returnCode = document.modifyAnnotation(label, parms, false);
    return returnCode;
  }// endmethod modifyMultipleAnnotation()
  
  
  /**
   * <p>Deletes the described annotation from the list of annotations.</p>
   * @param annoParms name-value pairs describing the annotation to be deleted.
   * @return TRUE if the annotation was deleted.
   */
  @Override
  public boolean deleteAnnotation(String annoParms)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: deleteAnnotation(" + annoParms + ")");
    boolean returnCode = false;
    if(isDocumentReady() && permissions.checkPermission("deleteAnnotation", 8))
      returnCode = document.deleteAnnotation(annoParms);
    return returnCode;
  }// endmethod deleteAnnotation()
  
  
  /**
   * <p>Deletes the group of annotations matching the indicated search phrase from
   *  the list of annotations.</p>
   * @param searchPhrase a phrase to search for.
   * @param pageNumber the page to search for the annotation.
   * @return TRUE if the annotations were deleted.
   */
  @Override
  public boolean deleteAllAnnotations(String searchPhrase, int pageNumber)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: deleteAllAnnotations(" + searchPhrase + ", " + pageNumber + ")");
    boolean returnCode = false;
    if(isDocumentReady() && permissions.checkPermission("deleteAllAnnotations", 8))
      returnCode = document.deleteAllAnnotations(searchPhrase, pageNumber);
    return returnCode;
  }// endmethod deleteAllAnnotations()
  
  
  /**
   * <p>Starts placing an annotation of the specified type.</p>
   * @param mode Annotation type.
   */
  @Override
  public void startAnnotation(String mode)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: startAnnotation(" + mode + ")");
    if(isDocumentReady() && permissions.checkPermission("startAnnotation", 8))
    {
      // First make sure the mode string is valid.
      if(!Annotation.isValidType(mode))
      {
        jiLogManager.logJavascriptText(logName, mode + " is an invalid annotation type.");
        return;
      }
      document.startAnnotation(mode, null);
    }
  }
  
  
  /**
   * <p>Enables/disables the use of the default annotation property delimiters.</p>
   * @param flag Use default delimiters if TRUE.
   */
  @Override
  public void setUseDefaultAnnotationPropertyDelimiters(boolean flag)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: useDefaultAnnotationPropertyDelimiters(" + flag + ")");
    if(isDocumentReady() && permissions.checkPermission("useDefaultAnnotationPropertyDelimiters", 8))
      useDefaultDelimiters = flag;
  }
  
  
  /**
   * <p>Returns the delimiter based on the symbolic constant.
   * @param delimiter Symbolic constant of the delimiter (1 to 3).
   * @return Delimiter string.
   */
  private String getDelimiter2(int delimiter)
  {
    switch(delimiter)
    {
      case 1 :
        if(useDefaultDelimiters || ViewerUtil.isEmpty(annotationPropertyDelimiter1))
          return("<");
        else
          return(annotationPropertyDelimiter1);
      case 2 :
        if(useDefaultDelimiters || ViewerUtil.isEmpty(annotationPropertyDelimiter2))
          return(">");
        else
          return(annotationPropertyDelimiter2);
      case 3 :
        if(useDefaultDelimiters || ViewerUtil.isEmpty(annotationPropertyDelimiter3))
          return("=");
        else
          return(annotationPropertyDelimiter3);
    }
    return(null);
  }
  
  
  /**
   * <p>Starts placing an annotation of the specified type with the specific properties.</p>
   * @param annoType Annotation type.
   * @param annoProperties Annotation properties.
   */
  @Override
  public void startAnnotationWithProperties(String annoType, String annoProperties)
  {
    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, active + ">JS: startAnnotationWithProperties(" + annoType + ")");
    if(isDocumentReady() && permissions.checkPermission("startAnnotationWithProperties", 8))
    {
      // First make sure the mode string is valid.
      if(!Annotation.isValidType(annoType))
      {
        jiLogManager.logJavascriptText(logName, annoType + " is an invalid annotation type.");
        return;
      }
      String props = getDelimiter2(1); 
      String vals = getDelimiter2(2); 
      String propSet = getDelimiter2(3);
      document.startAnnotationWithProperties(annoType, annoProperties, props, vals, propSet);
    }
  }
  


  /*
   * This is the JavaScript-facing applet entry point. Most methods log at trace level 31, then act
   * on the document only when it is ready and, where checked, when the named permission is granted.
   */

    private String[] arguments;
    private String currentFileName;
    private String baseName;
    private String extraInfo;
    private boolean initialised;
    private static boolean sharedFlag;
    private boolean started;



    ///////////////////////////////////////////////// JS API /////////////////////

    /**
     * Requests to terminate annotation editing.
     */
    @Override
    public void endAnnotation() {
        // The trace level is tested before building the message, so string concatenation is
        // skipped when tracing is off. Every JS entry point below follows this pattern.
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: endAnnotation()");
        }

        // Readiness is tested first, so the permission check is never consulted when no document
        // is ready.
        if (isDocumentReady() && permissions.checkPermission("endAnnotation", 8)) {
            document.finishAnnotation();
        }
    }

    /**
     * Queues an annotation stamp with the given type and identifier.
     *
     * @param type stamp type
     * @param id   stamp identifier
     */
    @Override
    public void addAnnotationStamp(String type, String id) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: addAnnotationStamp(" + type + "," + id + ")");
        }

        if (permissions.checkPermission("addAnnotationStamp", 8)) {
            // No properties string is supplied, so all delimiter arguments are passed as null.
            document.addAnnotationStamp(type, id, null, null, null, null);
        }
    } // addAnnotationStamp

    /**
     * Sets text on a pending annotation stamp.
     *
     * @param stem stamp text
     * @param flags flags
     *
     * @return whether the operation was successful or not
     */
    @Override
    public boolean setAnnotationStampText(String stem, int flags) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: setAnnotationStampText(" + stem  + "," + flags + ")");
        }

        return document.setAnnotationStampText(stem, flags);
    }

    /**
     * Clears the pending stamps
     */
    @Override
    public void clearAnnotationStamps() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: clearAnnotationStamps");
        }
        document.clearAnnotationStamps();
    }

    /**
     * Inserts (or replaces) a stamp in the pending batch.
     *
     * @param id stamp identifier
     * @param annotationIndex index at which the given stamp should be inserted/replaced
     * @param text text of the annotation
     *
     * @return whether the request could be fulfilled
     */
    @Override
    public boolean insertAnnotationStamp(String id, int annotationIndex, String text) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: insertAnnotationStamp(" + id + "," + annotationIndex + ")");
        }

        // All three delimiter levels are read at call time rather than cached. The document
        // receives whatever values are current for this insert.
        String delim = getDelimiter2(1);
        String delim2 = getDelimiter2(2);
        String delim3 = getDelimiter2(3);

        return document.insertAnnotationStamp(id, annotationIndex, text, delim, delim2, delim3);
    }

    /**
     * Removes a pending annotation stamp
     * @param annotationIndex zero-based index of the annotation in the pending queue
     * @return whether the stamp was removed
     */
    @Override
    public boolean removeAnnotationStamp(int annotationIndex) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: removeAnnotationStamp(" + annotationIndex + ")");
        }
        return document.removeAnnotationStamp(annotationIndex);
    }

    /**
     * Queues an annotation stamp with the given type, identifier and properties.
     *
     * @param type stamp type
     * @param id   stamp identifier
     * @param properties stamp properties
     */
    @Override
    public void addAnnotationStampWithProperties(String type, String id, String properties) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: addAnnotationStamp(" + type + "," + id + ")");
        }

        if (permissions.checkPermission("addAnnotationStampWithProperties", 8)) {
            String delim = getDelimiter2(1);
            String delim2 = getDelimiter2(2);
            String delim3 = getDelimiter2(3);
            document.addAnnotationStamp(type, id, properties, delim, delim2, delim3);
        }
    } // addAnnotationStampWithProperties

    @Override
    public final String getAnnotationError() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: getAnnotationError()");
        }

        // A refused permission returns the literal "OPTION DISABLED" rather than null or "".
        // Callers must compare against this string, whereas getSelectedAnnotations returns "" in
        // the same case.
        if (permissions.checkPermission("getAnnotationError", 8)) {
            return document.getAnnotationError();
        } else
            return "OPTION DISABLED";
    } // getAnnotationError

    /**
     * Obtains the metadata about selected annotations.
     *
     * @return the selected annotations, or an empty string when the document is not ready
     * or the option is disabled
     */
    @Override
    public final String getSelectedAnnotations() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: getSelectedAnnotations()");

        // Returns "" both when no document is ready and when permission is refused. Callers cannot
        // tell these cases apart.
        if (isDocumentReady() && permissions.checkPermission("getSelectedAnnotations", 8))
            return document.getSelectedAnnotations();

        return "";
    }

    @Override
    public boolean selectAnnotation(String id) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: selectAnnotation(" + id + ")");

        if (isDocumentReady() && permissions.checkPermission("selectAnnotation", 8))
            return document.selectAnnotation(id);

        return false;
    }

@Override
public void setDefaultSelectAnnotation(boolean select) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, active + ">JS: setDefaultSelectAnnotation(" + select + ")");

    if (isDocumentReady() &&
            permissions.checkPermission("setDefaultSelectAnnotation", 8))
        document.setDefaultSelectAnnotation(select);
}


    @Override
    public final String parseProperty(String annotationError, String property) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: parseProperty(" + annotationError + ", " + property + ")");

        // This is a pure string lookup on the given text. It needs no document, permission or
        // readiness.
        return ViewerUtil.findPropertyValue(annotationError, property);
    }

    @Override
    public final void setDelimiter(String delim) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: setDelimiter(" + delim + ")");

        // No readiness or permission check is made here, so the delimiter can be set before any
        // document is loaded. It is written straight into the feature set.
        featureSet.setString(ViewerSettings.delimiter, delim);
    } // setDelimiter

    @Override
    public final String getDelimiter() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: getDelimiter()");

        return featureSet.getStringOption(ViewerSettings.delimiter);
    } // getDelimiter

    /**
     * Returns the number of pages in the document.
     * @return the number of pages, or 0 when the document is not ready
     */
    @Override
    public final int getNumPages() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: getNumPages()");
        // Returns 0 before the document is ready, which is indistinguishable from a document with
        // no pages.
        if (isDocumentReady())
            return document.getNumPages(true);

        return 0;
    } // getNumPages

// RULER Scale
    @Override
    public final void setRulerScale(double scale) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: setRulerScale(" + scale + ")");

        // This checks only for a document object, not isDocumentReady(). The scale is therefore
        // stored even while the document is still loading.
        if (document!=null) {
            document.setSetting(ViewerSettings.rulerScale, scale);
        }
    } // end setRulerScale

// RULER Units
    @Override
    public final void setRulerUnits(String units) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: setRulerUnits(" + units + ")");

        applyRulerUnits(units);
    } // end setRulerUnits

    /**
     * Prefix matching means "cm" and "cmx" both map to 1. Any unrecognised prefix, such as
     * "inches", maps to 0. "inchesandcm" does not start with "cm", so the check order does not
     * change its result. units must be non-null because startsWith is called on it directly.
     */
    private final void applyRulerUnits(String units) {
        rulerUnits = units;
        if (rulerUnits.startsWith("cm"))
            ViewerUtil.setLastCount(1);
        else if (rulerUnits.startsWith("mm"))
            ViewerUtil.setLastCount(2);
        else if (rulerUnits.startsWith("inchesandcm"))
            ViewerUtil.setLastCount(3);
        else
            ViewerUtil.setLastCount(0);
    } // end applyRulerUnits

    /**
     * Reads the browser cookies again.
     */
    @Override
    public void refreshBrowserCookies() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: refreshBrowserCookies()");

        // Cookies are reloaded only for a ready document with permission. Otherwise the current
        // lookup list stays as it is.
        if (isDocumentReady() &&
            permissions.checkPermission("refreshBrowserCookies", 9))
             loadBrowserCookies();
    }

/**
 * Reads document.cookie from the browser window and stores it in the feature set.
 */
private void loadBrowserCookies() {

    // Collect related cookies
    try {
        if (jiLogManager.isTrace(jiLogManager.TRACE))
            jiLogManager.logText(logName, "Obtaining cookies via JS");

        // Cookies are read only when the window is a JSObject. Any other value, including null, is
        // just logged.
        Object jsWindow = getJSWindow();

        if (jsWindow instanceof JSObject) {
            JSObject docObject = (JSObject) ((JSObject)jsWindow).getMember("document");
            String cookies = (String) docObject.getMember("cookie");

            if (cookies != null) {
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                    jiLogManager.logText(logName, "Cookies obtained via JS (" + cookies.length() + " characters)");
                // The whole document.cookie string replaces any previous value of
                // defaultLookupList.
                featureSet.setString(ViewerSettings.defaultLookupList, new String(cookies));
            } else {
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                    jiLogManager.logText(logName, "No value for document.cookie");
            }
        } else {
            if (jiLogManager.isTrace(jiLogManager.TRACE))
                jiLogManager.logText(logName, "JS window is: " + jsWindow);

        }
    } catch (Exception e) {
        if (jiLogManager.isTrace(jiLogManager.TRACE))
            jiLogManager.logText(logName, "A failure was detected when trying to obtain them from the parent browser window: " + e.getMessage());
        jiLogManager.handleException(logName, e);
    } catch (NoClassDefFoundError er) {
        // this way we intercept the fact that JSObject stuff is not present
        jiLogManager.logText(logName, "getCookies failed: " + er.getMessage());
        jiLogManager.handleException(logName, er);
    }

} // loadBrowserCookies

    /**
     * Disables or enables the applet.
     *
     * @param state working state
     */
    @Override
    public final void setAppletEnabled(boolean state) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: setAppletEnabled(" + state + ")");

        if (isDocumentReady() && document != null) {
            if (state)
                document.enableViewer();
            else
                document.disableViewer();
        }
    } // setAppletEnabled


    @Override
    public final void regenerateImage() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			jiLogManager.logText(logName, active + ">JS: regenerateImage()");

		if (isDocumentReady() && document != null)
			document.regenerateImage();
	} // regenerateImage

    /**
     * The class-level lock ensures that concurrent first calls from several applet instances
     * create only one pool. Every later call returns the same static instance.
     */
    private static synchronized ResourcePool getAppletPool() {
        if (pool == null) {
            jiDocumentPoolItemDefaults defaults = new jiDocumentPoolItemDefaults("appletpool");
            DefaultPoolSettings defaultSettings = new DefaultPoolSettings(120000L, 0L, 0L, 0L, defaults);
            pool = new ObjectPool("global-appletpool", defaultSettings, true);
        }

        return pool;
    }

    public PageList getDocN() {
        return currentDocument;
    }

    @Override
    public void evaluateCustomButtons() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: evaluateCustomButtons()");
        }

        if (isDocumentReady())
            document.evaluateCustomButtons();
    } // evaluateCustomButtons


    @Override
    public void setViewerActive(boolean mode) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: setViewerActive(" + mode + ")");
        }

        // layoutEnabled changes only when the mode is actually applied to a ready document. It
        // therefore reflects the last mode the document accepted.
        if (isDocumentReady()) {
            document.setViewerActive(mode, logName, getJSWindow());
            layoutEnabled = mode;
        }
    } // setViewerActive

    @Override
    public void setBase64Supported(boolean mode)//start setBase64Supported
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: setBase64Supported(" + mode + ")");
        }

        if (isDocumentReady())
            document.setBase64Supported(mode);
    }//end setBase64Supported

    /**
     * paramString is ignored, and the document is always asked to start dragging with true.
     */
    @Override
    public boolean startUserDragMode(String paramString) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: startUserDragMode()");

        if (isDocumentReady())
            return document.startUserDragMode(true);
        else
            return false;
    }

    @Override
    public void endUserDragMode(String scriptName) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: endUserDragMode(" + scriptName + ")");

        // Ending a drag is a no-op when none is in progress. A stray call from script therefore
        // leaves no effect on the document.
        if (isDocumentReady() && document.isDragInProgress())
            document.endUserDragMode(scriptName);
    }

    @Override
    public boolean isUserDragMode() {
        // Unlike the other entry points, the trace line is written only when the document is
        // ready.
        if (isDocumentReady()) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: isUserDragMode()");
            return document.isUserDragMode();
        } else
            return false;
    }


    /**
     * @return the ViewONE applet instance running
     */
    @Override
    public ViewONE_AppletImpl getjiApplet() {
        return this;
    } // getjiApplet





    @Override
    public void grabImage(String mimeType, JSObject js_context, String encoding,
                          JSObject imageShape, JSObject imageState) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: grabImage(" + mimeType +
                    "," + js_context +
                    "," + encoding +
                    "," + imageShape +
                    "," + imageState +
                    ")");
        }


        // If the document is not ready or the permission is refused, the call returns without any
        // validation or error. Only a ready, permitted call can throw.
        if (isDocumentReady() &&
                permissions.checkPermission("grabImage", 11)) {

            String actualimageType = null;
            Rectangle shape = null;
            Object state = null;

            // Validation runs in a fixed order: mime type, encoding, shape, then state. The first
            // failure throws a ScriptException back to the script, so document.grabImage is
            // reached only when every check passes. A null mimeType is allowed and leaves
            // actualimageType null, so the document keeps the page's own type.
            if (mimeType == null) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, active + ">JS: Provided mimeType is null, the original mimeType will be used.");
            }
            else {
                actualimageType = mimeType.toLowerCase();

                if (!"image/tiff".equalsIgnoreCase(actualimageType) &&
                        !"image/png".equalsIgnoreCase(actualimageType) &&
                        !"image/jpeg".equalsIgnoreCase(actualimageType)) {
                    String message = "Image type requested (" + actualimageType +") not supported" +
                            " ('" + "image/png" + "', " +
                            "'" + "image/tiff" + "' or " +
                            "'" + "image/jpeg" + "' expected)" +
                            ", can't continue.";
                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                        jiLogManager.logText(logName, active + ">JS: " + message);

                    message = "Image format requested (" + actualimageType +") not supported " +
                            " ('" + "image/png" + "', " +
                            "'" + "image/tiff" + "' or " +
                            "'" + "image/jpeg" + "' expected)" +
                            "('png', 'tif' or 'jpg' expected), can't continue";
                    throw new ScriptException(message);
                }
            }


        if (encoding == null) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: Image encoding is null, can't continue.");

            throw new ScriptException("Image encoding is null, can't continue");
        }

        // Only the lowercased copy is compared. The caller's original string is what gets passed
        // to document.grabImage, so "BASE64" reaches the document unchanged.
        String outputEncoding = encoding.toLowerCase();
        if (!"base64".equalsIgnoreCase(outputEncoding)) {
            String message = "Image format requested (" + outputEncoding +") not supported " +
                    "('base64' expected), can't continue.";
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: " + message);
            throw new ScriptException("Image format requested (" + outputEncoding +") not supported " +
                    "('base64' expected), can't continue");
        }


        if (imageShape == null) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: clipObject is null, cannot continue");
            throw new ScriptException("clipObject is null, cannot continue");
        }

        // get the data from the "imageShape" JSObject
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: about to read the js object defining the shape..");
        try {
            // Each coordinate is parsed as a double and then truncated toward zero, so "12.9"
            // becomes 12 and "-0.5" becomes 0, which passes the check below. A value that is not a
            // number raises NumberFormatException, which is reported to the script as a
            // ScriptException.
            int x = (int) Double.parseDouble(imageShape.getMember("x").toString());
            int y = (int) Double.parseDouble(imageShape.getMember("y").toString());
            int width = (int) Double.parseDouble(imageShape.getMember("width").toString());
            int height = (int) Double.parseDouble(imageShape.getMember("height").toString());

            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: the parsed shape object is [" +
                        "x = " + x +
                        ", y = " + y +
                        ", width = " + width +
                        ", height = " + height);

            // perform some sanity check about the values and their validity
            if (x < 0) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, active + ">JS: invalid X value : " + x + "; needs to be grater or equal to 0");
                throw new ScriptException("invalid X value : " + x + "; needs to be grater than 0");
            }
            if (y < 0) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, active + ">JS: invalid Y value : " + y + "; needs to be grater or equal to 0");
                throw new ScriptException("invalid Y value : " + y + "; needs to be grater than 0");
            }

            // if up to this point we have not generated any exception, let's create the final shape object
            shape = new Rectangle(x, y, width, height);
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: correcly converted the js rectangle in the Java rectangle " + shape.toString());
        }// end try
        catch (JSException jsex) {
            jiLogManager.logText(logName, active + ">JS: JSException caught while extracting the values from the " +
                    "shape object.");
            throw new ScriptException("JSException caught while extracting the values from the " +
                    "shape object.");
        }// end catch
        catch (NumberFormatException jex) {
            jiLogManager.logText(logName, active + ">JS: NumberFormatException caught while extracting the values " +
                    "from the shape object.");
            throw new ScriptException("NumberFormatException caught " +
                    "while extracting the values from the shape object.");
        }// end catch

        // These defaults apply when the state object leaves "scale" or "rotate" unset. A missing
        // scale means 1.0 (no scaling) and a missing rotation means 0 degrees.
        double scaleFactor = 1.0;
        int rotationDegree = 0;
        if (imageState == null) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: stateObject is null, cannot continue");
            throw new ScriptException("stateObject is null, cannot continue");
        }

        // "scale" is read only after imageState has been checked for null.
        String strScaleFactor = imageState.getMember("scale").toString();

        if (!ViewerUtil.isEmpty(strScaleFactor)) {
            // scale passed; check the validity and either extract the value or throw an exception
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: scale factor passed from the client: " + strScaleFactor);
            try {
                scaleFactor = Double.parseDouble(strScaleFactor);
                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, active + ">JS: correcly extracted the scale factor: " + scaleFactor);
            }
            catch (NumberFormatException nex) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, active + ">JS: trying to extract scale factor - " +
                            nex.getMessage());
                throw new ScriptException("trying to extract scale factor - " +
                        nex.getMessage());
            }// end catch
        }
        else {
            // if scale is not passed, we don't perform any scaling
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: scale factor not specified - default to " + 1);
        }


        // check if rotation was passed
        String strRotationDegrees = imageState.getMember("rotate").toString();
        if (!ViewerUtil.isEmpty(strRotationDegrees)) {
            // the degree value was passed, try to apply it
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: rotation factor passed from the client: " + strRotationDegrees);

            try {
                // Only values that snapToRightAngle leaves unchanged are accepted. "90" passes,
                // while a value the snap moves to another angle is rejected. The parsed value is
                // never rounded silently.
                int orig_rotationDegree = CommonUtil.parseDegrees(strRotationDegrees);
                rotationDegree = CommonUtil.snapToRightAngle(orig_rotationDegree);
                // the rotation has to be one of the accepted right angles
                if (rotationDegree != orig_rotationDegree) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                        jiLogManager.logText(logName, active + ">JS: invalid rotation value; only accepted values are " +
                                "0deg, 90deg, 180deg, 270deg. " +
                                "Provided value : " + rotationDegree);
                    throw new ScriptException("invalid rotation value; only accepted values are " +
                            "0deg, 90deg, 180deg, 270deg. " +
                            "Provided value : " + rotationDegree);
                }


                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, active + ">JS: correcly extracted the rotation factor (in degrees): " +
                            rotationDegree);
            }
            catch (NumberFormatException nex) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, active + ">JS: " + nex.getMessage());
                throw new ScriptException(nex.getMessage());
            }// end catch
        }
        else {
            // if rotation is not passed, we don't perform any rotation
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, active + ">JS: rotation factor not specified - default to " + 0);
        }
            // finally hand the request to the document
            document.grabImage(actualimageType, encoding,
                    scaleFactor, shape, rotationDegree);

        }
    } // end grabImage

    /**
     * Adds a page to the current document
     * @param imageURL page URL
     */
    @Override
    public void addPageToArray(String imageURL)//start addPageToArray
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, active + ">JS: addPageToArray(" + imageURL + ")");

        if (isDocumentReady()) {
            Object image;
            try {
                // The URL is resolved against the applet's code base. A null result or any
                // exception is only logged, so the script gets no sign that the page was not
                // added.
                image = ViewerUtil.resolveUrl(getCodeBase(), imageURL, logName);
                if (image != null)
                    document.addPage(image);
                else
                    jiLogManager.logText(logName, "Could not add page page to document because didn't manage to build its URL");
            }
            catch (Exception e) {
                jiLogManager.logText(logName, "Could not add page page to document because " + e.toString() );
            }
        }
    }//end addPageToArray

    @Override
    public void setDocButtons(boolean enabled)//start setDocButtons
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: setDocButtons(" + enabled + ")");
        }

        // The toggle applies only when the document actually has doc buttons. Otherwise the call
        // is silently ignored.
        if (isDocumentReady() && document.hasDocButtons()) {
            document.setDocButtons(enabled,false);
        }
    }//end setDocButtons

    @Override
    public boolean isDocButtons() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: isDocButtons()");
        }
        if (isDocumentReady())
            return document.isDocButtons();
        else
            return false;
    }//end isDocButtons

    @Override
    public void setZoom100Buttons(boolean enabled)//start setZoom100Buttons
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: setZoom100Button(" + enabled + ")");
        }
        // The toggle applies only when the document actually has zoom-100 buttons. Otherwise
        // nothing changes.
        if (isDocumentReady() && document.hasZoom100Buttons()) {
            document.setZoom100Buttons(enabled);
        }
    }//end setZoom100Buttons

    @Override
    public boolean isZoom100Buttons() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: isZoom100Button()");
        }
        if (isDocumentReady()) {
            return document.isZoom100Buttons();
        }
        return false;
    }//end isZoom100Buttons

    @Override
    public String setCustomAppParameter(String name, String value) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: setCustomAppParam(" + name + "," + value + ")");
        }

        // Returns null when the document is not ready or permission is refused. Otherwise the
        // document's own result is returned.
        if (isDocumentReady() && permissions.checkPermission("setCustomAppParam", 12))
            return document.setCustomAppParameter(name, value, logName);

        return null;
    }//end setCustomAppParameter

    @Override
    public String getCustomAppParameter(String name) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, active + ">JS: getCustomAppParam(" + name + ")");
        }

        // The value comes from the application environment for this log name, not from the
        // document. A ready document and permission are still required, and null is returned
        // otherwise.
        if (isDocumentReady() && permissions.checkPermission("getCustomAppParam", 12))
            return AppEnvironment.getInstance(logName).getProperty(name);

        return null;
    }//end getCustomAppParameter

    // end JS API ///////////////////////////////



  /*
   * Applet container that queues incoming commands onto one worker thread and uses a per-instance
   * dispatchLock so that command dispatch and document opening run one at a time.
   */

    private String cacheUrl;
    
    @Override
    public String removeCustomAppParameter(String name) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName, active + ">JS: removeCustomAppParam(" + name + ")");
        // Returns null without touching the document when it is not ready yet or the permission
        // check refuses the call.
        if (!isDocumentReady() || !this.permissions.checkPermission("removeCustomAppParam", 12)) {
        	return null;
        }
        return document.removeAppParam(name, logName);
    }
    
    @Override
	public String getImageProperties() {
    	if (!isDocumentReady()) return null;
    	// Returns null rather than an empty result when there is no document.
    	if (this.document != null) return EventMessage.wrap(this.document.getPropertyTree()).toString();
    	return null;
	}

    
    class SyncDocOpener implements Runnable {
        boolean synchronous = true;

        public SyncDocOpener(boolean synchronous) {
            this.synchronous = synchronous;
        }

        @Override
        public void run() {
            try {
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "OpenDoc synchronizing...");
                // synchronizeOpen is static, so this choice applies to every applet instance,
                // while the lock taken is this instance's own.
                if (synchronizeOpen) {
	                // Holding dispatchLock keeps the open from overlapping a queued command that
	                // is being dispatched.
	                synchronized (dispatchLock) {
	                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "OpenDoc synchronized");
	                    openDocument(synchronous);
	                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "OpenDoc complete..");
	                }
                }
                else {
                	if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) jiLogManager.logText(logName, "OpenDoc pre-start..");
	                openDocument(synchronous);
                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "OpenDoc complete..");
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            } finally {
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) jiLogManager.logText(logName, "OpenDoc finally complete..");
            }
        }
    }

    private class AppletWorker implements Runnable, CommandQueue {
        ViewONE_AppletImpl owner;
        private boolean stopRequested = false;
        private final List<Command> commands = new ArrayList<>(3);
        private boolean processing = false;

        public AppletWorker(ViewONE_AppletImpl owner) {
            this.owner = owner;
        }

        @Override
        public void accept(Command command) {
            try {
                // Adding and notifying under the same monitor means a worker parked in wait()
                // cannot miss the new command.
                synchronized (this.commands) {
                    this.commands.add(command);
                    notifyQueue();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }

        private void notifyQueue() {
            if (commands != null) {
	            synchronized (this.commands) {
	                this.commands.notify();
	            }
            }
        }

        @Override
        public void run() {
            Command command = null;
            try {
                // The outer loop ends when commands are disabled or ViewerUtil.isLocked is set,
                // and the finally block then drains the queue.
                while (commandsEnabled && !ViewerUtil.isLocked) {
                    while (this.commands.size() > 0) {
                        try {
                            this.processing = true;
                            // The command stays at index 0 until it has been processed, so
                            // waitForCommands keeps seeing a non-empty queue until the command is
                            // done.
                            synchronized (this.commands) {
                                command = this.commands.get(0);
                            }
                            processCommand(command);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Cleared in finally so that a throwing command cannot leave
                            // waitForCommands spinning.
                            this.processing = false;
                        }
                        try {
                            synchronized (this.commands) {
                                this.commands.remove(0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (command != null) {
                                // Released only after removal, so a released command is never
                                // still queued.
                                command.release();
                            }
                        } catch (Exception ex) {
                            jiLogManager.handleException(logName, ex);
                        }
                    }
                    if (commandsEnabled) {
                        if (commands != null) {
	                        synchronized(commands) {
	                            try {
	                                // The wait is bounded to 5 seconds, so commandsEnabled and
	                                // ViewerUtil.isLocked are rechecked even if no notify arrives.
	                                commands.wait(5000);
	                            } catch (InterruptedException ex) {
	                            }
	                        }
                        }
                    }
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            } catch (Error ex) {
                jiLogManager.handleException(logName, ex);
            } finally {
                try {
                    if (commands != null) {
	                    // cancel whatever is still queued
	                    while (commands.size() > 0) {
	                        try {
	                            processing = true;
	                            Command f;
	                            synchronized (commands) {
	                                f = commands.get(0);
	                            }
	                            // Cancel and complete happen under the command's own monitor,
	                            // matching the completion in dispatchCommand, so a thread waiting
	                            // on the command is released and sees the cancellation.
	                            synchronized (f) {
		                            f.setCancelled(true);
		                            f.complete();
	                            }
	                        } finally {
	                            synchronized (commands) {
	                                commands.remove(0);
	                            }
	                        }
	                    }
                    }
                }
                catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }
                owner = null;
                if (commands != null) {
                    synchronized(commands) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "notifyAll monitor");
                        // Wakes every thread still waiting on the queue once the worker has ended.
                        commands.notifyAll();
                    }
                }
                // Resets the global lock flag and drops the thread reference so a new worker can
                // be started.
                ViewerUtil.isLocked = false;
                commandThread = null;
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "command queue finished");
            }
        }

        /**
         * Busy-polls every 10 ms, first until the queue is empty and then until the current
         * command has finished.
         */
        private final void waitForCommands() {
            if (commands != null) {
	            if (commandProcessor != null) {
	                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "Applet command processor waiting for commands");
	                commandProcessor.notifyQueue();
	                if (commands.size() > 0) {
	                    while (commands.size() > 0) {
	                        TextUtil.sleep(10, 0, logName);
	                    }
	                }
	            }
	            while (this.processing) {
	                TextUtil.sleep(10, 0, logName);
	            }
            }
        }


        private final void processCommand(Command command) {
            try {
                if (command != null) {
        	        if (jiLogManager.isTraceNet() || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime()) jiLogManager.logText(logName, "Applet processing command: " + command);
        	        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) jiLogManager.logText(logName, "command " + command + " synchronizing...");
                    // Lock order is the command monitor first, then dispatchLock, and nested code
                    // must keep this order.
                    synchronized (getDispatchLock())
                    {
                        synchronized (dispatchLock) {
                            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) jiLogManager.logText(logName, "command = " + command + " synchronized");
                            // code 47 is the destroy command, 46 the stop command
                            boolean run = !stopRequested && command.code != 47;
                            // With Document2.cachedName, destroy always runs, even after a stop,
                            // and any other command runs only while no stop has been requested.
                            if (Document2.cachedName) run = !stopRequested || command.code == 47;
                            if (run) {
	                            if (command.code == 47){
	                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "cmdAppletDestroy start " + Thread.currentThread().getName() + " " + logName);
	                            } else if (command.code == 46) {
	                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "cmdAppletStop start " + Thread.currentThread().getName() + " " + logName);
	                            }
	                            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) jiLogManager.logText(logName, "command " + command + " starting..");
	                            dispatchCommand(command);
                                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)) jiLogManager.logText(logName, "command " + command + " complete..");
	                            if (command.code == 47) {
	                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "cmdAppletDestroy end " + Thread.currentThread().getName() + " " + logName);
	                            } else if (command.code == 46) {
	                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "cmdAppletStop end " + Thread.currentThread().getName() + " " + logName);
	                            }
                            } else {
                                if (command != null) {
                                    // A skipped command is still completed, as cancelled, so a
                                    // caller waiting on it does not block.
                                    command.setCancelled(true);
                                    command.complete();
                                }
                                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "command " + command + " not executed because stop already called");
                            }
                        }
                    }
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose) jiLogManager.logText(logName, "process released dispatch lock");
                    if (jiLogManager.isTraceNet() || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime()) jiLogManager.logText(logName, "Applet processed command: " + command);
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }

        public void requestStop() {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "Applet command processor stop request");
            // From here on processCommand cancels later commands, following the cachedName rule
            // above.
            stopRequested = true;
            notifyQueue();
        }

		private final void dispatchCommand(Command command) {
            try {
	            switch(command.code) {
                case 46 : {
                    // Stop sets stopRequested itself, so commands queued behind it are cancelled,
                    // not run.
                    stopRequested = true;
                    owner.stopApplet();
                    break;
                }
                case 47 : {
                    owner.destroyApplet(false);
                    break;
                }
                case 0 : {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "processing close");
                    try {
                        if (document != null) {
                        	// A plain close only asks for confirmation, and the command is
                        	// completed whatever the answer.
                        	confirmDocumentClose(command);
                        }
                        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "setting close finished");
                        synchronized (command) {
                        	// Completion happens under the command's monitor so a thread waiting
                        	// on it is woken consistently.
                        	command.complete();
                        }
                    } catch (Throwable t)  {
                        // Any Throwable, not just an Exception, is passed to the command so its
                        // waiter is released with the failure.
                        command.fail(t);
                    }
                    break;
                }
                case 156 : {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "processing close cmdShutdownApplet");
                    try {
                        boolean confirmed = true;
                        if (document != null) {
                        	confirmed = confirmDocumentClose(command);
                        }
                        // Stop and destroy happen only after the close is confirmed, and a refused
                        // close still completes the command without shutting down.
                        if (confirmed) {
                            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "stopping client");
                            // The client flags are set before each call so that code running
                            // inside stopApplet or destroyApplet already sees them.
                            clientStopped = true;
                            owner.stopApplet();
                            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "stopped client");
                            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "destroying client");
                            clientDestroyed = true;
                            owner.destroyApplet(false);
                            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "destroyed client");
                        }
                        synchronized(command) {
                            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName, "setting close finished cmdShutdownApplet");
                            command.complete();
                        }
                    } catch (Throwable t)  {
                        command.fail(t);
                    }
                    break;
                }
                case 44 :
                {
                    owner.initApplet2();
                    break;
                }
                case 45 :
                {
                    owner.start2();
                    break;
                }
                case 88:
                {
                    setDocuments((PageList)command.argument, command.arg);
                    // Both the main document and any secondary document get the codebase
                    // configuration.
                    configureDocument(ViewONE_AppletImpl.this.getCodeBase(), document);
                    if (document.getSecondaryDocument() != null) configureDocument(ViewONE_AppletImpl.this.getCodeBase(), document.getSecondaryDocument());
                    break;
                }
                case 93:
                {
                    openCurrentDocument();
                    break;
                }
                default:
                    // Unknown codes are ignored, and run() still removes and releases them.
                    break;
	            }
            } finally {
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime()) jiLogManager.logText(logName, "Processed: " + command);
            }
		}

    }
    
    public interface CommandQueue {
        void accept(Command command);
    }
}
