package ji.annotate.api;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Date;

import app.annotate.AnnotationContext;
import ui.awt.AnnotationGroup;
import ui.awt.AwtObject;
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
	 * These are the same objects as Color.black and Color.white. Interface fields are public
	 * static final whether or not the modifiers are written.
	 */
	public static final Color BLACK=Color.black;
	public static final Color WHITE=Color.white;

	public String getId();

	public String getDescription(AnnotationContext iAnnotationContext);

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

	public void setScale(double iX, double iY, int iMode);

	public void setPageNumber(int iPageNumber);

	public void setLineWidth(int iWidth);

	public void setFooter(String iFooter);

	public void setAttributes(SecureSettings iAttributes);

	/**
	 * The filters compare this against fixed codes. BurnFilter and BurnableFilter drop type 8, and
	 * RedactTypesFilter keeps only 11 and 12. AnnotationFilterImpl looks the type up in its
	 * tables.
	 */
	public int getType();

	public String getFontName();

	public void setFontSize(int iSize);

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
	 * Declares Exception, so callers must handle a link target that cannot be set.
	 */
	public void setLinkTarget(String iSource, int iSourcePage, int iSourceIndex, String iTarget, int iTargetPage, int iTargetIndex, boolean iFlag) throws Exception;

	public void setShowIcon(boolean iValue);

	public void setBorderColor(Color iColor);

	public void setHeader(String iHeader);

	public void setPrintable(boolean iValue);

	public void setSummary(String iSummary);

	/**
	 * Declares Exception, so callers must handle a failure to store the values.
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
	 * BurnableFilter keeps only annotations for which this is true.
	 */
	public boolean isBurnable();

	public boolean hasAttribute(String iName);

	public boolean matchesText(String iText);

	/**
	 * AnnotationFilterImpl skips its edit check for burned annotations. BurnFilter keeps only
	 * burned ones.
	 */
	public boolean isBurned();

	public void setId(String iId);

	public void setAck(boolean iValue);

	public void setViewedDate(long iValue);

	public void setFlowText(boolean iValue);

	public boolean isModified();

	public void setHasMotd(boolean iValue);

	/**
	 * UserFilter and its subclasses reject excluded annotations before any permission check.
	 */
	public boolean isExcluded();

	public void setVersion(String iVersion);

	public void setReviewType(String iReviewType);

	public int getAlignment();

	public int getFlags(int iMask);

	public String getNoteText();

	public boolean isNew();

	public void setCategory(int iCategory);

	/**
	 * AnnotationFilterImpl never matches category 3 and gives it jump index 0. UserFilter returns
	 * this value unchanged as its jump index.
	 */
	public int getCategory();

	public boolean isMovable();

	/**
	 * NoOpFilter and EditableFilter keep an annotation only when this is true.
	 */
	public boolean isIncluded();

	/**
	 * The filters pass the current user id and whether admin rights count. UserFilter keeps only
	 * annotations for which this returns true.
	 */
	public boolean canEdit(String iUserId, boolean iIsAdmin);

	public boolean canDelete(String iUserId, boolean iIsAdmin);

	public boolean hasViewPermission(boolean iIsConfidentialSecurity,
			boolean iIsPrintable, AnnotationContext iAnnotationContext);

	/**
	 * AnnotationFilterImpl.keepAnnotation drops marked annotations unless its hideOwn is set.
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

	public int getSubtype();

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

	public AwtObject getShape();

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

	public int getLayerId();

	public boolean isNoThumbnail();

	public double getCrop();

	public AwtRectangle getResizeRect(boolean iAsSelected);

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

	public void processImage(AnnotationContext iAnnotationContext, StatusListener2 iListener,
			ImageHeader iImageHeader, String iName, AnnotationContext iTargetContext);

	/**
	 * AnnotationFilterImpl rejects state 2 when it restricts to one user. EditableFilter keeps
	 * only state 0.
	 */
	public int getHiddenState();

	public boolean isInsertedSeal();

	/**
	 * Returns an annotation bound to the given context. Whether it is a new object depends on the
	 * implementation.
	 */
	public Annotation copyFor(AnnotationContext iAnnotationContext);

	public boolean isGreyed();

	public boolean isMapped();

	public boolean isMotdTag();

	public String getFieldValue(String iName);

	/**
	 * Declares Exception, so callers must handle a failure to attach.
	 */
	public void setAttachments(String[] iAttachments) throws Exception;

	/**
	 * @param iPos  - int - the flag position to test.
	 *
	 * @return  boolean  - true if the flag is set.
	 */
	public boolean hasFlag(int iPos);

	public boolean isOnCurrentPage(AnnotationContext iAnnotationContext);

}
