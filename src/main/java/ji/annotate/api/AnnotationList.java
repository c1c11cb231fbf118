package ji.annotate.api;

import app.annotate.AnnotationContext;
import ui.awt.AnnotationGroup;
import ui.awt.Described;
import ji.v1event.StatusListener2;

public interface AnnotationList {

	/**
	 * iForce is passed through to the implementation, whose handling decides what it changes.
	 */
	public boolean update(boolean iForce);

	public int getNumberOfAnnotations();

	/**
	 * Obtain a specific annotation
	 *
	 * @param index
	 *
	 * @return Annotation
	 */
	public Annotation getAnnotation(int index);

	/**
	 * Obtain an annotation group.
	 *
	 * @param index
	 * @param iAnnotationId
	 *
	 * @return AnnotationGroup
	 */
	public AnnotationGroup getAnnotationGroup(int index, String iAnnotationId);

	public void bindContext(int iValue, AnnotationContext context);

	/**
	 * Declares Exception, so adding an annotation can fail.
	 */
	public void addAnnotation(Annotation iAnnotation) throws Exception;

	public void clear();

	public Described realDescription();

	public Described getDescription();

	/**
	 * Three separate lookups by string id. Which id each one matches is decided by the
	 * implementation.
	 */
	public Annotation findAnnotation(String iId);

	public Annotation getAnnotationByUniqueId(String id);

	public Annotation getAnnotationById(String iId);

	public void removeAnnotation(String iId, boolean iFlag);

	/**
	 * @return - int the page number.
	 */
	public int getPageNumber();

	public void markDirty();

	/**
	 * Return the page count.
	 *
	 * @return
	 */
	public int getPageCount();

	/**
	 * @param context - AnnotationContext
	 * @param annotationFilter - StatusListener2
	 * @return AnnotationList
	 */
	public AnnotationList filter(AnnotationContext context, StatusListener2 annotationFilter);

	public AnnotationList clipToPage(int pageNumber, AnnotationContext context);

	/**
	 * Starts the key enumeration of keys() afresh.
	 */
	public void reset();

	/**
	 * @return the keys of the list, in list order.
	 */
	public Described keys();

	/**
	 * @return the annotation kept under the given key, or null.
	 */
	public Annotation getAnnotation(String key);

}
