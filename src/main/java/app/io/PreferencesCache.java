/*
 * Stores viewer settings in a PreferenceStore and writes them back through StorageManager after
 * each change. The store, decoded data and lock are static, so all instances share one store that
 * each load replaces; the StorageManager reference belongs to each instance. load reads the store
 * and the stored preferences under the write lock. Setters change a value and call persist, which
 * saves the serialized store. getString and getInt fall back to the caller's default. Exceptions
 * in load, setters, getters and remove are logged through jiLogManager, not thrown.
 */
package app.io;

import java.awt.Rectangle;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public class PreferencesCache extends BaseSettings
{
    /**
     * Held by each instance and fetched lazily; unload clears it, and load or persist fetch it
     * again.
     */
    private valritor.io.StorageManager storage;
    /**
     * Static: a load on any instance replaces the store that all instances see, and dispose on one
     * makes isUsable false for all until the next load.
     */
    private static ji.res.PreferenceStore prefsStore;
    private static String cachedData;
    /**
     * One write lock guards loads and saves for every instance; it is reentrant, so persist can
     * run inside load.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Loads at once, so a new cache is already filled when CacheManager stores it.
     */
    PreferencesCache(String type)
    {
        super(type);
        load();
    }

    @Override
    public final void load()
    {
        lock.writeLock().lock();

        try
        {
            if (storage == null)
                storage = valritor.io.StorageManager.getInstance(type);
            
            // A fresh store is built and loaded before it is published, so the static field is not
            // left pointing at an unloaded store.
            ji.res.PreferenceStore store = new ji.res.PreferenceStore(type, "Prefs");
            store.load();
            prefsStore = store;

            if (isUsable())
            {
                final String data = storage.loadPreferences();
                if (data != null)
                {
                    // The stored text's bytes in the platform charset are decoded, and the result
                    // replaces the shared cachedData.
                    cachedData = prefsStore.decode(null, data.getBytes(), null);

                    // Stored data of 102400 characters or more is cleared and the current
                    // preferences are saved again. The write lock is already held here and is
                    // taken again reentrantly.
                    if (data.length() >= 102400)
                    {
                        // oversized stored data: clear it and save the current preferences again
                        lock.writeLock().lock();

                        try
                        {
                            storage.clear();
                            persist();
                        }
                        finally
                        {
                            lock.writeLock().unlock();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // load does not throw; failures are logged under this type.
            jiLogManager.handleException(type, e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    @Override
    public final void unload()
    {
        // Only drops the storage reference; the shared store stays in place.
        storage = null;
    }

    @Override
    public final void dispose()
    {
        if (prefsStore != null)
        {
            prefsStore.dispose();
            prefsStore = null;
        }
    }

    @Override
    protected boolean isUsable()
    {
        // With no store the cache is unusable; otherwise the BaseSettings rules decide.
        if (prefsStore == null)
            return false;

        return super.isUsable();
    }

    private final void persist() throws Exception
    {
        // Does nothing when unusable; callers catch and log whatever savePreferences throws.
        if (isUsable())
        {
            lock.writeLock().lock();
            try
            {
                if (storage == null)
                    storage = valritor.io.StorageManager.getInstance(type);
                
                // Saves the whole serialized store, not just the changed key.
                storage.savePreferences(prefsStore.serialize());
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }

    @Override
    public final void setString(String key, String value)
    {
        // Unlike setInt, this always persists, even when the value is unchanged.
        if (isUsable())
        {
            try
            {
                prefsStore.setValue(key, value);
                persist();
            }
            catch (Exception e)
            {
                jiLogManager.handleException(type, e);
            }
        }
    }

    @Override
    public final String getString(String key, String defaultValue)
    {
        String value = defaultValue;
        if (isUsable())
        {
            try
            {
                value = prefsStore.getValue(key);
                // An empty stored value counts as missing and yields the default.
                if (ViewerUtil.isEmpty(value))
                    value = defaultValue;
            }
            catch (Exception e)
            {
                jiLogManager.handleException(type, e);
            }
        }
        return value;
    }

    @Override
    public final void setInt(String key, int value)
    {
        if (isUsable())
        {
            try
            {
                String current = prefsStore.getValue(key);
                String newVal = ""+value;

                // Compares the string forms ignoring case and saves only on a change; e.g. setting
                // 5 when "5" is stored writes nothing.
                if (current == null || !current.toLowerCase().equals(newVal.toLowerCase()))
                {
                    prefsStore.setValue(key, newVal);
                    persist();
                }
            }
            catch (Exception e)
            {
                jiLogManager.handleException(type, e);
            }
        }
    }

    @Override
    public final int getInt(String key, int defaultValue)
    {
        int value = defaultValue;
        if (isUsable())
        {
            try
            {
                String strVal = prefsStore.getValue(key);
                // An empty value gives the default; any other text goes through
                // ViewerUtil.parseInt with the default as its fallback argument.
                if (ViewerUtil.isEmpty(strVal))
                    value = defaultValue;
                else
                    value = ViewerUtil.parseInt(strVal, defaultValue);
            }
            catch (Exception e)
            {
                jiLogManager.handleException(type, e);
            }
        }
        return value;
    }

    @Override
    protected final void setRectangle(String baseKey, Rectangle rect)
    {
        if (isUsable() && rect != null)
        {
            try
            {
                // The clamp changes the caller's Rectangle even when nothing is saved.
                rect.x = Math.max(rect.x, 0);
                rect.y = Math.max(rect.y, 0);

                // Only sizes above 50 by 50 are stored; e.g. (-10, 5, 40, 300) has x set to 0 on
                // the caller's object but is not saved, since 40 is not above 50.
                if (rect.width > 50 && rect.height > 50)
                {
                    // Stored as four keys, baseKey plus X, Y, W and H, which getRectangle reads
                    // back.
                    prefsStore.setValue(baseKey + "X", "" + rect.x);
                    prefsStore.setValue(baseKey + "Y", "" + rect.y);
                    prefsStore.setValue(baseKey + "W", "" + rect.width);
                    prefsStore.setValue(baseKey + "H", "" + rect.height);

                    persist();
                }
            }
            catch (Exception e)
            {
                jiLogManager.handleException(type, e);
            }
        }
    }

    @Override
    protected final Rectangle getRectangle(String baseKey)
    {
        Rectangle rect = null;

        if (isUsable())
        {
            try
            {
                String x = prefsStore.getValue(baseKey + "X");
                String y = prefsStore.getValue(baseKey + "Y");
                String w = prefsStore.getValue(baseKey + "W");
                String h = prefsStore.getValue(baseKey + "H");

                // All four keys must be non-empty; otherwise null is returned.
                if (!ViewerUtil.isEmpty(x) && !ViewerUtil.isEmpty(y)  && !ViewerUtil.isEmpty(w)  && !ViewerUtil.isEmpty(h))
                {
                    rect = new Rectangle(ViewerUtil.parseInt(x, 0), ViewerUtil.parseInt(y, 0),  ViewerUtil.parseInt(w, 0), ViewerUtil.parseInt(h, 0));
                }
            }
            catch (Exception e)
            {
                jiLogManager.handleException(type, e);
            }
        }

        if (rect != null)
        {
            // Negative stored positions are clamped to 0 on read as well.
            rect.x = Math.max(rect.x, 0);
            rect.y = Math.max(rect.y, 0);
        }

        return rect;
    }

    @Override
    protected final void remove(String key)
    {
        // The key is removed whenever a store exists; persist then saves only if isUsable holds.
        if (prefsStore != null)
            prefsStore.remove(key);
        try
        {
            persist();
        }
        catch (Exception e)
        {
            jiLogManager.handleException(type, e);
        }
    }
}
