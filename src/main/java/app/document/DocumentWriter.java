package app.document;

import java.io.OutputStream;

import app.net.DataSourceLoader;

/**
 * Basic services needed to write a document.
 */

public interface DocumentWriter {
	/**
	 * Check if this writer is ready.
	 */
	boolean isReady();
	
	/**
	 * Enumerate the list of items.
	 */
	ImageRef[] getItems() throws Exception;
	
	/**
	 * Obtain information about items needed to access the actual file.
	 */
	ImageRef[] getAlternates() throws Exception;
	
	/**
	 * Write a document to a specific output stream
	 *
	 * @param ds Image reference to be converted.
	 * @param os Output stream to receive the data.
	 * @param dsl The data source loader used to access the input file.
	 * @throws Exception An exception is thrown if anything doesn't work.
	 */
	void writeDocument(ImageRef ds, OutputStream os, DataSourceLoader dsl) 
		throws Exception;
}
