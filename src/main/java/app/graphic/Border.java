package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

/**
 * Raised border of a panel: a frame of style (width) pixels, highlight colour on the top and left
 * edges and shadow colour on the bottom and right. Style 0 means no border.
 */
public class Border {

    private int style = 0;
    private Color highlightColor = SystemColor.controlLtHighlight;
    private Color shadowColor = SystemColor.controlShadow;

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = Math.max(0, style);
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Color c) {
        highlightColor = c;
    }

    public Color getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Color c) {
        shadowColor = c;
    }

    public Insets getInsets() {
        return new Insets(style, style, style, style);
    }

    /** The part of the component inside the border. */
    public Rectangle getContentBounds(Component c) {
        return new Rectangle(style, style, Math.max(0, c.getWidth() - 2 * style), Math.max(0, c.getHeight() - 2 * style));
    }

    /** Draws the border. */
    public void paintBorder(Component c, Graphics g) {
        if (g == null || style <= 0) {
            return;
        }
        int w = c.getWidth();
        int h = c.getHeight();
        Color old = g.getColor();
        for (int i = 0; i < style; i++) {
            g.setColor(highlightColor);
            g.drawLine(i, i, w - 1 - i, i);
            g.drawLine(i, i, i, h - 1 - i);
            g.setColor(shadowColor);
            g.drawLine(i, h - 1 - i, w - 1 - i, h - 1 - i);
            g.drawLine(w - 1 - i, i, w - 1 - i, h - 1 - i);
        }
        g.setColor(old);
    }

    /** Draws the border over what is already painted. */
    public void paint(Component c, Graphics g) {
        paintBorder(c, g);
    }

    /** Paints the border area in the component's background colour. */
    public void clear(Component c, Graphics g) {
        if (g == null || style <= 0) {
            return;
        }
        int w = c.getWidth();
        int h = c.getHeight();
        Color old = g.getColor();
        g.setColor(c.getBackground());
        g.fillRect(0, 0, w, style);
        g.fillRect(0, h - style, w, style);
        g.fillRect(0, 0, style, h);
        g.fillRect(w - style, 0, style, h);
        g.setColor(old);
    }
}
