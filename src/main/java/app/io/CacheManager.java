/*
 * Keeps one ViewerSettings per type in a static map. A cached entry is reloaded on each lookup. A
 * new entry comes from the environment's factory for that type, or is a PreferencesCache when that
 * factory is null.
 */
package app.io;

import java.util.HashMap;
import java.util.Map;

import app.util.AppEnvironment;

/**
 * Caches viewer settings
 */
@SuppressWarnings("ALL")
public class CacheManager
{
    private static Map<String, ViewerSettings> cacheMap = new HashMap<>();
    private static final CacheFactory defaultFactory = new CacheFactory()
    {
        @Override
        public ViewerSettings create(String name)
        {
            return new PreferencesCache(name);
        }
    };

    public static ViewerSettings getCache(String type)
    {
        ViewerSettings cache = null;

        if (cacheMap.containsKey(type))
        {
            cache = cacheMap.get(type);
            // A hit calls load() again on every lookup; a newly created entry is not loaded here
            // by the manager.
            cache.load();
        }
        else
        {
            CacheFactory factory = AppEnvironment.getInstance(type).getIoStore();
            if (factory == null)
                factory = defaultFactory;

            cache = factory.create(type);
            cacheMap.put(type, cache);
        }

        return cache;
    }
}
