/*
 * Keeps an annotation that UserFilter keeps and whose type is 11 or 12; because the super check
 * runs first, canEdit is consulted even for other types. duplicate returns a new filter sharing
 * this context.
 */
package ji.annotate.filter;

import app.annotate.AnnotationContext;
import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;

/**
 * User based filter restricted to annotations of type 11 or 12.
 */
public class RedactTypesFilter extends UserFilter {

	public RedactTypesFilter(AnnotationContext iAnnotationContext) {
		super(iAnnotationContext);
	}

	@Override
	public boolean keepAnnotation(Annotation iAnnotation) {
		if (super.keepAnnotation(iAnnotation) && (iAnnotation.getType() == 11 || iAnnotation.getType() == 12)) {
			return true;
		}
		return false;
	}
	
	@Override
	public AnnotationFilter duplicate() {
		return new RedactTypesFilter(user);
	}
}
