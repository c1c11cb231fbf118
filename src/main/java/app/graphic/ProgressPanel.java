package app.graphic;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import ji.v1base.JiPanel;

/**
 * Panel of a viewer that shows the progress of a server job: a text and a bar filled to the
 * percentage.
 */
public class ProgressPanel extends JiPanel {

    private String text = "";
    private int value = 0;

    public ProgressPanel(String parentId) {
        super(parentId);
    }

    public void setProgressText(String text) {
        this.text = text == null ? "" : text;
        repaint();
    }

    /** The percentage, 0 to 100 (other values are clamped). */
    public void setProgressValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
        repaint();
    }

    @Override
    public boolean isCustomPainted() {
        return true;
    }

    @Override
    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(getBackground() != null ? getBackground() : Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.gray);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(new Color(120, 160, 220));
        g.fillRect(1, 1, (w - 2) * value / 100, h - 2);
        g.setColor(getForeground() != null ? getForeground() : Color.black);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, 4, (h - fm.getHeight()) / 2 + fm.getAscent());
    }
}
