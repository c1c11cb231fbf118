/*
 * Declares the contract an annotation object must meet: its identity, text and font, colours,
 * geometry in several int and long forms, page placement, edit and view permissions, and many
 * state flags set during editing, parsing and rendering. Almost every member is abstract, so
 * behaviour lives in the implementing classes; the interface itself adds two colour constants and
 * three static helpers that format ANNOTINFO lines and look type names up through
 * AnnotationDataParser. The filter classes read an annotation only through getType, getCategory,
 * isBurned, isBurnable, isExcluded, isIncluded, getHiddenState, isMarked, hasFlag and canEdit, so
 * those methods decide which annotations a filter keeps.
 */
package ji.annotate.api;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Date;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationDataParser;
import app.annotate.AnnotationProperties;
import app.document.Document2;
import app.image.ImageResult;
import ui.awt.AnnotationGroup;
import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import font.FontSpec;
import app.image.ImageHeader;
import ji.secure.SecureSettings;
import ji.v1event.StatusListener2;

/**
 * Annotation - Interface to an annotation object.
 */
public interface Annotation {

	/**
	 * Alias of java.awt.Color.black; interface fields are implicitly public, static and final, so
	 * implementations and callers can write Annotation.BLACK, and BLACK == Color.black holds
	 * because the same instance is referenced.
	 */
	public static final Color BLACK=Color.black;
	/**
	 * White counterpart of BLACK, referencing the same instance as java.awt.Color.white.
	 */
	public static final Color WHITE=Color.white;

	/**
	 * String identifier paired with setId; the interface also declares getAnnotationId returning a
	 * long and getUniqueId returning a String, and nothing here ties the three together, so a
	 * change to one must be checked against how implementations produce the others.
	 */
	public String getId();

	/**
	 * Context-taking form; a no-argument getDescription is declared as well, so every
	 * implementation supplies both and callers choose by passing a context or not.
	 */
	public String getDescription(AnnotationContext iAnnotationContext);

	/**
	 * Same (Date, String, boolean) parameter list as stampDate and the three-argument setCreated;
	 * the interface does not make any of them delegate to another.
	 */
	public void setStamp(Date iDate, String iText, boolean iFlag);

	public void setText(String iText);

	public void setTextValue(String iValue, boolean iFlag);

	public SecureSettings getAttributes();

	public Date getDate();

	public String getHeader();

	public boolean isEnabled();

	public String getLabel();

	public void setLabel(String iLabel);

	public String getTitle();

	public Date getModifiedDate();

	public void setTitle(String iTitle);

	public void setGroup(AnnotationGroup iGroup);

	public void setUserId(String iUserId);

	public void reset();

	public int getRotation();

	public void setSelected(boolean iValue);

	public void setColor(Color iColor);

	public void setVisible(boolean iValue);

	public void setLocked(boolean iValue);

	public void setBurned(boolean iValue);

	public void setWidth(int iWidth);

	public void setHeight(int iHeight);

	public void setFillColor(Color iColor);

	public void setTransparent(boolean iValue);

	public void setEditable(boolean iValue);

	/**
	 * One of several scaling entry points beside setScale(double), setScaleX, setScaleY and
	 * setScaledSize, and setResolution has the same (double, double, int) shape, so calling one
	 * name where the other was meant still compiles.
	 */
	public void setScale(double iX, double iY, int iMode);

	public void setPageNumber(int iPageNumber);

	public void setLineWidth(int iWidth);

	public void setFooter(String iFooter);

	public void setAttributes(SecureSettings iAttributes);

	/**
	 * Type code read by the filters: BurnFilter and BurnableFilter reject type 8,
	 * RedactTypesFilter accepts only 11 and 12, and AnnotationFilterImpl checks the code against
	 * its type lists; defaultNameFor maps the same code to a name, so a changed code affects both
	 * filtering and naming.
	 */
	public int getType();

	public String getFontName();

	public void setFontSize(int iSize);

	/**
	 * Looks up one named attribute as a String, alongside hasAttribute and getAttributeNames; the
	 * whole set travels as a SecureSettings object through getAttributes and setAttributes, so
	 * implementations must keep the per-name view and the whole-set view in step.
	 */
	public String getAttribute(String iName);

	public int getFontSize();

	public double getOpacity();

	public void setBold(boolean iValue);

	public int getLineWidth();

	public void setItalic(boolean iValue);

	public void setFont(FontSpec iFontSpec);

	public void setFontName(String iName);

	public void setGroupId(String iGroupId);

	public void setNoteText(String iText);

	public void setUnderline(boolean iValue);

	public void setOpacity(double iValue);

	public void setWordWrap(boolean iWordWrap);

	public void setOnTop(boolean iValue);

	/**
	 * Source and target are each given as a String, a page number and an index, followed by a
	 * flag; it is one of the few setters declared to throw Exception, so every caller must catch
	 * or propagate a checked failure.
	 */
	public void setLinkTarget(String iSource, int iSourcePage, int iSourceIndex, String iTarget, int iTargetPage, int iTargetIndex, boolean iFlag) throws Exception;

	public void setShowIcon(boolean iValue);

	public void setBorderColor(Color iColor);

	public void setHeader(String iHeader);

	public void setPrintable(boolean iValue);

	public void setSummary(String iSummary);

	/**
	 * Takes an index and a String array and declares throws Exception, as setAttachments does; the
	 * interface leaves the array length and null handling to implementations.
	 */
	public void setValues(int iIndex, String[] iValues) throws Exception;

