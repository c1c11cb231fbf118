/*
 * Declares, with no method bodies, default methods or constants, what a caller can invoke on an
 * implementing object. Its signatures are built on AWT types (Graphics, Color, Point, Rectangle,
 * Dimension, Cursor, Component) and on project types for documents, filters, readers, annotations
 * and paint state. Several signatures coincide with public methods of java.awt.Component and with
 * the mouse and action listener callbacks. The interface holds no state and imposes no call order
 * of its own, so any shared state and any required sequencing live entirely in the implementing
 * class.
 */
package ji.image.api;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ji.annotate.api.Annotation;
import app.annotate.AnnotationList;
import app.annotate.AnnotationProperties;
import ji.conversation.control.ConversionException;
import app.document.Document2;
import app.document.ImageRef;
import app.document.SearchTerm2;
import ji.document.datasource.DocumentSource;
import ji.ext.ExtWheelHandler;
import app.filter.FilterContext;
import font.FontSpec;
import app.image.ColorCounter;
import app.image.ImageBlock;
import app.image.ImageResult;
import app.image.ImageSource;
import app.image.ImageTile;
import app.image.LoadHandler;
import app.image.PaintState;
import app.io.BinaryReader;
import app.io.DataSink;
import app.net.DataSourceLoader;
import ji.v1event.BurnerListener;
import ji.v1event.ClipListener;
import ji.v1event.EventMessage;
import ji.v1event.MessageListener;
import ji.v1event.MouseActionListener;
import ji.v1event.ResultListener;
import ji.v1event.SelectionListener;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

/**
 * Every member is implicitly public and abstract, so a concrete implementor must supply all of
 * them, or inherit public methods with identical signatures from a superclass. Inherited methods
 * count: a Component subclass already satisfies setCursor, setBackground, validate, update, print,
 * setEnabled and isEnabled, along with the mouse listener registration pairs.
 */
public interface ImageView2 {
    void setLocked(boolean locked);

    boolean isVisibleOnScreen();

    /**
     * Same signature as Component.addMouseListener, so a Component subclass meets this through
     * inheritance; the paired remove method below matches Component as well.
     */
    void addMouseListener(MouseListener mouseListener);

    void removeMouseListener(MouseListener mouseListener);

    void addMouseMotionListener(MouseMotionListener mouseMotionListener);

    void removeMouseMotionListener(MouseMotionListener mouseMotionListener);

    void refreshLayout();

    boolean isBusy();

    /**
     * Only this one of KeyListener's three callbacks is declared, so an implementor that also
     * registers as a KeyListener must add keyReleased and keyTyped itself.
     */
    void keyPressed(KeyEvent keyEvent);

    void clearSelection();

    void setShowGrid(boolean show);

    void setShowToolbar(boolean show);

    boolean hasSelection();

    void setAntialiased(boolean antialiased);

    void setHighlighted(boolean highlighted);

    boolean isModified();

    void setTitle(String title);

    String getTitle();

    String getSubtitle();

    void setPageIndex(int index);

    void setDragEnabled(boolean enabled);

    void resetView();

    ImageResult getCurrentPage();

    void fitToWidth();

    void setWrapText(boolean wrap);

    void setRotated(boolean rotated);

    boolean isRotated();

    /**
     * The boolean is a bare positional argument with no name-level meaning in the signature, so
     * callers must check the implementation to know which way it switches behaviour.
     */
    void drawItem(LoadHandler loadHandler, boolean flag);

    void setZoomLevel(int level, boolean flag);

    boolean isAnimating();

    void setAnimating(boolean animating);

    /**
     * Declares the broadest checked exception, so every caller must catch Exception or declare it.
     * saveDocument, setActive, seekTo and the rendering entry points further down impose the same
     * obligation.
     */
    void loadDocument() throws Exception;

    void saveDocument() throws Exception;

    boolean hasFeature(String name);

    void setVerbose(boolean verbose);

    boolean isReadOnly();

