/*
 * Builds each kind of annotation through one shared, stateless instance returned by getInstance;
 * the constructor is private. Most create methods follow one path. They call a static
 * AnnotationImpl builder with a subject string, usually a numeric code, and colours or geometry.
 * They add the context's parent id, the systemSetting option from its document settings and the
 * size mode ViewerUtil derives from those settings. Then they attach the context and return the
 * result. A few kinds set locked, highlight or smoothing state only after attach. Those reading
 * context.getDocumentConfig() throw NullPointerException on a null context.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Rectangle;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFactory;
import ui.awt.PolygonShape;
import app.document.ViewerSettings;
import app.util.ViewerUtil;

/**
 * This class provides methods for creating instances of Annotations with various properties.
 */

public class DefaultAnnotationFactory implements AnnotationFactory {

    /**
     * Created when the class initialises; the factory keeps no other state, so this one object
     * serves every caller.
     */
    private static final AnnotationFactory instance = new DefaultAnnotationFactory();

    @Override
    public AnnotationList newAnnotationEntry(String owner) {
        // The only method here that does not use a context; the owner string goes straight to the
        // AnnotationList constructor.
        return new AnnotationList(owner);
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createAnnotationInfo(int serial, final AnnotationContext context) {
        // The serial is appended unless it is -1: serial 7 gives subject annotinfo7, serial 0
        // gives annotinfo0, and -1 leaves plain annotinfo.
        String subject = "annotinfo";
        if (serial != -1)
            subject += serial;
            
        // The size mode is computed by ViewerUtil.getSizeMode from the same settings object that
        // the systemSetting option is read from.
        AnnotationImpl result = AnnotationImpl.create(subject, context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                    ViewerUtil.getSizeMode(context.getDocumentConfig()));
        // attach runs after the AnnotationImpl exists and before it is returned, so the caller
        // receives an annotation already tied to this context.
        result.attach(context);
        return result;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createDocumentAnnotation(final AnnotationContext context) {
        // Same build path as createAnnotationInfo and createAnnotationOfType, with the fixed
        // subject Document; createRemoveAnnotation does the same with Remove.
        String subject = "Document";
        AnnotationImpl result = AnnotationImpl.create(subject, context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                    ViewerUtil.getSizeMode(context.getDocumentConfig()));
        result.attach(context);
        return result;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createRemoveAnnotation(final AnnotationContext context) {
        String subject = "Remove";
        AnnotationImpl result = AnnotationImpl.create(subject, context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                    ViewerUtil.getSizeMode(context.getDocumentConfig()));
        result.attach(context);
        return result;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createNamedAnnotation(String label, Color color, 
                                        int subType, final AnnotationContext context) {
        // The caller's label becomes the subject and subType is passed through unchanged; no fill
        // colour is involved.
        AnnotationImpl newAnnot = AnnotationImpl.createWithColor(label, color, 
                    subType, context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                    ViewerUtil.getSizeMode(context.getDocumentConfig()));
        newAnnot.attach(context);
        return newAnnot;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createInkAnnotation(Color color, int width, 
                                        PolygonShape geometry, final AnnotationContext context)
                                                        throws Exception {
        AnnotationImpl newAnnot = AnnotationImpl.createInk(geometry, 
                    context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                    ViewerUtil.getSizeMode(context.getDocumentConfig()));
        newAnnot.attach(context);
        return newAnnot;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createLockedInkAnnotation(Color color, int width, 
                                        PolygonShape geometry, final AnnotationContext context)
                                                        throws Exception {
        AnnotationImpl newAnnot = AnnotationImpl.createInk(geometry, 
                    context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                    ViewerUtil.getSizeMode(context.getDocumentConfig()));
        newAnnot.attach(context);
        // Locking is applied after attach, on an annotation otherwise built exactly as in
        // createInkAnnotation.
        newAnnot.setLocked(true);
        return newAnnot;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createTextAnnotation(Color bkgColor, Color color, 
            int borderWidth, final AnnotationContext context) {
        AnnotationImpl newAnnot = null;
        // A background colour selects createWithBorder, with the fill flag true in that branch and
        // that colour as fill. Without one, createWithColor builds the text annotation from the
        // line colour and border width only.
        if (bkgColor != null)
            newAnnot = AnnotationImpl.createWithBorder("Text", color, borderWidth, 
                        bkgColor != null, bkgColor,
                        context.getParentId(), 
                        context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                        ViewerUtil.getSizeMode(context.getDocumentConfig()));
        else 
            newAnnot = AnnotationImpl.createWithColor("Text", color,
                        borderWidth, 
                        context.getParentId(), 
                        context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                        ViewerUtil.getSizeMode(context.getDocumentConfig()));
        newAnnot.attach(context);
        return newAnnot;
    }

    @Override
    public Annotation createShapeAnnotation(Color bkgColor, int borderWidth, int subType,
                PolygonShape geometry, final AnnotationContext context) throws Exception {
        // The caller picks the kind through subType, which is handed to createShape unchanged
        // along with the fill colour and geometry.
        AnnotationImpl result = AnnotationImpl.createShape(bkgColor, borderWidth, subType,
            geometry, context.getParentId(), 
            context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
            ViewerUtil.getSizeMode(context.getDocumentConfig()));
        result.attach(context);
        return result;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createOvalAnnotation(Color bkgColor, Color color, 
         int borderWidth, final AnnotationContext context, Rectangle bounds) 
                throws Exception {
        // Fill is switched on exactly when bkgColor is non-null; the given bounds go to createOval
        // as they are.
        AnnotationImpl result = AnnotationImpl.createOval("Oval", bkgColor != null, bkgColor,  
               color, borderWidth, context.getParentId(), 
               context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
               ViewerUtil.getSizeMode(context.getDocumentConfig()), 
		       bounds);
        result.attach(context);
        return result;
    }

    /** Create a redact rectangle Annotation with the properties provided. */
    @Override
    public Annotation createRedactRectangleAnnotation(Color bkgColor, Color color, 
                    int borderWidth, final AnnotationContext context, Rectangle bounds) 
                        throws Exception {
        // Built like createRectangleAnnotation except for the leading code, 11 here and 1 there,
        // both under the subject Rectangle.
        AnnotationImpl result = AnnotationImpl.createRectangle(11, 
            "Rectangle", bkgColor, color, borderWidth, context.getParentId(), 
            context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
            ViewerUtil.getSizeMode(context.getDocumentConfig()), bounds);
        result.attach(context);
        return result;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createNoteAnnotation(Color color, final AnnotationContext context, 
        java.awt.Rectangle stickerLocation, boolean startOpen, 
        String theNote, boolean printable) throws Exception {
        // Unlike the other builders, createNote receives the whole context instead of the parent
        // id, system setting and size mode; attach is still called afterwards as usual.
        AnnotationImpl newAnnot = AnnotationImpl.createNote("Note", color,  
            stickerLocation, startOpen, theNote, context,
            printable);
        newAnnot.attach(context);
        return newAnnot;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createRectangleAnnotation(Color bkgColor, Color color, 
                                                int borderWidth, final AnnotationContext context,
												Rectangle bounds) throws Exception {
        // No fill flag is derived here, unlike the oval and filled polygons: bkgColor goes to
        // createRectangle as given, null included.
        AnnotationImpl result = AnnotationImpl.createRectangle(1, 
                "Rectangle", bkgColor, color, borderWidth, context.getParentId(), 
                context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                ViewerUtil.getSizeMode(context.getDocumentConfig()), 
				bounds);
        result.attach(context);
        return result;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createHighlightAnnotation(Color color, 
                                                final AnnotationContext context,
												Rectangle bounds) throws Exception {
        // The one colour serves as both fill and line colour, with border width 0, under subject
        // Highlight.
        AnnotationImpl result = AnnotationImpl.createRectangle(13, 
                "Highlight", color, color, 0, context.getParentId(), 
                context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                ViewerUtil.getSizeMode(context.getDocumentConfig()), bounds);
        result.attach(context);
        // With a null colour the highlight flag is not set, though the annotation is still built
        // and attached.
        if (color != null)
            result.setHighlight(true);
        return result;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createOpenPolygonAnnotation(Color color, int width, 
            final AnnotationContext context, PolygonShape geometry) throws Exception {
        // Uses createPolygon with code 6 and only a line colour; createSmoothPolygonAnnotation
        // makes the same call and then adds smoothing and the closed flag.
        AnnotationImpl newAnnot = AnnotationImpl.createPolygon(6, 
                "OpenPolygon", color, width, context.getParentId(), 
                context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                ViewerUtil.getSizeMode(context.getDocumentConfig()),
                geometry);
        newAnnot.attach(context);
        return newAnnot;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createSmoothPolygonAnnotation(Color color, int width, 
            final AnnotationContext context, PolygonShape geometry,
            boolean closed) throws Exception {
        // The polygon is built with the same code 6 and subject "OpenPolygon" as
        // createOpenPolygonAnnotation. Smoothing (the angle) and the closed flag (its flip,
        // ANGLETOOLFLIP) are applied afterwards, so the subject stays "OpenPolygon" either way.
        AnnotationImpl newAnnot = AnnotationImpl.createPolygon(6, 
                "OpenPolygon", color, width, context.getParentId(), 
                context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                ViewerUtil.getSizeMode(context.getDocumentConfig()),
                geometry);
        newAnnot.attach(context);
        newAnnot.setSmooth(true);
        newAnnot.setClosed(closed);
        return newAnnot;
    }

	/** Create a new Polygon Annotation with the properties provided */
    @Override
    public Annotation createPolygonAnnotation(Color bkgColor, Color color, 
                            int width, final AnnotationContext context, 
                            PolygonShape geometry) throws Exception {
        // The filled polygons share createFilledPolygon and differ only in code and subject: 3
        // Polygon, 14 HighlightPolygon, 12 RedactPolygon. In each, fill is on exactly when
        // bkgColor is non-null.
        AnnotationImpl newAnnot = AnnotationImpl.createFilledPolygon(3, "Polygon", 
                    color, width, bkgColor != null, bkgColor, context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting), 
                    ViewerUtil.getSizeMode(context.getDocumentConfig()),
                    geometry);
        newAnnot.attach(context);
        return newAnnot;
    }

    @Override
    public Annotation createHighlightPolygonAnnotation(Color bkgColor, Color color, 
                            int width, final AnnotationContext context, 
                            PolygonShape geometry) throws Exception {
        AnnotationImpl newAnnot = AnnotationImpl.createFilledPolygon(14, "HighlightPolygon", 
                    color, width, bkgColor != null, bkgColor, context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting), 
                    ViewerUtil.getSizeMode(context.getDocumentConfig()),
                    geometry);
        newAnnot.attach(context);
        return newAnnot;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createRedactPolygonAnnotation(Color bkgColor, Color color, 
                            int width, final AnnotationContext context, 
                            PolygonShape geometry) throws Exception {
        AnnotationImpl newAnnot = AnnotationImpl.createFilledPolygon(
                    12, "RedactPolygon", 
                    color, width, bkgColor != null, bkgColor, context.getParentId(), 
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting), 
                    ViewerUtil.getSizeMode(context.getDocumentConfig()),
                    geometry);
        newAnnot.attach(context);
        return newAnnot;
    }

    /** Create a new Annotation with the properties provided. */
    @Override
    public Annotation createFreehandAnnotation(Color bkgColor, int width, 
            final AnnotationContext context, PolygonShape geometry)
            throws Exception {
        // Freehand goes through createPolygon like the open polygon, with code 10, subject
        // freehand and the bkgColor argument in the line colour position.
        AnnotationImpl newAnnot = AnnotationImpl.createPolygon(10, 
                "freehand", bkgColor, width, context.getParentId(), 
                context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                ViewerUtil.getSizeMode(context.getDocumentConfig()),
                geometry);
        newAnnot.attach(context);
        return newAnnot;
    }

    /**
     * Create stamp annotation based on the provided color.
     */
    @Override
    public Annotation createStampAnnotation(Color color, final AnnotationContext context) {
        // The fill flag is true exactly when color is non-null, so a null colour passes false for
        // it along with the null colour.
        AnnotationImpl newAnnot = AnnotationImpl.createStamp("Stamp", color != null, color,
                context.getParentId(), 
                context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                ViewerUtil.getSizeMode(context.getDocumentConfig()));
        newAnnot.attach(context);
        return newAnnot;
    }

    @Override
    public Annotation createDefaultStampAnnotation(Color color, 
                                          final AnnotationContext context) {
        // Makes the same createStamp call as createStampAnnotation, so both methods build
        // annotations from identical arguments.
        AnnotationImpl newAnnot = AnnotationImpl.createStamp("Stamp", color != null,  
                        color, context.getParentId(), 
                        context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                        ViewerUtil.getSizeMode(context.getDocumentConfig()));
        newAnnot.attach(context);
        return newAnnot;
    }

    @Override
    public Annotation createAnnotationOfType(String subtype, AnnotationContext context) {
        // The subtype string becomes the subject given to AnnotationImpl.create, the same builder
        // the Document and Remove methods use with fixed subjects.
        AnnotationImpl annot = AnnotationImpl.create(subtype, context.getParentId(),
                    context.getDocumentConfig().getStringOption(ViewerSettings.systemSetting),
                    ViewerUtil.getSizeMode(context.getDocumentConfig()));
        annot.attach(context);
        return annot;
    }

	/** Return the singleton instance of the factory */
    public static AnnotationFactory getInstance() {
        // Returns the same object on every call, the one created when the class was initialised.
        return instance;
    }

    /**
     * Private, so code outside this class cannot create further factories.
     */
    private DefaultAnnotationFactory() { }
}
