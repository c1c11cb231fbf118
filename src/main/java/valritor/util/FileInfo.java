/*
 * Plain public-field record; numeric fields start at zero, dirty at false, name at null.
 */
package valritor.util;

public class FileInfo{
	public int pageCount=0;
	public int pageIndex=0;
	public boolean dirty=false;
	public long timestamp=0;
	public String name;
}
