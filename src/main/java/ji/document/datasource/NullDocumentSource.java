/*
 * Inert DocumentSource returned by ByteArraySource.resolveAgainst. Every query answers false, 0 or
 * null, and every void operation does nothing. Callers must therefore be ready for null from
 * methods such as openInputStream, readBytes, getKey and getLocation.
 */
package ji.document.datasource;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.io.BinaryReader;
import app.io.WritableSource;

public class NullDocumentSource implements DocumentSource
{
	/**
	 * Created once in the static initializer; the public field and getInstance give the same
	 * object.
	 */
	public static final NullDocumentSource instance;
	static {
		instance = new NullDocumentSource();
	}

	/**
	 * Private, so other code cannot create further instances.
	 */
	private NullDocumentSource() {
	}

	public static NullDocumentSource getInstance() {
		return instance;
	}

	@Override
	public boolean isTransient() {
		return false;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public boolean isSameLocation( String location ) {
		return false;
	}

	@Override
	public boolean isAvailable( String location ) {
		return false;
	}

	@Override
	public FileNotFoundException getNotFoundError() {
		// Returns null, not an exception; throwing the result would raise NullPointerException.
		return null;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}

	@Override
	public long getLength() throws IOException {
		// Reports an empty source rather than failing.
		return 0;
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public void relocate( String location ) throws IOException {
	}

	@Override
	public void exportTo( String filename, String location, boolean overwrite ) throws IOException {
	}

	@Override
	public String[] promptSelection( boolean allowCancel, Component parent, String title, String description, boolean allowEdit, boolean requireSelection ) throws IOException {
		return null;
	}

	@Override
	public byte[] readBytes( String encoding ) throws UnsupportedEncodingException {
		return null;
	}

	@Override
	public DocumentSource createGzipped( boolean deleteOriginal, String location ) throws Exception {
		// Returns null rather than this, unlike ByteArraySource.
		return null;
	}

	@Override
	public boolean isGzipped() {
		return false;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return null;
	}

	@Override
	public String getEncoding() {
		return null;
	}

	@Override
	public void writeStream( InputStream stream, String location ) throws IOException {
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public DocumentSource resolveAgainst( ParameterResolver resolver, boolean findRemote ) {
		// Returns null, not this singleton.
		return null;
	}

	@Override
	public WritableSource openChannel() throws IOException {
		return null;
	}

	@Override
	public String getLocation() {
		return null;
	}

	@Override
	public BinaryReader openWriter( boolean isUnicode, boolean isBigEndian, int clickStreamPadding, String encoding, boolean allowRewind, boolean cache, boolean encrypt ) throws IOException {
		return null;
	}
}
