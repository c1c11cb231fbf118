package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A part of a multipart message. Parts can nest through parent and child links, and the body is
 * held in a PartSink.
 */
public interface MultipartPart {
	/**
	 * Line terminator written after each delimiter line.
	 */
	public final static byte[] CRLF = new byte[] { 0x0d, 0x0a };
	/**
	 * Appended after the last delimiter to close the message; see MultipartBuilder.writeParts.
	 */
	public final static byte[] DOUBLE_DASH = new byte[] { 0x2d, 0x2d };

	/**
	 * @param part the parent to set
	 */
	void setParent(MultipartPart part);

	/**
	 * @return the parent
	 */
	MultipartPart getParent();

	/**
	 * Set the content buffer
	 * 
	 * @param body the body to set
	 */
	void setBody(PartSink body);

	/**
	 * @return the fieldName
	 */
	String getName() throws IOException;

	/**
	 * @return the body
	 */
	PartSink getBody();

	/**
	 * Write <code>this</code> part header information to the output stream
	 * 
	 * @param out an output stream
	 * @param boundary the name of the message boundary
	 * @throws IOException
	 */
	void writeHeaders(OutputStream out, String boundary) throws IOException;

	/**
	 * Write the contents of this part
	 * 
	 * @param out stream to write to
	 * @param boundary the HTTP boundary marker
	 * @throws IOException
	 */
	void writeContent(OutputStream out, String boundary) throws IOException;

	/**
	 * @return True if this part is empty
	 */
	boolean isEmpty();

	/**
	 * @return True if the part is supposed to be treated as a file
	 */
	boolean isFile();

	/**
	 * @return True if the part is received in streaming mode
	 */
	boolean isStreaming();

	/**
	 * @return True if the part is the last part
	 */
	boolean isLast();

	/**
	 * @return True if the part is the root part
	 */
	boolean isRoot();

	/**
	 * @return True if the part is a form field
	 */
	boolean isFormField();

	/**
	 * @param name the name of a header
	 * @param value value to match with the corresponding header value
	 * @return True if both header exists and value matches
	 */
	boolean hasHeaderValue(String name, String value);

	/**
	 * @return True if the part is complete
	 */
	boolean isComplete();

	/**
	 * @return the path of the part
	 */
	String getPath();

	/**
	 * @return the filename for uploaded files
	 */
	String getFileName();

	/**
	 * @param name the name of a header
	 * @return the header contents
	 */
	String getHeader(String name);

	/**
	 * @param name the name of an HTTP header
	 * @param defaultValue value to return if no such header
	 * @return a value
	 */
	String getHeaderOrDefault(String name, String defaultValue);

	/**
	 * @return the headers
	 */
	Headers getHeaders();

	/**
	 * @return the rawInput
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * @return the children
	 */
	MultipartPart[] getChildren();

	/**
	 * @return the child list
	 */
	List getChildList();

	/**
	 * Facility to aid release of resources
	 */
	void dispose();

	/**
	 * Add a child to this part
	 * 
	 * @param child a MultipartPart
	 */
	void addChild(MultipartPart child);

}
