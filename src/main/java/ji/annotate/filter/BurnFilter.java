/*
 * Keeps an annotation only when UserFilter keeps it (not excluded, editable by the context's
 * user), it is burned, and its type is not 8. The inherited matchAnnotation dispatches to this
 * override, so it reports 1 or 0 from the narrower test.
 */
package ji.annotate.filter;

import app.annotate.AnnotationContext;
import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;

/**
 * User based filter restricted to burned annotations that are not of type 8.
 */
public class BurnFilter extends UserFilter {

	public BurnFilter(AnnotationContext iAnnotationContext) {
		super(iAnnotationContext);
	}

	@Override
	public boolean keepAnnotation(Annotation iAnnotation) {
		boolean result = false;
		if (super.keepAnnotation(iAnnotation)) {
			boolean testFlag = iAnnotation.getType() == 8;
			result = (iAnnotation.isBurned() && !(testFlag));
		}
		return result;
	}
	
	@Override
	public AnnotationFilter duplicate() {
		return new BurnFilter(user);
	}
}
