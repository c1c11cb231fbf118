package ji.net.multipart;

import java.io.File;

public class FilePartFactory extends AbstractPartFactory {

	private File directory;

	/**
	 * Constructor
	 * 
	 * @param directory directory where temporary files are created
	 */
	public FilePartFactory(File directory, StatusListener2 listener, String name) {
		super(listener, name);
		this.directory = directory;
		// A missing directory is created. If it still does not exist afterwards, construction
		// fails with IllegalStateException.
		if (!this.directory.exists() && !this.directory.isDirectory()) {
			this.directory.mkdirs();
			if (!this.directory.exists()) {
				throw new IllegalStateException("Unable use create buffer area in " + this.directory.getAbsolutePath());
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param directory directory where temporary files are created
	 */
	public FilePartFactory(File directory, String name) {
		this(directory, null, name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.AbstractPartFactory#createSink(ji.net.multipart.MultipartPart)
	 */
	public PartSink createSink(MultipartPart part) {
		// Each part gets its own sink, held in memory below 10240 bytes and otherwise spooled to a
		// temp file in this directory.
		return new SpoolingSink(false, directory);
	}

}
