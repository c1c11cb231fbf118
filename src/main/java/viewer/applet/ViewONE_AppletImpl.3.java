package viewer.applet;

import java.applet.Applet;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import ji.applet.support.AppletCallback;
import ji.applet.support.JsShutdownHandler;
import ui.awt.AnnotationGroup;
import ui.awt.ThreadUtil;
import ui.awt.Worker;
import app.document.Command;
import app.document.DocumentModel;
import app.document.PageList;
import app.document.ViewerConfig;
import app.document.ViewerSettings;
import app.io.PropertiesLoader;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import app.util.WritablePropertyMap;
import ji.v1base.jiAppletContainer;
import ji.v1event.ChainableStatusListener;
import ji.v1event.EventMessage;
import ji.v1event.ViewerEventListener;

import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ParameterProvider;

public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener, ParameterProvider, jiTraceParameterProvider,  AppletProvider, jiJavaScriptAPI {
  /**
   * This set is static, so a key is logged once per class, not once per viewer instance.
   */
  private static AnnotationGroup appletWorker = new AnnotationGroup("jiApplet1");
  /////////////////////////////
  ///////////////////////////// HTML and Arguments
  /////////////////////////////////////////////////////////////////////////
  public final Map<String, String> htmlParamsList = new HashMap<>();
  protected DocumentModel document;
  private Applet applet;
  private String[] keyList;
  private String[] valueList;
  private final StringHolder stringHolder = new StringHolder();
  private String settingText;
  private String[] customResources;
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
  private String mayScript;
  private String exitPath;
  private String statusText;
  private AccessPolicy permissions;
  private String cabBase2;
  private String archiveName;
  private PropertyAccess featureSet;
  private String[] extraList;
  private AppletCallback shutdownListener;
  private PropertiesLoader fileIo;
  private boolean applicationReady;
  protected String logName;
  PageList currentDocument;
  private boolean active;
  private boolean destroyed;
  private int initCount = 0;
  private boolean destroying;
  private boolean stopping;
  private Worker commandThread;
  private AppletWorker commandProcessor;
  private WritablePropertyMap imageCache;
  private final void dispatchScriptEvent(EventMessage eventMessage, String eventName, DocumentModel document) {
    try {
      // Only events of type 49 are forwarded, and only while active with a document present and
      // script linking enabled. Link types with no case are ignored, and exceptions are printed,
      // not propagated.
      if (document != null && active && eventMessage.getEventType() == 49) {
        if (document.isScriptLinkEnabled()) {
          if (jiLogManager.isTrace(31)) {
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
        result = (String) imageCache.get(key);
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
    if (jiLogManager.isTrace(33)) {
      jiLogManager.logText(logName, "add command synchronizing");
    }
    // queueCommand calls the synchronized startCommandThread. Both lock this, so the nested lock
    // is reentrant, and creating the thread and enqueueing form one atomic step.
    synchronized (this) {
      if (jiLogManager.isTrace(33)) {
        jiLogManager.logText(logName, "add command synchronized");
      }
      queueCommand(command);
      if (jiLogManager.isTrace(33)) {
        jiLogManager.logText(logName, "add command end synchronized");
      }
    }
  }
  /**
   * Creates the command processor and its thread, if not yet created.
   */
  private synchronized void startCommandThread() {
    if (jiLogManager.isTrace(11)
        || jiLogManager.showAppletMethods
        || jiLogManager.showClose
        || jiLogManager.isTraceTime()) {
      jiLogManager.logText(logName, "Queue Thread: "
                          + commandThread);
    }
    // The thread and the processor are created at most once. An existing processor is reused if
    // only the thread reference is null.
    if (commandThread == null) {
      if (jiLogManager.isTrace(4)) {
        jiLogManager.logText(logName,
                            "Creating new applet command processor thread");
      }
      if (commandProcessor == null) {
        if (jiLogManager.isTrace(4)) {
          jiLogManager.logText(logName,
                              "Creating new applet command processor");
        }
        commandProcessor = new AppletWorker(this);
      }
      commandThread = ThreadUtil.createThread(logName, commandProcessor);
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
    if (jiLogManager.isTrace(31)) {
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
      if (jiLogManager.isTrace(31)) {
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
    if (jiLogManager.isTrace(31)) {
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
      if (jiLogManager.isTrace(31)) {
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
    if (jiLogManager.isTrace(31)) {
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
      if (jiLogManager.isTrace(31)) {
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
    if (jiLogManager.isTrace(31)) {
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
      if (jiLogManager.isTrace(31)) {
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
    if (jiLogManager.isTrace(31)) {
      jiLogManager.logText(logName, active + ">JS: openDoc(" + index + ")");
    }
    // Without the permission, the request is ignored silently.
    if (permissions.checkPermission("openDoc", 2)) {
      if (currentDocument == null) {
        if (jiLogManager.isTrace(31)) {
          jiLogManager.logText(logName, "Attempt to use openDoc(" + index + ") method without a multiple document setup");
        }
        return;
      }
      try {
        if (currentDocument.hasPages() && index >= 0) {
          if (featureSet.isEnabled(ViewerSettings.docThumbsEnabled)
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
    if (jiLogManager.isTrace(31)) {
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
    if (jiLogManager.isTrace(31)) {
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
    if (jiLogManager.isTrace(31)) {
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
    if (jiLogManager.isTrace(11)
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
        if (!ViewerSettings.jpeg2000Embedded(logName, ViewerSettings.disableFixNativeFocusHandler)) {
          removeKeyDispatchers();
        }
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
    }
  }
  
  private void removeKeyDispatchers() {
    if (jiLogManager.isTrace(34)) {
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
    if (jiLogManager.isTrace(34)) {
      jiLogManager.logText(logName, "The top-most parent container for the viewer is " + parentApplet + ".");
    }
    // Only the ancestor reached by the walk is tested. Intermediate containers that are
    // dispatchers are left registered.
    if (parentApplet instanceof KeyEventDispatcher) {
      if (jiLogManager.isTrace(34)) {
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
      if (jiLogManager.isTrace(34)) {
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
    anEvent.apply(this, featureSet);
  }
  private  class StringHolder {
      String value;
    }
  private static boolean debugFlag;

}
