/*
 * Holds the parsed state of a TIFF file: byte order, version, strip or tile layout, the IFD entry
 * array and a table of entries keyed by tag. putEntry, getEntries and clearEntries create and drop
 * that table lazily. release frees the IFD array first and then clears the table.
 */
package app.filter;

import java.util.Enumeration;
import java.util.Hashtable;

import app.filter.tiff.TiffEntry;

import valritor.logging.jiLogManager;

public class TiffState {

    public int byteOrder = 1,
            version = 0,
            count;
    public boolean hasStrips = false,
            hasTiles = false;
    public boolean isBigEndian = false,
            isPlanar = false;
    public TiffEntry[] ifdEntries = null;

    private Hashtable entries = null;

    public final void putEntry(TiffEntry entry) {
        if (entries == null) {
            entries = new Hashtable();
        }
        // Keys are the tag written as a decimal string, so a second entry with tag 5 replaces the
        // first one stored under "5".
        if (entries.get("" + entry.tag) != null) {
            entries.remove("" + entry.tag);
        }
        entries.put("" + entry.tag, entry);
    }

    public final Enumeration getEntries() {
        // An empty table is created when none exists, so the returned enumeration is never null.
        if (entries == null) {
            entries = new Hashtable();
        }
        return entries.elements();
    }

    public final void clearEntries() {
        try {
            // Empty the hashtable
            if (entries != null) {
                entries.clear();
                // Dropping the table means the next putEntry or getEntries call starts from a
                // fresh one.
                entries = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    public void release() {

        try {

            if (ifdEntries != null) {
                for (int z = 0; z < ifdEntries.length; z++) {
                    // Each entry's data is detached before its slot is cleared.
                    ifdEntries[z].data = null;
                    ifdEntries[z] = null;
                }

                ifdEntries = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }

        clearEntries();

    }
}
