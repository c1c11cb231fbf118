/*
 * Backs a document with a file path. Construction splits off any "#attach=" suffix, which only
 * getKey adds back, and derives a hash that ignores case and slash direction for hashCode and
 * equals. Paths starting with V!RF have no File, count as always available, compare by exact
 * string and are never split. Content is read and written through app.io helpers and is wrapped in
 * secure streams when isEncrypted holds. gzipFile coordinates gzipping across threads and
 * instances through the static set gzipInProgress.
 */
package ji.document.datasource;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import app.io.Resource;
import app.io.DataSink;
import app.io.FileDataSource;
import app.io.FileUtils;
import app.io.SeekableInputStream;
import app.io.RandomAccessStream;
import app.io.WritableSource;
import ji.secure.SecureInputStream;
import app.util.ViewerUtil;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

public class FileSource implements DocumentSource, LocatableSource
{
    protected final String path;
    private final File file;
    /**
     * Lower-cased in the English locale with backslashes turned to slashes, so C:\Doc.pdf and
     * c:/doc.pdf hash alike; V!RF paths hash as-is.
     */
    private final int pathHash;
    /**
     * Set through setEncrypted; makes isEncrypted true and makes openWriter force rewind and
     * caching.
     */
    private boolean encryptionForced;
    /**
     * The "#attach=" tail including the marker, or null when absent.
     */
    protected final String attachmentSuffix;
    private final String encoding;
    /**
     * Names being gzipped right now, shared by all instances; the set is also the monitor for the
     * waits and notifyAll in gzipFile.
     */
    private static Set<String> gzipInProgress = new HashSet<String>();

	public FileSource( File file )
	{
	    // A null file or an empty absolute path is rejected.
	    if (file == null) throw new IllegalArgumentException();
	    final String absPath = file.getAbsolutePath();
	    if (absPath.length() == 0) throw new IllegalArgumentException();
	    final String[] components = splitAttachment( absPath );
	    path = components[0];
        attachmentSuffix = components[1];
	    pathHash = path.toLowerCase( java.util.Locale.ENGLISH ).replace( '\\', '/' ).hashCode();
	    this.file = file;
	    // Sources built from a File carry no page encoding.
	    this.encoding = null;
	}

	public FileSource( String location, String pageEncoding )
	{
	    // Null or empty locations are rejected before splitting.
	    if (location == null || location.length() == 0) throw new IllegalArgumentException();
	    final String[] components = splitAttachment( location );
	    path = components[0];
	    attachmentSuffix = components[1];
	    // paths with this prefix have no file on disk behind them
	    if (path.startsWith( "V!RF" )) {
	        pathHash = path.hashCode();
	        file = null;
	    }
	    else {
    	    pathHash = path.toLowerCase( java.util.Locale.ENGLISH ).replace( '\\', '/' ).hashCode();
    	    // Ordinary paths keep a File for equals and isSameLocation.
    	    file = new File( path );
	    }
	    this.encoding = pageEncoding;
	}

	public FileSource( String path )
	{
	    this( path, null );
	}

	public void setEncrypted( boolean state )
	{
		encryptionForced = state;
	}

	@Override
	public boolean isTransient()
	{
		return false;
	}

	@Override
	public String getPath()
	{
	    // Returns only the extension of path as PathUtils computes it; isGzipped relies on this.
	    return valritor.util.PathUtils.getExtension( path );
	}

	@Override
	public boolean isSameLocation( String location )
	{
	    if (location == null) return false;
	    // An exact string match wins even for V!RF paths; otherwise V!RF paths never match, and
	    // other paths compare as File objects, with any Throwable logged and treated as no match.
	    if (location.equals( path )) return true;
	    if (path.startsWith( "V!RF" )) return false;
	    try {
	    	return new File( location ).equals( file );
	    }
	    catch (Throwable t) {
	    	jiLogManager.handleException( "", t );
	    	return false;
	    }
	}

	@Override
	public boolean isAvailable( String location )
	{
	    if (path.startsWith( "V!RF" )) return true;
	    // Existence is checked before isFile, with location passed through to FileUtils both
	    // times.
	    if (FileUtils.exists( path, location ))
	        return FileUtils.isFile( path, location );
	    return false;
	}

	@Override
	public FileNotFoundException getNotFoundError()
	{
		return new FileNotFoundException( path );
	}

	@Override
	public WritableSource openChannel() throws IOException
	{
	    try {
	        final FileDataSource reader = new FileDataSource( path, false );
	        // Encrypted files are wrapped in SecureStream; any failure is logged and rethrown as
	        // IOException.
	        if (!isEncrypted())
	        	return reader;
	        else
	        	return new SecureStream( reader );
	    }
	    catch (Exception ex) {
	    	jiLogManager.handleException( "", ex );
	    	throw new IOException( ex );
	    }
	}

	@Override
	public boolean isEncrypted()
	{
	    // && binds tighter than ||: true when the path contains both "xe" and "tmp", e.g.
	    // /cache/xe1.tmp, or when encryption is forced.
	    return (path.contains( "xe" ) && path.contains( "tmp" ) || encryptionForced);
	}

