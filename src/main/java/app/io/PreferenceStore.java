/*
 * Keeps settings in memory only, in four maps keyed by tag that hold ints, strings, doubles and
 * rectangles; nothing is loaded or saved. A new store starts from a copy of its parent's maps, and
 * FACTORY makes stores whose parent is defaultParent. The getters ignore stored values whenever
 * isEnabled() is false.
 */
package app.io;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class PreferenceStore extends BaseSettings {

	private PreferenceStore parent;
	/**
	 * While this is null, FACTORY's stores start empty.
	 */
	static private PreferenceStore defaultParent;
	
	static public final CacheFactory FACTORY =
		new CacheFactory() {
			@Override
			public ViewerSettings create(String logTag) {
				return new PreferenceStore(logTag, defaultParent);
			}
		};
	
	private Map<String, Integer> intValues; 
	private Map<String, String> stringValues; 
	private Map<String, Double> doubleValues; 
	private Map<String, Rectangle> rectValues; 
		
	protected PreferenceStore(String tag, PreferenceStore store) {
		super(tag);
		parent = store;
		// The maps are copied here, so later changes to the parent do not show in this store,
		// while the Rectangle objects themselves are shared.
		initMaps();
	}
	
	@Override
	public void reset() {} // no-op
	
	@Override
	public void save() {} // no-op
	
	@Override
	public void clear() {} // no-op

	@Override
	public void setString(String tag, String str) {
		stringValues.put(tag, str);
	}

	@Override
	public String getString(String tag, String dflt) {
		final String result = isEnabled() ?
			(stringValues.get(tag)) : null;
		// A missing tag and a disabled store both give dflt; e.g. getString("x", "a") on an empty
		// store returns "a".
		return result != null ? result : dflt;
	}

	@Override
	public void setInt(String tag, int value) {
		intValues.put(tag, Integer.valueOf(value));
	}

	@Override
	public int getInt(String tag, int dflt) {
		final Integer result = isEnabled() ?
			intValues.get(tag) : null;
		return result != null ? result.intValue() : dflt;
	}

	@Override
	protected void setRectangle(String tag, Rectangle rect) {
		rectValues.put(tag, rect);
	}

	@Override
	protected Rectangle getRectangle(String tag) {
		Rectangle result = null;
		if (isEnabled()) {
			result = rectValues.get(tag);
		}
		// Unlike the other getters this one takes no default, so null means either missing or
		// disabled.
		return result;
	}
	
	@Override
	protected void remove(String tag) {
		// Removing a tag clears it for every value type at once.
		intValues.remove(tag);
		stringValues.remove(tag);
		doubleValues.remove(tag);
		rectValues.remove(tag);
	}
	
	/**
	 * Calling this again drops local changes and copies the parent once more.
	 */
	public void initMaps() {
		if (parent != null) {
			intValues    = new HashMap<String, Integer>(parent.intValues);
			stringValues = new HashMap<String, String >(parent.stringValues);
			doubleValues = new HashMap<String, Double >(parent.doubleValues);
			rectValues   = new HashMap<String, Rectangle >(parent.rectValues); 
		} else {
			intValues    = new HashMap<String, Integer>();
			stringValues = new HashMap<String, String >();
			doubleValues = new HashMap<String, Double >();
			rectValues   = new HashMap<String, Rectangle >(); 
		}
	}
}
