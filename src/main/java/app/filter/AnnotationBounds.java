/*
 * Moves annotation geometry from an original image into a scaled one and keeps it inside that
 * image. Each position is offset by topHeight, multiplied by the ratio of scaled width to original
 * width, and then pushed back so that it fits the scaled width and height, usually with a margin
 * of 10. Both public methods call one private worker. The first only reports whether a shift would
 * be needed; the second writes the new geometry into the annotation and can pin it near the top.
 * The worker switches on the annotation's numeric type code. Each group of codes reads a different
 * kind of geometry, and every branch returns whether anything changed.
 */
package app.filter;

import java.awt.Dimension;

import ji.annotate.api.Annotation;
import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.image.ImageHeader;

public class AnnotationBounds {
	
	/*
	 * Returns true if the annotation would have to be moved to fit inside the scaled image; the annotation itself is not changed
	 */
	public static boolean adjustAnnotation(Annotation annot, ImageHeader scaledHeader, Dimension origSize, int topHeight) {
		// constrainObject is true, so the worker only works out shifts and never calls a setter;
		// forced positioning is off.
		return adjustAnnotationBounds(annot, scaledHeader, origSize, topHeight, false, true, false);
	}
	
	/**
	 * Applies the result to the annotation. With forceBObjNorm set, an overflowing annotation is
	 * moved so that its top sits at y = 10, and autoAdjustNormally makes that move happen even
	 * when it fits; for codes 7 and 9, autoAdjustNormally also forces the shift without
	 * forceBObjNorm.
	 */
	public static final boolean adjustAnnotationWithOptions(Annotation annot, ImageHeader scaledHeader, Dimension origSize, int topHeight, 
			boolean forceBObjNorm, boolean autoAdjustNormally) {
		return adjustAnnotationBounds(annot, scaledHeader, origSize, topHeight, forceBObjNorm, false, autoAdjustNormally);
	}
	
