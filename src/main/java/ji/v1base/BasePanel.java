package ji.v1base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import ui.awt.AnnotationGroup;
import app.graphic.Activatable;
import app.graphic.Border;
import app.graphic.GraphicsUtil;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.ComponentTree;
import ji.v1event.Event;
import ji.v1event.EventHandler;
import ji.v1event.Focusable;
import ji.v1event.MouseActionListener;
import ji.v1event.MouseTracker;
import ji.v1event.MouseWheelHandler;

import valritor.logging.jiLogManager;

/**
 *  Base panel containing logic to handle keyboard events, borders and painting.
 *
 */
public class BasePanel extends Panel implements Focusable , KeyListener , EventHandler{
    /**
     * Package-private; set through setComponentTree.
     */
    ComponentTree owner;
    /** Renderer for <code>BasePanel</code> */
    protected Border renderer = new Border();
    /** Prevent multiple attempts to paint */
    private boolean painting = false;
    /** Insets override; when null the renderer's insets are used */
    private Insets insetsOverride = null;
    /** Listening state reported by isListening() */
    private boolean active = false;
    /** Flag for closure of <code>BasePanel</code> */
    private boolean released = false;
    /** Mouse tracker, created when the first mouse listener is bound */
    private MouseTracker mouseHandler = null;
    /** List of listeners that will handle an event. If null, none are attached. */
    private AnnotationGroup listeners = null;
    /** Flag for whether this component is enabled */
    private boolean enabled = true;
    private int counter = 0;
    private int flags = 0;
    /** Instance label */
    private String label = null;
    private int dirty = 0;
    /** Counter of instance IDs */
    private static int instanceCount = 0;
    /** Instance id for uniqueness */
    private String instanceId = null;
    /** Blocked state reported by isBlocking() */
    private boolean blocked = false;
    /** Handler detached when this panel is released */
    private MouseWheelHandler pendingTask = null;
	/** Name reported by getDescription() */
	private String cachedName = null;
	/** Background painted flag */
	private boolean drawBackground = true;
    /** Application key */
    protected String appKey = null;
    /** Lock for global fireEvent() method */
    private static Object lock = new Object();
    /** Whether gradient backgrounds are painted */
    protected boolean ready = false;

