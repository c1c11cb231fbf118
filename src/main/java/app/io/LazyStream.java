/*
 * Stands in for a DataSink that is opened only when first needed. The constructor just stores the
 * opening arguments. getDelegate opens the real sink through StreamFactory on the first call that
 * needs it and keeps it. Most methods then forward to it unchanged. setName, seek, close, sync,
 * finish, clear, isHeld and releaseHold do nothing, or answer false, while nothing is open, so
 * they never cause an open by themselves.
 */
package app.io;

import java.io.IOException;

import ji.document.datasource.DocumentSource;

public class LazyStream implements DataSink
{
    /**
     * Null until the first forcing call and never set back to null, so after close a later call
     * reaches the same closed delegate.
     */
    private DataSink delegate;
    private final String location, name;
    private final boolean shared, temporary;
    private final int blockSize;

    /**
     * Nothing is checked here, so a bad location only shows up on the first forcing call.
     */
    public LazyStream(String location, boolean shared, boolean temporary, int blockSize, String name)
    {
        this.location = location;
        this.name = name;
        this.shared = shared;
        this.temporary = temporary;
        this.blockSize = blockSize;
    }


    private DataSink getDelegate()
    {
        if (delegate == null)
        {
            try
            {
                // If opening fails, delegate stays null and the next call tries again.
                delegate = StreamFactory.getInstance().open(location, shared, temporary, blockSize, name);
            }
            catch (Exception e)
            {
                // Failures come out as RuntimeException, even from methods declared to throw
                // IOException.
                throw new RuntimeException(e);
            }
        }
        return delegate;
    }

    @Override
    public void setName(String name) throws IOException
    {
        // A name set before opening is dropped; the sink later opens with the constructor's name.
        if (delegate != null)
            getDelegate().setName(name);
    }

    @Override
    public void setCompressed(boolean compressed)
    {
        // Unlike setName, this forces the sink open.
        getDelegate().setCompressed(compressed);
    }

    @Override
    public void seek(long pos) throws IOException
    {
        // A seek before opening is lost; reads after the open start wherever the new delegate
        // starts.
        if (delegate != null)
        getDelegate().seek(pos);
    }

    @Override
    public long position() throws IOException
    {
        return getDelegate().position();
    }

    @Override
    public boolean isReady()
    {
        // Checking readiness can itself trigger the open, and any failure it raises.
        return getDelegate().isReady();
    }

    @Override
    public int read(byte[] bytes) throws IOException
    {
        return getDelegate().read(bytes);
    }

    @Override
    public void flush() throws IOException
    {
        getDelegate().flush();
    }

    @Override
    public String getPath()
    {
        return getDelegate().getPath();
    }

    @Override
    public int read() throws IOException
    {
        return getDelegate().read();
    }