    /**
     * Listener registration is paired by parameter type rather than by name. The pairs are
     * addEventListener/removeEventListener for ResultListener, add/removeRenderListener for
     * MouseActionListener, and add/removeCommandListener for ActionListener. Likewise
     * add/removeDocumentListener takes StatusListener2 and add/removeEventHandler takes
     * MessageListener, so match the type when unregistering.
     */
    void addEventListener(ResultListener resultListener);

    void addRenderListener(MouseActionListener mouseActionListener);

    void removeRenderListener(MouseActionListener mouseActionListener);

    void removeEventListener(ResultListener resultListener);

    void addCommandListener(ActionListener actionListener);

    void removeCommandListener(ActionListener actionListener);

    int getPageCount();

    void setCursor(Cursor cursor);

    boolean isPageVisible(int page);

    void setLayerVisible(boolean visible, int layer);

    void setDpi(int dpi);

    Point getScrollOffset();

    Dimension getViewSize();

    int getRotationAngle();

    void resetZoom();

    void zoomIn();

    void setSmoothScroll(boolean smooth);

    int getColumnCount();

    double getScale();

    void setMargin(int margin);

    int getMargin();

    double getAspectRatio();

    void setScale(double scale, boolean flag);

    double getZoomFactor();

    void setFullScreen(boolean fullScreen);

    boolean isFullScreen();

    void setSnapToGrid(boolean snap);

    void setOutlineVisible(boolean visible);

    boolean isOutlineVisible();

    /**
     * This setter returns a boolean, and so do setSelectable and setExpandable. Callers receive a
     * result they may check, unlike the void setters elsewhere in this interface.
     */
    boolean setWrapLines(boolean wrap);

    void setRotationScale(double scale, boolean flag);

    double getRotationScale();

    boolean setSelectable(boolean selectable);

    boolean setExpandable(boolean expandable);

    void setBackground(Color color);

    void validate();

    void setPrintable(boolean printable);

    boolean isPrintable();

    void clearCache();

    void setEditable(boolean editable);

    boolean isEditable();

    void setShowRulers(boolean show);

    void undo();

    void redo();

    void copySelection();

    void pasteSelection();

    void cutSelection();

    void setDirty(boolean dirty);

    boolean isEmpty();

    boolean isLoaded();

    boolean isCollapsed();

    boolean isViewValid();

    boolean hasAnnotations();

    boolean isInitialized();

    void refreshTheme();

    /**
     * This is ActionListener's single method with the same signature, so an implementor can also
     * declare ActionListener and be registered directly as a command target.
     */
    void actionPerformed(ActionEvent actionEvent);

    String[] getLayerNames();

    Color[] getColors();

    void setFilterName(String name);

    String getFilterName();

    void setPalette(String[] names, Color[] colors);

    void resetAll();

    void setBusy(boolean busy);

    void setRenderEnabled(boolean enabled);

    void update(Graphics graphics);

    void setAutoScroll(boolean autoScroll);

    boolean isAutoScroll();

    void setLandscape(boolean landscape);

    boolean isLandscape();

    void flipPage();

    void setHorizontalLayout(boolean horizontal);

    void setPageSpacing(int spacing);

    void addAnnotationHandler(ExtWheelHandler extWheelHandler);

    Object getState();

    void attachDocument(Document2 document2, ExtWheelHandler extWheelHandler);

    void print(Graphics graphics);

    void rebuildIndex();

    void setThumbnails(boolean thumbnails);

    /**
     * Three unnamed booleans precede and follow the Rectangle. Because they are the same type, a
     * swapped argument still compiles; ColorCounter is passed in by the caller rather than created
     * here.
     */
    Image renderRegion(boolean first, boolean second, Rectangle rectangle, boolean third, ColorCounter colorCounter) throws Exception;

    void invalidateCache();

    void scrollToTop();

    void scrollToBottom();

    void scrollLeft();

    Annotation getStyleSettings();

    int mapToPage(int x, int y);

    void setAnnotationsVisible(boolean visible);

