/*
 * Declares settings with loaded, dirty, enabled, read-only and visible flags, key checks and
 * single settings. Map loading and merging may throw, and a path setter and reset are included.
 */
package app.conversation;

import java.util.Map;

/**
 * this interface defines a settings component.
 */
public interface Settings {
	public boolean isLoaded();

	public boolean isDirty();

	public boolean isEnabledFlag();

	public boolean isReadOnly();

	public boolean isVisible();

	public boolean hasKey(String path);

	public String getSetting(String key);

	public Map loadMap(String key) throws Exception;

	public Map mergeMap(String key, Map options) throws Exception;
	
	public void setPath(String path);
	
	public void reset();
}
