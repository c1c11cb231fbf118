package app.filter;

import java.awt.Dimension;
import java.util.Locale;
import java.util.Map;

import app.decode.RasterFilter;
import ji.document.datasource.DocumentSource;
import ji.filter.email.EmlFilter;
import ji.filter.email.MsgFilter;
import ji.filter.external.DecoderDefinition;
import ji.filter.office.asp.xslx.ExcelXlsxFilter;
import ji.filter.office.san.docx.WordFormat;
import ji.filter.office.san.pptx.PowerPointFormat;
import ji.filter.pdf.PdfFilterDelegate;
import app.image.ImageResult;
import app.image.PaintState;
import app.io.BinaryReader;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Chooses the format filter for a document the viewer does not decode itself, opens the document
 * with it and returns the header of the requested page. Each filter is asked whether it accepts
 * the source (by MIME type, or by file extension when no MIME type is known); the first that
 * accepts it and whose open step returns 1 reads the header. The header keeps the filter, which
 * fills the pixels later. When no filter accepts the document, the result is null.
 */
public final class FilterFactory {

	/** Open step result: the filter accepts the document. */
	private static final int ACCEPTED = 1;

	private FilterFactory() {
	}

	/**
	 * Builds the header of a page.
	 *
	 * @param owner       the document or location the page belongs to
	 * @param input       reader over the document data
	 * @param label       name of the document (its file name or URL)
	 * @param dataSource  the document data
	 * @param listener    receives status events
	 * @param context     the viewer context
	 * @param mimeType    content type, or a type token such as "pdf" or "txt"
	 * @param charset     character set or secondary type hint
	 * @param sourceName  id (parent id) to log and read settings under
	 * @param pageIndex   page to read
	 * @return the page header, with filterContext set to the chosen filter, or null when no
	 *         filter accepts the document
	 */
	public static ImageResult create(Object owner, BinaryReader input, String label, DocumentSource dataSource,
			StatusListener2 listener, FilterContext2 context, String mimeType, String charset, String sourceName,
			boolean multiPage, int resolution, int quality, int pageIndex, boolean printable, int limit,
			Dimension pageSize, boolean raw, boolean debug, boolean enabled, PaintState paint,
			Map<String, String> properties, boolean preserved, boolean traced, boolean errorPage, Object extra1,
			Object extra2, Object extra3, Object extra4, Object extra5) throws Exception {
		return open(owner, input, label, dataSource, listener, false, context, mimeType, charset, sourceName,
				multiPage, resolution, quality, pageIndex, printable, limit, pageSize, raw, enabled, paint,
				properties, preserved, traced);
	}

	/**
	 * Builds the header of a page of a container document (for example a message whose
	 * attachments are wanted). The arguments are those of create; secure is handed to the open
	 * step.
	 */
	public static ImageResult createImageHeader(Object owner, BinaryReader input, String label,
			DocumentSource dataSource, StatusListener2 listener, boolean secure, FilterContext2 context,
			String mimeType, String charset, String sourceName, boolean multiPage, int resolution, int quality,
			int pageIndex, boolean printable, int limit, Dimension pageSize, boolean raw, boolean debug,
			boolean enabled, PaintState paint, Map<String, String> properties, boolean preserved, boolean traced,
			boolean errorPage) throws Exception {
		return open(owner, input, label, dataSource, listener, secure, context, mimeType, charset, sourceName,
				multiPage, resolution, quality, pageIndex, printable, limit, pageSize, raw, enabled, paint,
				properties, preserved, traced);
	}

