/*
 * Declares a random-access binary reader. On top of SeekableSource's seek and raw reads, it adds
 * typed reads of bytes, shorts, ints, longs and strings. It also adds queries on length, state and
 * source, controls for cache, sync, compression and block size, and operations that take a file
 * path. LazyStream implements each of these by passing the call to a delegate that it opens on
 * demand.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

import ji.document.datasource.DocumentSource;

/**
 * Close comes through Closeable, so a reader can be used in try-with-resources.
 */
public interface BinaryReader extends Closeable, SeekableSource
{
    boolean isEndOfFile() throws IOException;

    long length() throws IOException;

    long remaining() throws IOException;

    long capacity();


    String getSourceName();

    boolean isReadOnly();

    boolean isWritable();

    boolean isClosed();


    int readInts(int[] buf) throws IOException;


    int readIntsRange(int[] buf, int offset, int count) throws IOException;


    byte readByte() throws IOException;


    int readInt() throws IOException;

    String readLine() throws IOException;


    String readUTF() throws IOException;


    String readString(int encoding) throws IOException;


    long readLong() throws IOException;


    int readUInt() throws IOException;

    void flushCache();

    void sync();

    void finish() throws IOException;


    void setDecompress(boolean decompress);

    void setBlockSize(int size) throws IOException;

    void clear();

    short readShort() throws IOException;

    int readShortsRange(short[] buf, int offset, int count) throws IOException;


    int readChar() throws IOException;

    int readUnsignedShort() throws IOException;

    /**
     * Returns a separate reader; LazyStream hands back its delegate's duplicate rather than a new
     * LazyStream.
     */
    BinaryReader duplicate() throws IOException;

    DocumentSource getDataSource();

    String getSourcePath();

    void setName(String filePath) throws IOException;

    boolean exists(String filePath);

    long lengthOf(String filePath) throws IOException;

    String getKey();

    void setString(String filePath, String string) throws IOException;

    /** Whether the reader holds its file against other writers. */
    boolean isHeld();

    /** Gives up the reader's hold on its file. */
    void releaseHold();

    /** The mime type of what the reader reads (from its path), or null when unknown. */
    String getType();
}
