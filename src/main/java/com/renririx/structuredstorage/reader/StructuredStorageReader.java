package com.renririx.structuredstorage.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.poifs.property.DirectoryProperty;
import org.apache.poi.poifs.property.Property;

/**
 * Reads the directory of an OLE2 structured storage file (the old binary Office formats) from a
 * stream, using Apache POI. A stream that is not a valid structured storage file gives an empty
 * directory. The stream is read to its end but not closed.
 */
public class StructuredStorageReader
{
    private final Map<String, StorageEntry> entries = new HashMap<String, StorageEntry>();

    public StructuredStorageReader(InputStream in)
    {
        try
        {
            POIFSFileSystem fs = new POIFSFileSystem(new NonClosingStream(in));
            try
            {
                DirectoryProperty root = fs.getPropertyTable().getRoot();
                for (Property p : root)
                {
                    entries.put(p.getName(), new StorageEntry(p.getName(), p.getStartBlock(), p.getSize()));
                }
            }
            finally
            {
                fs.close();
            }
        }
        catch (IOException | RuntimeException e)
        {
            entries.clear();
        }
    }

    /** The entry of that name in the root storage, or null. */
    public StorageEntry getEntry(String name)
    {
        return entries.get(name);
    }

    /** Keeps POI from closing the caller's stream. */
    private static final class NonClosingStream extends java.io.FilterInputStream
    {
        NonClosingStream(InputStream in)
        {
            super(in);
        }

        @Override
        public void close()
        {
        }
    }
}
