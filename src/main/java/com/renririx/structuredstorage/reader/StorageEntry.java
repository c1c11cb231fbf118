package com.renririx.structuredstorage.reader;

/**
 * A stream or storage in the root of an OLE2 structured storage file: its name, the first sector
 * of its data (its position) and its size.
 */
public class StorageEntry
{
    private final String name;
    private final long position;
    private final long size;

    public StorageEntry(String name, long position, long size)
    {
        this.name = name;
        this.position = position;
        this.size = size;
    }

    public String getName()
    {
        return name;
    }

    public long getPosition()
    {
        return position;
    }

    public long getSize()
    {
        return size;
    }
}
