/*
 * Describes a clipboard request sent to a ClipListener. An integer type picks the operation, and a
 * text can travel with it. typeName maps types 1 and 2 to labels and every other value to Unknown.
 */
package ji.v1event;

import java.util.EventObject;

/**
 * Clipboard request: copy text to the clipboard (type 1) or get text
 * from it (type 2).
 */
public class ClipEvent  extends EventObject {

    private int type = 0;
    private String text = null;
    private boolean flagged = false;

    @Override
    public String toString() {
        // Without a text, the label is followed by "/, ". For example, type 2 with source s prints
        // jiClipEvent(GET_TEXT_FROM_CLIPBOARD/, s).
        if (text == null) {
            return "jiClipEvent(" + typeName(type) + "/" + ", " + this.getSource() + ")";
        }
        else {
            return "jiClipEvent(" + typeName(type) + "/" + text + ", " + this.getSource() + ")";
        }
    }

    private String typeName(int type) {
        switch (type) {
        case 1: return "COPY_TEXT_TO_CLIPBOARD";
        case 2: return "GET_TEXT_FROM_CLIPBOARD";
        default: return "Unknown";
        }
    }

    /**
     * Leaves text null, so toString omits it.
     */
    public ClipEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public ClipEvent(Object source, int type, String text) {
        super(source);
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
