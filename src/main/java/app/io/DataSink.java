package app.io;

import java.io.IOException;

/**
 * The type StreamFactory hands out for path-based opens, combining reader and stream operations.
 */
public interface DataSink extends BinaryReader, DataStream{

	/**
	 * With true, what the sink wrote is discarded: a file is removed by delete or when the program
	 * ends (it can still be read after close); a memory buffer is released when the sink is closed.
	 */
	void setTemporary(boolean temporary);

	/** A new reader of what the sink holds, from its start. */
	BinaryReader openReader() throws IOException;

	/** Closes the sink and removes what it wrote (the file or buffer). */
	void delete(String name) throws IOException;

	/** The path of the file the sink writes, or null when it writes no file. */
	String getFile();
}
