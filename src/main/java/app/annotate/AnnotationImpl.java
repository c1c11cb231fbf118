/*
 * Holds the full state of one annotation and the logic that the viewer's parser and editor call on
 * it. Static factories either pick the type code from a subject name (typeOf) or fix it. Each
 * object takes a serial from a shared counter, which serves as its identity number, its initial
 * string id and its initial z-order. Geometry lives in two linked pieces, a bounds box and an
 * optional point polygon: setting the polygon or a line end rebuilds the box, moveBy shifts both,
 * and getBounds derives or measures a box when none is set. Text editing works on the contents
 * (the note text for a note, the text otherwise) through a caret index and a selection range that
 * may run backwards, and changes go through setText, which re-lays out a measured text box and
 * marks the annotation modified. Permission checks read the SecureSettings held in attributes and
 * allow everything when there are none, and copyFor clones the object with its own geometry,
 * settings and property collections.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.document.Document2;
import app.image.ImageHeader;
import app.image.ImageResult;
import app.util.ViewerUtil;
import font.FontSpec;
import font.FontUtils;
import ji.annotate.api.Annotation;
import ji.annotate.api.ExtendedAnnotation;
import ji.secure.SecureSettings;
import ji.v1event.StatusListener2;
import ui.awt.AnnotationGroup;
import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;

/**
 * The annotation model: one annotation of any type (rectangle, oval, polygon, line, arrow, text,
 * note, stamp, freehand, redact, highlight, custom, ...). It holds what the parser reads from a
 * section and what the editor changes; DefaultAnnotationFactory creates it.
 */
public class AnnotationImpl implements ExtendedAnnotation, Cloneable
{
  /**
   * Per-annotation state. A field stored by a plain setter and returned by a plain getter keeps
   * exactly what was last set; where a method computes with a field, the comment on that method
   * tells how.
   */
  private boolean ack;
  private int action;
  private boolean actionAllowed;
  private String actionArg1;
  private boolean active;
  private int activeHandle;
  private int alignment;
  private boolean allowRender;
  private AwtRectangle altRectangle;
  private boolean alwaysVisible;
  private LongPoint anchor;
  private int anchorX;
  private int anchorY;
  private double angle;
  private boolean angleMeasure;
  private int annotRotation;
  private String annotationData;
  private int annotationRotation;
  private boolean approved;
  private boolean arrow;
  private AwtRectangle arrowBounds;
  private boolean arrowEnabled;
  private String aspect;
  private String aspectValue;
  private String attachId;
  private String attachmentFileName;
  private String attachmentPath;
  private String[] attachments;
  private boolean attachments_boolean;
  private String attributeText;
  /**
   * The security settings that the permission checks read through security(). The constructor
   * gives a fresh SecureSettings, and setAttributes(null) makes each check that tests for missing
   * settings allow the action.
   */
  private SecureSettings attributes;
  private boolean autoSize;
  private boolean autoWrap;
  private String[] availableFormats;
  /**
   * Set by setPrimaryBounds; while it is null, getBaseBounds falls back to the model bounds.
   */
  private AwtRectangle baseBounds;
  private Dimension baseSize;
  private int baseSizeArg1;
  private int baseSizeArg2;
  private int baseSizeArg3;
  private int baseWidth;
  private boolean blankOutImage;
  private boolean blocked;
  private boolean bold;
  private boolean border;
  private Color borderColor;
  private int borderWidth;
  private AwtRectangle boundingBox;
  /**
   * The model box: x, y, width and height on the page. setPolyShape and the line-point setters
   * rebuild it from the points, and the box setters replace it. box() creates an empty one at the
   * first in-place write while it is null.
   */
  private AwtRectangle bounds;
  private int boundsArg1;
  private AwtRectangle boundsOverride;
  /**
   * Set by setBoundsRect; getBoundsRect falls back to the model bounds while it is null.
   */
  private AwtRectangle boundsRect;
  private Dimension bounds_Dimension;
  private boolean bounds_boolean;
  private boolean breachedLock;
  private boolean burnAnnotation;
  private boolean burnOnly;
  private Boolean burnState;
  private boolean burnable;
  private boolean burned;
  private boolean burnedOnServer;
  private boolean busyFlag;
  private Object cache;
  private Dimension canvasSize;
  /**
   * The caret, as a character index into the contents. moveCaret and paste keep it within 0 to the
   * text length, setText clamps it down after a shorter text, and setCaretIndex stores it
   * unchecked.
   */
  private int caretIndex;
  private int category;
  private LongPoint center;
  private int changeState;
  private long changeTime;
  private boolean changed;
  private PolygonShape clipShape;
  /**
   * Read by isHollow and isReversed. For the angle tool's polygon (smooth) it means flipped; for
   * other types it draws an open outline closed.
   */
  private boolean closed;
  private boolean collapsed;
  /**
   * The line colour; getColor, getLineColor and getRawValues all return it.
   */
  private Color color;
  /**
   * In hasViewPermission, hides the annotation from non-admin users when the caller asks for
   * confidential security.
   */
  private boolean confidential;
  private String content;
  private Document2 contentArg1;
  private String copiedText;
  private boolean cornerMode;
  private String createDateString;
  private Date createdDate;
  private boolean creating;
  private long creationTime;
  private String creator;
  private double crop;
  private AwtRectangle currentBounds;
  private boolean customFont;
  private boolean cutout;
  private boolean dashed;
  private String[] data;
  private Date date;
  private LongPoint dateStamp;
  private String dateText;
  private String defaultText;
  private String defaults;
  private Dimension dimension;
  private AwtRectangle displayBounds;
  private double displayBoundsArg1;
  private Dimension displayBounds_Dimension;
  private boolean displayed;
  private String documentId;
  private boolean dragConfirmed;
  private boolean dragging;
  private boolean drawable;
  private boolean drawn;
  private AwtRectangle drawnBounds;
  private int editMode;
  private boolean editable;
  private boolean editableFlag;
  private boolean editingPoints;
  private boolean enabled;
  private long endTime;
  private boolean excluded;
  private long extent;
  private long extentOffset;
  private boolean extent_boolean;
  private boolean extra;
  private AwtRectangle extraBounds;
  private int extraHeight;
  private int extraWidth;
  private Object extra_Object;
  private String fileName;
  /**
   * Returned by getFillColor and getDefaultColor; createRectangle derives filled from whether this
   * is non-null.
   */
  private Color fillColor;
  private int fillStyle;
  /**
   * One flag behind isFixed, isOpenPath and hasShadow; setFilled, setFillVisible, setFixed and
   * setRedacted all write it.
   */
  private boolean filled;
  private boolean finalized;
  private boolean fixedHeight;
  private boolean fixedRatio;
  private boolean fixedWidth;
  private boolean flagged;
  private boolean flags;
  private int flagsArg1;
  private int flags_int;
  private int flip;
  private boolean flipEnabled;
  private boolean flipState;
  private boolean flipped;
  private boolean flowText;
  private String fnAnnotatedId;
  private String fnId;
  private boolean fnStamp;
  private boolean focusRing;
  /**
   * Created empty by getFont when it is null; layoutFont uses its AWT font only when that font is
   * set.
   */
  private FontSpec font;
  /**
   * FONTHEIGHT as stored; while it is 0 or less, getFontHeight reports the size of the layout font
   * instead.
   */
  private int fontHeight;
  private String fontName;
  private double fontScale;
  /**
   * The size layoutFont uses when there is no font object; 0 or less gives 12.
   */
  private int fontSize;
  private String fontSource;
  private String fontSpec;
  private String footer;
  private boolean fullLength;
  private boolean greyed;
  private AnnotationGroup group;
  private boolean groupHead;
  private String groupId;
  private Color handleColor;
  private long handleId;
  private AwtRectangle handleRect;
  private int handleStyle;
  private boolean handles;
  private boolean hasMotd;
  private long hash;
  private boolean headCoversLine;
  private boolean headOnly;
  private String header;
  private long heightSource;
  private String heightToken;
  private int heightValue;
  private int[] heights;
  private boolean hidden;
  private boolean hiddenFromUser;
  private int hiddenState;
  private int hitIndex;
  private int horizontal;
  private boolean hotSpot;
  /**
   * The handle under the pointer; -1, set by the constructor and by resetHitArea, means none.
   */
  private int hoverIndex;
  private String hyperlinkSettings;
  private AnnotationContext hyperlinkSettingsArg1;
  private boolean icon;
  /**
   * The string id. The constructor sets it to the serial as text, and setId replaces it without
   * touching the serial that getAnnotationId returns.
   */
  private String id;
  private AwtRectangle imageArea;
  private int imageInfo;
  private int imageInfoArg1;
  private int imageInfoArg2;
  private double imageScale;
  private Dimension imageSize;
  private boolean imported;
  private int inFontSize;
  private boolean inProgress;
  private boolean inTransaction;
  private boolean inView;
  private boolean inactive;
  private boolean included;
  private boolean initialized;
  private boolean insertedSeal;
  private boolean interactive;
  private boolean invert;
  private boolean italic;
  private boolean iterating;
  private boolean keepAspect;
  /** The creation (2) or update (1) state the editor gives a new or changed record. */
  private int kind;
  /**
   * One slot shared by setLabel, setName, getLabel and getName, and cleared by clearLabel.
   */
  private String label;
  private AwtRectangle labelArea;
  private AwtRectangle labelBounds;
  private boolean label_boolean;
  private long lastTime;
  private boolean layerLocked;
  private String layerName;
  private double length;
  private boolean lengthMeasure;
  private int level;
  private boolean limitEnabled;
  private long limitHeight;
  private long limitWidth;
  private int lineStyle;
  /**
   * The line width as stored; createWithBorder puts the border width here as well.
   */
  private int lineWidth;
  private AwtRectangle linkBounds;
  private String linkTarget;
  private int linkTargetArg1;
  private int linkTargetArg2;
  private String linkTargetArg3;
  private int linkTargetArg4;
  private int linkTargetArg5;
  private boolean linkTargetArg6;
  private String linkUrl;
  private boolean linked;
  private boolean loaded;
  private boolean local;
  /**
   * Blocks editing and deleting for non-admin users in canEdit and canDelete and makes isLockedFor
   * true for them; isWidthLocked reports true whenever it is set, admin or not.
   */
  private boolean locked;
  private boolean lockedMode;
  private boolean mapped;
  private int margin;
  private String masterId;
  private Dimension maxSize;
  private double measuredAngle;
  private double measuredLength;
  private boolean merged;
  private int mode;
  /**
   * Set by touch on each move or text change, cleared by finishParse after parsing, and writable
   * through setModified and setDirty; requiresUpdate reports it.
   */
  private boolean modified;
  private Date modifiedDate;
  private String modifiedDateString;
  private Date modifiedInfo;
  private String modifiedInfoArg1;
  private boolean motd;
  private boolean motdTag;
  private boolean movable;
  private boolean moved;
  private boolean multiLine;
  private String[] names;
  private boolean needsRedraw;
  private boolean newFont;
  /**
   * True from construction until finishParse or setNew clears it; isNew and isNewInMode report it.
   */
  private boolean newValue;
  private boolean noThumbnail;
  private String noteId;
  /**
   * The contents of a note (type 8); getContents, setText and the caret methods use it instead of
   * text for that type.
   */
  private String noteText;
  private int number;
  private LongPoint offset;
  private int offsetLeft;
  private int offsetRight;
  private int offsetValue;
  private AwtRectangle oldBounds;
  private boolean onTop;
  private double opacity;
  private boolean opaque;
  private boolean open;
  private int options;
  private String[] optionsArg1;
  /**
   * The z-order. The constructor starts it from the serial and setOrder changes it; getOrder and
   * getZOrder return it.
   */
  private int order;
  private boolean ordered;
  /**
   * The sequence number that getSequence reports when it is positive.
   */
  private int ordinal;
  private boolean ordinal_boolean;
  private int orientation;
  private int originalLineWidth;
  private PolygonShape originalOutline;
  private Dimension originalPageSize;
  private PolygonShape originalShape;
  private LongPoint originalTextSize;
  private AwtRectangle outerBounds;
  private PolygonShape outline;
  private boolean outlineEnabled;
  private boolean outlineShown;
  private double outline_double;
  private boolean outlined;
  private Object overlay;
  private Color overlayColor;
  private boolean overwrite;
  /**
   * The one-based page number. A value of 0 or less means no page, and for that case getPage and
   * getPageIndex return the caller's default.
   */
  private int page;
  private Dimension pageBounds;
  private int pageBoundsArg1;
  private int pageBoundsArg2;
  private double pageBoundsArg3;
  private Dimension pageDimensions;
  private int pageDimensionsArg1;
  private int pageDimensionsArg2;
  private int pageDimensionsArg3;
  private int pageIndex;
  private String pageRange;
  private int pageRotation;
  private boolean pageRotation_boolean;
  private Dimension pageSize;
  private int pageSizeArg1;
  private AwtRectangle paintBounds;
  private int paintDelay;
  private boolean paintFlag;
  private boolean paintSuppressed;
  private boolean paintable;
  private boolean painted;
  private AwtRectangle paintedArea;
  private AwtRectangle paintedBounds;
  private boolean pending;
  private PolygonShape pendingPoints;
  private int pendingSize;
  private boolean permissions;
  /**
   * Set by setPoint and kept from then on; getPoint prefers it to the centre of the bounds.
   */
  private LongPoint point;
  /**
   * The first point as last set; getPointA reads it only when there is no polygon point.
   */
  private LongPoint pointA;
  private LongPoint pointAt;
  /**
   * The last point as last set; getPointB reads it only when the polygon has fewer than two
   * points.
   */
  private LongPoint pointB;
  private LongPoint pointIndex;
  /**
   * The points of a line, arrow, polygon or freehand shape, or null for a box annotation.
   * getShape, getPolygon, getPoints and getPolyShape hand out this object itself, so writing into
   * it changes the annotation without rebuilding the bounds.
   */
  private PolygonShape polyShape;
  private boolean popup;
  private LongPoint position;
  private boolean positioned;
  private boolean primary;
  private boolean primaryToggleOn;
  /**
   * canPrint requires this flag together with the print permission.
   */
  private boolean printable;
  private long priority;
  private int priority_int;
  private boolean protectedValue;
  private int quadrant;
  private boolean readOnly;
  private AwtRectangle rectangle;
  private boolean redact;
  private boolean redactAnnotation;
  private int redactionMode;
  private boolean redactionSource;
  private boolean redrawNeeded;
  private AnnotationGroup relativePoints;
  private boolean relativeSize;
  private boolean renderedOnServer;
  private boolean repaintPending;
  private String replyTo;
  private boolean resizable;
  private AwtRectangle resizeBounds;
  private boolean resizing;
  private double resolution;
  private double resolutionArg1;
  private int resolutionArg2;
  private boolean reverseRedaction;
  private String reviewType;
  private boolean ropedOff;
  private boolean rotatable;
  private boolean rotateEnabled;
  private boolean rotated;
  private PolygonShape rotatedOutline;
  private int rotatedPaintDelay;
  private int rotation;
  private int rotationOffset;
  private boolean rotationSupported;
  private int rotationValue;
  private boolean rounded;
  private boolean roundedTextBox;
  private String saveKey;
  private double scale;
  private double scaleArg1;
  private int scaleArg2;
  private double scaleValue;
  private double scaleX;
  private double scaleY;
  private boolean scale_boolean;
  private Dimension scaledSize;
  private int scaledSizeArg1;
  private boolean scaledToImage;
  private boolean scaling;
  private AwtRectangle screenBounds;
  private boolean searchable;
  private LongPoint secondPosition;
  private boolean secondaryToggleOn;
  private boolean securityChanged;
  private Color selectColor;
  private boolean selectable;
  /**
   * isSelected, isMarked and showsFocusOutline all report it; reset clears it.
   */
  private boolean selected;
  private AwtRectangle selectionBounds;
  /**
   * The moving end of the selection; it lies before selectionStart when the selection was extended
   * leftwards.
   */
  private int selectionEnd;
  private PolygonShape selectionOutline;
  private boolean selectionPainted;
  /**
   * The anchor of the text selection; -1 here and in selectionEnd means no selection.
   */
  private int selectionStart;
  private String selector;
  private int shape;
  private AwtRectangle shapeBounds;
  private PolygonShape shapeBounds_PolygonShape;
  private PolygonShape shapeSource;
  private boolean shapeToggleOn;
  private int shapeType;
  private int shapeTypeArg1;
  private int shapeTypeArg2;
  private long shapeTypeArg3;
  private long shapeTypeArg4;
  private boolean showBorder;
  private boolean showIcon;
  private boolean silent;
  private Dimension size;
  private boolean sizeChanged;
  private Dimension sizeForPage;
  private int sizeForPageArg1;
  private boolean sizeInitialized;
  private boolean sizeSpecified;
  private String source;
  private String sourceName;
  private boolean squareMode;
  private Date stamp;
  private String stampArg1;
  private boolean stampArg2;
  private LongPoint stampSize;
  private long startTime;
  private long startX;
  private long startY;
  private int state;
  private boolean stretchClip;
  private boolean strikethrough;
  private boolean strikethroughSet;
  private int strokeCount;
  private int style;
  private String subject;
  /**
   * For an arrow, its head size as read by getDepthValue; getSubType returns the type code
   * instead.
   */
  private int subtype;
  private String summary;
  private boolean suppressed;
  private Date taggedDate;
  private String taggedDateArg1;
  private boolean template;
  /**
   * The text of each type except a note; when getBounds lays out a stamp, the stamp's text goes
   * through ViewerUtil.stampText first.
   */
  private String text;
  private AwtRectangle textBounds;
  private boolean textBox;
  private int textBoxBottom;
  private Color textBoxColor;
  private int textBoxLeft;
  private boolean textBoxPainted;
  private int textBoxRight;
  private int textBoxTop;
  private boolean textChanged;
  private String textData;
  private boolean textHidden;
  private String textLayout;
  private int textLayoutArg1;
  private int textLayoutArg2;
  private String textLayoutArg3;
  private int textLayoutArg4;
  private int textLayoutArg5;
  private boolean textLayoutArg6;
  private LongPoint textLocation;
  private boolean textRotatable;
  private boolean textRotation;
  private int textRotation_int;
  private double textScale;
  /**
   * The measured size of a laid-out text. While it is non-null, setText re-lays out a text
   * annotation; refreshFontMetrics clears it, and that stops the re-layout.
   */
  private Dimension textSize;
  private LongPoint textSize_LongPoint;
  private boolean textTool;
  private String textValue;
  private boolean textValueArg1;
  private int thicknessFactor;
  private LongPoint timeRange;
  private long timeStamp;
  private long timeToLive;
  private String tipText;
  private String title;
  private boolean toggle;
  private String toolTip;
  private boolean transientValue;
  private boolean translucent;
  private boolean transparent;
  private boolean twoPointMode;
  /**
   * The type code that drives drawing, handles and the choice of text slot. typeOf or a factory
   * sets it, and initContent may change it later while subjectName stays the same.
   */
  private int type;
  private String typeInfo;
  private boolean underline;
  private int units;
  private long updateTime;
  private String userId;
  private String userName;
  private boolean valid;
  private int values;
  private String[] valuesArg1;
  private String version;
  private int vertical;
  private LongPoint viewEndPoint;
  private int viewMetrics;
  private int viewMetricsArg1;
  private int viewMetricsArg2;
  private LongPoint viewStartPoint;
  private boolean viewState;
  private String viewStateArg1;
  private boolean viewStateArg2;
  private long viewedDate;
  private int visibility;
  /**
   * True from construction; isVisibleFor and every check built on it require it.
   */
  private boolean visible;
  private int visibleCount;
  private long weight;
  /**
   * Starts at 1, the value getWidthScale reports until it is changed.
   */
  private int widthScale = 1;
  private long widthSource;
  private String widthToken;
  private int widthValue;
  private int[] widths;
  private boolean wordWrap;
  private int x;
  private int[] xPositions;
  private int y;
  private int[] yPositions;
  private double zoom;

