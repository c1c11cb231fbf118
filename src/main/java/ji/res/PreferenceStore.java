package ji.res;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Key/value store of one settings type (for example the viewer's preferences). Its saved form is
 * the text of java.util.Properties under a header naming the section.
 */
public class PreferenceStore {

    private final String type;
    private final String section;
    private final Properties values = new Properties();

    public PreferenceStore(String type, String section) {
        this.type = type;
        this.section = section;
    }

    /** Starts the store empty. */
    public void load() {
        synchronized (values) {
            values.clear();
        }
    }

    /**
     * Reads a saved store (as written by serialize) and returns its text. The other arguments are
     * not used.
     */
    public String decode(Object source, byte[] data, Object context) throws IOException {
        String text = new String(data, "ISO-8859-1");
        synchronized (values) {
            values.load(new ByteArrayInputStream(data));
        }
        return text;
    }

    /** The saved form of the store. */
    public String serialize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (values) {
            values.store(out, section + " " + type);
        }
        return out.toString("ISO-8859-1");
    }

    public String getValue(String key) {
        synchronized (values) {
            return values.getProperty(key);
        }
    }

    public void setValue(String key, String value) {
        synchronized (values) {
            if (value == null) {
                values.remove(key);
            } else {
                values.setProperty(key, value);
            }
        }
    }

    public void remove(String key) {
        synchronized (values) {
            values.remove(key);
        }
    }

    /** Empties the store. */
    public void dispose() {
        load();
    }
}
