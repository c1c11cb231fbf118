package app.repository;

/** Storage of values under a key. */

public interface Store {
    void save(String key, String value);

    /**
     * Takes any Object as key, whereas save takes only a String.
     */
    void remove(Object key);
}
