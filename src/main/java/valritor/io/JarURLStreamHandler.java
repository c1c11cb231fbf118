/*
 * Serves jar: URLs by reading entries straight from one already-open zip archive instead of the
 * platform jar support. A connection splits the URL path at the first '!' and asks the archive for
 * the entry after it, logging through the supplied debug logger.
 */
package valritor.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class JarURLStreamHandler extends URLStreamHandler 
{
 private valritor.zip.ZipArchive zipFile;
 private DebugLogger debugLog;  

 public interface DebugLogger
 {
  boolean isDebugEnabled();
  void logDebug(String text);
 }
 
 public JarURLStreamHandler(valritor.zip.ZipArchive zipFile, DebugLogger debugLog) 
 {
  super();
  this.zipFile = zipFile;
  this.debugLog = debugLog;
 }
 
 @Override
 protected URLConnection openConnection(URL u) throws IOException
 {
    return new JarURLConnection2(u, this.debugLog);
 }

 private class JarURLConnection2 extends URLConnection
 {
   private DebugLogger log;

   public JarURLConnection2(URL u, DebugLogger log) throws IOException
   {
    super(u);
    this.log = log;
   }

   /**
    * Nothing to open here: the archive is already open and each read goes to it directly.
    */
   @Override
   public void connect() throws IOException
   {
    
   }

   @Override
   public InputStream getInputStream() throws IOException
   {
    // Returns null rather than throwing for a non-jar protocol, a path without '!', or a null
    // archive.
    String protocol = this.url.getProtocol();
    
    if (log.isDebugEnabled()) log.logDebug("Getting inputstream for " + this.url);

    if ("jar".equals(protocol))
    {
     // jarFile!/file separator
     
     String jarPath = this.url.getPath();
     int separatorPos = jarPath.indexOf("!");
     if (separatorPos > -1)
     {
      String filePath = jarPath.substring(0, separatorPos);
      String entryPath = jarPath.substring(separatorPos + 1, jarPath.length());
      
      if (log.isDebugEnabled()) log.logDebug("Finding " + entryPath + " in " + (zipFile != null ? zipFile.getFile() : null));
      
      if (zipFile != null)
      {
       // Drops one leading separator, so the path file:/x.jar!/a/B.class yields the entry
       // /a/B.class and looks up a/B.class.
       if (entryPath.startsWith("/") || entryPath.startsWith("\\"))
       {
        entryPath = entryPath.substring(1);
       }      
       return zipFile.getInputStream(entryPath);
      }
      
     }
    
    }
    
    return null;
   }
 
   @Override
   public int getContentLength()
   {
    return -1;
   }

 }

}
