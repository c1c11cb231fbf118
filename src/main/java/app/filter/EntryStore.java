/*
 * Declares inserting, putting and reading back string entries as a map.
 */
package app.filter;

import java.util.Map;

public interface EntryStore {

	boolean insert(String name, String data, String format, int raw);

	void put(String name, String software);

	Map<String, String> getAll();
}
