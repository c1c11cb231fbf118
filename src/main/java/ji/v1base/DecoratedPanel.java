package ji.v1base;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import app.graphic.Activatable;
import app.graphic.GraphicsUtil;
import app.util.ThreadUtil;

/**
 * Extension class to handle drawing of a Panel's base colors when it is intended that the background
 * of the owner / parent should be used, if possible. 
 * 
 *
 */
public abstract class DecoratedPanel extends BasePanel implements Activatable{

    /**
     * Constructor
     * @param appKey <code>String</code> application key
     */
    public DecoratedPanel(String appKey) {
        super(appKey);
    }

    /** {@inheritDoc} */
    @Override
    public final void paintContent(Graphics g){
        // For this class isOpaque() equals !ready, so the gradient is drawn only when gradients
        // are on.
        if(!isOpaque()){
            Component c = getParent();
            Dimension parentSize = null;

            boolean gradients = true;

            if(ready && g != null){
                if(c != null) parentSize = c.getSize();
                // Parent size and own location let the gradient continue the parent's; parentSize
                // stays null when there is no parent.
                GraphicsUtil.fillGradientInternal(g,new Rectangle(getSize()),
                                                    parentSize,
                                                    getLocation(),
                                                    ThreadUtil.getTheme(appKey).getGradientStart(appKey),ThreadUtil.getTheme(appKey).getGradientEnd(appKey),isActive());
            }
        }
        // The foreground always paints, whether opaque or not.
        paintForeground(g);
     }

    /**
     * Paint foreground for this panel
     * @param g the context to draw with
     */
    protected abstract void paintForeground(Graphics g);

    /** {@inheritDoc} */
    @Override
    public abstract boolean isActive();

}
