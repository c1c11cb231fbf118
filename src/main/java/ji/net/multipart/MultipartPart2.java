/*
 * Represents one node of a multipart message tree: a header set, an optional body sink, a parent
 * link and a list of children. A tree is built by calling setParent on the enclosing node with the
 * child. That appends the child and calls the child's addChild, which records the enclosing node
 * as its parent. The boolean checks read the Content-Type and Content-Disposition headers or
 * whether any headers exist. writeContent serializes headers, body and children in order, framed
 * by the Content-Type boundary, and dispose releases the body and the whole subtree.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An object model for a multipart subpart.
 *
 */
public class MultipartPart2 implements MultipartPart {
	private Headers headers;
	private PartSink body;
	private MultipartPart parent;
	/**
	 * Children in insertion order; null until the first setParent call and again after dispose, so
	 * readers have to allow for null.
	 */
	private ArrayList parts;
	private String name;

	/**
	 * Constructs an instance initialized with the specified <code>Headers</code>
	 * and name.
	 *
	 * @param headers
	 *            headers for this subpart of the message
	 * @param part_name
	 *            the name of this entry in the overall request
	 */
	public MultipartPart2(Headers headers, String part_name) {
		this.headers = headers;
		name = part_name;
	}

	/**
	 * Adds childPart under this node and then calls childPart.addChild(this), which for this class
	 * stores this node as the child's parent; adding the same part twice appends it twice.
	 */
	@Override
	public void setParent(MultipartPart childPart) {
		if (null == parts) {
			parts = new ArrayList();
		}

		parts.add(childPart);
		childPart.addChild(this);
	}

	/**
	 * Only records the given part as this node's parent; setParent on the enclosing node calls it.
	 */
	@Override
	public void addChild(MultipartPart parent) {
		this.parent = parent;
	}

	@Override
	public MultipartPart getParent() {
		return parent;
	}

	@Override
	public void setBody(PartSink body) {
		this.body = body;
	}

	/**
	 * Decodes the whole body as text using the Content-Type charset parameter, defaulting to
	 * UTF-8; returns null when no body is set.
	 */
	@Override
	public String getName() throws IOException {
		String name = null;
		if (body != null) {
			String encoding = headers.getParam("Content-Type", "charset");
			if (encoding == null) {
				encoding = "UTF-8";
			}
			name = decode(encoding);
		}
		return name;
	}

	@Override
	public PartSink getBody() {
		return body;
	}

	@Override
	public boolean isEmpty() {
		// With headers present, the node counts as empty only if some child is empty, so headers
		// and no children give false; with no headers it is empty only when a body is set.
		boolean result = headers.isEmpty();
		if (!result) {
			if (parts != null) {
				for (int i = 0; !result && i < parts.size(); i++) {
					result = ((MultipartPart) parts.get(i)).isEmpty();
					if (result) {
						break;
					}
				}
			}
		} else
			result = result && body != null;

		return result;
	}


	/**
	 * True only for a Content-Type starting with "multipart", case-sensitive, that carries a
	 * non-empty boundary; a multipart type without one throws IllegalStateException instead of
	 * returning false.
	 */
	@Override
	public boolean isFile() {
		Header contentTypeHeader = headers.get("Content-Type");
		if (contentTypeHeader == null) {
			return false;
		}
		String value = contentTypeHeader.getValue();
		if (value == null) {
			return false;
		}
		if (value.startsWith("multipart")) {
			String boundary = contentTypeHeader.getParam("boundary");
			if (boundary == null) {
				throw new IllegalStateException("Invalid multipart header:  missing boundary value.");
			} else if (boundary.length() == 0) {
				throw new IllegalStateException("Invalid multipart boundary:  boundary value empty.");
			} else {
				return true;
			}
		} else {
			return false;
		}
	}


	@Override
	public boolean isStreaming() {
		Header contentDispositionHeader = headers.get("Content-Disposition");
		if (contentDispositionHeader == null) {
			return false;
		} else {
			return "inline".equals(contentDispositionHeader.getValue());
		}
	}


	/**
	 * Compares the Content-Type value exactly, case included.
	 */
	@Override
	public boolean isLast() {
		Header contentTypeHeader = headers.get("Content-Type");
		if (contentTypeHeader == null) {
			return false;
		} else {
			return "multipart/form-data".equals(contentTypeHeader.getValue());
		}
	}


	/**
	 * Compares the Content-Disposition value exactly, case included.
	 */
	@Override
	public boolean isRoot() {
		Header contentDispositionHeader = headers.get("Content-Disposition");
		if (contentDispositionHeader == null) {
			return false;
		} else {
			return "form-data".equals(contentDispositionHeader.getValue());
		}
	}


	@Override
	public boolean isFormField() {
		return headers.isEmpty();
	}


	@Override
	public boolean hasHeaderValue(String key, String value) {
		return headers.hasValue(key, value);
	}


	@Override
	public boolean isComplete() {
		boolean result = false;
		String disposition = getDisposition();
		if (disposition == null) {
			result = true;
		} else if (disposition.length() > 4) {
			result = "text".equals(disposition.substring(0, 4).toLowerCase(Locale.ENGLISH));
		}
		return result;
	}


