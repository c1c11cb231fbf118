package ji.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlParser;

/**
 * An XML document kept in a file (UTF-8, with the DOCTYPE its subclass names): the root node is
 * made by the subclass and filled from the file when the file exists. isOutdated tells whether the
 * file has changed since it was read.
 */
public abstract class PersistentDocument
{
	/** The root node of the document. */
	protected XmlNode root;
	/** The ending of the file names of documents of this kind. */
	protected String suffix = ".xml";

	private final File file;
	private long readTime;

	/**
	 * Makes the root for name and reads the file name in directory (or name itself without a
	 * directory) into it when it exists; size is the read buffer size.
	 */
	protected PersistentDocument(int size, String directory, String name) throws Exception
	{
		root = makeRoot(name);
		file = (name == null) ? null : (directory == null ? new File(name) : new File(directory, name));
		if (file != null && file.isFile()) {
			readTime = file.lastModified();
			Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"), Math.max(size, 1));
			try {
				XmlParser.parse(root, in);
			} finally {
				in.close();
			}
		}
	}

	protected abstract XmlNode makeRoot(String name) throws Exception;

	/**
	 * A new document of the same kind for the given name.
	 */
	public abstract PersistentDocument create(String name) throws Exception;

	/**
	 * The file name the document is stored under.
	 */
	public abstract String getExternalId();

	public abstract String getId();

	public abstract boolean isNew();

	public abstract void setNew(boolean flag);

	/** The DOCTYPE name of the document. */
	protected abstract String getDocType();

	/** The public id of the document's DTD. */
	protected abstract String getPublicId();

	/**
	 * Called once the document has been saved; nothing to do here.
	 */
	public void notifySaved()
	{
	}

	/**
	 * True when the file changed (or went away) after it was read; a document not read from a
	 * file is never outdated.
	 */
	public boolean isOutdated()
	{
		return file != null && readTime != 0 && file.lastModified() != readTime;
	}
}
