package app.document;

import java.util.Enumeration;

import app.util.ViewerUtil;

import app.util.WritablePropertyMap;

import valritor.logging.jiLogManager;

/*
 * Container class for page list of a document.
 * The structure is capable to hold additional
 * page informations as well as attributes the represent
 * the current state of an opened document.
 */

public class PageList {
	/**
	 * Stays null unless labels are given; getLabel then returns null.
	 */
	private String[] labels = null;
	private Entry[] pages;
	private String[] urls;
	private String title;
	private int index = 0;
	
	/**
	 * Constructor called when a new PageList-Instance is created.
	 * 
	 * @param names String array of names of all pages
	 * @param labels String array of labels of all pages
	 * @param urls Urls is an array with one String per page pointing to a link
	 * 			   or null with no link for the depending page
	 * @param title String of the document's title
	 */
	public PageList(String[] names, String[] labels, String[] urls, String title) { 
		// names must not be null. labels and urls are kept as the given arrays, and their lengths
		// are not checked against names.
		this.pages = new Entry[names.length];
	    for (int i = 0; i < names.length; i++) {
			this.pages[i] = new Entry(names[i]);
	    }
		this.labels = labels;
		this.urls = urls;
		this.title = title;
	}
	
	/**
	 * Constructor. The page and label arrays are allocated with the given
	 * sizes if these are positive; their entries stay empty.
	 * @param pages number of pages
	 * @param labels number of labels
	 */
	public PageList(int pages, int labels) { 
		// With a count of zero or less the array stays null, so hasPages is false and getPageCount
		// returns 0.
		if (pages > 0) {
			this.pages = new Entry[pages];
		}
		
		if (labels > 0) {
			this.labels = new String[labels];
		}
	}
	
	/**
     * Returns the contained page list as List of Strings
     *
     */
	public String[] getNames() {
		String[] names = null;
		// Returns null, not an empty array, when there are no pages.
		if (pages != null && pages.length > 0) {
			names = new String[pages.length];
			for (int i = 0; i < pages.length; i++) {
				names[i] = getName(i);
			}
		}
		
		return names;
		}

	/**
	 * Returns true if this object holds any page data.
	 */
	public boolean hasPages() {
		return pages != null && pages.length > 0;
	}
	
	/**
	 * Replace entry of pagelist at "index" position.
	 * 
	 * @param index The position the page is to get.
	 * @param newName The new name/reference of the specific page.
	 */
	public void replacePage(int index, String newName) {
		// An index out of range or a missing page array is silently ignored, unlike setPageInfo,
		// which throws.
		if (pages != null && index >= 0 && pages.length > index) {
			if (pages[index] != null) {
				// Releasing empties the old entry's info map, so anyone still holding that map
				// sees it cleared.
				pages[index].release();
			}
			
			pages[index] = new Entry(newName);
		}
	}
	
	/**
	 * Returns the label of the current page or <code>null</code> if there is none.
	 */
	public String getLabel() {
		if (labels != null && index >= 0 && index < labels.length) {
			return labels[index];	
		}
		return null;
	}
	
	/**
	 * Getter for pageindex.
	 * @return index of the current page as integer
	 * 
	 */
	public int getIndex() {
		return this.index;
	}
	
	public int getPageCount() {
		return (pages != null) ? pages.length : 0;
	}
	
	/**
	 * Getter for all labels of pages
	 * @return a String Array that holds all labels of each page
	 */
	public String[] getLabels () {
		return this.labels;
	}
	
	
	/**
	 * Returns the Document Title.
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Returns the Document Url (per page).
	 */
	public String[] getUrls() {
		return this.urls;
	}

	/**
	 * Make the specified page the current one if it has a non-empty name.
	 */
	public boolean selectPage(int page) {
		boolean ok = false;
		
		if (pages != null && page >= 0 && page < pages.length) {
			// A page with an empty name is refused, and the current index stays as it was.
			if (pages[page] != null && !ViewerUtil.isEmpty(pages[page].name)) {
				this.index = page;
				ok = true;
			} 
		}
		
		return ok;
	}
	
	/**
	 * Obtain the name of the currently selected page.
	 */
	public String getCurrentName() {
		if (index >= 0) {
			return getName(index);
		}
		return null;
	}
	
	/**
	 * Obtain the name of the specified page.
	 */
	
		public String getName(int page) {
		// Returns null for a missing array, an index out of range or an empty slot.
		if (pages ==  null) {
			return null;
		}
		if (page >= 0 && page < pages.length) {
			if (pages != null && pages[page] != null) {
				return pages[page].name;
			}
			return null;
		} 
		return null;
	}
	
	/**
	 * Check document structure: all page entries must have a non-empty name.
	 * @return <code>null</code> if everything is fine, otherwise a String with
	 * 		   comma separated indices of affected entries.
	 */
	public String listInvalidPages() {
			
		// For example, entries 1 and 3 without a name give "1, 3". If entry 0 has no name, only
		// "0" is returned.
		StringBuffer sb = new StringBuffer();
	
		if (pages != null) {
			for (int page = 0; page < pages.length; page++) {
				if (pages[page] == null || ViewerUtil.isEmpty(pages[page].name)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(page);
					if (page == 0) {
						/*
						 * If the first page is invalid, only that one is reported.
						 */
						break;
					}
				}
			}
		}
		
		// Null rather than an empty string means every entry is valid.
		return sb.length() == 0 ? null : sb.toString();
	}
	
	/**
	 * Set associated info to a page.
	 */
	public void setPageInfo(int page, WritablePropertyMap info) {
		// When there are no pages the count is 0, so every index throws.
		if (page < 0 || page >= getPageCount()) {
			throw new ArrayIndexOutOfBoundsException(page);
		}
		pages[page].info = info;
	}
	
	/**
	 * Obtain info associated with a page or <code>null</code> if no
	 * info sources was attached.
	 */
	public WritablePropertyMap getPageInfo(int page) {
		if (page < 0 || page >= getPageCount()) {
			throw new ArrayIndexOutOfBoundsException(page);
		}
		return pages[page].info;
	}
	
	/**
	 * Free all references.
	 */
	public void clear() {
		labels = null;
		if (pages != null) {
			// A failure is logged rather than thrown, and pages is still set to null afterwards.
			try {
				for (int i = 0; i < pages.length; i++) {
					if (pages[i] != null) {
						pages[i].release();
					}
					pages[i] = null;
				}
			} catch (Exception e) {
				jiLogManager.handleException(null, e);
			}
			pages = null;
		}
	}

	
	/**
	 * Holds information about an entry of the page list.
	 */
	private class Entry {
		String name;
		WritablePropertyMap info;
		
		Entry(String name) {
			this.name = name;
			this.info = null;
		}
		
		/**
		 * Empties the attached map before dropping it, so any shared reference to it ends up empty
		 * too.
		 */
		private void release() {
			name = null;
			if (info != null) {
				Enumeration e = info.keys();
				while (e.hasMoreElements()) {
					info.remove(e.nextElement());
				}
				info = null;
			}
		}
	}
}
