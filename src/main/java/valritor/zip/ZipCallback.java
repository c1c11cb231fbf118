/*
 * Interface notified with each entry's name and directory flag, and with progress as an integer
 * percent.
 */
package valritor.zip;

public interface ZipCallback
{
    public void onEntry(String entryName, boolean isDirectory);
    public void onProgress(int percent);
}