	public String getDisposition() {
		String result = null;
		Header contentDispositionHeader = headers.get("Content-Disposition");
		if (contentDispositionHeader != null) {
			result = contentDispositionHeader.getValue();
		}
		return result;
	}


	/**
	 * Returns the Content-Type boundary parameter, which writeBoundary writes as the delimiter.
	 */
	@Override
	public String getPath() {
		return headers.getParam("Content-Type", "boundary");
	}


	@Override
	public String getFileName() {
		// Falls back to "attachment" when the disposition has no filename parameter.
		String name = headers.getParam("Content-Disposition", "filename");
		if (name == null) {
			// should default to something
			name = "attachment";
		}
		return name;
	}


	@Override
	public String getHeader(String key) {
		return headers.getValue(key);
	}


	@Override
	public String getHeaderOrDefault(String key, String param) {
		return headers.getParam(key, param);
	}


	@Override
	public Headers getHeaders() {
		return headers;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return body == null ? null : body.openStream();
	}

	@Override
	public MultipartPart[] getChildren() {
		// Flattens the subtree into the nodes collected by collectFileParts, and returns null
		// rather than an empty array when none qualify.
		ArrayList fileParts = new ArrayList();
		collectFileParts(fileParts);

		if (!fileParts.isEmpty()) {
			MultipartPart[] result = new MultipartPart[fileParts.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = (MultipartPart) fileParts.get(i);

			return result;
		} else
			return null;
	}

	@Override
	public List getChildList() {
		// Returns the live list, which may be null.
		return parts;
	}


	@Override
	public void writeHeaders(OutputStream out, String encoding) throws IOException {
		// Writes the body sink's bytes, not the headers; writeContent uses it for the body
		// section.
		if (body != null) {
			body.writeTo(out);
		}
	}

	@Override
	public void writeContent(OutputStream out, String encoding) throws IOException {
		// Writes the headers, a CRLF, then the body after an opening boundary, then each child
		// after its own boundary, then the closing boundary.
		headers.writeTo(out);
		out.write(CRLF);
		if (body != null) {
			writeBoundary(out, false);
			writeHeaders(out, encoding);
			out.write(CRLF);
		}

		if (parts != null && !parts.isEmpty()) {
			Iterator iterator = parts.iterator();
			MultipartPart child = null;

			while (iterator.hasNext()) {
				writeBoundary(out, false);
				child = (MultipartPart) iterator.next();
				child.writeContent(out, encoding);
				out.write(CRLF);
			}

			// With boundary "b", each child is opened by "--b" plus CRLF, and this closes with
			// "--b--" plus CRLF.
			writeBoundary(out, true);
			out.write(CRLF);
		}
	}

	@Override
	public void dispose() {
		if (body != null) {
			// A close failure on the body is ignored here; a failing child is printed and the loop
			// goes on with the rest.
			try {
				body.close();
			}
			catch (IOException ioex) {
				// ignore
			}
		}

		if (parts != null) {
			int size = parts.size();
			if (size != 0) {
				MultipartPart part = null;
				for (int i = 0; i < size; i++) {
					try {
						part = (MultipartPart) parts.get(i);
						part.dispose();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// After this, parts is null, so getChildList returns null and a repeated dispose skips
			// the children.
			parts.clear();
			parts = null;
		}

		try {
			if (body != null) {
				body.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	@Override
	public String toString() {
		// Appends the headers' text, then the body's toString, or "null" when no body is set.
		StringBuffer result = new StringBuffer();
		result.append(this.headers.toString());
		result.append(this.body);
		return result.toString();
	}

	private String decode(String encoding) throws IOException {
		String name = null;
		try {
			// An unsupported charset such as "x-bogus" leads to one retry with UTF-8, and if UTF-8
			// itself fails the platform default charset is used.
			name = new String(body.toBytes(), encoding);
		} catch (UnsupportedEncodingException e) {
			if ("UTF-8".equals(encoding)) {
				name = new String(body.toBytes());
			} else {
				name = this.decode("UTF-8");
			}
		}

		return name;
	}

	private void collectFileParts(ArrayList fileParts) {
		// A node with a child list, even an empty one, is never collected itself; only nodes
		// without a list whose isEmpty is true are added. Children are cast to MultipartPart2, so
		// any other implementation in the list throws ClassCastException.
		if (parts != null) {
			int size = parts.size();
			for (int i = 0; i < size; i++) {
				((MultipartPart2) parts.get(i)).collectFileParts(fileParts);
			}
		} else if (isEmpty()) {
			fileParts.add(this);
		}
	}

	private void writeBoundary(OutputStream out, boolean close)
			throws UnsupportedEncodingException, IOException {
		// Nothing is written without a boundary parameter. The value is written after two
		// leading dashes; close appends "--".
		if (getPath() != null) {
			out.write("--".getBytes("UTF-8"));
			out.write(getPath().getBytes("UTF-8"));

			if (close) {
				out.write("--".getBytes("UTF-8"));
			}

			out.write(CRLF);
		}
	}
}