	@Override
	public long getLength() throws IOException
	{
	    return FileUtils.fileSize( path );
	}

	@Override
	public String getDisplayName()
	{
		return ViewerUtil.maskMemoryPath( path );
	}

	@Override
	public void relocate( String location ) throws IOException
	{
		// Deletes the file at path; nothing here points the source elsewhere.
		FileUtils.deleteFile( path, location );
	}

	@Override
	public String[] promptSelection( boolean allowCancel, Component parent, String title, String description, boolean allowEdit, boolean requireSelection ) throws IOException {
		try {
			return ViewerUtil.readTextLines( path, allowCancel, parent, title, description, allowEdit, requireSelection );
		} catch (Exception e) {
			throw new IOException( e.getMessage() );
		}
	}

    @Override
    public DataSink openWriter(boolean isUnicode,
                                        boolean isBigEndian,
                                        int clickStreamPadding,
                                        String encoding,
                                        boolean allowRewind,
                                        boolean cache,
                                        boolean encrypt) throws IOException
    {
		try {
			// Forced encryption overrides the caller's allowRewind and cache with true before the
			// Resource is built.
			if ( encryptionForced ) {
				allowRewind = true;
				cache = true;
			}
            return new Resource( path, isUnicode, isBigEndian, clickStreamPadding, encoding, allowRewind, cache, encrypt );
		}
		catch (IOException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new IOException( ex.getMessage() );
		}
    }

	public String getFullPath()
	{
	    return path;
	}

	public String getRawPath()
	{
        return path;
	}

	@Override
	public void exportTo( String fullPath, String location, boolean overwrite ) throws IOException
	{
	    try {
	        // Copies through FileUtils.transferData, which receives overwrite; any exception is
	        // reduced to its message.
	        FileUtils.transferData( path, fullPath, location, overwrite );
	    }
	    catch (Exception ex) {
	        throw new IOException( ex.getMessage() );
	    }
	}

	public String getPlainPath()
	{
	    return path;
	}

	@Override
	public byte[] readBytes(String encoding) throws UnsupportedEncodingException
    {
	    // Returns the bytes of the path string itself with any V!RF prefix removed; a null
	    // encoding uses the platform default charset, and an unknown encoding throws
	    // UnsupportedEncodingException.
	    String strResult = path;
        if (strResult.startsWith( "V!RF" ))
            strResult = strResult.substring( "V!RF".length() );
	    if (encoding != null)
        	return strResult.getBytes( encoding );
	    else
	    	return strResult.getBytes();
    }

	@Override
	public DocumentSource createGzipped( boolean deleteOriginal, String location ) throws Exception {
		final String gzippedPage = gzipFile( path, deleteOriginal, location );
		// The new source is built from the gz path alone, so encoding and attachment suffix are
		// not carried over.
		return new FileSource( gzippedPage );
	}

	private static final String gzipFile( final String oldFilename, final boolean deleteOld, String location ) throws Exception
    {
        final boolean doTrace = jiLogManager.isTrace( 24 );
        long time = 0;
        // Waits, rechecking every second, while another thread is producing a .gz with this exact
        // name, so a .gz input is only inspected once its writer finishes.
        synchronized( gzipInProgress ) {
            while (gzipInProgress.contains( oldFilename ))
                gzipInProgress.wait( 1000 );
        }
        // A .gz input is returned as it is when it exists; otherwise IllegalArgumentException is
        // thrown.
        if (oldFilename.endsWith(".gz")) {
            if (new File(oldFilename).exists()) {
                return oldFilename;
            }
            else {
                throw new IllegalArgumentException("oldFilename ends in .gz but doesn't exist.");
            }
        }
        String gzippedFile = FileUtils.normalizeXeFlag( location, oldFilename );
        gzippedFile = gzippedFile + ".gz";
        // Claims the target under the lock so that only one thread writes a given .gz at a time;
        // later arrivals wait and then find the file at the existence check below.
        synchronized (gzipInProgress) {
            while (gzipInProgress.contains( gzippedFile ))
                gzipInProgress.wait( 1000 );
            gzipInProgress.add( gzippedFile );
        }
        try {
            // An existing .gz is reused without compressing again.
            if (!new File(gzippedFile).exists()) {
                if (doTrace) {
                	jiLogManager.logText( location, "GZipping page " + gzippedFile );
                    time = System.currentTimeMillis();
                }
                final byte[] temp = new byte[409600];
                FileInputStream in = null;
                FileOutputStream out = null;
                OutputStream outGzip = null;
                boolean gzipDone = false;
                try {
                    in = new FileInputStream(oldFilename);
                    out = new FileOutputStream(gzippedFile);
                    outGzip = new GZIPOutputStream(out);
                    int i;
                    while ((i = in.read(temp)) != -1) {
                        outGzip.write(temp, 0, i);
                    }
                    // gzipDone turns true only after every chunk has been written and flushed.
                    outGzip.flush();
                    gzipDone = true;
                }
                finally {
                    try {
                        // Closing the GZIP stream writes its trailer; a failure there clears
                        // gzipDone and is rethrown after the inner finally runs.
                        if (outGzip != null)
                            outGzip.close();
                    }
                    catch (Exception ex) {
                        gzipDone = false;
                        throw ex;
                    }
                    finally {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                        // An unfinished .gz is deleted so a later call does not reuse a truncated
                        // file at the existence check.
                        if (!gzipDone)
                            new File(gzippedFile).delete();
                    }
                }
                if (doTrace) {
                    time = System.currentTimeMillis() - time;
                    jiLogManager.logText( location, "Time taken to gzip requested page: " + time + "ms" );
                }
            }
            else {
                if (doTrace) {
                	jiLogManager.logText( location, "gzip not required, cached gzip copy available" );
                }
            }
        }
        finally {
            // Releases the claim and wakes every waiter, whether or not compression succeeded.
            synchronized (gzipInProgress) {
                gzipInProgress.remove( gzippedFile );
                gzipInProgress.notifyAll();
            }
        }
        // The original is deleted only after the .gz exists; the result of the delete is not
        // checked.
        if (deleteOld)
            new File(oldFilename).delete();
        return gzippedFile;
    }