	public void setMasterId(String iMasterId);

	public void setAlignment(int iAlign);

	public void setTaggedDate(Date iDate, String iText);

	public void setLayerName(String iLayerName);

	public void setHidden(boolean iValue);

	public void setLocation(int iX, int iY);

	public void setMargin(int iMargin);

	public void setLevel(int iValue);

	public void setSubtype(int iSubtype);

	public void setAngle(double iDegrees);

	public FontSpec getFont();

	public void setDescription(String iDescription);

	public void setFillStyle(int iStyle);

	public void setPriority(int iPriority);

	public void setFileName(String iFileName);

	/**
	 * Takes the text first and the context second, while applyContents takes them in the opposite
	 * order; since String and AnnotationContext are unrelated types, swapping the arguments of
	 * either call fails to compile rather than passing wrong data.
	 */
	public void applyText(String iText, AnnotationContext iAnnotationContext);

	public void setMovable(boolean iValue);

	public void setSize(int iWidth, int iHeight);

	public void setOffset(int iX, int iY);

	public void setResizable(boolean iValue);

	public void setConfidential(boolean iValue);

	public void moveBy(int iDx, int iDy);

	public void setToolTip(String iToolTip);

	public void setStyle(int iStyle);

	public void setMaxSize(Dimension iSize);

	public void setScaledSize(Dimension iSize, int iMode);

	public boolean isSelected();

	public void setModified(boolean iValue);

	public int getHeight();

	public boolean isResizable();

	public void setState(int iState);

	public void setOrdinal(int iPageNumber);

	/**
	 * BurnableFilter keeps an annotation only when this is true, in the same place BurnFilter asks
	 * isBurned.
	 */
	public boolean isBurnable();

	public boolean hasAttribute(String iName);

	public boolean matchesText(String iText);

	/**
	 * BurnFilter keeps only annotations for which this is true; AnnotationFilterImpl passes it to
	 * matchesType, where true lets the type-list check run even when the ROP-only option is off
	 * and the viewer is not in server mode.
	 */
	public boolean isBurned();

	public void setId(String iId);

	public void setAck(boolean iValue);

	public void setViewedDate(long iValue);

	public void setFlowText(boolean iValue);

	public boolean isModified();

	public void setHasMotd(boolean iValue);

	/**
	 * UserFilter rejects an annotation as soon as this returns true, before canEdit is consulted,
	 * so the subclass filters inherit the same early rejection.
	 */
	public boolean isExcluded();

	public void setVersion(String iVersion);

	public void setReviewType(String iReviewType);

	public int getAlignment();

	/**
	 * Takes a mask and returns an int, and ExtendedAnnotation redeclares it unchanged; hasFlag is
	 * documented as taking a flag position instead, so the same number means different things to
	 * the two methods.
	 */
	public int getFlags(int iMask);

	public String getNoteText();

	public boolean isNew();

	public void setCategory(int iCategory);

	/**
	 * AnnotationFilterImpl never keeps category 3 and gives it jump index 0 (1 for every other
	 * category), while UserFilter returns the category itself as the jump index.
	 */
	public int getCategory();

	public boolean isMovable();

	/**
	 * NoOpFilter keeps an annotation exactly when this is true, and EditableFilter also requires
	 * getHiddenState to be 0.
	 */
	public boolean isIncluded();

	/**
	 * UserFilter keeps a non-excluded annotation exactly when this returns true for the context's
	 * user id and admin flag, and BurnFilter, BurnableFilter and RedactTypesFilter start from that
	 * result; AnnotationFilterImpl also calls it with its stored user when restricted to one user,
	 * where a false answer on an unburned annotation yields -1, or 0 if hasFlag(1) or hasFlag(2)
	 * is set.
	 */
	public boolean canEdit(String iUserId, boolean iIsAdmin);

	/**
	 * Same (user id, admin flag) parameters as canEdit; the filter classes consult canEdit, not
	 * this.
	 */
	public boolean canDelete(String iUserId, boolean iIsAdmin);

	public boolean hasViewPermission(boolean iIsConfidentialSecurity,
			boolean iIsPrintable, AnnotationContext iAnnotationContext);

	/**
	 * AnnotationFilterImpl.keepAnnotation drops a marked annotation unless hideOwn is set.
	 */
	public boolean isMarked();

	public long getCreationTime();

	public long getUpdateTime();

	public void refresh();

	public boolean isLocked();

	public boolean isHidden();

	public boolean isPrintable();

	public LongPoint getLocation();

	public PolygonShape getPolyShape();

	public long getTimeToLive();

	public AwtRectangle getBounds();

	public AwtRectangle getTextBounds();

	public long getPriority();

	public int getMargin();

	public int getLevel();

	public LongPoint getTextLocation();

	/**
	 * Declared beside getSubType, which differs only in the case of one letter; the interface does
	 * not tie them together, so each implementation supplies both.
	 */
	public int getSubtype();

	public int getSubType();

	public boolean isOnTop();

	public String getUserId();

	public String getUserName();

	public String getGroupId();

	public boolean isBold();

	public String[] getAttributeNames();

	public Dimension getMaxSize();

	public boolean isItalic();

	public boolean isUnderline();

	public int getFillStyle();

	public boolean isTransparent();

	public String getFooter();

	public boolean isEditable();

	public String getSummary();

	public String getMasterId();

	public PolygonShape getShape();

	public String getToolTip();

