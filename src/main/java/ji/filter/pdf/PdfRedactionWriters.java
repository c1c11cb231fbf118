package ji.filter.pdf;

import app.document.Document2;
import app.document.ViewerSettings;
import app.image.ImageResult;
import app.util.ViewerUtil;

/** helper that looks at a file and decides how it needs to write redacted version */
public class PdfRedactionWriters {
	
	/** Returns the server redaction writer when the file type is set to burn to PDF, else null */
	public static final PdfRedactionWriter createRedactionWriter(Document2 data, ImageResult request) throws Exception {
		// Returns a writer only when three things hold: the document is burning, the viewer runs
		// in server mode, and the request's type (PDF, DOCX or PPTX) has its matching burn-to-PDF
		// option set.
		if(((request.isPdf() && data.isOptionSet(ViewerSettings.burnPDFToPDF)) ||
				(request.isDocx() && data.isOptionSet(ViewerSettings.burnDOCXToPDF)) ||
				(request.isPptx() && data.isOptionSet(ViewerSettings.burnPPTXToPDF))) &&
				data.isBurning() && ViewerUtil.isServerMode()){
			Object o=null;
			// Loaded by class name with the parent id. A ClassCastException is thrown if the class
			// does not implement PdfRedactionWriter.
			o = ViewerUtil.createInstance("ji.server.burner.jiPdfRedactionWriter", data.getParentId());
			return (PdfRedactionWriter)o;
		}
		
		return null;
	}
}
