package app.filter;

import java.awt.Rectangle;

import app.annotate.AnnotationList;
import app.annotate.AnnotationMetrics;
import ui.awt.LongPoint;

/**
 * One page view: text selection, pan and zoom-rectangle modes, stepping between shapes, scaling
 * and annotations.
 */
public interface PageView {
	
	void setTextSelection(boolean newTextSelection);
	
	boolean isTextSelection();
	
	void setPanMode(boolean newPanMode);
	
	void setZoomRectMode(boolean newZoomRectMode);
	
	int getShapeAfter(int lastShape);
	
	Rectangle[] getShapeBounds(int shape);
	
	int getShapeBefore(int lastShape);

	int applyView(int viewScale, LongPoint screenOffset);

	AnnotationMetrics getAnnotationMetrics(int zoomRatio);
	
	boolean isActive();
	
	void repaintPage();
	
	void resetView();

	void setAnnotations(AnnotationList list, boolean redrawAnnotations);

	boolean hasAnnotations();
	
}
