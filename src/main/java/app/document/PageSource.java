package app.document;

import app.graphic.PageOptions;

public interface PageSource {

    /**
     * Returns the number of data items.
     */
    public int getItemCount();

    /**
     * Returns the number of pages.
     */
    public int getPageCount();

    /**
     * Returns the index of the data item at the index.
     */
    public int getPageIndex(int index);

    /**
     * Returns the label for the page at index.
     */
    public String getPageLabel(int index);

    /**
     * Applies option flags for the page at index to doc. Returns whether defaultOptions was
     * altered.
     */
    public boolean applyPageFlags(Document2 doc, int flags, int index, PageOptions defaultOptions);
}
