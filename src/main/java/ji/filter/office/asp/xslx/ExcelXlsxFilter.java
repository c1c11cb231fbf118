package ji.filter.office.asp.xslx;

import java.awt.Dimension;
import java.awt.Rectangle;

import ji.annotate.api.Annotation;
import app.annotate.AnnotationList;
import app.annotate.AnnotationMetrics;
import ui.awt.AwtRectangle;
import ui.awt.Described;
import ui.awt.LongPoint;
import app.document.Document2;
import app.document.ViewerConfig;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.TargetHolder;
import app.filter.FormatHook;
import app.filter.FilterContext;
import app.filter.FilterInfo;
import app.filter.FilterContext2;
import app.filter.FilterText;
import app.filter.ImageAnnotationFilter;
import app.filter.ImageDecoder;
import app.filter.PageView;
import doc.filter.office.OfficeDecoder;
import doc.filter.office.OfficeFilter;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

//
//  Microsoft Excel spreadsheet filter.
//
public class ExcelXlsxFilter extends OfficeFilter
                implements PageView, FilterInfo, ImageAnnotationFilter, FormatHook
{
    //
    //  Private Members
    //
    private boolean cachedValue = false;    //  isForcedPageMode
    private boolean cacheLoaded = false;


    //
    //  Constructor
    //
    public ExcelXlsxFilter(String properties)
    {
        this.sourceName = properties;
        // Create and init the appropriate settings object.
        initSettings(properties);
    }


    //  Get name prefix for log file
    @Override
    public String getLogPrefix()  {
        return "[MSExcel] ";
    }

    //  Get title of the filter. The version number is appended for display
    @Override
    public String getTitle()      {
        return "jiFilterXlsX " + getVersion();
    }

    //  Get the display mode
    @Override
    public int getRevisionCount()   {
        // Sheet mode reports 2 and page mode reports 1.
        return (isSheetMode() ? 2 : 1);
    }

    //  Get the filter summary information
    @Override
    public String getSummary() {
        return FilterText.getText(15, sourceName);
    }

    @Override
    public String getRevisionName(String path) {
        // The path is not used; every file gets the same text.
        return "Microsoft Excel " + getVersion();
    }

    //  Get version text
    @Override
    public String getVersion() {
        return "v1";
    }

    //  Get version number
    @Override
    public int getMajorVersion() { return 1; }

    //  Get build number
    @Override
    public int getBuildNumber() { return 830; }


    //
    //  Whether or not the specified filetype (mime type) is supported
    //
    @Override
    public boolean hasRevision(String type) {
        return ThreadUtil.isSupportedFileType(type);
    }


    //
    //  Check if this type of file is supported
    //
    @Override
    public boolean selectRevision(String pathName) {
        return PropertyAccess.getBooleanProperty(ViewerSettings.XlsXFilterEnabled, pathName);
    }


    @Override
    public int getTypeCode()   {
        return 22;
    }


    //
    //  Whether or not the specified file is supported
    //
    @Override
    public boolean isRevisionLoaded(String fileName) {
        return ThreadUtil.isSupportedFileName(fileName);
    }

    /**
     * This filter supports multi-page format.
     */
    @Override
    public boolean isMultiPage() {
        return true;
    }

    /**
     * Create a new decoder appropriate for this filter
     */
    @Override
    protected OfficeDecoder createDecoder(ImageDecoder d, FilterContext2 f) throws Exception {
        return new XlsxBandRenderer(sourceName, f, this, d) ;
    }


    //  XlsX file name extensions
    private static final String[]        EXTENSIONS = {"xls", "xlsm", "xlsx"};

    //
    //  Standard mime types for Excel documents
    //
    private static final String[]        MIME_TYPES = {
            "application/vnd.ms-excel",
            "application/msexcel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

    //
    //  Check if this is an xlsx/xls file
    //
    public static final boolean isSupportedFile(String fileName,
                                                String mime,
                                                boolean plugin_detected) {
        // A plugin match always wins, so the file is then not claimed here.
        if (plugin_detected) {
            //  Handled by a plugin
            return false;   
        }


        // A mime value without a path separator counts as no mime type, and only the file name is
        // checked.
        if (!ViewerUtil.hasPathSeparator(mime)) {
            //  No mime type, use name
            return hasExcelName(fileName);
        }

        //  Otherwise check by mime type
        return matchesMimeType(mime);
    }


    private static boolean hasExcelName(String fileName) {
        // A null name is never supported.
        if (fileName == null) {
            return false;
        }

        for (int idx=0 ; idx < EXTENSIONS.length ; idx++) {
            if (fileName.endsWith(EXTENSIONS[idx])) {
                return true;
            }
        }

        //  Unsupported extension
        return false;
    }

    //
    //  Check if the specified mime type matches an xlsx mime type
    //
    private static boolean matchesMimeType(String mimeType) {
        return ViewerUtil.matchesAnyPath(mimeType, MIME_TYPES);
    }

    //
    // Check the detected stream type of the document.
    //
    @Override
    public final int openDocument(BinaryReader reader, String foldername, String mime, FilterContext2 filterContext, boolean creation, String inPassword, DocumentSource source, StatusListener2 statusListener, boolean multi) {
        int retCode = 0;
        try {
            // A detected type of 6 or 7 gives 1, any other type gives 0, and an exception while
            // detecting gives 6.
            int type = detectStreamType(reader);
            if (type == 6 || type == 7) {
                retCode = 1;
            }
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
            retCode = 6;
        }
        return retCode;
    }

    
    @Override
    public Rectangle[] getPageBoundaries(int sheet) {
        // null is returned when the page count cannot be read. If a later page fails, the array is
        // returned with the remaining entries unset.
        Rectangle[] rects = null ;
        // Like most methods here, this expects the decoder to be set already; only isSheetMode
        // checks it for null.
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine() ;
        try {
            rects = new Rectangle[excel.getSheetPageCount(sheet)];
            for (int i=0; i < rects.length; i++) {
                rects[i] = excel.getPageBoundaries(sheet, i, getResolution()) ;
            }
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
        return rects ;
    }



    /**
     * Set whether the gridlines are shown
     */
    @Override
    public void setShowGridlines(boolean show) {
        try {
            // Only the stored option changes here. The renderer picks it up the next time a page
            // is filled.
            int value = ViewerSettings.PrefHideShowOption.hideIndex;
            ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
            logMessage("Setting show gridlines to " + (show ? "on" : "off"));
            if (show) {
                value = ViewerSettings.PrefHideShowOption.showIndex;
            }
            ViewerSettings.setOptionValue(sourceName, ViewerSettings.excelGridlinesOption, value);
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
    }

    @Override
    public ViewerConfig.Option[] getOptions() {
        return new ViewerConfig.Option[] {ViewerSettings.excelGridlinesOption};
    }

    //
    // Whether the document is shown in sheet mode
    //
    @Override
    public boolean isSheetMode() {
        // Without a decoder or renderer, or when the renderer forces page mode, the document is
        // always treated as page mode.
        if (decoder==null) {
            return false;
        }
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        if (excel == null || isForcedPageMode()) {
            // No renderer, or the renderer has forced page mode
            return false ;
        }
        try {
            return excel.isSheetViewMode() ;
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
            return true;
        }
    }

    /**
     * Switch between page mode and sheet mode
     */
    @Override
    public void setViewMode(boolean wantSheets) {
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        logMessage("Setting view mode to " + (wantSheets ? "sheet" : "page"));
        try {
            excel.setSheetViewMode(wantSheets);
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
    }

    /**
     * Show hidden cells
     */
    @Override
    public void showHiddenCells() {
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        try {
            excel.showHiddenCells() ;
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
    }

    /**
     * Hide hidden cells
     */
    @Override
    public void hideHiddenCells() {
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        try {
            excel.hideHiddenCells() ;
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
    }

    /**
     * Specify whether or not to show hidden cells...
     */
    @Override
    public void setShowHiddenCells(boolean bShow) {
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        logMessage("Setting show hidden cells to " + (bShow ? "on" : "off"));
        try {
            excel.setShowHiddenCells(bShow);
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
    }

    /**
     * Are there hidden cells ?
     *
     */
    @Override
    public boolean isHiddenCellsPresent() {
        boolean retVal = false ;
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        try {
            retVal = excel.isHiddenCellsPresent();
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
        return retVal;
    }

    /**
     * Returns the sheet name for the specified index
     *
     */
    @Override
    public String getCharacterName(int n) {
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        // Sheet names are only returned in sheet mode; page mode and errors give null.
        if (isSheetMode()) {
            try {
                return excel.getSheetName(n);
            } catch (Exception e) {
                jiLogManager.handleException(sourceName, e);
            }
        }
        return null;
    }



    @Override
    protected int getPreviewPage() {
        return 10;
    }


    /**
     * In sheet mode return the sheet of the page, otherwise the first page of the sheet
     */
    @Override
    public int getPageSheet(int nPage) {
        // -1 is returned when the renderer call fails.
        int nSheet = -1 ;
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();

        if (isSheetMode()) {
            try {
                nSheet = excel.getSheetForPage(nPage) ;
            } catch (Exception e) {
                jiLogManager.handleException(sourceName, e);
            }
        }
        else {
            try {
                nSheet = excel.getFirstPageForSheet(nPage) ;
            } catch (Exception e) {
                jiLogManager.handleException(sourceName, e);
            }
        }
        return nSheet ;
    }

    @Override
    public int getFirstPageForSheet(int nSheet) {
        int nPage = -1 ;
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        try {
            nPage = excel.getFirstPageForSheet(nSheet) ;
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
        return nPage ;
    }

    /**
     * Return the page that contains the specified coordinates
     */
    @Override
    public int getPageForCoordinate(int nPage, LongPoint point) {
        // -1 is returned when the renderer call fails.
        int result = -1;
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        try {
            result = excel.getPageForCoordinate(nPage, point.xCoord, point.yCoord, getResolution()) ;
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
        return result ;
    }

    /**
     * Return the sheet layout for the specified page, parsed from a comma delimited string
     */
    @Override
    public AnnotationMetrics getSheetLayout(int nPage) {
        AnnotationMetrics layout = null ;
        String s = null ;
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        try {
            s = excel.getSheetLayoutForPage(nPage, getResolution()) ;
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
        // The layout string holds at least five comma-separated numbers: page index, start time,
        // end time, zoom, rotation, and an optional sixth flag where 1 means visible. For example
        // "2,100,400,612,792,1". Fewer fields or a non-numeric field throws out of this method,
        // because only the renderer call is inside the try.
        if (s != null) {
            layout = new AnnotationMetrics() ;
            String[]    tokens = s.split(",");
            layout.setPageIndex(Integer.parseInt(tokens[0])) ;
            layout.setStartTime(Long.parseLong(tokens[1])) ;
            layout.setEndTime(Long.parseLong(tokens[2])) ;
            layout.setZoom(Integer.parseInt(tokens[3])) ;
            layout.setRotation(Integer.parseInt(tokens[4])) ;
            boolean visible = false;
            if (tokens.length > 5) {
                visible = (Integer.parseInt(tokens[5]) == 1);
            }
            layout.setVisible(visible) ;
        }
        return layout ;
    }


    //
    //  Get forced page mode state
    //
    @Override
    public boolean isForcedPageMode() {
        // The renderer's answer is cached only once a renderer exists and answers without an
        // exception. Until then, each call asks again and returns the last cached value, false at
        // first.
        if (cacheLoaded) {
            return cachedValue;
        }

        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        try {
            if (excel != null) {
                cachedValue = excel.isForcedPageMode() ;
                cacheLoaded = true;
            }
        } catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
        return cachedValue;
    }


    /**
     *  Adjust the annotations of a native annotation list to the current rendering of the document.
     *
     * @param list The annotation list
     * @param imageArray The array of ImageResult objects
     * @param nativeFormat The format that the annotations were recorded in
     * @param source The name of the annotation source
     * @param doScale Whether to place sheet annotations using their extent
     * @param vopts The options that hold the page number
     * @param adjustPages Whether the annotations are adjusted for pages instead of repositioned on the sheet
     * @param nRotation Passed on when adjusting for pages
     * @return true if the filter has adjusted the annotations
     */
    @Override
    public boolean filterAnnotationWithText(AnnotationList list, ImageResult[] imageArray,  String nativeFormat, String source, boolean doScale, Object vopts, boolean adjustPages, int nRotation) {
        boolean zoomed = false ;
        if (adjustPages) {
            zoomed = adjustAnnotationsForPages(list, imageArray, nativeFormat, source, doScale, vopts, nRotation) ;
        }
        else {
            // Reposition the annotations based on the current rendering of the excel sheet
            zoomed = repositionAnnotations(list, imageArray, nativeFormat, source, doScale) ;
        }
        return zoomed;
    }


    /**
     * Reposition annotations relative to where they are on the excel sheet
     * @return true if any annotation was repositioned
     */
    public boolean repositionAnnotations(AnnotationList list, ImageResult[] imageArray,  String nativeFormat, String source, boolean doScale) {
        boolean zoomed = false ;
        // Only annotations recorded in the format named by text 22 are repositioned; any other
        // format returns false with the list untouched.
        if (nativeFormat.equals(FilterText.getText(22, sourceName))) {
            // Convert the XLSX page numbers to the formatted page numbers
            AnnotationList modList = new AnnotationList(sourceName) ;
            Annotation annotation = null ;
            LongPoint position = null ;
            Described iterator = list.iterator() ;
            Document2 appletViewer = ViewerUtil.findDocument(sourceName) ;
            for ( ;iterator.isActive(); ) {
                annotation = list.get(iterator.getTitle()) ;
                // Positioned annotations are copied into modList and repositioned; unpositioned
                // annotations go into modList as they are, so the replace below keeps them.
                if (annotation.isPositioned()) {
                    AnnotationMetrics layout = getSheetLayout(annotation.getPage(-1)) ;
                    Annotation modAnnotation = annotation.copyFor(appletViewer) ;
                    // Set the page info for the annotation
                    position = annotation.getPosition() ;
                    modAnnotation.setFlags(false, 0) ;
                    modAnnotation.setPage(layout.getPageIndex()) ;
                    // The values stored as zoom and rotation in the layout are used here as the
                    // width and height of the page.
                    Dimension size = new Dimension(layout.getZoom(), layout.getRotation());
                    modAnnotation.setSizeForPage(size,layout.getPageIndex()) ;
                    if (layout.isVisible())
                    {
                        int rot = annotation.getRotation();
                        AwtRectangle bounds = modAnnotation.getBounds();
                        if (doScale) {
                            // With doScale the annotation is placed 10 down, plus its height when
                            // rotated by 180 or 270. For example, an extent offset of 40 at
                            // rotation 270 gives 50. The 100 default applies when the annotation
                            // has no positive extent.
                            long vertical = 10;
                            long iAnnotationHeight = 100;
                            long bestHeight = 100;
                            if (annotation.hasExtent() && annotation.getExtent() > 0) {
                                bestHeight = annotation.getExtent() ;
                                iAnnotationHeight = annotation.getExtentOffset() ;
                            }
                            // Rotated annotations are moved down by their height
                            if (rot == 180 || rot == 270) {
                                vertical += iAnnotationHeight ;
                            }
                            modAnnotation.setPosition(-1, vertical) ;
                        }
                        else {
                            // Without doScale the annotation's bottom sits 10 above the page
                            // bottom. A zero height is treated as 100, so a page height of 792
                            // gives 792 - 10 - 100 = 682.
                            if (bounds.height == 0) {
                                bounds.height = 100 ;
                            }
                            modAnnotation.setPosition(-1, size.height - 10 - bounds.height) ;
                        }
                    }
                    else {
                        // Annotations on a layout that is not visible are moved back by the
                        // layout's start and end values.
                        modAnnotation.setOffset(0-layout.getStartTime(), 0-layout.getEndTime()) ;
                    }
                    modAnnotation.setState(1) ;
                    try {
                        modList.add(modAnnotation, false, appletViewer) ;
                    }
                    catch (Exception e) {
                        jiLogManager.handleException(sourceName, e);
                    }
                    zoomed = true ;
                }
                else {
                    modList.add(annotation, false, appletViewer) ;
                }
            }
            // endUpdate is called before the list's contents are swapped for modList.
            list.endUpdate() ;
            try {
                list.replaceWith(modList, 0, false, appletViewer);
            }
            catch (Exception e) {
                jiLogManager.handleException(sourceName, e);
            }
        }
        return zoomed ;
    }

    @Override
    public void adjustAnnotationOffsets(AnnotationList list,  boolean posToVal) {
        ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
        AnnotationList modList = new AnnotationList(sourceName) ;
        Annotation annotation = null ;
        Annotation modAnnotation = null ;
        LongPoint position = null ;
        LongPoint offset = null ;
        Described iterator = list.iterator() ;
        Document2 appletViewer = ViewerUtil.findDocument(sourceName) ;
        for ( ;iterator.isActive(); ) {
            annotation = list.get(iterator.getTitle()) ;
            // Every annotation is copied into modList; only positioned ones receive the
            // hidden-cell offset.
            modAnnotation = annotation.copyFor(appletViewer) ;
            if (annotation.isPositioned()) {
                position = annotation.getPosition() ;
                offset = new LongPoint() ;
                try {
                    offset = excel.getHiddenCellAdjustment(annotation.getPage(-1), position, getResolution()) ;
                }
                catch (Exception e) {
                    jiLogManager.handleException(sourceName, e);
                }
                // Passing posToVal as false reverses the adjustment, so an offset of (30, -12)
                // becomes (-30, 12). If the renderer call throws, the freshly created LongPoint is
                // used as the offset.
                if (posToVal == false) {
                    offset.xCoord = 0 - offset.xCoord ;
                    offset.yCoord = 0 - offset.yCoord ;
                }
                logMessage(annotation.getDescription(null) + " - adjustment: " + offset.xCoord + "," + offset.yCoord) ;
                modAnnotation.setOffset(offset.xCoord, offset.yCoord) ;
            }
            try {
                modList.add(modAnnotation, false, appletViewer);
            }
            catch (Exception e) {
                jiLogManager.handleException(sourceName, e);
            }
        }
        list.endUpdate() ;
        try {
            list.replaceWith(modList, 0, false, appletViewer);
        }
        catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
    }

    /**
     * adjustAnnotationsForPages - Move the annotations on the page of the first image that lie
     * outside the page size of the requested page.
     * @return true if annotations were moved
     */
    public boolean adjustAnnotationsForPages(AnnotationList list,
                                                    ImageResult[] imageArray,
                                                                  String nativeFormat,
                                                                  String source,
                                                                  boolean doScale,
                                                                  Object vopts,
                                                                  int nRotation) {
        boolean zoomed = false ;
        // Only annotations recorded in the format named by text 22 are adjusted; any other format
        // returns false with the list untouched.
        if (nativeFormat.equals(FilterText.getText(22, sourceName))) {
            ImageResult firstImage = imageArray[0];
            // Convert the XLSX page numbers to the formatted page numbers
            AnnotationList modList = new AnnotationList(sourceName) ;
            Annotation annotation = null ;
            LongPoint position = null ;
            Described iterator = list.iterator() ;
            Document2 appletViewer = ViewerUtil.findDocument(sourceName) ;
            // The page size comes from the page number in vopts, not from the annotation's page.
            int newPage = getPageFromOption(vopts);
            ExcelRenderer excel = (ExcelRenderer) decoder.getEngine();
            for ( ;iterator.isActive(); ) {
                annotation = list.get(iterator.getTitle()) ;
                int imgNumber = annotation.getPage(-1) ;
                // Annotations on other pages than the first image's page, or not positioned, are
                // passed into modList unchanged.
                if (imgNumber != firstImage.pageNumber || !annotation.isPositioned()) {
                    jiLogManager.logAnnotText(sourceName, "page<N> - Not adjusting annotations for page " + imgNumber );
                    try {
                        modList.add(annotation, false, appletViewer);
                    }
                    catch (Exception e) {
                        jiLogManager.handleException(sourceName, e);
                    }
                    continue;
                }
                Annotation modAnnotation = annotation.copyFor(appletViewer) ;
                // Set the page info for the annotation
                position = annotation.getPosition() ;
                modAnnotation.setFlags(false, 0) ;
                Dimension size = null ;
                try {
                    // Get the bounds of not-zoomed image for this page
                    size = new Dimension( (int) (excel.getPageWidth(newPage)  / 72 * getResolution()),
                                          (int) (excel.getPageHeight(newPage) / 72 * getResolution()));
                }
                catch (Exception e) {
                    e.printStackTrace() ;
                }
                modAnnotation.setSizeForPage(size, imgNumber) ;
                long dh = 0 ;
                long dv = 0 ;
                // A coordinate beyond the page edge is pulled back by half the page size from the
                // coordinate. For example, x 1000 on a page 816 wide gives an offset of 1000 - 408
                // = 592.
                if (position.xCoord > size.width) {
                    dh = position.xCoord - size.width / 2 ;
                    zoomed = true ;
                }
                if (position.yCoord > size.height) {
                    dv = position.yCoord - size.height / 2 ;
                    zoomed = true ;
                }
                if (zoomed) {
                    modAnnotation.setOffset(dh, dv) ;
                    modAnnotation.setState(1) ;
                }
                try {
                    modList.add(modAnnotation, false, appletViewer) ;
                }
                catch (Exception e) {
                    jiLogManager.handleException(sourceName, e);
                }
            }
            list.endUpdate() ;
            try {
                list.replaceWith(modList, 0, false, appletViewer);
            }
            catch (Exception e) {
                jiLogManager.handleException(sourceName, e);
            }
        }
        return zoomed ;
    }

    private int getPageFromOption(Object vopts) {
        // Page 1 is used when vopts is null or holds no page number (-1).
        int page = 1;
        if (vopts != null) {
            int optPage = ViewerUtil.getPageNumberFrom(vopts, -1, sourceName);
            if (optPage != -1) {
                page = optPage;
            }
        }
        return page;
    }

    /**
     * createWithTarget - Return a new filter that shares this filter's decoder
     * @return the new filter
     */
    @Override
    public FilterContext createWithTarget() {
        // The holder is a full ExcelXlsxFilter, so its constructor runs initSettings again and it
        // keeps its own forced-page-mode cache. Sharing the decoder makes it read and render
        // through the same renderer as this filter.
        XlsxFilterHolder filterContext = new XlsxFilterHolder(sourceName) ;
        TargetHolder delegate = (TargetHolder) filterContext ;
        delegate.setTarget(this) ;
        // Share the decoder
        filterContext.decoder = super.decoder ;
        return (FilterContext) filterContext ;
    }
    /**
     * This is an inner class, so each holder also keeps a reference to the filter that created it.
     */
    private class XlsxFilterHolder extends ExcelXlsxFilter implements TargetHolder {
        private FilterContext filter = null ;
        public XlsxFilterHolder(String docName) {
            super(docName) ;
        }
        @Override
        public String getLogPrefix()  {
            return "[MSExcelT]" ;
        }
        public void setTarget(FilterContext fc) {
            filter = fc ;
        }
    }
}
