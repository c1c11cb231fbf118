package ji.conversation.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import app.conversation.Settings;

/**
 * Settings of one source, read from a properties file: the file set with setPath, or the file
 * named by the key given to loadMap. The flags come from the settings "enabled" and "visible"
 * (true unless set to false); read-only means the file cannot be written. Merging values that
 * differ from the loaded ones makes the settings dirty.
 */
public class DefaultSettings implements Settings {

	private final String name;
	private final Map<String, String> values = new HashMap<String, String>();
	private String path;
	private boolean loaded;
	private boolean dirty;

	public DefaultSettings(String name) {
		this.name = name;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	protected void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public boolean isEnabledFlag() {
		return !"false".equals(values.get("enabled"));
	}

	@Override
	public boolean isReadOnly() {
		return path == null || !new File(path).canWrite();
	}

	@Override
	public boolean isVisible() {
		return !"false".equals(values.get("visible"));
	}

	@Override
	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	@Override
	public String getSetting(String key) {
		return values.get(key);
	}

	/**
	 * The file the settings of a key are read from: the path set, or the key itself.
	 */
	protected File fileFor(String key) {
		return new File(path != null ? path : key);
	}

	/**
	 * Reads the settings; a missing file gives no settings.
	 */
	@Override
	public Map loadMap(String key) throws Exception {
		values.clear();
		File file = fileFor(key);
		if (file.isFile()) {
			Properties properties = new Properties();
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			for (String k : properties.stringPropertyNames()) {
				values.put(k, properties.getProperty(k));
			}
		}
		loaded = true;
		dirty = false;
		return new HashMap<String, String>(values);
	}

	@Override
	public Map mergeMap(String key, Map options) throws Exception {
		if (!loaded) {
			loadMap(key);
		}
		for (Object o : options.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			String k = String.valueOf(entry.getKey());
			String v = entry.getValue() == null ? null : String.valueOf(entry.getValue());
			String old = values.put(k, v);
			if (old == null ? v != null : !old.equals(v)) {
				dirty = true;
			}
		}
		return new HashMap<String, String>(values);
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void reset() {
		values.clear();
		loaded = false;
		dirty = false;
	}

	@Override
	public String toString() {
		return "Settings[" + name + "]";
	}
}