	public boolean isConfidential();

	public boolean isAck();

	public boolean canPrint(AnnotationContext iAnnotationContext);

	public String getFileName();

	public boolean isWordWrap();

	public boolean isShowIcon();

	public boolean isFlowText();

	public boolean hasMotd();

	public String getVersion();

	public String getAuditText(AnnotationContext iAnnotationContext);

	public String getReviewType();

	public int getState();

	public int getPageNumber();

	public boolean isLayerLocked();

	public boolean isRopedOff();

	public int getStyle();

	public boolean isNote();

	public boolean hasAttachments();

	public String[] getAttachments();

	public String[] getAvailableFormats();

	public double getAngle();

	public int getWidth();

	public Color getColor();

	public Dimension getTextSize();

	public boolean isMerged();

	/**
	 * The viewed time travels as a long in both directions through setViewedDate, unlike getDate
	 * and getModifiedDate, which return Date objects.
	 */
	public long getViewedDate();

	public long getWeight();

	public boolean isRelativeSize();

	public boolean hasHandles();

	public Color getBorderColor();

	public int getOrdinal();

	public int getOffsetLeft();

	public int getOffsetRight();

	public String getLayerName();

	public boolean isHotSpot();

	public String getLinkUrl();

	public boolean isLocal();

	public boolean isBreachedLock();

	public Color getFillColor();

	public boolean isStretchClip();

	public boolean getLayerId();

	public boolean isNoThumbnail();

	public double getCrop();

	public AwtRectangle getResizeRect(boolean iAsSelected);

	/**
	 * Returns a count and takes a StatusListener2, the same listener type that refresh,
	 * applyFilter and processImage receive.
	 */
	public int countMatches(AnnotationContext iAnnotationContext, StatusListener2 iListener);

	public void setLocal(boolean iValue);

	public long getStartTime();

	public long getEndTime();

	public void setTimeRange(long iStart, long iEnd);

	public void setDateStamp(long iFirst, long iSecond);

	public void setExtent(long iX, long iY, long iWidth, long iHeight);

	public void setPolyShape(PolygonShape iPolyShape);

	public void setInTransaction(boolean iValue);

	public void setAttachmentFileName(String iFile);

	public String getAttachmentPath();

	public int getVisibleCount();

	/**
	 * Takes two AnnotationContext arguments around a listener, an ImageHeader and a name, so
	 * callers can pass different source and target contexts; refresh has the identical parameter
	 * list.
	 */
	public void processImage(AnnotationContext iAnnotationContext, StatusListener2 iListener,
			ImageHeader iImageHeader, String iName, AnnotationContext iTargetContext);

	/**
	 * EditableFilter keeps only state 0, and AnnotationFilterImpl.matchAnnotation returns 0 for
	 * state 2 when restricted to one user, before edit rights are checked.
	 */
	public int getHiddenState();

	public boolean isInsertedSeal();

	/**
	 * Produces an Annotation for the given context, so the result can belong to a different
	 * context than this one; whether it is a new object is left to implementations.
	 */
	public Annotation copyFor(AnnotationContext iAnnotationContext);

	public boolean isGreyed();

	public boolean isMapped();

	public boolean isMotdTag();

	public String getFieldValue(String iName);

	public void setAttachments(String[] iAttachments) throws Exception;

	/**
	 * @param iPos  - int - the flag position to test.
	 *
	 * @return  boolean  - true if the flag is set.
	 */
	public boolean hasFlag(int iPos);


	/**
	 * The ANNOTINFO section lines (KEY = VALUE) for a page (-1 for the whole document) and the
	 * filter that wrote it.
	 */
	public static String[] buildAnnotInfoData(int iPage, String iFilterId, String iFilterVersion) {
		// Always three lines in the order PAGE, FILTERID, FILTERVERSION, each as KEY = VALUE with
		// one space either side of the equals sign; for example page -1, id A and version B give
		// "PAGE = -1", "FILTERID = A" and "FILTERVERSION = B". String concatenation writes a null
		// id or version as the text null rather than failing.
		return new String[] {"PAGE = " + iPage, "FILTERID = " + iFilterId, "FILTERVERSION = " + iFilterVersion};
	}

	/**
	 * The type name under which annotationDefaults lists a type code, e.g. 1 gives "RECTANGLE".
	 */
	public static String defaultNameFor(int iType, AnnotationProperties iProperties) {
		// The properties argument is never read, so the name depends only on the type code and on
		// AnnotationDataParser.typeName; callers passing different properties get the same result.
		return AnnotationDataParser.typeName(iType);
	}

	/**
	 * Whether a type name (as passed to startAnnotation) names an annotation type, in any case.
	 */
	public static boolean isValidType(String iType) {
		// A null type is rejected up front, before the name list is walked.
		if (iType == null) {
			return false;
		}
		// Linear scan of the parser's type names; the first name equal ignoring case ends the
		// search, so a name that differs from a list entry only in letter case is accepted.
		for (String name : AnnotationDataParser.ANNOTATION_TYPE_NAMES) {
			if (name.equalsIgnoreCase(iType)) {
				return true;
			}
		}
		// Reached when no entry matches, including when the name list is empty.
		return false;
	}

	/**
	 * The bounds including everything drawn outside the annotation itself (labels, arrow heads).
	 */
	public AwtRectangle getOuterBounds();

	/*
	 * Members called by the editor, the parser, the filters and the renderers.
	 */

	public void addCustomProperty(String iText);

