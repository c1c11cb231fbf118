/*
 * Reads and writes a SourceInfo at a long position, optionally confined to a window of length
 * bytes starting at the initial position. Each read or write asks source.bufferAt(position) for
 * the ByteBuffer there, moves bytes through it and advances position by the count. With decrypt
 * set, bytes pass through Scrambler in both directions. Writes need the source's lock, which is
 * taken only when lockable is true and is held for each write call, while reads take no lock.
 * openStream hands out unlocked windowed streams over the same source.
 */
package ji.document.datasource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;

import app.io.WritableSource;
import ji.nio.SourceInfo;
import ji.secure.Scrambler;

public class ByteBufferStream extends InputStream implements WritableSource
{
    /**
     * Absolute offset into the source, even for windowed streams; seek adds start to convert.
     */
    private long position;
    private boolean closed = false;

    /**
     * Null unless lockable, which makes both write methods and getLock throw
     * UnsupportedOperationException.
     */
    private final Lock lock;
    private final SourceInfo source;
    /**
     * All null for an unbounded stream; otherwise end is start plus length, e.g. position 100 and
     * length 50 give start 100 and end 150.
     */
    private final Long start, length, end;
    private final boolean decrypt;

	public ByteBufferStream( SourceInfo source, long position, Long length, boolean lockable, boolean decrypt )
    {
        if (lockable)
            this.lock = source.getLock();
        else
            this.lock = null;
        this.position = position;
        this.length = length;
        this.decrypt = decrypt;
        if (length == null) {
        	this.end = null;
        	this.start = null;
        }
        else {
			this.end = position + length;
        	this.start = position;
        }
        this.source = source;
    }

	public ByteBufferStream( SourceInfo source, boolean lockable, boolean decrypt )
	{
		this( source, 0, null, lockable, decrypt );
	}

	@Override
    public void close()
    {
        // Closing rewinds to the window start, or to 0 when unbounded; reopen clears only the
        // flag, so a reopened stream reads from the beginning.
        closed = true;
        if (this.start != null)
        	this.position = this.start;
        else
        	this.position = 0;
    }

    public void reopen()
    {
        closed = false;
    }

	@Override
	public void seek( long position ) throws IOException
    {
		// Relative to the window: with start 100, seek(10) sets position 110. Nothing here checks
		// against end; the single-byte read returns -1 past it.
		if (this.start != null)
			this.position = position + this.start;
		else
			this.position = position;
    }

    @Override
    public int read() throws IOException
    {
        ByteBuffer temp = source.bufferAt(position);
        // End of data is reported as -1 when no buffer exists at position, the buffer has nothing
        // left, or position has reached end.
        if (temp == null || !temp.hasRemaining()) {
            return -1;
        }
        if (end != null && position >= end) {
        	return -1;
        }
        else {
        	position++;
        	// Masking to 0..255 keeps -1 free to signal end of stream.
        	final int toReturn = temp.get() & 0xFF;
	        if (decrypt)
	            return Scrambler.scrambleByte(toReturn);
	        else
	            return toReturn;
        }

    }

    @Override
	public int read( byte[] array, int off, int len ) throws IOException
    {
    	// A null array or one shorter than len is rejected with UnsupportedOperationException; off
    	// is clamped by the min below.
    	if (array == null || array.length < len) {
    		throw new UnsupportedOperationException( "Invalid array for read operation." );
    	}
    	// Never copies past the array end: array length 100, off 90 and len 20 give 10.
    	int remaining = Math.min( len, array.length - off );
        // When decrypting, each pass moves at most 10240 bytes through this scratch array so
        // Scrambler runs before bytes reach the caller's array.
        final byte[] secureBuffer = decrypt ? new byte[10240] : null;
        int total = 0;
        do {
	        ByteBuffer temp = source.bufferAt(position);
	        if (temp == null)
	        	break;
	        // Bounded by the request, the bytes left in this buffer and, when decrypting, the
	        // scratch size; then clipped to the window, e.g. end 150, position 140 and amount 64
	        // give 10.
	        int amount = decrypt ? Math.min( Math.min(remaining, temp.remaining()), secureBuffer.length ) : Math.min(remaining, temp.remaining());
			if (end != null) {
				if (position >= end) {
					remaining = 0;
					break;
				}
				amount  = (int)Math.min(end - position, amount);
			}
	        // A buffer with nothing left ends the loop with whatever was already copied.
	        if (amount <= 0)
	        	break;
	        if (decrypt) {
	        	temp.get( secureBuffer, 0, amount );
	        	Scrambler.scramble( secureBuffer, 0, amount );
	            System.arraycopy( secureBuffer, 0, array, off, amount );
	        }
	        else
	        	temp.get(array, off, amount);
	        off += amount;
	        remaining -= amount;
	        position += amount;
	        total += amount;
        } while (remaining > 0);
        // -1 is returned only when nothing was copied while bytes were still wanted.
        if (total == 0 && remaining != 0) {
        	return -1;
        }
        return total;
    }

