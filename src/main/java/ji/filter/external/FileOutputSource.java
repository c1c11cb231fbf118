/*
 * Gives a decoder a file to write into and then hands that file back as a document source. The
 * first getOutputStream call opens a buffered stream on a new temporary file from the cache
 * manager. toDataSource flushes and closes that stream and wraps the file in a FileSource.
 * getOutputStream must be called before toDataSource, which otherwise throws.
 */
package ji.filter.external;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import app.filter.OutputTarget;

import valritor.io.CacheManager;

/**
 * Lets a decoder write its output to a file, which is then offered as a
 * document source.
 */
public class FileOutputSource implements OutputTarget {

	private DocumentSource dataSource;

	private OutputStream stream;

	private String outputPath;

	private String fileName;

	public FileOutputSource(String fileName) {
		super();
		this.fileName = fileName;
	}

	@Override
	public OutputStream getOutputStream() {
		if (stream == null) {
			outputPath = CacheManager.getInstance(fileName).nextTempFileName();

			try {
				stream = new BufferedOutputStream(new FileOutputStream(new File(outputPath)));

			} catch (final FileNotFoundException fnfE) {
				throw new IllegalStateException("Cannot create output file " + outputPath, fnfE);
			}
		}
		return stream;

	}

	@Override
	public DocumentSource toDataSource() {
		if (outputPath == null) {
			throw new NullPointerException("filename is null");
		}
		if (stream != null) {
			IOException flushError = null;
			try {
				stream.flush();
			} catch (IOException e) {
				flushError = e;
			}
			try {
				stream.close();
			} catch (IOException swallow) {
				;
			}
			stream = null;
			// The flush error is raised only after the stream is closed and cleared, and close
			// errors are ignored. A later getOutputStream call then opens a fresh temporary file.
			if (flushError != null) {
				throw new IllegalStateException("Cannot write output file " + outputPath, flushError);
			}
		}

		dataSource = new FileSource(new File(outputPath));
		return dataSource;
	}

}
