package app.annotate;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Locale;

import ji.annotate.api.AnnotationCollection;
import ji.annotate.api.AnnotationItem;
import ji.annotate.filter.AnnotationFilterImpl;
import ui.awt.Worker;
import app.document.Document2;
import app.document.ViewerSettings;
import font.FontSpec;
import font.FontUtils;
import app.graphic.Dialogs;
import app.image.ImageResult;
import app.image.ImageViewer;
import ji.res.Messages;
import ji.secure.SecureSettings;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;
import ji.v1event.ViewEvent;

import valritor.logging.jiLogManager;

public class AnnotationEditor {
	private final boolean readOnly;
    private final String documentKey;
	private boolean changed = false;
    private int activeId = -1;
    private long startTime = -1L;
    private int currentIndex = -1;
    private final ImageViewer view;
    private boolean enabled2 = true;
    private Worker activeTool2 = null;
    private long lastClickTime = 0L;
    private boolean busy = false;
    private boolean closing = false;
	private boolean dragConfirmed = false;
	private boolean multiPoint = false;
	private Checkbox optionCheckbox = null;
	private int stateCounter = 0;
	private final String logName;
	private final int dragStepCount;

	// redisplays the viewer's current page
	class PageRefresher implements Runnable {
		@Override
		public void run() {
			// A failed redisplay is logged instead of thrown out of run().
			try {
				AnnotationEditor.this.view.showPage(AnnotationEditor.this.view.getCurrentPage(), false, ViewerUtil.displayMode);
			} catch (Exception e) {
				jiLogManager.handleException(AnnotationEditor.this.logName, e);
			}
		}
	}
    
    final public Annotation createPageRotation(Document2 doc, int pageNumber, AnnotationList list){
    	
    	if (!isEditable(doc)){
    		jiLogManager.logAnnotText(logName, "Adding an annotation has been disabled");
			return null;
		}
    	
    	final DefaultAnnotationFactory factory = DefaultAnnotationFactory.getInstance();
    	Annotation resultItem = (Annotation)factory.createAnnotationOfType("pagerotation", doc);
    	resultItem.setCreating(true);
    	
    	// Failures while configuring or adding the item are logged only; the item is still
    	// returned and gets security below.
    	try {
    		resultItem.setOptions(16, new String[0]);
    		resultItem.setKind(2);
    		resultItem.setNumber(pageNumber);
    		resultItem.setRotation(0);
    		list.addItem(resultItem, false, doc, true);
    	}catch (Exception e){
    		jiLogManager.handleException(logName, e);
    	}

		// XML mode with XML allowed uses default security; otherwise a custom dialog runs only
		// when a dialog class is configured, and the document key is always set.
		SecureSettings security = resultItem.getSecurity();
		if (doc.isXmlMode() && doc.isAllowXML()){
			AnnotationDataParser.createDefaultSecurity(resultItem, security, doc);
		}else{
			if (doc.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass) != null){
				security = showCustomSecurityDialog(resultItem, security, doc);
			}
			security.setDocumentKey(this.documentKey);
		}

