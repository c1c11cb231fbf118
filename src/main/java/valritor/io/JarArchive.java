/*
 * Wraps a zip archive as a jar source. Open reads the entry headers, optionally keeping them in
 * memory, and findResource turns an existing entry into a jar: URL whose stream handler reads
 * straight from the same archive object. Debug logging is forwarded to the owning class loader so
 * the handler can log through it.
 */
package valritor.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class JarArchive implements JarSource, JarURLStreamHandler.DebugLogger
{
  private String path;
  private JarClassLoaderBase log;
  private boolean cacheHeaders;
  private boolean useCache;
  private valritor.zip.ZipArchive zipFile;
  private long lastAccess;
  
 public JarArchive(String filePath, boolean cacheHeaders, JarClassLoaderBase log)
 {
  this.path = filePath;
  this.log = log;
  this.cacheHeaders = cacheHeaders;
  this.useCache = false;
  this.lastAccess = 0;
  
  this.zipFile = new valritor.zip.ZipArchive(filePath);
 }

 @Override
 public void setSearchNested(boolean use)
 {
  // Must be set before open, since its value reaches the archive only when it is opened.
  this.useCache = use;
 }
 
 @Override
 public void open(File archiveFile) throws java.io.IOException
 {
  // A file of exactly 4194304 bytes still qualifies for header caching, but one byte more does
  // not.
  boolean cacheSizeOk = cacheHeaders;
  // archives above 4 MB are not cached in memory
  if (archiveFile.length() > 4194304L)
  {
   cacheSizeOk = false;
  }
  
  long timeStart = System.currentTimeMillis();
 
  zipFile.open(archiveFile.getAbsolutePath(), true, cacheSizeOk, useCache, false);
  
  long timeStop = System.currentTimeMillis();

  if (isDebugEnabled())
  {
   logDebug("Reading headers for "+archiveFile.getName() 
           + " took " + (timeStop-timeStart) + " ms" 
           + ", cached in mem: " + cacheSizeOk); 
  } 
 }
 
 @Override
 public void close()
 {
  zipFile.close();
 }
 
 @Override
 public URL findResource(String resource) throws IOException
 {
  // Updated on every lookup, hit or miss, so getLastAccessTime reflects the latest search.
  lastAccess = System.currentTimeMillis();
  
  if (zipFile.hasEntry(resource))
  {
   URL baseURL = zipFile.getFile().toURI().toURL();
   
   // Giving the URL its own handler makes reads go through this archive instead of the platform
   // jar handler.
   return new URL(null, 
                          "jar:" + baseURL + "!/" + resource,
                          new JarURLStreamHandler(zipFile, this));
  }
  return null;
 }
 
 @Override
 public long getLastAccessTime()
 {
  return lastAccess;  
 }
 
 @Override
 public boolean isSigned()
 {
  return zipFile.isSigned();
 }
 
 @Override
 public void reset() throws IOException
 {
  zipFile.reset(); 
 }
 
 @Override
 public String toString()
 {
  return zipFile.getFile().toString();
 }

  /**
   * @see valritor.io.JarURLStreamHandler.DebugLogger#isDebugEnabled()
   */
  @Override
  public boolean isDebugEnabled()
  {
    return this.log.isDebugEnabled();
  }

  /**
   * @see valritor.io.JarURLStreamHandler.DebugLogger#logDebug(java.lang.String)
   */
  @Override
  public void logDebug(String text)
  {
    this.log.logDebug(text);
  }
  
}
