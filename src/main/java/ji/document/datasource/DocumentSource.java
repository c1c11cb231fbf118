/*
 * Contract for where a document's bytes live and how to reach them: identity and location queries,
 * availability, reading as a stream, bytes or channel, writing new content back, export, gzip
 * conversion and resolving through a ParameterResolver. It is implemented here over a file path,
 * an in-memory buffer and an inert singleton.
 */
package ji.document.datasource;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.io.BinaryReader;
import app.io.WritableSource;

public interface DocumentSource
{
	/**
	 * True only for TemporarySource among the implementations shown.
	 */
	boolean isTransient();

	String getPath();

	boolean isSameLocation( String location );

	boolean isAvailable( String location ) throws IOException;

	FileNotFoundException getNotFoundError();

	boolean isEncrypted();

	long getLength() throws IOException;

	String getDisplayName();

	void relocate( String location ) throws IOException;

	String[] promptSelection( boolean allowCancel, Component parent, String title, String description, boolean allowEdit, boolean requireSelection ) throws IOException;

	WritableSource openChannel() throws IOException;

	BinaryReader openWriter(boolean isUnicode,
	        boolean isBigEndian,
	        int clickStreamPadding,
	        String encoding,
	        boolean allowRewind,
	        boolean cache,
	        boolean encrypt) throws IOException;

	void exportTo( String filename, String location, boolean overwrite ) throws IOException;

	byte[] readBytes(String encoding) throws UnsupportedEncodingException, IOException;

	/**
	 * May return this or a new source, so callers should continue with the returned value.
	 */
	DocumentSource createGzipped( boolean deleteOriginal, String location ) throws Exception;

	boolean isGzipped();

	InputStream openInputStream() throws IOException;

	String getEncoding();

	void writeStream( InputStream stream, String location ) throws IOException;

	String getKey();

	DocumentSource resolveAgainst( ParameterResolver resolver, boolean findRemote );

	String getLocation();
}
