/*
 * A contract for filters that fit an annotation list to decoded images, reporting the outcome as a
 * boolean; its forceBObjNorm and top-height parameters match those of AnnotationBounds.
 */
package app.filter;

import app.annotate.AnnotationList;
import app.image.ImageResult;

public interface ImageAnnotationFilter extends FilterInfo {

	public boolean filterAnnotation(AnnotationList annot, ImageResult[] images, boolean forceBObjNorm, int wmTopHeight);
	
	public boolean filterAnnotationWithText(AnnotationList annot, ImageResult[] images, String width, String height, 
			boolean processRotation, Object data, boolean option, int trimLeftLogical);

}
