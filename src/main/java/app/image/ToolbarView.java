package app.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import ji.v1base.BasePanel;
import ji.v1base.JiPanel;
import ji.v1event.MouseActionListener;
import ji.v1event.StatusListener2;

/**
 * Contract for an image view that also listens for status events. It exposes its AWT component,
 * size and bounds, mouse listeners, toolbar cells, and rendering into the given panels.
 */
public interface ToolbarView extends StatusListener2 {

    public Component component();

    public void flush();

    public Dimension getSize();

    public void refresh();

    public Rectangle getBounds();

    public void setAnnotVisible(boolean flag);

    public void setBackground(Color background);

    public void layoutButtons();

    public void setFlags(boolean flag, boolean flag2);

    public void setButtonsAttached(boolean flag);

    public boolean render(int stripWidth, int bandHeight, int baseWidth, final BasePanel basePanel, final JiPanel panel, final JiPanel panel2, final Dimension dimension);

    public void addListener(MouseActionListener listener);

    public void removeListener(MouseActionListener listener);

    ViewerToolbar.ToolButton getCell(final int row);
}