		return resultItem;
    }

	public void storeAnnotInfo(Document2 doc, int pageNumber, AnnotationCollection annotations, String filterId, String filterVersion, boolean perPage) {
		String key = "annotinfo";
		// Per-page records use the page as suffix, e.g. page 3 gives "annotinfo3"; the
		// document-wide record uses plain "annotinfo" and page -1.
		if (perPage) {
			key = key + pageNumber;
		} else {
			pageNumber = -1;
		}
		AnnotationItem info = annotations.findItem(key);
		if (info == null) {
			createAnnotInfo(doc, annotations, filterId, filterVersion, pageNumber);
		} else {
			updateAnnotInfo(doc, info, filterId, filterVersion, pageNumber);
		}
	}

	public final void createAnnotInfo(Document2 doc, AnnotationCollection annotations, String filterId, String filterVersion, int pageNumber) {
		AnnotationItem info = DefaultAnnotationFactory.getInstance().createInfoAnnotation(pageNumber, doc);
		try {
			info.setOptions(20, Annotation.buildAnnotInfoData(pageNumber, filterId, filterVersion));
			info.setKind(2);
			info.setSaveKey(doc.getSaveKey());
			// Page -1 marks the document-wide record, which gets no page number.
			if (pageNumber != -1) {
				info.setNumber(pageNumber);
			}
			((AnnotationList) annotations).appendItem(info, false, doc);
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
		SecureSettings security = info.getSecurity();
		if (doc.isXmlMode() && doc.isAllowXML()) {
			AnnotationDataParser.createDefaultSecurity(info, security, doc);
		} else {
			if (doc.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass) != null) {
				security = showCustomSecurityDialog(info, security, doc);
			}
			security.setDocumentKey(this.documentKey);
		}
		jiLogManager.logAnnotText(logName,
				"Created ANNOTINFO - filterId: " + filterId + ", filterVersion: " + filterVersion + ", page: " + pageNumber);
	}

	public void updateAnnotInfo(Document2 doc, AnnotationItem info, String filterId, String filterVersion, int pageNumber) {
		// Records without data are only logged, never rewritten.
		if (info.getData() != null) {
			String currentFilterId = info.getValue("FILTERID");
			String currentFilterVersion = info.getValue("FILTERVERSION");
			int currentPage = -1;
			// PAGE is read only for per-page records; a document-wide record keeps -1, so it
			// matches when pageNumber is -1.
			if (pageNumber != -1) {
				currentPage = Integer.parseInt(info.getValue("PAGE"));
			}
			// filterId and filterVersion must be non-null; a stored value that is null simply
			// counts as changed.
			if (filterId.equals(currentFilterId) && filterVersion.equals(currentFilterVersion) && pageNumber == currentPage) {
				jiLogManager.logAnnotText(logName, "The ANNOTINFO has not changed - not updating");
			} else {
				String[] data = Annotation.buildAnnotInfoData(pageNumber, filterId, filterVersion);
				try {
					info.setData(data);
					// Creation sets kind 2, an update sets kind 1.
					info.setKind(1);
				} catch (Exception e) {
					jiLogManager.handleException(logName, e);
				}
				jiLogManager.logAnnotText(logName,
						"Updated ANNOTINFO - filterId: " + filterId + ", filterVersion: " + filterVersion + ", page: " + pageNumber);
			}
		} else {
			jiLogManager.logAnnotText(logName, "The ANNOTINFO does not contain any data");
		}
	}
   
    public Annotation createAnnotation(ImageResult res, int pageHeight, int anno_State, int evX, int evY, Color drawColor, Color fillColor, int anno_Number, Document2 doc, double scaleX, String text, int evKeyCode, FontSpec spec, int fontSize, int opacity, AnnotationList list, StatusListener2 status, String title, String contents, String author, AnnotationProperties props) throws Exception{
    	
    	if (!isEditable(doc)){
    		jiLogManager.logAnnotText(logName, "Adding an annotation has been disabled");
			return null;
		}
    	
		// In burn mode a type the filter rejects, given its burnable default and the burn-all and
		// burn-to-PDF settings, shows message 1714 with the type label and returns null before any
		// state changes.
		if (doc.isBurnMode()) {
			String configKey;
			boolean burnState = AnnotationDataParser.readDefaultFlag(doc, null, Annotation.defaultNameFor(anno_State, props), "burnable", false);
			if (!AnnotationFilterImpl.matchesType(anno_State, burnState, doc.isSettingEnabled(ViewerSettings.burnAllAnnotations), doc.isBurningToPDF())) {
				configKey = AnnotationDataParser.typeLabel(anno_State, logName);
				String message = Messages.getMessage(1714, logName, new Object[] { configKey });
				Dialogs.showLocalizedMessage(message, doc, logName);
				return null;
			}
		}
		
		boolean useRubberband = doc.isSettingEnabled(ViewerSettings.allowTextRubberband);
		
		// When props is given, its color, fill, font and opacity replace the arguments even if
		// those fields are null, so a passed drawColor is lost when props.color is null.
		if (props != null) {
			drawColor = props.color;
		}
		
		if (props != null) {
			fillColor = props.fillColor;
		}
		
		if (props != null) {
			spec = props.font;
		}
		
		if (props != null) {
			opacity = props.opacity;
		}
		
		int coordX = mirrorX(res, evX, pageHeight);
		int coordY = mirrorY(res, evY, pageHeight);
		
		boolean lock = false;
		boolean movable = false;
		boolean optionC = false;
		
		// props.selected makes type 4 dashed, props.modified closes a type 6 polygon and
		// props.locked fills it; the names do not match these uses.
		if (props != null) {
			lock = props.selected;
		}
		
		if (props != null) {
			movable = props.modified;
		}
		
		if (props != null) {
			optionC = props.locked;
		}
		
		double scale = 1.0d;
		if (props != null) {
			scale = props.scale;
		}
	
		// Editor state is reset for each new item; activeId carries the type into the event sent
		// at the end.
		this.changed = false;
    		
		// Numbers below 1 become 1, e.g. 0 or -5 give 1; the width below is computed from the
		// clamped value.
		anno_Number = Math.max(anno_Number, 1);
		
		int width = AnnotationDefaults2.computeWidth(anno_State, false, (fillColor != null), props, doc, scaleX, anno_Number);
		Annotation resultItem = null;
		this.reset3();
		this.activeId = anno_State;
		this.currentIndex = -1;
		
		this.enabled2 =true;
		this.multiPoint = false;
		boolean redactActive = false;
		boolean xmlEnabled = doc.isXmlMode();
		final String atName = AnnotationDefaults2.buildAnnotationName(anno_State, evKeyCode, list, logName);

		// Unknown types leave resultItem null, so none of the settings after the switch are
		// applied and null is returned.
		switch (anno_State){
		case 1:{
			Color borderColor = doc.getColorSetting(ViewerSettings.annotationLineColor);
			// The rectangle starts with zero size at the anchor.
			Annotation annotation = (Annotation)DefaultAnnotationFactory.getInstance().createRectangleAnnotation(fillColor, borderColor, width, doc, new Rectangle(coordX, coordY, 0, 0));
			annotation.setName(atName);
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 2:
			resultItem = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			resultItem.setBoundsLong(coordX, coordY, 1L, 1L);
			if (drawColor != null){
				resultItem.setColor(drawColor);
			}
			break;

		case 3:{

			Annotation annotation = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			// Polygon-based types start with one point at the anchor.
			Polygon polygon = new Polygon();
			polygon.addPoint(coordX, coordY);
			annotation.setPolygon(3, polygon);
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 4:
			resultItem = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			resultItem.setLine(coordX, coordY, coordX, coordY);
			
			if (lock){
				resultItem.setDashed(true);
			}
			
			if(drawColor != null){
				resultItem.setColor(drawColor);
			}
			break;
			
		case 5:{
			Annotation annotation  = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			annotation.setRect(coordX, coordY, coordX, coordY);
			if (drawColor != null){
				annotation.setColor(drawColor);
				// Type 5 uses the draw color for both line and fill.
				annotation.setFillColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 6:{
			Annotation annotation = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			Polygon polygon = new Polygon();
			polygon.addPoint(coordX, coordY);
			annotation.setPolygon(6, polygon);
			
			if (movable){
				annotation.setClosed(true);
			}
			
			if (optionC){
				annotation.setFilled(true);
			}
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 7:{

			Color textColor = doc.getColorSetting(ViewerSettings.annotationTextColor);
			Annotation annotation = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, textColor, width, doc);
			annotation.setViewMetrics(res.getDpiX(), res.getDpiY(), res.getRotation());
			annotation.setAutoSize(true);
			annotation.setAutoWrap(true);
			
			if (xmlEnabled){
				annotation.setAlignment(0);
			}
			
			annotation.setFont(spec);
			// Font size is converted to pixels only when the item has a nonzero offset.
			if (annotation.getOffsetValue() != 0){
				fontSize = AnnotationDataParser.toPixels(fontSize, 0, annotation.getScaleValue(), xmlEnabled);
			}
			
			if (ViewerSettings.getConfig(logName).isSet(ViewerSettings.extendedFonts)) {
				String defaultFontName = FontUtils.getDefaultFamily();
				String fontName = FontUtils.resolveFontName(logName, defaultFontName, doc, status, jiLogManager.isTrace(12));
				
				// A blank name or "v1bitmap" only records name and size without loading a font.
				if (!ViewerUtil.isBlank(fontName) && !"v1bitmap".equals(fontName)) {
					annotation.setFontName(fontName);
					annotation.setFontSize(fontSize);
					// fontName, required style flags, adapted font size
					
					int convertedVal = AnnotationDataParser.toPixels(annotation.getWidthValue(), annotation.getOffsetValue(), annotation.getScaleValue(), xmlEnabled);
					// fontSpec is the same object as spec, not a copy, so the caller's FontSpec
					// (or props.font) is overwritten with the loaded font's values.
					FontSpec fontSpec = spec;
					fontSpec.font = FontUtils.loadFont(fontName, doc.getSettingValue(ViewerSettings.extendedFontStyle), convertedVal, status, doc, logName, jiLogManager.isTrace(12));
					fontSpec.family = FontUtils.familyOf(fontSpec.font, Locale.ENGLISH);
					fontSpec.baseSize = fontSpec.font.getSize();
					fontSpec.size  = fontSpec.font.getSize();
					fontSpec.bold = fontSpec.font.isBold();
					fontSpec.italic = fontSpec.font.isItalic();
					fontSpec.antialias= fontSpec.font.isPlain();
					annotation.setFont(fontSpec);
				}else {
					annotation.setFontName(fontName);
					annotation.setFontSize(fontSize);
				}
			}else {
				annotation.setFontSize(fontSize);
			}

			
			// A single space is laid out first; real text, if any, is set just below.
			annotation.setTextLayout(documentKey, 7, 0, " ", coordX, coordY, useRubberband);
			annotation.setNumber(anno_Number);
			annotation.setContext(doc, logName, status, res.getViewSettings());
			annotation.setOpacity(opacity);
			if (xmlEnabled){
				annotation.setFlagged(true);
			}
			
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			
			if (fillColor == null){
				annotation.setFillVisible(false);
			}
			
			// props.page 0 hides the fill and 1 shows it; other values keep the result of the
			// fillColor check above.
			if (props != null) {
				switch (props.page){
				case 0:{
					annotation.setFillVisible(false);
					break;
				}
				case 1:{
					annotation.setFillVisible(true);
					break;
				}
				
				}
			}
			
			if (!ViewerUtil.isBlank(text)){
                setText(doc, annotation, text);
			}
			
			// A text item on a rotated or flipped page cannot be rotated unless the
			// resize-on-rotated setting allows it.
			if (!ViewerSettings.isBoolSetting(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && annotation.getType() == 7){
				if (doc.getFullPageFullImageRotation() != 0 || doc.getFullPageFullImageFlip() != 0){
					annotation.setRotatable(false);
				}
			}
			resultItem = annotation;
			break;
		}
			
		case 8:{
			// Only type 8 sets redactActive.
			redactActive = true;
			Annotation annotation  = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			annotation.setStampBounds(coordX, coordY, ViewerUtil.getHorizontalDpi(), ViewerUtil.getVerticalDpi(), "", doc.isSettingEnabled(ViewerSettings.annotationNoteRectangular));
			annotation.setShowBorder(false);

			
			resultItem = annotation;
			break;
		}
		
		case 9:{
			
			// drawColor is non-null from here on, so later "drawColor == null" fallbacks never
			// apply to this type.
			if (drawColor == null){
				drawColor = doc.getColorSetting(ViewerSettings.annotationTextColor);
			}
			
			text = ViewerUtil.decodeNewlines(text);
			
			Annotation annotation = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, drawColor, width, doc);
			annotation.setViewMetrics(res.getDpiX(), res.getDpiY(), res.getRotation());
			this.setText(doc, annotation, text);
			
			// Non-text-tool items leave the case here with only layout, color, scale and aspect
			// flag set; font, number, context, opacity and fill handling below apply to text tools
			// only.
			if (!annotation.isTextTool()){
				annotation.setTextLayout(documentKey, anno_State, 0, text, coordX, coordY, useRubberband);
				
				if (drawColor != null){
					annotation.setColor(drawColor);
				}
				
				annotation.setScale(scale);
				annotation.setFlipped(PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName));
				resultItem = annotation;
				break;
			}
			
			
			if (xmlEnabled){
				annotation.setAlignment(0);
			}

			
			if (annotation.getOffsetValue() != 0){
				fontSize = AnnotationDataParser.toPixels(fontSize, 0, annotation.getScaleValue(), xmlEnabled);
			}
			
			
			annotation.setFont(spec);
			if (annotation.hasCustomFont()) {
				// update the representation of fontsize
				annotation.setFontSize(fontSize);

				int convertedVal = AnnotationDataParser.toPixels(annotation.getWidthValue(), annotation.getOffsetValue(), annotation.getScaleValue(), xmlEnabled);
				// As above, spec itself is changed in place; callers reusing the FontSpec see the
				// new font.
				FontSpec fontSpec = spec;
				fontSpec.font = new Font(FontUtils.getDefaultFamily(), doc.getSettingValue(ViewerSettings.extendedFontStyle), convertedVal);
				fontSpec.family = FontUtils.familyOf(fontSpec.font, Locale.ENGLISH);
				fontSpec.baseSize = fontSpec.font.getSize();
				fontSpec.size  = fontSpec.font.getSize();
				fontSpec.bold = fontSpec.font.isBold();
				fontSpec.italic = fontSpec.font.isItalic();
				fontSpec.antialias= fontSpec.font.isPlain();
				annotation.setFont(fontSpec);
			}else {
				annotation.setFontSize(fontSize);
			}
			
			annotation.setTextLayout(documentKey, anno_State, 0, text, coordX, coordY, useRubberband);
			
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			
			annotation.setNumber(anno_Number);
			annotation.setContext(doc, logName, status, res.getViewSettings());
			
			if (PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationResize, logName)){
				// Rotation follows the rubberband setting, then is turned off for type 7 on
				// rotated or flipped pages unless that setting allows it.
				boolean rotatable = useRubberband;
				if (rotatable && !ViewerSettings.isBoolSetting(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && annotation.getType() == 7){
					if (doc.getFullPageFullImageRotation() != 0 || doc.getFullPageFullImageFlip() != 0){
						rotatable = false;
					}
				}
				annotation.refreshFontMetrics();
				annotation.setRotatable(rotatable);
			}
			
			annotation.setOpacity(opacity);
			if (xmlEnabled){
				annotation.setFlagged(true);
			}
			
			if (fillColor == null){
				annotation.setFillVisible(false);
			}
			
			if (props != null) {
				switch (props.page){
				case 0:{
					annotation.setFillVisible(false);
					break;
				}
				case 1:{
					annotation.setFillVisible(true);
					break;
				}
				}
			}
			
			resultItem = annotation;
			break;
		}

		case 10:
			// Only type 10 marks the editor as multi-point.
			multiPoint = true;
			Annotation annotation = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			Polygon polygon = new Polygon();
			polygon.addPoint(coordX, coordY);
			annotation.setPolygon(10, polygon);
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			
			resultItem = annotation;
			break;
			
		case 11:
			Annotation annotation2  = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			annotation2.setShapeType(anno_State, coordX, coordY, 0L, 0L);
			
			if (drawColor != null){
				annotation2.setColor(drawColor);
			}
			
			if (props != null)
			{
			annotation2.setFlipState(props.flipped);
			}
			
			resultItem = annotation2;
			break;
		
		case 12:{
			Annotation annotationLA = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			Polygon polygonLA = new Polygon();
			polygonLA.addPoint(coordX, coordY);
			annotationLA.setPolygon(12, polygonLA);
			if (drawColor != null){
				annotationLA.setColor(drawColor);
			}
			resultItem = annotationLA;
			break;
		}
		
		case 13:
			Annotation freeRectAnnotation  = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			freeRectAnnotation.setShapeType(anno_State, coordX, coordY, 0L, 0L);
			freeRectAnnotation.setFlagged(true);
			
			if (drawColor != null){
				freeRectAnnotation.setColor(drawColor);
			}
			
			// Key code 1 removes the fill for type 13, and the fill block below also skips types
			// 13 and 14 for this key code, so they stay unfilled.
			if ((evKeyCode == 1)){
				freeRectAnnotation.setFillColor(null);
				fillColor = null;
			}
			
			resultItem = freeRectAnnotation;
			break;
			
		case 14:{
			Annotation freePolygonAnnotation = (Annotation)DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			
			Polygon freePolygonShape = new Polygon();
			freePolygonShape.addPoint(coordX, coordY);
			freePolygonAnnotation.setPolygon(14, freePolygonShape);

			freePolygonAnnotation.setFlagged(true);
			
			if (drawColor != null){
				freePolygonAnnotation.setColor(drawColor);
			}
			resultItem = freePolygonAnnotation;
			break;

		}
			
		default:
			break;
		}

		if (resultItem != null){
			resultItem.setInteractive(true);
			String defaultsName = doc.getDocumentConfig().getStringOption(ViewerSettings.annotationDefaults);

			// A rotated request whose number is already taken shows message 1782 and returns null,
			// discarding the built item without dispatching the view event.
			if (props != null && props.rotated && resultItem.isRotatable()) {
				if (list.isDuplicate(anno_Number, this.documentKey, this.readOnly)) {
					Dialogs.showLocalizedMessage(Messages.getText(1782, logName), null, logName);
					return null;
				}else {
					resultItem.setRotated(props.rotated);
				}
				
			}
			
			// subject
			if (props != null){
				resultItem.setSubject(props.subject);
			}
			
			// props.reference replaces the generated name.
			if (props != null && props.reference != null) {
				resultItem.setName(props.reference);
			}
			
			if (props != null && props.replyTo != null) {
				resultItem.setReplyTo(props.replyTo);
			}
			
			
			if (xmlEnabled && doc.isAllowXML()){
				String defaults = resultItem.getDefaults();
				resultItem.setTypeInfo(defaults);
				// With number 3 and type info "Note" the tooltip reads "<type> 3-Note".
				String tip = "<type> " + Integer.toString(anno_Number) + '-' + resultItem.getTypeInfo();
				AnnotationDataParser.applyTooltip(resultItem, tip, doc, null);
			}
			
						
			// Open security dialog for annotation
			SecureSettings security = resultItem.getSecurity();
			if (xmlEnabled && doc.isAllowXML()){
				security = AnnotationDataParser.createDefaultSecurity(resultItem, security, doc);
			}else{
				if (doc.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass) != null){
					security = showCustomSecurityDialog(resultItem, security, doc);
				}
				security.setDocumentKey(this.documentKey);
			}
			
			// Sticky-note view permissions apply only to type 8 (redactActive), and only when the
			// setting is not -1.
			if (ViewerUtil.isAcceptable(dragStepCount, logName) && redactActive){
				if (doc.getSettingValue(ViewerSettings.fnStickyNoteView) != -1){
					security.setPermissions(doc.getSettingValue(ViewerSettings.fnStickyNoteView));
				}
			}
			
			resultItem.setKind(2);
		
			resultItem.setNumber(anno_Number);
			resultItem.setAllowRender(true);
			
			Dimension dim = new Dimension(res.getWidth(), res.getHeight());
			
			resultItem.setPageDimensions(dim, res.getDpiX(), res.getDpiY(), res.getRotation());

			resultItem.setSize(res.getCanvas().getSize());

			
			// With a fill color, most types become redacted with that fill; types 3, 6, 10, 11,
			// 12, 13 and 14 take the fill as line color only when no draw color was given, type 5
			// is left as is, and the final branch always overwrites the line color.
			if (fillColor != null){
				
				if (resultItem.getType() == 7){
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
					resultItem.setFlagged(false);
				}else if (resultItem.getType() == 1){
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 11){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 13){
					if ((evKeyCode != 1)){
						if (drawColor == null){
							resultItem.setColor(fillColor);
						}
						resultItem.setRedacted(true);
						resultItem.setFillColor(fillColor);
					}
				}else if (resultItem.getType() == 14){
					if ((evKeyCode != 1)){
						if (drawColor == null){
							resultItem.setColor(fillColor);
						}
						resultItem.setRedacted(true);
						resultItem.setFillColor(fillColor);
					}
				}else if (resultItem.getType() == 3){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 12){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 10){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 6){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if(resultItem.getType() != 5){
					resultItem.setColor(fillColor);
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}
				
			}
			
			
			// Security stays active only while title, contents, author and flags are written, and
			// is switched off again before the view state is set.
			resultItem.getSecurity().setActive(true);
			

			// apply settings
			if (props != null) {
				// Same override rule: non-null props replace title, contents and author even with
				// null, which then skips the setters below.
				title = props.title;
			}
			
			if (props != null) {
				contents = props.contents;
			}
			
			if (props != null) {
				author = props.author;
			}
			
			if (title != null){
				// Title, contents and author pass through decryptValue before they are stored.
				resultItem.getSecurity().setTitle(ViewerUtil.decryptValue(title));
			}
			
			if (contents != null){
				resultItem.getSecurity().setContents(ViewerUtil.decryptValue(contents));
			}
			
			if (author != null){
				resultItem.getSecurity().setAuthor(ViewerUtil.decryptValue(author));
			}
			

			if (props != null) {
				resultItem.getSecurity().setVisible(props.visible);	
			}
			
			if (props != null) {
				resultItem.getSecurity().setLocked(props.lockedFlag);
			}
			
			if (props != null) {
				resultItem.getSecurity().setHidden(props.hiddenFlag);
			}
			
			
			if (props != null) {
				resultItem.getSecurity().setSelectable(props.selectable);
			}
			
			if (props != null) {
				resultItem.getSecurity().setPrintable(props.printable);
			}
			
			if (props != null) {
				resultItem.getSecurity().setMovable(props.movable);
			}
			
			// props.text replaces the document key that was set on the security above.
			if (props != null && props.text != null) {
				resultItem.getSecurity().setDocumentKey(props.text);
			}
			
			resultItem.getSecurity().setActive(false);
			
			resultItem.setViewState(true, documentKey, readOnly);
			
			resultItem.setInitialized(true);
			// startTime holds the item's timestamp from before stampDate.
			this.startTime = resultItem.getTimeStamp();
			resultItem.stampDate(ViewerUtil.currentDate(), this.documentKey, true);

			resultItem.setExtra(null);
			
			
			resultItem.setTextChanged(false);
			
			if (PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, logName) != null){
				AnnotationDataParser.applyTooltipText(resultItem, PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, logName), null, this.documentKey, doc);
			}

			applyRedactState(doc, props, resultItem);
			
			
			// Defaults run after all other settings, so they can override them; a failure is
			// logged and creation continues.
			if (!ViewerUtil.isBlank(defaultsName)){
				jiLogManager.logAnnotText(logName, "Applying initial defaults to annotation item: " + defaultsName);
				try {
					// be tolerant, if there is an exception during applying defaults then proceed
					AnnotationDataParser.applyDefaults(resultItem, defaultsName, doc, true);
				}catch (Exception e) {
					jiLogManager.logAnnotText(logName, "Failed to applying initial defaults to annotation item: " + e.getMessage());
				}
				
			}
			resultItem.setLoaded(true);
			resultItem.setSaveKey(doc.getSaveKey());
			
		}

		// Dispatched for every type value, including unknown ones that leave resultItem null; the
		// early null returns above skip it.
		this.view.dispatchEvent(new ViewEvent(this.view, 19, this.activeId));
		
		return resultItem;
    }

    private void applyRedactState(Document2 doc, AnnotationProperties props,	Annotation resultItem) {
		if (AnnotationDataParser.isBurnedWithOverrides(doc, resultItem, props)){
			jiLogManager.logAnnotText(logName, "Annotation item is a redact type");
			resultItem.setRedact(true);
			// props.autoSize is used as the burn state; when it is null the burn state stays
			// unchanged.
			if (props != null && props.autoSize != null) {
				jiLogManager.logAnnotText(logName, "Setting burn state to " + props.autoSize.booleanValue());
				resultItem.setBurnState(props.autoSize);
			}
		}
	}
}