	public void addRelativeValue(String iText);

	public void adjustForSize(Dimension iSize, int iValue);

	public void applyContents(AnnotationContext iContext, String iText);

	/**
	 * Takes an ImageResult where refresh and processImage take an ImageHeader, though all three
	 * place two contexts around a listener and a string.
	 */
	public void applyFilter(AnnotationContext iContext1, StatusListener2 iListener, ImageResult iImage, String iText, AnnotationContext iContext2);

	public void applyPendingText(Document2 iDocument, String iText);

	public void applyProperties(String iText);

	public void beginEdit();

	public void beginUpdate(int iValue);

	public PolygonShape buildRectangle(int iValue1, int iValue2, double iValue3, double iValue4);

	public boolean canModify(String iText, boolean iFlag);

	public void clearLabel();

	public void clearOldBounds();

	public void clearPending();

	public void clearSelection();

	public void clearSelectionBounds();

	public void commit();

	public double computeAngle();

	public double computeLength();

	/**
	 * Converts an AwtRectangle into a java.awt.Rectangle, whose fields are int, so callers get int
	 * coordinates even though many bounds setters here accept long values.
	 */
	public Rectangle computeRect(AwtRectangle iBounds);

	public boolean coversPage(int iValue);

	public void endUpdate(int iValue);

	public void extendLeft(boolean iFlag);

	public void extendRight(boolean iFlag);

	public void extendToLineEnd(boolean iFlag);

	public void extendToLineStart(boolean iFlag);

	public void finishParse();

	public AwtRectangle getAltRectangle();

	public LongPoint getAnchor();

	public int getAnchorX();

	public int getAnchorY();

	public String getAnnotationData();

	public long getAnnotationId();

	public int getAnnotationRotation();

	public int getAnnotationType();

	public int getAnnotRotation();

	public AwtRectangle getArrowBounds();

	public String getAspectValue();

	public String getAuthor();

	public AwtRectangle getBaseBounds();

	public Dimension getBaseSize();

	public int getBaseWidth();

	public int getBorderWidth();

	public PolygonShape getBoundsAt(long iValue1, long iValue2, int iValue3, int iValue4);

	public AwtRectangle getBoundsOverride();

	public AwtRectangle getBoundsRect();

	public Dimension getCanvasSize();

	public int getCaretIndex();

	public LongPoint getCenter();

	public int getChangeState();

	public long getChangeTime();

	public String getContents();

	public Date getCreatedDate();

	public String getCreator();

	public AwtRectangle getCurrentBounds();

	public String getCustomProperty(String iText);

	public String[] getData();

	public Color getDefaultColor();

	public String getDefaults();

	public String getDefaultText();

	public int getDepthValue();

	public String getDescription();

	public Dimension getDimension();

	public AwtRectangle getDisplayBounds();

	public String getDocId();

	public String getDocumentId();

	public int getDrawKind();

	public AwtRectangle getDrawnBounds();

	public LongPoint getEnd();

	public LongPoint getEndPoint();

	public String getEventData(Document2 iDocument);

	public long getExtent();

	public long getExtentOffset();

	public int getExtraHeight();

	public int getExtraWidth();

	public int getFontHeight();

	public String getFontSource();

	public long getHalfHeight();

	public long getHalfWidth();

	/**
	 * Indexed together with getHandleCount and getHandleType and returned as a java.awt.Rectangle;
	 * the interface does not state what happens for an index outside zero to count minus one.
	 */
	public Rectangle getHandle(int iValue);

	public Color getHandleColor();

	public int getHandleCount();

	public long getHandleId();

	public int getHandleStyle();

	public int getHandleType(int iValue);

	public int[] getHeights();

	public long getHeightSource();

	public int getHoverIndex();

	public int getImageFontSize(Document2 iDocument, String iText);

	public double getImageScale();

	public Dimension getImageSize();

	public int getIndexOf(int iValue);

	public int getInFontSize();

	public int getItemCount();

	public int getKind();

	public Rectangle getLayout();

	public long getLimitHeight();

	public long getLimitWidth();

	public Color getLineColor();

	public int getLineStyle();

	public AwtRectangle getLinkBounds();

	public int getMode();

	public String getName();

	public String[] getNames();

	public int getNumber();

	public int getOffsetValue();

	public AwtRectangle getOldBounds();

	public int getOptions();

	public int getOrder();

	/** Moves the annotation in the z-order (getOrder): a lower order is drawn first and picked last. */
	public void setOrder(int iOrder);

	public int getOrientation();

	public LongPoint getOrigin();

	public PolygonShape getOriginalOutline();

	public PolygonShape getOriginalShape();

	public int getOriginX();

	public int getOriginY();

	public PolygonShape getOutline();

	public Color getOverlayColor();

	public int getPage(int iValue);

	public int getPageIndex(int iValue);

	public String getPageLabel(int iValue);

	public int getPageRotation();

	public Dimension getPageSize();

	public int getPaintDelay();

	public AwtRectangle getPaintedArea();

	public PolygonShape getPendingPoints();

	public int getPendingSize();

	public int getPermissionLevel();

	public LongPoint getPoint();

	public LongPoint getPointA();

	public LongPoint getPointB();

	public PolygonShape getPoints();

	public PolygonShape getPolygon();

	public LongPoint getPosition();

	public int getQuadrant();

	public long getRadiusX();

	public long getRadiusY();

	public Color getRawValues();

	public AwtRectangle getRect();

