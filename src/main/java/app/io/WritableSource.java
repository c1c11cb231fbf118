/*
 * A SeekableSource that can also write, set its buffer size, report its length, give a Lock and
 * open an InputStream at an offset with an optional length.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

public interface WritableSource extends SeekableSource
{
    void close() throws IOException;
    void setBufferSize(int size) throws IOException;
    void write(byte[] ab, int ofs, int len) throws IOException;
    long length() throws IOException;
    Lock getLock() throws IOException;
    InputStream openStream(long offset, Long length) throws IOException;
}