    void setStatus(String status);

    boolean isStatusShown();

    void setHintsEnabled(boolean enabled);

    void hideHints();

    boolean isMoving();

    boolean isPageMarked(int page);

    boolean isSelectionLocked(boolean flag);

    boolean matchesShortcut(KeyEvent keyEvent);

    AnnotationList getAnnotation();

    AnnotationList getAnnotationAt(int index);

    AnnotationList getCurrentAnnotation();

    void setAnnotationEditing(boolean editing);

    boolean isAnnotationEditing();

    boolean applyAnnotation(AnnotationList annotationList, Object value, boolean flag);

    void setAnnotationText(String text);

    String getAnnotationText();

    void setAnnotationLocked(boolean locked);

    boolean isAnnotationLocked();

    void setAnnotationSelected(boolean selected);

    boolean hasAnnotationAt();

    void setAnnotationModel(AnnotationProperties annotationProperties);

    void setAnnotationIndex(int index);

    void clearAnnotations();

    boolean hasFont(String fontName);

    boolean containsPoint(int x, int y);

    boolean matchesTag(String tag, String value);

    boolean matchesPattern(String first, String second, String third, boolean flag);

    void setRecording(boolean recording);

    boolean applyTextStyle(int type, Color firstColor, Color secondColor, String text, FontSpec fontSpec, int first, int second, String firstValue, String secondValue, String thirdValue, AnnotationProperties annotationProperties);

    int getSelectionCount();

    void setGridVisible(boolean visible);

    boolean isGridVisible();

    void setRulerVisible(boolean visible);

    boolean isRulerVisible();

    void flushPaint();

    void resetScroll();

    void setDoubleBuffering(boolean doubleBuffered);

    /**
     * The name differs from Component.isDoubleBuffered(), so a Component subclass does not inherit
     * an implementation and must define this method explicitly.
     */
    boolean isDoubleBuffered2();

    String getDocumentName();

    boolean isContentValid();

    void setPageStyle(int style, boolean flag);

    void setPageMode(int mode);

    int getBorderWidth();

    void setPageMask(boolean[] mask);

    void clearPageMask();

    void setMaskVisible(boolean visible);

    void setRowVisible(int row, boolean visible);

    boolean isCompact();

    /**
     * Takes fifteen positional arguments, including two Object[] arrays side by side and three
     * booleans (flag, secondFlag, thirdFlag). A reordering at a call site between same-typed
     * arguments compiles without complaint, so keep argument order aligned with this declaration.
     */
    void loadSource(BinaryReader binaryReader, String name, Object source, DocumentSource documentSource, Object[] firstValues, Object[] secondValues, boolean flag, FilterContext filterContext, ImageResult imageResult, Map<String, Object> options, DataSourceLoader dataSourceLoader, String text, Object value, boolean secondFlag, boolean thirdFlag) throws Exception;

    void setLabel(String label, int index);

    void setTextVisible(boolean visible);

    Dimension getLayoutSize();

    /**
     * The element count travels separately from the array; how the two relate is left entirely to
     * the implementation, and setRawValues follows the same array-plus-count shape.
     */
    void setItems(ImageTile[] imageTiles, int count);

    void clearItems();

    ImageTile[] getItems();

    int getItemWidth(int index);

    int getItemHeight(int index);

    Object getSelectedValue();

    String[] getNames();

    BinaryReader getSettings();

    String getDescription();

    void setCompressed(boolean compressed);

    void setTiled(boolean tiled);

    void setStretched(boolean stretched);

    void setCentered(boolean centered);

    void resetOffset();

    void recalcBounds();

    void setInverted(boolean inverted);

    boolean isInverted();

    void setFlipped(boolean flipped);

    boolean isFlipped();

    DocumentSource getDataSource();

    ImageResult getPageByIndex(int index);

    void setPaintEnabled(boolean enabled);

    boolean isPaintEnabled();

    /**
     * Unlike the other setters, this one declares Exception, so toggling the flag can fail and
     * callers must be prepared to handle it.
     */
    void setActive(boolean active) throws Exception;