  // ------------------------------------------------------------------ construction

  /** The subject (section type name) the annotation was made as, e.g. "Rectangle" or "annotinfo3". */
  private final String subjectName;
  /** The parent id of the viewer the annotation belongs to. */
  private final String parentId;
  /** The configured document management system, or null. */
  private final String system;
  /** The security model (see CommonUtil.getSizeMode). */
  private int securityModel;
  /** The context the annotation is bound to; set by attach. */
  private AnnotationContext context;
  /** The CUSTOMPROPERTY entries, in the order they were added. */
  private Map<String, String> customProperties = new LinkedHashMap<String, String>();
  /** The raw values of the coordinate keys, kept for relative coordinates. */
  private List<String> relativeValues = new ArrayList<String>();
  /** The lines of the section the annotation was read from (ANNOTINFO, CUSTOM). */
  private String[] sectionLines = null;
  /**
   * The section type setLines received, kept with the lines.
   */
  private int sectionType = 0;
  /**
   * Makes isHighlighted true for any type, in addition to the highlight types 13 and 14.
   */
  private boolean highlight = false;
  /**
   * Marks the angle tool's polygon. isAngle, isFixedAngle and isReversed read it, and it turns off
   * the closed flag's effect in isHollow.
   */
  private boolean smooth = false;
  /**
   * Whether setBurn has run, so that a burn flag set to false can be told apart from the default.
   */
  private boolean burnSet = false;
  /**
   * Whether setBurnable has run, for the same reason.
   */
  private boolean burnableSet = false;
  /**
   * The time of the last setText, reported by lastEditTime; 0 until then.
   */
  private long editTime = 0;
  /**
   * The time of the last moveBy, reported by lastMoveTime; 0 until then.
   */
  private long moveTime = 0;
  /**
   * The nesting depth of beginUpdate and endUpdate, kept at 0 or more.
   */
  private int updateDepth = 0;
  /**
   * The text saved by beginEdit and prepareForEdit, cleared by commit.
   */
  private String savedText = null;
  private boolean editing = false;
  /**
   * Set by setNeedsRepaint; needsRepaint reports it together with repaintPending.
   */
  private boolean repaintNeeded = false;
  /**
   * The image header that processImage and refresh last received.
   */
  private ImageHeader imageHeader = null;
  /**
   * The flag bits. getFlags masks them and hasFlag tests one by bit position; setFlag ORs a mask
   * in and setFlags(int) replaces them all.
   */
  private int flagBits = 0;
  /**
   * Layer bits masked by layerFlags; the lowest bit is the only one set at the start.
   */
  private int layerBits = 1;
  /**
   * The mode passed to setFontSize along with the size.
   */
  private int fontSizeMode = 0;
  /**
   * Shared by all instances. incrementAndGet gives each new annotation a serial one more than the
   * last, starting at 1, and stays correct when annotations are created on several threads.
   */
  private static final java.util.concurrent.atomic.AtomicLong SERIALS = new java.util.concurrent.atomic.AtomicLong();
  /**
   * This object's serial: the number getAnnotationId returns and the source of the initial id and
   * order. super.clone copies it, so a copy made by copyFor has the same serial.
   */
  private final long serial = SERIALS.incrementAndGet();
  private String modifiedBy = null;
  /**
   * The free-text description of getDescription() and setDescription, separate from the properties
   * text that getDescription(context) builds.
   */
  private String description = null;
  /**
   * The view settings passed to setContext, kept as given.
   */
  private Object viewSettings = null;
  /**
   * The page resolution that setStampBounds received.
   */
  private int resolutionX = 0;
  private int resolutionY = 0;
  /**
   * Whether setStampBounds asked for the stamp or note to be drawn as a rectangle.
   */
  private boolean rectangular = false;

  /** The smallest width and height the editor lets a text annotation shrink to. */
  public int minWidth = 0;
  public int minHeight = 0;

  /**
   * Every factory ends here. The defaults below make a new annotation visible, editable, movable,
   * resizable, selectable, printable and fitted with handles until the parser or editor says
   * otherwise.
   */
  private AnnotationImpl(int type, String subject, String parentId, String system, int securityModel)
  {
    this.type = type;
    this.subjectName = subject;
    this.subject = subject;
    this.parentId = parentId;
    this.system = system;
    this.securityModel = securityModel;
    this.visible = true;
    this.editable = true;
    this.movable = true;
    this.resizable = true;
    this.selectable = true;
    this.handles = true;
    this.actionAllowed = true; // a selection is drawn with its handles and frame
    this.hoverIndex = -1; // no handle is under the pointer: none is drawn as hovered
    this.paintable = true;
    this.drawable = true;
    this.displayed = true;
    this.printable = true;
    this.included = true;
    this.newValue = true;
    // -1 in both ends means no text selection; the caret methods test selectionStart against 0.
    this.selectionStart = -1;
    this.selectionEnd = -1;
    // Creation and update times start equal; touch advances updateTime on each change.
    this.creationTime = System.currentTimeMillis();
    this.updateTime = this.creationTime;
    // An annotation starts with its own settings object, so the permission checks consult its
    // flags instead of taking the shortcut that allows everything when settings are null.
    this.attributes = new SecureSettings();
    // A new annotation has a temporary id until the data or the server gives it one (the editor
    // replaces it after a save); it is the number getAnnotationId() returns.
    this.id = String.valueOf(serial);
    // The z-order starts as the serial, so each annotation starts with its own order, in creation
    // sequence; a serial above Integer.MAX_VALUE would wrap to a negative order.
    this.order = (int) serial;
  }

  /**
   * The type code of a subject; "annotinfo" with a page suffix is ANNOTINFO.
   */
  private static int typeOf(String subject)
  {
    // A missing subject counts as a custom annotation (16), the same code as an unknown subject.
    if (subject == null)
    {
      return 16;
    }
    String lower = subject.toLowerCase(Locale.ENGLISH);
    // The check is by prefix, so any page suffix matches: "annotinfo3" and "ANNOTINFO" both give
    // 20.
    if (lower.startsWith("annotinfo"))
    {
      return 20;
    }
    // The document and remove sections have the fixed codes 17 and 18, checked before the name
    // search.
    if (lower.equals("document"))
    {
      return 17;
    }
    if (lower.equals("remove"))
    {
      return 18;
    }
    // Otherwise codes 1 to 20 are tried in order, and the first whose type name equals the
    // subject, ignoring case, wins; codes with no name are skipped.
    for (int code = 1; code <= 20; code++)
    {
      String name = AnnotationDataParser.typeName(code);
      if (name != null && name.equalsIgnoreCase(subject))
      {
        return code;
      }
    }
    // Any other subject (pagerotation, Custom, ...) is a custom annotation.
    return 16;
  }

  public static AnnotationImpl create(String subject, String parentId, String system, int securityModel)
  {
    // The subject is kept as given, in both subjectName and subject, while the type code comes
    // from typeOf.
    return new AnnotationImpl(typeOf(subject), subject, parentId, system, securityModel);
  }

  public static AnnotationImpl createWithColor(String label, Color color, int lineWidth, String parentId,
      String system, int securityModel)
  {
    AnnotationImpl annotation = create(label, parentId, system, securityModel);
    // The colour and width go straight into the fields; nothing else differs from create.
    annotation.color = color;
    annotation.lineWidth = lineWidth;
    return annotation;
  }

  public static AnnotationImpl createWithBorder(String label, Color color, int borderWidth, boolean filled,
      Color fillColor, String parentId, String system, int securityModel)
  {
    // The border width also becomes the line width through createWithColor and is then stored as
    // borderWidth, so both report the same value.
    AnnotationImpl annotation = createWithColor(label, color, borderWidth, parentId, system, securityModel);
    annotation.filled = filled;
    annotation.fillColor = fillColor;
    annotation.borderWidth = borderWidth;
    return annotation;
  }

  /** A line (type 4) through the points of geometry. */
  public static AnnotationImpl createInk(PolygonShape geometry, String parentId, String system, int securityModel)
  {
    // The type is fixed to line and the subject to "Line", whatever the geometry; setPolyShape
    // derives the bounds from the points.
    AnnotationImpl annotation = new AnnotationImpl(4, "Line", parentId, system, securityModel);
    annotation.setPolyShape(geometry);
    return annotation;
  }

  /** An arrow (type 5) with the given head size. */
  public static AnnotationImpl createShape(Color color, int lineWidth, int headSize, PolygonShape geometry,
      String parentId, String system, int securityModel)
  {
    // The arrow's type and subject are fixed, whatever the geometry.
    AnnotationImpl annotation = new AnnotationImpl(5, "Arrow", parentId, system, securityModel);
    annotation.color = color;
    annotation.lineWidth = lineWidth;
    annotation.fillColor = color; // the head
    // The head size is kept in subtype, where getDepthValue reads it.
    annotation.subtype = headSize;
    annotation.setPolyShape(geometry);
    return annotation;
  }

  public static AnnotationImpl createOval(String label, boolean filled, Color fillColor, Color color, int lineWidth,
      String parentId, String system, int securityModel, Rectangle box)
  {
    // The oval type is fixed at 2 and the label becomes the subject; setBox ignores a null box.
    AnnotationImpl annotation = new AnnotationImpl(2, label, parentId, system, securityModel);
    annotation.filled = filled;
    annotation.fillColor = fillColor;
    annotation.color = color;
    annotation.lineWidth = lineWidth;
    annotation.setBox(box);
    return annotation;
  }

  public static AnnotationImpl createRectangle(int type, String label, Color fillColor, Color color, int lineWidth,
      String parentId, String system, int securityModel, Rectangle box)
  {
    AnnotationImpl annotation = new AnnotationImpl(type, label, parentId, system, securityModel);
    // A rectangle counts as filled exactly when it has a fill colour, unlike createOval, which
    // takes the flag separately.
    annotation.filled = fillColor != null;
    annotation.fillColor = fillColor;
    annotation.color = color;
    annotation.lineWidth = lineWidth;
    annotation.setBox(box);
    return annotation;
  }

  public static AnnotationImpl createNote(String label, Color color, Rectangle box, boolean open, String text,
      AnnotationContext context, boolean printable)
  {
    // The context only supplies the parent id and, through the document configuration, the
    // security model. attach is not called here, so the context and user id stay unset until it
    // is.
    AnnotationImpl annotation = new AnnotationImpl(8, label, context.getParentId(), null,
        ViewerUtil.getSizeMode(context.getDocumentConfig()));
    // One colour serves as both fill and line; no colour means unfilled.
    annotation.filled = color != null;
    annotation.fillColor = color;
    annotation.color = color;
    annotation.setBox(box);
    annotation.open = open;
    annotation.noteText = text;
    annotation.printable = printable;
    return annotation;
  }

  public static AnnotationImpl createPolygon(int type, String label, Color color, int lineWidth, String parentId,
      String system, int securityModel, PolygonShape geometry)
  {
    AnnotationImpl annotation = new AnnotationImpl(type, label, parentId, system, securityModel);
    annotation.color = color;
    annotation.lineWidth = lineWidth;
    annotation.setPolyShape(geometry);
    return annotation;
  }

  public static AnnotationImpl createFilledPolygon(int type, String label, Color color, int lineWidth, boolean filled,
      Color fillColor, String parentId, String system, int securityModel, PolygonShape geometry)
  {
    AnnotationImpl annotation = createPolygon(type, label, color, lineWidth, parentId, system, securityModel, geometry);
    annotation.filled = filled;
    annotation.fillColor = fillColor;
    return annotation;
  }

  public static AnnotationImpl createStamp(String label, boolean filled, Color color, String parentId, String system,
      int securityModel)
  {
    // No box is set here, so the first getBounds finds a zero-size stamp and lays it out from its
    // text.
    AnnotationImpl annotation = new AnnotationImpl(9, label, parentId, system, securityModel);
    annotation.filled = filled;
    annotation.fillColor = color;
    annotation.color = color;
    return annotation;
  }

  /**
   * Binds the annotation to its context: the user of the context becomes the creator of a new
   * annotation.
   */
  public void attach(AnnotationContext context)
  {
    // Kept for copies and for refresh, which may replace it later.
    this.context = context;
    // Only a missing user is taken from the context, so an annotation read with a user keeps that
    // user when it is attached again.
    if (this.userId == null)
    {
      this.userId = context.getUserId();
    }
  }

  public void setHighlight(boolean highlight)
  {
    this.highlight = highlight;
  }

  public void setSmooth(boolean smooth)
  {
    this.smooth = smooth;
  }

  /** Whether it is the angle tool's polygon (ANGLETOOL, createSmoothPolygonAnnotation). */
  public boolean isSmooth()
  {
    return smooth;
  }

  private void setBox(Rectangle box)
  {
    // A null box leaves the bounds as they are; box() supplies an empty one later if needed.
    if (box != null)
    {
      this.bounds = new AwtRectangle(box.x, box.y, box.width, box.height);
    }
  }

  /**
   * The bounds for in-place writes. An empty box at 0,0 is created when they are missing, so
   * setWidth, setLocation and the other writers never work on null.
   */
  private AwtRectangle box()
  {
    if (bounds == null)
    {
      bounds = new AwtRectangle(0L, 0L, 0L, 0L);
    }
    return bounds;
  }

  private void touch()
  {
    // Each change that should be saved goes through here; isModified and requiresUpdate report it.
    this.modified = true;
    this.updateTime = System.currentTimeMillis();
  }

  // ------------------------------------------------------------------ geometry

  @Override
  public AwtRectangle getBounds()
  {
    // A polygon with no box yet gets its box from its points, as a new object that is not stored,
    // so writes into the result do not stick.
    if (bounds == null && polyShape != null && polyShape.npoints > 0)
    {
      Rectangle r = polyShape.getBounds();
      return new AwtRectangle(r.x, r.y, r.width, r.height);
    }
    // A text or stamp read with a position but no size, and not yet measured, is laid out now.
    // setTextLayout sets textSize and the bounds, so this runs once per layout. A text with no
    // bounds at all skips this and gets an empty box.
    if ((type == 7 || type == 9) && textSize == null && bounds != null && bounds.width == 0 && bounds.height == 0)
    {
      // a text (from its font height) or a stamp of no size read from a file, laid out as a typed one
      setTextLayout(textLayout, type, subtype, type == 9 ? ViewerUtil.stampText(text) : text, (int) bounds.x, (int) bounds.y, false);
    }
    return box();
  }

  @Override
  public void setBounds(AwtRectangle iBounds)
  {
    // The given object itself is stored, so later writes to it by the caller move this annotation;
    // the points are not moved to match.
    this.bounds = iBounds;
  }

  @Override
  public void setBounds(long iX, long iY, long iWidth, long iHeight)
  {
    this.bounds = new AwtRectangle(iX, iY, iWidth, iHeight);
  }

  @Override
  public void setBounds(int iX, int iY, int iWidth, int iHeight)
  {
    this.bounds = new AwtRectangle(iX, iY, iWidth, iHeight);
  }

  @Override
  public void setRect(long iX, long iY, long iWidth, long iHeight)
  {
    // setRect and setExtent replace the box in the same way as setBounds, leaving any points
    // alone.
    this.bounds = new AwtRectangle(iX, iY, iWidth, iHeight);
  }

  @Override
  public void setRect(int iX, int iY, int iWidth, int iHeight)
  {
    this.bounds = new AwtRectangle(iX, iY, iWidth, iHeight);
  }

  @Override
  public AwtRectangle getRect()
  {
    // Same as getBounds, including the one-time text layout.
    return getBounds();
  }

  @Override
  public void setExtent(long iX, long iY, long iWidth, long iHeight)
  {
    this.bounds = new AwtRectangle(iX, iY, iWidth, iHeight);
  }

  @Override
  public int getWidth()
  {
    // Width and height are long in the box and are cut to int here.
    return (int) getBounds().width;
  }

  @Override
  public int getHeight()
  {
    return (int) getBounds().height;
  }

  @Override
  public void setWidth(int iWidth)
  {
    // Writes into the existing box, creating it if it is missing; any points stay where they are.
    box().width = iWidth;
  }

  @Override
  public void setHeight(int iHeight)
  {
    box().height = iHeight;
  }

  @Override
  public void setSize(int iWidth, int iHeight)
  {
    box().width = iWidth;
    box().height = iHeight;
  }

  @Override
  public LongPoint getLocation()
  {
    // Reads through getBounds, so a polygon without a box reports the corner of its points.
    AwtRectangle r = getBounds();
    return new LongPoint(r.x, r.y);
  }

  @Override
  public void setLocation(int iX, int iY)
  {
    // Moves only the box corner; unlike moveBy, the points of a polygon do not follow.
    box().x = iX;
    box().y = iY;
  }

  @Override
  public LongPoint getOrigin()
  {
    return isLineType() ? getStartPoint() : getLocation(); // a line's origin is its first point, as the editor moves it
  }

  @Override
  public void setOrigin(long iX, long iY)
  {
    // For a line or arrow only the first point moves, so the line changes length and direction;
    // the box is rebuilt from the points.
    if (isLineType())
    {
      setFirstPoint((int) iX, (int) iY);
      return;
    }
    // Other types move the box corner only, keeping its size.
    box().x = iX;
    box().y = iY;
  }

  @Override
  public int getOriginX()
  {
    return (int) getBounds().x;
  }

  @Override
  public int getOriginY()
  {
    return (int) getBounds().y;
  }

