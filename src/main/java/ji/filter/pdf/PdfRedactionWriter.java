/*
 * Contract for a writer that burns an annotation list into a redacted document;
 * PdfRedactionWriters creates its server implementation by class name.
 */
package ji.filter.pdf;

import app.annotate.AnnotationList;
import app.document.Document2;
import ji.document.datasource.DocumentSource;
import app.image.ImageResult;
import ji.v1event.BurnerListener;

public interface PdfRedactionWriter {

	public boolean init(Document2 data, String args, String userAction) throws Exception;
		
	public boolean burn(DocumentSource jf, String command, AnnotationList list, ImageResult request, BurnerListener burnerStatus, String start, int pages, int highlightpage) throws Exception ;
	
	public String getErrorMessage();
	
}
