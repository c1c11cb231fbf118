package app.filter;

import java.io.OutputStream;

import ji.document.datasource.DocumentSource;

/**
 * A place an engine writes output to: a stream to write, and afterwards the written data as a
 * document source.
 */
public interface OutputTarget {

	OutputStream getOutputStream();

	/** Closes the stream and returns what was written. */
	DocumentSource toDataSource();
}
