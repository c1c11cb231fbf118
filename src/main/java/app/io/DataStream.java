/*
 * Declares a closeable output stream for bytes, ints, longs and shorts, with a compression switch,
 * a readiness check, flushing, seeking to an absolute byte offset and a separate finish step.
 * Implementations decide the encoding and whether finish differs from close.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

public interface DataStream extends Closeable {

    public void setCompressed(boolean b);

    public boolean isReady();

    public void flush() throws IOException;

    public String getPath();

    public void writeBytes(byte[] data) throws IOException; 
    
    /**
     * Takes a slice of the array by offset and length, while writeBytes takes the whole array.
     */
    public void write(byte[] data, int offset, int length) throws IOException;
    
    public void writeInts(int[] data) throws IOException;

    /**
     * Takes a slice of the int array by offset and size, while writeInts takes the whole array.
     */
    public void writeIntRange(int[] data, int offset, int size) throws IOException;
    
    public void writeByte(byte b) throws IOException;
    
    public void writeInt(int i) throws IOException;

    public void writeLong(long l) throws IOException;

    public void writeLength(int length) throws IOException;

    public void writeShorts(short[] res, int i, int length) throws IOException;

    /**
     * Sets the current byte position to the absolute byte within the file.
     * @param offset
     * @throws IOException
     */
    public void seek(long offset) throws IOException;

    public void finish() throws IOException;

}
