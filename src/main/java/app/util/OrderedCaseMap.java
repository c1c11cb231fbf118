/*
 * Map whose String keys are lowercased (Locale.ENGLISH) unless it is case-sensitive, and whose
 * keys are also kept in first-insertion order in keyOrder. Every put, get, containsKey and remove
 * normalizes the key the same way before reaching the parent map. put also appends new keys to
 * keyOrder, and remove takes them out again. getKeyAt, getValueAt and keysEnumeration read that
 * order.
 */
package app.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Basic case-insensitive map with ordered key/value access
 */
public class OrderedCaseMap extends MultiValueMap2
{
	private static final long serialVersionUID = -2466440549869845880L;

	public OrderedCaseMap()
	{
		// Default: case-insensitive, so "Name" and "NAME" share one entry.
		this(false, false, true);
	}

	public OrderedCaseMap(Map initial_, boolean keepLength_)
	{
		// Unlike the no-argument form, a map built from another map is case-sensitive.
		this(true, keepLength_, true);
		super.putAllValues(initial_);
	}

	public OrderedCaseMap(boolean caseSensitive_, boolean keepLength_, boolean ordered_)
	{
		super(keepLength_);
		
		caseSensitive2 = caseSensitive_;
		
		keyOrder = new ArrayList();
	}

	/**
	 * Keys already stored keep their old form: switching to case-sensitive after storing "abc"
	 * makes get("ABC") miss.
	 */
	public void configure(boolean ordered_, boolean caseSensitive_)
	{
		ordered = ordered_;
		caseSensitive2 = caseSensitive_;
	}

	@Override
	public Object get(Object key_)
	{
		// key_ must be non-null because toString() is called on it.
		return super.get(normalizeKey(key_.toString()));
	}

	@Override
	public Enumeration keysEnumeration()
	{
		return new IteratorEnumeration(keyOrder);
	}

	private String normalizeKey(String key_)
	{
		String normalized_ = null;
		if (caseSensitive2)
			normalized_ = key_;
		else
			normalized_ = key_.toLowerCase(Locale.ENGLISH);
		return normalized_;
	}
	
	@Override
	public boolean containsKey(Object key_)
	{
		return super.containsKey(normalizeKey(key_.toString()));
	}

	@Override
	public Set keySet()
	{
		// Returns a fresh HashSet, so changes to it never reach the map and its iteration order is
		// not keyOrder's.
		return new HashSet(keyOrder);
	}

	@Override
	public Object put(Object key_, Object value_)
	{
		Object res_ = null;
		// A null key stores nothing and returns null; only String keys are accepted beyond that.
		if (key_ == null)
			return res_;
		if (key_ instanceof String) {
			String key2_ = normalizeKey((String) key_);
			// Only a key new to the map is appended, so re-putting "A" after "a" keeps its first
			// position.
			if (!super.containsKey(key2_))
				keyOrder.add(key2_);
			res_ = super.put(key2_, value_);
			return res_;
		} else {
			throw new IllegalArgumentException("Invalid content:  " + key_ + "; " + value_);
		}
	}

	@Override
	public void putAll(Map map_)
	{
		putAllValues(map_);
	}

	@Override
	public Object remove(Object key_)
	{
		Object res_ = null;
		if (key_ instanceof String) {
			String key2_ = normalizeKey((String) key_);
			keyOrder.remove(key2_);
			res_ = super.remove(key2_);
		}
		return res_;
	}

	public String getValueAt(int idx_)
	{
		String res_ = null;
		String key_ = getKeyAt(idx_);
		if (key_ != null)
			res_ = getString(normalizeKey(key_));
		return res_;
	}

	public String getKeyAt(int idx_)
	{
		String res_ = null;
		// A negative index passes this test and makes keyOrder.get throw.
		if (keyOrder.size() > idx_)
			res_ = (String) keyOrder.get(idx_);
		return res_;
	}
	
	public String join(final String key_, final String separator_) {
		
		String res_ = null;
		// Values are separated only between items: ["a","b","c"] with ", " gives "a, b, c". It
		// returns null when there are no values.
		final String[] values_ = getStringsLenient(key_, true);
		if (values_ != null) {
			final StringBuffer buf_ = new StringBuffer();

			for (int idx_ = 0; idx_ < values_.length; ++idx_) {
				
				if (idx_ != 0) {
					buf_.append(separator_);
				}
				buf_.append(values_[idx_]);
			}
			res_ = buf_.toString();
		}
		return res_;
	}

	private boolean ordered = true;
	private boolean caseSensitive2;
	private ArrayList keyOrder;
}
