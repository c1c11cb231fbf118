package ji.v1event;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.EventObject;

/**
 * Mouse action sent to MouseActionListeners, mostly to show (action 1) or hide (action 2) a
 * tooltip for the source. The label is the tooltip text, or a Named whose name is that text.
 */
public class MouseActionEvent extends EventObject {

    private final int action;
    private final int x;
    private final int y;
    private final Object label;
    private final boolean centered;
    private final String logName;
    private boolean consumed = false;

    public MouseActionEvent(Object source, int action, int x, int y, Object label, boolean centered, String logName) {
        super(source);
        this.action = action;
        this.x = x;
        this.y = y;
        this.label = label;
        this.centered = centered;
        this.logName = logName;
    }

    public MouseActionEvent(Object source, int action, int x, int y, String logName) {
        this(source, action, x, y, null, false, logName);
    }

    public int getAction() {
        return action;
    }

    /** A new Point at the event's coordinates. */
    public Point getPoint() {
        return new Point(x, y);
    }

    /** The tooltip text: the label, or the name of a Named label; null without a label. */
    public String getTooltipText() {
        if (label instanceof Named) {
            return ((Named) label).getName();
        }
        return label == null ? null : label.toString();
    }

    /** The size of the source component, or 0 x 0 when the source is not a component. */
    public Dimension getCharSize() {
        if (getSource() instanceof Component) {
            return ((Component) getSource()).getSize();
        }
        return new Dimension(0, 0);
    }

    public boolean isCentered() {
        return centered;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    @Override
    public String toString() {
        return "jiMouseActionEvent(" + action + ", " + x + "," + y + ", " + logName + ")";
    }
}
