/*
 * Lets an already-open InputStream stand in wherever a DocumentSource is expected; EmailFilter
 * uses one to pass generated HTML to its renderer. openInputStream hands back the same stream
 * object on every call, so data read by one caller is gone for the next. getKey returns the name
 * given at construction. Every other member returns a fixed null, false or 0, or does nothing,
 * whatever the stream holds.
 */
package lorvarix.filter.email;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import ji.document.datasource.DocumentSource;
import ji.document.datasource.ParameterResolver;
import app.io.BinaryReader;
import app.io.WritableSource;

/**
 * Implementation of DataSource for accessing Stream at low level.
 * Methods for getting data generally aren't used
 * TODO: may want to handle cacheing of files?
 *
 */
public class StreamDataSource implements DocumentSource {
	/**
	 * This class never opens or closes this stream; whoever calls openInputStream reads from it
	 * directly.
	 */
	private final InputStream stream;
	/**
	 * Returned by getKey; EmailFilter passes the key of the original email file here.
	 */
	private final String sourceName;

	/** Construct StreamDataSource object */
	public StreamDataSource(InputStream stream, String sourceName) {
		this.stream = stream;
		this.sourceName = sourceName;
	}

	// The following functions are not supported by stream source
	@Override public boolean isTransient() {return false;}
	/**
	 * The stream has no file behind it, so there is no path.
	 */
	@Override public String getPath() {return null;}
	@Override public boolean isSameLocation(String loc) {return false;}
	@Override public boolean isAvailable(String event) throws IOException {return false;}
	@Override public FileNotFoundException getNotFoundError() {return null;}
	@Override public boolean isEncrypted() {return false;}
	/**
	 * Reports 0 whatever the stream contains.
	 */
	@Override public long getLength() throws IOException {return 0;}
	@Override public String getDisplayName() {return null;}
	@Override public void relocate(String loc) throws IOException {}
	@Override public void exportTo(String from, String to, boolean noEncryption) throws IOException {}
	@Override public String[] promptSelection(boolean promptForFolder, Component dialogParent, String title, String msg, boolean selectMultiple, boolean selectFiles) throws IOException {return null;}
	@Override public WritableSource openChannel() throws IOException {return null;}
	@Override public BinaryReader openWriter(boolean executeScripts, boolean capabilities, int stripes, String accessKey, boolean flagCached, boolean overwriteFilter, boolean asSource) throws IOException {return null;}
	@Override public byte[] readBytes(String loc) throws UnsupportedEncodingException, IOException {return null;}
	@Override public DocumentSource createGzipped(boolean forWriting, String forMode) throws Exception {return null;}
	@Override public boolean isGzipped() {return false;}

	// Implemented by stream
	@Override public InputStream openInputStream() throws IOException {return stream;}
	@Override public String getEncoding() {return null;}
	/**
	 * Incoming data is ignored and the stream is left as it is.
	 */
	@Override public void writeStream(InputStream data, String loc) throws IOException {}// Not supported
	@Override public String getKey() {return sourceName;}
	@Override public DocumentSource resolveAgainst(ParameterResolver resolver, boolean caseSensitive) {return null;}
	/**
	 * Always null, which is why EmailFilter passes the location separately alongside this source.
	 */
	@Override public String getLocation() {return null;}
}
