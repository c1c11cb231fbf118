package app.graphic;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentListener;

/**
 * AWT scroll bar whose range is given by the largest value it can reach, and
 * whose tooltip shows its current value.
 */
public class ScrollBar extends Scrollbar {

    /**
     * @param orientation Scrollbar.HORIZONTAL or Scrollbar.VERTICAL
     * @param visible the visible amount (the size of the thumb)
     * @param appId the viewer the bar belongs to
     */
    public ScrollBar(int orientation, int visible, String appId) {
        super(orientation, 0, visible, 0, visible);
    }

    /** Sets value, visible amount and range; max is the largest value the bar can reach. */
    public void updateValues(int value, int visible, int min, int max) {
        setValues(value, visible, min, max + visible);
    }

    public boolean isTooltipEnabled() {
        return isEnabled();
    }

    public String getTooltipText() {
        return String.valueOf(getValue());
    }

    /** Removes the adjustment listeners of the bar. */
    public void release() {
        for (AdjustmentListener l : getAdjustmentListeners()) {
            removeAdjustmentListener(l);
        }
    }
}
