/*
 * Parses one MIME entity of an EML message from a BinaryReader: it reads and unfolds the header
 * block, records where the body starts, and, when loading is requested, scans the body to find
 * where it ends. A multipart entity recurses, building a child for each part delimited by its
 * boundary parameter for as long as each child stops at a next-part delimiter. Each loaded entity
 * registers itself with the EmlMessage after its children do. Attachment, inline and body-text
 * status come from Content-Type, Content-Disposition, Content-ID and Content-Location. The
 * reader's position is shared state: findBoundary can move it to just after the delimiter line it
 * stopped at, and the next sibling reads its headers from there.
 */
package lorvarix.filter.email.eml;

import java.util.Locale;
import java.util.Vector;

import app.io.BinaryReader;
import ji.logging.jiLogManagerProxy;
import ji.net.multipart.ContentHeader;
import ji.net.multipart.Header;
import ji.net.multipart.HeaderList;
import ji.net.multipart.HeaderMatcher;
import ji.net.multipart.Headers;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

class MimePart {
	private HeaderList headers;
	/**
	 * Null for a part built through the package-visible constructor; isTopLevel tests this, and
	 * findBoundary then lets the part run to reader.position().
	 */
	private String parentBoundary;
	private String contentType;
	private String name;
	private String charset;
	private String description;
	private String fileName;
	/**
	 * Value of reader.length() right after the header block; loadData seeks back here before
	 * reading the body.
	 */
	private long startOffset;
	/**
	 * Set by findBoundary to the offset of the first dash of the delimiter that ends this part, or
	 * to reader.position() when there is no delimiter or no parent boundary.
	 */
	private long endOffset;
	/**
	 * Created at the first child attempt, so it can be empty when no child was valid; it stays
	 * null for non-multipart types or a multipart without a boundary parameter.
	 */
	private Vector<MimePart> parts;
	private boolean attachment;
	private boolean inline;
	private boolean bodyText;
	private boolean located;
	// 0 = searching, 1 = closing boundary found, 2 = next part boundary found
	private int scanState;
	private String logContext;

	final String boundaryPrefix = "boundary=";

	/**
	 * With flag false, loadData must be called later, and only on a valid part, since it reads
	 * headers and contentType.
	 */
	MimePart(boolean flag, BinaryReader reader,
			EmlMessage message, StatusListener2 listener,
			String logContext) throws Exception {
		this(flag, reader, null, message, listener,
				logContext);
	}

