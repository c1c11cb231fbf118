package viewer.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import ui.awt.ThreadUtil;
import app.document.PageList;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.AlertPanel;
import app.io.ProductInfo;
import app.io.PropertiesLoader;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import app.util.WritablePropertyMap;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.StartupCallback;

/**
 * ViewONE applet implementation.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener, StartupCallback, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI {

  protected Document2 document;

  private String[] paramNames;

  private String[] menuNames;

  private String[] backgroundColorSpecs;

  private String[] docIndexes;

  private String[] docNames;

  private String[] attributeNames;

  private String[] docFlags;

  private String enhance;

  private String enhanceMode;

  private String baseUrl;

  private String appletTitle;

  private String annotationsEnabled;

  private String documentLoadUrl;

  private String[] headerNames;

  private String annotationTextBold;

  private String keepAliveTime;

  private String bootState;

  private String annotationHideFlag;

  private String annotationList;

  private String errorText;

  private String annotateEdit;
  private String annotationSave;

  /** The annotation save servlet. */
  private String annotationSaveServlet;

  /** The annotation save post name. */
  private String annotationSavePost;

  /** The annotation post prefix. */
  private String annotationPostPrefix;

  MessagePanel applicationHandler;

  AlertPanel appletMessage;

  /** Open is in progress. */
  private boolean openInProgress;

  protected boolean active;

  private WritablePropertyMap imageCache;

  /**
   * This is static, so the flag is shared by every instance of this class loaded by the same class
   * loader.
   */
  private static boolean shutdownPending;

  private PropertiesLoader fileIo;

  private boolean applicationReady;

  protected String logName;

  PageList currentDocument;

  private final Object dispatchLock = new Object();

  /*
   * Holds a string value.
   */
  private class StringHolder {
    String value;
  }
  
  private Document2 createDocument(
    boolean server,
    Applet applet,
    ViewONE_AppletImpl viewOneApplet,     
    ProductInfo productInfo,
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
      appletMessage = new AlertPanel(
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
      if(jiLogManager.isTrace(11)) {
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
        if(jiLogManager.isTrace(11)) jiLogManager.logText(logName,"Look and Feel set to: "+ laf);
      } else {
        if(jiLogManager.isTrace(11)) jiLogManager.logText(logName,"Could not find requested Look and Feel so left as default.");
      } // end else use default
    } catch (Exception e) {
        String msg = e.getMessage();
        if(msg==null) msg = e.toString();
        jiLogManager.logText(logName,"Could not set the system Look and Feel: "+msg);
        jiLogManager.handleException(logName,e);
    }
  } // end setLookAndFeel


  private void applyColors() {
    Color[] mbg = null;
    Color[] abg = null;
    Color[] cbg = null;
    if (backgroundColorSpecs != null) {
      // Each colour array stays null when its specification array is null. Otherwise it has one
      // parsed entry per specification, in the same order.
      mbg = new Color[backgroundColorSpecs.length];
      for (int i = 0; i < backgroundColorSpecs.length; i++) {
        mbg[i] = ViewerUtil.parseColor(backgroundColorSpecs[i]);
      }
    }
    if (docFlags != null) {
      abg = new Color[docFlags.length];
      for (int i = 0; i < docFlags.length; i++) {
        abg[i] = ViewerUtil.parseColor(docFlags[i]);
      }
    }
    if (attributeNames != null) {
      cbg = new Color[attributeNames.length];
      for (int i = 0; i < attributeNames.length; i++) {
        cbg[i] = ViewerUtil.parseColor(attributeNames[i]);
      }
    }

    document.setColors(menuNames, mbg, docIndexes, abg);

    // Background colours are applied only when at least one of the two arrays is present.
    if (docNames != null || cbg != null) {
      document.setBackgroundColors(docNames, cbg);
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
    if (jiLogManager.isTrace(31)) {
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
        if (jiLogManager.isTrace(31)) {
          jiLogManager.logText(logName,
                               active + ">JS: setAnnotationHideButtons(" +
                               bval + ") failed - viewer not ready");
        }
      }
    } else {
      if (jiLogManager.isTrace(31)) {
        jiLogManager.logText(logName,
                             active + ">JS: setAnnotationHideButtons(" + bval +
          ") failed - JS not ready");
      }
    }
  }
  
  @Override
  public void setAnnotationHideContextButtons(String bval) {
    if (jiLogManager.isTrace(31)) {
      jiLogManager.logText(logName,
                           active + ">JS: setAnnotationHideContextButtons(" + bval +
        ")");
    }
    if (isDocumentReady()) {
      ViewerSettings.annotationHideContextButtons.setValue(bval,document.getDocumentConfig());
      if(document != null) document.requestRefresh(true);
    }
  }

  /**
   * Sets the annotationHideContextButtonsIds property from JavaScript.
   */
  @Override
  public void setAnnotationHideContextButtonsIds(String bval) {
    if (jiLogManager.isTrace(31)) {
      jiLogManager.logText(logName,
                           active + ">JS: setAnnotationHideContextButtonsIds(" + bval +
        ")");
    }
    if (isDocumentReady()) {
      ViewerSettings.annotationHideContextButtonsIds.setValue(bval,document.getDocumentConfig());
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
    if (jiLogManager.isTrace(31)) {
      jiLogManager.logText(logName,
                           active + ">JS: setDocumentCookies(<hidden>)");
    }
    if (isDocumentReady()) {
      if (document != null)
        document.putSetting(ViewerSettings.documentCookies, new String(bval));
      else {
        if (jiLogManager.isTrace(31)) {
          jiLogManager.logText(logName,
                               active + ">JS: setDocumentCookies(<hidden>) failed - image not ready");
        }
      }
    } else {
      if (jiLogManager.isTrace(31)) {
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
      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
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
          ThreadUtil.createThread(logName, new SyncDocOpener(drawFile));
      }

      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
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
          if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
            jiLogManager.logText(logName, "A-jiOpenDoc1");
          
          openApplet(drawFile);
          
          if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
            jiLogManager.logText(logName, "A-jiOpenDoc2");
        }
      } catch (Exception e) {
          // Exceptions mentioning "null" are only printed when tracing.
          if (e.toString().toLowerCase().indexOf("null") < 0 || jiLogManager.isTrace(11))
            e.printStackTrace();
      }
    } catch (Throwable e) {
      throw e;
    }
  } // end openDocument
  
}
