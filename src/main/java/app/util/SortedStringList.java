package app.util;

import ui.awt.AnnotationGroup;

/**
 Represents a text list that sorts itself according
 to the natural ordering of String.
 */
public class SortedStringList {

    /**
     Backing list of the sorted texts.
     */
    protected AnnotationGroup list = null;

    /**
     Create the sorted text list.
     @param initialSize  initial size of the sorted text list
     */
    public SortedStringList(int initialSize) {
        list = new AnnotationGroup("jiSort1", initialSize);
    }

    /**
     Insert item into List, maintaining alphabetical
     order according to the `compareTo( ... )` method of String.
     @param text       text to insert alphabetically into the list
     */
    public void insertSorted(String text) {
        // locate the position to add
        int loc = 0;
        // A linear scan for the first entry greater than text, so new text goes after any equal
        // entries. Duplicates are kept, in insertion order.
        for (loc = 0; loc < list.size(); loc++) {
            // Stored entries are compared through toString().
            if (list.get(loc).toString().compareTo(text) > 0) {
                break;
            }
        }

        // Insert the object at the correct position (if loc = list.size, it is appended)
        list.insertAt(text, loc);
    }

    /**
     Returns number of element on the list.
     @return       the current number of text elements on the text list
     */
    public int size() {
        return (list.size());
    }

    /**
     Removes and returns the text at the head of the list.
     @return       next item in the list, or null when empty
     */
    public String poll() {
        String retVal = null;
        if (list.size() > 0) {
            // The head is always the smallest text by String.compareTo.
            retVal = list.get(0).toString();
            list.removeAt(0);
        }
        return (retVal);
    }

    /**
     Clears the current list.
     */
    public final void clear() {
        list.dispose();
    }

}
