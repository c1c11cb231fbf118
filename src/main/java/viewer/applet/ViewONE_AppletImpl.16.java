package viewer.applet;
import java.net.URL;

import app.annotate.Annotation;
import app.document.DocumentModel;
import app.document.ViewerSettings;
import app.util.ViewerUtil;
import app.util.ThreadUtil;
import app.util.UrlCodec;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;

import valritor.io.CacheManager;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletCallback;

/**
 * <p>Implementation of the ViewONE applet.</p>
 */	
public class ViewONE_AppletImpl
extends    jiAppletContainer 
implements ViewerEventListener, AppletCallback, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI
{
  protected DocumentModel document;
  
  private String codeName;
  private String[] paramNames;
  private String annotationHideFlag;
  private boolean modifying;
  private boolean modified;
  
  private String errorText;
  
  /** <p>JavaScript API permissions.</p> */
  private JsSecurityPolicy permissions;
  
  /** <p>Holds a string value.</p> */
  private class StringHolder
  {
    String value;
  }
  
  /**
   * <p>Delimiters for annotation properties, with their defaults.</p>
   */
  private String annotationPropertyDelimiter1 = "<";
  private String annotationPropertyDelimiter2 = ">";
  private String annotationPropertyDelimiter3 = "=";
  private boolean useDefaultDelimiters;
  
  protected boolean  active; 
  protected String   logName;
  
  
  @Override
  public void requestFocus()
  {
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: requestFocus()");
    try
    {
      ThreadUtil.runLater(new FocusRequest(), logName);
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
   * <p>Passes the focus to the document if it is ready, else to the applet.</p>
   */
  final class FocusRequest
  implements Runnable
  {
    @Override
    public void run()
    {
      if(isDocumentReady())
      {
        if(document != null)
          document.requestFocus();
        else
          ViewONE_AppletImpl.super.requestFocus();
      }
      else
        ViewONE_AppletImpl.super.requestFocus();
    }
  }// endclass FocusRequest
  
  
  /**
   * <p>Tells if the Java document is ready and the image is loaded.</p>
   * @return TRUE if the document is ready and the image is completely loaded.
   */
  @Override
  public boolean isImageOK()
  {
    if(jiLogManager.isTrace(31))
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
    if(!ready && jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: setImageForeColor(" + color + ")");
    if(isDocumentReady() && !ViewerUtil.isEmpty(color))
      document.setImageForeColor(ViewerUtil.parseColor(color));
  }
  
  
  /**
   * <p>Sets the image background color.</p>
   * @param color a Java color or an HTML string.
   */
  @Override
  public void setImageBackColor(String color)
  {
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: setImageBackColor(" + color + ")");
    if(isDocumentReady() && !ViewerUtil.isEmpty(color))
      document.setImageBackColor(ViewerUtil.parseColor(color));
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: setFileNetCOLDTemplateResource(" + templateName + ")");
    if(isDocumentReady())
    {
      ViewerSettings.fileNetCOLDTemplateResource.setValue(templateName, document.getDocumentConfig());
    }
  }
  
  
  /**
   * <p>Sets the streamer URL.</p>
   * @param url Streamer URL; an empty value clears it.
   */
  @Override
  public void setStreamerURL(String url)
  {
    if(jiLogManager.isTrace(31))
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
          if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: saveAnnotations()");
    if(isDocumentReady())
      document.saveAnnotations();
  }
  
  
  /**
   * <p>Tells the applet to start burning annotations.</p>
   * @param allPages
   */
  @Override
  public final void burnAnnotations(boolean allPages)
  {
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: isAnnotationsUpdated()");
    if(isDocumentReady())
      updated = document.isAnnotationsUpdated();
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: isAnnotationToolbar()");
    if(isDocumentReady())
      return document.isAnnotationToolbar();
    else
      return false;
  }// endmethod isAnnotationToolbar()
  
  
  /**
   * <p>Gets the number of annotations on a page which match the indicated
   * search phrase.</p>
   * @param seachPhrase a phrase to search for.
   * @param pageNumber the page to search on.
   * @return the number of matching annotations.
   */
  @Override
  public int getNumAnnotations(String seachPhrase, int pageNumber)
  {
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: getNumAnnotations(" + seachPhrase + ", " + pageNumber + ")");
    if(isDocumentReady() && permissions.checkPermission("getNumAnnotations", 8))
      return document.getNumAnnotations(seachPhrase, pageNumber);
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
      jiLogManager.logText(logName, active + ">JS: signalRender()");
    if(isDocumentReady())
    {
      if(document != null)
        document.signalRender();
      else
      {
        if(jiLogManager.isTrace(31))
          jiLogManager.logText(logName, active + ">JS: signalRender(): Could not send signal to render.");
      }
    }
    else
      if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
    if(jiLogManager.isTrace(31))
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
  
}
