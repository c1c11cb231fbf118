package viewer.applet;

import app.document.PageList;
import app.document.ViewerSettings;
import app.graphic.Dialogs;
import app.io.CacheStreamOpener;
import ji.res.ImageOps;
import ji.res.Messages;
import ji.res.ProductNames;
import ji.res.Resources;
import app.util.AppEnvironment;
import app.util.Base64Encoder;
import app.util.CommonUtil;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.UrlCodec;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;

import valritor.io.CacheManager;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletHost;
import valritor.util.FileInfo;
import valritor.util.SecurityJarInfo;

public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener, AppletHost, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI
{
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
    private String[] parameters;
    private String[] thumbs;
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
    private String[] documentIndexNames;
    private String[] menuNames;
    private String pageLabelNullifier;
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
    private String rotationSetting;
    private String[] headerNames;
    private String annotationTextBold;
    private String bgName;
    private String documentBaseCache;
    private String dialogsEnabled;
    private String flip;
    private String areaZoom;
    private String fileBase;
    private String docBase;
    private String mayscriptTag;
    private String windowName;
    private String keepAlive;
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
    private String printOriginalSizeOverride;
    private String printKeys;
    private String printMenus;
    private String printStickyMenus;
    private String exportFormat;
    private String importPath;
    private String viewButtons;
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
    private String mayScript;
    private String licenseText;
    private String crc32ChecksumFile;
    private String emptyClipboardOnClose;
    private String traceFinalize;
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
    private String toolbarStyle;
    private String autoPaging;
    private String autoPagingAlways;
    private String autoPagingTime;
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
    private String imageSave;
    private String imageSaveServlet;
    private String imageSavePost;
    private String frameOption;
    String[] errorTexts;
    String[] replaceTexts;
    private String noDDrawProperty;
    private String cacheRule;

    private String annotationPropertyDelimiter1 = "<";
    private String annotationPropertyDelimiter2 = ">";
    private String annotationPropertyDelimiter3 = "=";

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
    private String[] overlayBackgroundRotationAdjustmentValues;
    private String[] cacheKeys;
    private String[] overlayRotationOriginXValues;
    private String[] overlayRotationOriginYValues;
    private String[] overlayBackgroundRotationOriginXValues;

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

                if (jiLogManager.isTrace(24)) {
                    jiLogManager.logText(logName, "Reading document parameters from: " + documentName);
                }

                byte[] settingsData = ImageOps.readData(9,
                        documentName, getDocumentBaseText(), 3, 
                        null, null, logName, fileInfo);

                // parseSettings runs before the null check, so it is also handed null when the
                // read fails. The alert below only reports the failure; it does not stop loading.
                imageCache = ViewerUtil.parseSettings(settingsData, logName,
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
            adjustFontScale = getParameterWithDefault("adjustFontScale", null);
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
            int systemColors = (featureSet.getOption(ViewerSettings.systemColorsOption));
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
            errorText = getParameterWithDefault("magBounds",   null);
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
            width = getParameterWithDefault("width",   null);
        } catch (Exception e) { } // width of applet

        try {
            height = getParameterWithDefault("height",   null);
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
        urlList2 = splitParams("overlayBackgroundRotationAngle");
        overlayAdjustmentUnitsValues = splitParams("overlayAdjustmentUnits");
        overlayBackgroundAdjustmentUnitsValues = splitParams("overlayBackgroundAdjustmentUnits");
        overlayAdjustmentStepValues = splitParams("overlayAdjustmentStep");
        markList = splitParams("overlayBackgroundAdjustmentStep");
        overlayRotationCentreValues = splitParams("overlayRotationCentre");
        fontList = splitParams("overlayBackgroundRotationCentre");
        overlayRotationUnitsValues = splitParams("overlayRotationUnits");
        overlayBackgroundRotationUnitsValues = splitParams("overlayBackgroundRotationUnits");

        replaceTexts = splitParams("replaceText");
        errorTexts = splitParams("errorText");
        parameters = splitParams("page");
        imageUrls = splitParams("separator");
        documentIndexNames = splitParams("pagecolor");
        thumbs = splitParams("thumb");
        docThumbs = splitParams("docThumb");
        argValues = splitParams("doc");
        documentUrls = splitParams("hyperlink");
        menuNames = splitParams("pagelabel");
        backgroundColorSpecs = splitParams("pageLabelColor");
        docIndexes = splitParams("thumblabel");
        docNames = splitParams("docThumbLabel");
        attributeNames = splitParams("thumbLabelColor");
        docFlags = splitParams("docThumbLabelColor");
        bar1Buttons = splitParams("bar1button");
        bar2Buttons = splitParams("bar2button");
        bar3Buttons = splitParams("bar3button");
        argumentNames = splitParams("bar4button");
        annotationStamps = splitParams("annotationStamp");
        annotationStampProperties = splitParams("annotationStampProperties");
        alternateUrls = splitParams("annotationDefaultLineColor");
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
            annotationsEnabled = getParameterWithDefault("invert", null);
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
            eventHandler = getParameterWithDefault("eventHandler",   null);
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
            annotationList = getParameterWithDefault("fileButtons", null);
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
            searchWhole = getParameterWithDefault("selectKeys", null);
        } catch (Exception e) {
        }

        try {
            pageMenus = getParameterWithDefault("pageMenus", null);
        } catch (Exception e) {
        }

        try {
            searchLimit = getParameterWithDefault("selectMenus", null);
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
            thumbnailWidth = getParameterWithDefault("viewKeys", null);
        } catch (Exception e) { }

        try {
            thumbnailHeight = getParameterWithDefault("zoomKeys", null);
        } catch (Exception e) { }

        try {
            hideMenu = getParameterWithDefault("viewMenus", null);
        } catch (Exception e) { }

        try {
            hideStatus = getParameterWithDefault("preferenceMenus", null);
        } catch (Exception e) { }

        try {
            helpMenus = getParameterWithDefault("helpMenus", null);
        } catch (Exception e) { }

        try {
            hideSidebar = getParameterWithDefault("scrollbars",   null);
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
        if (featureSet.isEnabled(ViewerSettings.javaPdfUseJAI)) {
            // All four classes must load for jaiAvailable to be set. The first missing one throws
            // ClassNotFoundException, which is caught below, and the flag is left as it was.
            ClassLoader cl = getClass().getClassLoader();

            try {
                cl.loadClass("javax.media.jai.JAI");
                cl.loadClass("com.sun.media.jai.codec.ImageCodec");
                cl.loadClass("com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam");
                cl.loadClass("jj2000.j2k.IntegerSpec");
                featureSet.setEnabled(ViewerSettings.jaiAvailable, true);
                jiLogManager.logText(logName, "JAVA PDF (J) can load JAI.");
            } catch (Exception e) {
                jiLogManager.logText(logName, "Java PDF (J) cannot load JAI.");
            }
        }

        if (featureSet.isEnabled(ViewerSettings.filenetGroup)) {
            int filenetSystem = featureSet.getInt(ViewerSettings.filenetSystem);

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
                            featureSet.setEnabled(ViewerSettings.securityDialogJarPresent, true);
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
            String tempsix2 = featureSet.getString(ViewerSettings.securityDialogClass);

            // Check whether a security dialog class is configured
            if (!ViewerUtil.isBlank(tempsix2)) {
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
        featureSet.readParameters(this);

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
}
