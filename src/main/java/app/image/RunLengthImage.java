/*
 * Holds a one-bit or indexed raster that can live in three places: in memory as per-row lists of
 * run lengths, as a raw byte array, or behind a BinaryReader stream. Callers pick a row with
 * seekRow and then decode it with decodeRow or decodeRegion into int pixels, or with readBytes,
 * writeRegion, drawInto or drawIndexedInto into packed or per-pixel bits. Stream reads go through
 * a cached window that is tracked by position and bufferStart; release drops that window and
 * closes the stream. Most operations call touch, so lastAccess records the most recent use, and
 * getByteSize reports it.
 */
package app.image;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.io.BinaryReader;
import app.util.ThreadUtil;

import valritor.logging.jiLogManager;

public class RunLengthImage implements ImageBuffer {

    protected final String sourceName;
    /**
     * Per-row run lists. The first entry of each list is a leading gap, and after it the entries
     * alternate between set runs and gap runs. The full constructor wraps the given list so it
     * cannot be modified.
     */
    protected List<short[]> rows;
    /**
     * When true, a row's run lengths come from the stream as unsigned bytes through writeBytes
     * rather than from rows. hasAlpha also reports this flag.
     */
    protected boolean runLengthEncoded;
    protected int width;
    protected int height;
    protected int[] colors;
    protected byte[] rawData;
    protected boolean bottomUp;
    /**
     * isStreamed is true only when this equals 1 and skipStream is false.
     */
    protected int mode;
    /**
     * Holds three longs per stored row, indexed at currentIndex * 3: the stream start offset, the
     * number of ints in the row, and the row mode (0 for raw pixels, 1 for value/run pairs).
     */
    protected long[] offsets;
    /**
     * Replaces the start offsets in offsets when altFlag is set. The length and mode are still
     * taken from offsets.
     */
    protected long[] altOffsets;
    protected boolean primaryFlag;
    protected boolean secondaryFlag;
    protected boolean altFlag;
    /**
     * Per-row int data that decodeRegion copies from instead of the stream when secondaryFlag is
     * set and primaryFlag is not.
     */
    protected int[][] rowCache;
    /**
     * Because this defaults to true, isStreamed is false until a constructor passes false.
     */
    protected boolean skipStream = true;
    protected boolean hasColors = true;
    protected boolean hasAlpha;
    protected ColorMode compression = ColorMode.C_NONE;
    /**
     * Returned by getFrameCount. It is the number of run bytes that is read for one row when rows
     * are run-length encoded.
     */
    protected int rowBytes;
    /**
     * Byte count of each row's run data in the stream, indexed by row and used together with
     * positions.
     */
    protected int[] lengths;
    protected int[] positions;
    /**
     * Added to every entry of positions to get the absolute stream offset of a row.
     */
    protected long shift;
    /**
     * Size of the byte window that writeBytes reads in a single call.
     */
    protected int bufferSize = 204800;
    protected boolean isCached = true;
    protected String title;
    protected int timestamp;
    protected int depth;
    protected int colorMode;
    /**
     * Entry 0 supplies the background colour when colorMode is 1 and colors is null.
     */
    protected final long[] colorData;
    protected final int[] scratch = new int[2];
    protected final AtomicBoolean readable;
    protected final AtomicBoolean writable;
    /**
     * Milliseconds of the last touch call. getByteSize returns this value.
     */
    protected final AtomicLong lastAccess;
    protected BinaryReader stream;
    protected int currentIndex;
    /**
     * -1 means no window is loaded. readStreamInts stores a pixel index here (row * width), while
     * writeBytes stores the stream byte offset where its window read began.
     */
    protected long position = -1;
    /**
     * -1 forces a reload in both window schemes. readStreamInts stores the pixel index of the
     * window start here, while writeBytes stores the stream position reached after filling its
     * buffer.
     */
    protected long bufferStart = -1;
    protected byte[] buffer;
    protected int[] intCache;
    /**
     * Scratch buffers held weakly, so the garbage collector may reclaim them between calls.
     * intBuffer and byteBuffer reallocate them when they are gone or too small.
     */
    private WeakReference<int[]> intBufferRef;
    private WeakReference<byte[]> byteBufferRef;
    /**
     * Upper cap for the run-list index in the drawing loops.
     */
    private final int maxIndex = 999999;

    public BinaryReader getStream() throws Exception {
        return this.stream;
    }

