package app.util;

import java.util.Map;

/**
 * Supplies properties for use with a {@link PlaceholderResolver}.
 * 
 */
public interface PropertySource {
	
	/**
	 * Returns the properties as a map of names to values.
	 */
	public Map<String, String> getProperties();

}
