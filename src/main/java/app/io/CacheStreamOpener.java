/*
 * Opens a DataSink for a cache entry according to a comma-separated configuration. The two
 * SMALL_MEMORY modes first try a LargeFileStream backed by a TempFileCache. If that throws, or in
 * ALL_FILES mode, it builds a LazyStream over the cache path that StorageManager gives for the
 * entry and extension. CacheConfig parses the string once, in the constructor, into a mode, two
 * size limits, a persistence flag and a buffer factory, and uses defaults for missing or bad
 * parts.
 */
package app.io;

import java.io.IOException;
import java.util.Locale;

public class CacheStreamOpener implements StreamOpener
{
    private final CacheConfig config;

    /**
     * The shared instance has no configuration, so it runs in ALL_FILES mode with the default
     * limits.
     */
    private static final CacheStreamOpener instance = new CacheStreamOpener(null);

    public static CacheStreamOpener getInstance()
    {
        return instance;
    }

    public CacheStreamOpener(String configuration)
    {
        config = new CacheConfig(configuration);
    }

    @Override
    public DataSink open(String entry, String ext, long size, boolean readOnly) throws IOException
    {
        DataSink stream = null;


        if (CacheMode.SMALL_MEMORY_LARGE_FILE.equals(config.mode) || CacheMode.SMALL_MEMORY_LARGE_DATA_HOLDER.equals(config.mode))
        {
            try
            {
                // Any exception here, checked or not, is dropped so that the LazyStream path below
                // is tried instead.
                stream = new LargeFileStream(entry, size, readOnly, ext, config);
            }
            catch (Exception e)
            {
                // swallow error and fall back to the default stream below
            }
        }


        if (stream == null)
        {
            try
            {
                // The LazyStream gets shared=true, temporary=false and block size 0, and opens
                // nothing until its first forcing call; size and readOnly are not passed on this
                // path.
                String key = valritor.io.StorageManager.getInstance(entry).getCachePath(true, ext);
                stream = new LazyStream(key, true, false, 0, entry);
            }
            catch (Exception e)
            {
                // Only the message is kept; the original exception is not attached as a cause.
                throw new IOException(e.getMessage());
            }
        }

        return stream;
    }


    /**
     * LargeFileStream reads persistent directly, and the whole config is also handed on to
     * TempFileCache.
     */
    public class CacheConfig
    {
        final CacheMode mode;
        final int maxFileSize;
        final int maxDataSize;
        final boolean persistent;
        final BackingStoreFactory holder;

        /**
         * Expected layout is mode,maxFileSize,maxDataSize,persistent, e.g.
         * "SMALL_MEMORY_LARGE_FILE,20MB,64KB,false"; trailing parts may be left off.
         */
        private CacheConfig(String configString)
        {
            String[] parts;

            if (configString == null)
                parts = new String[0];
            else
                parts = configString.split(",");
            
            CacheMode mode;
            try
            {
                // valueOf is exact and case-sensitive and the part is not trimmed, so an unknown,
                // lowercase or padded name falls to ALL_FILES below.
                if (parts != null && parts.length > 0)
                    mode = CacheMode.valueOf(parts[0]);
                else
                    mode = null;
            }
            catch (Exception e)
            {
                mode = null;
            }

            if (mode == null)
                mode = CacheMode.ALL_FILES;

            this.mode = mode;


            Long lSize;
            Integer size = null;
            if (parts != null && parts.length > 1)
            {
                lSize = parseSize(parts[1]);
                // Sizes of Integer.MAX_VALUE or more, or unparseable ones, leave size null so the
                // 10 MB default (10485760) applies; e.g. "4GB" gives 4294967296 and is rejected.
                if (lSize != null && lSize < Integer.MAX_VALUE)
                    size = lSize.intValue();
            }
            if (size == null)
                size = 1024 * 1024 * 10;

            maxFileSize = size;



            size = null;
            // The third part follows the same rule, with a default of 102400 bytes.
            if (parts != null && parts.length > 2)
            {
                lSize = parseSize(parts[2]);
                if (lSize != null && lSize < Integer.MAX_VALUE)
                    size = lSize.intValue();
            }

            if (size == null)
                size = 1024 * 100; // 100kb

            maxDataSize = size;

            boolean persist = true;
            if (parts != null && parts.length > 3)
            {
                try
                {
                    // parseBoolean does not throw and yields true only for "true" in any case, so
                    // a present but misspelled value turns persistence off.
                    persist = Boolean.parseBoolean(parts[3]);
                }
                catch (Throwable t)
                {
                    // swallow error
                }
            }

            this.persistent = persist;

            // In every mode the holder ends up a FileBackedBufferFactory.
            if (CacheMode.SMALL_MEMORY_LARGE_DATA_HOLDER.equals(mode))
            {
                BackingStoreFactory factory = null;

                if (factory == null)
                {
                    factory = new FileBackedBufferFactory();
                }

                this.holder = factory;
            }
            else
            {
                this.holder = new FileBackedBufferFactory();
            }
        }

        /**
         * Example: "1.5mb" becomes "1.5MB", the regex strips "MB" so 1.5 is parsed, and the
         * second-to-last char is 'M', giving 1572864; "100" checks '0' and stays 100. A suffix
         * without B, such as "10K", is not stripped, so parsing fails and null is returned, as it
         * is for an empty string.
         */
        private Long parseSize(String size)
        {
            // Accepts a number with an optional B, KB, MB, GB or TB suffix (case insensitive)

            try
            {
                size = size.trim().toUpperCase(Locale.ENGLISH);
                String scale = size;
                double number = Double.parseDouble(scale.replaceAll("[TGMK]?B$", ""));

                switch (scale.charAt(Math.max(0, scale.length() - 2)))
                {
                    case 'T':
                        return Math.round(number * 1024 * 1024 * 1024 * 1024);
                    case 'G':
                        return Math.round(number * 1024 * 1024 * 1024);
                    case 'M':
                        return Math.round(number * 1024 * 1024);
                    case 'K':
                        return Math.round(number * 1024);
                    default:
                        return Math.round(number);

                }
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }

    /**
     * Only the two SMALL_MEMORY modes try a LargeFileStream; ALL_FILES is the default.
     */
    private static enum CacheMode
    {
        SMALL_MEMORY_LARGE_FILE,
        ALL_FILES,
        SMALL_MEMORY_LARGE_DATA_HOLDER
    }
}