    int getSegmentCount();

    int getSegmentIndex();

    int getLineCount();

    void setLineWidth(int width);

    void setLineSpacing(int spacing);

    void setTabStop(int tabStop);

    void setRange(int first, int second, int third);

    void setBold(boolean bold);

    boolean isBold();

    void setItalic(boolean italic);

    boolean isItalic();

    void clearStyles();

    FilterContext getFilter();

    void setFontSize(int size);

    void setFontStyle(int style);

    /**
     * Returns a List of boxed Integer positions, so consumers unbox each element when using them
     * as int indices.
     */
    List<Integer> findIndices(String text);

    void scheduleAnimation(int first, int second, long delay, boolean flag);

    void seekTo(int first, int second) throws Exception;

    URL resolveUrl(SearchTerm2 searchTerm2, boolean flag);

    Object getPageContent(int page, boolean flag);

    DocumentSource getSourceHandler();

    void setImageSource(ImageSource imageSource);

    ImageSource getImageSource();

    void setAttribute(Object value, int index);

    boolean hasAttribute();

    void setSynchronized(boolean enabled);

    PaintState getImageFormat();

    int getImageType();

    Object getRawData();

    Object[] getRawValues();

    void setRawValues(Object[] values, int count);

    void addMarker(BurnerListener burnerListener, String text, int first, int second);

    String getMarkerText();

    boolean isMarked();

    boolean hasMarker();

    int getMarkerCount();

    void setClipBounds(Rectangle rectangle);

    Rectangle getClipBounds();

    void setClipEnabled(boolean enabled);

    Point getPointAt(int x, int y);

    long getTimestamp();

    String getViewName();

    String getLabel();

    long getElapsedTime();

    long getStartTime();

    /**
     * mouseClicked, mouseEntered, mouseReleased, mouseExited and mousePressed are exactly
     * MouseListener's five callbacks. mouseDragged and mouseMoved complete MouseMotionListener, so
     * an implementor can declare both interfaces and be passed to addMouseListener or
     * addMouseMotionListener, including its own.
     */
    void mouseClicked(MouseEvent mouseEvent);

    void setPointerEnabled(boolean enabled);

    void mouseEntered(MouseEvent mouseEvent);

    void mouseReleased(MouseEvent mouseEvent);

    void setSelectionArea(Rectangle rectangle, boolean flag, int mode);

    void setSelectionBounds(int x, int y, int width, int height);

    void setEdgeFlags(boolean first, boolean second, boolean third, boolean fourth);

    boolean isEdgeVisible();

    boolean isTracking();

    boolean isDragging();

    void setHoverText(String text);

    String getHoverText();

    String getCursorText();

    void clearHover();

    void mouseExited(MouseEvent mouseEvent);

    void endDrag();

    void mousePressed(MouseEvent mouseEvent);

    boolean isOverflowing();

    void mouseDragged(MouseEvent mouseEvent);

    boolean isInRange(int x, int y, boolean first, boolean second);

    String getStatusText();

    void mouseMoved(MouseEvent mouseEvent);

    void resetSelection();

    boolean isSelectionEmpty();

    void setShowSelection(boolean show);

    void setAnnotationStyle(Annotation annotation);

    boolean hasOption(String option);

    void clearOptions();

    void setOptionEnabled(boolean enabled);

    void setOptionIndex(int index);

    void setOptionPair(boolean first, boolean second);

    void setOptionValue(int value);

    boolean isOptionSet();

    int computeOptionIndex(boolean first, int value, boolean second);

    /**
     * Despite the add prefix, this takes a StatusEvent object rather than a listener type, so it
     * is not part of the add/remove listener pairing above.
     */
    void addPaintListener(StatusEvent statusEvent);

    void addDocumentListener(StatusListener2 statusListener2);

    void removeDocumentListener(StatusListener2 statusListener2);

    void setUpdating(boolean updating);

    boolean isUpdating();

