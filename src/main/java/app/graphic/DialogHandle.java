package app.graphic;

///////////////////////////////////////////////////////////////////////////
//DialogHandle.java
///////////////////////////////////////////////////////////////////////////
	/**
	DialogHandle is implemented by objects that can be opened and closed.
	*/
public interface DialogHandle{
	/**
	Opens this element.
	*/
	void open();

	/**
	 Dismisses and cleans up after this element.
	 */
	public void close();
}
