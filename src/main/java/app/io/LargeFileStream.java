/*
 * A FileDataWriter over a TempFileCache built from the same arguments, with persistence taken from
 * config.persistent.
 */
package app.io;

import java.io.IOException;

public class LargeFileStream extends FileDataWriter
{

    public LargeFileStream(String path, long minSize, boolean isTemp, String ext, CacheStreamOpener.CacheConfig config) throws IOException
    {
        super(path, config.persistent, new TempFileCache(path, minSize, isTemp, ext, config));
    }
}