    Color getBackgroundColor();

    void setHighlightColor(Color color);

    Color getBorderColor();

    void setBorderColor(Color color);

    Color getTextColor();

    void setPaletteColors(Color[] colors);

    Color[] getPaletteColors();

    void setShadowColor(Color color);

    String getFontName();

    boolean isFontBold();

    /**
     * setPageFlags, setFlags, setMaskFlags and setSelectionFlags all accept a caller-owned
     * boolean[] next to a leading boolean. The interface does not say whether the array is kept or
     * read once, so reusing the array after the call depends on the implementation.
     */
    void setPageFlags(int page, boolean flag, boolean[] flags);

    void setFlags(boolean flag, boolean[] flags);

    void setMaskFlags(boolean flag, boolean[] flags);

    void setSelectionFlags(boolean flag, boolean[] flags);

    void setRangeEnabled(int start, int end, boolean enabled);

    boolean isTextSelected();

    boolean isCollapsedView();

    boolean isExpanded();

    void setPageColumn(int column, boolean flag);

    int getPageColumn();

    void setPageRow(int row, boolean flag);

    int getPageRow();

    void setOffset(int x, int y);

    void setSlot(boolean flag, int slot, boolean[] flags);

    void setPageDimensions(int width, int height);

    void setSlotAlt(boolean flag, int slot, boolean[] flags);

    void setPrintMode(boolean printMode);

    boolean isPrintMode();

    void setPreview(boolean preview);

    void setPreviewMode(boolean first, boolean second);

    boolean isPreview();

    void setAutoFit(boolean autoFit);

    void setFitMode(boolean flag, int mode);

    void setFitOptions(boolean flag, int mode, boolean secondFlag);

    void setShowNumbers(boolean show);

    boolean isShowNumbers();

    int getLineNumberWidth();

    boolean isWordWrap();

    boolean isScrollable();

    void setShowBorder(boolean show);

    void setShowShadow(boolean show);

    void clearShadow();

    boolean isBorderShown();

    void setEnabled(boolean enabled);

    void setInteractive(boolean first, boolean second);

    boolean isEnabled();

    void setSelectableFlag(boolean selectable);

    void resetInteraction();

    void updateLayout();

    boolean isReady();

    boolean isStable();

    void refreshAll();

    void addSelectionListener(SelectionListener selectionListener);

    void removeSelectionListener(SelectionListener selectionListener);

    /**
     * Takes another ImageView2, so instances can reference each other through this interface
     * without knowing the concrete class.
     */
    void setParentView(ImageView2 parentView);

    String formatLabel(int index, String text);

    String describe(EventMessage eventMessage);

    boolean acceptsEvent(EventObject eventObject);

    /**
     * Pairs with removeEventHandler on MessageListener, which is separate from addEventListener's
     * ResultListener. clearListeners is declared separately, and which registrations it affects is
     * up to the implementation.
     */
    void addEventHandler(MessageListener messageListener);

    void removeEventHandler(MessageListener messageListener);

    void addChangeListener(ClipListener clipListener);

    void removeChangeListener(ClipListener clipListener);

    void clearListeners();

    void flush();

    void resetState();

    void reloadConfig();

    void setFlagEnabled(boolean enabled);

    void setValueAt(int index, Object value, boolean flag);

    int getValueCount();

    void setHeaderVisible(boolean visible);

    void setFooterVisible(boolean visible);

    void setGroupingEnabled(boolean enabled);

    void setSortEnabled(boolean enabled);

    void setFilterEnabled(boolean enabled);

    void setSearchEnabled(boolean enabled);

    void setTargetArea(Rectangle rectangle, Object target);

    Rectangle getAreaFor(Object target);

    boolean isAreaValid();

    void setModes(boolean first, boolean second, boolean third);

    void resetModes();

    void commitChanges();

    void setAnchor(Point point, boolean flag);

    void setAlignment(int alignment);

    void clearAlignment();

    int getAlignment();

    void setPriority(int priority);

