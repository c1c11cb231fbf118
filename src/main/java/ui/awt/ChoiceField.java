/*
 * Shows one AWT Choice in a BorderLayout panel and lets its item list be rebuilt out of sight.
 * beginReplace takes the live choice out of the panel, shows a disabled placeholder, and sends
 * addItem and selection calls to a pending choice. commitReplace puts the old items in front of
 * the new ones, moves the old choice's listeners across and installs the pending choice as the
 * live one. Listeners added through the field are recorded and passed to the current choice. Calls
 * go beginReplace, then items and selections, then commitReplace; only beginReplace creates the
 * pending choice that commitReplace relies on.
 */
package ui.awt;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.EventListener;

import ji.res.Messages;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.JiPanel;
import ji.v1event.ComponentTree;
import ji.v1event.Focusable;

public class ChoiceField extends JiPanel
{
    ChoiceControl choice;
    /**
     * Disabled choice holding one message item. It sits at panel index 0 and is hidden except
     * between beginReplace and commitReplace.
     */
    ChoiceControl placeholder;
    boolean disposed = false;
    private int width;
    private int height;
    private String key = null;
    /**
     * Null until the first listener is added.
     */
    EventListener[] eventListeners;
    /**
     * True between beginReplace and commitReplace. While it is set, addItem goes to the pending
     * choice and the select methods store their value instead of touching the live choice.
     */
    boolean inReplacing = false;
    ChoiceControl pendingChoice;
    /**
     * At most one of pendingIndex and pendingSelection is in use, because each select method
     * clears the other, so the last call wins; -1 and null mean nothing was chosen.
     */
    int pendingIndex = -1;
    String pendingSelection = null;

    public ChoiceField(String key)
    {
	super(key);
	this.key = key;
	setBorderWidth(0);
	setLayout(new BorderLayout());
	placeholder = new ChoiceControl();
	placeholder.add(Messages.getString(430, key));
	placeholder.setEnabled(false);
	choice = new ChoiceControl();
	attachListeners(choice);
	// The placeholder is added first and the live choice second, so the choice is child index 1;
	// beginReplace and commitReplace remove and re-add it at that index.
	super.add(placeholder, BorderLayout.CENTER);
	placeholder.setVisible(false);
	super.add(choice, BorderLayout.CENTER);
	ThreadUtil.addComponent(key, this);
	ViewerUtil.startKeyHandler(key, this);
	ViewerUtil.addMouseHandlers(this);
	ThreadUtil.trackComponent(key, choice, true);
	// Added straight to the choice, so the panel is not recorded; moveListeners later carries it
	// to each new choice along with the other listeners.
	choice.addKeyListener(this);
    }

    private synchronized void attachListeners(Choice choice)
    {
	// Each recorded listener is added under only the first type it matches, tested in the order
	// focus, item, key, mouse, so a listener that implements several of these gets just one.
	if (eventListeners != null)
	    for (int index = 0; index < eventListeners.length; index++)
	    {
		if (eventListeners[index] instanceof FocusListener)
		    choice.addFocusListener((FocusListener) eventListeners[index]);
		else if (eventListeners[index] instanceof ItemListener)
		    choice.addItemListener((ItemListener) eventListeners[index]);
		else if (eventListeners[index] instanceof KeyListener)
		    choice.addKeyListener((KeyListener) eventListeners[index]);
		else if (eventListeners[index] instanceof MouseListener)
		    choice.addMouseListener((MouseListener) eventListeners[index]);
	    }
    }

    private synchronized void moveListeners(Choice from, Choice to)
    {
	// Each listener moves under the types it was added with, so one that implements several of
	// these interfaces keeps every one of them and gains none.
	for (FocusListener listener : from.getFocusListeners())
	{
	    from.removeFocusListener(listener);
	    to.addFocusListener(listener);
	}
	for (ItemListener listener : from.getItemListeners())
	{
	    from.removeItemListener(listener);
	    to.addItemListener(listener);
	}
	for (KeyListener listener : from.getKeyListeners())
	{
	    from.removeKeyListener(listener);
	    to.addKeyListener(listener);
	}
	for (MouseListener listener : from.getMouseListeners())
	{
	    from.removeMouseListener(listener);
	    to.addMouseListener(listener);
	}
    }

