/*
 * Maps string keys to entries that carry a numeric id, a set of owners and cached data. register
 * adds a key or an owner and returns the id, setData and getData work by key, and remove or
 * removeById drops one owner, discarding the entry once none remain. The table is created lazily
 * and clearAll sets it back to null.
 */
package app.net;

import java.util.Enumeration;
import java.util.Hashtable;

import ui.awt.AnnotationGroup;
import app.util.ViewerUtil;

public class NetCache
{
private Hashtable entries;
/**
* A cache entry: its id, key, owners (String) and cached data.
*/
private class Entry
  {
  private Entry(long id, String key, String initialOwner) 
    {
    this.id = id;
    this.key = key;
    owners = new Hashtable();
    owners.put(initialOwner, initialOwner);
    }
  CacheEntry data;
  Hashtable owners;
  long id;
  String key;


  private void release()
    {
    data = null;
    if(owners != null)
      {
      owners.clear();
      owners = null;
      }
    key = null;
    }
  }
/**
 * Linear scan of all entries, so each id check costs time in proportion to the cache size.
 */
private boolean hasId(long idval)
	{
	if(entries == null)
		{
		return false;
		}
	for(Enumeration enm = entries.elements() ; enm.hasMoreElements() ;) 
		{
		Entry entry = (Entry)enm.nextElement();
    if(idval == entry.id)
      {
      return true;
      }
		}
	return false;
	}
/**
 * Registering an existing key only adds the owner, so a repeated owner changes nothing and the old
 * id is kept; Hashtable rejects a null key or owner with NullPointerException.
 */
public final long register(String key, String owner)
  {
  /* already exists */
  if(entries != null)
    {
    Entry entry = (Entry)entries.get(key);
    if(entry != null)
      {
      entry.owners.put(owner, owner);
      return entry.id;
      }
    }
  /* new entry */
  else
    {
    entries = new Hashtable();
    }
  return allocateId(key, owner);
  }
private long allocateId(String key, String initialOwner)
  {
  boolean idOK = false;
  if(entries == null)
    {
    entries = new Hashtable();
    }
  // Ids start at the key's hash and step upward past taken ones: if the hash is 42 and ids 42 and
  // 43 exist, the entry gets 44.
  long id = ViewerUtil.hashString(key);
  //Ensure that the id is an unallocated id.
  do
    {
    if(hasId(id) == false)
      {
      idOK = true;
      //create a new cache entry
      Entry cache = new Entry(id, key, initialOwner);
      entries.put(key, cache);
      }
    else
      {
      id++;
      }
    }while(idOK == false);
  return id;
  }
public final boolean setData(String key,
											CacheEntry data)
	{
  if(entries == null)
    {
    return false;
    }
	Entry entry = (Entry)entries.get(key);
	if(entry == null)
		{
		return false;
		}
	entry.data = data;
	return true;
	}
public final CacheEntry getData(String key)
	{
  if(entries == null)
    {
    return null;
    }
	Entry entry = (Entry)entries.get(key);
	if(entry == null)
		{
		return null;
		}
	return entry.data;
	}
public final long[] getIds(String user)
  {
  if(entries == null)
    {
    return null;
    }
  AnnotationGroup ids = new AnnotationGroup("netcachefiledata1");
  for(Enumeration enm = entries.elements() ; enm.hasMoreElements() ; )
    {
    Entry entry = (Entry)enm.nextElement();
    if(entry.owners.get(user) != null)
      {
      ids.add(entry);
      }
    }
  long[] result = new long[ids.size()];
  for(int i = 0; i < ids.size(); i++)
    {
    result[i] = ((Entry)ids.get(i)).id;
    }
  return result;
  }
/**
 * A key not in the cache counts as already removed and returns true.
 */
public final boolean remove(String key, String owner)
  {
  if(entries == null)
    {
    return true;
    }
  Entry entry = (Entry)entries.get(key);
  if(entry == null)
    {
    return true;
    }
  return releaseEntry(entry, owner);
  }
/**
 * Returns true only when the last owner is gone and the entry is dropped; an owner not on the
 * entry still triggers the empty check.
 */
private boolean releaseEntry(Entry entry, String owner)
  {
  if(((String)entry.owners.get(owner)) != null)
    {
    entry.owners.remove(owner);
    }
  if(entry.owners.size() == 0)
    {
    String key = entry.key;
    entry.release();
    entries.remove(key);
    return true;
    }
  return false;
  }
public final boolean removeById(long id, String owner)
  {
  if(entries == null)
    {
    return true;
    }
  for(Enumeration enm = entries.elements(); enm.hasMoreElements();)
		{
		Entry entry = (Entry)enm.nextElement();
		if(id == entry.id)
      {
      return releaseEntry(entry, owner);
      }
		}
  return false;
  }
/**
 * The table becomes null, so the next register rebuilds it.
 */
public final void clearAll()
  {
  if(entries != null)
    {
    for(Enumeration enm = entries.keys(); enm.hasMoreElements();)
      {
      String key = (String)enm.nextElement();
      Entry entry = (Entry)entries.get(key);
      entry.release();
      }
    entries.clear();
    entries = null;		
    }
  }
}
