/*
 * Produces a platform identifier: "win32" on Windows, otherwise the OS name from the inherited
 * getOsName with "-" and "." removed through replaceIgnoreCase.
 */
package app.util;

import valritor.util.StringUtil;

public class PlatformUtil extends valritor.util.PlatformUtil {

    public static final String platformId( String defaultValue ) {
        String id = null;
        if ( isWindows( ) ) {
            id = "win32";
        } else {
            id = getOsName( );
            id = StringUtil.replaceIgnoreCase( id, "-", "" );
            id = StringUtil.replaceIgnoreCase( id, ".", "" );
        }
        return ( id );
    }
}