    /**
     * Resetting position and bufferStart to -1 makes the next stream read reload its window. The
     * stream is closed and unregistered, and any exception is logged. The finally block clears the
     * field even when closing fails, so the instance never keeps a half-closed reader.
     */
    public void release() {
        try {
            this.position = -1;
            this.bufferStart = -1;
            this.intCache = null;
            this.buffer = null;
            if (this.stream != null) {
                this.stream.close();
                ThreadUtil.unregister(this.stream, this.sourceName);
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.sourceName, e);
        } finally {
            this.stream = null;
        }
    }

    /**
     * Builds a sibling that reuses the same array references and the same colorData. The stream,
     * however, is duplicated and registered by the full constructor, so the copy has its own read
     * position. The readable, writable and lastAccess values are snapshotted into new atomics.
     */
    @Override
    public ImageBuffer copy() throws Exception {
        return new RunLengthImage(sourceName, this.rows, this.runLengthEncoded,
                this.width, this.height, this.colors, this.rawData, this.bottomUp,
                this.mode, this.offsets, this.altOffsets, this.primaryFlag,
                this.secondaryFlag, this.altFlag, this.rowCache, this.skipStream,
                this.hasColors, this.hasAlpha, this.compression, this.rowBytes,
                this.lengths, this.positions, this.shift, this.bufferSize,
                this.isCached, this.title, this.timestamp, this.depth, this.stream,
                this.readable.get(), this.writable.get(), this.lastAccess.get(),
                this.colorMode, this.colorData);
    }

    /**
     * Creates an empty instance with no rows, data or stream. Both flags start false, lastAccess
     * starts at the current time, and colorData is two zeros.
     */
    public RunLengthImage(String name, String title) {
        this.sourceName = name;
        this.title = title;
        this.readable = new AtomicBoolean();
        this.writable = new AtomicBoolean();
        this.lastAccess = new AtomicLong(System.currentTimeMillis());
        this.colorData = new long[2];
    }

    public RunLengthImage(String sourceName, List<short[]> rows, boolean runLengthEncoded,
                          int width, int height, int[] colors, byte[] rawData,
                          boolean bottomUp, int mode, long[] offsets, long[] altOffsets,
                          boolean primaryFlag, boolean secondaryFlag, boolean altFlag,
                          int[][] rowCache, boolean skipStream, boolean hasColors,
                          boolean hasAlpha, ColorMode compression, int rowBytes,
                          int[] lengths, int[] positions, long shift, int bufferSize,
                          boolean isCached, String title, int timestamp, int depth,
                          BinaryReader stream, boolean readable, boolean writable,
                          long lastAccess, int colorMode, long[] colorData) throws IOException {
        this.sourceName = sourceName;
        this.rows = (rows == null) ? null : Collections.unmodifiableList(rows);
        this.runLengthEncoded = runLengthEncoded;
        this.width = width;
        this.height = height;
        this.colors = colors;
        this.rawData = rawData;
        this.bottomUp = bottomUp;
        this.mode = mode;
        this.offsets = offsets;
        this.altOffsets = altOffsets;
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
        this.altFlag = altFlag;
        this.rowCache = rowCache;
        this.skipStream = skipStream;
        this.hasColors = hasColors;
        this.hasAlpha = hasAlpha;
        this.compression = compression;
        this.rowBytes = rowBytes;
        this.lengths = lengths;
        this.positions = positions;
        this.shift = shift;
        this.bufferSize = bufferSize;
        this.isCached = isCached;
        this.title = title;
        this.timestamp = timestamp;
        this.depth = depth;
        // A duplicated reader lets this instance seek without moving the caller's position. Each
        // registration here is paired with the unregister call in release.
        if (stream != null) {
            this.stream = stream.duplicate();
            ThreadUtil.register(this.stream, this.sourceName);
        }
        this.readable = new AtomicBoolean(readable);
        this.writable = new AtomicBoolean(writable);
        this.lastAccess = new AtomicLong(lastAccess);
        this.colorMode = colorMode;
        this.colorData = colorData;
    }

