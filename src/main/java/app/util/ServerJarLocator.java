/*
 * Holds the code base URL and server version in static fields shared by all callers, set and read
 * through plain accessors. Also builds the names of the server jar files.
 */
package app.util;

import java.net.URL;

public 
class ServerJarLocator
{
    private static String serverVersion = null;
    private static URL codeBase = null;

    public static final URL getCodeBase()
    {
        return codeBase;
    }
    public static final void setCodeBase(URL codeBase)
    {
        ServerJarLocator.codeBase = codeBase;
    }

    public static final void setServerVersion(String version)
    {
        ServerJarLocator.serverVersion = version;
    }

    public static final String getServerVersion()
    {
        return ServerJarLocator.serverVersion;
    }



    public static final String getServerJarName()
    {
        return "jiserver.jar";
    }

    public static final String getExternalJarName()
    {
        return "jiserver-external.jar";
    }

    /**
     * The name is jiserver-resources- plus the product version plus .jar. When TextUtil.isEmpty
     * reports the version empty, PlatformUtil.platformId(builderId) supplies the middle part
     * instead.
     */
    public static final String getResourcesJarName(String productVersion, String builderId)
    {
        String baseName = "jiserver-resources-";

        String suffix = productVersion;
        if(valritor.util.TextUtil.isEmpty(productVersion)){
            suffix = PlatformUtil.platformId(builderId);
        }

        baseName = baseName + suffix;

        return baseName + "." + "jar";
    }
    
    public static void prepareResources()
    {
        
    }
    public static void releaseResources()
    {
        
    }    
    
    
}
