/*
 * Interface that accepts or rejects an entry by its name, and reports whether more entries remain.
 */
package valritor.zip;

public interface ZipChecker
{
    public boolean isEntryAccepted(String entryName);
    public boolean hasMoreEntries();
};