	public AwtRectangle getRectangle();

	public boolean getRedactionSource();

	public PolygonShape getRotatedOutline();

	public int getRotatedPaintDelay();

	public int getRotationOffset();

	public int getRotationValue();

	public double getScale();

	public double getScaleValue();

	public LongPoint getSecondPosition();

	public int getSecurityModel();

	public int getSelectionEnd();

	public PolygonShape getSelectionOutline();

	public int getSelectionStart();

	public int getSequence(int iValue);

	public AwtRectangle getShapeBounds();

	public PolygonShape getShapeSource();

	public Dimension getSize();

	public String getSource(Document2 iDocument);

	public LongPoint getStartPoint();

	public long getStartX();

	public long getStartY();

	public int getStrokeCount();

	public String getStyleKey(int iValue, boolean iFlag);

	public String getSubject();

	public String getText();

	public int getTextBoxBottom();

	public Color getTextBoxColor();

	public int getTextBoxLeft();

	public int getTextBoxRight();

	public int getTextBoxTop();

	public String getTextData();

	public double getTextScale();

	public int getThicknessFactor();

	public long getTimeStamp();

	public String getTipText();

	public String getTypeInfo();

	public String getTypeName();

	public String getUniqueId();

	public int getUnits();

	public String getValue();

	public String getValue(String iText);

	public LongPoint getViewEndPoint();

	public LongPoint getViewStartPoint();

	public int getVisibility();

	public int[] getWidths();

	public int getWidthScale();

	public long getWidthSource();

	public int getWidthValue();

	public int[] getXPositions();

	public int[] getYPositions();

	public double getZoom();

	public int getZOrder();

	public boolean hasBounds();

	public boolean hasCreator();

	public boolean hasCustomFont();

	public boolean hasEditPermission(String iText, boolean iFlag);

	public boolean hasExtent();

	public boolean hasExtra();

	public boolean hasFocusRing();

	public boolean hasIcon();

	public boolean hasLabel();

	public boolean hasOrdinal();

	public boolean hasPermissions();

	public boolean hasPopup();

	public boolean hasRoundedTextBox();

	public boolean hasScale();

	public boolean hasShadow();

	public boolean hasTextBox();

	public boolean hasTextRotation();

	public boolean hasToggle();

	public void initContent(String iText1, int iValue1, int iValue2, String iText2, int iValue3, int iValue4, boolean iFlag);

	public void initializeSize();

	public boolean isAccessible(String iText, boolean iFlag);

	public boolean isActionAllowed();

	public boolean isActive();

	public boolean isAlwaysVisible();

	public boolean isAngle();

	public boolean isAngleMeasure();

	public boolean isApproved();

	public boolean isArrow();

	public boolean isArrowEnabled();

	public boolean isBlocked();

	public boolean isBurnableSet();

	public boolean isBurnAnnotation();

	public boolean isBurnedOnServer();

	public boolean isBurnOnly();

	public boolean isBurnSet();

	public boolean isCollapsed();

	public boolean isCornerMode();

	public boolean isDisplayed();

	public boolean isDrawable();

	public boolean isEditableFlag();

	public boolean isEditableIn(Document2 iDocument);

	public boolean isEditingPoints();

	public boolean isFinalized();

	public boolean isFixed();

	public boolean isFixedAngle();

	public boolean isFixedHeight();

	public boolean isFixedRatio();

	public boolean isFixedWidth();

	public boolean isFlagged();

	public boolean isFlipEnabled();

	public boolean isFullLength();

	public boolean isGroupHead();

	public boolean isHiddenFromUser();

	public boolean isHighlighted();

	public boolean isHollow();

	public int isHorizontal();

	public boolean isInactive();

	public boolean isInteractive();

	public boolean isKeepAspect();

	public boolean isKeepAspectRatio();

	public boolean isLengthMeasure();

	public boolean isLimitEnabled();

	public boolean isLinked();

	public boolean isLoaded();

	public boolean isLockedFor(Document2 iDocument);

	public boolean isMultiLine();

	public boolean isNewFont();

	public boolean isNewInMode(int iValue);

	public boolean isOpen();

	public boolean isOpenPath();

	public boolean isOrdered();

	public boolean isOutlined();

	public boolean isOutlineEnabled();

	public boolean isOverwrite();

	public boolean isPaintable();

	public boolean isPaintSuppressed();

	public boolean isPending();

	public boolean isPositioned();

	public boolean isPrimary();

	public boolean isPrimaryToggleOn();

	public boolean isProtected();

	public boolean isReadOnly();

	public boolean isRenderedOnServer();

	public boolean isReversed();

	public boolean isReverseRedaction();

	public boolean isRotatable();

	public boolean isRotated(int iValue);

	public boolean isRotatedAt(int iValue);

	public boolean isRotateEnabled();

	public boolean isRounded();

	public boolean isScaledToImage();

	public boolean isSearchable();

	public boolean isSecondaryToggleOn();

	public boolean isSecurityChanged();

	public boolean isSelectable();

	public boolean isShapeToggleOn();

	public boolean isSilent();

	public boolean isSizeInitialized();

	public boolean isSquareMode();

	public boolean isStrikethroughSet();

	public boolean isStrikethrough();

	public boolean isSuppressed();

	/** Whether the annotation came from an annotation template (or has TEMPLATE = 1): shown, not saved. */
	public boolean isTemplate();

	public boolean isTextHidden();

	public boolean isTextRotatable();

	public boolean isTextTool();

