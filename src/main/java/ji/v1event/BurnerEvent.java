/*
 * Carries a text and a percentage from a source object to a BurnerListener. toString replaces the
 * text with an empty string whenever ViewerUtil reports it as empty, so the output is always
 * quoted text plus the percent.
 */
package ji.v1event;

import java.util.EventObject;

import app.util.ViewerUtil;

public class BurnerEvent extends EventObject {
    String text = "";
    int percent = 0;

    public BurnerEvent(Object o, String text, int percent) {
        super(o);
        this.text = text;
        this.percent = percent;
    }

    public final String getText() {
        return text;
    }

    public final int getPercent() {
        return percent;
    }

    @Override
    public final String toString() {
        String z = text;
        if (ViewerUtil.isEmpty(z)) z = "";
        return "jiBurnerEvent(\"" + z + "\"/percent=" + percent + ")";
    }
}
