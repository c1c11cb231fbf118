/*
 * Stores string parameters in a HashMap, turning every key into a String (lowercased when the map
 * is not case-sensitive) and keeping values mostly as String arrays that add and addValue extend.
 * Reads go through get, which in single-valued mode collapses a stored array to its first element;
 * getString, getStringArray, the list and iterator views, and the Integer and Long readers all
 * build on get. With required set, getString and getStringArray throw IllegalStateException
 * instead of returning no answer. The three flags are fixed at construction and shared by every
 * method.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Multivalue map implementation with String values, accessed with string keys.
 * Keys are case-sensitive unless configured otherwise.
 */
public class MultiValueMap2 extends HashMap {
    private static final long serialVersionUID = -369843450429625617L;
    /**
     * When true, getString and getStringArray throw IllegalStateException rather than return null
     * or an empty array.
     */
    boolean required;
    /**
     * When true, get returns only the first element of a stored array, and the constructor keeps
     * one value per key.
     */
    boolean singleValued;
    /**
     * When false, keys are lowercased on put, get and containsKey, so "Name" and "name" share one
     * entry.
     */
    boolean caseSensitive;
    
    /**
     * Copies only String keys; a String value is added as one entry, a String[] value element by
     * element with nulls skipped, and other value types are dropped. In single-valued mode the
     * loop stops after the first element even when it was null, so {null, "b"} adds nothing.
     */
    public MultiValueMap2(Map parametersMap, boolean required, boolean singleValued, boolean caseSensitive) {
        super();
        this.singleValued = singleValued;
        this.required = required;
        this.caseSensitive = caseSensitive;
        String key = null;
        Object value = null;
        if (parametersMap != null) {
            for (final Iterator iter = parametersMap.keySet().iterator(); iter.hasNext();) {
                final Object keyObj = iter.next();
                if (keyObj instanceof String) {
                    key = (String)keyObj;
                    Object mapValue = parametersMap.get(key);
                    if (mapValue instanceof String) {
                        value = (String)mapValue;
                        add(key, (String)value);
                    } else if (mapValue instanceof String[]) {
                        String[] vs = (String[])mapValue;
                        for (int i=0;i<vs.length;i++) {
                            if (vs[i] != null) {
                                add(key, vs[i]);
                            }
                            if (this.singleValued) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Not required, single-valued, case-sensitive; the other short constructors change only the
     * argument they pass.
     */
    public MultiValueMap2() {
        this(null, false, true, true);
    }
    
    public MultiValueMap2(boolean required) {
        this(null, required, true, true);
    }
    
    public MultiValueMap2(Map parametersMap) {
        this(parametersMap, false, true, true);
    }
    
    /**
     * Stores values as they are, without splitting arrays, and replaces any existing entry; each
     * key must be a String or the cast fails.
     */
    public void putAllValues(Map parametersMap) {
        if (parametersMap == null) {
            return;
        }
        for (final Iterator iter = parametersMap.keySet().iterator(); iter.hasNext();) {
            final String k = (String)iter.next();
            final Object v = parametersMap.get(k);
            put(k, v);
        }
    }
    
    public void addValue(String key, String value, boolean replace) {
        String normalizedKey = normalizeKey(key);
        // A stored String[] is read directly so that every stored value is kept; other values go
        // through getStrings.
        final Object stored = super.get(normalizedKey);
        String[] existing = stored instanceof String[] ? (String[])stored : getStrings(normalizedKey);
        // Example: add("a","1") then add("a","2") stores {"1","2"}; with replace true the result
        // would be {"2"}. A plain String stored by put is read back as a one-element array and
        // then extended.
        if (existing == null || replace) {
            put(normalizedKey, new String[]{value});
        } else {
            String[] extended = new String[existing.length+1];
            System.arraycopy(existing, 0, extended, 0, existing.length);
            extended[extended.length-1] = value;
            put(normalizedKey, extended);
        }
    }
        
    public void add(String key, String value) {
        addValue(key, value, false);
    }
    
    /**
     * Sums countValuesOf over all keys: with "a" holding {"1","2"} and "b" holding "x" the total
     * is 3.
     */
    public int countValues() {
        final Iterator iter = keySet().iterator();
        int valCount = 0;
        while (iter.hasNext()) {
            final Object key = iter.next();
            valCount += countValuesOf(key);
        }
        return valCount;
    }

    /**
     * Gives 0 for an absent key, 1 for a non-array value including a stored null, and the length
     * for an object array; primitive arrays throw.
     */
    public final int countValuesOf(Object key) {
        int valCount = 0;
        if (containsKey(key)) {
            final Object o = super.get(normalizeKey(key));
            valCount = 1;
            if (o != null && o.getClass().isArray()) {
                if (o instanceof Object[]) {
                    Object[] vals = (Object[])o;
                    valCount = vals.length;
                } else {
                    throw new IllegalArgumentException("Unsupport object" +
                            " type value: " + o.getClass().getName());
                }
            }
        }
        return valCount;
    }

    /**
     * Writes each key on its own tab-indented line followed by its values in brackets; values come
     * through getIterator, so in single-valued mode only the first value of each key appears.
     */
    public String toString() {
        final Iterator keyIter = keySet().iterator();
        String key = null;
        Iterator valueIter;
        StringBuffer sb = new StringBuffer();
        while (keyIter.hasNext()) {
            key = (String)keyIter.next();
            sb.append("\n\t\t").append(key).append(" [");
            valueIter = getIterator(key);
            if (valueIter.hasNext()) {
                sb.append(valueIter.next());
            }
            while (valueIter.hasNext()) {
                sb.append(", ").append(valueIter.next());
            }
            sb.append("]");
        }
        return sb.toString();
    }    
    
    // access methods

    public Object put(Object key, Object value) {
        // Every write goes through normalizeKey, so a case-insensitive map holds one entry per
        // lowercased key.
        return super.put(normalizeKey(key), value);
    }
    
    /**
     * In single-valued mode an object array yields its first element, or null when empty, and a
     * non-array value is returned as is; otherwise the raw stored value comes back.
     */
    public Object get(Object key) {
        Object result = null;
        String normalizedKey = normalizeKey(key);        

        if (singleValued) {
            final Object o = super.get(normalizedKey);
            if ( o != null ) {
                if (o.getClass().isArray()) {
                    if (o instanceof Object[]) {
                        Object[] a = (Object[])o;
                        if (a.length > 0) {
                            result = a[0];
                        }
                    } else {
                        throw new IllegalArgumentException("Unsupport object type value: "
                            + o.getClass().getName());
                    }
                } else {
                    result = o;
                }
            }        
        } else {
            result = super.get(normalizedKey);
        }
        return result;
    }
    
    /**
     * For an array from get the first element's text is returned, so even in multi-valued mode
     * this yields only the first value.
     */
    public final String getString(String key) {
        String result = null;
        final Object value = get(key);
        if (value != null) {
            if (value.getClass().isArray()) {
                if (value instanceof Object[]) {                
                    final Object[] values = (Object[])value;
                    if (values.length > 0) {
                        result = values[0].toString();
                    }
                } else {
                    throw new IllegalArgumentException("Unsupport object type" +
                            " value: " + value.getClass().getName());
                }
            } else {
                result = value.toString();
            }
        }
        if (required && result == null) {
            throw new IllegalStateException("No answer provided for " + key);
        }
        return result;
    }

    /**
     * On a required map a missing key throws inside getString before the default is used.
     */
    public String getStringOrDefault(String key, String defaultAnswer) {
        String value = getString(key);
        if (value == null) {
            value = defaultAnswer;
        }
        return value;
    }

    /**
     * Reads before removing, so the returned text is the first value the entry held.
     */
    public final String removeString(String key) {
        String answer = getString(key);
        remove(normalizeKey(key));
        return answer;
    }
    
    public final String[] getStrings(String key) {
        return getStringsLenient(key, false);
    }
    
    public final String[] getStringsLenient(String key, boolean selectedItemsOnly) {
        return getStringArray(key, selectedItemsOnly, null);
    }

    /**
     * Turns whatever get returns into a String array. An absent key gives null; a stored null
     * gives {""}, or null when selectedItemsOnly is set. Because get collapses arrays in
     * single-valued mode, a stored {"1","2"} comes back as {"1"} there.
     */
    public final String[] getStringArray(String key, boolean selectedItemsOnly, String token) {
        String[] result = null;
        if (containsKey(key)) {
            Object value = get(key);
            // In multi-valued mode this is the stored array itself, not a copy, so changing it
            // changes the map.
            if (value instanceof String[]) {
                result = (String[])value;
            } else if (value == null) {
                if (!selectedItemsOnly) {
                    result = new String[] {""};
                }
            } else {
                // Collections become object arrays first; null elements then turn into empty
                // strings.
                if (value instanceof Collection) {
                    value = ((Collection)value).toArray();
                }
                if (value.getClass().isArray()) {
                    if (value instanceof String[]) {
                        result = (String[])value;
                    } else if (value instanceof Object[]) {
                        final Object[] values = (Object[])value;
                        result = new String[values.length];
                        for (int i = 0; i < values.length; i++) {
                            if (values[i] == null) {
                                result[i] = "";
                            } else {
			                    result[i] = values[i].toString();
                            }
                        }
                    } else {
                        throw new IllegalArgumentException("Unsupport array type" +
                            " value: " + value.getClass().getName());
                    }
                } else if (value instanceof String) {
                    // The token is a set of delimiter characters for StringTokenizer, which skips
                    // empty tokens: "a,b,,c" with "," gives {"a","b","c"}.
                    if (token == null) {
                        result = new String[] {(String)value};
                    } else {
                        final StringTokenizer strTok = new StringTokenizer((String)value, token);
                        int i = 0, valCount = strTok.countTokens();
                        result = new String[valCount];
                        while (strTok.hasMoreTokens()) {
                            result[i++] = strTok.nextToken();
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Unsupport object type" +
                    	" value: " + value.getClass().getName());
                }
            }
        }
        // Null and empty results both count as no answer here.
        if (required && (result == null || result.length == 0)) {
            throw new IllegalStateException("No answer provided for " + key);
        }
        return result;
    }

    /**
     * Never returns null: an absent key yields an empty list unless the map is required.
     */
    public List getList(String key, String token) {
        final List list = new ArrayList();
        final String[] values = getStringArray(key, false, token);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                list.add(values[i]);
            }
        }
        return list;
    }
    
    public List getListOf(String key) {
        return getList(key, null);
    }
    
    public Iterator getDelimitedIterator(String key, String token) {
        return getList(key, token).iterator();
    }

    public Iterator getIterator(String key) {
        return getListOf(key).iterator();
    }
    
    /**
     * Enumerates the stored keys, already normalized.
     */
    public Enumeration keysEnumeration() {
        return new IteratorEnumeration(keySet());
    }

    /**
     * Copies keys that start with the prefix and are longer than it, dropping the prefix: with
     * "p." the key "p.size" becomes "size" and "p." itself is skipped. Only the first value of
     * each key is copied, and the subset uses the default single-valued, case-sensitive settings.
     */
    public MultiValueMap2 getSubset(String parmNamePrefix) {
        MultiValueMap2 subParms = new MultiValueMap2(required);
        
        String key = null;
        String subKey = null;
        String value = null;
        
        Iterator parmsIter = keySet().iterator();
        while(parmsIter.hasNext()) {
            key = (String)parmsIter.next();
            if (key.startsWith(parmNamePrefix) && key.length() > parmNamePrefix.length()) {
                // the sub key drops the given prefix
                subKey = key.substring(parmNamePrefix.length());
                value = getStringOrDefault(key, null);
                if (value != null) {
                    subParms.add(subKey, value);
                }
            }
        }
        return subParms;
    }
    
    public Enumeration enumerationOf(String key) {
        return new IteratorEnumeration(getIterator(key));
    }
    
    /**
     * A null prefix gives false. When caseInsensitive is set, the prefix and each value are
     * lowercased before comparing, so "Apple" matches "ap".
     */
    public boolean hasValueStartingWith(String key, String prefix, boolean caseInsensitive) {
        String[] values = null;
        if (prefix != null) {
            String prefix2 = prefix;
            if (caseInsensitive) {
                prefix2 = prefix.toLowerCase();
            }
            values = getStringsLenient(key, false);
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == null) {
                        continue;
                    }
                    if (caseInsensitive && values[i].toLowerCase().startsWith(prefix2)) {
                        return true;
                    }
                    if (values[i].startsWith(prefix2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * An Integer stored with put is returned directly; anything else is parsed from getString, and
     * text that is not an integer raises IllegalArgumentException naming the key.
     */
    public final Integer getInteger(String key) {
        Integer answer = null;
        Object o = get(key);
        if (o instanceof Integer) {
            answer = (Integer)o;
        } else {
            String value = getString(key);
            if (o != null) {
                try {
                    answer = new Integer(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid response type for " + key + ": " + o);
                }
            }
        }
        return answer;
    }
    
    
    /**
     * -1 stands for absent, so it cannot be told from a stored -1.
     */
    public final int getIntValue(String key) {
        int answer = -1;
        Integer value = getInteger(key);
        if (value != null) {
            answer = value.intValue();
        }
        return answer;
    }
    
    
    /**
     * Same scheme as getInteger: a stored Long is returned directly, otherwise the first string
     * value is parsed.
     */
    public final Long getLong(String key) {
        Long answer = null;
        Object o = get(key);
        if (o instanceof Long) {
            answer = (Long)o;
        } else {
            String value = getString(key);
            if (value != null) {
                try {
                    answer = new Long(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid response type for " + key + ": " + value);
                }
            }
        }
        return answer;
    }
    
    
    /**
     * Same -1 convention as getIntValue.
     */
    public final long getLongValue(String key) {
        long answer = -1;
        Long value = getLong(key);
        if (value == null) {
            answer = -1;
        } else {
            answer = value.longValue();
        }
        return answer;
    }
    
    
    /**
     * Normalizes first, so a case-insensitive map matches keys in any case.
     */
    public boolean containsKey(Object key) {
        return super.containsKey(normalizeKey(key));
    }
    
    // internal methods
    
    private final String normalizeKey(Object key) {
        // Null stays null and other objects use toString; lowercasing, which follows the default
        // locale, applies only when caseSensitive is false.
        String normalizedKey = null;
        if (key != null) {
            if (key instanceof String) {
                normalizedKey = (String)key;
            } else {
                normalizedKey = key.toString();
            }
            if (!caseSensitive) {
                normalizedKey = normalizedKey.toLowerCase();
            }
        }
        return normalizedKey;
    }
    
} // end MultiValueMap2