    /**
     * Constructor
     *
     *@param appKey <code>String</code> application key
     */
    public BasePanel(String appKey) {
        super();
        // Static count shared by all panels, so ids run "1", "2", ... in construction order until
        // setInstanceId replaces one.
        instanceCount++;
        instanceId = "" + instanceCount;
        initialize(appKey);
    }

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return cachedName;
	}

    /** {@inheritDoc} */
    @Override
    public ComponentTree getComponentTree() {
        return owner;
    }

    /** {@inheritDoc} */
    @Override
    public void setComponentTree(ComponentTree owner) {
        this.owner = owner;
    }

    /**
     *  Passes the event on to the attached listeners.
     *
     */
    @Override
    public void handleEvent(Event event) {
        fireEvent(event);
    }

    /**
     * Set the instance ID for this <code>BasePanel</code>
     *
     *@param value    New instance ID for this <code>BasePanel</code>
     */
    public void setInstanceId(String value) {
        instanceId = value;
    }


    /**
     * Get the instance ID for this <code>BasePanel</code>.
     *
     *@return    instance level ID for this <code>BasePanel</code>
     */
    public String getInstanceId() {
        return instanceId;
    }

    /** {@inheritDoc} */
    public boolean isOpaque() {
        // Opaque unless this is an Activatable with gradients on; a DecoratedPanel with ready set
        // is therefore not opaque.
        return !ready || !(this instanceof Activatable);
    }
    
    /** Whether the standard AWT paint and update are used. */
    protected boolean usesNativePaint() {
        // Returning true sends paint and update through the plain AWT Panel versions.
        return false;
    }

    /**
     *  Registers this panel and its handlers unless running in server mode.
     *
     */
    private void initialize(String key) {
        try {
            appKey = key;
            // In server mode nothing is registered, so ready and the listening state both stay
            // false.
            if (!ViewerUtil.isServerMode()){

                // Add handlers ...
                ThreadUtil.registerComponent(this,appKey);

                ThreadUtil.addFocusable(appKey,this);
                ViewerUtil.startKeyHandler(appKey,this);
                ViewerUtil.addMouseHandlers(this);
                addKeyListener(this);
                setListening(true);
                // ready decides whether gradients are painted and, through isOpaque, whether
                // borders are drawn.
                ready = ThreadUtil.getTheme(key).usesGradients(key);
            }

        } catch (Exception ex) {
            // A failure here is logged and the remaining registrations are skipped.
            jiLogManager.handleException(key,ex);
        }
    }

    /**
     * Create the mouse handler if it does not exist yet.
     *
     */
    private final void ensureMouseHandler(){
        // Created lazily, so panels without mouse listeners never hold a tracker.
        if(mouseHandler == null){
            mouseHandler = new MouseTracker(appKey,this);
        }
    }

    /**
     * Remove this panel as its own key listener.
     *
     */
    public void detachKeyListener() {
        removeKeyListener(this);
    }
		
    /**
     * Set enabled state for this <code>BasePanel</code>.
     *
     *@param arg boolean new value for enabled state
     */
    public void setEnabled(boolean arg) {
		
        // Repeated calls with the same value do nothing.
        if(enabled != arg){
			enabled = arg;
			super.setEnabled(arg);
			// Disabling the focused panel clears the application's focus so keys stop going to it.
			if(!arg && ThreadUtil.hasFocus(appKey,this)) ThreadUtil.clearFocus(appKey);
        }
    }
	
    /**
     * Set label for this <code>BasePanel</code>.
     *
     *@param s <code>String</code> label for <code>BasePanel</code>
     */
    public void setLabel(String s) {
        label = s;
    }


    /**
     * Get the label; the argument is ignored here.
     *
     *@param val ignored
     *@return the label set with setLabel
     */
    public String labelFor(String val) {
        return label;
    }


    /**
     * Get insets for this panel.
     *
     *@return <code>Insets</code> override if set, else the renderer's insets
     */
    public Insets getInsets() {
        if (insetsOverride == null) {
            return renderer.getInsets();
        }
        else {
            return insetsOverride;
        }
    }


	
    /**
     *  Sets effect for this <code>BasePanel</code>.
     *
     *@param arg int border drawing parameter. Uses Border parameters
     */
    public void setBorderStyle(int arg) {
        try {
            if (arg != renderer.getStyle()) {
                // The old border is cleared with the current style before the style changes. If
                // this throws, for example when no graphics context exists yet, the failure is
                // logged and the style stays as it was.
                Graphics g = getGraphics();
                try {
                    renderer.clear(this, g);
                } finally {
                    if (g != null) g.dispose();
                }
                renderer.setStyle(arg);
                repaint();
            }

        } catch (Exception ex) {
            jiLogManager.handleException(appKey,ex);
        }
    }


    /**
     *  Get the shadow color for border painting.
     *
     *@return Color shadow color for this <code>BasePanel</code>
     */
    public Color getShadowColor() {
        return renderer.getShadowColor();
    }


    /**
     *  Get the highlight color for border painting.
     *
     *@return Color highlight color for this <code>BasePanel</code>
     */
    public Color getHighlightColor() {
        return renderer.getHighlightColor();
    }


    /**
     * Draw the border
     *
     */
    public void drawBorder() {
        try {
            // The border is drawn only when the background is painted and the panel is opaque.
            if (drawBackground && isOpaque()) {
                Graphics g = getGraphics();
                try {
                    renderer.paintBorder(this, g);
                } finally {
                    if (g != null) g.dispose();
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(appKey,ex);
        }
    }


    /**
     * Get the bounds for the content of this panel
     *
     * @return <code>Rectangle</code> drawing space for this panel's content
     */
    public Rectangle getContentBounds(){
        return renderer.getContentBounds(this);
    }


    /**
     *  Get the current state of the component's visibility flag.
     *
     *@return boolean state of the component's visibility flag
     */
    public boolean isVisible() {
        return super.isVisible();
    }


    /**
     *  Set the current state of the component's visibility flag.
     *
     *@param mode boolean new state of the component's visibility flag
     */
    public void setVisible(boolean mode) {
		// In server mode the visibility flag never changes, but validate still runs.
		if(!ViewerUtil.isServerMode()){ // ignored in server mode
        	super.setVisible(mode);
		}
        validate();
    }


    /**
     *  Move the component only if the location actually changes.
     *
     *@param x int new origin (x-coordinate) for this component
     *@param y int new origin (y-coordinate) for this component
     */
    public void setLocation(int x, int y) {
        try {
            Point p = getLocation();
            // A move to the current position is skipped.
            if (p.x != x || p.y != y) {
                super.setLocation(x, y);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(appKey,ex);
        }
    }


    /**
     *  Hook for subclasses; does nothing here.
     *
     */
    public void onInit(String layoutMode) {
    }

	/** {@inheritDoc} */
	public void paint(Graphics g) {
		// The non-native path never calls Panel.paint; paintContent does all the drawing.
		if(usesNativePaint()) super.paint(g); else paintContent(g);
	}
		
    /**
     *  Paint the background, optional gradient and border of this panel.
     *
     *@param g Graphics graphics context to draw to
     */
    public void paintContent(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;

        try {
            // If we're painting AWT - color in our component
            if (usesNativePaint() && isOpaque()){
                g.setColor(getBackground());
                g.fillRect(0,0,getWidth(),getHeight());
            }
            // Color in using the gradient
            if (this instanceof Activatable && ready){

                // The gradient is drawn only for Activatable panels with gradients on; the active
                // state selects its look.
                GraphicsUtil.fillGradient(g,new Rectangle(getSize()),
                                            ThreadUtil.getTheme(appKey).getGradientStart(appKey),ThreadUtil.getTheme(appKey).getGradientStart(appKey),((Activatable) this).isActive());
            }

            // The renderer paints last, over the background and gradient.
            renderer.paint(this, g);

        } finally {
            painting = false;
        }
    }


    /**
     *  Draws the border when the background is painted, then the content.
     *
     *@param g Graphics context used by this component
     */
    public void update(Graphics g) {
        try {
            if (usesNativePaint()){
                super.update(g);
            }else{
                // The border goes first so the content paints over it.
                if(drawBackground) renderer.paintBorder(this, g);

                paintContent(g);
            }

        } catch (Exception ex) {
            jiLogManager.handleException(appKey,ex);
        }
    }

	/**
	 * Set the blocked state.
	 * 
	 * @param b <code>boolean</code> true if we're considering ourselves blocked
	 */
	public void setBlocked( boolean b ){
		blocked = b;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isBlocking() {
		return blocked;
	}

	/**
	 * Enable listening for any events we're interested in.
	 * 
	 * @param b <code>boolean</code> true if we're listening
	 */
	public void setListening( boolean b ){
		// isListening reports this local flag; ThreadUtil holds its own registration.
		active = b; 
		ThreadUtil.setFocusListening(appKey,this,b);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isListening() {
		return active;
	} 
		
    /** 
	 * Release listeners and registrations of this panel; runs only once.
	 */
     public void release(){   
        // released is never reset, so a second call does nothing.
        if(!released){
            released = true;
            
            try{
                // Detached in its own try so that a failure here does not stop the rest of the
                // cleanup.
                if(pendingTask != null){
                    pendingTask.detach(this);
                    pendingTask = null;
                }
            }catch(Exception e){
                jiLogManager.handleException(appKey,e);
            }
            try{
                removeKeyListener(this);
                ThreadUtil.removeFocusable(appKey,this);
                ViewerUtil.stopKeyHandler(appKey,this);
                ViewerUtil.removeMouseHandlers(this);
                // The tracker is removed as both mouse and motion listener before disposal; once
                // it is null, a later bindMouseEvent creates a new one.
                if(mouseHandler != null){
                    removeMouseListener(mouseHandler);
                    removeMouseMotionListener(mouseHandler);
                    mouseHandler.dispose();
                    mouseHandler = null;
                }
                if(listeners != null){
                    listeners.dispose();
                }
                // Only the ThreadUtil registration is turned off; isListening still returns the
                // last value given to setListening.
                ThreadUtil.setFocusListening(appKey,this,false);
            }catch(Exception e){
                jiLogManager.handleException(appKey,e);
            }
        }  
    }

 	
    /**
     * Key events are accepted and ignored here; subclasses override these to act on them.
     */
    public void keyTyped(KeyEvent e) {}


    public void keyPressed(KeyEvent e) {}


    public void keyReleased(KeyEvent e) {}
	
	
	/**
	 * Fire an event to all listeners.
	 * @param e <code>Event</code> the event to fire
	 */
	protected final void fireEvent(Event e){
        // The lock is static, so events fire one at a time across all panels, and a slow handler
        // delays every other panel's fireEvent.
        synchronized(lock) {
            if(listeners != null){
                // Each listener must be an EventHandler or the cast throws ClassCastException; the
                // size is read on every pass.
                for(int i = 0; i < listeners.size(); i++){
                    ((EventHandler) listeners.get(i)).handleEvent(e);
                }
            }
        }
	}

	/**
	 * Bind a <code>MouseActionListener</code> to this panel's mouse handler.
	 * @param listener <code>MouseActionListener</code> to add
	 */
	public void bindMouseEvent(MouseActionListener listener){
		ensureMouseHandler();
		mouseHandler.addListener(listener);
	}

	/**
	 * Cause a listener to stop listening to mouse events.
	 * 
	 * @param listener <code>MouseActionListener</code> to remove
	 */
	public void unbindMouseEvent(MouseActionListener listener){
		// Unbinding before anything was bound does nothing.
		if(mouseHandler != null){
			mouseHandler.removeListener(listener);
		}
	}
}
