/*
 * Hands out one shared ServerVersionFetcher, picking a server-mode implementation or a URL-reading
 * default.
 */
package ji.res;

import java.net.URL;

import app.util.UrlReader;
import app.util.ViewerUtil;

public class ServerVersionProvider {
  /**
   * The fetcher is cached here on the first getFetcher call and reused afterwards.
   */
  private static ServerVersionFetcher fetcher;
  
  
  /** @return a fetcher appropriate for the current environment 
   * @throws Exception */
  public static final ServerVersionFetcher getFetcher() throws Exception {
    if (fetcher == null) {
      if (ViewerUtil.isServerMode()) {
        // This is loaded by class name, so the named class must implement ServerVersionFetcher or
        // the cast throws.
        fetcher = (ServerVersionFetcher)ViewerUtil.newInstance("ji.server.util.jiServerV2");
      }
      else {
        fetcher = new DefaultFetcher();
      }
    }

    return fetcher;
  }
  
  
  private static class DefaultFetcher implements ServerVersionFetcher {

    @Override
    public byte[] getServerVersionBytes(URL serverUrl, ClassLoader classLoader, String host) throws Exception {
      // The version path is resolved against serverUrl before its bytes are read.
      return UrlReader.readUrlBytes(
          new URL(serverUrl, ServerPaths.getVersionPath()), null, host, false);
    }
    
  }
}
