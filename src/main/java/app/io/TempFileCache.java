/*
 * Holds one stream's bytes in a heap ByteBuffer while they fit, and spills them to a BackingStore
 * made by config.holder when they outgrow memory, an allocation fails or store is called.
 * getBuffer returns a SourceInfo view whose bufferAt is the growth path: it positions the heap
 * buffer, enlarges it, or writes it to the backing and maps the file there instead. Once spilled,
 * buffer stays null and all access goes through the backing, which is reopened if closed. Each
 * backing is scheduled to run an hour after creation on a single shared thread.
 */
package app.io;

import ji.document.datasource.StreamBackend;
import ji.nio.SourceInfo;
import app.util.ServerJarLocator;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TempFileCache implements StreamBackend {
    private ByteBuffer buffer;
    /**
     * Capacity of the first heap buffer; 0 means memory is never used.
     */
    private final int bufferSize;
    private BackingStore backing;
    private final String tempName;
    private final Lock lock = new ReentrantLock();
    private final CacheStreamOpener.CacheConfig config;
    private final String key;
    /**
     * Set when a heap allocation or growth fails with OutOfMemoryError.
     */
    private boolean overflowed = false;
    /**
     * True once the heap buffer was allocated or skipped, or store ran; it limits allocateBuffer
     * to a single attempt.
     */
    private boolean initialized = false;
    /**
     * Size limit passed to the backing; null when the length is unknown.
     */
    private final Long maxSize;
    /** What the last store said of its data: gzipped, and the text encoding (null if unknown). */
    private boolean gzipped = false;
    private String encoding = null;
    private boolean released = false;
    private static final ScheduledExecutorService cleanupExecutor = Executors.newScheduledThreadPool(1);

    public TempFileCache(String key, final long maxSize, boolean lengthKnown, String tempName, CacheStreamOpener.CacheConfig config) throws IOException {
        this.key = key;
        this.tempName = tempName;
        this.config = config;

        if (lengthKnown) {
            if (maxSize < config.maxFileSize && maxSize < Integer.MAX_VALUE) {
                // Length is known and less than the maxFileSize and less than max integer size, try to use memory.
                this.bufferSize = (int) maxSize;
            } else {
                // Too large for memory, so bytes go straight to the backing file.
                bufferSize = 0;
            }
            this.maxSize = maxSize;
        } else {
            // An unknown length treats maxSize as a hint clamped between maxDataSize and
            // maxFileSize. Example: with maxDataSize 65536 and maxFileSize 1048576, hint 200000
            // gives a 200000-byte buffer and hint 1000 gives 65536.
            long ms = maxSize;

            if (ms < config.maxDataSize) {
                bufferSize = config.maxDataSize;
            } else if (ms < config.maxFileSize) {
                bufferSize = (int) ms;
            } else {
                bufferSize = config.maxFileSize;
            }
            this.maxSize = null;
        }
    }

    private BackingStore openBacking() throws IOException {
        // Created once, with maxSize as its size limit and maxFileSize as its chunk size, then
        // scheduled to run after 3600 seconds.
        if (this.backing == null) {
            this.backing = config.holder.create(this.key, this.tempName, this.maxSize, this.config.maxFileSize);

            cleanupExecutor.schedule(this.backing, 3600, TimeUnit.SECONDS);
        }

        return currentBacking();
    }

    private BackingStore currentBacking() throws IOException {
        // Returns null before any backing exists; a closed backing is reopened, so access after
        // close still reaches the file.
        if (this.backing != null && this.backing.isClosed()) {
            this.backing.reopen();
        }
        return this.backing;
    }

    @Override
    public void release() throws IOException {
        this.released = true;
        if (this.backing != null) {
            this.backing.delete();
        }
        this.buffer = null;
    }

    @Override
    public void store(InputStream in, Boolean gzipped, String encoding) throws IOException {
        // Dropping the buffer and marking initialized keeps allocateBuffer from creating memory
        // later, so after store every read goes to the backing, whose readFrom truncates before
        // copying.
        this.buffer = null;
        this.initialized = true;
        this.gzipped = Boolean.TRUE.equals(gzipped);
        this.encoding = encoding;
        openBacking().readFrom(in);
    }

    private void allocateBuffer() {
        // The in-memory buffer is allocated lazily, on first use.
        if ( ! this.initialized) {
            this.initialized = true;
            if (this.bufferSize <= 0) {
                this.buffer = null;
            } else {
                try {
                    ServerJarLocator.releaseResources();
                    this.buffer = ByteBuffer.allocate(this.bufferSize);
                    // Limit 0 makes the new buffer empty; bufferAt raises the limit as offsets are
                    // requested.
                    this.buffer.limit(0);
                } catch (OutOfMemoryError t) {
                    // With buffer left null, bufferAt maps the backing directly.
                    this.overflowed = true;
                    this.buffer = null;
                    return;
                } finally {
                    ServerJarLocator.prepareResources();
                }
            }
        }
    }

    private void growBuffer(int length, int bufferSize) {
        try {
            ServerJarLocator.releaseResources();
            // Copies bytes 0 up to the old limit into a buffer of bufferSize, then sets limit and
            // position to length. Example: a 65536-byte buffer with limit 60000, grown to 1048576
            // for offset 70000, gets limit and position 70000.
            ByteBuffer newBuffer = ByteBuffer.allocate(bufferSize);
            this.buffer.position(0);
            newBuffer.put(this.buffer);
            newBuffer.limit(length);
            newBuffer.position(length);
            this.buffer = newBuffer;
        } catch (OutOfMemoryError t) {
            // On OutOfMemoryError the old buffer is kept. Callers see overflowed and spill it
            // into the file.
            this.overflowed = true;
        } finally {
            ServerJarLocator.prepareResources();
        }
    }

    @Override
    public SourceInfo getBuffer() {
        return new SourceInfo()
        {

            @Override
            public boolean isEmpty() {
                // Memory counts as holding data only if both position and limit are above 0;
                // otherwise the backing decides, and no backing means empty.
                if (TempFileCache.this.buffer != null && TempFileCache.this.buffer.position() > 0 && TempFileCache.this.buffer.limit() > 0) {
                    return false;
                } else {
                    try {
                        BackingStore buffer = currentBacking();
                        if (buffer == null) {
                            return true;
                        } else {
                            return buffer.isEmpty();
                        }
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            @Override
            public long size() throws IOException {
                if (!initialized) {
                    return 0;
                } else if (TempFileCache.this.buffer == null) {
                    BackingStore buffer = currentBacking();
                    if (buffer == null) {
                        return 0L;
                    }
                    return buffer.size();
                } else {
                    return TempFileCache.this.buffer.limit();
                }
            }

            @Override
            public ByteBuffer map() throws IOException {
                BackingStore buffer = currentBacking();
                // flush first writes any heap bytes to the file so the whole-file mapping includes
                // them; without a backing, the heap buffer is returned, which is null when
                // bufferSize is 0 or allocation failed.
                if (buffer != null) {
                    flush();
                    return buffer.map();
                } else {
                    allocateBuffer();
                    return TempFileCache.this.buffer;
                }
            }

            @Override
            public String getPath() {
                return null;
            }

            @Override
            public Lock getLock() {
                return TempFileCache.this.lock;
            }

            @Override
            public ByteBuffer bufferAt(long offset) throws IOException {
                allocateBuffer();
                if (TempFileCache.this.buffer != null) {
                    // Within capacity, the heap buffer is positioned; below maxFileSize it is
                    // grown to maxFileSize; beyond that, or if growing fails, bytes 0 to limit are
                    // written to the file at 0, the buffer is dropped and the file is mapped at
                    // the offset. Example: capacity 65536, maxFileSize 1048576 and offset 2000000
                    // spill.
                    boolean fitsInMemory = offset < TempFileCache.this.buffer.capacity();
                    if (fitsInMemory) {
                        if (TempFileCache.this.buffer.limit() < offset) {
                            TempFileCache.this.buffer.limit((int) offset);
                        }
                        TempFileCache.this.buffer.position((int) offset);
                        return TempFileCache.this.buffer;
                    } else if (offset < config.maxFileSize) {
                        growBuffer((int) offset, config.maxFileSize);
                        if (!overflowed) {
                            // growBuffer keeps the old buffer and sets overflowed on OOM
                            return TempFileCache.this.buffer;
                        }
                        TempFileCache.this.buffer.position(0);
                        openBacking().writeAt(TempFileCache.this.buffer, 0);
                        TempFileCache.this.buffer = null;
                    } else {
                        TempFileCache.this.buffer.position(0);
                        openBacking().writeAt(TempFileCache.this.buffer, 0);
                        TempFileCache.this.buffer = null;
                    }
                }
                return openBacking().mapAt(offset);
            }

            @Override
            public String getDescription() {
                return "provider@" + System.identityHashCode(TempFileCache.this);
            }

            /** Whether the cache has been released. */
            public boolean isClosed() {
                return TempFileCache.this.released;
            }

            public boolean isGzipped() {
                return TempFileCache.this.gzipped;
            }

            public String getEncoding() {
                return TempFileCache.this.encoding;
            }

            @Override
            public boolean isRemote() {
                return false;
            }
        };
    }

    @Override
    public void flush() throws IOException {
        // Without a backing, the heap buffer stays in memory; with one, its bytes are written at 0
        // and the buffer is dropped, so later access uses the file.
        if (this.backing != null) {
            if (this.buffer != null) {
                this.buffer.position(0);
                currentBacking().writeAt(this.buffer, 0L);
                this.buffer = null;
            }

            this.backing.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // flush runs first so heap bytes reach the file before it closes; the file stays on disk,
        // and a later access reopens it.
        this.flush();

        try {
            if (this.backing != null && ! this.backing.isClosed()) {
                this.backing.close();
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String getName() {
        return "temp-" + System.identityHashCode(this);
    }
}