  /**
   * Moves the annotation, its points included.
   */
  @Override
  public void moveBy(int iDx, int iDy)
  {
    // A missing box is left missing, so a polygon without one still gets its box from its moved
    // points in getBounds.
    if (bounds != null)
    {
      bounds.x += iDx;
      bounds.y += iDy;
    }
    if (polyShape != null)
    {
      // Translating the polygon keeps points and box in step: a move by (5, -2) shifts every point
      // and the box corner by the same amounts.
      polyShape.translate(iDx, iDy);
    }
    // Records the move for lastMoveTime, then marks the annotation modified.
    moveTime = System.currentTimeMillis();
    touch();
  }

  @Override
  public PolygonShape getShape()
  {
    // The live polygon is returned itself, not a copy.
    if (polyShape != null)
    {
      return polyShape;
    }
    // A box annotation gives its four corners clockwise from the top left: bounds (10, 20, 30, 40)
    // yield x 10, 40, 40, 10 and y 20, 20, 60, 60.
    AwtRectangle r = getBounds();
    return new PolygonShape(new int[] {(int) r.x, (int) (r.x + r.width), (int) (r.x + r.width), (int) r.x},
        new int[] {(int) r.y, (int) r.y, (int) (r.y + r.height), (int) (r.y + r.height)}, 4);
  }

  @Override
  public void setShape(PolygonShape iShape)
  {
    setPolyShape(iShape);
  }

  @Override
  public void setPolyShape(PolygonShape iPolyShape)
  {
    // The polygon is stored as given, not copied.
    this.polyShape = iPolyShape;
    // Only a polygon with points sets the box; a null or empty one keeps the old box. A line with
    // points (0, 0) and (30, 40) gets bounds (0, 0, 30, 40).
    if (iPolyShape != null && iPolyShape.npoints > 0)
    {
      Rectangle r = iPolyShape.getBounds();
      this.bounds = new AwtRectangle(r.x, r.y, r.width, r.height);
    }
  }

  @Override
  public PolygonShape getPolygon()
  {
    return polyShape;
  }

  @Override
  public void setPolygon(PolygonShape iShape)
  {
    setPolyShape(iShape);
  }

  @Override
  public PolygonShape getPoints()
  {
    return polyShape;
  }

  @Override
  public void setPoints(PolygonShape iShape)
  {
    setPolyShape(iShape);
  }

  @Override
  public LongPoint getPointA()
  {
    // The first polygon point wins over pointA; the field is the fallback for a shape without
    // points.
    if (polyShape != null && polyShape.npoints > 0)
    {
      return new LongPoint(polyShape.xpoints[0], polyShape.ypoints[0]);
    }
    return pointA;
  }

  @Override
  public LongPoint getPointB()
  {
    // The last point needs at least two points, so a one-point polygon falls back to pointB rather
    // than repeating point A.
    if (polyShape != null && polyShape.npoints > 1)
    {
      return new LongPoint(polyShape.xpoints[polyShape.npoints - 1], polyShape.ypoints[polyShape.npoints - 1]);
    }
    return pointB;
  }

  @Override
  public LongPoint getStartPoint()
  {
    return getPointA();
  }

  @Override
  public PolygonShape getBoundsAt(long iX, long iY, int iWidth, int iHeight)
  {
    // Corners clockwise from (x, y); the long coordinates are cut to int.
    return new PolygonShape(new int[] {(int) iX, (int) iX + iWidth, (int) iX + iWidth, (int) iX},
        new int[] {(int) iY, (int) iY, (int) iY + iHeight, (int) iY + iHeight}, 4);
  }

  @Override
  public PolygonShape buildRectangle(int iX, int iY, double iWidth, double iHeight)
  {
    // Width and height are rounded, so 10.5 by 7.4 becomes 11 by 7.
    return getBoundsAt(iX, iY, (int) Math.round(iWidth), (int) Math.round(iHeight));
  }

  @Override
  public void startRect(int iX, int iY, int iWidth, int iHeight)
  {
    // A new box drag replaces the bounds and drops any points, because getShape and getBounds
    // prefer points to the box.
    this.bounds = new AwtRectangle(iX, iY, iWidth, iHeight);
    this.polyShape = null;
    // the corner the editor's drags size the rectangle from
    this.anchorX = iX;
    this.anchorY = iY;
  }

  @Override
  public Rectangle computeRect(AwtRectangle iBounds)
  {
    AwtRectangle r = getBounds();
    Rectangle own = new Rectangle((int) r.x, (int) r.y, (int) r.width, (int) r.height);
    // With no clip box, the result is the whole of the annotation's own box.
    if (iBounds == null)
    {
      return own;
    }
    // Without overlap, AWT's intersection gives an empty rectangle whose width or height is not
    // positive.
    return own.intersection(new Rectangle((int) iBounds.x, (int) iBounds.y, (int) iBounds.width, (int) iBounds.height));
  }

  /** The angle of the line from the first to the last point, in degrees. */
  @Override
  public double computeAngle()
  {
    LongPoint a = getPointA();
    LongPoint b = getPointB();
    // Without both ends the angle is 0; the ends come from the polygon or from the pointA and
    // pointB fallbacks.
    if (a == null || b == null)
    {
      return 0;
    }
    // Page y grows downwards, so (0, 0) to (10, 10) gives 45 degrees and (0, 0) to (10, -10) gives
    // -45; the result lies between -180 and 180.
    return Math.toDegrees(Math.atan2(b.yCoord - a.yCoord, b.xCoord - a.xCoord));
  }

  /** The length of the path through the points. */
  @Override
  public double computeLength()
  {
    // The path is open, with no closing segment back to the first point.
    double length = 0;
    if (polyShape != null)
    {
      // Sums the segment lengths: (0, 0), (3, 4), (3, 10) gives 5 + 6 = 11. No polygon, or a
      // single point, gives 0.
      for (int i = 1; i < polyShape.npoints; i++)
      {
        length += Math.hypot(polyShape.xpoints[i] - polyShape.xpoints[i - 1], polyShape.ypoints[i] - polyShape.ypoints[i - 1]);
      }
    }
    return length;
  }

  @Override
  public Rectangle getHandle(int iIndex)
  {
    // Handles sit on the corners of the bounds, clockwise from top left; a line's on its first and last point.
    AwtRectangle r = getBounds();
    int size = 12; // the box the editor draws a handle in (its handle rect), in page pixels at every zoom
    // For a line, handle 0 is its start and any other index its end; a missing point falls back to
    // the corner rule.
    LongPoint point = isLineType() ? (iIndex == 0 ? getStartPoint() : getEndPoint()) : null;
    // Handles 1 and 2 sit on the right edge and 0 and 3 on the left; 2 and 3 sit on the bottom.
    // Bounds (10, 20, 30, 40) put handle 2 at (40, 60), so its box is (34, 54, 12, 12).
    long x = point != null ? point.xCoord : (iIndex == 1 || iIndex == 2) ? r.x + r.width : r.x;
    long y = point != null ? point.yCoord : (iIndex == 2 || iIndex == 3) ? r.y + r.height : r.y;
    return new Rectangle((int) x - size / 2, (int) y - size / 2, size, size);
  }

  @Override
  public int getHandleCount()
  {
    // Two handles for a line or arrow, four corners otherwise, and none when handles are off.
    return hasHandles() ? (isLineType() ? 2 : 4) : 0;
  }

  @Override
  public int getHandleType(int iIndex)
  {
    // The handle index itself names its type.
    return iIndex;
  }

  @Override
  public void resetPoints()
  {
    // Drops the points but keeps the box they last produced.
    this.polyShape = null;
  }

  // ------------------------------------------------------------------ page and identity

  /**
   * @return the page of the annotation, or dflt for an annotation on no page (CUSTOM, DOCUMENT).
   */
  @Override
  public int getPage(int iDefaultPage)
  {
    // A page of 0 or less means no page, so the caller's page is used.
    return page > 0 ? page : iDefaultPage;
  }

  @Override
  public int getPageNumber()
  {
    return page;
  }

  @Override
  public void setPageNumber(int iPageNumber)
  {
    this.page = iPageNumber;
  }

  @Override
  public void setPage(int iPage)
  {
    this.page = iPage;
  }

  @Override
  public int getIndexOf(int iDefaultPage)
  {
    return getPage(iDefaultPage);
  }

  @Override
  public int getPageIndex(int iDefaultIndex)
  {
    // Zero-based: page 3 gives index 2, and no page gives the caller's default unchanged.
    return page > 0 ? page - 1 : iDefaultIndex;
  }

  @Override
  public String getPageLabel(int iDefaultPage)
  {
    // The page number as text, e.g. "4", with the caller's default for an annotation on no page.
    return String.valueOf(getPage(iDefaultPage));
  }

  @Override
  public boolean coversPage(int iPage)
  {
    // An annotation without a page covers every page, because the default passed in is the page
    // being asked about.
    return getPage(iPage) == iPage;
  }

  @Override
  public int getSequence(int iDefaultSequence)
  {
    // The ordinal when it is positive, else the caller's default.
    return ordinal > 0 ? ordinal : iDefaultSequence;
  }

  /**
   * A number unique to this annotation object, which the editor's focus handlers compare.
   */
  @Override
  public long getAnnotationId()
  {
    // The serial rather than the string id, so it stays fixed after setId.
    return serial;
  }

  @Override
  public String getUniqueId()
  {
    // The temporary serial text until setId gives the real id.
    return id;
  }

  @Override
  public boolean isType(String iTypeName)
  {
    // Matches the subject the annotation was made with or the name of its current type, ignoring
    // case; a null name never matches.
    return iTypeName != null && (iTypeName.equalsIgnoreCase(subjectName) || iTypeName.equalsIgnoreCase(AnnotationDataParser.typeName(type)));
  }

  @Override
  public boolean isTypeStrict(String iTypeName)
  {
    // Only the current type's name counts, not the subject. An annotation made as "Custom" matches
    // isType("Custom"), but matches isTypeStrict("Custom") only if its type name is that too.
    return iTypeName != null && iTypeName.equalsIgnoreCase(AnnotationDataParser.typeName(type));
  }

  @Override
  public int getAnnotationType()
  {
    return type;
  }

  @Override
  public String getTypeName()
  {
    return AnnotationDataParser.typeName(type);
  }

  @Override
  public boolean isNote()
  {
    return type == 8;
  }

  @Override
  public boolean isHighlighted()
  {
    // Highlight types 13 and 14 always count; other types count when setHighlight or
    // setHighlighted has set the flag.
    return highlight || type == 13 || type == 14;
  }

  /**
   * Binds a text annotation to the document it is typed into, with the view settings of the page
   * image it is drawn on (kept as given).
   */
  @Override
  public void setContext(AnnotationContext iContext, String iText, StatusListener2 iListener, Object iViewSettings)
  {
    // attach fills in the user when none is set; the text and the listener are not kept.
    attach(iContext);
    this.viewSettings = iViewSettings;
  }

  /**
   * Places a note or stamp at (x, y) for a page of the given resolution, with its label text and
   * whether it is drawn as a rectangle.
   */
  @Override
  public void setStampBounds(int iX, int iY, int iResolutionX, int iResolutionY, String iLabel, boolean iRectangular)
  {
    // Only the corner moves; width and height stay as they were.
    box().x = iX;
    box().y = iY;
    this.resolutionX = iResolutionX;
    this.resolutionY = iResolutionY;
    this.label = iLabel;
    this.rectangular = iRectangular;
  }

  @Override
  public void setHighlighted(boolean iHighlighted)
  {
    this.highlight = iHighlighted;
  }

  @Override
  public boolean isBurnSet()
  {
    return burnSet;
  }

  @Override
  public boolean isBurnableSet()
  {
    return burnableSet;
  }

  @Override
  public void setBurn(boolean iBurn)
  {
    this.burnAnnotation = iBurn;
    // burnSet records that the flag was given explicitly, so isBurnSet can tell a default false
    // from a false that was set.
    this.burnSet = true;
  }

  @Override
  public void setBurnable(boolean iBurnable)
  {
    this.burnable = iBurnable;
    this.burnableSet = true;
  }

  @Override
  public int getSecurityModel()
  {
    return securityModel;
  }

  // ------------------------------------------------------------------ section data

  @Override
  public void setLines(int iSectionType, String[] iLines)
  {
    // The lines are kept as given, for getValue and getData.
    this.sectionType = iSectionType;
    this.sectionLines = iLines;
  }

  @Override
  public String[] getData()
  {
    return sectionLines;
  }

