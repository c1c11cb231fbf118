/*
 * Contract for a row-based view component: row count, row bounds and bringing a row into view,
 * plus bounds, visibility, repaint, disposal and a beginUpdate/endUpdate pair.
 */
package ui.awt;

import java.awt.Component;
import java.awt.Rectangle;

public interface Viewable {

    public void makeVisible(int index);

    public int getRows();

    public Rectangle getRowBounds2(int index);

    public void repaint();

    public Rectangle getBounds();

    public void setBounds(int x, int y, int w, int h);

    public void clear();

    public void setVisible(boolean visible);

    public boolean isVisible();

    public boolean isActive();

    public Component getComponent();

    public void beginUpdate();

    public void endUpdate();

    public void dispose();

    int getIndex();
}
