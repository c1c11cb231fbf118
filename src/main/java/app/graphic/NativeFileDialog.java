/*
 * Adapts an AWT FileDialog to the DialogView interface by mapping its generic calls onto
 * file-dialog properties: message and detail set the starting directory and file name, input and
 * selected text read back the chosen directory and file, and progress picks load or save mode.
 * Calls that touch the dialog skip it while the field is null.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;

public class NativeFileDialog implements DialogView {

    FileDialog dialog = null;
    String label = null;

    public NativeFileDialog(Frame f) {
        dialog = new FileDialog(f);
    }

    @Override
    public void dismiss() {
    }

    @Override
    public void close() {
        if (dialog != null)
            dialog.dispose();
    }

    @Override
    public void show() {
        // A FileDialog is modal by default, so this blocks until the user closes it; read the
        // results afterwards.
        if (dialog != null)
            dialog.show();
    }

    @Override
    public String getInputText() {
        return dialog != null ? dialog.getDirectory() : null;
    }

    @Override
    public String getSelectedText() {
        // FileDialog answers null here when the user cancelled.
        return dialog != null ? dialog.getFile() : null;
    }

    @Override
    public void setColor(Color color) {
        if (dialog != null)
            dialog.setBackground(color);
    }

    @Override
    public void setMessage(String message) {
        if (dialog != null)
            dialog.setDirectory(message);
    }

    @Override
    public void setDetail(String message) {
        if (dialog != null)
            dialog.setFile(message);
    }

    @Override
    public void setProgress(int value) {
        // 0 is FileDialog.LOAD and 1 is FileDialog.SAVE, so any other value, such as 0 or 5,
        // leaves the dialog in load mode.
        int m = 0;
        // values 2 and 3 switch the dialog to save mode
        if (value == 2 || value == 3)
            m = 1;
        if (dialog != null)
            dialog.setMode(m);
    }

    @Override
    public void attachTo(Component parent, String referredBy) {
        // Only the name is kept; the parent is ignored because the owner frame is fixed at
        // construction.
        label = referredBy;
    }

    @Override
    public void setTitle(String title) {
        if (dialog != null)
            dialog.setTitle(title);
    }
}
