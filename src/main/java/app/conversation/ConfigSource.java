/*
 * Declares a configuration source offering names, title, properties, single settings, path
 * resolving and formatting, a home and a port.
 */
package app.conversation;

import java.util.Collection;
import java.util.Map;

/**
 * this interface defines an config source component.
 */
public interface ConfigSource {
	public Collection getNames();

	public String getTitle();

	public Map getProperties();

	public String getSetting(String key);

	public String resolve(String path);

	public String format(String path);

	public String getHome();

	public int getPort();
}
