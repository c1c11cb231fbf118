package ji.v1base;

import java.awt.Button;

import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.ComponentTree;
import ji.v1event.Focusable;

/**
 * Base class for buttons - registers the button for focus and key handling.
 *
 */
public class BaseButton extends Button implements Focusable{
    /**
     * Package-private; set through setComponentTree.
     */
    ComponentTree owner;
    /** Listening state reported by isListening() */
    private boolean enabledFlag = true;
	/** Blocked state reported by isBlocking() */
	private boolean pressed = false;
	/** Name reported by getDescription() */
	private String cachedName = null;
    /** Application key */
    private String appKey = null;

    /**
     * Constructor
     */
    public BaseButton(String appKey) {
        this.appKey = appKey;
        // Registered at construction; release() removes the focusable and key handler
        // registrations.
        ThreadUtil.addFocusable(appKey,this);
        ViewerUtil.startKeyHandler(appKey,this);
        ThreadUtil.setFocusListening(appKey,this,true);
    }

    /**
     * Constructor - with label.
     *
     * @param label label for this button
     */
    public BaseButton(String appKey,String label ){
        // The labelled constructor registers exactly as the other one does.
        super(label);
        this.appKey = appKey;
		ThreadUtil.addFocusable(appKey,this);
        ViewerUtil.startKeyHandler(appKey,this);
        ThreadUtil.setFocusListening(appKey,this,true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBlocking() {
		return pressed;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public boolean isListening() {
		return enabledFlag;
	}
	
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
    * Release any associated resources.
    */
    public void release(){
        // Unlike BasePanel.release there is no run-once guard, so each call repeats these
        // removals.
        ThreadUtil.removeFocusable(appKey,this);
        ViewerUtil.stopKeyHandler(appKey,this);
        ViewerUtil.removeMouseHandlers(this);
    }

    /** {@inheritDoc}  */
	public void transferFocus(){
		// NOOP
	} 
}
