package valritor.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface JarSource {

	public void setSearchNested(boolean recursive);

	/**
	 * Opens the jar from which resources are read.
	 *
	 * @param file
	 * @throws IOException
	 */
	public void open(File file) throws IOException;

	/**
	 * Releases the archive opened by open(File).
	 */
	public void close();

	public URL findResource(String internalPath) throws IOException;

	public boolean isSigned();

	public void reset() throws IOException;

	/**
	 * In JarResourceSource this is the System.currentTimeMillis() value of the last findResource
	 * call, or 0 if none.
	 */
	public long getLastAccessTime();

}