    public void setBounds(int x, int y, int width, int height)
    {
	this.width = width;
	this.height = height;
	placeholder.setBounds(0, 0, this.width, this.height);
	choice.setBounds(0, 0, this.width, this.height);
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
    protected synchronized void addListener(EventListener listener)
    {
	EventListener[] listeners = null;
	// The first listener creates a one-slot array. Later ones are copied into an array one longer,
	// the old slots are cleared, and the new listener is appended, so duplicates are kept.
	if (eventListeners == null)
	{
	    eventListeners = new EventListener[1];
	    eventListeners[0] = listener;
	}
	else
	{
	    listeners = new EventListener[eventListeners.length + 1];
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

    protected synchronized void removeListener(EventListener listener)
    {
	if (eventListeners == null)
	    return;

	// Drops every entry equal to the listener: with [a, b, a], removing a leaves [b]; with no
	// match nothing changes.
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

    // Implement the listener forwarding stuff.
    public void addKeyListener(KeyListener listener)
    {
	addListener(listener);
	if (choice != null)
	    choice.addKeyListener(listener);
    }

    public void removeKeyListener(KeyListener listener)
    {
	removeListener(listener);
	if (choice != null)
	    choice.removeKeyListener(listener);
    }

    public void addFocusListener(FocusListener listener)
    {
	addListener(listener);
	if (choice != null)
	    choice.addFocusListener(listener);
    }

    public void removeFocusListener(FocusListener listener)
    {
	removeListener(listener);
	if (choice != null)
	    choice.removeFocusListener(listener);
    }

    public void addMouseListener(MouseListener listener)
    {
	addListener(listener);
	if (choice != null)
	    choice.addMouseListener(listener);
    }

    public void removeMouseListener(MouseListener listener)
    {
	removeListener(listener);
	if (choice != null)
	    choice.removeMouseListener(listener);
    }

    public int getItemCount()
    {
	// Reads the live choice, so during a replace this method and getItem still see the old items,
	// not those added since beginReplace.
	return choice.getItemCount();
    }

    public String getItem(int iIndex)
    {
	return choice.getItem(iIndex);
    }

    public void addItem(String sString)
    {
	if (!inReplacing)
	{
	    choice.add(sString);
	}
	else
	{
	    pendingChoice.add(sString);
	}
    }

    public void beginReplace()
    {
	// A pending choice left from an earlier beginReplace without a commit is emptied and reused.
	// Otherwise a new one is sized from the last setBounds, which gives 0 by 0 if setBounds was
	// never called.
	if (pendingChoice == null)
	{
	    pendingChoice = new ChoiceControl();
	    pendingChoice.setBounds(0, 0, width, height);
	}
	else
	{
	    pendingChoice.removeAll();
	}
	// Takes the live choice out of the panel but keeps its items; getItem, remove and removeAll
	// still act on it until commitReplace.
	super.remove(1);
	placeholder.setVisible(true);
	pendingIndex = -1;
	pendingSelection = null;
	inReplacing = true;
	this.validate();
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
	    ThreadUtil.trackComponent(key, choice, false);

	    // The choice is taken out of the panel before it is dropped; the placeholder stays.
	    super.remove(choice);
	    choice.removeKeyListener(this);
	    choice = null;
	}
    }

    public void commitReplace()
    {
	// Copy the old items in front of the new ones, keeping their order
	int count = choice.getItemCount();

	while (count > 0)
	{
	    // Inserting from last to first at index 0 keeps the old order: old [A, B] and pending [C]
	    // give [B, C], then [A, B, C].
	    pendingChoice.insert(choice.getItem(count - 1), 0);
	    --count;
	}
	synchronized (this)
	{
	    moveListeners(choice, pendingChoice);
	}
	choice.removeAll();
	ThreadUtil.trackComponent(key, choice, false);
	choice = pendingChoice;
	ThreadUtil.trackComponent(key, choice, true);
	pendingChoice = null;
	// The stored selection applies to the combined list: with [A, B, C] as above, selectIndex(2)
	// picks C.
	if (pendingIndex >-1) choice.select(pendingIndex);
	else
	if (pendingSelection != null)
	{
	    choice.select(pendingSelection);
	}
	// Returned to child index 1, the slot beginReplace emptied, and resized because the pending
	// choice was sized only when it was created.
	super.add(choice, 1);
	choice.setBounds(0, 0, this.width, this.height);
	placeholder.setVisible(false);
	inReplacing = false;
	this.validate();
    }

    public void remove(int iIndex)
    {
	choice.remove(iIndex);
    }

    public void removeAll()
    {
	choice.removeAll();
    }

    public synchronized String getSelectedItem()
    {
	return choice.getSelectedItem();
    }

    public int getSelectedIndex()
    {
	return choice.getSelectedIndex();
    }

    public synchronized void selectIndex(int index)
    {
	if (inReplacing)
	{
	    pendingSelection = null;
	    pendingIndex = index;
	}
	else
	{
	    choice.select(index);
	}
    }

    public synchronized void selectItem(String item)
    {
	if (inReplacing)
	{
	    pendingIndex = -1;
	    pendingSelection = item;
	}
	else
	{
	    choice.select(item);
	}
    }

    public synchronized void addItemListener(ItemListener listener)
    {
	addListener(listener);
	choice.addItemListener(listener);
    }

    public synchronized void removeItemListener(ItemListener listener)
    {
	removeListener(listener);
	choice.removeItemListener(listener);
    }

    /**
     * The panel is a key listener of the choice, but these key methods do nothing.
     */
    public void keyTyped(KeyEvent event)
    {
    }

    public void keyPressed(KeyEvent event)
    {
    }

    public void keyReleased(KeyEvent event)
    {
    }

    @Override
    public String getDescription()
    {
	String result = "";

	if (choice != null)
	    result = choice.getDescription();

	return result;
    }

    /**
     * Choice that also serves as a Focusable: it reports its ready and enabled flags and its
     * label, and holds the ComponentTree set on it, which is null until set.
     */
    private class ChoiceControl extends Choice implements
	    Focusable
    {
	ComponentTree eventHandler;
	private boolean enabled = true;
	private boolean ready = false;
	private String label = null;

	public ChoiceControl()
	{
	    super();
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
	    // Focus is kept on this control.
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