  /**
   * @return the value of the KEY = VALUE line of the section for key (case-insensitive), or null
   */
  @Override
  public String getValue(String iKey)
  {
    // No lines, or no key, gives null.
    if (sectionLines == null || iKey == null)
    {
      return null;
    }
    for (String line : sectionLines)
    {
      // Null lines are skipped, and so is a line starting with '=', since it has no key.
      int equals = line == null ? -1 : line.indexOf('=');
      // The key before the first '=' is trimmed and compared ignoring case; the first matching
      // line wins.
      if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(iKey))
      {
        // The value is everything after the first '=', trimmed, so "COLOR = 1=2 " gives "1=2".
        return line.substring(equals + 1).trim();
      }
    }
    return null;
  }

  /**
   * Adds a CUSTOMPROPERTY entry, NAME=VALUE (a name alone has an empty value).
   */
  @Override
  public void addCustomProperty(String iProperty)
  {
    if (iProperty == null)
    {
      return;
    }
    // Split at the first '='; the name is trimmed and the value kept as written.
    int equals = iProperty.indexOf('=');
    if (equals < 0)
    {
      // A name without '=' gets an empty value: "Flag" becomes the name Flag with "" as its value.
      customProperties.put(iProperty.trim(), "");
    }
    else
    {
      // A repeated name with the same spelling replaces the value and keeps its place in the
      // order; names that differ only in case become separate entries.
      customProperties.put(iProperty.substring(0, equals).trim(), iProperty.substring(equals + 1));
    }
  }

  @Override
  public String getCustomProperty(String iName)
  {
    if (iName == null)
    {
      return null;
    }
    // Looked up ignoring case, so when names differ only in case, the earliest one added wins.
    for (Map.Entry<String, String> entry : customProperties.entrySet())
    {
      if (entry.getKey().equalsIgnoreCase(iName))
      {
        return entry.getValue();
      }
    }
    return null;
  }

  @Override
  public String getAttribute(String iName)
  {
    return getCustomProperty(iName);
  }

  @Override
  public boolean hasAttribute(String iName)
  {
    return getCustomProperty(iName) != null;
  }

  @Override
  public String getFieldValue(String iName)
  {
    // The section line wins; the custom property is the fallback.
    String value = getValue(iName);
    return value != null ? value : getCustomProperty(iName);
  }

  @Override
  public String[] getAttributeNames()
  {
    // Names in the order they were first added.
    return customProperties.keySet().toArray(new String[customProperties.size()]);
  }

  @Override
  public void addRelativeValue(String iValue)
  {
    // Raw values in arrival order; copyFor gives the copy its own list.
    relativeValues.add(iValue);
  }

  @Override
  public void finishParse()
  {
    // The parser's writes do not count as edits: after this, isNew and isModified are false until
    // the editor changes something.
    this.newValue = false;
    this.modified = false;
  }

  /**
   * Sets up a text (type 7) or stamp (type 9) annotation: creator, subtype, its text (or stamp
   * resource) and position.
   */
  @Override
  public void initContent(String iCreator, int iType, int iSubtype, String iText, int iX, int iY, boolean iSizeSpecified)
  {
    // The type is overwritten while subjectName keeps the subject the annotation was made with, so
    // isType still matches that subject.
    this.creator = iCreator;
    this.type = iType;
    this.subtype = iSubtype;
    this.text = iText;
    // Only the corner is set; a zero-size box is laid out from the text on the next getBounds.
    box().x = iX;
    box().y = iY;
    this.sizeSpecified = iSizeSpecified;
  }

  // ------------------------------------------------------------------ text editing

  private String currentText()
  {
    // Never null, so the caret arithmetic can use its length; a note reads its note text.
    return getContents() == null ? "" : getContents();
  }

  private void moveCaret(int position, boolean extend)
  {
    // Clamps the target into 0 to the text length, so moving left from 0 stays at 0.
    int length = currentText().length();
    position = Math.max(0, Math.min(position, length));
    // Extending anchors the selection at the caret the first time and then moves only its end, so
    // the selection can run backwards, with its end before its start.
    if (extend)
    {
      if (selectionStart < 0)
      {
        selectionStart = caretIndex;
      }
      selectionEnd = position;
    }
    else
    {
      // A plain move drops any selection.
      selectionStart = -1;
      selectionEnd = -1;
    }
    caretIndex = position;
  }

  private int lineStart(int position)
  {
    // Searching back from the character before the position lets a caret placed just after a
    // newline start the new line. In "ab\ncd", positions 3 and 4 both give 3, and position 2 gives
    // 0.
    int start = currentText().lastIndexOf('\n', Math.max(0, position - 1));
    // Position 0 is handled on its own because a search from index 0 would find a leading newline
    // and return 1.
    return position == 0 ? 0 : start + 1;
  }

  private int lineEnd(int position)
  {
    // The newline at or after the position ends the line; a caret sitting on the newline stays
    // there, and the last line ends at the text length.
    int end = currentText().indexOf('\n', position);
    return end < 0 ? currentText().length() : end;
  }

  @Override
  public void moveLeft(boolean iExtend)
  {
    // moveCaret clamps, so stepping past either end has no effect.
    moveCaret(caretIndex - 1, iExtend);
  }

  @Override
  public void moveRight(boolean iExtend)
  {
    moveCaret(caretIndex + 1, iExtend);
  }

  @Override
  public void extendLeft(boolean iFlag)
  {
    // Always extends the selection, whatever the flag says.
    moveCaret(caretIndex - 1, true);
  }

  @Override
  public void extendRight(boolean iFlag)
  {
    moveCaret(caretIndex + 1, true);
  }

  @Override
  public void moveToLineStart(boolean iExtend)
  {
    moveCaret(lineStart(caretIndex), iExtend);
  }

  @Override
  public void moveToLineEnd(boolean iExtend)
  {
    moveCaret(lineEnd(caretIndex), iExtend);
  }

  @Override
  public void extendToLineStart(boolean iFlag)
  {
    moveCaret(lineStart(caretIndex), true);
  }

  @Override
  public void extendToLineEnd(boolean iFlag)
  {
    moveCaret(lineEnd(caretIndex), true);
  }

  @Override
  public void moveUp(boolean iExtend)
  {
    // The column is kept so the caret lands in the same column on the line above.
    int column = caretIndex - lineStart(caretIndex);
    int start = lineStart(caretIndex);
    // On the first line the caret goes to the very start.
    if (start == 0)
    {
      moveCaret(0, iExtend);
      return;
    }
    int previousStart = lineStart(start - 1);
    // The target is clamped to the newline that ends the previous line: in "ab\ncdef", a caret at
    // 7 (column 4) moves to 2, the end of "ab".
    moveCaret(Math.min(previousStart + column, start - 1), iExtend);
  }

  @Override
  public void moveDown(boolean iExtend)
  {
    int column = caretIndex - lineStart(caretIndex);
    int end = lineEnd(caretIndex);
    // On the last line the caret goes to the end of the text.
    if (end >= currentText().length())
    {
      moveCaret(end, iExtend);
      return;
    }
    // The next line starts one past the newline: in "abcd\nxy", a caret at 3 goes to min(5 + 3, 7)
    // = 7, the end of "xy".
    moveCaret(Math.min(end + 1 + column, lineEnd(end + 1)), iExtend);
  }

  @Override
  public void clearSelection()
  {
    selectionStart = -1;
    selectionEnd = -1;
  }

  @Override
  public boolean matchesSelectedText(String iText, boolean iCaseSensitive)
  {
    // No search text, or no selection, never matches.
    if (iText == null || selectionStart < 0 || selectionEnd < 0)
    {
      return false;
    }
    // The selection is read in order, whatever its direction.
    String selected = currentText().substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
    // Tests whether the selected text contains the given text, not whether it equals it; case
    // folding uses the English locale.
    return iCaseSensitive ? selected.contains(iText) : selected.toLowerCase(Locale.ENGLISH).contains(iText.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public boolean matchesText(String iText)
  {
    // A case-insensitive substring search over the contents; null never matches.
    return iText != null && currentText().toLowerCase(Locale.ENGLISH).contains(iText.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public int getItemCount()
  {
    // The number of characters in the contents.
    return currentText().length();
  }

  @Override
  public String getContents()
  {
    // Notes keep their contents in noteText; every other type keeps them in text.
    return type == 8 ? noteText : text;
  }

  @Override
  public void applyText(String iText, AnnotationContext iAnnotationContext)
  {
    setText(iText);
  }

  @Override
  public void setText(String iText)
  {
    // The new text goes into the same slot that getContents reads.
    if (type == 8)
    {
      this.noteText = iText; // a note's text is its contents (getContents)
    }
    else
    {
      this.text = iText;
    }
    // Only a text annotation already measured (textSize set) is laid out again, reusing the
    // arguments of its last layout and its current corner; a stamp keeps its size.
    if (type == 7 && textSize != null)
    {
      // a text laid out (typed, or read and shown) keeps its box around its text as it changes
      setTextLayout(textLayout, textLayoutArg1, textLayoutArg2, iText, (int) bounds.x, (int) bounds.y, textLayoutArg6);
    }
    // Clamping keeps the caret inside a shorter text: a caret at 8 becomes 5 after a five-letter
    // text is set. The selection is not clamped.
    this.caretIndex = Math.min(caretIndex, currentText().length());
    // Records the edit time for lastEditTime before marking the annotation modified.
    this.editTime = System.currentTimeMillis();
    touch();
  }

  @Override
  public void applyContents(AnnotationContext iContext, String iText)
  {
    setText(iText);
  }

  @Override
  public void applyPendingText(Document2 iDocument, String iText)
  {
    // A null text leaves the contents as they are.
    if (iText != null)
    {
      setText(iText);
    }
  }

  @Override
  public void applyProperties(String iText)
  {
    setText(iText);
  }

  @Override
  public void restoreText(String iText, Document2 iDocument)
  {
    // Puts text back into the same slot as setText, but without re-layout, edit time or marking
    // the annotation modified.
    if (type == 8)
    {
      this.noteText = iText;
    }
    else
    {
      this.text = iText;
    }
    this.caretIndex = Math.min(caretIndex, currentText().length());
  }

  @Override
  public void restoreSource(String iSource)
  {
    this.source = iSource;
  }

  @Override
  public String getSource(Document2 iDocument)
  {
    return source;
  }

  @Override
  public void prepareForEdit(boolean iEditing, String iUserName, boolean iFlag)
  {
    // Keeps the text field so the edit can be undone from it, and records the editing user.
    this.savedText = text;
    this.editing = iEditing;
    this.userName = iUserName;
  }

  @Override
  public void beginEdit()
  {
    this.savedText = text;
    this.editing = true;
  }

  @Override
  public void commit()
  {
    // Ends an edit: the saved text is dropped and the change is marked modified.
    this.editing = false;
    this.savedText = null;
    this.pending = false;
    touch();
  }

  @Override
  public void clearPending()
  {
    this.pending = false;
  }

  @Override
  public void resetState()
  {
    // Clears the interaction flags without touching the text, the selection or the modified flag.
    this.editing = false;
    this.pending = false;
    this.dragging = false;
    this.resizing = false;
  }

  @Override
  public void clearLabel()
  {
    this.label = null;
  }

  @Override
  public void clearOldBounds()
  {
    this.oldBounds = null;
  }

  @Override
  public void clearSelectionBounds()
  {
    this.selectionBounds = null;
  }

  @Override
  public void resetAppearance()
  {
    this.painted = false;
    this.drawn = false;
  }

  @Override
  public void resetPaintState()
  {
    this.painted = false;
    this.repaintPending = false;
  }

  @Override
  public void resetHitArea()
  {
    // Back to no hovered handle; getPaintedArea falls back to the bounds again.
    this.hoverIndex = -1;
    this.paintedArea = null;
  }

  @Override
  public boolean needsRepaint()
  {
    // Either a pending repaint, from renderOnto or setRepaintPending, or one asked for through
    // setNeedsRepaint.
    return repaintPending || repaintNeeded;
  }

  @Override
  public void setNeedsRepaint(boolean iNeedsRepaint)
  {
    this.repaintNeeded = iNeedsRepaint;
  }

  @Override
  public boolean needsRescale()
  {
    return sizeChanged;
  }

  @Override
  public boolean requiresUpdate()
  {
    // A change since parsing, or an explicit redraw request.
    return modified || redrawNeeded;
  }

  @Override
  public void rescale(Dimension iSize, int iValue1, int iValue2)
  {
    // Takes the new size and marks the rescale as done, so needsRescale reports false.
    this.baseSize = iSize;
    this.sizeChanged = false;
  }

  @Override
  public void adjustForSize(Dimension iSize, int iValue)
  {
    this.baseSize = iSize;
  }

  @Override
  public void initializeSize()
  {
    this.sizeInitialized = true;
  }

  @Override
  public void refreshFontMetrics()
  {
    // After this, setText no longer re-lays out a text annotation, because it checks textSize, and
    // getBounds lays it out again only when its box has no size.
    this.textSize = null;
  }

  @Override
  public long lastEditTime()
  {
    return editTime;
  }

  @Override
  public long lastMoveTime()
  {
    return moveTime;
  }

  @Override
  public void beginUpdate(int iDepth)
  {
    // Depths add up, so nested callers each pass their own depth.
    updateDepth += iDepth;
  }

  @Override
  public void endUpdate(int iDepth)
  {
    // Never drops below 0: beginUpdate(2) followed by endUpdate(3) leaves 0.
    updateDepth = Math.max(0, updateDepth - iDepth);
  }

  @Override
  public void stampDate(Date iDate, String iText, boolean iTouch)
  {
    // The same date becomes both the date and the modified date; the text is not kept.
    this.date = iDate;
    this.modifiedDate = iDate;
    // Only a stamp that asks to touch marks the annotation modified.
    if (iTouch)
    {
      touch();
    }
  }

  @Override
  public void setCreated(Date iDate, String iCreator, boolean iFlag)
  {
    // Sets the creation date and the creator together; the two-argument overload calls this with
    // false.
    this.createdDate = iDate;
    this.creator = iCreator;
  }

  @Override
  public void setCreated(Date iDate, String iCreator)
  {
    setCreated(iDate, iCreator, false);
  }

  @Override
  public void setCreator(String iCreator, boolean iFlag)
  {
    this.creator = iCreator;
  }

  @Override
  public boolean hasCreator()
  {
    return creator != null;
  }

  @Override
  public String getAuthor()
  {
    return creator;
  }

  @Override
  public void setAuthor(String iAuthor, boolean iFlag)
  {
    this.creator = iAuthor;
  }

  @Override
  public String getEventData(Document2 iDocument)
  {
    return id;
  }

  @Override
  public String getStyleKey(int iValue, boolean iAppendValue)
  {
    String name = AnnotationDataParser.typeName(type);
    // The type name, followed by the value after a dot when asked, e.g. the name followed by ".3"
    // for 3.
    return iAppendValue ? name + "." + iValue : name;
  }

  @Override
  public int layerFlags(int iMask)
  {
    // Only bits set in both layerBits and the mask survive; with the starting bits, layerFlags(1)
    // gives 1 and layerFlags(6) gives 0.
    return layerBits & iMask;
  }

  /**
   * Whether the outline of the annotation is drawn closed: every type but the open ones (line,
   * arrow, open polygon, freehand).
   */
  @Override
  public boolean getLayerId()
  {
    return type != 4 && type != 5 && type != 6 && type != 10;
  }

  @Override
  public int maskType(int iMask)
  {
    // The type code ANDed with the mask: type 13 with mask 4 gives 4.
    return type & iMask;
  }

  @Override
  public int getImageFontSize(Document2 iDocument, String iText)
  {
    return fontSize;
  }

  @Override
  public boolean isNewInMode(int iMode)
  {
    return newValue;
  }

  @Override
  public boolean isRotated(int iRotation)
  {
    // The caller's rotation plus the annotation's own, normalized by ViewerUtil; anything other
    // than 0 after that counts as rotated.
    return ViewerUtil.normalizeAngle(iRotation + rotation) != 0;
  }

  @Override
  public boolean isRotatedAt(int iRotation)
  {
    return isRotated(iRotation);
  }

  @Override
  public boolean matchesRotation(int iRotation)
  {
    // Both angles are normalized before they are compared.
    return ViewerUtil.normalizeAngle(iRotation) == ViewerUtil.normalizeAngle(rotation);
  }

  @Override
  public boolean usesActiveTool()
  {
    // Only text (7) and stamp (9) use the active tool.
    return type == 7 || type == 9;
  }

  @Override
  public boolean showsDragOutline()
  {
    // Every type except a note shows a drag outline.
    return type != 8;
  }

  @Override
  public boolean showsFocusOutline()
  {
    return selected;
  }

  @Override
  public boolean skipsPostProcessing()
  {
    // The remove (18) and annotinfo (20) sections skip post-processing.
    return type == 18 || type == 20;
  }

  @Override
  public void applyFilter(AnnotationContext iAnnotationContext, StatusListener2 iListener, ImageResult iImage, String iText, AnnotationContext iTargetContext)
  {
    // The annotation is active exactly when it is visible and, if settings are present, readable.
    this.active = isVisibleFor(iText, false);
  }

  @Override
  public void processImage(AnnotationContext iAnnotationContext, StatusListener2 iListener, ImageHeader iImageHeader,
      String iName, AnnotationContext iTargetContext)
  {
    this.imageHeader = iImageHeader;
  }

  @Override
  public int countMatches(AnnotationContext iAnnotationContext, StatusListener2 iListener)
  {
    // Counts 1 when the contents contain the context's user id, ignoring case, and 0 otherwise; a
    // null context gives 0.
    return matchesText(iAnnotationContext == null ? null : iAnnotationContext.getUserId()) ? 1 : 0;
  }

  @Override
  public void refresh()
  {
    this.painted = false;
  }

  @Override
  public void reset()
  {
    // Ends all interaction and puts the caret at the start with no selection.
    this.selected = false;
    this.dragging = false;
    this.resizing = false;
    this.caretIndex = 0;
    clearSelection();
  }

  @Override
  public int getFlags(int iMask)
  {
    // Only the masked bits: flagBits 5 with mask 4 gives 4.
    return flagBits & iMask;
  }

  @Override
  public boolean hasFlag(int iPos)
  {
    // Takes a bit position, while setFlag takes a mask: after setFlag(8), hasFlag(3) is true.
    return (flagBits & (1 << iPos)) != 0;
  }

  @Override
  public void setFlag(int iMask)
  {
    // ORs the mask in; bits already set stay set.
    this.flagBits |= iMask;
  }

  @Override
  public AwtRectangle getResizeRect(boolean iAsSelected)
  {
    // The box as it is, or grown by 3 on every side when drawn as selected: (10, 20, 30, 40)
    // becomes (7, 17, 36, 46).
    AwtRectangle r = getBounds();
    if (!iAsSelected)
    {
      return r;
    }
    return new AwtRectangle(r.x - 3, r.y - 3, r.width + 6, r.height + 6);
  }

  /**
   * The properties text of the annotation (the page-script getters give it out and
   * modifyAnnotation reads it back): its section as the ini format writes it, or its type and
   * page for an annotation that format does not save.
   */
  @Override
  public String getDescription(AnnotationContext iAnnotationContext)
  {
    // The section text that PointMode builds for the annotation, when it gives one.
    String section = PointMode.section(this);
    // Otherwise the type name, with the page in brackets when there is one, e.g. the name followed
    // by " (2)".
    return section != null ? section : AnnotationDataParser.typeName(type) + (page > 0 ? " (" + page + ")" : "");
  }

  @Override
  public String getAuditText(AnnotationContext iAnnotationContext)
  {
    // Type name, page, creator and modified date, each added only when present; the date is
    // written out by Date.toString.
    return AnnotationDataParser.typeName(type) + (page > 0 ? " (" + page + ")" : "") + (creator != null ? " " + creator : "")
        + (modifiedDate != null ? " " + modifiedDate : "");
  }

  // ------------------------------------------------------------------ permissions

  private SecureSettings security()
  {
    // The settings object that all the permission checks share; null means no restrictions in the
    // checks below.
    return attributes;
  }

  private boolean keyMatches(String documentKey)
  {
    SecureSettings security = security();
    // Matches when there are no settings, when the settings carry no key, or when the key equals
    // the one given exactly, case included; a null key given against a set key does not match.
    return security == null || security.getDocumentKey() == null || security.getDocumentKey().equals(documentKey);
  }

  @Override
  public boolean canEdit(String iUserId, boolean iIsAdmin)
  {
    SecureSettings security = security();
    // Admins may always edit. Others need the annotation unlocked and, when settings exist, the
    // modify permission.
    return iIsAdmin || (!locked && (security == null || security.isModify()));
  }

  @Override
  public boolean canDelete(String iUserId, boolean iIsAdmin)
  {
    SecureSettings security = security();
    // The same rule as canEdit, with the delete permission.
    return iIsAdmin || (!locked && (security == null || security.isDelete()));
  }

  @Override
  public boolean canModify(String iUserId, boolean iIsAdmin)
  {
    // Same as canEdit.
    return canEdit(iUserId, iIsAdmin);
  }

  @Override
  public boolean canPrint(AnnotationContext iAnnotationContext)
  {
    SecureSettings security = security();
    // Printing needs the printable flag and, when settings exist, the print permission; admins get
    // no exception here.
    return printable && (security == null || security.isPrint());
  }

  @Override
  public boolean hasViewPermission(boolean iIsConfidentialSecurity, boolean iIsPrintable, AnnotationContext iAnnotationContext)
  {
    SecureSettings security = security();
    // Without settings everything is viewable, confidential or not.
    if (security == null)
    {
      return true;
    }
    // The context is consulted only when confidential security is on and the annotation is
    // confidential; non-admins are refused in that case.
    if (iIsConfidentialSecurity && confidential && !iAnnotationContext.isUserAdmin())
    {
      return false;
    }
    // Otherwise read permission is needed, and print permission too when the caller asks for
    // printable annotations.
    return security.isRead() && (!iIsPrintable || security.isPrint());
  }

  @Override
  public boolean hasEditPermission(String iDocumentKey, boolean iFlag)
  {
    SecureSettings security = security();
    // A set flag always refuses. Otherwise the key must match and the settings, when present, must
    // allow changing security.
    return !iFlag && keyMatches(iDocumentKey) && (security == null || security.isModifySecurity());
  }

  @Override
  public boolean isAccessible(String iDocumentKey, boolean iFlag)
  {
    SecureSettings security = security();
    // Needs a matching key and, when settings exist, read permission.
    return keyMatches(iDocumentKey) && (security == null || security.isRead());
  }

  @Override
  public boolean matchesKey(String iDocumentKey, boolean iFlag)
  {
    return !iFlag && keyMatches(iDocumentKey);
  }

  @Override
  public boolean isVisibleFor(String iText, boolean iFlag)
  {
    SecureSettings security = security();
    // Needs the visible flag and, when settings exist, read permission; the text and the flag do
    // not change the result.
    return visible && (security == null || security.isRead());
  }

  @Override
  public boolean isVisibleTo(String iText, boolean iFlag)
  {
    return isVisibleFor(iText, iFlag);
  }

  @Override
  public boolean isViewable(boolean iShowHidden, String iText, boolean iFlag)
  {
    // Visible and readable, and not hidden unless hidden annotations are being shown.
    return isVisibleFor(iText, iFlag) && (iShowHidden || !hidden);
  }

  @Override
  public boolean isEditableIn(Document2 iDocument)
  {
    // The document must be an AnnotationContext; any other Document2 makes the cast throw
    // ClassCastException.
    AnnotationContext document = (AnnotationContext) iDocument;
    // Needs the editable flag and the rule of canEdit for the context's user.
    return editable && canEdit(document.getUserId(), document.isUserAdmin());
  }

  @Override
  public boolean isLockedFor(Document2 iDocument)
  {
    // A locked annotation is locked for everyone except admins.
    return locked && !((AnnotationContext) iDocument).isUserAdmin();
  }

  @Override
  public boolean isWidthLocked(AnnotationContext iContext)
  {
    // True when the annotation is locked, even for admins, or when canEdit refuses the context's
    // user.
    return locked || !canEdit(iContext.getUserId(), iContext.isUserAdmin());
  }

  @Override
  public int getPermissionLevel()
  {
    SecureSettings security = security();
    if (security == null)
    {
      // Without settings the level is the highest, 2.
      return 2;
    }
    // 2 with permission to change security, 1 with modify permission only, 0 otherwise.
    return security.isModifySecurity() ? 2 : (security.isModify() ? 1 : 0);
  }

  // ------------------------------------------------------------------ copies

  /**
   * A copy of the annotation bound to the given context; the copy has its own geometry and
   * security settings.
   */
  @Override
  public Annotation copyFor(AnnotationContext iAnnotationContext)
  {
    try
    {
      // Object.clone copies every field, including the final serial, subject and parent id, so the
      // copy shares its id, order and identity number with the original.
      AnnotationImpl copy = (AnnotationImpl) super.clone();
      copy.context = iAnnotationContext;
      // The box and points are rebuilt so that moving the copy leaves the original where it is;
      // the point arrays are cloned whole and npoints is kept.
      copy.bounds = bounds == null ? null : new AwtRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
      copy.polyShape = polyShape == null ? null : new PolygonShape(polyShape.xpoints.clone(), polyShape.ypoints.clone(), polyShape.npoints);
      // Settings, custom properties and relative values get their own copies; other objects, such
      // as the font, pointA, pointB and the section lines, stay shared with the original.
      copy.attributes = attributes == null ? null : attributes.copy();
      copy.customProperties = new LinkedHashMap<String, String>(customProperties);
      copy.relativeValues = new ArrayList<String>(relativeValues);
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      // Cannot happen while the class implements Cloneable; the exception is wrapped to keep the
      // signature free of checked exceptions.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString()
  {
    // For logs: subject, id and page, e.g. "Annotation(Rectangle, id=12, page=0)".
    return "Annotation(" + subjectName + ", id=" + id + ", page=" + page + ")";
  }

  // ------------------------------------------------------------------ more editor calls

  @Override
  public void setWidthValue(long iWidth)
  {
    // Cut from long to int.
    this.widthValue = (int) iWidth;
  }

  @Override
  public void setHeightValue(long iHeight)
  {
    this.heightValue = (int) iHeight;
  }

  @Override
  public void restorePoints(PolygonShape iShape)
  {
    // A null shape leaves the current points in place.
    if (iShape != null)
    {
      setPolyShape(iShape);
    }
  }

  @Override
  public void setStartPoint(long iX, long iY)
  {
    // The field is always updated; the polygon's first point is updated only when there is one.
    this.pointA = new LongPoint(iX, iY);
    if (polyShape != null && polyShape.npoints > 0)
    {
      polyShape.xpoints[0] = (int) iX;
      polyShape.ypoints[0] = (int) iY;
      // The arrays were written directly, so the polygon is invalidated before its bounds are read
      // to rebuild the box.
      polyShape.invalidate();
      Rectangle r = polyShape.getBounds();
      this.bounds = new AwtRectangle(r.x, r.y, r.width, r.height);
    }
  }

  @Override
  public void setPointA(LongPoint iPoint)
  {
    // The point must not be null; its coordinates are read straight away.
    setStartPoint(iPoint.xCoord, iPoint.yCoord);
  }

  @Override
  public void setPointB(LongPoint iPoint)
  {
    // Stores the given object itself; the polygon's last point changes only when there are at
    // least two points.
    this.pointB = iPoint;
    if (polyShape != null && polyShape.npoints > 1)
    {
      polyShape.xpoints[polyShape.npoints - 1] = (int) iPoint.xCoord;
      polyShape.ypoints[polyShape.npoints - 1] = (int) iPoint.yCoord;
      polyShape.invalidate();
      Rectangle r = polyShape.getBounds();
      this.bounds = new AwtRectangle(r.x, r.y, r.width, r.height);
    }
  }

  @Override
  public void setExtent(int iWidth, int iHeight)
  {
    box().width = iWidth;
    box().height = iHeight;
  }

  /** The size of the view the annotation was drawn in (not its bounds). */
  @Override
  public void setSize(Dimension iSize)
  {
    this.size = iSize;
  }

  @Override
  public void setScaledSize(double iScale)
  {
    // Same field as setScale.
    this.scale = iScale;
  }

  @Override
  public void setScale(double iScale)
  {
    this.scale = iScale;
  }

  @Override
  public double getScale()
  {
    return scale;
  }

  @Override
  public void setFontSize(int iSize, int iMode)
  {
    // The size and the mode it is given in are stored together.
    this.fontSize = iSize;
    this.fontSizeMode = iMode;
  }

  @Override
  public void setModified(Date iDate, String iModifiedBy)
  {
    this.modifiedDate = iDate;
    this.modifiedBy = iModifiedBy;
  }

  @Override
  public void refresh(AnnotationContext iAnnotationContext, StatusListener2 iListener, ImageHeader iImageHeader, String iName, AnnotationContext iTargetContext)
  {
    this.imageHeader = iImageHeader;
    // The target context wins over the source context when both are given.
    this.context = iTargetContext != null ? iTargetContext : iAnnotationContext;
    this.painted = false;
  }

  @Override
  public void setText(String iText, Document2 iDocument)
  {
    setText(iText);
  }

  @Override
  public boolean matchesText(String iText, boolean iCaseSensitive)
  {
    if (iText == null)
    {
      return false;
    }
    // A case-sensitive search uses the contents as they are; otherwise this falls back to the
    // case-insensitive matchesText.
    return iCaseSensitive ? currentText().contains(iText) : matchesText(iText);
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public void setDescription(String iDescription)
  {
    this.description = iDescription;
  }

  /**
   * Inserts the text of the system clipboard at the caret, replacing the selection.
   */
  @Override
  public void paste(Document2 iDocument)
  {
    String pasted;
    try
    {
      // Any failure to read the clipboard, including a headless environment or content that is not
      // text, ends the paste with no change.
      pasted = (String) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
          .getData(java.awt.datatransfer.DataFlavor.stringFlavor);
    }
    catch (Exception e)
    {
      return;
    }
    if (pasted == null)
    {
      return;
    }
    String current = currentText();
    int start = caretIndex;
    int end = caretIndex;
    // A selection in either direction is replaced; without one, the text goes in at the caret.
    if (selectionStart >= 0 && selectionEnd >= 0)
    {
      start = Math.min(selectionStart, selectionEnd);
      end = Math.max(selectionStart, selectionEnd);
    }
    // Both ends are clamped into the text, and the end is kept at or after the start.
    start = Math.max(0, Math.min(start, current.length()));
    end = Math.max(start, Math.min(end, current.length()));
    // setText clamps the caret, re-lays out a text annotation and marks it modified; the caret is
    // then put after the pasted text. With "hello", 1 to 3 selected and "XY" pasted, the result is
    // "hXYlo" with the caret at 3.
    setText(current.substring(0, start) + pasted + current.substring(end));
    caretIndex = start + pasted.length();
    clearSelection();
  }

  /**
   * Marks the annotation to be drawn again on the page image after an in-place edit.
   */
  @Override
  public void renderOnto(Document2 iDocument, ImageResult iImage)
  {
    // The annotation is marked unpainted with a repaint pending, so needsRepaint then reports
    // true.
    this.painted = false;
    this.repaintPending = true;
  }

  // ------------------------------------------------------------------ drawing

  private boolean isLineType()
  {
    // Lines (4) and arrows (5) are edited by their two end points instead of by a box.
    return type == 4 || type == 5;
  }

  private void setLinePoint(boolean first, long x, long y)
  {
    // A line without points first gets two identical points, so both ends exist.
    if (polyShape == null || polyShape.npoints == 0)
    {
      polyShape = new PolygonShape(new int[] {(int) x, (int) x}, new int[] {(int) y, (int) y}, 2);
    }
    else if (polyShape.npoints == 1)
    {
      // A single point gets a second one, so first and last are different slots.
      polyShape.addPoint((int) x, (int) y);
    }
    // Then the first or the last slot is overwritten; on a polyline the middle points stay.
    int index = first ? 0 : polyShape.npoints - 1;
    polyShape.xpoints[index] = (int) x;
    polyShape.ypoints[index] = (int) y;
    // Invalidated after the direct array writes and before the box is rebuilt. setLastPoint(5, 6)
    // on an empty line, then setFirstPoint(1, 2), gives points (1, 2) and (5, 6) and bounds (1, 2,
    // 4, 4).
    polyShape.invalidate();
    Rectangle r = polyShape.getBounds();
    this.bounds = new AwtRectangle(r.x, r.y, r.width, r.height);
  }

  /** The point a drawing starts at: a line's first point, a box's corner. */
  @Override
  public void setFirstPoint(int iX, int iY)
  {
    // pointA is recorded for every type.
    this.pointA = new LongPoint(iX, iY);
    if (isLineType())
    {
      setLinePoint(true, iX, iY);
    }
    else
    {
      // A box type moves its corner and keeps its size.
      box().x = iX;
      box().y = iY;
    }
  }

  /** A line's last point. */
  @Override
  public void setLastPoint(int iX, int iY)
  {
    // Recorded for every type, but only lines and arrows move a point.
    this.pointB = new LongPoint(iX, iY);
    if (isLineType())
    {
      setLinePoint(false, iX, iY);
    }
  }

  /** The end of a line being drawn that stays where the drag began (its first point). */
  @Override
  public void setSecondPoint(int iX, int iY)
  {
    setFirstPoint(iX, iY);
  }

  @Override
  public void setEndPoint(long iX, long iY)
  {
    this.pointB = new LongPoint(iX, iY);
    if (isLineType())
    {
      setLinePoint(false, iX, iY);
    }
  }

  @Override
  public LongPoint getEndPoint()
  {
    return getPointB();
  }

  @Override
  public void setLine(int iX1, int iY1, int iX2, int iY2)
  {
    // Replaces any points with a two-point polygon and rebuilds the box from it.
    setPolyShape(new PolygonShape(new int[] {iX1, iX2}, new int[] {iY1, iY2}, 2));
  }

  @Override
  public void setPolygon(int iValue, Polygon iPolygon)
  {
    // Wraps the AWT polygon; null clears the points but keeps the box.
    setPolyShape(iPolygon == null ? null : new PolygonShape(iPolygon));
  }

  @Override
  public void setBoundsLong(int iX, int iY, long iWidth, long iHeight)
  {
    // The corner is given as int and the size as long.
    this.bounds = new AwtRectangle(iX, iY, iWidth, iHeight);
  }

  /** The size a box is drawn with from its origin. */
  @Override
  public void setStart(long iWidth, long iHeight)
  {
    // Sets the size only; the corner stays.
    box().width = iWidth;
    box().height = iHeight;
  }

  /** The centre of an oval being drawn; the end of a line being drawn, that follows the pointer (its last point). */
  @Override
  public void setPoint(int iX, int iY)
  {
    // Kept for getPoint from then on, and setRadii centres on it.
    this.point = new LongPoint(iX, iY);
    if (isLineType())
    {
      setLinePoint(false, iX, iY);
    }
  }

  @Override
  public LongPoint getPoint()
  {
    // A point set by setPoint wins over the centre of the box.
    if (point != null)
    {
      return point;
    }
    AwtRectangle r = getBounds();
    // Integer division: bounds (10, 20, 31, 41) give (25, 40).
    return new LongPoint(r.x + r.width / 2, r.y + r.height / 2);
  }

  /** The radii of an oval around its centre. */
  @Override
  public void setRadii(long iRadiusX, long iRadiusY)
  {
    // The centre comes from getPoint, so the centre set by setPoint is used when there is one.
    LongPoint centre = getPoint();
    // Centre (50, 50) with radii 10 and 5 gives bounds (40, 45, 20, 10).
    this.bounds = new AwtRectangle(centre.xCoord - iRadiusX, centre.yCoord - iRadiusY, 2 * iRadiusX, 2 * iRadiusY);
  }

  @Override
  public void setRadii(int iRadiusX, int iRadiusY)
  {
    setRadii((long) iRadiusX, (long) iRadiusY);
  }

  @Override
  public long getRadiusX()
  {
    // Half the width, rounded down for odd widths: 31 gives 15.
    return getBounds().width / 2;
  }

  @Override
  public long getRadiusY()
  {
    return getBounds().height / 2;
  }

  // ------------------------------------------------------------------ derived shapes

  /** The bounds the editor set with setPrimaryBounds (its transformed bounds); the model bounds until then. */
  @Override
  public AwtRectangle getBaseBounds()
  {
    return baseBounds != null ? baseBounds : getBounds();
  }

  /** The bounds the annotation was last drawn in; the model bounds before it is drawn. */
  @Override
  public AwtRectangle getBoundsRect()
  {
    return boundsRect != null ? boundsRect : getBounds();
  }

  @Override
  public PolygonShape getOutline()
  {
    // A note without a stored outline gets a sheet shape built from its box.
    if (outline == null && type == 8)
    {
      // a note's sheet with its bottom right corner folded (a sixth of its width), as the editor draws it
      AwtRectangle r = getBounds();
      // Bounds (0, 0, 60, 90) give a fold of 10 and the points (0, 0), (60, 0), (60, 80), (50,
      // 90), (0, 90).
      int x = (int) r.x, y = (int) r.y, w = (int) r.width, h = (int) r.height, fold = w / 6;
      return new PolygonShape(new int[] {x, x + w, x + w, x + w - fold, x},
          new int[] {y, y, y + h - fold, y + h, y + h}, 5);
    }
    // Otherwise the stored outline, or getShape when there is none.
    return outline != null ? outline : getShape();
  }

  @Override
  public PolygonShape getShapeSource()
  {
    return shapeSource != null ? shapeSource : getShape();
  }

  @Override
  public LongPoint getCenter()
  {
    return center != null ? center : getPoint();
  }

  @Override
  public AwtRectangle getPaintedArea()
  {
    return paintedArea != null ? paintedArea : getBounds();
  }

  @Override
  public AwtRectangle getArrowBounds()
  {
    return arrowBounds != null ? arrowBounds : getBounds();
  }

  /** The box the text is laid out in: the bounds of the annotation. */
  @Override
  public Rectangle getLayout()
  {
    // A fresh AWT rectangle, so writes to it do not change the annotation.
    AwtRectangle r = getBounds();
    return new Rectangle((int) r.x, (int) r.y, (int) r.width, (int) r.height);
  }

  @Override
  public FontSpec getFont()
  {
    // Created once and kept, so the caller can fill it in; while it stays empty, layoutFont still
    // uses the name and size.
    if (font == null)
    {
      font = new FontSpec();
    }
    return font;
  }

  // ------------------------------------------------------------------ properties

  @Override
  public int getAlignment()
  {
    return alignment;
  }

  @Override
  public AwtRectangle getAltRectangle()
  {
    return altRectangle;
  }

  @Override
  public LongPoint getAnchor()
  {
    return anchor;
  }

  @Override
  public int getAnchorX()
  {
    return anchorX;
  }

  @Override
  public int getAnchorY()
  {
    return anchorY;
  }

  @Override
  public double getAngle()
  {
    return angle;
  }

  @Override
  public String getAnnotationData()
  {
    return annotationData;
  }

  @Override
  public int getAnnotationRotation()
  {
    return annotationRotation;
  }

  @Override
  public int getAnnotRotation()
  {
    return annotRotation;
  }

  @Override
  public String getAspectValue()
  {
    return aspectValue;
  }

  @Override
  public String getAttachmentPath()
  {
    return attachmentPath;
  }

  @Override
  public String[] getAttachments()
  {
    return attachments;
  }

  @Override
  public SecureSettings getAttributes()
  {
    return attributes;
  }

  @Override
  public String getAttributeText()
  {
    return attributeText;
  }

  @Override
  public String[] getAvailableFormats()
  {
    return availableFormats;
  }

  @Override
  public Dimension getBaseSize()
  {
    return baseSize;
  }

  @Override
  public int getBaseWidth()
  {
    return baseWidth;
  }

  @Override
  public Color getBorderColor()
  {
    return borderColor;
  }

  @Override
  public int getBorderWidth()
  {
    return borderWidth;
  }

  @Override
  public AwtRectangle getBoundsOverride()
  {
    return boundsOverride;
  }

  @Override
  public Dimension getCanvasSize()
  {
    return canvasSize;
  }

  @Override
  public int getCaretIndex()
  {
    return caretIndex;
  }

  @Override
  public int getCategory()
  {
    return category;
  }

  @Override
  public int getChangeState()
  {
    return changeState;
  }

  @Override
  public long getChangeTime()
  {
    return changeTime;
  }

  @Override
  public Color getColor()
  {
    return color;
  }

  @Override
  public Date getCreatedDate()
  {
    return createdDate;
  }

  @Override
  public long getCreationTime()
  {
    return creationTime;
  }

  @Override
  public String getCreator()
  {
    return creator;
  }

  @Override
  public double getCrop()
  {
    return crop;
  }

  @Override
  public AwtRectangle getCurrentBounds()
  {
    return currentBounds;
  }

  @Override
  public Date getDate()
  {
    return date;
  }

  @Override
  public Color getDefaultColor()
  {
    return fillColor;
  }

  @Override
  public String getDefaults()
  {
    return defaults;
  }

  @Override
  public String getDefaultText()
  {
    return defaultText;
  }

  /** An arrow's head size, its subtype (the file's ARROWHEADSIZE), as the editor's painter reads it. */
  @Override
  public int getDepthValue()
  {
    return subtype;
  }

  @Override
  public Dimension getDimension()
  {
    return dimension;
  }

  @Override
  public AwtRectangle getDisplayBounds()
  {
    return displayBounds;
  }

  @Override
  public String getDocId()
  {
    return documentId;
  }

  @Override
  public String getDocumentId()
  {
    return documentId;
  }

  /**
   * The geometry the editor draws the annotation with: box types as RECTANGLE (1), polygon types
   * and the note icon as POLYGON (3), freehand as OPENPOLYGON (6), the others as their type.
   */
  @Override
  public int getDrawKind()
  {
    // By the short type names' codes: redact 11 and highlight 13 draw as rectangles; note 8,
    // redactpoly 12 and highlightpoly 14 as polygons; freehand 10 as an open polygon.
    switch (type)
    {
      case 11:
      case 13:
        return 1;
      case 8:
      case 12:
      case 14:
        return 3;
      case 10:
        return 6;
      default:
        return type;
    }
  }

  @Override
  public AwtRectangle getDrawnBounds()
  {
    return drawnBounds;
  }

  @Override
  public LongPoint getEnd()
  {
    return getEndPoint();
  }

  @Override
  public long getEndTime()
  {
    return endTime;
  }

  @Override
  public long getExtent()
  {
    return extent;
  }

  @Override
  public long getExtentOffset()
  {
    return extentOffset;
  }

  @Override
  public int getExtraHeight()
  {
    return extraHeight;
  }

  @Override
  public int getExtraWidth()
  {
    return extraWidth;
  }

  @Override
  public String getFileName()
  {
    return fileName;
  }

  @Override
  public Color getFillColor()
  {
    return fillColor;
  }

  @Override
  public int getFillStyle()
  {
    return fillStyle;
  }

  /** FONTHEIGHT as read; for a text made here, the size of the font it is laid out in. */
  @Override
  public int getFontHeight()
  {
    // With no FONTHEIGHT and no font, a fontSize of 0 reports 12.
    return fontHeight > 0 ? fontHeight : layoutFont().getSize();
  }

  @Override
  public String getFontName()
  {
    return fontName;
  }

  @Override
  public int getFontSize()
  {
    return fontSize;
  }

  @Override
  public String getFontSource()
  {
    return fontSource;
  }

  @Override
  public String getFooter()
  {
    return footer;
  }

  @Override
  public String getGroupId()
  {
    return groupId;
  }

  /** An oval's radii: half its bounds. */
  @Override
  public long getHalfHeight()
  {
    return getRadiusY();
  }

  @Override
  public long getHalfWidth()
  {
    return getRadiusX();
  }

  @Override
  public Color getHandleColor()
  {
    return handleColor;
  }

  @Override
  public long getHandleId()
  {
    return handleId;
  }

  @Override
  public int getHandleStyle()
  {
    return handleStyle;
  }

  @Override
  public String getHeader()
  {
    return header;
  }

  @Override
  public int[] getHeights()
  {
    return heights;
  }

  @Override
  public long getHeightSource()
  {
    return heightSource;
  }

  @Override
  public int getHiddenState()
  {
    return hiddenState;
  }

  @Override
  public int getHitIndex()
  {
    return hitIndex;
  }

  @Override
  public int getHoverIndex()
  {
    return hoverIndex;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public AwtRectangle getImageArea()
  {
    return imageArea;
  }

  @Override
  public double getImageScale()
  {
    return imageScale;
  }

  @Override
  public Dimension getImageSize()
  {
    return imageSize;
  }

  @Override
  public int getInFontSize()
  {
    return inFontSize;
  }

  /**
   * The kind the editor paints and places the annotation as: the drawing kind (getDrawKind),
   * except that a note stays NOTE (8).
   */
  @Override
  public int getKind()
  {
    return type == 8 ? 8 : getDrawKind();
  }

  @Override
  public String getLabel()
  {
    return label;
  }

  @Override
  public String getLayerName()
  {
    return layerName;
  }

  @Override
  public int getLevel()
  {
    return level;
  }

  @Override
  public long getLimitHeight()
  {
    return limitHeight;
  }

  @Override
  public long getLimitWidth()
  {
    return limitWidth;
  }

  @Override
  public Color getLineColor()
  {
    return color;
  }

  @Override
  public int getLineStyle()
  {
    return lineStyle;
  }

  @Override
  public int getLineWidth()
  {
    return lineWidth;
  }

  @Override
  public AwtRectangle getLinkBounds()
  {
    return linkBounds;
  }

  @Override
  public String getLinkUrl()
  {
    return linkUrl;
  }

  @Override
  public int getMargin()
  {
    return margin;
  }

  @Override
  public String getMasterId()
  {
    return masterId;
  }

  @Override
  public Dimension getMaxSize()
  {
    return maxSize;
  }

  @Override
  public int getMode()
  {
    return mode;
  }

  @Override
  public Date getModifiedDate()
  {
    return modifiedDate;
  }

  @Override
  public String getName()
  {
    return label; // the title: one slot with the LABEL the data reads and writes
  }

  @Override
  public String[] getNames()
  {
    return names;
  }

  @Override
  public String getNoteText()
  {
    return noteText;
  }

  @Override
  public int getNumber()
  {
    return number;
  }

  @Override
  public int getOffsetLeft()
  {
    return offsetLeft;
  }

  @Override
  public int getOffsetRight()
  {
    return offsetRight;
  }

  @Override
  public int getOffsetValue()
  {
    return offsetValue;
  }

  @Override
  public AwtRectangle getOldBounds()
  {
    return oldBounds;
  }

  @Override
  public double getOpacity()
  {
    return opacity;
  }

  @Override
  public int getOptions()
  {
    return options;
  }

  /**
   * The z-order: the creation order unless moved (setOrder), so each annotation has its own (the
   * drawing passes key by it).
   */
  @Override
  public int getOrder()
  {
    return order;
  }

  @Override
  public void setOrder(int iOrder)
  {
    // Replaces the z-order that the constructor started from the serial.
    this.order = iOrder;
  }

  @Override
  public int getOrdinal()
  {
    return ordinal;
  }

  @Override
  public int getOrientation()
  {
    return orientation;
  }

  @Override
  public PolygonShape getOriginalOutline()
  {
    return originalOutline;
  }

  @Override
  public PolygonShape getOriginalShape()
  {
    return originalShape;
  }

  @Override
  public AwtRectangle getOuterBounds()
  {
    return outerBounds;
  }

  @Override
  public Color getOverlayColor()
  {
    return overlayColor;
  }

  @Override
  public int getPageRotation()
  {
    return pageRotation;
  }

  @Override
  public Dimension getPageSize()
  {
    return pageSize;
  }

  @Override
  public int getPaintDelay()
  {
    return paintDelay;
  }

  @Override
  public PolygonShape getPendingPoints()
  {
    return pendingPoints;
  }

  @Override
  public int getPendingSize()
  {
    return pendingSize;
  }

  @Override
  public PolygonShape getPolyShape()
  {
    return polyShape;
  }

  @Override
  public LongPoint getPosition()
  {
    return position;
  }

  @Override
  public long getPriority()
  {
    return priority;
  }

  @Override
  public int getQuadrant()
  {
    return quadrant;
  }

  @Override
  public Color getRawValues()
  {
    // The line colour, the same field that getColor returns.
    return color;
  }

  @Override
  public AwtRectangle getRectangle()
  {
    return rectangle;
  }

  @Override
  public boolean getRedactionSource()
  {
    return redactionSource;
  }

  @Override
  public String getReviewType()
  {
    return reviewType;
  }

  @Override
  public PolygonShape getRotatedOutline()
  {
    return rotatedOutline;
  }

  @Override
  public int getRotatedPaintDelay()
  {
    return rotatedPaintDelay;
  }

  @Override
  public int getRotation()
  {
    return rotation;
  }

  @Override
  public int getRotationOffset()
  {
    return rotationOffset;
  }

  @Override
  public int getRotationValue()
  {
    return rotationValue;
  }

  @Override
  public double getScaleValue()
  {
    return scaleValue;
  }

  @Override
  public LongPoint getSecondPosition()
  {
    return secondPosition;
  }

  @Override
  public int getSelectionEnd()
  {
    return selectionEnd;
  }

  @Override
  public PolygonShape getSelectionOutline()
  {
    return selectionOutline;
  }

  @Override
  public int getSelectionStart()
  {
    return selectionStart;
  }

  @Override
  public AwtRectangle getShapeBounds()
  {
    return shapeBounds;
  }

  @Override
  public Dimension getSize()
  {
    return size;
  }

  @Override
  public String getSourceName()
  {
    return sourceName;
  }

  @Override
  public long getStartTime()
  {
    return startTime;
  }

  @Override
  public long getStartX()
  {
    return startX;
  }

  @Override
  public long getStartY()
  {
    return startY;
  }

  @Override
  public int getState()
  {
    return state;
  }

  @Override
  public int getStrokeCount()
  {
    return strokeCount;
  }

  @Override
  public int getStyle()
  {
    return style;
  }

  @Override
  public String getSubject()
  {
    return subject;
  }

  @Override
  public int getSubtype()
  {
    return subtype;
  }

  /** The editor's subtype: the file's type code (ARROW 5, TEXT 7, NOTE 8, STAMP 9, ...); getSubtype holds an arrow's head size. */
  @Override
  public int getSubType()
  {
    return type;
  }

  @Override
  public String getSummary()
  {
    return summary;
  }

  @Override
  public String getText()
  {
    return text;
  }

  @Override
  public AwtRectangle getTextBounds()
  {
    return textBounds;
  }

  @Override
  public int getTextBoxBottom()
  {
    return textBoxBottom;
  }

  @Override
  public Color getTextBoxColor()
  {
    return textBoxColor;
  }

  @Override
  public int getTextBoxLeft()
  {
    return textBoxLeft;
  }

  @Override
  public int getTextBoxRight()
  {
    return textBoxRight;
  }

  @Override
  public int getTextBoxTop()
  {
    return textBoxTop;
  }

  @Override
  public String getTextData()
  {
    return textData;
  }

  @Override
  public LongPoint getTextLocation()
  {
    return textLocation;
  }

  @Override
  public double getTextScale()
  {
    return textScale;
  }

  @Override
  public Dimension getTextSize()
  {
    return textSize;
  }

  @Override
  public int getThicknessFactor()
  {
    return thicknessFactor;
  }

  @Override
  public long getTimeStamp()
  {
    return timeStamp;
  }

  @Override
  public long getTimeToLive()
  {
    return timeToLive;
  }

  @Override
  public String getTipText()
  {
    return tipText;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public String getToolTip()
  {
    return toolTip;
  }

  @Override
  public int getType()
  {
    return type;
  }

  @Override
  public String getTypeInfo()
  {
    return typeInfo;
  }

  @Override
  public int getUnits()
  {
    return units;
  }

  @Override
  public long getUpdateTime()
  {
    return updateTime;
  }

  @Override
  public String getUserId()
  {
    return userId;
  }

  @Override
  public String getUserName()
  {
    return userName;
  }

  @Override
  public String getValue()
  {
    // The contents: the note text for a note, the text otherwise.
    return getContents();
  }

  @Override
  public String getVersion()
  {
    return version;
  }

  @Override
  public long getViewedDate()
  {
    return viewedDate;
  }

  @Override
  public LongPoint getViewEndPoint()
  {
    return viewEndPoint;
  }

  @Override
  public LongPoint getViewStartPoint()
  {
    return viewStartPoint;
  }

  @Override
  public int getVisibility()
  {
    return visibility;
  }

  @Override
  public int getVisibleCount()
  {
    return visibleCount;
  }

  @Override
  public long getWeight()
  {
    return weight;
  }

  @Override
  public int[] getWidths()
  {
    return widths;
  }

  @Override
  public int getWidthScale()
  {
    return widthScale;
  }

  @Override
  public long getWidthSource()
  {
    return widthSource;
  }

  @Override
  public int getWidthValue()
  {
    return widthValue;
  }

  @Override
  public int[] getXPositions()
  {
    return xPositions;
  }

  @Override
  public int[] getYPositions()
  {
    return yPositions;
  }

  @Override
  public double getZoom()
  {
    return zoom;
  }

  /** The z-order the editor hit-tests by: the one it draws by (getOrder). */
  @Override
  public int getZOrder()
  {
    return getOrder();
  }

  @Override
  public boolean hasAttachments()
  {
    return attachments_boolean;
  }

  @Override
  public boolean hasBounds()
  {
    return bounds_boolean;
  }

  @Override
  public boolean hasCustomFont()
  {
    return customFont;
  }

  @Override
  public boolean hasExtent()
  {
    return extent_boolean;
  }

  @Override
  public boolean hasExtra()
  {
    return extra;
  }

  @Override
  public boolean hasFocusRing()
  {
    return focusRing;
  }

  @Override
  public boolean hasHandles()
  {
    return handles;
  }

  @Override
  public boolean hasIcon()
  {
    return icon;
  }

  @Override
  public boolean hasLabel()
  {
    return label_boolean;
  }

  @Override
  public boolean hasMotd()
  {
    return motd;
  }

  @Override
  public boolean hasOrdinal()
  {
    return ordinal_boolean;
  }

  @Override
  public boolean hasPermissions()
  {
    return permissions;
  }

  @Override
  public boolean hasPopup()
  {
    return popup;
  }

  @Override
  public boolean hasRoundedTextBox()
  {
    return roundedTextBox;
  }

  @Override
  public boolean hasScale()
  {
    return scale_boolean;
  }

  @Override
  public boolean hasShadow()
  {
    // The filled flag, which isFixed and isOpenPath also report.
    return filled;
  }

  @Override
  public boolean hasTextBox()
  {
    return textBox;
  }

  @Override
  public boolean hasTextRotation()
  {
    return textRotation;
  }

  @Override
  public boolean hasToggle()
  {
    return toggle;
  }

  @Override
  public boolean isAck()
  {
    return ack;
  }

  @Override
  public boolean isActionAllowed()
  {
    return actionAllowed;
  }

  @Override
  public boolean isActive()
  {
    return active;
  }

  @Override
  public boolean isAlwaysVisible()
  {
    return alwaysVisible;
  }

  @Override
  public boolean isAngle()
  {
    return smooth; // the angle tool's polygon draws its angle
  }

  @Override
  public boolean isAngleMeasure()
  {
    return angleMeasure;
  }

  @Override
  public boolean isApproved()
  {
    return approved;
  }

  @Override
  public boolean isArrow()
  {
    return arrow;
  }

  @Override
  public boolean isArrowEnabled()
  {
    return arrowEnabled;
  }

  @Override
  public boolean isBlocked()
  {
    return blocked;
  }

  @Override
  public boolean isBold()
  {
    return bold;
  }

  @Override
  public boolean isBreachedLock()
  {
    return breachedLock;
  }

  @Override
  public boolean isBurnable()
  {
    return burnable;
  }

  @Override
  public boolean isBurnAnnotation()
  {
    return burnAnnotation;
  }

  @Override
  public boolean isBurned()
  {
    return burned;
  }

  @Override
  public boolean isBurnedOnServer()
  {
    return burnedOnServer;
  }

  @Override
  public boolean isBurnOnly()
  {
    return burnOnly;
  }

  @Override
  public boolean isCollapsed()
  {
    return collapsed;
  }

  @Override
  public boolean isConfidential()
  {
    return confidential;
  }

  @Override
  public boolean isCornerMode()
  {
    return cornerMode;
  }

  @Override
  public boolean isDisplayed()
  {
    return displayed;
  }

  @Override
  public boolean isDrawable()
  {
    return drawable;
  }

  @Override
  public boolean isEditable()
  {
    return editable;
  }

  @Override
  public boolean isEditableFlag()
  {
    return editableFlag;
  }

  @Override
  public boolean isEditingPoints()
  {
    return editingPoints;
  }

  @Override
  public boolean isEnabled()
  {
    return enabled;
  }

  @Override
  public boolean isExcluded()
  {
    return excluded;
  }

  @Override
  public boolean isFinalized()
  {
    return finalized;
  }

  /** Whether the editor fills the box (a fill colour was given, or setFilled/setFixed). */
  @Override
  public boolean isFixed()
  {
    return filled;
  }

  @Override
  public boolean isFixedAngle()
  {
    // The angle tool's polygon (smooth) has a fixed angle.
    return smooth;
  }

  @Override
  public boolean isFixedHeight()
  {
    return fixedHeight;
  }

  @Override
  public boolean isFixedRatio()
  {
    return fixedRatio;
  }

  @Override
  public boolean isFixedWidth()
  {
    return fixedWidth;
  }

  @Override
  public boolean isFlagged()
  {
    return flagged;
  }

  @Override
  public boolean isFlipEnabled()
  {
    return flipEnabled;
  }

  @Override
  public boolean isFlowText()
  {
    return flowText;
  }

  @Override
  public boolean isFullLength()
  {
    return fullLength;
  }

  @Override
  public boolean isGreyed()
  {
    return greyed;
  }

  @Override
  public boolean isGroupHead()
  {
    return groupHead;
  }

  @Override
  public boolean isHidden()
  {
    return hidden;
  }

  @Override
  public boolean isHiddenFromUser()
  {
    return hiddenFromUser;
  }

  /** Whether the editor draws the outline closed: the closed types, or an open polygon set closed. */
  @Override
  public boolean isHollow()
  {
    // Read as (closed && !smooth) || a closed type. An open polygon (6) set closed is drawn
    // closed, while the angle tool's polygon stays open because its closed flag means flipped.
    return closed && !smooth || getLayerId();
  }

  @Override
  public int isHorizontal()
  {
    return horizontal;
  }

  @Override
  public boolean isHotSpot()
  {
    return hotSpot;
  }

  @Override
  public boolean isInactive()
  {
    return inactive;
  }

  @Override
  public boolean isIncluded()
  {
    return included;
  }

  @Override
  public boolean isInsertedSeal()
  {
    return insertedSeal;
  }

  @Override
  public boolean isInteractive()
  {
    return interactive;
  }

  @Override
  public boolean isItalic()
  {
    return italic;
  }

  @Override
  public boolean isKeepAspect()
  {
    return keepAspect;
  }

  @Override
  public boolean isKeepAspectRatio()
  {
    // Same flag as isKeepAspect.
    return keepAspect;
  }

  @Override
  public boolean isLayerLocked()
  {
    return layerLocked;
  }

  @Override
  public boolean isLengthMeasure()
  {
    return lengthMeasure;
  }

  @Override
  public boolean isLimitEnabled()
  {
    return limitEnabled;
  }

  @Override
  public boolean isLinked()
  {
    return linked;
  }

  @Override
  public boolean isLoaded()
  {
    return loaded;
  }

  @Override
  public boolean isLocal()
  {
    return local;
  }

  @Override
  public boolean isLocked()
  {
    return locked;
  }

  @Override
  public boolean isMapped()
  {
    return mapped;
  }

  @Override
  public boolean isMarked()
  {
    return selected; // the selection is drawn with its handles
  }

  @Override
  public boolean isMerged()
  {
    return merged;
  }

  @Override
  public boolean isModified()
  {
    return modified;
  }

  @Override
  public boolean isMotdTag()
  {
    return motdTag;
  }

  @Override
  public boolean isMovable()
  {
    return movable;
  }

  @Override
  public boolean isMultiLine()
  {
    return multiLine;
  }

  @Override
  public boolean isNew()
  {
    return newValue;
  }

  @Override
  public boolean isNewFont()
  {
    return newFont;
  }

  @Override
  public boolean isNoThumbnail()
  {
    return noThumbnail;
  }

  @Override
  public boolean isOnTop()
  {
    return onTop;
  }

  @Override
  public boolean isOpen()
  {
    return open;
  }

  /** Whether the editor fills the polygon (a fill colour was given, or setFilled). */
  @Override
  public boolean isOpenPath()
  {
    return filled;
  }

  @Override
  public boolean isOrdered()
  {
    return ordered;
  }

  @Override
  public boolean isOutlined()
  {
    return outlined;
  }

  @Override
  public boolean isOutlineEnabled()
  {
    return outlineEnabled;
  }

  @Override
  public boolean isOverwrite()
  {
    return overwrite;
  }

  @Override
  public boolean isPaintable()
  {
    return paintable;
  }

  @Override
  public boolean isPaintSuppressed()
  {
    return paintSuppressed;
  }

  @Override
  public boolean isPending()
  {
    return pending;
  }

  @Override
  public boolean isPositioned()
  {
    return positioned;
  }

  @Override
  public boolean isPrimary()
  {
    return primary;
  }

  @Override
  public boolean isPrimaryToggleOn()
  {
    return primaryToggleOn;
  }

  @Override
  public boolean isPrintable()
  {
    return printable;
  }

  @Override
  public boolean isProtected()
  {
    return protectedValue;
  }

  @Override
  public boolean isReadOnly()
  {
    return readOnly;
  }

  @Override
  public boolean isRelativeSize()
  {
    return relativeSize;
  }

  @Override
  public boolean isRenderedOnServer()
  {
    return renderedOnServer;
  }

  @Override
  public boolean isResizable()
  {
    return resizable;
  }

  @Override
  public boolean isReversed()
  {
    return smooth && closed; // the angle tool's polygon set flipped (ANGLETOOLFLIP, createSmoothPolygonAnnotation)
  }

  @Override
  public boolean isReverseRedaction()
  {
    return reverseRedaction;
  }

  @Override
  public boolean isRopedOff()
  {
    return ropedOff;
  }

  @Override
  public boolean isRotatable()
  {
    return rotatable;
  }

  @Override
  public boolean isRotateEnabled()
  {
    return rotateEnabled;
  }

  @Override
  public boolean isRotationSupported()
  {
    return rotationSupported;
  }

  @Override
  public boolean isRounded()
  {
    return rounded;
  }

  @Override
  public boolean isScaledToImage()
  {
    return scaledToImage;
  }

  @Override
  public boolean isSearchable()
  {
    return searchable;
  }

  @Override
  public boolean isSecondaryToggleOn()
  {
    return secondaryToggleOn;
  }

  @Override
  public boolean isSecurityChanged()
  {
    return securityChanged;
  }

  @Override
  public boolean isSelectable()
  {
    return selectable;
  }

  @Override
  public boolean isSelected()
  {
    return selected;
  }

  @Override
  public boolean isShapeToggleOn()
  {
    return shapeToggleOn;
  }

  @Override
  public boolean isShowIcon()
  {
    return showIcon;
  }

  @Override
  public boolean isSilent()
  {
    return silent;
  }

  @Override
  public boolean isSizeInitialized()
  {
    return sizeInitialized;
  }

  @Override
  public boolean isSquareMode()
  {
    return squareMode;
  }

  @Override
  public boolean isStretchClip()
  {
    return stretchClip;
  }

  @Override
  public boolean isStrikethroughSet()
  {
    return strikethroughSet;
  }

  @Override
  public boolean isStrikethrough()
  {
    return strikethrough;
  }

  @Override
  public boolean isSuppressed()
  {
    return suppressed;
  }

  @Override
  public boolean isTemplate()
  {
    return template;
  }

  @Override
  public boolean isTextHidden()
  {
    return textHidden;
  }

  @Override
  public boolean isTextRotatable()
  {
    return textRotatable;
  }

  @Override
  public boolean isTextTool()
  {
    return textTool;
  }

  @Override
  public boolean isTranslucent()
  {
    return translucent;
  }

  @Override
  public boolean isTransparent()
  {
    return transparent;
  }

  @Override
  public boolean isTwoPointMode()
  {
    return twoPointMode;
  }

  @Override
  public boolean isUnderline()
  {
    return underline;
  }

  @Override
  public boolean isValid()
  {
    return valid;
  }

  @Override
  public int isVertical()
  {
    return vertical;
  }

  @Override
  public boolean isVisible()
  {
    return visible;
  }

  @Override
  public boolean isWordWrap()
  {
    return wordWrap;
  }

  @Override
  public void setAck(boolean iValue)
  {
    this.ack = iValue;
  }

  @Override
  public void setAction(int iValue, String iText)
  {
    this.action = iValue;
    this.actionArg1 = iText;
  }

  @Override
  public void setActive(boolean iFlag)
  {
    this.active = iFlag;
  }

  @Override
  public void setActiveHandle(int iValue)
  {
    this.activeHandle = iValue;
  }

  @Override
  public void setAlignment(int iAlign)
  {
    this.alignment = iAlign;
  }

  @Override
  public void setAllowRender(boolean iFlag)
  {
    this.allowRender = iFlag;
  }

  @Override
  public void setAnchorX(int iValue)
  {
    this.anchorX = iValue;
  }

  @Override
  public void setAnchorY(int iValue)
  {
    this.anchorY = iValue;
  }

  @Override
  public void setAngle(double iDegrees)
  {
    this.angle = iDegrees;
  }

  @Override
  public void setArrowBounds(long iValue1, long iValue2, long iValue3, long iValue4)
  {
    this.arrowBounds = new AwtRectangle(iValue1, iValue2, iValue3, iValue4);
  }

  @Override
  public void setAspect(String iText)
  {
    this.aspect = iText;
  }

  @Override
  public void setAspectRatio(String iText)
  {
    this.aspectValue = iText;
  }

  @Override
  public void setAttachId(String iText)
  {
    this.attachId = iText;
  }

  @Override
  public void setAttachmentFileName(String iFile)
  {
    this.attachmentFileName = iFile;
  }

  @Override
  public void setAttachments(String[] iAttachments) throws Exception
  {
    this.attachments = iAttachments;
    // The flag tracks whether the list has any entries; null or empty gives false.
    this.attachments_boolean = iAttachments != null && iAttachments.length > 0;
  }

  @Override
  public void setAttributes(SecureSettings iAttributes)
  {
    // Null makes each check that tests for missing settings allow the action.
    this.attributes = iAttributes;
  }

  @Override
  public void setAttributeText(String iAt)
  {
    this.attributeText = iAt;
  }

  @Override
  public void setAutoSize(boolean iFlag)
  {
    this.autoSize = iFlag;
  }

  @Override
  public void setAutoWrap(boolean iFlag)
  {
    this.autoWrap = iFlag;
  }

  @Override
  public void setBaseSize(Dimension iSize, int iValue1, int iValue2, int iValue3)
  {
    this.baseSize = iSize;
    this.baseSizeArg1 = iValue1;
    this.baseSizeArg2 = iValue2;
    this.baseSizeArg3 = iValue3;
  }

  @Override
  public void setBlankOutImage(boolean iFlag)
  {
    this.blankOutImage = iFlag;
  }

  @Override
  public void setBold(boolean iValue)
  {
    this.bold = iValue;
  }

  @Override
  public void setBorder(boolean iFlag)
  {
    this.border = iFlag;
  }

  @Override
  public void setBorderColor(Color iColor)
  {
    this.borderColor = iColor;
  }

  @Override
  public void setBorderWidth(int iValue)
  {
    // The border width alone; here the line width stays separate, unlike in createWithBorder.
    this.borderWidth = iValue;
  }

  @Override
  public void setBoundingBox(long iValue1, long iValue2, long iValue3, long iValue4)
  {
    this.boundingBox = new AwtRectangle(iValue1, iValue2, iValue3, iValue4);
  }

  @Override
  public void setBounds(Dimension iSize, int iValue)
  {
    this.bounds_Dimension = iSize;
    this.boundsArg1 = iValue;
  }

  @Override
  public void setBoundsRect(AwtRectangle iBounds)
  {
    this.boundsRect = iBounds;
  }

  @Override
  public void setBurned(boolean iValue)
  {
    this.burned = iValue;
  }

  @Override
  public void setBurnState(Boolean iValue)
  {
    this.burnState = iValue;
  }

  @Override
  public void setBusyFlag(boolean iFlag)
  {
    this.busyFlag = iFlag;
  }

  @Override
  public void setCache(Object iValue)
  {
    this.cache = iValue;
  }

  @Override
  public void setCanvasSize(Dimension iSize)
  {
    this.canvasSize = iSize;
  }

  @Override
  public void setCaretIndex(int iValue)
  {
    // Stored as given, without clamping; the next caret move clamps it.
    this.caretIndex = iValue;
  }

  @Override
  public void setCategory(int iCategory)
  {
    this.category = iCategory;
  }

  @Override
  public void setChanged(boolean iFlag)
  {
    this.changed = iFlag;
  }

  @Override
  public void setChangeState(int iValue)
  {
    this.changeState = iValue;
  }

  @Override
  public void setClipShape(PolygonShape iShape)
  {
    this.clipShape = iShape;
  }

  @Override
  public void setClosed(boolean iFlag)
  {
    // Read by isHollow and isReversed.
    this.closed = iFlag;
  }

  @Override
  public void setColor(Color iColor)
  {
    this.color = iColor;
  }

  @Override
  public void setConfidential(boolean iValue)
  {
    this.confidential = iValue;
  }

  @Override
  public void setContent(String iText, Document2 iDocument)
  {
    this.content = iText;
    this.contentArg1 = iDocument;
  }

  @Override
  public void setCopiedText(String iText)
  {
    this.copiedText = iText;
  }

  @Override
  public void setCreateDateString(String iText)
  {
    this.createDateString = iText;
  }

  @Override
  public void setCreating(boolean iFlag)
  {
    this.creating = iFlag;
  }

  @Override
  public void setCutout(boolean iFlag)
  {
    this.cutout = iFlag;
  }

  @Override
  public void setDashed(boolean iFlag)
  {
    this.dashed = iFlag;
  }

  @Override
  public void setData(String[] iLines)
  {
    this.data = iLines;
  }

  @Override
  public void setDateStamp(long iFirst, long iSecond)
  {
    this.dateStamp = new LongPoint(iFirst, iSecond);
  }

  @Override
  public void setDateText(String iText)
  {
    this.dateText = iText;
  }

  @Override
  public void setDirty(boolean iFlag)
  {
    // Same flag as setModified(boolean).
    this.modified = iFlag;
  }

  @Override
  public void setDisplayBounds(AwtRectangle iBounds)
  {
    this.displayBounds = iBounds;
  }

  @Override
  public void setDisplayBounds(Dimension iSize, double iValue)
  {
    this.displayBounds_Dimension = iSize;
    this.displayBoundsArg1 = iValue;
  }

  @Override
  public void setDocumentId(String iText)
  {
    this.documentId = iText;
  }

  @Override
  public void setDragConfirmed(boolean iFlag)
  {
    this.dragConfirmed = iFlag;
  }

  @Override
  public void setDragging(boolean iFlag)
  {
    this.dragging = iFlag;
  }

  @Override
  public void setDrawn(boolean iFlag)
  {
    this.drawn = iFlag;
  }

  @Override
  public void setEditable(boolean iValue)
  {
    this.editable = iValue;
  }

  @Override
  public void setEditMode(int iValue)
  {
    this.editMode = iValue;
  }

  @Override
  public void setExtra(Object iValue)
  {
    this.extra_Object = iValue;
  }

  @Override
  public void setExtraBounds(AwtRectangle iBounds)
  {
    this.extraBounds = iBounds;
  }

  @Override
  public void setFileName(String iFileName)
  {
    this.fileName = iFileName;
  }

  @Override
  public void setFillColor(Color iColor)
  {
    this.fillColor = iColor;
  }

  @Override
  public void setFilled(boolean iFlag)
  {
    // setFilled, setFillVisible, setFixed and setRedacted all write this one flag.
    this.filled = iFlag;
  }

  @Override
  public void setFillStyle(int iStyle)
  {
    this.fillStyle = iStyle;
  }

  @Override
  public void setFillVisible(boolean iFlag)
  {
    this.filled = iFlag;
  }

  @Override
  public void setFixed(boolean iFlag)
  {
    this.filled = iFlag;
  }

  @Override
  public void setFlagged(boolean iFlag)
  {
    this.flagged = iFlag;
  }

  @Override
  public void setFlags(boolean iFlag, int iValue)
  {
    this.flags = iFlag;
    this.flagsArg1 = iValue;
  }

  @Override
  public void setFlags(int iValue)
  {
    // Replaces all the flag bits, unlike setFlag, which ORs a mask in.
    this.flagBits = iValue;
  }

  @Override
  public void setFlip(int iValue)
  {
    this.flip = iValue;
  }

  @Override
  public void setFlipped(boolean iFlag)
  {
    this.flipped = iFlag;
  }

  @Override
  public void setFlipState(boolean iFlag)
  {
    this.flipState = iFlag;
  }

  @Override
  public void setFlowText(boolean iValue)
  {
    this.flowText = iValue;
  }

  @Override
  public void setFnAnnotatedId(String iText)
  {
    this.fnAnnotatedId = iText;
  }

  @Override
  public void setFnId(String iText)
  {
    this.fnId = iText;
  }

  @Override
  public void setFnStamp(boolean iFlag)
  {
    this.fnStamp = iFlag;
  }

  @Override
  public void setFont(FontSpec iFontSpec)
  {
    // layoutFont uses this font's AWT font when it has one.
    this.font = iFontSpec;
  }

  @Override
  public void setFontHeight(int iValue)
  {
    // 0 or less makes getFontHeight report the size of the layout font.
    this.fontHeight = iValue;
  }

  @Override
  public void setFontName(String iName)
  {
    this.fontName = iName;
  }

  @Override
  public void setFontScale(double iValue)
  {
    this.fontScale = iValue;
  }

  @Override
  public void setFontSize(int iSize)
  {
    this.fontSize = iSize;
  }

  @Override
  public void setFontSource(String iText)
  {
    this.fontSource = iText;
  }

  @Override
  public void setFontSpec(String iText)
  {
    this.fontSpec = iText;
  }

  @Override
  public void setFooter(String iFooter)
  {
    this.footer = iFooter;
  }

  @Override
  public void setGroup(AnnotationGroup iGroup)
  {
    this.group = iGroup;
  }

  @Override
  public void setGroupId(String iGroupId)
  {
    this.groupId = iGroupId;
  }

  @Override
  public void setHandleRect(long iValue1, long iValue2, int iValue3, int iValue4)
  {
    this.handleRect = new AwtRectangle(iValue1, iValue2, (long) iValue3, (long) iValue4);
  }

  @Override
  public void setHash(long iValue)
  {
    this.hash = iValue;
  }

  @Override
  public void setHasMotd(boolean iValue)
  {
    this.hasMotd = iValue;
    // Both fields take the value; hasMotd reads motd.
    this.motd = iValue;
  }

  @Override
  public void setHeadCoversLine(boolean iFlag)
  {
    this.headCoversLine = iFlag;
  }

  @Override
  public void setHeader(String iHeader)
  {
    this.header = iHeader;
  }

  @Override
  public void setHeadOnly(boolean iFlag)
  {
    this.headOnly = iFlag;
  }

  @Override
  public void setHeightToken(String iText)
  {
    this.heightToken = iText;
  }

  @Override
  public void setHidden(boolean iValue)
  {
    this.hidden = iValue;
  }

  @Override
  public void setHyperlink(String iText)
  {
    // The hyperlink is stored as the link URL that getLinkUrl returns.
    this.linkUrl = iText;
  }

  @Override
  public void setHyperlinkSettings(String iText, AnnotationContext iContext)
  {
    this.hyperlinkSettings = iText;
    this.hyperlinkSettingsArg1 = iContext;
  }

  @Override
  public void setId(String iId)
  {
    // Changes only the string id; getAnnotationId keeps returning the serial.
    this.id = iId;
  }

  @Override
  public void setImageInfo(int iValue1, int iValue2, int iValue3)
  {
    this.imageInfo = iValue1;
    this.imageInfoArg1 = iValue2;
    this.imageInfoArg2 = iValue3;
  }

  @Override
  public void setImported(boolean iFlag)
  {
    this.imported = iFlag;
  }

  @Override
  public void setInitialized(boolean iFlag)
  {
    this.initialized = iFlag;
  }

  @Override
  public void setInProgress(boolean iFlag)
  {
    this.inProgress = iFlag;
  }

  @Override
  public void setInteractive(boolean iFlag)
  {
    this.interactive = iFlag;
  }

  @Override
  public void setInTransaction(boolean iValue)
  {
    this.inTransaction = iValue;
  }

  @Override
  public void setInvert(boolean iFlag)
  {
    this.invert = iFlag;
  }

  @Override
  public void setInView(boolean iFlag)
  {
    this.inView = iFlag;
  }

  @Override
  public void setItalic(boolean iValue)
  {
    this.italic = iValue;
  }

  @Override
  public void setIterating(boolean iIter)
  {
    this.iterating = iIter;
  }

  @Override
  public void setKeepAspect(boolean iFlag)
  {
    this.keepAspect = iFlag;
  }

  @Override
  public void setKind(int iValue)
  {
    this.kind = iValue;
  }

  @Override
  public void setLabel(String iLabel)
  {
    // Same slot as setName; getLabel and getName both read it.
    this.label = iLabel;
  }

  @Override
  public void setLabelArea(long iValue1, long iValue2, long iValue3, long iValue4)
  {
    this.labelArea = new AwtRectangle(iValue1, iValue2, iValue3, iValue4);
  }

  @Override
  public void setLabelBounds(AwtRectangle iBounds)
  {
    this.labelBounds = iBounds;
  }

  @Override
  public void setLastTime(long iValue)
  {
    this.lastTime = iValue;
  }

  @Override
  public void setLayerName(String iLayerName)
  {
    this.layerName = iLayerName;
  }

  @Override
  public void setLength(double iValue)
  {
    this.length = iValue;
  }

  @Override
  public void setLevel(int iValue)
  {
    this.level = iValue;
  }

  @Override
  public void setLineColor(Color iColor)
  {
    this.color = iColor;
  }

  @Override
  public void setLineWidth(int iWidth)
  {
    this.lineWidth = iWidth;
  }

  @Override
  public void setLinkTarget(String iSource, int iSourcePage, int iSourceIndex, String iTarget, int iTargetPage, int iTargetIndex, boolean iFlag) throws Exception
  {
    this.linkTarget = iSource;
    this.linkTargetArg1 = iSourcePage;
    this.linkTargetArg2 = iSourceIndex;
    this.linkTargetArg3 = iTarget;
    this.linkTargetArg4 = iTargetPage;
    this.linkTargetArg5 = iTargetIndex;
    this.linkTargetArg6 = iFlag;
  }

  @Override
  public void setLoaded(boolean iFlag)
  {
    this.loaded = iFlag;
  }

  @Override
  public void setLocal(boolean iValue)
  {
    this.local = iValue;
  }

  @Override
  public void setLocked(boolean iValue)
  {
    // Feeds canEdit, canDelete, isLockedFor and isWidthLocked.
    this.locked = iValue;
  }

  @Override
  public void setLockedMode(boolean iFlag)
  {
    this.lockedMode = iFlag;
  }

  @Override
  public void setMargin(int iMargin)
  {
    this.margin = iMargin;
  }

  @Override
  public void setMasterId(String iMasterId)
  {
    this.masterId = iMasterId;
  }

  @Override
  public void setMaxSize(Dimension iSize)
  {
    this.maxSize = iSize;
  }

  @Override
  public void setMeasuredAngle(double iValue)
  {
    this.measuredAngle = iValue;
  }

  @Override
  public void setMeasuredLength(double iValue)
  {
    this.measuredLength = iValue;
  }

  @Override
  public void setModified(boolean iValue)
  {
    // Sets the flag that touch sets; isModified and requiresUpdate read it.
    this.modified = iValue;
  }

  @Override
  public void setModifiedDateString(String iText)
  {
    this.modifiedDateString = iText;
  }

  @Override
  public void setModifiedInfo(Date iDate, String iText)
  {
    this.modifiedInfo = iDate;
    this.modifiedInfoArg1 = iText;
  }

  @Override
  public void setMovable(boolean iValue)
  {
    this.movable = iValue;
  }

  @Override
  public void setMoved(boolean iFlag)
  {
    this.moved = iFlag;
  }

  @Override
  public void setName(String iText)
  {
    this.label = iText;
  }

  @Override
  public void setNeedsRedraw(boolean iFlag)
  {
    this.needsRedraw = iFlag;
  }

  @Override
  public void setNew(boolean iFlag)
  {
    // isNew and isNewInMode report it; finishParse clears it.
    this.newValue = iFlag;
  }

  @Override
  public void setNoteId(String iText)
  {
    this.noteId = iText;
  }

  @Override
  public void setNoteText(String iText)
  {
    // Writes a note's contents directly, without the re-layout, edit time or modified flag of
    // setText.
    this.noteText = iText;
  }

  @Override
  public void setNumber(int iValue)
  {
    this.number = iValue;
  }

  @Override
  public void setOffset(int iX, int iY)
  {
    this.offset = new LongPoint(iX, iY);
  }

  @Override
  public void setOffset(long iValue1, long iValue2)
  {
    this.offset = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setOnTop(boolean iValue)
  {
    this.onTop = iValue;
  }

  @Override
  public void setOpacity(double iValue)
  {
    this.opacity = iValue;
  }

  @Override
  public void setOpaque(boolean iFlag)
  {
    this.opaque = iFlag;
  }

  @Override
  public void setOptions(int iValue, String[] iLines)
  {
    this.options = iValue;
    this.optionsArg1 = iLines;
  }

  @Override
  public void setOrdinal(int iPageNumber)
  {
    // Read back as the sequence by getSequence when it is positive.
    this.ordinal = iPageNumber;
  }

  @Override
  public void setOriginalLineWidth(int iValue)
  {
    this.originalLineWidth = iValue;
  }

  @Override
  public void setOriginalPageSize(Dimension iSize)
  {
    this.originalPageSize = iSize;
  }

  @Override
  public void setOriginalShape(PolygonShape iShape)
  {
    this.originalShape = iShape;
  }

  @Override
  public void setOriginalTextSize(int iValue1, int iValue2)
  {
    this.originalTextSize = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setOutline(double iValue)
  {
    this.outline_double = iValue;
  }

  @Override
  public void setOutlineShown(boolean iFlag)
  {
    this.outlineShown = iFlag;
  }

  @Override
  public void setOverlay(Object iValue)
  {
    this.overlay = iValue;
  }

  @Override
  public void setPageBounds(Dimension iSize, int iValue1, int iValue2, double iValue3)
  {
    this.pageBounds = iSize;
    this.pageBoundsArg1 = iValue1;
    this.pageBoundsArg2 = iValue2;
    this.pageBoundsArg3 = iValue3;
  }

  @Override
  public void setPageDimensions(Dimension iSize, int iValue1, int iValue2, int iValue3)
  {
    this.pageDimensions = iSize;
    this.pageDimensionsArg1 = iValue1;
    this.pageDimensionsArg2 = iValue2;
    this.pageDimensionsArg3 = iValue3;
  }

  @Override
  public void setPageIndex(int iValue)
  {
    this.pageIndex = iValue;
  }

  @Override
  public void setPageRange(String iText)
  {
    this.pageRange = iText;
  }

  @Override
  public void setPageRotation(boolean iFlag)
  {
    this.pageRotation_boolean = iFlag;
  }

  @Override
  public void setPageSize(Dimension iSize, int iValue)
  {
    this.pageSize = iSize;
    this.pageSizeArg1 = iValue;
  }

  @Override
  public void setPaintBounds(AwtRectangle iBounds)
  {
    this.paintBounds = iBounds;
  }

  @Override
  public void setPaintBounds(long iValue1, long iValue2, long iValue3, long iValue4)
  {
    this.paintBounds = new AwtRectangle(iValue1, iValue2, iValue3, iValue4);
  }

  @Override
  public void setPainted(boolean iFlag)
  {
    this.painted = iFlag;
  }

  @Override
  public void setPaintedArea(long iValue1, long iValue2, long iValue3, long iValue4)
  {
    this.paintedArea = new AwtRectangle(iValue1, iValue2, iValue3, iValue4);
  }

  @Override
  public void setPaintedBounds(AwtRectangle iBounds)
  {
    this.paintedBounds = iBounds;
  }

  @Override
  public void setPaintFlag(boolean iFlag)
  {
    this.paintFlag = iFlag;
  }

  @Override
  public void setPending(boolean iFlag)
  {
    this.pending = iFlag;
  }

  @Override
  public void setPointAt(int iValue1, int iValue2)
  {
    this.pointAt = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setPointIndex(int iValue1, int iValue2)
  {
    this.pointIndex = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setPosition(int iValue1, long iValue2)
  {
    this.position = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setPosition(long iValue1, long iValue2)
  {
    this.position = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setPrimaryBounds(AwtRectangle iBounds)
  {
    // getBaseBounds returns this box while it is set.
    this.baseBounds = iBounds;
  }

  @Override
  public void setPrintable(boolean iValue)
  {
    this.printable = iValue;
  }

  @Override
  public void setPriority(int iPriority)
  {
    // The int is widened to the long priority field.
    this.priority = iPriority;
  }

  @Override
  public void setReadOnly(boolean iFlag)
  {
    this.readOnly = iFlag;
  }

  @Override
  public void setRectangle(long iValue1, long iValue2, long iValue3, long iValue4)
  {
    this.rectangle = new AwtRectangle(iValue1, iValue2, iValue3, iValue4);
  }

  @Override
  public void setRedact(boolean iFlag)
  {
    this.redact = iFlag;
  }

  @Override
  public void setRedactAnnotation(boolean iFlag)
  {
    this.redactAnnotation = iFlag;
  }

  @Override
  public void setRedacted(boolean iFlag)
  {
    // Redaction is stored as the filled flag.
    this.filled = iFlag;
  }

  @Override
  public void setRedactionMode(int iValue)
  {
    this.redactionMode = iValue;
  }

  @Override
  public void setRedrawNeeded(boolean iFlag)
  {
    this.redrawNeeded = iFlag;
  }

  @Override
  public void setRelativePoints(AnnotationGroup iGroup)
  {
    this.relativePoints = iGroup;
  }

  @Override
  public void setRepaintPending(boolean iFlag)
  {
    // Makes needsRepaint true until resetPaintState clears it.
    this.repaintPending = iFlag;
  }

  @Override
  public void setReplyTo(String iText)
  {
    this.replyTo = iText;
  }

  @Override
  public void setResizable(boolean iValue)
  {
    this.resizable = iValue;
  }

  @Override
  public void setResizeBounds(AwtRectangle iBounds)
  {
    this.resizeBounds = iBounds;
  }

  @Override
  public void setResizing(boolean iFlag)
  {
    this.resizing = iFlag;
  }

  @Override
  public void setResolution(double iValue1, double iValue2, int iValue3)
  {
    this.resolution = iValue1;
    this.resolutionArg1 = iValue2;
    this.resolutionArg2 = iValue3;
  }

  @Override
  public void setReverseRedact(boolean iFlag)
  {
    this.reverseRedaction = iFlag;
  }

  @Override
  public void setReviewType(String iReviewType)
  {
    this.reviewType = iReviewType;
  }

  @Override
  public void setRotatable(boolean iFlag)
  {
    this.rotatable = iFlag;
  }

  @Override
  public void setRotated(boolean iFlag)
  {
    this.rotated = iFlag;
  }

  @Override
  public void setRotation(int iValue)
  {
    // Added to the caller's rotation in isRotated and compared in matchesRotation.
    this.rotation = iValue;
  }

  @Override
  public void setSaveKey(String iText)
  {
    this.saveKey = iText;
  }

  @Override
  public void setScale(double iX, double iY, int iMode)
  {
    this.scale = iX;
    this.scaleArg1 = iY;
    this.scaleArg2 = iMode;
  }

  @Override
  public void setScaledSize(Dimension iSize, int iMode)
  {
    this.scaledSize = iSize;
    this.scaledSizeArg1 = iMode;
  }

  @Override
  public void setScaleX(double iValue)
  {
    this.scaleX = iValue;
  }

  @Override
  public void setScaleY(double iValue)
  {
    this.scaleY = iValue;
  }

  @Override
  public void setScaling(boolean iFlag)
  {
    this.scaling = iFlag;
  }

  @Override
  public void setScreenBounds(AwtRectangle iBounds)
  {
    this.screenBounds = iBounds;
  }

  @Override
  public void setSecondPosition(long iValue1, long iValue2)
  {
    this.secondPosition = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setSecurityModel(int iValue)
  {
    this.securityModel = iValue;
  }

  @Override
  public void setSelectable(boolean iFlag)
  {
    this.selectable = iFlag;
  }

  @Override
  public void setSelectColor(Color iColor)
  {
    this.selectColor = iColor;
  }

  @Override
  public void setSelected(boolean iValue)
  {
    this.selected = iValue;
  }

  @Override
  public void setSelectedState(boolean iFlag)
  {
    this.selected = iFlag;
  }

  @Override
  public void setSelectionBounds(AwtRectangle iBounds)
  {
    this.selectionBounds = iBounds;
  }

  @Override
  public void setSelectionBounds(long iValue1, long iValue2, long iValue3, long iValue4)
  {
    this.selectionBounds = new AwtRectangle(iValue1, iValue2, iValue3, iValue4);
  }

  @Override
  public void setSelectionPainted(boolean iFlag)
  {
    this.selectionPainted = iFlag;
  }

  @Override
  public void setSelector(String iText)
  {
    this.selector = iText;
  }

  @Override
  public void setSemiTransparent(boolean iFlag)
  {
    // Stored as the translucent flag that isTranslucent reports.
    this.translucent = iFlag;
  }

  @Override
  public void setShape(int iValue)
  {
    this.shape = iValue;
  }

  @Override
  public void setShapeBounds(AwtRectangle iBounds)
  {
    this.shapeBounds = iBounds;
  }

  @Override
  public void setShapeBounds(PolygonShape iShape)
  {
    this.shapeBounds_PolygonShape = iShape;
  }

  @Override
  public void setShapeType(int iValue1, int iValue2, int iValue3, long iValue4, long iValue5)
  {
    this.shapeType = iValue1;
    this.shapeTypeArg1 = iValue2;
    this.shapeTypeArg2 = iValue3;
    this.shapeTypeArg3 = iValue4;
    this.shapeTypeArg4 = iValue5;
    // Besides storing the five values, this replaces the box with the last four: setShapeType(1,
    // 10, 20, 30, 40) gives bounds (10, 20, 30, 40).
    this.bounds = new AwtRectangle(iValue2, iValue3, iValue4, iValue5);
  }

  @Override
  public void setShowBorder(boolean iFlag)
  {
    this.showBorder = iFlag;
  }

  @Override
  public void setShowIcon(boolean iValue)
  {
    this.showIcon = iValue;
  }

  @Override
  public void setSizeChanged(boolean iFlag)
  {
    this.sizeChanged = iFlag;
  }

  @Override
  public void setSizeForPage(Dimension iSize, int iValue)
  {
    this.sizeForPage = iSize;
    this.sizeForPageArg1 = iValue;
  }

  @Override
  public void setSizeSpecified(boolean iFlag)
  {
    this.sizeSpecified = iFlag;
  }

  @Override
  public void setSource(String iText)
  {
    this.source = iText;
  }

  @Override
  public void setSourceName(String string)
  {
    this.sourceName = string;
  }

  @Override
  public void setStamp(Date iDate, String iText, boolean iFlag)
  {
    this.stamp = iDate;
    this.stampArg1 = iText;
    this.stampArg2 = iFlag;
  }

  @Override
  public void setStampSize(int iValue1, int iValue2)
  {
    // The stamp size also becomes the box size, and the corner stays.
    this.stampSize = new LongPoint(iValue1, iValue2);
    box().width = iValue1;
    box().height = iValue2;
  }

  @Override
  public void setState(int iState)
  {
    this.state = iState;
  }

  @Override
  public void setStrikethrough(boolean iFlag)
  {
    this.strikethrough = iFlag;
  }

  @Override
  public void setStrikethroughSet(boolean iFlag)
  {
    this.strikethroughSet = iFlag;
  }

  @Override
  public void setStyle(int iStyle)
  {
    this.style = iStyle;
  }

  @Override
  public void setSubject(String iText)
  {
    this.subject = iText;
  }

  @Override
  public void setSubtype(int iSubtype)
  {
    // For an arrow this is its head size; getBounds passes it to setTextLayout when it lays out a
    // text or stamp.
    this.subtype = iSubtype;
  }

  @Override
  public void setSummary(String iSummary)
  {
    this.summary = iSummary;
  }

  @Override
  public void setTaggedDate(Date iDate, String iText)
  {
    this.taggedDate = iDate;
    this.taggedDateArg1 = iText;
  }

  @Override
  public void setTemplate(boolean iFlag)
  {
    this.template = iFlag;
  }

  @Override
  public void setTextAlignment(int iValue)
  {
    // Same field as setAlignment.
    this.alignment = iValue;
  }

  @Override
  public void setTextBoxPainted(boolean iFlag)
  {
    this.textBoxPainted = iFlag;
  }

  @Override
  public void setTextChanged(boolean iFlag)
  {
    this.textChanged = iFlag;
  }

  @Override
  public void setTextLayout(String iText1, int iValue1, int iValue2, String iText2, int iValue3, int iValue4, boolean iFlag)
  {
    this.textLayout = iText1;
    this.textLayoutArg1 = iValue1;
    this.textLayoutArg2 = iValue2;
    this.textLayoutArg3 = iText2;
    this.textLayoutArg4 = iValue3;
    this.textLayoutArg5 = iValue4;
    this.textLayoutArg6 = iFlag;
    // the box of the text at (x, y): its widest line by its lines, in the annotation's font
    FontMetrics metrics = FontUtils.metricsOf(layoutFont());
    // Split on \n or \r\n with limit -1, so trailing empty lines count: "a\n" is two lines, and
    // null is one empty line.
    String[] lines = (iText2 == null ? "" : iText2).split("\r?\n", -1);
    int width = 0;
    for (String line : lines)
    {
      // The width is that of the widest line, in pixels of the metrics.
      width = Math.max(width, metrics.stringWidth(line));
    }
    // The height is the number of lines times the font's line height: 3 lines at a 15-pixel line
    // height give 45.
    this.textSize = new Dimension(width, lines.length * metrics.getHeight());
    // The box is replaced at the given corner with the measured size, whatever size it had before.
    this.bounds = new AwtRectangle(iValue3, iValue4, textSize.width, textSize.height);
  }

  /** The font the text is laid out in: its own, else its name and size (12 when none). */
  private Font layoutFont()
  {
    // An empty FontSpec from getFont has no AWT font, so it still takes the name-and-size path; a
    // missing name uses the logical SansSerif font.
    return font != null && font.font != null ? font.font
        : new Font(fontName != null ? fontName : Font.SANS_SERIF, Font.PLAIN, fontSize > 0 ? fontSize : 12);
  }

  @Override
  public void setTextRotation(int iValue)
  {
    this.textRotation_int = iValue;
  }

  @Override
  public void setTextScale(double iValue)
  {
    this.textScale = iValue;
  }

  @Override
  public void setTextSize(int iValue1, int iValue2)
  {
    // Stored apart from textSize, which holds the size the layout measured.
    this.textSize_LongPoint = new LongPoint(iValue1, iValue2);
  }

  @Override
  public void setTextValue(String iValue, boolean iFlag)
  {
    this.textValue = iValue;
    this.textValueArg1 = iFlag;
  }

  @Override
  public void setTimeRange(long iStart, long iEnd)
  {
    this.timeRange = new LongPoint(iStart, iEnd);
  }

  @Override
  public void setTitle(String iTitle)
  {
    this.title = iTitle;
  }

  @Override
  public void setToolTip(String iToolTip)
  {
    this.toolTip = iToolTip;
  }

  @Override
  public void setTooltipText(String iText)
  {
    // Same field as setToolTip.
    this.toolTip = iText;
  }

  @Override
  public void setTransient(boolean iFlag)
  {
    this.transientValue = iFlag;
  }

  @Override
  public void setTransparent(boolean iValue)
  {
    this.transparent = iValue;
  }

  @Override
  public void setTypeInfo(String iText)
  {
    this.typeInfo = iText;
  }

  @Override
  public void setUnderline(boolean iValue)
  {
    this.underline = iValue;
  }

  @Override
  public void setUserId(String iUserId)
  {
    // Set directly, so a later attach keeps this user.
    this.userId = iUserId;
  }

  @Override
  public void setValues(int iIndex, String[] iValues) throws Exception
  {
    this.values = iIndex;
    this.valuesArg1 = iValues;
  }

  @Override
  public void setVersion(String iVersion)
  {
    this.version = iVersion;
  }

  @Override
  public void setViewedDate(long iValue)
  {
    this.viewedDate = iValue;
  }

  @Override
  public void setViewMetrics(int iValue1, int iValue2, int iValue3)
  {
    this.viewMetrics = iValue1;
    this.viewMetricsArg1 = iValue2;
    this.viewMetricsArg2 = iValue3;
  }

  @Override
  public void setViewState(boolean iFlag1, String iText, boolean iFlag2)
  {
    this.viewState = iFlag1;
    this.viewStateArg1 = iText;
    this.viewStateArg2 = iFlag2;
  }

  @Override
  public void setVisible(boolean iValue)
  {
    // Read by every visibility check through isVisibleFor.
    this.visible = iValue;
  }

  @Override
  public void setWidthToken(String iText)
  {
    this.widthToken = iText;
  }

  @Override
  public void setWordWrap(boolean iWordWrap)
  {
    this.wordWrap = iWordWrap;
  }

  @Override
  public void setX(int iValue)
  {
    // Stores only the x field; the box moves through setLocation, setOrigin or moveBy.
    this.x = iValue;
  }

  @Override
  public void setY(int iValue)
  {
    this.y = iValue;
  }

  @Override
  public void setZoom(double iValue)
  {
    this.zoom = iValue;
  }

}
