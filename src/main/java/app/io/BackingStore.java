/*
 * Declares a random-access byte store that can be filled from a stream, written at offsets,
 * memory-mapped whole or around an offset, flushed, closed, reopened and deleted; being Runnable,
 * it can be scheduled as a task.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public interface BackingStore extends Runnable, Closeable {
    void delete() throws IOException;

    long size() throws IOException;

    void writeAt(ByteBuffer source, long location) throws IOException;

    ByteBuffer map() throws IOException;

    boolean isEmpty();

    void readFrom(InputStream in) throws IOException;

    ByteBuffer mapAt(long location) throws IOException;

    void flush() throws IOException;

    boolean isClosed();

    void reopen() throws IOException;
}
