package ji.annotate.filter;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;

/**
 * A filter that keeps every annotation that is included.
 */
public class NoOpFilter implements AnnotationFilter {

	/**
	 * @param iAnnotation  - Annotation
	 *
	 * @return  int  always 0.
	 */
	@Override
	public int matchAnnotation(Annotation iAnnotation) {
		// Always 0 whatever the annotation, so keepAnnotation alone decides.
		return 0;
	}

	@Override
	public boolean keepAnnotation(Annotation iAnnotation) {
		boolean result = true;
		
		// The non-short-circuit & still calls isIncluded, so the result always equals
		// isIncluded().
		result = result & iAnnotation.isIncluded();

		return result;
	}

	/**
	 * @param iAnnotation  the current annotation.
	 *
	 * @return 0.
	 */
	@Override
	public int getJumpIndex(Annotation iAnnotation) {
		return 0;
	}


}
