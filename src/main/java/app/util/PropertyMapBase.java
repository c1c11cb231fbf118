package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of property names to values. A read-only map keeps the entries it was made with and
 * refuses changes.
 */
public abstract class PropertyMapBase extends HashMap<String, String>
{
  private static final long serialVersionUID = 1L;

  /** Set once the constructor has filled the map, when the map is read-only. */
  private boolean sealed = false;

  protected PropertyMapBase()
  {
    super();
  }

  protected PropertyMapBase(boolean readOnly)
  {
    super();
    sealed = readOnly;
  }

  protected PropertyMapBase(Map<String, String> baseMap)
  {
    super(baseMap);
    sealed = isReadOnly();
  }

  /** Whether the map refuses changes. */
  protected abstract boolean isReadOnly();

  /** Throws when the map is read-only; every change goes through here first. */
  private void refuseIfSealed()
  {
    if (sealed) {
      throw new UnsupportedOperationException("read-only property map");
    }
  }

  @Override
  public String put(String key, String value)
  {
    refuseIfSealed();
    return super.put(key, value);
  }

  @Override
  public String remove(Object key)
  {
    refuseIfSealed();
    return super.remove(key);
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> map)
  {
    refuseIfSealed();
    super.putAll(map);
  }

  @Override
  public String putIfAbsent(String key, String value)
  {
    refuseIfSealed();
    return super.putIfAbsent(key, value);
  }

  @Override
  public void clear()
  {
    refuseIfSealed();
    super.clear();
  }

  /** The value of the property, or null. */
  public String getProperty(String key)
  {
    return get(key);
  }

  /** The property names, as an enumeration. */
  public java.util.Enumeration<String> keys()
  {
    return java.util.Collections.enumeration(new java.util.ArrayList<>(keySet()));
  }
}
