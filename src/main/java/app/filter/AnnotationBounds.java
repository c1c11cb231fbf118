package app.filter;

import java.awt.Dimension;

import ji.annotate.api.Annotation;
import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.image.ImageHeader;

/**
 * Rescales annotation positions from the original page width to a scaled image and keeps them
 * inside its bounds.
 */
public class AnnotationBounds {
	
	/*
	 * Returns true if the annotation would have to be moved to fit inside the scaled image; the annotation itself is not changed
	 */
	public static boolean adjustAnnotation(Annotation annot, ImageHeader scaledHeader, Dimension origSize, int topHeight) {
		// Report only: constrainObject is true, so the annotation is never modified and forced
		// normalising is off.
		return adjustAnnotationBounds(annot, scaledHeader, origSize, topHeight, false, true, false);
	}
	
	public static final boolean adjustAnnotationWithOptions(Annotation annot, ImageHeader scaledHeader, Dimension origSize, int topHeight, 
			boolean forceBObjNorm, boolean autoAdjustNormally) {
		// Applies the move: constrainObject is false, so the annotation's position is written back
		// when it changes.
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
		if (origSize != null) {
			// Scale is the width ratio only, used for both axes; e.g. 1000 / 2000 gives 0.5. With
			// no origSize the factor stays 1.
			widthFactor = (float)scaledHeader.getWidth() / origSize.width;
		}
		switch(annot.getType()) {
		case 1:
			AwtRectangle nannot = annot.getRectangle();
			AwtRectangle annot2 = nannot.copy();
			// topHeight is added before scaling, so the offset is scaled too; e.g. (100 + 20) *
			// 0.5 = 60.
			annot2.y = (long)( (nannot.y + topHeight) * widthFactor );
			annot2.x = (long)( nannot.x * widthFactor);
			long dimx = 0;
			long dimy = nannot.height + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				if (autoAdjustNormally || annot2.y + dimy > scaledHeader.getHeight()) {
					// Forced mode shifts by y - 10, which leaves the top edge at y = 10.
					dimx = annot2.y - 10;
				}
			}else{
				if (annot2.y + dimy > scaledHeader.getHeight()) {
					// Shift up by the overflow so bottom plus margin ends at the image height;
					// e.g. y 590, dimy 40, height 600 gives 30, so y becomes 560.
					dimx = annot2.y + dimy - scaledHeader.getHeight();
				}
			}	
			long dimy2 = 0;
			// Compared with the unscaled width.
			if (annot2.x + nannot.width > scaledHeader.getWidth()) {
				dimy2 = (annot2.x + nannot.width) - scaledHeader.getWidth();
			}
			// Only reports; the shifts are computed but never applied.
			if (constrainObject) {
				if (dimx != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				annot2.y -= dimx;
				annot2.x -= dimy2;
				if (!annot2.equals(nannot)) {
					annot.setRectangle(annot2.x, annot2.y, annot2.width, annot2.height);
					adjusted = true;
				}
			}
			break;
		case 2:
			LongPoint annot1 = annot.getPosition();
			LongPoint annot3 = new LongPoint();
			annot3.yCoord = (long)( (annot1.yCoord + topHeight) * widthFactor );
			annot3.xCoord = (long)( annot1.xCoord * widthFactor);
			
			dimy = annot.getHeight();
			long dimx2 = 0;
			dimy = dimy + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				if (autoAdjustNormally || annot3.yCoord + dimy > scaledHeader.getHeight()) {
					dimx2 = annot3.yCoord - 10;
				}
			}else{
				if (annot3.yCoord + dimy > scaledHeader.getHeight()) {
					dimx2 = annot3.yCoord + dimy - scaledHeader.getHeight();
				}
			}
			dimy2 = annot.getWidth();
			long dimy3 = 0;
			if (annot3.xCoord + dimy2 > scaledHeader.getWidth()) {
				dimy3 = annot3.xCoord + dimy2 - scaledHeader.getWidth();
			}
			if (constrainObject) {
				if (dimx2 != 0 || dimy3 != 0) {
					adjusted = true;
				}
			}else{
				annot3.yCoord -= dimx2;
				annot3.xCoord -= dimy3;
				if (!annot3.equals(annot1)) {
					annot.setPosition(annot3.xCoord, annot3.yCoord);
					adjusted = true;
				}
			}
			break;
		case 3:
		case 6:
			nannot = annot.getAltRectangle();
			annot2 = nannot.copy();
			annot2.y = (long)( (nannot.y + topHeight) * widthFactor );
			annot2.x = (long)( nannot.x * widthFactor);
			dimx = 0;
			dimy = annot2.height + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				if (autoAdjustNormally || annot2.y + dimy > scaledHeader.getHeight()) {                           
					dimx = annot2.y - 10;
				}
			}else{
				if (annot2.y + dimy > scaledHeader.getHeight()) {
					dimx = annot2.y + dimy - scaledHeader.getHeight();
				}
			}
			dimy2 = 0;
			if (annot2.x + annot2.width > scaledHeader.getWidth()) {
				dimy2 = annot2.x + annot2.width - scaledHeader.getWidth();
			}
			if (constrainObject) {
				if (dimx != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				// rescale and shift the polygon points only when something changes
				if (widthFactor != 1 || dimx != 0 || dimy2 != 0) {
					PolygonShape annot4 = annot.getPolygon();
					for (int i = 0; i < annot4.npoints; i++) {
						annot4.xpoints[i] = (int) (annot4.xpoints[i] * widthFactor - dimy2);
						annot4.ypoints[i] = (int) ((annot4.ypoints[i] + topHeight) * widthFactor - dimx);
					}
					annot.setPolygon(annot4);
					adjusted = true;
				}
			}
			break;
		case 4:
		case 5:
			annot1 = annot.getPosition();
			annot3 = new LongPoint();
			annot3.yCoord = (long)( (annot1.yCoord + topHeight) * widthFactor );
			annot3.xCoord = (long)( annot1.xCoord * widthFactor);
			
			LongPoint annot4 = annot.getSecondPosition();
			LongPoint annott4 = new LongPoint();
			annott4.yCoord = (long)( (annot4.yCoord + topHeight) * widthFactor );
			annott4.xCoord = (long)( annot4.xCoord * widthFactor);
			
			dimx = 0;
			// The vertical shift becomes the larger of the two points' overflows; e.g. y1 650, y2
			// 700, height 600 gives 50, then 100.
			if (annot3.yCoord > scaledHeader.getHeight()) {
				dimx = annot3.yCoord - scaledHeader.getHeight();
			}
			if (annott4.yCoord - dimx > scaledHeader.getHeight()) {
				dimx = annott4.yCoord - scaledHeader.getHeight();
			}
			dimy2 = 0;
			if (annot3.xCoord > scaledHeader.getWidth()) {
				dimy2 = annot3.xCoord - scaledHeader.getWidth();
			}
			if (annott4.xCoord - dimy2 > scaledHeader.getWidth()) {
				dimy2 = annott4.xCoord - scaledHeader.getWidth();
			}
			// Forced mode moves the upper point to y = 10 and moves the other point by the same
			// amount; otherwise the margin of 10 is added only when there is an overflow.
			if (forceBObjNorm) {
				if (autoAdjustNormally || dimx != 0) {
					dimx = Math.min((int)annot3.yCoord,	(int)annott4.yCoord) - 10;
				}
			}else if (dimx != 0){
				dimx += 10;
			}
			
			if (constrainObject) {
				if (dimx != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				annot3.yCoord -= dimx;
				annott4.yCoord -= dimx;
				annot3.xCoord -= dimy2;
				annott4.xCoord -= dimy2;
				if (!annot3.equals(annot1)) {
					annot.setPosition(annot3.xCoord, annot3.yCoord);
					adjusted = true;
				}
				if (!annott4.equals(annot4)) {
					annot.setSecondPosition(annott4.xCoord, annott4.yCoord);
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
			int angle = (int) annot.getAngle();
			annot1 = annot.getPosition();
			long limitWidth = annot.getLimitWidth();
			long limitHeight = annot.getLimitHeight();
			// With no usable limit, the box is taken as 100 x 100.
			if (!annot.isLimitEnabled() || limitWidth < 1) {
				limitWidth = 100;
				limitHeight = 100;
			}
			LongPoint nannot1 = new LongPoint();
			nannot1.yCoord = (long)( (annot1.yCoord + topHeight) * widthFactor );
			nannot1.xCoord = (long)( annot1.xCoord * widthFactor);
			
			dimx = 0;
			dimy = limitHeight + 10; // height plus a margin of 10
			if (forceBObjNorm) {
				// At 0 or 90 degrees y is the top of the box; at other angles y is treated as its
				// bottom, so forced mode leaves y at limitHeight + 10.
				if (angle == 0 || angle == 90) {
					if (autoAdjustNormally || nannot1.yCoord + limitHeight + 10 > scaledHeader.getHeight()) {
						dimx = nannot1.yCoord - 10;
					}
				}else{
					if (autoAdjustNormally || nannot1.yCoord > scaledHeader.getHeight()) {
						dimx = nannot1.yCoord - limitHeight - 10;
					}
				}
			}else{
				if (angle == 0 || angle == 90) {
					// autoAdjustNormally forces the shift even when the box fits, so dimx can be
					// negative and move it down; e.g. y 100, limit 100, height 600 gives -390, so
					// y becomes 490.
					if (autoAdjustNormally || nannot1.yCoord + dimy > scaledHeader.getHeight()) {
						dimx = nannot1.yCoord + limitHeight + 10 - scaledHeader.getHeight();
					}
				}else{
					if (autoAdjustNormally || nannot1.yCoord > scaledHeader.getHeight()) {
						dimx = nannot1.yCoord - scaledHeader.getHeight();
					}
				}
			}
			dimy2 = 0;
			if (nannot1.xCoord + limitWidth > scaledHeader.getWidth()) {
				dimy2 = nannot1.xCoord + limitWidth - scaledHeader.getWidth();
			}
			if (constrainObject) {
				if (dimx != 0 || dimy2 != 0) {
					adjusted = true;
				}
			}else{
				nannot1.yCoord -= dimx;
				nannot1.xCoord -= dimy2;
				if (annot1.xCoord != nannot1.xCoord || annot1.yCoord != nannot1.yCoord) {
					annot.setPosition(nannot1.xCoord, nannot1.yCoord);
					adjusted = true;
				}
			}
			break;
		}
		return adjusted;
	}
	
}
