/*
 * StreamBackend that only holds a fixed name and SourceInfo. close, release, flush and store do
 * nothing, so content handed to store is dropped and getBuffer always returns the constructor's
 * buffer.
 */
package ji.document.datasource;

import java.io.IOException;
import java.io.InputStream;

import ji.nio.SourceInfo;

public class SimpleStreamBackend implements StreamBackend
{
	private final String name;
	private final SourceInfo buffer;

	public SimpleStreamBackend( String name, SourceInfo buffer )
	{
		this.buffer = buffer;
		this.name = name;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void release() throws IOException {
	}

	/**
	 * The stream is neither read nor closed here.
	 */
	@Override
	public void store( InputStream stream, Boolean gzipped, String encoding ) throws IOException {
	}

	@Override
	public SourceInfo getBuffer() {
		return this.buffer;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void flush() throws IOException {
	}
}
