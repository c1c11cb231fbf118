package app.filter;

import java.awt.Rectangle;

import app.annotate.AnnotationList;
import app.annotate.AnnotationMetrics;
import ui.awt.LongPoint;

/**
 * A paged view of a workbook: gridlines, sheet or page mode, hidden cells, mapping between pages,
 * sheets and coordinates, sheet layout and annotations.
 */
public interface PageView {
	
	void setShowGridlines(boolean newTextSelection);
	
	boolean isSheetMode();
	
	void setViewMode(boolean newPanMode);
	
	void setShowHiddenCells(boolean newZoomRectMode);
	
	int getPageSheet(int lastShape);
	
	Rectangle[] getPageBoundaries(int shape);
	
	int getFirstPageForSheet(int lastShape);

	int getPageForCoordinate(int viewScale, LongPoint screenOffset);

	AnnotationMetrics getSheetLayout(int zoomRatio);
	
	boolean isForcedPageMode();
	
	void showHiddenCells();
	
	void hideHiddenCells();

	void adjustAnnotationOffsets(AnnotationList list, boolean redrawAnnotations);

	boolean isHiddenCellsPresent();
	
}
