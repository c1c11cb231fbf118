/*
 * A minimal random-access byte source that can be positioned, read byte-wise or into arrays, and
 * closed.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

public interface SeekableSource extends Closeable
{
    void seek(long pos) throws IOException;
    long position() throws IOException;
    int read(byte[] buf) throws IOException;
    int read() throws IOException;
    int read(byte[] buf, int offset, int length) throws IOException;
}
