/*
 * Opens a DataSink for a named entry; CacheStreamOpener implements it.
 */
package app.io;

import java.io.IOException;

public interface StreamOpener
{
    public DataSink open(String name, String ext, long expectedSize, boolean readOnly) throws IOException;
}
