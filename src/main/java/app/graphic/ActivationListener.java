package app.graphic;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import app.document.Document2;

///////////////////////////////////////////////////////////////////////////
//ActivationListener.java
///////////////////////////////////////////////////////////////////////////
	/**
	ActivationListener activates a document on a mouse press, the 'a' key
	or an action event, and forwards the event to an optional listener.


	@see java.awt.event.MouseListener
	@see java.awt.event.KeyListener
	@see java.awt.event.ActionListener
	*/
public class ActivationListener implements MouseListener,
				KeyListener, ActionListener{
	private final Document2 document;
	/**
	 * Null means every mouse press fires.
	 */
	private final Integer yLimit;
	private final String label;
	private final ActionListener listener;

//create
	/**
	Constructs a new ActivationListener object

	@param document the document to activate
	@param yLimit mouse presses fire only above this y value (null for no limit)
	@param label label text
	@param listener listener used when event fires (may be null)
	*/
	public ActivationListener(Document2 document, Integer yLimit,
								String label, ActionListener listener){
		this.document = document;
		this.yLimit = yLimit;
		this.label = label;
		this.listener = listener;
	}
//KeyListener implementation with no-ops
	/**
	Empty KeyListener implementation

	@param event unused KeyEvent
	*/
	@Override
	public void keyTyped(KeyEvent event){}
	/**
	Fires when the 'a' key is pressed.

	@param event KeyEvent that fires
	*/
	@Override
	public void keyPressed(KeyEvent event){
		// This compares the typed character, so only lowercase 'a' fires; Shift+A gives 'A' and
		// does not.
		if(event.getKeyChar() == 'a') fire(event);
	}
	/**
	Empty KeyListener implementation

	@param event unused KeyEvent
	*/
	@Override
	public void keyReleased(KeyEvent event){}

//MouseListenner implementation
	/**
	Empty	mouse click no-op

	@param event unused MouseEvent
	*/
	@Override
	public void mouseClicked(MouseEvent event){}

	/**
	Activates the document and forwards the event to the listener, if any.

	@param event event that was fired and requires response
	*/
	private void fire(AWTEvent event){
		// The document is activated before the listener hears of it.
		document.activate(false, false);
		// The new event keeps the original source and event id, so for key and mouse events the id
		// is not ACTION_PERFORMED. The command is always "actionPerformed".
		if(listener != null) listener.actionPerformed(new ActionEvent(event.getSource(),
														event.getID(),
														"actionPerformed"));
	}

	@Override
	public void mousePressed(MouseEvent event){
		// The comparison is strict: with yLimit 20 a press at y 19 fires and one at y 20 does not.
		if(yLimit == null || event.getY() < yLimit.intValue()) fire(event);
	}

  	/**
	Empty mouse released no-op

	@param event unused MouseEvent
	*/
	@Override
	public void mouseReleased(MouseEvent event){}
  	/**
	Mouse entered no-op

	@param event unused MouseEvent
	*/
	@Override
	public void mouseEntered(MouseEvent event){}
	/**
	Mouse exited no-op

	@param event unused MouseEvent
	*/
	@Override
	public void mouseExited(MouseEvent event){}

//ActionListener implementation
	/**
	Activates the document.

	@param event the action event
	*/
	@Override
	public void actionPerformed(ActionEvent event){fire(event);}
}
