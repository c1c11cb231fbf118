package app.graphic;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog handlers registered per viewer: while a viewer's page is shutting down, the questions
 * and notes the viewer would show are handed to the registered entry, which passes them to the
 * page and waits for the answer.
 */
public class DialogRegistry {

    /** Shows questions and notes in place of the viewer's own dialogs. */
    public interface Entry {
        public void showOkCancel(String title, String message, String okText, String cancelText);

        public void showInfo(String title, String message);

        /** Waits for the answer to the last question; true for OK. */
        public boolean awaitAnswer();
    }

    private static final Map<String, Entry> entries = new HashMap<String, Entry>();

    /** The entry registered for the viewer, or null. */
    public static Entry get(String viewerId) {
        synchronized (entries) {
            return entries.get(viewerId);
        }
    }

    /** Registers the entry for the viewer; null removes it. */
    public static void put(String viewerId, Entry entry) {
        synchronized (entries) {
            if (entry == null) {
                entries.remove(viewerId);
            } else {
                entries.put(viewerId, entry);
            }
        }
    }
}
