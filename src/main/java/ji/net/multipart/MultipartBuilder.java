package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ji.logging.jiLogger;
import ji.http.HttpResponse;
import app.util.LabelledData;

/**
 * The key class for creating a Multipart Request, may also be used for a
 * Multipart Response.
 */
public class MultipartBuilder extends PartBase {

	protected URL url;
	private byte[] boundary;
	protected List<MultipartPart2> parts;
	protected MultipartCommandRequest callback;
	protected int transCode;
	/**
	 * -1 means "no value"; addFieldPart leaves out the matching header for -1.
	 */
	protected int transCodeValue = -1;

	// Constructor
	public MultipartBuilder(String name, PartFactory factory, jiLogger logger, MultipartCommandRequest callback) {
		super(name, factory, new HttpResponse(), logger);
		init(null, callback);
	}

	// Constructor
	public MultipartBuilder(String name, URL url, File bufferArea, jiLogger logger, MultipartCommandRequest callback) {
		super(name, bufferArea, new HttpResponse(), logger);
		init(url, callback);
	}

	/**
	 * Common delegatee construction logic
	 * 
	 * @param url an URL
	 * @param callback a callback (may be a null)
	 */
	private void init(URL url, MultipartCommandRequest callback) {
		this.url = url;
		parts = new ArrayList<MultipartPart2>();
		this.callback = callback;
		// This runs during construction, before subclass fields are assigned, so overrides may
		// only use inherited state. An override that skips generateBoundary leaves the boundary
		// unset and must also replace writeParts.
		setContentType();
		transCode = -1;
	}

	/**
	 * Set the request content Type.
	 */
	protected void setContentType() {
		// The boundary name goes into the Content-Type header as its boundary option.
		String[][] opts = new String[][] { { "boundary", generateBoundary() } };
		requestHeaders.setCookie("Content-Type", "multipart/form-data", opts);
	}

	/**
	 * Set the translation code
	 * 
	 * @param transCode the translation code
	 */
	public void setTransCode(int transCode) {
		this.transCode = transCode;
	}

	/**
	 * Set the translation code value for indexed data
	 * 
	 * @param transCodeValue the data index value associated with a translation
	 *            code
	 */
	public void setTransCodeValue(int transCodeValue) {
		this.transCodeValue = transCodeValue;
	}

	/**
	 * Write an "op" field data part
	 * 
	 * @param clientData is the main part of the name
	 * @param operation supplements the name
	 * @throws IOException
	 */
	public void writeOperation(String clientData, String operation) throws IOException {
		// Example: clientData "doc" and operation "save" give the field op = "doc.save".
		writeField("op", clientData + "." + operation);
	}

	/**
	 * Add an header value
	 * 
	 * @param name header name
	 * @param value header value
	 */
	public void putHeader(String name, String value) {
		requestHeaders.setHeader(name, value);
	}

	/**
	 * Write the contents of all the parts to the stream, then flush and close
	 * the stream.
	 * 
	 * @param stream an output stream
	 * @throws IOException
	 */
	protected void writeParts(OutputStream stream) throws IOException {
		// Each part is preceded by a delimiter line. A final delimiter followed by "--" ends the
		// body, e.g. "----_NextPart_001_1a2b3c--" and CRLF.
		for (Iterator<MultipartPart2> i = parts.iterator(); i.hasNext();) {
			MultipartPart part = i.next();
			stream.write(boundary);
			stream.write(MultipartPart.CRLF);
			part.writeContent(stream, name);
		}
		stream.write(boundary);
		stream.write(MultipartPart.DOUBLE_DASH);
		stream.write(MultipartPart.CRLF);
		stream.flush();
		// The stream is closed here; callers must not write to it afterwards.
		stream.close();
	}

	/**
	 * Hook for subclasses; it does nothing here.
	 */
	protected void prepareConnection(URLConnection connection) {
	}

	/**
	 * Creates a boundary string and resets the internal byte array form.
	 * 
	 * @return a boundary string for the request and request parts
	 */
	protected String generateBoundary() {
		// Example: a millisecond time of 0x1a2b3c gives the name "--_NextPart_001_1a2b3c".
		String boundaryName = "--_NextPart_001_" + Long.toHexString(new Date().getTime());
		try {
			// The header carries the bare name, while the written delimiter adds two more leading
			// dashes, as multipart requires.
			boundary = ("--" + boundaryName).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// Only reached if UTF-8 is unsupported, which the Java platform always supports.
			boundary = ("--" + boundaryName).getBytes();
		}
		return boundaryName;
	}

	/**
	 * Write a boolean field data part
	 * 
	 * @param partName a name for the part
	 * @param value the part boolean value
	 * @param label a translation code
	 * @param withEvents If <b>true</b> an event code depending on the value is
	 *            written with the part
	 */
	public void writeBooleanPart(String partName, boolean value, int label, boolean withEvents) throws IOException {
		if (withEvents) {
			// With events, the event code is 1453 for true and 1454 for false; -1 leaves out the
			// X-Trans-Code-Val header.
			writeBooleanWithCodes(partName, value, label, value? 1453 : 1454);
		}
		else {
			writeBooleanWithCodes(partName, value, label, -1);
		}
	}