    /**
     * Returns row index as packed bits, most significant bit first, with the width rounded up to
     * whole bytes. For example, a width of 10 gives 16 bits, which is 2 bytes. With pad set, the
     * length is rounded up to a multiple of 4, so those 2 bytes become 4. It returns null when
     * rows is null, when the index is out of range, when the row is null, or after a logged
     * exception.
     */
    @Override
    public final byte[] readBytes(int index, boolean pad) {
        this.touch();
        try {
            Object padded = null;
            if (this.rows == null) {
                return null;
            }
            byte[] data;
            // Fetches rowBytes run bytes from the stream and widens each one to an unsigned value
            // from 0 to 255. The result is then decoded like an in-memory run list.
            if (this.runLengthEncoded) {
                int len = this.getFrameCount();
                byte[] tmp = new byte[len];
                this.writeBytes(index, tmp, 0);
                short[] u = new short[len];
                for (int w = 0; w < len; w++) {
                    u[w] = (short) (tmp[w] & 255);
                }
                data = this.decodeRuns(u, this.width);
            } else {
                if (index >= this.rows.size()) {
                    return null;
                }
                short[] u = this.rows.get(index);
                if (u == null) {
                    return null;
                }
                data = this.decodeRuns(u, this.width);
            }
            if (!pad) {
                return data;
            }
            int len2 = data.length;
            // For example, 5 data bytes leave a remainder of 1, so the padded length becomes 8 and
            // the last 3 bytes stay zero.
            int remainder = len2 % 4;
            if (remainder > 0) {
                len2 += 4 - remainder;
            }
            if (len2 == data.length) {
                return data;
            }
            byte[] paddedData = new byte[len2];
            System.arraycopy(data, 0, paddedData, 0, data.length);
            return paddedData;
        } catch (final Exception e) {
            jiLogManager.handleException(this.sourceName, e);
        }
        return null;
    }

    /**
     * Expands a run list into bits, most significant bit first, masking each entry with 65535 so
     * it is treated as unsigned. Example with w=8 and runs {2,3,1,2}: bits 0-1 are skipped, bits
     * 2-4 are set, bit 5 is skipped and bits 6-7 are set, giving the byte 0x3B.
     */
    private final byte[] decodeRuns(short[] runs, int w) {
        // Addition binds tighter than &, so this rounds w up to a multiple of 8. For example, 10
        // becomes 16.
        int bitsPadded = w + 7 & -8;
        byte[] out = new byte[bitsPadded / 8];
        boolean active = true;
        // runs[0] is the leading gap; the following entries alternate between set and unset runs
        int pos = runs[0] & 65535;
        int len = runs.length;
        int index = 1;
        // Decoding stops when the position reaches the padded width or when the runs are used up.
        // Any bits not yet reached stay zero.
        while (pos < bitsPadded && index < len) {
            if (active) {
                int end = pos + (runs[index] & 65535);
                for (int i = pos; i < end; i++) {
                    // Shift has lower precedence than minus, so bit i lands at position 7 - i%8 of
                    // its byte, which is most significant bit first.
                    out[i / 8] = (byte) (out[i / 8] | 1 << 7 - i % 8);
                }
                pos = end;
            } else {
                pos += runs[index] & 65535;
            }
            active = !active;
            index++;
        }
        this.touch();
        return out;
    }

    protected final void touch() {
        this.lastAccess.set(System.currentTimeMillis());
    }

    @Override
    public final int[] getIndexes() {
        return this.colors;
    }

    @Override
    public final byte[] getRawBytes() {
        this.touch();
        return this.rawData;
    }

    /**
     * Must be called before decodeRow or decodeRegion. It sets currentIndex, which the streamed
     * path reads, and position, which is the pixel index used by readStreamInts. When bottomUp is
     * set, the logical row is mirrored; for example, with a height of 100, row 0 maps to stored
     * row 99.
     */
    @Override
    public final void seekRow(int row) throws Exception {
        if (this.bottomUp) row = this.height - row - 1;
        this.currentIndex = row;
        this.position = (long) (row * this.width);
        this.touch();
    }

    /**
     * Decodes the whole current row from column 0 with no skipped pixels.
     */
    @Override
    public boolean decodeRow(int[] u, int w) throws Exception {
        return this.decodeRegion(u, 0, 0, w);
    }

