package ji.server.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values in the order they were put, for a page a response is forwarded to (set as a
 * request attribute) or for an XML response.
 */
public class AttributeMap
{
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void put(String name, Object value)
	{
		values.put(name, value);
	}

	public Object get(Object name)
	{
		return values.get(name);
	}

	/**
	 * The names, in the order they were first put.
	 */
	public Iterator keyIterator()
	{
		return values.keySet().iterator();
	}
}