	private static ImageResult open(Object owner, BinaryReader input, String label, DocumentSource dataSource,
			StatusListener2 listener, boolean secure, FilterContext2 context, String mimeType, String charset,
			String sourceName, boolean multiPage, int resolution, int quality, int pageIndex, boolean printable,
			int limit, Dimension pageSize, boolean raw, boolean enabled, PaintState paint,
			Map<String, String> properties, boolean preserved, boolean traced) throws Exception {

		String name = label != null ? label : (owner != null ? owner.toString() : null);
		String ext = extensionOf(name);
		String type = typeToken(mimeType, ext);

		for (FilterContext filter : candidates(mimeType, ext, type, context, sourceName)) {
			if (input != null)
				input.seek(0);
			int status = filter.openDocument(input, name, mimeType, context, secure, sourceName, dataSource, listener,
					true);
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(sourceName, filter.getClass().getName() + " open step for " + name + ": " + status);
			if (status != ACCEPTED)
				continue;

			FilterRequest request = new FilterRequest(owner, input, mimeType, dataSource, listener, pageIndex, charset,
					sourceName, context, multiPage, resolution, quality, name, limit, pageSize, raw, enabled,
					printable, paint, properties, preserved, traced);
			ImageResult header = filter.decode(request, true);
			if (header == null)
				return null;
			header.filterContext = filter;
			if (filter instanceof Filter) {
				header.filter = (Filter) filter;
				header.writer = (Filter) filter;
			}
			if (header.mimeType == null)
				header.mimeType = mimeType;
			if (header.dataSource == null)
				header.dataSource = dataSource;
			if (header.label == null)
				header.label = name;
			return header;
		}
		return null;
	}

	/**
	 * The filters that accept the document, in the order they are tried: raster (the raster page
	 * dispatch; its open step recognises the raster formats from the first bytes), e-mail, Office,
	 * HTML, PDF.
	 */
	private static java.util.List<FilterContext> candidates(String mimeType, String ext, String type,
			FilterContext2 context, String sourceName) {
		java.util.List<FilterContext> list = new java.util.ArrayList<FilterContext>();
		String mime = mimeType != null && mimeType.indexOf('/') >= 0 ? mimeType : mimeForExtension(ext);

		list.add(new RasterFilter());
		EmlFilter eml = new EmlFilter(0);
		if (eml.acceptsFormat(mime)) {
			eml.sourceName = sourceName;
			list.add(eml);
		}
		MsgFilter msg = new MsgFilter(0);
		if (msg.acceptsFormat(mime)) {
			msg.sourceName = sourceName;
			list.add(msg);
		}
		String format = mimeType != null ? mimeType : "";
		if (WordFormat.canHandle(ext, format, false))
			list.add(new WordFormat(sourceName));
		if (PowerPointFormat.canHandle(ext, format, false))
			list.add(new PowerPointFormat(sourceName));
		if (ExcelXlsxFilter.isSupportedFile(ext, format, false))
			list.add(new ExcelXlsxFilter(sourceName));
		HtmlFilter html = new HtmlFilter();
		if (html.supportsMimeType(mimeType != null ? mimeType.toLowerCase(Locale.ENGLISH) : null)) {
			html.sourceName = sourceName;
			list.add(html);
		}

		DecoderDefinition pdf = createPdfDefinition(context, sourceName);
		if (pdf.acceptsMimeType(type) || pdf.acceptsMimeType(ext))
			list.add(new PdfFilterDelegate(context));
		return list;
	}

	/**
	 * The definition of the viewer's PDF decoder for a document.
	 */
	public static DecoderDefinition createPdfDefinition(FilterContext2 parent, String documentId) {
		return new PdfFilterConfig(parent, documentId);
	}

	/** The lower-case extension of a file name or URL (without query), or "" when it has none. */
	static String extensionOf(String name) {
		if (name == null)
			return "";
		String n = name;
		int q = n.indexOf('?');
		if (q >= 0)
			n = n.substring(0, q);
		int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
		int dot = n.lastIndexOf('.');
		if (dot < 0 || dot < slash)
			return "";
		return n.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The type token of a MIME type ("application/pdf" gives "pdf"); a value without '/' is
	 * itself the token; with no type at all, the extension.
	 */
	static String typeToken(String mimeType, String ext) {
		if (mimeType == null || mimeType.length() == 0)
			return ext;
		String t = mimeType.toLowerCase(Locale.ENGLISH);
		int semi = t.indexOf(';');
		if (semi >= 0)
			t = t.substring(0, semi);
		t = t.trim();
		int slash = t.indexOf('/');
		return slash >= 0 ? t.substring(slash + 1) : t;
	}

	/** The MIME type the e-mail filters test for, from the file extension. */
	static String mimeForExtension(String ext) {
		if ("eml".equals(ext))
			return "message/rfc822";
		if ("msg".equals(ext))
			return "application/vnd.ms-outlook";
		return null;
	}
}
