/*
 * Declares how annotation objects are created, with one method per kind, most returning an
 * Annotation bound to the given AnnotationContext. Every method that takes a Rectangle or
 * PolygonShape for the geometry declares throws Exception, so callers must handle a checked
 * failure there, while the methods without geometry declare none.
 */
package ji.annotate.api;

import java.awt.Color;
import java.awt.Rectangle;

import app.annotate.AnnotationContext;
import ui.awt.PolygonShape;

/**
 * Annotation factory - creates annotation instances.
 */
public interface AnnotationFactory {

	/**
	 * Returns app.annotate.AnnotationList, written fully qualified because ji.annotate.api has its
	 * own AnnotationList interface, which the simple name would resolve to in this package.
	 */
	public app.annotate.AnnotationList newAnnotationEntry(String iSpecification);

	public Annotation createNamedAnnotation(String iText, Color iColor, int iSize, AnnotationContext iContext);

	/**
	 * The only creator that also takes a title string and two extra flags, and it still declares
	 * throws Exception because of its Rectangle argument.
	 */
	public Annotation createNoteAnnotation(Color iColor, AnnotationContext iContext, Rectangle iBox, boolean iMotd, String iTitle, boolean iOnTop) throws Exception;

	public Annotation createAnnotationInfo(int iType, AnnotationContext iContext);

	public Annotation createDocumentAnnotation(AnnotationContext iContext);

	public Annotation createRemoveAnnotation(AnnotationContext iContext);

	public Annotation createRectangleAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, Rectangle iBox) throws Exception;

	public Annotation createInkAnnotation(Color iColor, int iWidth, PolygonShape iPolyShape, AnnotationContext iContext) throws Exception;

	public Annotation createShapeAnnotation(Color iColor, int iWidth, int iSize, PolygonShape iPolyShape, AnnotationContext iContext) throws Exception;

	public Annotation createOvalAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, Rectangle iBox) throws Exception;

	public Annotation createRedactRectangleAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, Rectangle iBox) throws Exception;

	public Annotation createHighlightAnnotation(Color iColor, AnnotationContext iContext, Rectangle iBox) throws Exception;

	public Annotation createOpenPolygonAnnotation(Color iColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	/**
	 * Same arguments as createOpenPolygonAnnotation plus one trailing boolean, so the two cannot
	 * be confused at a call site.
	 */
	public Annotation createSmoothPolygonAnnotation(Color iColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape, boolean iFlag) throws Exception;

	public Annotation createPolygonAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createHighlightPolygonAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createRedactPolygonAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createFreehandAnnotation(Color iColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createStampAnnotation(Color iColor, AnnotationContext iContext);

	public Annotation createDefaultStampAnnotation(Color iColor, AnnotationContext iContext);

	public Annotation createTextAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext);

	public Annotation createAnnotationOfType(String iURL, AnnotationContext iContext);

	/**
	 * Same parameter list as createInkAnnotation, in the same order, so only the method name
	 * chooses between them.
	 */
	public Annotation createLockedInkAnnotation(Color iColor, int iWidth, PolygonShape iPolyShape, AnnotationContext iContext) throws Exception;

}
