package ji.filter.pdf;

import app.filter.FilterContext2;
import app.filter.FilterFactory;
import app.io.BinaryReader;
import ji.filter.external.DecoderDefinition;
import ji.filter.external.DecoderLoader;
import ji.filter.external.ExternalFilter;
import ji.filter.external.RendererFilter;
import ji.logging.jiLogManagerProxy;

import valritor.logging.jiLogManager;

/**
 * The viewer's PDF filter: a RendererFilter whose engine is the PDF decoder described by the
 * viewer's PDF decoder definition. It also tells whether a document is a PDF and whether the PDF
 * decoder is available in a viewer context.
 */
public class PdfFilter extends RendererFilter {

	/** How far into the data the "%PDF-" header may start. */
	private static final int HEADER_SEARCH_LIMIT = 1024;

	public PdfFilter(FilterContext2 context) {
		super(FilterFactory.createPdfDefinition(context, context.getParentId()),
				new ExternalFilter(context.getEmbeddedImageDecoder(true, "PDF"),
						new jiLogManagerProxy(context.getLogger(), 30), context, context.getParentId()));
		this.sourceName = context.getParentId();
	}

	/**
	 * Whether the PDF decoder can be used in the context: its class can be loaded. With install
	 * set, the decoder's libraries are installed first; with report set, a failure is logged.
	 */
	public static boolean checkContext(FilterContext2 context, boolean install, boolean report) {
		String id = context == null ? null : context.getParentId();
		DecoderDefinition d = FilterFactory.createPdfDefinition(context, id);
		if (install && context != null)
			new DecoderLoader(null).installLibraries(d, context.getStatusListener(), context);
		try {
			Class.forName(d.getDecoderClass(), false, PdfFilter.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			if (report)
				jiLogManager.handleException(id, e);
			return false;
		}
	}

	/**
	 * The open step for PDF: 1 when the data holds a PDF header ("%PDF-" within the first 1024
	 * bytes), 0 when it does not, 6 when it cannot be read. The read position is restored.
	 */
	public static int convertDocument(BinaryReader reader, String id) {
		if (reader == null)
			return 0;
		try {
			long pos = reader.position();
			try {
				reader.seek(0);
				byte[] marker = { '%', 'P', 'D', 'F', '-' };
				int matched = 0;
				for (int i = 0; i < HEADER_SEARCH_LIMIT && !reader.isEndOfFile(); i++) {
					byte b = reader.readByte();
					matched = (b == marker[matched]) ? matched + 1 : (b == marker[0] ? 1 : 0);
					if (matched == marker.length)
						return 1;
				}
				return 0;
			} finally {
				reader.seek(pos);
			}
		} catch (Exception e) {
			jiLogManager.handleException(id, e);
			return 6;
		}
	}
}
