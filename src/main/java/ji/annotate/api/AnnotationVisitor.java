package ji.annotate.api;

/**
 * The visitor receives only the selection state, and it may throw a checked exception.
 */
public interface AnnotationVisitor {

	/**
	 * visitAnnotation
	 *
	 * @param iState SelectionState
	 * @throws Exception
	 */
    public void visitAnnotation(SelectionState iState) throws Exception;

}
