/*
 * Adapts a RandomAccessFile to the BinaryReader interface by delegating each read directly to the
 * file. After every read, in a finally block so it runs even when the read throws, and on every
 * seek, maxPosition is raised to the furthest file pointer seen. The open flag, set by the
 * constructor and cleared by close, backs isWritable and isClosed. Several other members return
 * fixed values or throw UnsupportedOperationException.
 */
package app.io;

import ji.document.datasource.DocumentSource;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessStream extends AbstractDataReader implements BinaryReader {
    private RandomAccessFile file;
    private boolean open = false;
    private long maxPosition = 0; // The highest location we've read
    /**
     * The file is used as given, at its current pointer, and close closes it.
     */
    public RandomAccessStream(RandomAccessFile file) {
        this.file = file;
        this.open = true;
    }

    @Override
    public void close() throws IOException {
        open = false;
        file.close();
    }

    @Override
    public void seekInternal(long offset) throws IOException {
        // Seeking backwards leaves maxPosition unchanged; it only grows.
        file.seek(offset);
        maxPosition = Math.max(maxPosition, offset);
    }

    @Override
    public long position() throws IOException {
        return file.length();
    }

    @Override
    public int read(byte[] b) throws IOException {
        try {
            return file.read(b);
        } finally {
            // At end of file, read returns -1 without moving the pointer, so maxPosition is
            // unchanged then.
            maxPosition = Math.max(file.getFilePointer(), maxPosition);
        }
    }

    @Override
    public int read() throws IOException {
        try {
            return file.read();
        } finally {
            maxPosition = Math.max(file.getFilePointer(), maxPosition);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return file.read(b, off, len);
        } finally {
            maxPosition = Math.max(file.getFilePointer(), maxPosition);
        }
    }

    @Override
    public boolean isEndOfFile() throws IOException {
        return file.getFilePointer() == file.length();
    }

    @Override
    public long length() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public long remaining() throws IOException {
        return file.length();
    }

    @Override
    public long capacity() {
        return 0;
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isWritable() {
        return open;
    }

    @Override
    public boolean isClosed() {
        return !open;
    }

    @Override
    public byte readByte() throws IOException {
        try {
            // Unlike read, RandomAccessFile throws EOFException here at end of file instead of
            // returning -1.
            return file.readByte();
        } finally {
            maxPosition = Math.max(file.getFilePointer(), maxPosition);
        }
    }

    @Override
    public int readInt() throws IOException {
        try {
            return file.readInt();
        } finally {
            maxPosition = Math.max(file.getFilePointer(), maxPosition);
        }
    }

    @Override
    public int readUInt() throws IOException {
        try {
            // Reads a single byte as an unsigned value from 0 to 255, throwing EOFException at end
            // of file.
            return file.readUnsignedByte();
        } finally {
            maxPosition = Math.max(file.getFilePointer(), maxPosition);
        }
    }

    @Override
    public void flushCache() {
        // no op
    }

    @Override
    public void sync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
    }

    @Override
    public short readShort() throws IOException {
        try {
            return file.readShort();
        } finally {
            maxPosition = Math.max(file.getFilePointer(), maxPosition);
        }
    }

    @Override
    public int readShortsRange(short[] shorts, int offset, int size) throws IOException {
        // Reads big-endian byte pairs and stores the results from index offset of shorts. A trailing
        // odd byte is dropped. A read of 7 bytes gives 3 shorts. At end of file read returns -1,
        // and -1 / 2 gives 0.
        byte[] buffer = new byte[size*2];
        // Only one read call is made, so a short read is not retried; shorts must have room for
        // size entries starting at offset.
        int count = (read(buffer) / 2);
        int j = 0;
        for(int i = 0; i < count; i++) {
            shorts[offset + i] = (short) ((buffer[j] << 8) | (buffer[j+1] & 0xFF));
            j+=2;
        }
        return count;
    }

    @Override
    public int readIntsRange(int[] ints, int offset, int size) throws IOException {
        // Each int takes two shorts, so size*2 shorts (size*4 bytes) are requested and paired
        // big-endian; masking the low short with 0xFFFF keeps its sign from filling the top half.
        // Example: reading 10 bytes gives 5 shorts and 2 ints, and the fifth short is dropped.
        short[] shorts = new short[size*2];
        int count = (readShortsRange(shorts, 0, size*2) / 2);
        int j = 0;
        for(int i = 0; i < count; i++) {
            ints[offset + i] = (shorts[j] << 16) | (shorts[j+1] & 0xFFFF);
            j+=2;
        }
        return count;
    }

    @Override
    public BinaryReader duplicate() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean exists(String path) {
        return true;
    }

    @Override
    public long lengthOf(String path) throws IOException {
        return file.length();
    }

    @Override
    public String getKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setString(String key, String value) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentSource getDataSource() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSourcePath() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setName(String name) throws IOException {
        throw new UnsupportedOperationException();
    }
}
