/*
 * Supplies FileBackedBuffer as the BackingStore implementation, passing every argument straight to
 * its constructor.
 */
package app.io;

import java.io.IOException;

public class FileBackedBufferFactory implements BackingStoreFactory {

    @Override
    public BackingStore create(String token, String tempName, Long limit, long chunkSize) throws IOException {
        return new FileBackedBuffer(token, tempName, limit, chunkSize);
    }
}
