/*
 * A minimal PDF filter that PdfFilterDelegate picks for server-side burning to PDF. It decodes
 * pages through a PdfDecoder loaded by class name on the first decode. It opens a document by
 * handing the reader to PdfFilter.convertDocument. Logging, listener and decoder-attach calls do
 * nothing, dimensions come back null and post-processing returns the canvas as given.
 */
package ji.filter.pdf;

import app.filter.AnnotationHost;
import app.filter.BaseFilter;
import app.filter.FilterContext2;
import app.filter.FilterRequest;
import app.filter.LabelSource;
import ji.document.datasource.DocumentSource;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.logging.jiLogger;
import ji.v1event.StatusListener2;

public class PdfJavaFilter extends BaseFilter implements AnnotationHost {

    /**
     * Null until the first decode creates it; later decodes reuse the same decoder.
     */
    PdfDecoder decoder;

    @Override
    public void setLogger(jiLogger log) {

    }

    @Override
    public String getRevisionName(String type) {

        return "PDFJava";
    }

    @Override
    public String getFormatName() {

        return "jiFilterPDFJava";
    }

    @Override
    public int[] readDimensions(BinaryReader input, ImageResult request, String arg) throws Exception {

        return null;
    }

    @Override
    public ImageResult decode(FilterRequest request) throws Exception {
        
        if (decoder == null) {
            // Looked up by class name with request.label as the second argument; the class must be
            // present at run time and implement PdfDecoder, or the cast throws.
            decoder = (PdfDecoder) ViewerUtil.createInstance("ji.decoder.pdf.jiPdfBoxDecoder", request.label);
        }
        // The request label doubles as the decode key, and multiplyer is passed as 0.0.
        return decoder.decode(request, request.label, 0.0);

    }

    @Override
    public int openDocument(BinaryReader objStore, String inPath, String outPath, FilterContext2 c, boolean bOverWrite, String userAction, DocumentSource jf, StatusListener2 status, boolean bInSwingWorker) {

        // Only the reader and parent id are used; paths, overwrite flag, source, status and worker
        // flag are ignored, and the conversion's result is the return code.
        return PdfFilter.convertDocument(objStore, c.getParentId());
    }

    @Override
    public void setListener(LabelSource messages) {

    }

    @Override
    public void attachDecoder(ImageResult request, FilterContext2 filterContext) {

    }

    @Override
    public ImageCanvas postProcess(ImageCanvas canvas, FilterRequest request) throws Exception {

        return canvas;
    }

    @Override
    public final boolean removeRevision(String contextType) {
        // Returns ThreadUtil's excluded-type answer for the type without touching this filter's
        // state; final keeps subclasses from overriding it.
        return ThreadUtil.isExcludedType(contextType);
    }

}
