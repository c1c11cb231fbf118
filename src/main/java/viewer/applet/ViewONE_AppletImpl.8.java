package viewer.applet;

import java.applet.Applet;
import java.awt.Color;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import app.document.Document2;
import app.document.PageList;
import app.document.ViewerSettings;
import app.image.ImageType;
import app.io.PropertiesLoader;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.DocumentListener;
import ji.v1event.EventMessage;

import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ContainerCallback;

public class ViewONE_AppletImpl extends jiAppletContainer implements DocumentListener, ContainerCallback, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI {
    protected Document2 document;
    private Applet applet;
    private String currentDocName;
    private String fileName;
    private String baseFilename;
    private String pageCount;
    private String dataPage;
    private String appletName2;
    private String codeName;
    private String openPageIndex;
    private String[] paramNames;
    private String[] customParams;
    private String[] imageUrls;
    private String backgroundImagePageNumber;
    private String backgroundImage;
    private String alternateDocument;
    private String[] backgroundImages;
    private String iconUrl;
    private final StringHolder paramValue=new StringHolder();
    private String cacheKey2;
    private String docRefName;
    private String errorMessage;
    private String enhanceMode;
    private String annotationTextBold;
    private String bgName;
    private String documentBaseCache;
    private String baseTarget;
    private String areaZoom;
    private String fileBase;
    private String docBase; // used for the <documentbase> macro
    private String keepAliveTime;
    private String newWindow;
    private String foreColorKey;
    private String[] foregroundColors;
    private String exitPath;
    private String errorText;
    private String hookUrl;
    private String annotationStart;
    private String annotationFile;
    private String annotationTemplate;
    private String annotationEncoding;
    private boolean hiddenFlag;
    private String imageSave;
    private String imageSaveServlet;
    private String imageSavePost;
    private String frameOption;
    private String cacheRule;
    private boolean openInProgress;
    protected boolean active;
    private boolean destroying;
    private boolean stopping;
    private PropertiesLoader fileIo;
    private boolean applicationReady;
    protected String logName; // id used for tracing and settings lookups
    PageList currentDocument;
    private final Object dispatchLock=new Object();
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
                if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                    jiLogManager.logText(logName,"A-Open1");
                }
                if(currentDocument!=null){
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-OpenForeCol1");
                    }
                    document.setForegroundColor(ViewerUtil.parseColor(foreColorKey));
                }else if(foregroundColors!=null){
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-OpenForeCol12");
                    }
                    final Color[] colors=new Color[foregroundColors.length];
                    try{
                        for(int i=0;i<foregroundColors.length;i++){
                            colors[i]=ViewerUtil.parseColor(foregroundColors[i]);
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open6");
                        }
                        document.openInline(appletName2,openPageNumber);
                        openOrLoadIssued=true;
                    }else if(dataPage!=null){
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    }else if(fileName!=null){
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                            jiLogManager.logText(logName,"A-Open8");
                        }
                        final Object fileUrlOb=ViewerUtil.resolveUrl(getFileBase(),fileName,logName);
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
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                    if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
                        jiLogManager.logText(logName,"A-Open12");
                    }
                    applyColors();
                    // A single reference document wins over the imageUrls list. References are
                    // opened only after finishOpen.
                    if(docRefName!=null){
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
                        if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
            if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
            if(jiLogManager.isTrace(11)||jiLogManager.showAppletMethods||jiLogManager.showClose||jiLogManager.isTraceTime()){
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
            if(jiLogManager.isTrace(24)){
                jiLogManager.logText(logName,"FileBase Value: "+fileBase1.toString());
            }
            return fileBase1;
        }else{
            return getCodeBase();
        }
    }
    /**
     * Return document base only, if specified explicitly as base value, which can be used for &lt;DOCUMENTBASE&gt; macro replacement. Else return null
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
            if(jiLogManager.isTrace(24)){
                jiLogManager.logText(logName,"DocumentBase Value: "+docBase1);
            }
            return docBase1;
        }else{
            return null;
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
    /**
     * Holds a single string value.
     */
    private class StringHolder{
        String value;
    }
    @Override
    public final String javaScriptUpdate(final EventMessage message){
        return handleEvent(message);
    }
}
