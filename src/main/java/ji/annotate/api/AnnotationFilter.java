package ji.annotate.api;

/**
 * AnnotationFilter - decides which annotations a pass over a list keeps (burning, saving,
 * printing).
 */
public interface AnnotationFilter {

	/**
	 * @param iAnnotation  - Annotation
	 *
	 * @return  int  - the implementation's match code for the annotation.
	 */
	public int matchAnnotation(Annotation iAnnotation);

	/**
	 * @param iAnnotation  - Annotation
	 *
	 * @return  boolean  - true if the annotation is kept.
	 */
	public boolean keepAnnotation(Annotation iAnnotation);

	/**
	 * @param iAnnotation  - Annotation
	 *
	 * @return  int  - the jump index of the annotation.
	 */
	public int getJumpIndex(Annotation iAnnotation);

}
