/*
 * Wraps one AWT checkbox in a borderless FlowLayout panel and registers the panel under its key
 * with ThreadUtil and ViewerUtil when built; flush undoes each registration. Listener add and
 * remove calls on the panel are recorded in an array and also passed to the inner checkbox, so the
 * checkbox delivers the events. flush runs once and then drops the checkbox, so the forwarding
 * methods, setChecked and setBounds have to be called before it.
 */
package ui.awt;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.EventListener;

import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.JiPanel;
import ji.v1event.ComponentTree;
import ji.v1event.Focusable;

public class CheckboxField extends JiPanel
{
    private CheckboxControl checkbox = null;
    /**
     * Starts as an empty array, not null. It is replaced by a new array on each add, and on each
     * remove that finds a match.
     */
    private EventListener[] eventListeners = new EventListener[0];
    private boolean disposed = false;
    private int width;
    private int height;
    private String key = null;

    public CheckboxField(String key, String label, boolean checked,
	    CheckboxGroup group, boolean transferable)
    {
	super(key);
	this.key = key;
	setBorderWidth(0);
	setLayout(new FlowLayout());
	checkbox = new CheckboxControl(label, checked, group, transferable);
	super.add(checkbox);
	// Each of these four registrations is reversed in flush by a matching call with the same key;
	// trackComponent is reversed by passing false.
	ThreadUtil.addComponent(key, this);
	ViewerUtil.startKeyHandler(key, this);
	ViewerUtil.addMouseHandlers(this);
	ThreadUtil.trackComponent(key, checkbox, true);
	// Added straight to the checkbox, so the panel is not recorded in eventListeners; flush takes
	// it off the checkbox both through its own removeKeyListener and directly.
	checkbox.addKeyListener(this);
    }

    public Checkbox getCheckbox()
    {
	return checkbox;
    }

    public void setChecked(boolean checked)
    {
	checkbox.setState(checked);
    }

    public void setBounds(int x, int y, int width, int height)
    {
	this.width = width;
	this.height = height;
	// The checkbox fills the panel from its top-left corner with the same width and height.
	checkbox.setBounds(0, 0, this.width, this.height);
	super.setBounds(x, y, width, height);
    }

    public void setBounds(Rectangle rectangle)
    {
	setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Adds an event listener to the listener list.
     * 
     * @param listener
     *            the listener to remember
     */
    protected void addListener(EventListener listener)
    {
	synchronized (eventListeners)
	{
	    // Copies every entry into an array one slot longer and appends the listener last, so the
	    // order of addition is kept and a listener added twice is held twice.
	    EventListener[] listeners = new EventListener[eventListeners.length + 1];
	    int index;

	    for (index = 0; index < eventListeners.length; index++)
	    {
		listeners[index] = eventListeners[index];
		eventListeners[index] = null;
	    }

	    listeners[index] = listener;
	    eventListeners = listeners;
	}
    }

    /**
     * Releases the listeners and registrations of this field; runs only once.
     */
    @Override
    public void flush()
    {
	if (!disposed)
	{
	    disposed = true;
	    releaseMouseWheel();
	    removeKeyListener(this);

	    ThreadUtil.removeComponent(key, this);
	    ViewerUtil.stopKeyHandler(key, this);
	    ViewerUtil.removeMouseHandlers(this);
	    ThreadUtil.trackComponent(key, checkbox, false);

	    checkbox.removeKeyListener(this);
	    checkbox = null;
	}
    }

    protected void removeListener(EventListener listener)
    {
	synchronized (eventListeners)
	{
	    if (eventListeners == null)
		return;

	    // Counts every entry equal to the listener so the new array is sized exactly: with [a, b,
	    // a], removing a counts 2 and leaves [b]. With no match the array is left unchanged.
	    int count = 0;

	    for (int index = 0; index < eventListeners.length; index++)
	    {
		if (eventListeners[index].equals(listener))
		{
		    ++count;
		}
	    }

	    if (count > 0)
	    {
		EventListener[] listeners = new EventListener[eventListeners.length
			- count];
		int newIndex = 0;

		for (int j = 0; j < eventListeners.length; j++)
		{
		    if (!eventListeners[j].equals(listener))
		    {
			listeners[newIndex++] = eventListeners[j];
		    }

		    eventListeners[j] = null;
		}
		eventListeners = listeners;
	    }
	}
    }

    // Implement the listener forwarding stuff.
    public void addKeyListener(KeyListener listener)
    {
	addListener(listener);
	checkbox.addKeyListener(listener);
    }

    public void removeKeyListener(KeyListener listener)
    {
	removeListener(listener);
	checkbox.removeKeyListener(listener);
    }

    public void addFocusListener(FocusListener listener)
    {
	addListener(listener);
	checkbox.addFocusListener(listener);
    }

    public void removeFocusListener(FocusListener listener)
    {
	removeListener(listener);
	checkbox.removeFocusListener(listener);
    }

    public void addMouseListener(MouseListener listener)
    {
	addListener(listener);
	checkbox.addMouseListener(listener);
    }

    public void removeMouseListener(MouseListener listener)
    {
	removeListener(listener);
	checkbox.removeMouseListener(listener);
    }

    public void addItemListener(ItemListener listener)
    {
	addListener(listener);
	checkbox.addItemListener(listener);
    }

    @Override
    public String getDescription()
    {
	String result = "";

	// After flush the checkbox is gone, and an empty string is returned.
	if (checkbox != null)
	    result = checkbox.getDescription();

	return result;
    }

    /**
     * Checkbox that also serves as a Focusable: it reports its ready and enabled flags and its
     * label, and holds the ComponentTree set on it, which is null until set.
     */
    private class CheckboxControl extends Checkbox implements Focusable
    {
	ComponentTree eventHandler;
	private boolean enabled = true;
	private boolean ready = false;
	private String label = null;
	private boolean transferable;

	public CheckboxControl(String label, boolean state,
		CheckboxGroup group, boolean transferable)
	{
	    super(label, state, group);
	    this.transferable = transferable;
	}

	@Override
	public boolean isBlocking()
	{
	    return ready;
	}

	@Override
	public boolean isListening()
	{
	    return enabled;
	}

	@Override
	public String getDescription()
	{
	    return label;
	}

	public void transferFocus()
	{
	    // Focus moves on only if the field was built with transferable true; otherwise focus stays
	    // here.
	    if (transferable) {
		super.transferFocus();
	    }
	}

	@Override
	public ComponentTree getComponentTree()
	{
	    return eventHandler;
	}

	@Override
	public void setComponentTree(ComponentTree tree)
	{
	    eventHandler = tree;
	}
    }
}