    /**
     * Fills u from index offset with the current row, dropping the first bottomShift pixels. The
     * streamed path follows the offsets triple for currentIndex. Any other path reads w ints
     * through readStreamInts at position and does not use offset or bottomShift. It returns true
     * only if some data was obtained.
     */
    @Override
    public boolean decodeRegion(int[] u, int offset, int bottomShift, int w) throws Exception {
        boolean success = false;
        if (this.isStreamed()) {
            int rowIntLen = (int) this.offsets[1 + this.currentIndex * 3];
            int rowMode = (int) this.offsets[2 + this.currentIndex * 3];
            // A seek is needed only when data is read from the stream. The rowCache branch below
            // copies from memory instead.
            if (this.primaryFlag || !this.secondaryFlag) {
                if (this.altFlag) {
                    this.getStream().seek(this.altOffsets[this.currentIndex * 3]);
                } else {
                    this.getStream().seek(this.offsets[this.currentIndex * 3]);
                }
            }
            if (rowMode == 0) {
                if (!this.primaryFlag && this.secondaryFlag) {
                    if (this.rowCache[this.currentIndex] != null && this.rowCache[this.currentIndex].length > 0) {
                        System.arraycopy(this.rowCache[this.currentIndex], bottomShift, u, offset, this.width - bottomShift);
                        success = true;
                    }
                } else if (this.readInts(this.getStream(), u, offset, bottomShift, this.width) > 0) {
                    success = true;
                }
            } else if (rowMode == 1) {
                // Sized for width value/run pairs. The reused buffer may be larger than requested
                // and may hold data from an earlier call.
                int[] intRow = this.intBuffer(this.width * 2);
                if (!this.primaryFlag && this.secondaryFlag) {
                    if (this.rowCache[this.currentIndex] != null && this.rowCache[this.currentIndex].length > 0) {
                        System.arraycopy(this.rowCache[this.currentIndex], 0, intRow, 0, rowIntLen);
                        success = true;
                    }
                } else if (this.readInts(this.getStream(), intRow, 0, 0, rowIntLen) > 0) {
                    success = true;
                }
                // pairs of (value, run length)
                int dst = offset;
                int src = 0;
                // Runs that end before bottomShift are dropped, and the run that crosses it is
                // cut. Example: pairs (7,3) and (9,2) with bottomShift 4. The first run covers 0-2
                // and is skipped. The second covers 3-4, and src+runLen=5 gives partial=1, so a
                // single 9 is written.
                for (int i = 0; i < rowIntLen; i += 2) {
                    int value = intRow[i];
                    int runLen = intRow[i + 1];
                    if (src >= bottomShift) {
                        Arrays.fill(u, dst, dst + runLen, value);
                        dst += runLen;
                    } else if (src + runLen >= bottomShift) {
                        int partial = src + runLen - bottomShift;
                        Arrays.fill(u, dst, dst + partial, value);
                        dst += partial;
                    }
                    src += runLen;
                }
            }
            // Mirrors the first w entries. The clone keeps the source values intact while u is
            // overwritten in place.
            if (this.bottomUp && success) {
                int[] reversed = u.clone();
                for (int i = 0; i < w; i++) {
                    u[i] = reversed[w - i - 1];
                }
            }
        } else if (this.readStreamInts(u, w) > 0) {
            success = true;
        }
        this.touch();
        return success;
    }

    /**
     * Reuses the weakly held array when it still exists and is at least size long, otherwise
     * allocates a new one. Callers must not assume it is zeroed or exactly size long.
     */
    protected int[] intBuffer(int size) {
        int[] buf;
        if (this.intBufferRef == null || (buf = this.intBufferRef.get()) == null || buf.length < size) {
            buf = new int[size];
            this.intBufferRef = new WeakReference<int[]>(buf);
        }
        return buf;
    }

    protected byte[] byteBuffer(int size) {
        byte[] buf;
        if (this.byteBufferRef == null || (buf = this.byteBufferRef.get()) == null || buf.length < size) {
            buf = new byte[size];
            this.byteBufferRef = new WeakReference<byte[]>(buf);
        }
        return buf;
    }

    protected final boolean isStreamed() {
        return this.mode == 1 && !this.skipStream;
    }

    /**
     * Reads rowSize - bounds big-endian ints into u starting at offset, after seeking past bounds
     * ints. For example, rowSize 10 and bounds 2 seek 8 bytes ahead and then read 32 bytes. It
     * returns the number of bytes read, or 0 when u is null.
     */
    protected final int readInts(BinaryReader reader, int[] u, int offset, int bounds, int rowSize) throws Exception {
        int chunk = 0;
        int r = 0;
        if (u == null) {
            return r;
        }
        int remaining = rowSize * 4 - bounds * 4;
        int offsetBytes = offset;
        // The byte buffer is shared with writeBytes and allocated lazily with at least 102400
        // bytes.
        if (this.buffer == null || this.buffer.length < 4) {
            this.buffer = new byte[Math.max(this.bufferSize, 102400)];
        }
        byte[] buf = this.buffer;
        if (bounds > 0) {
            reader.seek(reader.position() + (long) (bounds * 4));
        }
        while (remaining > 0) {
            chunk = Math.min(buf.length, remaining);
            // Chunks are rounded down to whole ints. This throws if fewer than 4 bytes remain,
            // which happens only after a read returned a count not divisible by 4.
            chunk -= chunk % 4;
            if (chunk == 0) {
                throw new RuntimeException("Reading ints but not on a 4-byte boundary.");
            }
            int n = reader.read(buf, 0, chunk);
            // A read returning nothing ends the loop early, and the shortfall shows only in the
            // returned byte count.
            if (n <= 0) break;
            r += n;
            // big-endian ints
            for (int i = 0; i < n; offsetBytes++) {
                u[offsetBytes] = (buf[i] & 255) << 24;
                u[offsetBytes] |= (buf[i + 1] & 255) << 16;
                u[offsetBytes] |= (buf[i + 2] & 255) << 8;
                u[offsetBytes] |= (buf[i + 3] & 255);
                i += 4;
            }
            remaining -= n;
        }
        return r;
    }