	@Override
	public boolean isGzipped()
	{
		// Case-insensitive, so A.GZ counts.
		return "gz".equalsIgnoreCase( getPath() );
	}

	@Override
	public InputStream openInputStream() throws IOException
	{
    	// Random-access read stack; encrypted files get SecureInputStream on top.
    	final RandomAccessFile raf = new RandomAccessFile( path, "r" );
    	final RandomAccessStream ras = new RandomAccessStream( raf );
    	InputStream stream = new SeekableInputStream( ras );
    	if ( isEncrypted() )
			stream = new SecureInputStream( stream );
    	return stream;
	}

	@Override
	public String getEncoding()
	{
		return encoding;
	}

	@Override
	public void writeStream( InputStream stream, String location ) throws IOException
	{
        // Content first goes to a fresh cache temp file, read through SecureInputStream when
        // encrypted; only then is the original deleted and the temp file copied over it, so a
        // failed read leaves the original file untouched.
        final String tempFile = CacheManager.getInstance( location ).nextTempFileName();
		final byte[] temp = new byte[ 10240 ];
        OutputStream os = null;
        int i;
        os = new BufferedOutputStream( new FileOutputStream( tempFile ) );
        try {
		if ( isEncrypted() )
			stream = new SecureInputStream( stream );
        while ((i = stream.read(temp)) >= 0)
            os.write(temp, 0, i);
        }
        finally {
            // Closed even when reading fails, so the temp file handle is not left open.
            os.close();
        }
		FileUtils.deleteFile( path, location );
		try {
			FileUtils.copyFile( tempFile, path, location );
		}
		catch (IOException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new IOException( ex );
		}
	}

	@Override
	public boolean equals( Object obj )
    {
        if (obj == null) return false;
        // A hash mismatch rejects early; since pathHash ignores case, matching hashes still need
        // the checks below.
        if (pathHash != obj.hashCode()) return false;
        if (obj instanceof FileSource) {
        	// Two FileSources compare by File when this one has one, else by exact path; other
        	// sources compare by location through isSameLocation.
        	if (file != null)
        		return file.equals( ((FileSource)obj).file );
        	else
                return path.equals( ((FileSource)obj).path );
        }
        if (obj instanceof DocumentSource)
            return isSameLocation( ((DocumentSource)obj).getLocation() );
        return false;
    }

    @Override
    public int hashCode()
    {
        return pathHash;
    }

    @Override
    public String toString()
    {
        return path;
    }

	@Override
	public String getKey() {
		// The attachment suffix is appended when present, e.g. /d/a.pdf plus #attach=2 gives
		// /d/a.pdf#attach=2.
		if (path != null && attachmentSuffix != null) {
		    return this.path + this.attachmentSuffix;
		}
		else {
		    return this.path;
		}
	}

	@Override
	public DocumentSource resolveAgainst( ParameterResolver resolver, boolean findRemote ) {
		// The resolved name goes through the single-argument constructor, so encoding is dropped.
		return new FileSource( resolver.resolveName( path, findRemote ) );
	}

	private String[] splitAttachment( final String location ) {
		String[] toReturn = new String[] { location, null };
	    // Splits at the first #attach= and keeps the marker in the suffix, so /d/a.pdf#attach=x
	    // gives /d/a.pdf and #attach=x; V!RF locations are never split.
	    if (location != null && !location.startsWith( "V!RF" )) {
	        final int loc = location.indexOf("#attach=");
	        if (loc != -1) {
	            toReturn[0] = location.substring( 0, loc );
	            toReturn[1] = location.substring( loc );
	        }
	    }
		return toReturn;
	}

	@Override
	public String getLocation()
	{
		return this.path;
	}
}