    int getPriority();

    void setPinned(boolean pinned);

    boolean isPinned();

    void setDepth(int depth);

    int getDepth();

    void setReversed(boolean reversed);

    boolean isReversed();

    void setHighQuality(boolean highQuality);

    boolean isHighQuality();

    boolean isTransparent();

    void flushBuffer();

    void resetBuffer();

    void setSmoothing(boolean smoothing);

    boolean isSmoothing();

    void clearMarkers();

    void reapplyFilters();

    void markAnnotation(AnnotationList annotationList, boolean flag);

    long getLastUpdateTime();

    ImageTile getItemAt(int index);

    void setCaching(boolean caching);

    Annotation getStyleAt(int index, boolean flag);

    int getStyleCount();

    void setStyle(Annotation annotation);

    int getStyleIndex();

    /**
     * ImageView2 does not extend AutoCloseable, so an ImageView2 reference cannot be used in
     * try-with-resources, and close must be called explicitly.
     */
    void close();

    /**
     * Both loadFlags and readPageFlags take a boolean[] and also return one, and both declare
     * ConversionException rather than Exception. Callers handling only that type are covered for
     * these two methods.
     */
    boolean[] loadFlags(boolean[] flags, DataSink dataSink, Object source, boolean first, boolean second, boolean third, int start, int end, boolean fourth, Properties properties) throws ConversionException;

    /**
     * Thirteen parameters, with five booleans split around the Rectangle and ending in a double,
     * an int mode and a StatusListener2. Mis-ordering the booleans compiles silently.
     */
    boolean[] readPageFlags(boolean[] flags, DataSink dataSink, Object source, boolean first, boolean second, boolean third, Rectangle rectangle, boolean fourth, boolean fifth, Properties properties, double scale, int mode, StatusListener2 statusListener2) throws ConversionException;

    /**
     * Returns a plain AWT Component, which lets callers add the rendering surface to a container
     * without knowing the implementing type.
     */
    Component getCanvas();

    /**
     * Shares an identical 27-parameter list with createPageView below: nine booleans, three
     * consecutive Strings and four ints with thirdFlag between the third and fourth int. This one
     * returns nothing, while createPageView returns an ImageResult, so a signature change must be
     * applied to both.
     */
    void renderPage(FilterContext filterContext, ImageResult imageResult, Object source, BinaryReader binaryReader, String name, DocumentSource documentSource, StatusListener2 statusListener2, boolean flag, Document2 document2, String firstText, String secondText, String thirdText, boolean secondFlag, int first, int second, int third, boolean thirdFlag, int fourth, Dimension dimension, boolean fourthFlag, boolean fifthFlag, boolean sixthFlag, PaintState paintState, Map<String, String> options, boolean seventhFlag, boolean eighthFlag, boolean ninthFlag) throws Exception;

    /**
     * Same arguments as renderPage, but the caller receives the resulting ImageResult; keep the
     * two parameter lists in step.
     */
    ImageResult createPageView(FilterContext filterContext, ImageResult imageResult, Object source, BinaryReader binaryReader, String name, DocumentSource documentSource, StatusListener2 statusListener2, boolean flag, Document2 document2, String firstText, String secondText, String thirdText, boolean secondFlag, int first, int second, int third, boolean thirdFlag, int fourth, Dimension dimension, boolean fourthFlag, boolean fifthFlag, boolean sixthFlag, PaintState paintState, Map<String, String> options, boolean seventhFlag, boolean eighthFlag, boolean ninthFlag) throws Exception;

    /**
     * Returns a boolean result and declares Exception, so callers must handle failure separately
     * from a false return.
     */
    boolean paintRegion(ImageBlock imageBlock, Rectangle rectangle, Color color) throws Exception;

    void clearBorder();

    void setSelectionValues(Object[] values);

    void flushSelection();

    /**
     * Returns an array of ImageRef; the interface does not specify whether it is a fresh copy or
     * shared storage.
     */
    ImageRef[] getDocumentPages();
}
