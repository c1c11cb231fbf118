/*
 * Maps string keys to numeric resource ids through a static table filled once at class load;
 * getResourceId looks a key up there. Some keys share an id, such as userid and useridUpdate.
 */
package ji.res;

import java.util.HashMap;

public class ResourceIds {
    // unknown keys yield -1.
    private static final HashMap idsByKey = new HashMap();
    static {
        idsByKey.put("true", new Integer(1453));
        idsByKey.put("false", new Integer(1454));
        idsByKey.put("passwordNew", new Integer(1540));
        idsByKey.put("userid", new Integer(1541));
        idsByKey.put("useridUpdate", new Integer(1541));
        idsByKey.put("password", new Integer(1540));
    }

    public static int getResourceId(final String pResourceKey) {
        if (idsByKey.containsKey(pResourceKey)) {
            return ((Integer)idsByKey.get(pResourceKey)).intValue();
        } else {
            return -1;
        }
    }
}
