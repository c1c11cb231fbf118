/*
 * Declares one operation that returns a server's version data as raw bytes.
 */
package ji.res;

import java.net.URL;

public interface ServerVersionFetcher {

  public byte[] getServerVersionBytes(URL serverUrl, ClassLoader classLoader, String host) throws Exception;

}
