package viewer.applet;
import java.awt.Color;
import java.net.URL;

import app.document.Document2;
import app.document.PageList;
import app.document.ViewerSettings;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import app.io.PropertiesLoader;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletCallback;

/**
 * Applet entry point for the JavaScript API. Most calls do nothing until isDocumentReady() is true
 * and the named permission check passes, and each call is logged at trace level 31.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener,AppletCallback,jiTraceParameterProvider,AppletProvider,jiJavaScriptAPI
{
  protected Document2 document;
  private String currentDocName, codeName;
  private String[] paramNames, docThumbs, argumentNames;
  // Instance variables
  private String bootScript, annotationHideFlag, errorText;
  private JsSecurityPolicy permissions;
  private PropertyAccess featureSet;
  private String[] alternateUrls;

  Object[] pageData;
  URL[] separatorUrls;
  Object[] pageIndex;
  String[] labelTexts, labelSubTexts;
  Color[] labelColors, labelSubColors;
  String[] docLabelTexts;
  Color[] docLabelColors;
  protected boolean active;
  private PropertiesLoader fileIo;
  private boolean applicationReady;
  protected String logName;
  PageList currentDocument;

  @Override
  @Deprecated
  public void openByteArray(byte[] data, int page)
  {
    if (jiLogManager.isTrace(31))jiLogManager.logText(logName, active+">JS: openByteStream(<data>, "+page+")");
    if (isDocumentReady()){
      // All three permission levels must pass before the bytes are opened. Null data is only
      // logged.
      if (permissions.checkPermission("openByteStream",2) &&
          permissions.checkPermission("openByteStream",3) &&
        permissions.checkPermission("openByteStream",9)){
        if (data!=null) document.openBytes(data,page);
        else if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: openByteStream(<data>, "+page+") failed - empty data");
      }
    }else{
      if (jiLogManager.isTrace(31))jiLogManager.logText(logName, active+">JS: openByteStream(<data>, "+page+") failed - JS not ready");
    }
  }

  @Override
  public void openList(String listUrl,int page)
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: openList("+listUrl+", "+page+")");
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
    if (jiLogManager.isTrace(31))jiLogManager.logText(logName, active+">JS: reloadList()");
    if (isDocumentReady()&&permissions.checkPermission("reloadList",2))
      document.reloadList();
  }

  /**
   * Starts a new multi-document list of i slots. The open document is closed and the old list
   * cleared first, and the current name and document names are reset.
   */
  @Override
  public void initializeDocumentArray(int i) {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: initializeDocumentArray("+i+")");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setDocumentArray("+doc+", "+page+")");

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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: openDocumentArray(" + pageNum + ")");
    if (isDocumentReady()&&permissions.checkPermission("openDocumentArray",2)){
      if (currentDocument == null) {
        if (jiLogManager.isTrace(31)) jiLogManager.logText(logName,"Attempt to use openDocumentArray("+pageNum+") method without a multiple document setup");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: initializePageArray("+i+")");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: initializePageAndThumbsArray("+i+")");
    if (isDocumentReady()&&permissions.checkPermission("initializePageAndThumbsArray",2)){
      closeDocumentInternal(false);
      pageData=new Object[i];
      pageIndex=new Object[i];
    }
  }

  @Override
  public void initializeLabels(int i)
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: initializeLabels(" + i + ")");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: initializeSeparatorArray("+i+")");
    // Replaces any earlier separator array. Only readiness is checked.
    if (isDocumentReady()) separatorUrls=new URL[i];
  }

  @Override
  public final void setImageSaveURL(String url, int page, boolean isThumb)
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: setImageSaveURL(" + url + "," + page + "," + isThumb + ")");
    if (isDocumentReady()&&permissions.checkPermission("setImageSaveURL",3) && (document != null)){
      document.setImageSaveUrl(url, page, isThumb);
    }
  }

  @Override
  public void clearLabels()
  {
	 if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: clearLabels()");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setLabel(" + label + ", " + color + ", " + subLabel + ", " + subColor + ", " + page + ")");
    try
    {
      // A null or blank label keeps the earlier entry, but a null color clears the stored color.
      // There is no bounds or null check here, so an uninitialized array or a bad page throws and
      // is only logged.
      if (label != null && !ViewerUtil.isBlank(label)) labelTexts[page] = label;
      if (subLabel != null && !ViewerUtil.isBlank(subLabel)) labelSubTexts[page] = subLabel;
      if (color != null)  labelColors[page] = ViewerUtil.toColor(color);
      else  labelColors[page] = null;
      if (subColor != null) labelSubColors[page] = ViewerUtil.toColor(subColor);
      else  labelSubColors[page] = null;
    }catch (Exception e){ jiLogManager.handleException(logName,e); }
  }
  @Override
  public void useLabels()
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: useLabels()");
    try
    {
      int stop = 0;
      int stop2 = 0;
      if (labelTexts != null) {
        for (int i = 0; i < labelTexts.length; i++) {
          // A texts array counts as used only if at least one entry is non-blank. If all are
          // blank, null is passed to the document for both texts and colors.
          if (ViewerUtil.isBlank(labelTexts[i])) continue;
          stop = 1;
          break;
        }
      }
      if (labelSubTexts != null) {
        for (int i = 0; i < labelSubTexts.length; i++) {
          if (ViewerUtil.isBlank(labelSubTexts[i])) continue;
          stop2 = 1;
          break;
        }
      }
      String[] texts = null;
      String[] subTexts = null;
      Color[] colors = null;
      Color[] subColors = null;
      if (stop != 0) {
        texts = labelTexts;
        colors = labelColors;
      }
      // Sub-labels are checked independently, so main labels can be shown without them and the
      // reverse.
      if (stop2 != 0) {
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: clearDocLabels()");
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
      if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: initializeDocLabels(" + i + ")");
      if (isDocumentReady()) {
        docLabelTexts = new String[i];
        docLabelColors = new Color[i];
      }
    } catch (Exception e) { jiLogManager.handleException(logName,e); }
  }

  @Override
  public void setDocLabel(String label, String color, int page)
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: setDocLabel(" + label + ", " + color + ", " + page + ")");
    try{
      // Same rules as setLabel. A blank label keeps the earlier text, and a null color clears the
      // entry.
      if (label != null && !ViewerUtil.isBlank(label)) docLabelTexts[page] = label;
      if (color != null) docLabelColors[page] = ViewerUtil.toColor(color);
      else docLabelColors[page] = null;
    }catch (Exception e){
      jiLogManager.handleException(logName, e);
    }
  }

  @Override
  public void useDocLabels()
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: useDocLabels()");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setPageArray("+gifUrl+", "+page+")");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setSeparatorArray("+gifUrl+", "+page+")");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setThumbsArray("+gifUrl+", "+page+")");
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
      if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: openPageArray("+page+")");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: openSeparatorArray()");
    // Does nothing until initializeSeparatorArray has run.
    if (isDocumentReady()&&separatorUrls!=null){
      document.openSeparators(separatorUrls);
    }
  }

  @Override
  public final void makeThumbnailVisible(int i)
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: makeThumbnailVisible("+i+")");
    if (isDocumentReady()){
      try {
        document.showThumbnail(i);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public void selectPage(int page)
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: selectPage("+page+")");
    if (isDocumentReady()){
      try {
        document.selectPageInternal(page);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public final int getPrefetchPages(){
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: getPrefetchPages()");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setPrefetchPages("+pages+")");
    if (isDocumentReady()){
      try {
        document.setPrefetchCount(ViewerSettings.prefetchPages,pages);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public final int getPrefetchThumbs(){
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: getPrefetchThumbs()");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setPrefetchThumbs("+pages+")");
    if (isDocumentReady()){
      try {
        document.setPrefetchCount(ViewerSettings.prefetchThumbs,pages);
      }catch (Exception e){ jiLogManager.handleException(logName, e); }
    }
  }

  @Override
  public void setPage(int page)
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: setPage("+page+")");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: setPage(" + page + ") finished");
  }

  @Override
  public void nextPage()
  {
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: nextPage()");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: previousPage()");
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
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: getPage()");
    int i=0;
    if (isDocumentReady()){
      int n=0;
      n=document.getPageNum();
      int anInt = document.getCurrentPage();
      if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: p="+n+", a="+anInt);
      // The result is never below 1, even when the document reports 0 or less. The page count n is
      // only logged.
      i = Math.max(anInt, 1);
    }else if (document.getInitValue()!=null) i=1;//behave as if the document is at page 1 when an init value is set
    if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active+">JS: getPage() result "+i);
    return i;
  }

  private class StringHolder{
    String value;
  }
}