	/**
	 * Write boolean field data part with explicit codes
	 * 
	 * @param partName part name
	 * @param value value of the part
	 * @param label part label
	 * @param event event value of the part
	 * @throws IOException
	 */
	public void writeBooleanWithCodes(String partName, boolean value, int label, int event) throws IOException {
		// The label becomes the X-Trans-Code header and the event becomes X-Trans-Code-Val; either
		// is omitted when -1.
		addFieldPart(partName, (value? "true" : "false"), null, label, event, null);
	}

	/**
	 * Write a field data part
	 * 
	 * @param fieldName field name
	 * @param value field data
	 * @throws IOException
	 */
	public void writeField(String fieldName, String value) throws IOException {
		// With both codes at -1, the part gets only the Content-Disposition header.
		addFieldPart(fieldName, value, null, -1, -1, null);
	}

	/**
	 * Write a field data part with a code
	 * 
	 * @param fieldName field name
	 * @param value field data
	 * @param code translation code
	 * @throws IOException
	 */
	public void writeFieldWithCode(String fieldName, String value, int code) throws IOException {
		addFieldPart(fieldName, value, null, code, -1, null);
	}

	/**
	 * Write a field using a command Field
	 * 
	 * @param commandField a command field
	 * @throws IOException
	 */
	public void writeFieldFrom(LabelledData commandField) throws IOException {
		// The translation index is sent as the event code, in the X-Trans-Code-Val header.
		addFieldPart(commandField.getDataName(), commandField.getDataItem(), commandField.getTranslationKey(), commandField.getTranslationCode(),
			commandField.getTranslationIndex(), commandField.getLabelText());
	}

	/**
	 * Add a field to the part list.
	 * 
	 * @param fieldName String
	 * @param value String
	 * @param transKey String
	 * @param transCode int
	 * @param eventCode int
	 * @param labelText data label
	 * @throws IOException
	 */
	protected void addFieldPart(String fieldName, String value, String transKey, int transCode, int eventCode, String labelText) throws IOException {
		// Header order is Content-Disposition with its name parameter, then X-Trans-Key,
		// X-Trans-Code, X-Trans-Code-Val and X-Data-Label. Each optional header is skipped when
		// null or -1.
		final Headers headers = new HeaderList(logger);
		final MultipartPart2 part = new MultipartPart2(headers, name);
		final Header partHeader = new ContentHeader("Content-Disposition", "form-data");
		partHeader.setParam("name", fieldName);
		headers.add(partHeader);
		if (transKey != null) {
			headers.add(new ContentHeader("X-Trans-Key", transKey));
		}
		if (transCode != -1) {
			headers.add(new ContentHeader("X-Trans-Code", Integer.toString(transCode)));
		}
		if (eventCode != -1) {
			headers.add(new ContentHeader("X-Trans-Code-Val", Integer.toString(eventCode)));
		}
		if (labelText != null) {
			headers.add(new ContentHeader("X-Data-Label", labelText));
		}
		// The sink comes from the inherited factory and is set as the part body before any data is
		// written.
		final PartSink sink = source.create(part, null);
		part.setBody(sink);
		// A null value gives a part with an empty body. Text is always encoded as UTF-8.
		if (value != null) {
			sink.write(value.getBytes("UTF-8"));
		}
		parts.add(part);
	}

	/**
	 * Add a file to the part list.
	 * 
	 * @param fieldName field name
	 * @param fileName file name
	 * @param psink a buffer holding the data
	 * @param contentType Content Type value
	 * @param size value of the "size" parameter
	 */
	public void addFilePart(String fieldName, String fileName, PartSink psink, String contentType, long size) {
		final Headers headers = new HeaderList(logger);
		final Header partHeader = new ContentHeader("Content-Disposition", "form-data");
		partHeader.setParam("name", fieldName);
		headers.add(partHeader);
		// Here filename and size are parameters of Content-Type, whereas addPart puts filename on
		// Content-Disposition.
		final Header disposition = new ContentHeader("Content-Type", contentType);
		disposition.setParam("filename", fileName);
		disposition.setParam("size", "" + size);
		headers.add(disposition);
		final MultipartPart2 part = new MultipartPart2(headers, name);
		part.setBody(psink);
		parts.add(part);
	}

	/**
	 * Add a part to the portion list
	 * 
	 * @param fieldName part name
	 * @param part a MultipartPart object
	 */
	public void addPart(String fieldName, MultipartPart part) {
		// Rebuilds the headers. Only the source part's Content-Disposition filename and its
		// Content-Type are carried over; other headers are dropped, and the body is taken from the
		// source part.
		final Headers headers = new HeaderList(logger);
		final Header contentPart = new ContentHeader("Content-Disposition", "form-data");
		contentPart.setParam("name", fieldName);
		headers.add(contentPart);
		final Headers partHeaders = part.getHeaders();
		final Header partHeader = partHeaders.get("Content-Disposition");
		String fileName;
		// The filename is copied only when the source part has a Content-Disposition with a
		// filename parameter.
		if (partHeader != null && (fileName = partHeader.getParam("filename")) != null) {
			contentPart.setParam("filename", fileName);
		}
		final Header fileContent = partHeaders.get("Content-Type");
		if (fileContent != null) {
			headers.add(fileContent);
		}
		final MultipartPart2 newPart = new MultipartPart2(headers, name);
		newPart.setBody(part.getBody());
		parts.add(newPart);
	}

	/**
	 * Close any streams
	 */
	public void dispose() {
		// Releases the base first, then the callback, then every part.
		super.dispose();
		if (callback != null) {
			callback.dispose();
		}
		for (MultipartPart2 part : parts) {
			part.dispose();
		}
	}

}
