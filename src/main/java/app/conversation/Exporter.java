/*
 * Declares an exporter that stores pairs, exports maps to streams, creates or imports sessions,
 * opens archive bundles, registers Renderer2 listeners and flushes.
 */
package app.conversation;

import java.io.OutputStream;
import java.util.Map;

import app.util.CodedException;

public interface Exporter {
    public void store(String key, String value);

    public void export(Map values, OutputStream out) throws Exception;

    public Session createEntry(String key, String name, long version, CorrespondenceListener type, String label)
            throws CodedException;

    public Session importFrom(OutputStream out, Map context) throws Exception;

    public Archive openBundle(String path) throws Exception;

    public void addListener(Renderer2 l);

    public void flush();
}
