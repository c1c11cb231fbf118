package viewer.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;
import java.util.Locale;

import ji.applet.support.DebugLog;
import ui.awt.AnnotationGroup;
import ui.awt.ComponentUtils;
import app.document.Document2;
import app.document.DocumentItem;
import app.document.PageList;
import app.document.ViewerSettings;
import ji.document.pool.DocumentPoolItemKey;
import font.FontRegistry;
import font.FontUtils;
import app.graphic.Dialogs;
import app.io.ProductInfo;
import app.io.PropertiesLoader;
import ji.logging.jiLogger;
import ji.pool.PoolItem;
import ji.pool.ResourcePool;
import ji.res.ImageOps;
import ji.res.Messages;
import app.util.ColorTheme;
import app.util.LoadResult;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.EventDispatcher;
import ji.v1event.ViewerEventListener;

import valritor.io.CacheManager;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.StartupAware;

/**
  * An applet that contains image datafiles
  *
  */
public class ViewONE_AppletImpl
    extends jiAppletContainer
    implements ViewerEventListener, StartupAware,
    jiTraceParameterProvider,
    AppletProvider, jiJavaScriptAPI {

    /** the document viewer component */
    protected Document2 document;
    /** Pool item wrapping the document when pooling is enabled */
    private PoolItem poolEntry;
    /**
     * Static, so one pool is shared by every instance loaded by the same class loader.
     */
    static ResourcePool pool;
    private boolean usePool;
    private String language;
    private String appletTitle;
    private String codeName;
    private String fontProperty;
    private String hyperlink;
    private String contextFlag;
    private String[] documentUrls;
    private String[] extraDocumentUrls;
    private String[] docThumbs;
    private String helpUrl;
    private String[] annotationFiles;
    private String annotationStart;
    private String[] customResources;
    private String alternateDocument;
    private String[] indexes;
    private String cacheKey2;
    private String[] printHeaders;
    private String[] printFooters;
    private String[] bar1Buttons;
    private String[] bar2Buttons;
    private String[] bar3Buttons;
    private String[] argumentNames;
    private String annotationTemplate;
    private String annotationNoteSize;
    private String fontFaceDefault;
    private String fontBoldFlag;
    private String archivePath;
    private String fontSize;
    private String errorMessage;
    private String annotationFont;
    private String printingNotesText;
    private String printNoteAnnotation;
    private String annotationsEnabled;
    private String annotationLocalSave;
    private String toolbarFlag;
    private String annotateEdit;
    private String annotationSnap;
    private String startPage;
    private String[] headerNames;
    private String fontSmoothing;
    private String displayWidth;
    private String displayHeight;
    private String statusBar;
    private String toolbarHeight;
    private String scrollbarsFlag;
    private String uiScale;
    private String mayscriptTag;
    private String windowName;
    private String daemonHost;
    private String daemonPort;
    private String printTitle;
    private String bootScript;
    private String allButtons;
    private String bundleName;
    private String backgroundImage2;
    private String imageBackColor;
    private String printHeader;
    private String printDuplex;
    private String printOrientation;
    private String printAnnotations;
    private String printScaled;
    private String eventHandler;
    private String annotationHideFlag;
    private String serverEventInterest;
    private String serverEventHandler;
    private String serverFileMonitor;
    private String logHandler;
    private String documentId;
    private String titleText;
    private String cacheFlag;
    private String tooltipsFlag;
    private String adjustOptions;
    private String adjustControls1;
    private String adjustControls4;
    private String adjustControls8;
    private String adjustControls24;
    private String adjustBars;
    private String brightness;
    private String contrast;
    private String gamma;
    private String cachePath;
    private String cursorName;
    private String hoverName;
    private String cancelUrl;
    private String defaultRotateDoc;
    private String defaultTransformDoc;
    private String scrollEnabled;
    private String maxImageBytesParam;
    private String memoryLimit;
    private String offsetX;
    private String offsetY;
    private String defaultFontHeight;
    private String fontScale;
    private String fontSizeBase;
    private String listPanelFlag;
    private String commentsFlag;
    private String fileButtonClose;
    private String fileButtonSave;
    private String annotationStamps;
    private String annotationArrows;
    private String annotationLines;
    private String annotationHighlights;
    private String annotationRedactions;
    private String bookmarkUrl;
    private String bookmarkTitle;
    private String documentBase;
    private String documentBaseFlag;
    private String copyAllowed;
    private String readOnlyFlag;
    private String licenseKey2;
    private String licenseKey;
    private String buttonOpen;
    private String buttonPrint;
    private String buttonZoom;
    private String buttonRotate;
    private String buttonInvert;
    private String gridOptionsA;
    private String gridOptionsB;
    private String buttonMagnifier;
    private String gridOptionsC;
    private String buttonFlip;
    private String gridOptionsD;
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
    private String pageModeOptions;
    private String buttonThumbs;
    private String buttonSidebar;
    private String buttonSave;
    private String buttonSelect;
    private String buttonUndo;
    private String buttonClose;
    private String multiPage;
    private String backColor;
    private String highlightColor;
    private String activeColor;
    private String activeColor1;
    private String activeColor2;
    private String licenseOwner;
    private String licenseText;
    private String burnAnnotations;
    private String eventHandlerError;
    private String traceFinalize;
    private String fitMode;
    private String sidebarWidth;
    private String imageBoundsText;
    private String errorDetail;
    private String docCompare;
    private String defaultLinkViewer;
    private String errorText;
    private String enableSelect;
    private CommandQueue pendingCommands;
    private String enableCopy;
    private String rotationSetting;
    private String autoPaging;
    private String autoPagingAlways;
    private String autoPagingTime;
    private String autoPagingMode;
    private String rulerColor;
    private String rulerUnits;
    private String angleUnits;
    private String measurementScale;
    private String fontName;
    private String fontList;
    private String fontSizeDefault;
    private String fontPath;
    private String fontSizeC;
    private PropertyAccess featureSet;
    private String fileMonitorInterval;
    private String buttonBookmarks;
    private String annotationSaveServlet;
    private String sessionTimeout;
    private String annotationUser;
    private String annotationGroup;
    private String annotationDefaults;
    private String annotationPermissions;
    private boolean docCompareEnabled;
    private String[] alternateUrls1;
    private String[] alternateUrls2;
    private String[] alternateUrls3;
    private String hideRuler;
    private String pageNumbersFlag;
    private String[] buttonNames;
    private String[] buttonIcons;
    private String sourceName;
    private String adminFlag;
    private boolean userAdmin;
    AppletSession session;
    String[] extraOptions;
    String[] parameters;
    private String noDDrawProperty;
    private boolean openInProgress;
    protected boolean active;
    private boolean applicationReady;
    private int startCount = 0;
    private boolean destroying;
    private boolean stopping;
    private String helpText;
    private String timeoutValue;
    private String[] helpLinks;
    private String[] menuItems;
    private String[] popupItems;
    private String[] hiddenButtons;
    private CommandQueue commandProcessor;
    protected boolean showUi = true;
    private LoadResult loadResult;
    private AnnotationGroup eventPropagation;
    private AnnotationGroup eventFilter;
    private boolean hiddenFlag;
    private boolean resizing;
    private static String pendingStartup;
    private PropertiesLoader propertiesLoader;
    private boolean embeddedMode;
    protected String logName;
    PageList documentList;
    private final Object instanceLock = new Object();
    /**
     * Shared by all instances; instanceLock is per instance.
     */
    static final Object staticLock = new Object();
    final Object commandLock = new Object();
    private int selectedIndex = -1;
    private int pendingPage;

    /**
     * Focuses the document once it is ready and present, otherwise the applet. super.requestFocus
     * calls the container's implementation directly, bypassing any override in this class.
     */
    final class FocusRequest
        implements Runnable {
      @Override
      public void run() {

        if (ViewONE_AppletImpl.this.isDocumentReady()) {
          if (ViewONE_AppletImpl.this.document != null) {
            ViewONE_AppletImpl.this.document.requestFocus();
          } else {
            ViewONE_AppletImpl.super.requestFocus();
          }
        } else {
          ViewONE_AppletImpl.super.requestFocus();
        }

      }
    }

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
  public void initializeImage(boolean startMode, ProductInfo logger, ViewerSettings config) {
    ViewerUtil.prepare(this);

        boolean documentCreated = false;
        // Starts true so that any exception or early exit is treated as a failure. Only the two
        // explicit assignments below clear it, and the finally block releases the command
        // processor only while it is still true.
        boolean startFailed = true;
        int stage = 0;
        // Non-zero only between acquiring and creating the document (set to 1 before pooling,
        // reset to 0 once the document exists). The failure dialog in the finally block appears
        // only when startup failed inside that window.
        int errorState = 0;

        if (jiLogManager.isTrace(11) || (jiLogManager.showAppletMethods == true)
        || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime())
    )
        jiLogManager.logText(logName, "jiStartInit1");
        // Progress marker; its last value is written to the log when a failed start releases the
        // command processor.
        int step = 1;
    try {
      processUpdates();

      // Initialize from property settings
            try {
                // Each entry is "name=value", split at the first '=', so "a=b=c" gives name "a"
                // and value "b=c". An entry without '=' makes indexOf return -1, and substring(0,
                // -1) throws. That exception is caught per entry, so later entries are still
                // applied.
                if (this.parameters != null) {
                    for (int i = 0; i < this.parameters.length; i++) {
                        try {
                          int p = this.parameters[i].indexOf("=");
                            Messages.setProperty(ViewerUtil.cleanValue(this.parameters[i].substring(0, p)),
                                                 ViewerUtil.cleanValue(this.parameters[i].substring(p + 1)));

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
        featureSet.setEnabled(ViewerSettings.documentCompare, false);
      }

      // Order matters: when toolbarExpandAllowed is disabled, display mode 2 overrides any
      // rotationSetting value.
      if (this.rotationSetting != null)
        ViewerUtil.setDisplayMode(parseIntValue(this.rotationSetting));
      if (!featureSet.isEnabled(ViewerSettings.toolbarExpandAllowed)) {
        ViewerUtil.setDisplayMode(2);
      }

      // Set the background color
      if (this.backColor != null) {
        try {
          ThreadUtil.getColorScheme().setBackgroundColor(this.backColor);
          if (ThreadUtil.getSchemeFor(logName) instanceof ColorTheme) {
            this.setBackground(ViewerUtil.parseColor(this.backColor));
          }
        } catch (Exception ex) {
          jiLogManager.handleException(logName, ex);
        }
      }

        // activeColor1 takes precedence; activeColor is used only when activeColor1 is absent.
        if (this.activeColor1 != null) {
            try {
            ThreadUtil.getColorScheme().setActiveColor(this.activeColor1);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    } else if (this.activeColor != null) {
            try {
            ThreadUtil.getColorScheme().setActiveColor(this.activeColor);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

        if (this.activeColor2 != null) {
            try {
            ThreadUtil.getColorScheme().setSecondaryColor(this.activeColor2);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

      // A hidden applet still goes through UI setup.
      if (this.hiddenFlag)
        showUi = true;

      if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
          || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit2");
            if (this.document != null) {
            startFailed = false;

      } else {

        getSize();

              // Both flags are reassigned from trace setting 38, replacing any earlier values.
              jiLogManager.showClose = jiLogManager.isTrace(38);
        jiLogManager.monitorWaitLoops = jiLogManager.isTrace(38);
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

          if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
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
            if (container == null && jiLogManager.isTrace(1)) {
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
              if (ViewerUtil.isShuttingDown(parentId)) {
                ViewerUtil.setShuttingDown(parentId, false);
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
          if (jiLogManager.isTrace(11)) {
            jiLogManager.logText(logName, "Failure creating pooled document");
          }
        }

      }

      step = 7;

      // Select which RenderingModel to use
      if (!featureSet.isEnabled(ViewerSettings.classicToolbar)) {
        String renderingModelOption = featureSet.getString(ViewerSettings.renderingModel);
        if ("modern".equals(renderingModelOption) || "undefined".equals(renderingModelOption)) {
          ThreadUtil.getColorScheme().setModernRendering(true);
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

      if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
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
        boolean btemp = false;

        if (this.bar1Buttons != null) {
                        for (int i = 0; i < this.bar1Buttons.length; i++) {
              document.addToolbarButton(this.bar1Buttons[i], 1);
            }
            btemp = true;
        }

                if (this.bar2Buttons != null) {
                        for (int i = 0; i < this.bar2Buttons.length; i++) {
              document.addToolbarButton(this.bar2Buttons[i], 2);
            }
            btemp = true;
        }

        if (this.bar3Buttons != null) {
                    for (int i = 0; i < this.bar3Buttons.length; i++) {
              document.addToolbarButton(this.bar3Buttons[i], 3);
            }
            btemp = true;
        }

        if (this.argumentNames != null) {
              document.setArgumentNames(this.argumentNames);

        }
        if (btemp) {
              document.rebuildToolbars();
        }

      documentCreated = true;

      if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
         || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit4");
            document.setFileBase(getFileBase());

      }

            // With a null layout, position and size come from applyBounds, queued further down.
            if (documentCreated || startMode || this.hiddenFlag) {
        if (showUi) {
        getContentPane().setLayout(null);
        getContentPane().add(document);
        }

        if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
             || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
          jiLogManager.logText(logName, "jiStartInit5");

       // Null or empty values leave the page and image backgrounds unchanged.
       if ((this.backgroundImage2 != null) && (!ViewerUtil.isEmptyValue(this.backgroundImage2))) {
          document.setPageBackground(ViewerUtil.parseColor(this.backgroundImage2));
       }

       if ((this.imageBackColor != null) && (!ViewerUtil.isEmptyValue(this.imageBackColor))) {
                      document.setImageBackground(ViewerUtil.parseColor(this.imageBackColor));
       }

            if (this.enableSelect != null) {
                document.setSelectEnabled(isTrueValue(this.enableSelect));
            }
            // Disabling copy also switches off the hot-keys property for this logName.
            if (this.enableCopy != null) {
                boolean ebool = isTrueValue(this.enableCopy);
                document.setCopyEnabled(ebool);
                if (!ebool)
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

      if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
              || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
        jiLogManager.logText(logName, "jiStartInit6a");
            if (PropertyAccess.getBooleanProperty(ViewerSettings.hideAnnotationButtonsInHtmlOnly,
                                                 this.logName)) {
              document.setAnnotationButtonsVisible(false);
            }
      if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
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
      document.setGridEnabled(isTrueValue(this.gridOptionsA));
    }
    if (this.gridOptionsB != null) {
      // The parsed list is padded or cut to exactly 11 flags. Missing entries stay false and
      // extras are ignored, so "true,false" gives true, false and nine falses. The same rule holds
      // for gridOptionsC and gridOptionsD below.
      boolean[] zoneOptions = ViewerUtil.parseBooleanList(this.gridOptionsB);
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
    boolean[] zoneOptions = ViewerUtil.parseBooleanList(this.gridOptionsC);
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
    boolean[] zoneOptions = ViewerUtil.parseBooleanList(this.gridOptionsD);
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
        String[] tempOptions = ViewerUtil.splitList(this.pageModeOptions);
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

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit7");

      if (this.cacheFlag != null) {
  ViewerUtil.cacheEnabled = isTrueValue(this.cacheFlag);
}
      if (this.titleText != null) {
  document.setTitleText(this.titleText);
}

      this.configureDocument(baseUrl, this.document);

      // Non-numeric entries become font 0; the array keeps one slot per header name.
      if (this.headerNames != null) {
        int[] fonts = new int[this.headerNames.length];
        for (int h = 0; h < this.headerNames.length; h++) {
          fonts[h] = ViewerUtil.parseIntDefault(this.headerNames[h], 0);
        }
        document.setHeaderFonts(fonts);
      }

            if (this.fontProperty != null) {
                // A value that does not parse gives 25.0.
                document.setFontProperty(ViewerUtil.parseDoubleDefault(this.fontProperty, 25.0));
            }

      document.setScaleOption(config.getValue(ViewerSettings.scaleOption));

      document.setViewMode(config.getValue(ViewerSettings.viewModeOption));
      document.setNwViewMode(config.getValue(ViewerSettings.nwViewModeOption));

      if (showUi) {
        if (this.annotateEdit != null) {

              document.setAnnotateEdit(isTrueValue(this.annotateEdit));
        }
      }
            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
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

                if (!ViewerUtil.isEmptyValue(this.document.getOptionValue(ViewerSettings.annotationBurnURL))) {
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
        if ((this.documentList != null) && (this.documentList.getCount() > 0)) {
          document.setDocumentListMode(true, true);
          if (featureSet.isEnabled(ViewerSettings.thumbnailsEnabled)) {
            if (this.docThumbs != null) {
              document.setThumbnailDocuments(this.docThumbs, true);
            } else {
              if (featureSet.isEnabled(ViewerSettings.preloadDocumentParams)) {
                synchronized (this.documentList) {
                  int ntemp = this.documentList.getCount();
                  for (int i = 0; i < ntemp; i++) {
                      this.loadDocumentParams(this.documentList, i, true);
                  }
                }
                document.setDocumentList(this.documentList, false);
              } else {
                document.setThumbnailDocuments(this.documentList.getDocumentNames(), false);
              }
            }
          }

        }

                if (this.listPanelFlag != null) {
                    document.setListPanel(isTrueValue(this.listPanelFlag));
                }
                if (this.commentsFlag != null) {
                    document.setComments(isTrueValue(this.commentsFlag));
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
            }

            if (this.printTitle != null) {
                ViewerUtil.printTitleEnabled = isTrueValue(this.printTitle);
            }
            if (this.bootScript != null) {
        document.setBootScript(isTrueValue(this.bootScript));
            }
            if (this.copyAllowed != null) {
        document.setCopyAllowed(isTrueValue(this.copyAllowed));
            }
            document.setPrintEnabled(
          this.document.isOptionSet(ViewerSettings.printEnabled));
            // An empty value clears the base. Otherwise it is resolved against the code base, and
            // a resolution that yields no URL fails the cast; that exception is caught and printed
            // without stopping startup.
            if (this.documentBase != null) {
                try {
          if (ViewerUtil.isEmptyValue(this.documentBase)) {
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
                    document.setBookmarkTitle(isTrueValue(this.bookmarkTitle));
                }
                if (this.bookmarkUrl != null) {
                    document.setBookmarkUrl(isTrueValue(this.bookmarkUrl));
                }

        document.setWatermark(config.isEnabled(ViewerSettings.watermarkEnabled));

                // Read-only defaults to true when the parameter is absent, but only while the UI
                // is being configured.
                if (this.readOnlyFlag != null) {
            document.setReadOnly(isTrueValue(this.readOnlyFlag));
                } else {
            document.setReadOnly(true);

                }
                if (this.bundleName != null) {
                    document.setBundle(isTrueValue(this.bundleName));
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
        this.applyRulerUnits(ViewerUtil.cleanValue(this.rulerUnits.toLowerCase()));
      }
      // Matched by prefix after cleaning and lower-casing: "dms…" gives 1, "rad…" gives 2,
      // anything else including unknown text gives 0. The field itself is overwritten with the
      // cleaned value.
      if (this.angleUnits != null) {
        this.angleUnits = ViewerUtil.cleanValue(this.angleUnits.toLowerCase());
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

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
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
      boolean[] tempOptions = ViewerUtil.parseBooleanList(this.adjustControls1);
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
      boolean[] tempOptions = ViewerUtil.parseBooleanList(this.adjustControls4);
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
      boolean[] tempOptions = ViewerUtil.parseBooleanList(this.adjustControls8);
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
      boolean[] tempOptions = ViewerUtil.parseBooleanList(this.adjustControls24);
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
  document.setGamma((parseIntValue(this.gamma) * 512) / 100);
}
  if (this.cursorName != null) {
  document.setCursorEnabled(isTrueValue(this.cursorName));
}
  if (this.hoverName != null) {
  document.setHoverEnabled(isTrueValue(this.hoverName));
}

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit11");

      // Any of brightness, contrast or gamma turns cursor and hover on. This overrides cursorName
      // and hoverName, which were just applied.
      if ((this.brightness != null) || (this.contrast != null) || (this.gamma != null)) {
        document.setCursorEnabled(true);
        document.setHoverEnabled(true);

      }

      // Reset on every start so an earlier start's admin state is not carried over.
      this.userAdmin = false;

      if (this.sourceName != null) {
    document.setSourceName(this.sourceName);
  }

  if (this.adminFlag != null) {

            this.userAdmin = isTrueValue(this.adminFlag);
            document.setUserAdmin(this.userAdmin);

  }

  if (showUi) {

    if (this.annotationStamps != null) {
      document.setAnnotationStamps(isTrueValue(this.annotationStamps));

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

    document.setFullScreenButton(config.isEnabled(ViewerSettings.fullScreenAllowed));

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
    if (!featureSet.isEnabled(ViewerSettings.classicToolbar)) {
      document.buildToolbars();

    }

    String lDelimiter = getDelimiter(1);

    String rDelimiter = getDelimiter(2);

    String cDelimiter = getDelimiter(3);

        // Buttons from parameters are added first, then those from the document's option lists;
        // the final argument tells the two sources apart.
        document.addCustomButtons(this.buttonNames, this.buttonIcons, lDelimiter, rDelimiter, cDelimiter, false);

        document.addCustomButtons(document.getStringList(ViewerSettings.customButtonNames),
                                              document.getStringList(ViewerSettings.customButtonIcons),
                                              lDelimiter, rDelimiter, cDelimiter, true);

    if (featureSet.isEnabled(ViewerSettings.classicToolbar)) {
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

    document.setKeyboardShortcuts(featureSet.isEnabled(ViewerSettings.keyboardShortcuts));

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

                if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                    || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                    jiLogManager.logText(logName, "jiStartInit12");
            if (this.documentId != null)
                document.setDocumentId(this.documentId);
            if (this.startPage != null)
                document.setStartPage(parseIntValue(this.startPage));

            if (this.toolbarHeight != null)
                document.setToolbarHeight(parseIntValue(this.toolbarHeight));
            if (this.sidebarWidth != null)
                document.setSidebarWidth(parseIntValue(this.sidebarWidth));
            if (this.statusBar != null)
                document.setStatusBar(isTrueValue(this.statusBar));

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
                    document.setImageBounds(parseRectangle(this.imageBoundsText));
          }
            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A1");

            if (this.hyperlink != null) {
        Object hyperlinkURL = ViewerUtil.resolveUrl(baseUrl, this.hyperlink, logName);
        if (hyperlinkURL != null) {
            document.setHyperlink((URL) hyperlinkURL, this.getAppletContext(),
                    isTrueValue(this.contextFlag));
        }
            }

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A2");

            try {
        document.initPrinting();
        // The data folder is resolved against the file base, or cleared when not configured. A
        // failure here is logged and startup continues.
        if (config.getString(ViewerSettings.dataFolder) != null) {
                    Object url = ViewerUtil.resolveUrl(this.getFileBase(),
                            ViewerUtil.cleanValue(config.getString(
                                            ViewerSettings.dataFolder)), logName);
              document.setDataFolder(url);

            } else
              document.clearDataFolder();
            } catch (Exception exx) {
                jiLogManager.handleException(logName, exx);
            }

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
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
                document.setCodeName(parseIntValue(this.codeName));
            }
            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A4");
            // Ensure the background is set
            if (this.backColor != null) {
                try {
                    boolean recolorNeeded = false;
            Color bColor = ViewerUtil.parseColor(this.backColor);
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
                        document.setBackground(ViewerUtil.parseColor(this.backColor)
                                );
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }
         }
            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A5");
            validate();
            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit12A6");
            if (document != null) {
            document.setDaemon(this.daemonHost, parseIntValue(this.daemonPort));
            }
            if (showUi) {
                if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                                        || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                    jiLogManager.logText(logName, "jiStartInit12A7");
                // showUi doubles as the success flag for UI initialisation. initialize() returning
                // true clears it, and only a cleared showUi lets the licence and open block below
                // run. If initialize() fails, or the applet is destroying, stopping or shutting
                // down, that block is skipped. startFailed then stays true, unless the document
                // existed on entry, and the start is torn down.
                if (!this.destroying && !stopping && !ViewerUtil.isShuttingDown(logName)) {

                    if (document.initialize(this))
                    {
                        showUi = false;
                        document.attachApplet(this);
                        if (!ViewerUtil.isShuttingDown(logName)) {
                            // Shutdown support is installed only if shutdown has not begun during
                            // initialisation.
                            initShutdownSupport();
                        }
                    }
                    else {
                DebugLog.log(this.logName, "Not initing shutdown support, startup was unsuccessful");
          }
                }
            }

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit13");
            if (jiLogManager.isTraceNet()) {
                jiLogManager.logText(logName, "Applet paramaters processed");
            }

            document.setParametersProcessed(true);

            if (!showUi && !destroying && !stopping) {

                // A licensed document clears startFailed and proceeds to open. licenseText takes
                // precedence over licenseKey and licenseKey2.
                if (document.isLicensed()) {
                    if ((jiLogManager.isTrace(11)))
            jiLogManager.logText(logName, "jiStartInit license is ok");

                    startFailed = false;

                    if (licenseText != null) {
                        document.setLicense(licenseText);

                }
                else {

                                    boolean postItems = featureSet.isEnabled(ViewerSettings.postLicenseItems);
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

                        if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                         || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                            jiLogManager.logText(logName, "jiStartInit12B");
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Open doc");
                        }
                        openDocInternal(true);
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Done 1");
                        }
                    } else {
                        if ((jiLogManager.isTrace(11)))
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
                                Object imageUrl = ViewerUtil.resolveUrl(baseUrl, documentUrls[u], logName);
                if ((imageUrl != null) && (imageUrl instanceof URL)) {
                    urls[u] = (URL) imageUrl;
                }
              }
                            document.setDocumentUrls(urls, getAppletContext(),
                           isTrueValue(this.contextFlag));
                    }
            }
            }

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit14");

            // Reached only when not destroying or stopping. On failure the image is torn down,
            // applicationReady set, and a mid-grey (153,153,153) background shown. On success
            // active is set only if no open is still in progress.
            if (!this.destroying && !stopping) {
              if (startFailed) {
                destroyImage();
                this.applicationReady = true;
                if ((jiLogManager.isTrace(11)))
                  jiLogManager.logText(logName, "jiStartInit destroying image due to start failure");
                ThreadUtil.getColorScheme().setFallbackBackground(new Color(0x99, 0x99, 0x99));
                setBackground(new Color(0x99, 0x99, 0x99));
              } else {
                if (showUi && config.isEnabled(ViewerSettings.requestFocusOnStart)) {
                    document.requestFocus();
                }

                if (!this.openInProgress)
        this.active = true;
              }
            }
        } catch (Throwable ex) {

          if ((jiLogManager.isTrace(11)))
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

          if ((jiLogManager.isTrace(11)))
          jiLogManager.logText(logName, "jiStartInit startFailed=" + startFailed);

                } catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }

                    commandProcessor.release();
                    if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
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

            if ((jiLogManager.isTrace(11)) || (jiLogManager.showAppletMethods == true)
                || (jiLogManager.showClose == true) || (jiLogManager.isTraceTime()))
                jiLogManager.logText(logName, "jiStartInit15");

    }

}
