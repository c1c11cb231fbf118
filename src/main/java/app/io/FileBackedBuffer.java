/*
 * Keeps bytes in a cache file and hands out memory-mapped views of it: map covers the whole file,
 * and mapAt a chunk-sized window around an offset. Only one mapping is held at a time, in mapping,
 * with its file offset in mappedOffset. Every method that remaps, rewrites or closes calls unmap
 * first, which releases the old view through the JDK cleaner when reflection found it.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import valritor.io.CacheManager;

public class FileBackedBuffer implements BackingStore {
    private MappedByteBuffer mapping;
    private Long mappedOffset;
    private FileChannel channel;
    private final long chunkSize;
    private final String path;
    /**
     * Highest offset that mapAt may grow the file to; null means unbounded.
     */
    private final Long limit;
    private RandomAccessFile file;

    /**
     * Both stay null when the JDK lacks these classes, and unmap then only drops the reference.
     */
    private static final Method cleanerMethod;
    private static final Method cleanMethod;

    static {
        Method cm = null, clm = null;

        try {
            final Class<?> dirByteBuf = Class.forName("sun.nio.ch.DirectBuffer");
            cm = dirByteBuf.getMethod("cleaner");

            final Class<?> cleaner = Class.forName("sun.misc.Cleaner");
            clm = cleaner.getMethod("clean");
        } catch (final Throwable t) {
            // Ignore, can happen if not using the sun jdk
        }
        cleanerMethod = cm;
        cleanMethod = clm;
    }

    public FileBackedBuffer(String token, String tempName, Long limit, long chunkSize) throws IOException {
        path = CacheManager.forKey(token).getCachePath(false, tempName);

        this.file = new RandomAccessFile(path, "rw");
        this.channel = file.getChannel();
        this.chunkSize = chunkSize;
        this.limit = limit;
    }

    @Override
    public void run() {
        // The IOException from delete is wrapped because run cannot throw it.
        try {
            this.delete();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void delete() throws IOException {
        this.close();
        if (!(new File(this.path).delete())) {
            throw new IOException("Cannot delete file " + this.path);
        }
    }

    @Override
    public long size() throws IOException {
        // A mapping past the written data has its limit below its capacity, and the logical size
        // is its start plus its limit, since mapping grew the file to the full window. Example:
        // offset 4096, capacity 1024 and limit 100 give 4196, while channel.size() is 5120.
        if (mapping != null) {
            if (mapping.limit() < mapping.capacity()) {
                return this.mappedOffset + mapping.limit();
            }
        }
        return channel.size();
    }

    @Override
    public void writeAt(ByteBuffer source, long location) throws IOException {
        // Pending mapped changes reach the file before the channel write, and dropping the view
        // makes the next map or mapAt see the new bytes.
        if (this.mapping != null) {
            this.mapping.force();
            this.unmap();
        }

        channel.write(source, location);
    }

    @Override
    public ByteBuffer map() throws IOException {
        long length = channel.size();
        // The mapping is reused only if it starts at 0 and covers the whole file.
        if (this.mappedOffset != null && this.mapping != null
                && this.mappedOffset == 0 && this.mapping.capacity() >= length) {
            // Already mapped
            return this.mapping;
        }

        this.unmap();
        this.mapping = channel.map(FileChannel.MapMode.READ_WRITE, 0, length);
        this.mappedOffset = 0L;
        return this.mapping;
    }

    @Override
    public boolean isEmpty() {
        try {
            if (channel.position() > 0) {
                return false;
            }
            if (channel.size() > 0) {
                return false;
            }
            return true;
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        // Replaces the content: truncate to zero, then copy the stream in from offset 0.
        this.unmap();
        this.channel.truncate(0L);
        this.channel.transferFrom(Channels.newChannel(in), 0, Long.MAX_VALUE);
    }

    @Override
    public ByteBuffer mapAt(final long location) throws IOException {
        // Inside the current window, the limit is raised to the offset if needed. Example: a
        // window at 4096 with capacity 1024 and limit 10, and location 4200, gives limit and
        // position 104.
        if (this.mappedOffset != null
                && this.mapping != null
                && location >= this.mappedOffset && location < this.mappedOffset + this.mapping.capacity()) {
            // The location lies inside the current mapping.
            if (location > this.mappedOffset + this.mapping.limit()) {
                this.mapping.limit((int) (location - this.mappedOffset));
            }
            this.mapping.position((int) (location - this.mappedOffset));
            return mapping;
        }

        long length = channel.size();

        // At or past the end of the file, a window of chunkSize bytes, cut to what remains below
        // limit, is mapped at the offset and starts empty. Example: limit 10000, chunkSize 4096
        // and location 8000 map 2000 bytes; a location above limit throws.
        if (location >= length) {
            long needed = this.chunkSize;
            if (limit != null) {
                if (location > limit) {
                    throw new IllegalStateException();
                }
                long remaining = limit - location;
                if (remaining < needed) {
                    needed = remaining;
                }
            }

            this.unmap();
            this.mapping = channel.map(FileChannel.MapMode.READ_WRITE, location, needed);
            this.mapping.limit(0);
            this.mapping.position(0);
            this.mappedOffset = location;
        } else {
            // Map a chunk-sized window, ending at the end of the file when the location is close to it.
            long mapStart = Math.min(location, length - this.chunkSize);
            long len = chunkSize;
            // Example: length 10000, chunkSize 4096 and location 9000 give mapStart 5904 and
            // position 3096; a 3000-byte file is mapped whole from 0.
            if (mapStart < 0) {
                mapStart = 0;
                len = length;
            }
            this.unmap();
            this.mapping = channel.map(FileChannel.MapMode.READ_WRITE, mapStart, len);
            this.mappedOffset = mapStart;
            this.mapping.position((int) (location - this.mappedOffset));
        }
        
        return mapping;
    }

    @Override
    public void flush() throws IOException {
        if (this.mapping != null) {
            this.mapping.force();
        }

        if (channel.isOpen()) {
            channel.force(true);
        }
    }

    public void unmap() {
        // Releases the view now rather than at garbage collection, so buffers returned earlier by
        // map or mapAt must not be used after this; failures are swallowed and both fields are
        // cleared regardless.
        if (cleanMethod != null && cleanerMethod != null && this.mapping != null) {
            try {
                final Object cleaner = cleanerMethod.invoke(this.mapping);
                cleanMethod.invoke(cleaner);
            } catch (final Throwable t) {
                // if we couldn't clean it up, just leave it
            }
        }
        this.mapping = null;
        this.mappedOffset = null;
    }

    @Override
    public void close() throws IOException {
        this.unmap();
        this.channel.close();
        this.file.close();
    }

    @Override
    public boolean isClosed() {
        if (this.file == null || this.channel == null) {
            return true;
        }
        return !this.channel.isOpen();
    }

    @Override
    public void reopen() throws IOException {
        if (this.path == null) {
            throw new NullPointerException();
        }
        // Mode rw keeps the existing file contents, so reopening loses no data.
        if (!this.channel.isOpen()) {
            this.unmap();
            this.file = new RandomAccessFile(this.path, "rw");
            this.channel = file.getChannel();
        }
    }
}
