/*
 * Holds the metadata of one page image and derives the address it is loaded from. The constructor
 * fills in missing names and starts in index mode, where getSource appends the one-based page
 * index to externalId. Calling setPageIndex switches to an explicit page number for the rest of
 * the object's life. getUrl parses the source as a URL and falls back to the plain string.
 */
package app.document;

import java.net.MalformedURLException;
import java.net.URL;

public class ImageRef {

	public int pageIndex;
	public String internalId;
	private String externalId;
	private String filename;
	private String key;

	public String displayName;
	public String localFilename;
	public String tag;
	public String mimeType;
	public boolean selected;

	private int pageNumber;
	private boolean usesIndex;
	private boolean locked;

	public ImageRef(int pageIndex, String internalId, String externalId, String displayName, String filename, String key, String mimeType,
			String tag, boolean locked, String localFilename) {
		this.pageIndex = pageIndex;
		this.internalId = internalId;
		// An empty internalId is stored as null, so isEditable treats it like no id at all.
		if (this.internalId != null && this.internalId.length() == 0)
			this.internalId = null;
		this.externalId = externalId;
	
		this.usesIndex = true;
		// pageNumber holds -999 until setPageIndex is called, and matchesPageIndex compares
		// against this field, not against pageIndex.
		this.pageNumber = -999;
		this.locked = locked;
		
		// if name is missing, name doubles as filename and display name
		if (displayName == null && filename == null) {
			displayName = filename = "image";
		} else if (displayName == null && filename != null) {
			displayName = filename;
		} else if (filename == null && displayName != null) {
			filename = displayName;
		}

		this.displayName = displayName;
		this.key = key;
		
		this.filename = filename;
		this.mimeType = mimeType;
		this.tag = tag;

		this.selected = false;
	}
	
	public boolean matchesPageIndex(int pageNumber) {
		return (this.pageNumber==pageNumber);
	}

	public String getFilename() {
		return this.filename;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}

	/**
	 * Only a stamp that has an internalId and is locked is read-only.
	 */
	public boolean isEditable() {
		if (this.internalId != null && this.locked)
			return false;
		else
			return true;
	}
	
	public void setPageIndex(int pageNumber) {
		this.pageNumber = pageNumber;
		// Once usesIndex is false, getSource uses pageNumber as given, with no +1.
		this.usesIndex=false;	
	}
	
	public boolean isIndexed() {
		return usesIndex;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public Object getUrl() {
		String sourceUrl = getSource();

		Object result = sourceUrl;
		try {
			// If parsing fails, the plain source string is returned, so callers must handle either
			// a URL or a String.
			result = new URL(sourceUrl);
		} catch (MalformedURLException e) {

		}

		return result;
	}

	public String getSource() {
		if (usesIndex) {
			// For example, externalId "doc" and pageIndex 0 give "doc1".
			return externalId + (this.pageIndex + 1);
		} else {
			return externalId + this.pageNumber;
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(this.getClass().getName());

		buffer.append("index=").append(this.pageIndex).append(":  internalId=").append(this.internalId).append(
				"; \n\texternalId=" + this.externalId).append("; \n\tdisplayName=").append(this.displayName).append(
				"; \n\tfilename=").append(this.filename).append("; \n\tlocalFilename=").append(this.localFilename).append(
				"; \n\tmimeType=").append(this.mimeType).append("; \n\tselected=").append(this.selected);

		return buffer.toString();
	}

}
