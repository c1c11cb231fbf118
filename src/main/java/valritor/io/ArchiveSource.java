/*
 * Describes an archive that can resolve URLs to local files, report readiness and validity, log,
 * and serve as a lookup key by equality.
 */
package valritor.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface ArchiveSource 
{
 public File findFile(URL archivePath, boolean asEntry) throws IOException;

 public File getFile(URL archivePath) throws IOException;
 
 public boolean isReady();
 public boolean isValid();

 public void logInfo(String text);
 public void logError(String text, Throwable t);

 public String getName();  
 @Override
 public boolean equals(Object other);
}
