/*
 * Map that keeps an ArrayList of values under each key: put appends rather than replaces, get
 * returns the first value and getList returns all of them. keySet, values and entrySet expose the
 * inner HashMap, so the values seen there are the lists.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Multi value map.
 * 
 */
public class MultiValueMap implements Map
{
    private HashMap map = new HashMap();

    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public boolean containsKey(Object key) { return map.containsKey(key); }
    public boolean containsValue(Object value) {
	for (Object list : map.values())
	    if (((List) list).contains(value))
		return true;
	return false;
    }

    /**
     * Returns the first stored value, or null for a missing key or an empty list.
     */
    public Object get(Object key) {
	Object object = map.get(key);
	if (object instanceof List) {
	    List list = (List) object;
	    if (list.isEmpty())
		object = null;
	    else
		object = list.get(0);
	}
	return object;
    }

    /**
     * Returns the live stored list; a missing key yields a new empty list that is not kept in the
     * map.
     */
    public List getList(Object key) {
	Object object = map.get(key);
	List list = null;
	if (object instanceof ArrayList) {
	    list = (ArrayList) object;
	} else {
	    list = new ArrayList(1);
	    if (object != null)
		list.add(object);
	}

	return list;
    }

    /**
     * Always returns null. An Object[] is spread into separate values, so an array of two adds
     * two; null on a new key stores nothing.
     */
    public Object put(Object key, Object value) {
	ArrayList list = (ArrayList) map.get(key);
	if (list == null && value == null)
	    return null;

    	if (list == null) {
	    list = new ArrayList();
	    map.put(key, list);
    	}

	if (value instanceof Object []) {
	    Object [] objects = (Object []) value;
	    for (int i = 0; i < objects.length; i++)
	    	list.add(objects[i]);
	} else {
	    list.add(value);    
	}
	return null;
    }
    
    public void putAllValues(Object key, List values) {
	for (Object value : values)
	    put(key, value);
    }

    /**
     * Returns the whole removed list.
     */
    public Object remove(Object key) {
	return map.remove(key);
    }

    /**
     * Lists in the source are flattened into their elements.
     */
    public void putAll(Map source) {
	Object key = null;
	Object value = null;
	for (Object tempKey : source.keySet()) {
	    value = source.get(tempKey);
	    if (value instanceof List) {
		for (Object tempValue : (List) value)
		    put(tempKey, tempValue);
	    } else {
		put(tempKey, value);
	    }
	}
    }

    public void clear() { map.clear(); }
    public Set keySet() { return map.keySet(); }
    public Collection values() { return map.values(); }
    public Set entrySet() { return map.entrySet(); }

    public String toString() { return map.toString(); }
}
