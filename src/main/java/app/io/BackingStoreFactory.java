/*
 * Creates a BackingStore from a token, a temp name, an optional size limit and a chunk size.
 */
package app.io;

import java.io.IOException;

public interface BackingStoreFactory {
    BackingStore create(String token, String tempName, Long limit, long chunkSize) throws IOException;
}