    @Override
    public int read(byte[] bytes, int offset, int len) throws IOException
    {
        return getDelegate().read(bytes, offset, len);
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException
    {
        // Every read and write forwards to the delegate and opens it on first use.
        getDelegate().writeBytes(bytes);
    }

    @Override
    public void write(byte[] bytes, int offset, int len) throws IOException
    {
        getDelegate().write(bytes, offset, len);
    }

    @Override
    public void writeInts(int[] ints) throws IOException
    {
        getDelegate().writeInts(ints);
    }

    @Override
    public void writeIntRange(int[] ints, int offset, int len) throws IOException
    {
        getDelegate().writeIntRange(ints, offset, len);
    }

    @Override
    public void close() throws IOException
    {
        // Closing an unopened stream does nothing, so no sink is created only to be closed.
        if (delegate != null)
        getDelegate().close();
    }

    @Override
    public void writeByte(byte b) throws IOException
    {
        getDelegate().writeByte(b);
    }

    @Override
    public void writeInt(int i) throws IOException
    {
        getDelegate().writeInt(i);
    }

    @Override
    public boolean isEndOfFile() throws IOException
    {
        return getDelegate().isEndOfFile();
    }

    @Override
    public long length() throws IOException
    {
        return getDelegate().length();
    }

    @Override
    public void writeLong(long i) throws IOException
    {
        getDelegate().writeLong(i);
    }

    @Override
    public long remaining() throws IOException
    {
        return getDelegate().remaining();
    }

    @Override
    public void writeLength(int length) throws IOException
    {
        getDelegate().writeLength(length);
    }

    @Override
    public long capacity()
    {
        // Even size queries such as this one open the sink.
        return getDelegate().capacity();
    }

    @Override
    public void writeShorts(short[] s, int offset, int count) throws IOException
    {
        getDelegate().writeShorts(s, offset, count);
    }

    @Override
    public String getSourceName()
    {
        return getDelegate().getSourceName();
    }

    @Override
    public boolean isReadOnly()
    {
        return getDelegate().isReadOnly();
    }

    @Override
    public boolean isWritable()
    {
        return getDelegate().isWritable();
    }

    @Override
    public boolean isClosed()
    {
        return getDelegate().isClosed();
    }

    @Override
    public int readInts(int[] ints) throws IOException
    {
        return getDelegate().readInts(ints);
    }

    @Override
    public int readIntsRange(int[] i, int offset, int count) throws IOException
    {
        return getDelegate().readIntsRange(i, offset, count);
    }

    @Override
    public byte readByte() throws IOException
    {
        return getDelegate().readByte();
    }

    @Override
    public int readInt() throws IOException
    {
        return getDelegate().readInt();
    }

    @Override
    public String readLine() throws IOException
    {
        return getDelegate().readLine();
    }

    @Override
    public String readUTF() throws IOException
    {
        return getDelegate().readUTF();
    }

    @Override
    public String readString(int size) throws IOException
    {
        return getDelegate().readString(size);
    }

    @Override
    public long readLong() throws IOException
    {
        return getDelegate().readLong();
    }

    @Override
    public int readUInt() throws IOException
    {
        return getDelegate().readUInt();
    }

    @Override
    public void flushCache()
    {
        getDelegate().flushCache();
    }

    @Override
    public void sync()
    {
        // Like close, sync is skipped when nothing was opened.
        if (delegate != null)
        getDelegate().sync();
    }

    @Override
    public void finish() throws IOException
    {
        // finish is skipped the same way before an open.
        if (delegate != null)
        getDelegate().finish();
    }

    @Override
    public void setDecompress(boolean compress)
    {
        getDelegate().setDecompress(compress);
    }

    @Override
    public void setBlockSize(int blockSize) throws IOException
    {
        getDelegate().setBlockSize(blockSize);
    }

    @Override
    public void clear()
    {
        // Clearing an unopened stream does nothing and opens nothing.
        if (delegate != null)
        getDelegate().clear();
    }

    @Override
    public short readShort() throws IOException
    {
        return getDelegate().readShort();
    }

    @Override
    public int readShortsRange(short[] s, int offset, int count) throws IOException
    {
        return getDelegate().readShortsRange(s, offset, count);
    }

    @Override
    public int readChar() throws IOException
    {
        return getDelegate().readChar();
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        return getDelegate().readUnsignedShort();
    }

    /**
     * Returns the delegate's reader, not a LazyStream.
     */
    @Override
    public BinaryReader duplicate() throws IOException
    {
        return getDelegate().duplicate();
    }

    @Override
    public DocumentSource getDataSource()
    {
        return getDelegate().getDataSource();
    }

    @Override
    public String getSourcePath()
    {
        return getDelegate().getSourcePath();
    }

    @Override
    public boolean exists(String filePath)
    {
        return getDelegate().exists(filePath);
    }

    @Override
    public long lengthOf(String filePath) throws IOException
    {
        return getDelegate().lengthOf(filePath);
    }

    @Override
    public String getKey()
    {
        return getDelegate().getKey();
    }

    @Override
    public void setString(String filePath, String string) throws IOException
    {
        getDelegate().setString(filePath, string);
    }

    /**
     * The sink is opened first, so this changes only the delegate; the temporary value given to
     * open is still the constructor's.
     */
    @Override
    public void setTemporary(boolean temporary)
    {
        getDelegate().setTemporary(temporary);
    }

    /**
     * Returns the delegate's reader directly.
     */
    @Override
    public BinaryReader openReader() throws IOException
    {
        return getDelegate().openReader();
    }

    @Override
    public void delete(String name) throws IOException
    {
        getDelegate().delete(name);
    }

    @Override
    public String getFile()
    {
        return getDelegate().getFile();
    }

    @Override
    public boolean isHeld()
    {
        // Reads the field directly so that asking never opens the sink; an unopened stream holds
        // nothing.
        return delegate != null && delegate.isHeld();
    }

    @Override
    public void releaseHold()
    {
        // There is nothing to release before the sink is opened.
        if (delegate != null)
            delegate.releaseHold();
    }

    @Override
    public String getType()
    {
        // Opens the sink to learn its type.
        return getDelegate().getType();
    }
}
