/*
 * Supplies a named SourceInfo buffer and takes replacement content through store; ByteArraySource
 * reads via getBuffer and writes via store.
 */
package ji.document.datasource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import ji.nio.SourceInfo;

public interface StreamBackend extends Closeable
{
    public void release() throws IOException;
    public void store( InputStream stream, Boolean gzipped, String encoding ) throws IOException;
    public SourceInfo getBuffer();
    public String getName();
	public void flush() throws IOException;
}