	/*
	 * Scales the annotation position by the width ratio and moves it back inside the image.
	 * When constrainObject is set, only reports whether such a move is needed.
	 */
	private static final boolean adjustAnnotationBounds(Annotation annot, ImageHeader scaledHeader, 
			Dimension origSize, int topHeight, 
			boolean forceBObjNorm, boolean constrainObject, boolean autoAdjustNormally) {
		boolean adjusted = false;
		float widthFactor = 1;
		// Without an original size the factor stays 1, so only the topHeight offset changes
		// positions; e.g. scaled width 500 over original width 1000 gives 0.5, and this one factor
		// scales both x and y.
		if (origSize != null) {
			widthFactor = (float)scaledHeader.getWidth() / origSize.width;
		}
		// Type codes not listed here match no case, so nothing is touched and false is returned.
		switch(annot.getType()) {
		case 1:
			AwtRectangle rect = annot.getRectangle();
			AwtRectangle scaledRect = rect.copy();
			// topHeight is added before scaling, so it is scaled too; e.g. y 100, topHeight 20,
			// factor 0.5 gives 60.
			scaledRect.y = (long)( (rect.y + topHeight) * widthFactor );
			scaledRect.x = (long)( rect.x * widthFactor);
			long shiftY = 0;
			// Only the position is scaled; the copy keeps the original width and height, and those
			// are used for the bounds checks and written back.
			long heightWithMargin = rect.height + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				if (autoAdjustNormally || scaledRect.y + heightWithMargin > scaledHeader.getHeight()) {
					// Subtracting y - 10 leaves the top at exactly 10; e.g. y 300 gives a shift of
					// 290.
					shiftY = scaledRect.y - 10;
				}
			}else{
				if (scaledRect.y + heightWithMargin > scaledHeader.getHeight()) {
					// Shift up by the overflow so bottom plus margin ends at the image height;
					// e.g. y 590, heightWithMargin 40, height 600 gives 30, so y becomes 560.
					shiftY = scaledRect.y + heightWithMargin - scaledHeader.getHeight();
				}
			}	
			long dimy2 = 0;
			// The right edge is checked without a margin; the overflow is subtracted from x.
			if (scaledRect.x + rect.width > scaledHeader.getWidth()) {
				dimy2 = (scaledRect.x + rect.width) - scaledHeader.getWidth();
			}
			// In check-only mode a pure scale change with no overflow still reports false, while
			// the apply path below reports true for it.
			if (constrainObject) {
				if (shiftY != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				scaledRect.y -= shiftY;
				scaledRect.x -= dimy2;
				// The setter runs only when scaling or shifting changed the rectangle.
				if (!scaledRect.equals(rect)) {
					annot.setRectangle(scaledRect.x, scaledRect.y, scaledRect.width, scaledRect.height);
					adjusted = true;
				}
			}
			break;
		case 2:
			LongPoint position = annot.getPosition();
			LongPoint scaledPosition = new LongPoint();
			scaledPosition.yCoord = (long)( (position.yCoord + topHeight) * widthFactor );
			scaledPosition.xCoord = (long)( position.xCoord * widthFactor);
			
			// Height and width come straight from the annotation and are not scaled; only the
			// position is.
			heightWithMargin = annot.getHeight();
			long positionShiftY = 0;
			heightWithMargin = heightWithMargin + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				if (autoAdjustNormally || scaledPosition.yCoord + heightWithMargin > scaledHeader.getHeight()) {
					positionShiftY = scaledPosition.yCoord - 10;
				}
			}else{
				if (scaledPosition.yCoord + heightWithMargin > scaledHeader.getHeight()) {
					positionShiftY = scaledPosition.yCoord + heightWithMargin - scaledHeader.getHeight();
				}
			}
			// dimy2 is reused here to hold the annotation width, not a shift.
			dimy2 = annot.getWidth();
			long positionShiftX = 0;
			if (scaledPosition.xCoord + dimy2 > scaledHeader.getWidth()) {
				positionShiftX = scaledPosition.xCoord + dimy2 - scaledHeader.getWidth();
			}
			if (constrainObject) {
				if (positionShiftY != 0 || positionShiftX != 0) {
					adjusted = true;
				}
			}else{
				scaledPosition.yCoord -= positionShiftY;
				scaledPosition.xCoord -= positionShiftX;
				if (!scaledPosition.equals(position)) {
					annot.setPosition(scaledPosition.xCoord, scaledPosition.yCoord);
					adjusted = true;
				}
			}
			break;
		case 3:
		case 6:
			// These codes take their bounds from the alternate rectangle, but the polygon is what
			// gets rewritten; the rectangle is not set back.
			rect = annot.getAltRectangle();
			scaledRect = rect.copy();
			scaledRect.y = (long)( (rect.y + topHeight) * widthFactor );
			scaledRect.x = (long)( rect.x * widthFactor);
			shiftY = 0;
			heightWithMargin = scaledRect.height + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				if (autoAdjustNormally || scaledRect.y + heightWithMargin > scaledHeader.getHeight()) {                           
					shiftY = scaledRect.y - 10;
				}
			}else{
				if (scaledRect.y + heightWithMargin > scaledHeader.getHeight()) {
					shiftY = scaledRect.y + heightWithMargin - scaledHeader.getHeight();
				}
			}
			dimy2 = 0;
			if (scaledRect.x + scaledRect.width > scaledHeader.getWidth()) {
				dimy2 = scaledRect.x + scaledRect.width - scaledHeader.getWidth();
			}
			if (constrainObject) {
				if (shiftY != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				// rescale and shift the polygon points only when something changes
				if (widthFactor != 1 || shiftY != 0 || dimy2 != 0) {
					PolygonShape polygon = annot.getPolygon();
					for (int i = 0; i < polygon.npoints; i++) {
						// Each point gets the same offset, scale and shifts as the bounds, so the
						// polygon moves together with them; the results are truncated to int.
						polygon.xpoints[i] = (int) (polygon.xpoints[i] * widthFactor - dimy2);
						polygon.ypoints[i] = (int) ((polygon.ypoints[i] + topHeight) * widthFactor - shiftY);
					}
					annot.setPolygon(polygon);
					adjusted = true;
				}
			}
			break;
		case 4:
		case 5:
			position = annot.getPosition();
			scaledPosition = new LongPoint();
			scaledPosition.yCoord = (long)( (position.yCoord + topHeight) * widthFactor );
			scaledPosition.xCoord = (long)( position.xCoord * widthFactor);
			
			LongPoint secondPosition = annot.getSecondPosition();
			LongPoint scaledSecondPosition = new LongPoint();
			scaledSecondPosition.yCoord = (long)( (secondPosition.yCoord + topHeight) * widthFactor );
			scaledSecondPosition.xCoord = (long)( secondPosition.xCoord * widthFactor);
			
			shiftY = 0;
			// These codes use no margin in the overflow tests; the second point is tested after
			// the first shift, and if it still overflows it replaces the shift. E.g. height 600, y
			// values 650 and 700: the shift is 50, then 700 - 50 = 650 exceeds 600, so the shift
			// becomes 100.
			if (scaledPosition.yCoord > scaledHeader.getHeight()) {
				shiftY = scaledPosition.yCoord - scaledHeader.getHeight();
			}
			if (scaledSecondPosition.yCoord - shiftY > scaledHeader.getHeight()) {
				shiftY = scaledSecondPosition.yCoord - scaledHeader.getHeight();
			}
			dimy2 = 0;
			if (scaledPosition.xCoord > scaledHeader.getWidth()) {
				dimy2 = scaledPosition.xCoord - scaledHeader.getWidth();
			}
			if (scaledSecondPosition.xCoord - dimy2 > scaledHeader.getWidth()) {
				dimy2 = scaledSecondPosition.xCoord - scaledHeader.getWidth();
			}
			// Forced mode moves the upper point to y = 10 and moves the other point by the same
			// amount; otherwise the margin of 10 is added only when there is an overflow.
			if (forceBObjNorm) {
				if (autoAdjustNormally || shiftY != 0) {
					shiftY = Math.min((int)scaledPosition.yCoord,	(int)scaledSecondPosition.yCoord) - 10;
				}
			}else if (shiftY != 0){
				shiftY += 10;
			}
			
			if (constrainObject) {
				if (shiftY != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				// Both points move by the same amounts, so the segment keeps its shape and only
				// moves.
				scaledPosition.yCoord -= shiftY;
				scaledSecondPosition.yCoord -= shiftY;
				scaledPosition.xCoord -= dimy2;
				scaledSecondPosition.xCoord -= dimy2;
				if (!scaledPosition.equals(position)) {
					annot.setPosition(scaledPosition.xCoord, scaledPosition.yCoord);
					adjusted = true;
				}
				if (!scaledSecondPosition.equals(secondPosition)) {
					annot.setSecondPosition(scaledSecondPosition.xCoord, scaledSecondPosition.yCoord);
					adjusted = true;
				}
				// counts as adjusted when scaling would change this value
				int nRotation = annot.getRotation();
				int nnRotation = (int)(nRotation * widthFactor);
				if (nnRotation != nRotation) {
					annot.setRotation(nRotation);
					adjusted = true;
				}
			}
			break;
		case 7:
		case 9:
			// The angle is truncated to int, so only exactly 0 or 90 treat the position as the top
			// of the box; any other angle treats the box as extending upward from the position.
			int angle = (int) annot.getAngle();
			position = annot.getPosition();
			long limitWidth = annot.getLimitWidth();
			long limitHeight = annot.getLimitHeight();
			// When the limit is off or its width is below 1, a 100 by 100 box is assumed for the
			// checks.
			if (!annot.isLimitEnabled() || limitWidth < 1) {
				limitWidth = 100;
				limitHeight = 100;
			}
			LongPoint scaledBoxPosition = new LongPoint();
			scaledBoxPosition.yCoord = (long)( (position.yCoord + topHeight) * widthFactor );
			scaledBoxPosition.xCoord = (long)( position.xCoord * widthFactor);
			
			shiftY = 0;
			heightWithMargin = limitHeight + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				if (angle == 0 || angle == 90) {
					if (autoAdjustNormally || scaledBoxPosition.yCoord + limitHeight + 10 > scaledHeader.getHeight()) {
						shiftY = scaledBoxPosition.yCoord - 10;
					}
				}else{
					if (autoAdjustNormally || scaledBoxPosition.yCoord > scaledHeader.getHeight()) {
						// For other angles the forced shift leaves y at limitHeight + 10, so the
						// upward box ends 10 below the top.
						shiftY = scaledBoxPosition.yCoord - limitHeight - 10;
					}
				}
			}else{
				if (angle == 0 || angle == 90) {
					// autoAdjustNormally forces the shift even when the box fits, so shiftY can be
					// negative and move it down; e.g. y 100, limit 100, height 600 gives -390, so
					// y becomes 490.
					if (autoAdjustNormally || scaledBoxPosition.yCoord + heightWithMargin > scaledHeader.getHeight()) {
						shiftY = scaledBoxPosition.yCoord + limitHeight + 10 - scaledHeader.getHeight();
					}
				}else{
					if (autoAdjustNormally || scaledBoxPosition.yCoord > scaledHeader.getHeight()) {
						// For other angles only a position below the image bottom is pulled back,
						// up to the bottom edge with no margin.
						shiftY = scaledBoxPosition.yCoord - scaledHeader.getHeight();
					}
				}
			}
			dimy2 = 0;
			if (scaledBoxPosition.xCoord + limitWidth > scaledHeader.getWidth()) {
				dimy2 = scaledBoxPosition.xCoord + limitWidth - scaledHeader.getWidth();
			}
			if (constrainObject) {
				if (shiftY != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				scaledBoxPosition.yCoord -= shiftY;
				scaledBoxPosition.xCoord -= dimy2;
				// Coordinates are compared one by one, and the setter runs only on a change.
				if (position.xCoord != scaledBoxPosition.xCoord || position.yCoord != scaledBoxPosition.yCoord) {
					annot.setPosition(scaledBoxPosition.xCoord, scaledBoxPosition.yCoord);
					adjusted = true;
				}
			}
			break;
		}
		return adjusted;
	}
	
}