    /**
     * Serves a row of rowSize ints from a window of ints cached in intCache. The window holds at
     * most 102400 entries, or the stream's length() if that is smaller, and is read from byte
     * position * 4. It returns rowSize on a cache hit and the readInts byte count on a reload.
     * decodeRegion only checks that the result is positive.
     */
    private final int readStreamInts(int[] u, int rowSize) throws Exception {
        int bounds = 0;
        int r = 0;
        if (this.getStream() != null) {
            int size = Math.min(102400, (int) this.getStream().length());
            if (this.intCache == null) {
                this.intCache = new int[size];
            }
            // Cache hit: the whole row lies inside the loaded window. bufferStart < 0 (nothing
            // loaded yet, or after release) always forces a reload.
            if (this.position + (long) rowSize <= this.bufferStart + (long) size && this.position >= this.bufferStart && this.bufferStart >= 0) {
                r = rowSize;
            } else if (this.bottomUp) {
                // Clamping to 0 keeps the seek from going negative if position is still -1.
                long max = Math.max(this.position * 4, 0);
                this.getStream().seek(max);
                r = this.readInts(this.getStream(), this.intCache, 0, bounds, size);
                this.bufferStart = this.position;
            } else {
                try {
                    // A failed seek is only logged, so the read that follows continues from
                    // wherever the stream currently is.
                    this.getStream().seek(this.position * 4L);
                } catch (final Exception e) {
                    jiLogManager.handleException(this.sourceName, e);
                }
                r = this.readInts(this.getStream(), this.intCache, 0, bounds, size);
                this.bufferStart = this.position;
            }
            // Copies the row from the window, reversed when bottomUp is set. For example, with
            // bufferStart 0, position 20 and rowSize 10, entries 20 to 29 are copied.
            int j = 0;
            int offset = (int) (this.position - this.bufferStart);
            int end = offset + rowSize;
            if (this.bottomUp) {
                for (int i = end - 1; i >= offset; i--) {
                    u[j++] = this.intCache[i];
                }
            } else {
                for (int i = offset; i < end; i++) {
                    u[j++] = this.intCache[i];
                }
            }
        }
        this.touch();
        return r;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final boolean isDirty() {
        return this.hasColors;
    }

    @Override
    public boolean isLoaded() {
        return this.hasAlpha;
    }

    @Override
    public final ColorMode getMetadata() {
        return this.compression;
    }

    /**
     * readBytes, decodeRunsPacked and decodeRunBytes use this count as the byte length of one
     * row's run data.
     */
    @Override
    public final int getFrameCount() {
        return this.rowBytes;
    }

    /**
     * Copies the lengths[row] stored bytes of a row, taken from stream offset positions[row] +
     * shift, into bytes at offset. It serves them from a bufferSize window and reloads that window
     * when needed. Nothing is written if there is no stream.
     */
    @Override
    public final void writeBytes(int row, byte[] bytes, int offset) throws Exception {
        if (this.getStream() != null) {
            long pos = this.positions[row] + this.shift;
            // Distance from the start of the window to the end of this row's bytes. It is used to
            // check that the row fits in the buffer.
            int byteLen = (int) (pos - this.position) + this.lengths[row];
            if (this.buffer == null) {
                this.buffer = new byte[this.bufferSize];
            }
            // Reloads when the row starts outside the range from position to bufferStart, when
            // nothing is loaded yet, or when the row would run past the buffer.
            if (pos > this.bufferStart || pos < this.position || this.bufferStart < 0 || byteLen > this.buffer.length) {
                if (this.bottomUp) {
                    long max = Math.max(pos - (long) this.bufferSize, 0);
                    this.getStream().seek(max);
                    this.position = max;
                } else {
                    this.getStream().seek(pos);
                    this.position = pos;
                }
                this.getStream().read(this.buffer, 0, this.bufferSize);
                this.bufferStart = this.getStream().position();
            }
            int j = offset;
            int start = (int) (pos - this.position);
            int end = start + this.lengths[row];
            // Run entries are reversed for bottom-up images. A list with an even count ends on a
            // set run, so a zero gap is written first to keep the reversed list starting with a
            // gap. In that case the caller's buffer needs lengths[row] + 1 bytes.
            if (this.bottomUp) {
                if (this.lengths[row] % 2 > 0) {
                    for (int i = end - 1; i >= start; i--) {
                        bytes[j++] = this.buffer[i];
                    }
                } else {
                    bytes[j++] = 0;
                    for (int i = end - 1; i >= start; i--) {
                        bytes[j++] = this.buffer[i];
                    }
                }
            } else {
                for (int i = start; i < end; i++) {
                    bytes[j++] = this.buffer[i];
                }
            }
        }
        this.touch();
    }

    @Override
    public final boolean hasAlpha() {
        return this.runLengthEncoded;
    }

    @Override
    public final List<short[]> getTiles() {
        return this.rows;
    }

    @Override
    public final boolean isReadOnly() {
        return this.isCached;
    }

    @Override
    public final void writeRow(int row, byte[] u) throws Exception {
        this.writeRegion(row, u, 0, 0);
    }

    /**
     * Writes one row into u starting at bottomShift, from column offset onward. Depth 1 data is
     * unpacked to one byte per pixel, holding 0 or 1. Other depths are copied as one raw byte per
     * pixel, from the stream or from rawData. Run lists in rows are unpacked the same way as depth
     * 1 data.
     */
    @Override
    public final void writeRegion(int row, byte[] u, int offset, int bottomShift) throws Exception {
        if (this.getStream() != null) {
            if (this.depth == 1) {
                int startX = 0;
                int endX = this.width;
                int shift = Math.max(startX / 8 - 1, 0);
                // With startX at 0, shift is 0, and this sets how many int words are cleared
                // before decoding. For example, a width of 100 gives min(100, min(20, 400)) = 20
                // words.
                int bitCount = Math.min(this.width, Math.min(8 + (endX - startX) / 8, this.width * 4 - shift));
                int[][] buf = new int[1][this.width];
                int[] intRow = buf[0];
                this.decodeRunsPacked(this, row, 0, buf, shift, bitCount, startX, endX);
                int dst = bottomShift;
                for (int i = offset; i < offset + this.width; i++) {
                    // Takes bit i from word i/32, counting the most significant bit as bit 0, and
                    // stores it as a byte of 0 or 1.
                    u[dst++] = (byte) (1 & intRow[i / 32] >>> 31 - i % 32);
                }
            } else {
                // Assumes one byte per pixel stored row by row, so row r starts at byte r * width.
                this.getStream().seek((long) (row * this.width + offset));
                this.getStream().read(u, bottomShift, this.width - offset);
            }
        } else if (this.isCached && this.rawData != null) {
            // For depth 4 nothing is copied, and u is left as the caller passed it.
            if (this.depth != 4) {
                System.arraycopy(this.rawData,
                        row * this.width + offset,
                        u, bottomShift, this.width - offset);
            }
        } else if (this.rows != null) {
            int startX = 0;
            int endX = this.width;
            int shift = Math.max(startX / 8 - 1, 0);
            int bitCount = Math.min(this.width, Math.min(8 + (endX - startX) / 8, this.width * 4 - shift));
            int[][] buf = new int[1][this.width];
            int[] intRow = buf[0];
            // Uses the in-memory run lists, or the stream's run bytes when runLengthEncoded is
            // set.
            this.drawIndexedInto(this, row, 0, buf, shift, bitCount, startX, endX);
            int dst = bottomShift;
            for (int i = offset; i < offset + this.width; i++) {
                u[dst++] = (byte) (1 & intRow[i / 32] >>> 31 - i % 32);
            }
        }
        this.touch();
    }

    @Override
    public final void setModified(boolean value) {
        this.touch();
        this.writable.set(value);
    }

    /**
     * Returns the lastAccess timestamp in milliseconds, as maintained by touch.
     */
    @Override
    public final long getByteSize() {
        return this.lastAccess.get();
    }

    @Override
    public String getName() {
        return this.title;
    }

    @Override
    public final boolean isComplete() {
        this.touch();
        return this.writable.get();
    }

    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final int getDepth() {
        return this.depth;
    }

    /**
     * Clears the writable flag first and then releases the stream and cached windows through
     * reset.
     */
    @Override
    public void close() throws Exception {
        this.setModified(false);
        this.reset();
    }

    @Override
    public boolean isReversed() {
        return this.readable.get();
    }

    @Override
    public void reset() {
        this.release();
    }

    /**
     * Only colorMode 1 has a background. It is the first palette entry, or colorData[0] when there
     * is no palette, built as an opaque RGB Color. Every other mode returns null.
     */
    @Override
    public Color getBackground() {
        if (this.colorMode == 1) {
            return this.colors != null
                    ? new Color(this.colors[0])
                    : new Color((int) this.colorData[0]);
        }
        return null;
    }

    /**
     * Reads row y's run bytes into the reusable byte buffer, clears maxRuns words from offset, and
     * sets bits through applyRunBytes. It returns false after logging any exception.
     */
    private final boolean decodeRunsPacked(ImageBuffer image, int y, int arrayIndex, int[][] intImageArray, int offset, int maxRuns, int startX, int endX) {
        try {
            int[] intRow = intImageArray[arrayIndex];
            Arrays.fill(intRow, offset, offset + maxRuns, 0);
            byte[] u = this.byteBuffer(this.getFrameCount());
            // The reused buffer may be longer than rowBytes and still hold an earlier row's data.
            // Zeroing it turns any trailing entries into empty runs.
            Arrays.fill(u, (byte) 0);
            this.writeBytes(y, u, 0);
            this.applyRunBytes(intRow, u, startX, endX);
            return true;
        } catch (final Exception e) {
            jiLogManager.handleException(this.sourceName, e);
            return false;
        }
    }

    /**
     * Decodes row y of rows into intImageArray[arrayIndex] as packed bits, most significant bit
     * first, 32 per int. Bits are set only while draw is false, because each list starts with a
     * gap. It returns false when y or arrayIndex is out of range, or after a logged exception.
     */
    @Override
    public final boolean drawIndexedInto(ImageBuffer image, int y, int arrayIndex, int[][] intImageArray,
                                         int offset, int maxRuns, int startX, int endX) {
        if (this.runLengthEncoded) {
            return this.decodeRunsPacked(image, y, arrayIndex, intImageArray, offset, maxRuns, startX, endX);
        }
        try {
            int w = this.width;
            int bd = this.rows.size();
            int diff = 0;
            List<short[]> tracks = this.rows;
            int j = 0;
            int row = 0;
            boolean draw = true;
            if (y < bd && arrayIndex < intImageArray.length) {
                int[] intRow = intImageArray[arrayIndex];
                Arrays.fill(intRow, offset, offset + maxRuns, 0);
                short[] u = tracks.get(y);
                int len = u.length;
                // Full-width fast path. Example: entries {3,2,4,1} with width 10 set bits 3, 4 and
                // 9 of word 0.
                if (startX == 0 && endX == w) {
                    while (row < endX && j < len) {
                        if (!draw) {
                            int end = row + u[j];
                            for (int i = row; i < end; i++) {
                                intRow[i / 32] = (intRow[i / 32] | 1 << 31 - i % 32);
                            }
                            row = end;
                        } else {
                            row += u[j];
                        }
                        draw = !draw;
                        // The index is capped at maxIndex, so it never goes past that entry.
                        if (++j <= this.maxIndex) continue;
                        j = this.maxIndex;
                    }
                } else {
                    // Partial path. Zero-length entries do not move the position but still flip
                    // draw. A set run is drawn from its own start whenever its end reaches startX.
                    // Because the loop runs while row <= endX, a run beginning exactly at endX is
                    // still drawn.
                    while (row <= endX && j < len) {
                        if (u[j] > 0) {
                            if (!draw) {
                                int end = row + u[j];
                                if (end >= startX) {
                                    for (int i = row; i < end; i++) {
                                        intRow[i / 32] = (intRow[i / 32] | 1 << 31 - i % 32);
                                    }
                                }
                                row = end;
                            } else {
                                row += u[j];
                            }
                        }
                        draw = !draw;
                        if (++j <= this.maxIndex) continue;
                        j = this.maxIndex;
                    }
                }
                return true;
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.sourceName, e);
        }
        return false;
    }

    /**
     * Byte-array counterpart of drawIndexedInto. It clears maxRuns bytes from offset and sets bits
     * most significant bit first, 8 per byte. Failures are only logged, and when y is past the
     * last row u is left untouched.
     */
    @Override
    public final void drawInto(ImageBuffer image, int y, int arrayIndex, byte[] u, int offset, int maxRuns,
                               int startX, int endX) {
        if (this.runLengthEncoded) {
            this.decodeRunBytes(image, y, arrayIndex, u, offset, maxRuns, startX, endX);
            return;
        }
        try {
            int w = this.width;
            int rowDiff = 0;
            int bd = this.rows.size();
            List<short[]> tracks = this.rows;
            int j = 0;
            int row = 0;
            boolean draw = true;
            if (y < bd) {
                Arrays.fill(u, offset, offset + maxRuns, (byte) 0);
                short[] nextRow = tracks.get(y);
                int len = nextRow.length;
                if (startX == 0 && endX == w) {
                    while (row < endX && j < len) {
                        if (!draw) {
                            int end = row + nextRow[j];
                            for (int i = row; i < end; i++) {
                                u[i / 8] = (byte) (u[i / 8] | 1 << 7 - i % 8);
                            }
                            row = end;
                        } else {
                            row += nextRow[j];
                        }
                        draw = !draw;
                        j = Math.min(j + 1, this.maxIndex);
                    }
                } else {
                    while (row <= endX && j < len) {
                        if (nextRow[j] > 0) {
                            if (!draw) {
                                int end = row + nextRow[j];
                                if (end >= startX) {
                                    for (int i = row; i < end; i++) {
                                        u[i / 8] = (byte) (u[i / 8] | 1 << 7 - i % 8);
                                    }
                                }
                                row = end;
                            } else {
                                row += nextRow[j];
                            }
                        }
                        draw = !draw;
                        j = Math.min(j + 1, this.maxIndex);
                    }
                }
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.sourceName, e);
        }
    }

    /**
     * Reads each byte as an unsigned run length, starting with a gap. Runs are clipped at endX,
     * and set runs whose end reaches startX are drawn. Example: bytes {2,3} with endX 4 skip 0-1,
     * clip the set run to 2-3, and then stop at 4.
     */
    private void applyRunBytes(int[] intRow, byte[] u, int startX, int endX) {
        boolean draw = true;
        int row = 0;
        int i = 0;
        int value = 0;
        int j = 0;
        while (j < endX && i < u.length) {
            row = u[i] & 255;
            if (row > 0) {
                int end = j + row;
                if (end > endX) {
                    end = endX;
                    ++value;
                }
                if (!draw && end >= startX) {
                    for (int k = j; k < end; k++) {
                        intRow[k / 32] = (intRow[k / 32] | 1 << 31 - k % 32);
                    }
                }
                j = end;
            }
            draw = !draw;
            i = Math.min(i + 1, this.maxIndex);
        }
    }

    /**
     * Reads row y's run bytes through writeBytes and decodes them into u, most significant bit
     * first, 8 per byte. The full-width path does not clip at endX. The partial path behaves like
     * the partial path of drawInto.
     */
    private final void decodeRunBytes(ImageBuffer image, int y, int arrayIndex,
                                      byte[] u, int offset, int maxRuns, int startX, int endX) {
        try {
            int row = 0;
            int j = 0;
            int reference = 0;
            boolean draw = true;
            int w = this.width;
            Arrays.fill(u, offset, offset + maxRuns, (byte) 0);
            byte[] bytes = this.byteBuffer(this.getFrameCount());
            // Zeroing the reused buffer keeps bytes from a longer earlier row from being decoded
            // as runs.
            Arrays.fill(bytes, (byte) 0);
            this.writeBytes(y, bytes, 0);
            int len = bytes.length;
            if (startX == 0 && endX == w) {
                while (reference < endX && j < len) {
                    if (!draw) {
                        int end = reference + (bytes[j] & 255);
                        for (int i = reference; i < end; i++) {
                            u[i / 8] = (byte) (u[i / 8] | 1 << 7 - i % 8);
                        }
                        reference = end;
                    } else {
                        reference += bytes[j] & 255;
                    }
                    draw = !draw;
                    j = Math.min(j + 1, this.maxIndex);
                }
            } else {
                while (reference <= endX && j < len) {
                    row = bytes[j] & 255;
                    if (row > 0) {
                        if (!draw) {
                            int end = reference + row;
                            if (end >= startX) {
                                for (int i = reference; i < end; i++) {
                                    u[i / 8] = (byte) (u[i / 8] | 1 << 7 - i % 8);
                                }
                            }
                            reference = end;
                        } else {
                            reference += row & 255;
                        }
                    }
                    draw = !draw;
                    j = Math.min(j + 1, this.maxIndex);
                }
            }
        } catch (final Exception e) {
            jiLogManager.handleException(this.sourceName, e);
        }
    }

}