	public boolean isTranslucent();

	public boolean isTwoPointMode();

	/**
	 * isValidType checks a name statically against the parser's list, ignoring case, while isType
	 * and isTypeStrict ask an instance and leave the matching rule to implementations.
	 */
	public boolean isType(String iText);

	public boolean isTypeStrict(String iText);

	public boolean isValid();

	public int isVertical();

	public boolean isViewable(boolean iFlag1, String iText, boolean iFlag2);

	public boolean isVisible();

	public boolean isVisibleFor(String iText, boolean iFlag);

	public boolean isVisibleTo(String iText, boolean iFlag);

	public boolean isWidthLocked(AnnotationContext iContext);

	public long lastEditTime();

	public long lastMoveTime();

	public int layerFlags(int iValue);

	public int maskType(int iValue);

	public boolean matchesKey(String iText, boolean iFlag);

	public boolean matchesRotation(int iValue);

	public boolean matchesSelectedText(String iText, boolean iFlag);

	public boolean matchesText(String iText, boolean iFlag);

	public void moveDown(boolean iFlag);

	public void moveLeft(boolean iFlag);

	public void moveRight(boolean iFlag);

	public void moveToLineEnd(boolean iFlag);

	public void moveToLineStart(boolean iFlag);

	public void moveUp(boolean iFlag);

	public boolean needsRepaint();

	public boolean needsRescale();

	public void paste(Document2 iDocument);

	public void prepareForEdit(boolean iFlag1, String iText, boolean iFlag2);

	/**
	 * Shares its name with the no-argument refresh but not its signature, so implementations
	 * supply both; this form has the same parameter list as processImage.
	 */
	public void refresh(AnnotationContext iContext1, StatusListener2 iListener, ImageHeader iHeader, String iText, AnnotationContext iContext2);

	public void refreshFontMetrics();

	public void renderOnto(Document2 iDocument, ImageResult iImage);

	public boolean requiresUpdate();

	public void rescale(Dimension iSize, int iValue1, int iValue2);

	public void resetAppearance();

	public void resetHitArea();

	public void resetPaintState();

	public void resetPoints();

	public void resetState();

	public void restorePoints(PolygonShape iShape);

	public void restoreSource(String iText);

	public void restoreText(String iText, Document2 iDocument);

	public void setAction(int iValue, String iText);

	public void setActive(boolean iFlag);

	public void setActiveHandle(int iValue);

	public void setAllowRender(boolean iFlag);

	public void setAnchorX(int iValue);

	public void setAnchorY(int iValue);

