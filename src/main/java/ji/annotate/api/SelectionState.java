/*
 * Handed to AnnotationVisitor.visitAnnotation and extended by DatedState; its annotation reference
 * is typed only as Object.
 */
package ji.annotate.api;

public interface SelectionState {

	Object getAnnotationReference();

	public void setAnySelected(boolean selected);

    public void setScrollDown(boolean scrollDown);

	/**
	 * setSelectedIndex
	 *
	 * @param index int
	 */
	public void setSelectedIndex(int index);

	public void setSelectionMode(int mode);

}