	private MimePart(boolean flag, BinaryReader reader,
			String parentBoundary, EmlMessage message,
			StatusListener2 listener, String logContext)
			throws Exception {
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(message.logId,
					"Loading message data.");
		headers = new HeaderList(new jiLogManagerProxy(logContext));
		this.parentBoundary = parentBoundary;
		attachment = false;
		bodyText = false;
		located = false;
		scanState = 0;
		this.logContext = logContext;
		boolean headersOk = readHeaders(reader);
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(message.logId, "Headers read");
		}
		// An empty or unparseable header block leaves headers null, which makes isValid false.
		if (headers.isEmpty2() || !headersOk) {
			headers = null;
			return;
		}
		// The header reader stops just after the blank line, so the body begins here.
		startOffset = reader.length();
		Header contentTypeHeader = headers.get("Content-Type");
		if (contentTypeHeader == null) {
			headers.clear();
			headers = null;
			return;
		}
		contentType = contentTypeHeader.getValue();
		charset = contentTypeHeader.getParam("charset");
		name = contentTypeHeader.getParam("name");
		if (flag)
			loadData(message, reader, listener);
	}

	void loadData(EmlMessage message,
			BinaryReader reader, StatusListener2 listener)
			throws Exception {
		Header contentTypeHeader = headers.get("Content-Type");
		reader.seek(startOffset);
		// Skips the preamble up to the first delimiter of this part's own boundary, then builds
		// children.
		if (contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart")) {
			MimePart part = null;
			String boundary = contentTypeHeader.getParam("boundary");
			if (boundary != null) {
				findBoundary(boundary, reader, listener);
				do {
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						jiLogManager.logText(message.logId,
								"Loading multi-part data.");
					// Each child gets this boundary as its parent boundary and loads itself, so it
					// stops at the next delimiter; the loop repeats only while a child found a
					// next-part delimiter (scanState 2), and an invalid child is never loaded, so
					// its scanState of 0 ends the loop.
					part = new MimePart(true,
							reader, boundary, message,
							listener, logContext);
					if (parts == null)
						parts = new Vector<MimePart>();
					if (part.isValid())
						parts.addElement(part);
				} while (part.scanState == 2);
			}
		} else if ("message/rfc822".equalsIgnoreCase(contentType)) {
			// The embedded message's own header block is read into this part's header list so its
			// Subject can name the file, e.g. Subject 'Report' gives name 'Report' and file name
			// 'Report.eml'.
			attachment = true;
			readHeaders(reader);
			fileName = headers.getValue("Subject");
			if (fileName == null) {
				fileName = "email.eml";
				name = "attached email";
			} else {
				name = fileName;
				fileName = fileName + ".eml";
			}
		} else {
			Header dispositionheader = headers.get("Content-Disposition");
			if (dispositionheader != null) {
				// Only the value 'attachment' (any case) marks an attachment; any other value, or
				// an inline parameter, marks the part inline.
				attachment = "attachment".equalsIgnoreCase(dispositionheader.getValue());
				fileName = dispositionheader.getParam("filename");
				inline = dispositionheader.hasParam("inline") || !attachment;
			} else {
				// With no disposition, a Content-ID alone makes the part inline, and the file name
				// falls back to the Content-Type name parameter.
				if (headers.contains("Content-ID"))
					inline = true;
				fileName = headers.getParam("Content-Type", "name");
			}
		}
		// For a multipart, this scan starts after the children have consumed its own closing
		// delimiter.
		findBoundary(parentBoundary, reader, listener);
		description = headers.getValue("Content-Description");
		bodyText = !attachment
				&& ("text/html".equalsIgnoreCase(contentType) || "text/plain"
						.equalsIgnoreCase(contentType));
		if (headers.get("Content-ID") == null) {
			located = headers.get("Content-Location") != null;
		} else {
			located = true;
		}
		// A file name forces attachment unless the part is located body text.
		if (!bodyText || !located) {
			if (fileName != null)
				attachment = true;
		}
		// Children reach message.addPart before their parent.
		message.addPart(this);
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(message.logId,
					"Message data loaded: " + fileName);
		}
		// Event type 4 carries endOffset as a percentage of reader.position(), truncated to an
		// int.
		notifyStatus(
				listener,
				new StatusEvent(this, 4, String.valueOf((int) (endOffset
						/ (double) reader.position() * 100D))));
	}

	public Headers getHeaders() {
		return headers;
	}

	protected boolean isLocated() {
		return located;
	}

	/**
	 * Scans 2048-byte chunks for '--' followed by boundary s, setting scanState to 1 for a closing
	 * delimiter and 2 for a next-part delimiter; the dash count and matched-byte count persist
	 * across chunk edges.
	 */
	private void findBoundary(String s, BinaryReader reader,
			StatusListener2 listener) throws Exception {
		scanState = 0;
		if (s != null) {
			byte bytes[] = s.getBytes();
			byte chunk[] = new byte[2048];
			int dataLength = -1;
			int dashCount = 0;
			int dataOffset = -1;
			// The value reader.length() gives before each chunk is read is the base for turning
			// chunk indexes into offsets.
			long currentOffset = reader.length();
			readloop: while ((dataLength = reader.read(chunk)) != -1) {
				int bi = 0;
				outerloop: while (bi < dataLength) {
					// Example: chunk base 1000 and boundary 'abc', with '--abc' at indexes 10 to
					// 14 followed by CR, give state 2 at index 15, so 1000 + 15 - 3 - 2 = 1010,
					// the first dash; '--abc--' leaves index 17, and 1000 + 17 - 3 - 4 = 1010 as
					// well.
					if (scanState != 0) {
						if (scanState == 2)
							endOffset = currentOffset + bi - bytes.length - 2L;
						else
							endOffset = currentOffset + bi - bytes.length - 4L;
						for (; bi < dataLength && chunk[bi++] != '\n';)
							;
						// The reader moves to just after the delimiter line's newline only when
						// endOffset + 1 is below reader.position().
						if (endOffset + 1L < reader.position())
							reader.seek(currentOffset + bi);
						break readloop;
					}
					if (dataOffset != -1) {
						// Once the whole boundary matches, two more dashes make a closing
						// delimiter, and any other byte makes a next-part delimiter without being
						// consumed.
						if (dataOffset == bytes.length) {
							if (chunk[bi] == '-') {
								dashCount++;
								bi++;
								if (dashCount == 2) {
									dataOffset = 0;
									scanState = 1;
								}
							} else {
								dataOffset = 0;
								scanState = 2;
							}
							continue;
						}
						// A byte that differs from the boundary drops the candidate and is
						// rescanned from the top of the loop.
						dashCount = 0;
						do {
							if (dataOffset >= bytes.length
									|| bi >= dataLength)
								continue outerloop;
							if (bytes[dataOffset] != chunk[bi]) {
								dataOffset = -1;
								continue outerloop;
							}
							dataOffset++;
							bi++;
						} while (true);
					}
					// Two dashes in a row start a boundary match; any other byte skips to the end
					// of the line.
					if (chunk[bi] == '-') {
						dashCount++;
						bi++;
						if (dashCount == 2) {
							dataOffset = 0;
						}
						continue;
					}
					for (; bi < dataLength && chunk[bi++] != '\n';)
						;
					dashCount = 0;
				}
				currentOffset = reader.length();
				notifyStatus(
						listener,
						new StatusEvent(this, 4, String
								.valueOf((int) (currentOffset
										/ (double) reader.position() * 100D))));
			}
			// A closing delimiter that ends exactly at the end of the data gets no further pass,
			// so its start is computed from reader.position() here.
			if (scanState == 1 && dataLength == -1) {
				endOffset = reader.position() - bytes.length - 4L;
			}
			// Without any delimiter before the end of the data (a truncated message), the part runs
			// to the end, as with no boundary.
			if (scanState == 0) {
				endOffset = reader.position();
			}
		} else {
			endOffset = reader.position();
		}
	}

	String getFileName() {
		return fileName;
	}

	String getName2() {
		return name;
	}

	/**
	 * Exact, case-sensitive comparison with the whole Content-Type value, unlike the
	 * case-insensitive checks in loadData.
	 */
	boolean isContentType(String s) {
		return s.equals(contentType);
	}

	boolean matchesFilter(HeaderMatcher matcher) {
		return matcher != null ? matcher.matches(headers) : headers != null;
	}

	boolean isValid() {
		return matchesFilter(null);
	}

	boolean hasTransferEncoding(String s) {
		return s.equalsIgnoreCase(headers
				.getValue("Content-Transfer-Encoding"));
	}

	boolean isAttachment() {
		return attachment;
	}

	boolean isTopLevel() {
		return parentBoundary == null;
	}

	boolean isBodyText() {
		return bodyText;
	}

	String getHeader(String s) {
		return headers == null ? null : headers.getValue(s);
	}

	String getCharset() {
		return charset;
	}

	long getStartOffset() {
		return startOffset;
	}

	long getEndOffset() {
		return endOffset;
	}

	@Override
	public String toString() {
		return (new StringBuffer(getClass().getName())).toString();
	}

	/**
	 * Reads lines up to the blank line that follows the first header, appending lines that start
	 * with a space or tab to the header before them (leading whitespace kept); blank lines and
	 * continuation lines before any header are dropped, and reading stops after a failed parse.
	 */
	private boolean readHeaders(BinaryReader reader) throws Exception {
		String s = "";
		String next = null;
		boolean ok = true;
		// Each readString call is limited to 1024, or to reader.position() when that is smaller.
		int i = 1024;
		if (reader.position() < 1024L)
			i = (int) reader.position();
		boolean blank = true;
		for (; (next = reader.readString(i)) != null && ok;) {
			if (next.startsWith(" ") || next.startsWith("\t")) {
				if (!blank)
					s = s + next;
				next = null;
			} else {
				if ("".equals(next)) {
					if (!blank)
						break;
					next = null;
				} else if (s == null) {
					s = next;
					next = null;
				} else {
					// A new header line completes the pending one, which is parsed before the new
					// line takes its place; the initial empty s is skipped by the length check.
					String trimmedString = s.trim();
					if (trimmedString.length() > 0)
						ok = parseHeader(trimmedString);
					s = null;
				}
			}
			if (next != null) {
				s = next;
				blank = false;
			}
		}
		// The last header is still pending when the loop ends.
		if (s != null)
			ok = parseHeader(s.trim());
		return ok;
	}

	/**
	 * Returns false only when ContentHeader rejects the line; extension headers count as parsed
	 * but are only logged, not stored.
	 */
	private boolean parseHeader(String s) {
		boolean flag = false;
		ContentHeader header = new ContentHeader(s, new jiLogManagerProxy(
				logContext));
		if (header.isValid()) {
			if (header.isExtensionHeader()) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
					jiLogManager.logText(logContext, "Custom Header: " + s);
				}
			} else {
				headers.add(header);
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * Prefers Content-ID, dropping its first and last characters when it starts with '<' (for
	 * example '<img1@x>' becomes 'img1@x') and adding a Content-ID header with that value;
	 * otherwise it returns Content-Location, or null.
	 */
	public String getContentId() {
		String contentid = null;
		if (headers.contains("Content-ID")) {
			contentid = headers.getValue("Content-ID");
			if (contentid.startsWith("<")) {
				contentid = contentid.substring(1, contentid.length() - 1);
				headers.add(new ContentHeader("Content-ID", contentid));
			}
		} else if (headers.contains("Content-Location")) {
			contentid = headers.getValue("Content-Location");
		}
		return contentid;
	}

	public String getTransferEncoding() {
		return headers.getValue("Content-Transfer-Encoding");
	}

	private void notifyStatus(StatusListener2 listener,
			StatusEvent event) {
		if (listener == null)
			return;
		listener.statusChanged(event);
	}

	public boolean isInline() {
		return inline;
	}
}