	public void setArrowBounds(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setAspect(String iText);

	public void setAspectRatio(String iText);

	public void setAttachId(String iText);

	public void setAuthor(String iText, boolean iFlag);

	public void setAutoSize(boolean iFlag);

	public void setAutoWrap(boolean iFlag);

	public void setBaseSize(Dimension iSize, int iValue1, int iValue2, int iValue3);

	public void setBlankOutImage(boolean iFlag);

	public void setBorder(boolean iFlag);

	public void setBorderWidth(int iValue);

	public void setBoundingBox(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setBounds(AwtRectangle iBounds);

	public void setBounds(Dimension iSize, int iValue);

	/**
	 * Four setBounds overloads differ by parameter types: setBounds(1, 2, 3, 4) with int literals
	 * binds to this int version, while any long argument, as in setBounds(1L, 2, 3, 4), forces the
	 * long version, because Java picks the most specific applicable overload at compile time.
	 */
	public void setBounds(int iValue1, int iValue2, int iValue3, int iValue4);

	public void setBounds(long iValue1, long iValue2, long iValue3, long iValue4);

	/**
	 * Because it has its own name, setBounds calls never resolve to it, even with two int and two
	 * long arguments: setBounds(1, 2, 3L, 4L) binds to the all-long overload.
	 */
	public void setBoundsLong(int iValue1, int iValue2, long iValue3, long iValue4);

	public void setBoundsRect(AwtRectangle iBounds);

	public void setBurn(boolean iFlag);

	public void setBurnable(boolean iFlag);

	/**
	 * The boxed Boolean parameter, unlike the primitive flags of setBurn and setBurnable, also
	 * admits null, so a caller can pass a third value beside true and false.
	 */
	public void setBurnState(Boolean iValue);

	public void setBusyFlag(boolean iFlag);

	/**
	 * Typed Object, like setExtra and setOverlay, so the compiler checks nothing about what is
	 * passed.
	 */
	public void setCache(Object iValue);

	public void setCanvasSize(Dimension iSize);

	public void setCaretIndex(int iValue);

	public void setChanged(boolean iFlag);

	public void setChangeState(int iValue);

	public void setClipShape(PolygonShape iShape);

	public void setClosed(boolean iFlag);

	public void setContent(String iText, Document2 iDocument);

	public void setContext(AnnotationContext iContext, String iText, StatusListener2 iListener, Object iValue);

	public void setCopiedText(String iText);

	public void setCreated(Date iDate, String iText);

	public void setCreated(Date iDate, String iText, boolean iFlag);

	public void setCreateDateString(String iText);

	public void setCreating(boolean iFlag);

	public void setCreator(String iText, boolean iFlag);

	public void setCutout(boolean iFlag);

	public void setDashed(boolean iFlag);

	public void setData(String[] iLines);

	public void setDateText(String iText);

	public void setDirty(boolean iFlag);

	public void setDisplayBounds(AwtRectangle iBounds);

	public void setDisplayBounds(Dimension iSize, double iValue);

	public void setDocumentId(String iText);

	public void setDragConfirmed(boolean iFlag);

	public void setDragging(boolean iFlag);

	public void setDrawn(boolean iFlag);

	public void setEditMode(int iValue);

	public void setEndPoint(long iValue1, long iValue2);

	public void setExtent(int iValue1, int iValue2);

	public void setExtra(Object iValue);

	public void setExtraBounds(AwtRectangle iBounds);

	public void setFilled(boolean iFlag);

	public void setFillVisible(boolean iFlag);

	public void setFirstPoint(int iValue1, int iValue2);

	public void setFixed(boolean iFlag);

	public void setFlag(int iValue);

	public void setFlagged(boolean iFlag);

	/**
	 * setFlags(int) and setFlags(boolean, int) differ only by the leading boolean, setFlag(int) is
	 * a third entry point, and hasFlag and getFlags read flag state back.
	 */
	public void setFlags(boolean iFlag, int iValue);

	public void setFlags(int iValue);

	public void setFlip(int iValue);

	public void setFlipped(boolean iFlag);

	public void setFlipState(boolean iFlag);

	public void setFnAnnotatedId(String iText);

	public void setFnId(String iText);

	public void setFnStamp(boolean iFlag);

	public void setFontHeight(int iValue);

	public void setFontScale(double iValue);

	/**
	 * Two-int form beside setFontSize(int); a single argument always binds to the one-int form.
	 */
	public void setFontSize(int iValue1, int iValue2);

	public void setFontSource(String iText);

	public void setFontSpec(String iText);

	public void setHandleRect(long iValue1, long iValue2, int iValue3, int iValue4);

	public void setHash(long iValue);

	public void setHeadCoversLine(boolean iFlag);

	public void setHeadOnly(boolean iFlag);

	public void setHeightToken(String iText);

	public void setHeightValue(long iValue);

	public void setHighlighted(boolean iFlag);

	public void setHyperlink(String iText);

	public void setHyperlinkSettings(String iText, AnnotationContext iContext);

	public void setImageInfo(int iValue1, int iValue2, int iValue3);

	public void setImported(boolean iFlag);

	public void setInitialized(boolean iFlag);

	public void setInProgress(boolean iFlag);

	public void setInteractive(boolean iFlag);

	public void setInvert(boolean iFlag);

	public void setInView(boolean iFlag);

	public void setKeepAspect(boolean iFlag);

	public void setKind(int iValue);

	public void setLabelArea(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setLabelBounds(AwtRectangle iBounds);

	public void setLastPoint(int iValue1, int iValue2);

	public void setLastTime(long iValue);

	public void setLength(double iValue);

	public void setLine(int iValue1, int iValue2, int iValue3, int iValue4);

	public void setLineColor(Color iColor);

	public void setLines(int iValue, String[] iLines);

	public void setLoaded(boolean iFlag);

	public void setLockedMode(boolean iFlag);

	public void setMeasuredAngle(double iValue);

	public void setMeasuredLength(double iValue);

	/**
	 * A boolean argument binds to setModified(boolean), while a Date with text binds here;
	 * setModifiedInfo takes the same (Date, String) pair under another name.
	 */
	public void setModified(Date iDate, String iText);

	public void setModifiedDateString(String iText);

	public void setModifiedInfo(Date iDate, String iText);

	public void setMoved(boolean iFlag);

	public void setName(String iText);

	public void setNeedsRedraw(boolean iFlag);

	public void setNeedsRepaint(boolean iFlag);

	public void setNew(boolean iFlag);

	public void setNoteId(String iText);

	public void setNumber(int iValue);

	/**
	 * setOffset(1, 2) binds to setOffset(int, int); reaching this form needs a long argument, such
	 * as setOffset(1L, 2).
	 */
	public void setOffset(long iValue1, long iValue2);

	public void setOpaque(boolean iFlag);

	public void setOptions(int iValue, String[] iLines);

	public void setOrigin(long iValue1, long iValue2);

	public void setOriginalLineWidth(int iValue);

	public void setOriginalPageSize(Dimension iSize);

	public void setOriginalShape(PolygonShape iShape);

	public void setOriginalTextSize(int iValue1, int iValue2);

	public void setOutline(double iValue);

	public void setOutlineShown(boolean iFlag);

	public void setOverlay(Object iValue);

	public void setPage(int iValue);

	/**
	 * Matches setPageDimensions except that the last parameter is a double rather than an int, so
	 * a double literal in that position compiles only against this method.
	 */
	public void setPageBounds(Dimension iSize, int iValue1, int iValue2, double iValue3);

	public void setPageDimensions(Dimension iSize, int iValue1, int iValue2, int iValue3);

	public void setPageIndex(int iValue);

	public void setPageRange(String iText);

	public void setPageRotation(boolean iFlag);

	public void setPageSize(Dimension iSize, int iValue);

	public void setPaintBounds(AwtRectangle iBounds);

	public void setPaintBounds(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setPainted(boolean iFlag);

	public void setPaintedArea(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setPaintedBounds(AwtRectangle iBounds);

	public void setPaintFlag(boolean iFlag);

	public void setPending(boolean iFlag);

	public void setPoint(int iValue1, int iValue2);

	public void setPointA(LongPoint iPoint);

	public void setPointAt(int iValue1, int iValue2);

	public void setPointB(LongPoint iPoint);

	public void setPointIndex(int iValue1, int iValue2);

	public void setPoints(PolygonShape iShape);

	/**
	 * Takes a java.awt.Polygon plus an int, while the one-argument setPolygon takes a
	 * PolygonShape, so callers holding either shape type have a matching overload.
	 */
	public void setPolygon(int iValue, Polygon iPolygon);

	public void setPolygon(PolygonShape iShape);

	/**
	 * With two int arguments, setPosition(1, 2) binds to this (int, long) form rather than (long,
	 * long), because widening int to long makes it the more specific applicable overload; a long
	 * first argument is needed to reach setPosition(long, long).
	 */
	public void setPosition(int iValue1, long iValue2);

	public void setPosition(long iValue1, long iValue2);

	public void setPrimaryBounds(AwtRectangle iBounds);

	/**
	 * Same int versus long rule as setBounds: setRadii(3, 4) binds here, setRadii(3L, 4) to the
	 * long form.
	 */
	public void setRadii(int iValue1, int iValue2);

	public void setRadii(long iValue1, long iValue2);

	public void setReadOnly(boolean iFlag);

	public void setRect(int iValue1, int iValue2, int iValue3, int iValue4);

	public void setRect(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setRectangle(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setRedact(boolean iFlag);

	public void setRedactAnnotation(boolean iFlag);

	public void setRedacted(boolean iFlag);

	public void setRedactionMode(int iValue);

	public void setRedrawNeeded(boolean iFlag);

	public void setRelativePoints(AnnotationGroup iGroup);

	public void setRepaintPending(boolean iFlag);

	public void setReplyTo(String iText);

	public void setResizeBounds(AwtRectangle iBounds);

	public void setResizing(boolean iFlag);

	public void setResolution(double iValue1, double iValue2, int iValue3);

	public void setReverseRedact(boolean iFlag);

	public void setRotatable(boolean iFlag);

	public void setRotated(boolean iFlag);

	public void setRotation(int iValue);

	public void setSaveKey(String iText);

	public void setScale(double iValue);

	public void setScaledSize(double iValue);

	public void setScaleX(double iValue);

	public void setScaleY(double iValue);

	public void setScaling(boolean iFlag);

	public void setScreenBounds(AwtRectangle iBounds);

	public void setSecondPoint(int iValue1, int iValue2);

	public void setSecondPosition(long iValue1, long iValue2);

	public void setSecurityModel(int iValue);

	public void setSelectable(boolean iFlag);

	public void setSelectColor(Color iColor);

	public void setSelectedState(boolean iFlag);

	public void setSelectionBounds(AwtRectangle iBounds);

	public void setSelectionBounds(long iValue1, long iValue2, long iValue3, long iValue4);

	public void setSelectionPainted(boolean iFlag);

	public void setSelector(String iText);

	public void setSemiTransparent(boolean iFlag);

	/**
	 * A null argument can only bind to setShape(PolygonShape), since an int parameter admits no
	 * null.
	 */
	public void setShape(int iValue);

	public void setShape(PolygonShape iShape);

	public void setShapeBounds(AwtRectangle iBounds);

	public void setShapeBounds(PolygonShape iShape);

	public void setShapeType(int iValue1, int iValue2, int iValue3, long iValue4, long iValue5);

	public void setShowBorder(boolean iFlag);

	public void setSize(Dimension iSize);

	public void setSizeChanged(boolean iFlag);

	public void setSizeForPage(Dimension iSize, int iValue);

	public void setSizeSpecified(boolean iFlag);

	public void setSource(String iText);

	public void setStampBounds(int iValue1, int iValue2, int iValue3, int iValue4, String iText, boolean iFlag);

	public void setStampSize(int iValue1, int iValue2);

	public void setStart(long iValue1, long iValue2);

	public void setStartPoint(long iValue1, long iValue2);

	public void setStrikethrough(boolean iFlag);

	public void setStrikethroughSet(boolean iFlag);

	public void setSubject(String iText);

	public void setTemplate(boolean iFlag);

	/**
	 * Two-argument form beside setText(String); a single String argument always binds to the
	 * one-argument form.
	 */
	public void setText(String iText, Document2 iDocument);

	public void setTextAlignment(int iValue);

	public void setTextBoxPainted(boolean iFlag);

	public void setTextChanged(boolean iFlag);

	/**
	 * Same (String, int, int, String, int, int, boolean) parameter list as initContent, so
	 * arguments prepared for one fit the other unchanged.
	 */
	public void setTextLayout(String iText1, int iValue1, int iValue2, String iText2, int iValue3, int iValue4, boolean iFlag);

	public void setTextRotation(int iValue);

	public void setTextScale(double iValue);

	public void setTextSize(int iValue1, int iValue2);

	public void setTooltipText(String iText);

	public void setTransient(boolean iFlag);

	public void setTypeInfo(String iText);

	public void setViewMetrics(int iValue1, int iValue2, int iValue3);

	public void setViewState(boolean iFlag1, String iText, boolean iFlag2);

	public void setWidthToken(String iText);

	public void setWidthValue(long iValue);

	public void setX(int iValue);

	public void setY(int iValue);

	public void setZoom(double iValue);

	public boolean showsDragOutline();

	public boolean showsFocusOutline();

	public boolean skipsPostProcessing();

	public void stampDate(Date iDate, String iText, boolean iFlag);

	public void startRect(int iValue1, int iValue2, int iValue3, int iValue4);

	public boolean usesActiveTool();

}
