package app.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

import ui.awt.ComponentUtils;

/**
 * Non-modal dialog that shows the progress of a long job (burning annotations): a title, a
 * message, a detail line and a bar. It is a DialogView without input, so getInputText and
 * getSelectedText give null.
 */
public class ProgressDialog implements DialogView {

    private Component parent = null;
    private String title = "";
    private Color color = null;
    private final Label message = new Label("");
    private final Label detail = new Label("");
    private ProgressPanel bar = null;
    private Dialog dialog = null;
    private String logName = null;

    public void attachTo(Component parent, String fileName) {
        this.parent = parent;
        this.logName = fileName;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        if (dialog != null) {
            dialog.setTitle(this.title);
        }
    }

    public void setColor(Color c) {
        color = c;
        if (dialog != null) {
            dialog.setBackground(c);
        }
    }

    public void setMessage(String messageString) {
        message.setText(messageString == null ? "" : messageString);
    }

    public void setDetail(String details) {
        detail.setText(details == null ? "" : details);
    }

    /** The percentage done. */
    public void setProgress(int p) {
        if (bar != null) {
            bar.setProgressValue(p);
        }
    }

    /** Shows the dialog (made on the first call) over the parent's frame. */
    public void show() {
        if (dialog == null) {
            Frame frame = parent == null ? null : ComponentUtils.getContainingFrame(parent);
            dialog = new Dialog(frame, title, false);
            bar = new ProgressPanel(logName);
            bar.setSize(300, 20);
            dialog.setLayout(new BorderLayout());
            dialog.add(message, BorderLayout.NORTH);
            dialog.add(bar, BorderLayout.CENTER);
            dialog.add(detail, BorderLayout.SOUTH);
            if (color != null) {
                dialog.setBackground(color);
            }
            dialog.setSize(340, 120);
            dialog.setLocationRelativeTo(parent);
        }
        dialog.setVisible(true);
    }

    public void hide() {
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    /** Hides the dialog; it can be shown again. */
    public void dismiss() {
        hide();
    }

    public String getInputText() {
        return null;
    }

    public String getSelectedText() {
        return null;
    }

    /** Disposes the dialog. */
    public void close() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
            bar = null;
        }
    }
}
