/*
 * Declares the operations of a dialog view: attaching it to a component, setting its displayed
 * content, showing it, reading entered or selected text, and closing it.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Component;

public interface DialogView {

	void dismiss();

	void attachTo(Component c, String fileName);

	void setColor(Color c);

	void setTitle(String title);

	void setProgress(int p);

	void setMessage(String messageString);

	void setDetail(String details);

	void show();

	String getInputText();

	String getSelectedText();

	void close();
	
	
}
