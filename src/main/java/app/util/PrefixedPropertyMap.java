/*
 * Copies properties with each key prefixed, so prefix viewer and key color give viewer.color;
 * getProperties returns that internal map itself.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public 
class PrefixedPropertyMap
implements PropertySource
{
	private Map<String, String> entries = new HashMap<String, String>();

	public PrefixedPropertyMap(Map<String, String> properties, String prefix)
	{
		for(String name : properties.keySet()){
			entries.put(prefix + '.' + name, properties.get(name));
		}
	}
	
	@Override
	public Map<String, String> getProperties()
	{
		return entries;
	}

}