    @Override
    public long position() throws IOException
    {
    	// Reports total size, not the offset: the window length when bounded, otherwise
    	// source.size().
    	if (end != null)
    		return this.length;
        return source.size();
    }

    @Override
	public void setBufferSize(int toRead) throws IOException
    {
        // Writes the low 8 bits of toRead as one byte at position, under the lock.
        if (lock == null)
            throw new UnsupportedOperationException();

        lock.lock();
        try {
            ByteBuffer temp = source.bufferAt(position);
            if (temp == null)
            	throw new EOFException();
            // An exhausted buffer gets its limit raised to min(capacity, position); if still
            // nothing remains, the write fails.
            if (!temp.hasRemaining())
            	temp.limit( (int)Math.min( temp.capacity(), position ) );
            if (!temp.hasRemaining())
            	throw new IOException( "Not enough space to write." );
			if (end != null) {
				if (position >= end) {
					throw new IOException( "Not enough space to write." );
				}
			}

            // Same Scrambler step as the reads use when decrypt is set.
            if (decrypt)
                temp.put((byte) Scrambler.scrambleByte(toRead));
            else
                temp.put((byte) toRead);
            position++;
        } finally {
            lock.unlock();
        }
    }

    @Override
	public void write( byte[] array, int offset, int len ) throws IOException
    {
        if (lock == null) throw new UnsupportedOperationException();

        // A null array writes nothing and returns without taking the lock.
        if (array == null) return;

        lock.lock();
        try {
        	// Bytes available after offset, capped by len.
        	int amount = Math.min( len, array.length - offset );
        	do {
	            ByteBuffer temp = source.bufferAt(position);
	            if (temp == null)
	            	throw new EOFException();
	            // An exhausted buffer's limit is raised to min(capacity, position + amount), e.g.
	            // capacity 4096, position 1000 and amount 200 give 1200.
	            if (!temp.hasRemaining())
	            	temp.limit( (int)Math.min( temp.capacity(), position + amount ) );
	            final byte[] secureBuffer = decrypt ? new byte[10240] : null;
				// Each pass moves at most the scratch size when scrambling, and never more than
				// the buffer has room for or the window allows.
				int mutated = decrypt ? Math.min( amount, secureBuffer.length ) : amount;
				mutated = Math.min( mutated, temp.remaining() );
				if (end != null) {
					if (position >= end) {
						// Writing at or past the window end throws, naming end.
						throw new EOFException( "Cannot write beyond " + end );
					}
					mutated  = (int)Math.min(end - position, mutated);
				}
	        	if (mutated <= 0)
	        		break;

				if (decrypt) {
					System.arraycopy( array, offset, secureBuffer, 0, mutated );
	                Scrambler.scramble(secureBuffer, 0, mutated);
					temp.put(secureBuffer, 0, mutated);
				}
				else
					temp.put(array, offset, mutated);
				offset += mutated;
				amount -= mutated;
				position += mutated;
        	} while (amount > 0);
			// A pass that can move nothing leaves amount positive, so a write either stores every
			// requested byte or throws.
			if (amount > 0)
				throw new EOFException();
        } finally {
            lock.unlock();
        }
    }

    @Override
	public long length() throws IOException
    {
    	// Returns the current offset, not the size.
    	return position;
    }

    @Override
	public Lock getLock() throws IOException
    {
        if (lock == null) throw new UnsupportedOperationException();
        return lock;
    }

    @Override
    public InputStream openStream( long start, Long length ) throws IOException
    {
        // Shares source and decrypt but is unlocked, so writes throw; with a null length the child
        // is unbounded and its close rewinds to 0 rather than to start.
        return new ByteBufferStream( source, start, length, false, decrypt );
    }

    public boolean isAtEnd() throws IOException
    {
    	// Compared against end for a window, else against the whole source size.
    	if (end != null)
    		return position >= end;
    	else
    		return position >= source.size();
    }

    public boolean isClosed()
    {
        // Set by close and cleared by reopen.
        return closed || source == null;
    }
}
