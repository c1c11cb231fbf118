package ui.awt;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.SortedStringList;

/**
 * Named list whose entries may carry a key: used as a plain list (add, get(int), insertAt,
 * elementAt) and as a keyed table in insertion order (put, get(key), keys, keyAt). Entries added
 * without a key have a null key. The name only identifies the group.
 */
public class AnnotationGroup implements Iterable<Object> {

    private final String name;
    private final ArrayList<Object> keys;
    private final ArrayList<Object> values;

    public AnnotationGroup(String name) {
        this(name, 10);
    }

    public AnnotationGroup(String name, int initialCapacity) {
        this.name = name;
        this.keys = new ArrayList<Object>(initialCapacity);
        this.values = new ArrayList<Object>(initialCapacity);
    }

    /** The increment is left to the backing lists, which grow as needed. */
    public AnnotationGroup(String name, int initialCapacity, int increment) {
        this(name, initialCapacity);
    }

    /** The flag is kept by subclasses (FilterRequest); the group itself treats it like (name). */
    public AnnotationGroup(String name, boolean keyed) {
        this(name);
    }

    public synchronized int size() {
        return values.size();
    }

    // ------------------------------------------------------------------ list use

    public synchronized void add(Object value) {
        keys.add(null);
        values.add(value);
    }

    public synchronized Object get(int index) {
        return values.get(index);
    }

    public synchronized Object elementAt(int index) {
        return values.get(index);
    }

    /** Inserts the value at index; index size() appends. */
    public synchronized void insertAt(Object value, int index) {
        keys.add(index, null);
        values.add(index, value);
    }

    /** Replaces the value at index. */
    public synchronized void set(Object value, int index) {
        values.set(index, value);
    }

    public synchronized Object removeAt(int index) {
        keys.remove(index);
        return values.remove(index);
    }

    /** Removes the entry at index (as removeAt); returns its value. */
    public synchronized Object remove(int index) {
        return removeAt(index);
    }

    public synchronized boolean contains(Object value) {
        return values.contains(value);
    }

    /**
     * Removes the entry with this key; when no entry has it as key, the first entry with this
     * value. Returns the removed value, or null.
     */
    public synchronized Object remove(Object keyOrValue) {
        int index = keys.indexOf(keyOrValue);
        if (index < 0 || keyOrValue == null) {
            index = values.indexOf(keyOrValue);
        }
        return index < 0 ? null : removeAt(index);
    }

    /** Removes all entries. */
    public synchronized void dispose() {
        keys.clear();
        values.clear();
    }

    /** The values in entry order, on a copy of the group. */
    @Override
    public synchronized Iterator<Object> iterator() {
        return new ArrayList<Object>(values).iterator();
    }

    // ------------------------------------------------------------------ keyed use

    /** Sets the value of key, appending an entry when the key is new. Returns the old value or null. */
    public synchronized Object put(Object key, Object value) {
        int index = key == null ? -1 : keys.indexOf(key);
        if (index >= 0) {
            return values.set(index, value);
        }
        keys.add(key);
        values.add(value);
        return null;
    }

    /** The value of the first entry with this key, or null. */
    public synchronized Object get(Object key) {
        int index = key == null ? -1 : keys.indexOf(key);
        return index < 0 ? null : values.get(index);
    }

    public synchronized boolean containsKey(Object key) {
        return key != null && keys.contains(key);
    }

    public synchronized Object keyAt(int index) {
        return keys.get(index);
    }

    /**
     * The keys in entry order (null keys of list entries left out), on a snapshot: isActive tells
     * whether a key is left, getTitle returns it and moves on.
     */
    public synchronized Described keys() {
        final ArrayList<Object> list = new ArrayList<Object>(keys.size());
        for (Object key : keys) {
            if (key != null) {
                list.add(key);
            }
        }
        return new Described() {
            private int index = 0;

            @Override
            public boolean isActive() {
                return index < list.size();
            }

            @Override
            public String getTitle() {
                return index < list.size() ? String.valueOf(list.get(index++)) : null;
            }
        };
    }

    /** A SortedStringList of the keys; subclasses may supply another order. */
    public synchronized SortedStringList createSortedList() {
        SortedStringList sorted = new SortedStringList(keys.size());
        for (Object key : keys) {
            if (key != null) {
                sorted.insertSorted(key.toString());
            }
        }
        return sorted;
    }

    @Override
    public String toString() {
        return "AnnotationGroup(" + name + ", " + size() + ")";
    }
}
