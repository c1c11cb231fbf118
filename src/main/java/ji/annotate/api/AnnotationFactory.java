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
	 * Builds a whole list from one specification string; every other method here builds a single
	 * annotation.
	 */
	public AnnotationList createAnnotationList(String iSpecification);

	public Annotation createTextAnnotation(String iText, Color iColor, int iSize, AnnotationContext iContext);

	public Annotation createNoteAnnotation(Color iColor, AnnotationContext iContext, Rectangle iBox, boolean iMotd, String iTitle, boolean iOnTop) throws Exception;

	/**
	 * Creates an annotation by numeric type code. The filters treat type codes 8, 11 and 12
	 * specially.
	 */
	public Annotation createAnnotation(int iType, AnnotationContext iContext);

	public Annotation createDefaultAnnotation(AnnotationContext iContext);

	public Annotation createEmptyAnnotation(AnnotationContext iContext);

	/**
	 * The box variants take the rectangle last and declare Exception, so callers must handle a
	 * failed creation.
	 */
	public Annotation createBoxAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, Rectangle iBox) throws Exception;

	/**
	 * The polygon variants take the shape last and also declare Exception.
	 */
	public Annotation createPolygonAnnotation(Color iColor, int iWidth, PolygonShape iPolyShape, AnnotationContext iContext) throws Exception;

	/**
	 * This is the same as createPolygonAnnotation with an extra iSize placed between the width and
	 * the shape.
	 */
	public Annotation createSizedPolygonAnnotation(Color iColor, int iWidth, int iSize, PolygonShape iPolyShape, AnnotationContext iContext) throws Exception;

	public Annotation createFramedAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, Rectangle iBox) throws Exception;

	public Annotation createBorderedAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, Rectangle iBox) throws Exception;

	public Annotation createAreaAnnotation(Color iColor, AnnotationContext iContext, Rectangle iBox) throws Exception;

	public Annotation createOutlineAnnotation(Color iColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createFlaggedOutlineAnnotation(Color iColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape, boolean iFlag) throws Exception;

	public Annotation createFilledPolygonAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createFilledShapeAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createFilledOutlineAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	public Annotation createStrokeAnnotation(Color iColor, int iWidth, AnnotationContext iContext, PolygonShape iPolyShape) throws Exception;

	/**
	 * The color-only, link and text variants declare no checked exception.
	 */
	public Annotation createColorAnnotation(Color iColor, AnnotationContext iContext);

	public Annotation createTintAnnotation(Color iColor, AnnotationContext iContext);

	public Annotation createTwoColorAnnotation(Color iBorderColor, Color iFillColor, int iWidth, AnnotationContext iContext);

	public Annotation createLinkAnnotation(String iURL, AnnotationContext iContext);

	public Annotation createPathAnnotation(Color iColor, int iWidth, PolygonShape iPolyShape, AnnotationContext iContext) throws Exception;

}
