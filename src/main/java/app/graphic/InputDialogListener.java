package app.graphic;

import java.awt.event.FocusEvent;

/**
 * Follows an InputDialog: told when it is created, gains or loses focus, finishes (with the text
 * and whether it was cancelled) and is disposed.
 */
public interface InputDialogListener {

    public void dialogCreated(InputDialog dialog);

    public void dialogFocusGained(InputDialog dialog, FocusEvent event);

    public void dialogFocusLost(InputDialog dialog, FocusEvent event);

    public void inputFinished(InputDialog dialog, String text, boolean cancelled);

    public void dialogDisposed();
}
