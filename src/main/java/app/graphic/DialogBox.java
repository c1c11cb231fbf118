package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import ji.res.Messages;
import ji.v1base.BaseDialog;
import ji.v1base.JiPanel;
import ji.v1event.StatusListener2;
import ui.awt.ComponentUtils;
import valritor.logging.jiLogManager;

/**
 * Controller of the modal dialogs: opens the message, yes/no, options, text prompt, colour and
 * file dialogs for one viewer (log name), waits for them, and keeps what the user chose. The
 * dialogs report back through inputEntered, colorSelected, onRangeChosen and dialogClosed.
 */
public class DialogBox implements InputDialogListener {

    private final String logName;

    /** The dialog on screen, or null. */
    private Window current = null;

    /** Index of the button that closed the last message, yes/no or options dialog (-1 for none). */
    private int choice = -1;

    private boolean cancelled = false;

    /** Text reported by the last input, range or save dialog. */
    private String text = null;

    /** Caret position in the last text prompt when it closed. */
    private int caretOffset = 0;

    private Color chosenColor = null;
    private boolean colorChanged = false;
    /** Set when the colour chooser has reported or closed. */
    private boolean colorDone = false;

    public DialogBox(String logName) {
        this.logName = logName;
    }

    // ------------------------------------------------------------------ results

    public int getChoice() {
        return choice;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isColorChanged() {
        return colorChanged;
    }

    public int getCaretOffset() {
        return caretOffset;
    }

    // ------------------------------------------------------------------ dialog callbacks

    public void inputEntered(InputDialog dialog, String entered) {
        text = entered;
    }

    @Override
    public void inputFinished(InputDialog dialog, String entered, boolean wasCancelled) {
        text = entered;
        cancelled = wasCancelled;
        caretOffset = dialog.getCaretPosition();
    }

    @Override
    public void dialogCreated(InputDialog dialog) {
        current = dialog;
    }

    @Override
    public void dialogFocusGained(InputDialog dialog, FocusEvent event) {
    }

    @Override
    public void dialogFocusLost(InputDialog dialog, FocusEvent event) {
    }

    @Override
    public void dialogDisposed() {
        current = null;
    }

    /**
     * Text "r, g, b" of the chosen colour; empty for no colour. The chooser's isAccepted() is
     * true after OK, Enter or a double-click in the spectrum and false after Cancel, another key
     * or closing the window.
     */
    public void colorSelected(ColorChooserDialog dialog, String colorText) {
        synchronized (this) {
            cancelled = !dialog.isAccepted();
            chosenColor = cancelled ? null : parseColor(colorText);
            colorDone = true;
            notifyAll();
        }
    }

    /**
     * The range entered as "from-to". The range dialog reports it only on OK.
     */
    public void onRangeChosen(PrintRangeDialog dialog, String range) {
        text = range;
    }

    /** The pages chosen in the save dialog. */
    public void dialogClosed(SaveAllDialog dialog, String pages) {
        text = pages;
        cancelled = pages == null;
    }

    // ------------------------------------------------------------------ dialogs

    /**
     * Shows a message with an OK button (and the note below it, if any), moved down by yOffset
     * from the centre of the screen. With willWait the call returns when the dialog is closed.
     */
    public BaseDialog showMessage(String title, String message, Component surface, int yOffset, String fileName,
            String logKey, String note, boolean onlyTwoButtons, boolean willWait) {
        MessageDialog dialog = new MessageDialog(surface, title, message, note,
                new String[] { Messages.getMessage(232, logName) }, willWait);
        dialog.open(yOffset);
        return dialog;
    }

    /**
     * Asks a yes/no question; null labels give the OK and Cancel texts. True when the first
     * button was chosen.
     */
    public boolean showYesNo(String title, String message, String yesLabel, String noLabel, Component surface, boolean modal,
            String fileName, String logKey, String note, boolean unused1, boolean unused2) {
        String yes = yesLabel != null ? yesLabel : Messages.getMessage(232, logName);
        String no = noLabel != null ? noLabel : Messages.getMessage(235, logName);
        MessageDialog dialog = new MessageDialog(surface, title, message, note, new String[] { yes, no }, true);
        dialog.open(0);
        return choice == 0;
    }

    /**
     * Shows optionCount check boxes, numbered from 1, set as in defaults. Returns one character per
     * option, '1' for checked and '0' for not, or null when cancelled.
     */
    public String showOptions(String title, String message, int optionCount, boolean[] defaults, String logKey) {
        Checkbox[] boxes = new Checkbox[optionCount];
        Panel panel = new Panel(new GridLayout(0, 1));
        for (int i = 0; i < optionCount; i++) {
            boxes[i] = new Checkbox(String.valueOf(i + 1), defaults != null && i < defaults.length && defaults[i]);
            panel.add(boxes[i]);
        }
        MessageDialog dialog = new MessageDialog(null, title, message, null,
                new String[] { Messages.getMessage(232, logName), Messages.getMessage(235, logName) }, true);
        dialog.getContainer().add(panel, BorderLayout.CENTER);
        dialog.open(0);
        if (choice != 0) {
            cancelled = true;
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < optionCount; i++) {
            buf.append(boxes[i].getState() ? '1' : '0');
        }
        return buf.toString();
    }

    /**
     * Opens the colour chooser and waits for it. The four flags are passed in order as the
     * chooser's cross (no colour), unspecified, RGB input and simple mode. Returns the chosen
     * colour, or null when cancelled or no colour was chosen.
     */
    public Color chooseColor(String title, Component surface, StatusListener2 listener, Color defaultColor, boolean showTransparent,
            boolean auto, boolean showCustom, boolean noWebSafe, String logKey) {
        Frame frame = findFrame(surface);
        synchronized (this) {
            chosenColor = null;
            cancelled = true;
            colorChanged = false;
            colorDone = false;
        }
        ColorChooserDialog dialog = new ColorChooserDialog(frame, this, title, surface, listener, defaultColor, showTransparent, auto,
                showCustom, noWebSafe, logName);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                synchronized (DialogBox.this) {
                    colorDone = true;
                    DialogBox.this.notifyAll();
                }
            }
        });
        current = dialog;
        dialog.showDialog(0);
        synchronized (this) {
            try {
                while (!colorDone) {
                    wait(250L);
                }
            } catch (InterruptedException e) {
                jiLogManager.handleException(logName, e);
            }
            current = null;
            colorChanged = !cancelled && (chosenColor == null ? defaultColor != null : !chosenColor.equals(defaultColor));
            return chosenColor;
        }
    }

    /**
     * Asks for a line (or, with multiline, several lines) of text. Returns the text, or null when
     * cancelled. The AWT prompt has no use for selected, fileName, monoSpaced, bold, skewSpec and
     * style. InputDialog's eighth argument picks its scrolling text area (several lines); without
     * it the one-line field shows fillChar for each character typed.
     */
    public String promptString(String title, String message, String defaultAnswer, Component surface, boolean multiline,
            boolean selected, String fileName, int numChars, char fillChar, boolean allowEmpty, boolean monoSpaced, boolean bold,
            SkewSpec skewSpec, boolean disableCancel, int style, int labelWidth, JiPanel panel, Point location) {
        Component parent = panel != null ? panel : surface;
        text = null;
        cancelled = false;
        InputDialog dialog = new InputDialog(findFrame(parent), this, title, message, null, defaultAnswer, numChars, multiline, false,
                logName, fillChar, !disableCancel, allowEmpty, true, this, false, 0, labelWidth, null);
        if (location != null) {
            dialog.setLocation(location);
        }
        current = dialog;
        dialog.show();
        current = null;
        return cancelled ? null : text;
    }

    /**
     * Opens a text input (the note editor of an annotation) with the given text and caret
     * position; the listener follows the dialog. A modal input returns the text (null when
     * cancelled); a non-modal one returns null at once and reports through the listener. The AWT
     * input has no use for selected, doubleBuffered, select, selectText and alignment.
     */
    public String showInput(String title, String message, String text, Component parent, boolean multiline, boolean selected,
            String logKey, int numChars, char fillChar, boolean doubleBuffered, boolean modal, boolean select,
            final InputDialogListener listener, boolean selectText, int caretPosition, int alignment) {
        this.text = null;
        cancelled = false;
        InputDialogListener both = new InputDialogListener() {
            @Override
            public void dialogCreated(InputDialog dialog) {
                DialogBox.this.dialogCreated(dialog);
                if (listener != null) {
                    listener.dialogCreated(dialog);
                }
            }

            @Override
            public void dialogFocusGained(InputDialog dialog, FocusEvent event) {
                if (listener != null) {
                    listener.dialogFocusGained(dialog, event);
                }
            }

            @Override
            public void dialogFocusLost(InputDialog dialog, FocusEvent event) {
                if (listener != null) {
                    listener.dialogFocusLost(dialog, event);
                }
            }

            @Override
            public void inputFinished(InputDialog dialog, String entered, boolean wasCancelled) {
                DialogBox.this.inputFinished(dialog, entered, wasCancelled);
                if (listener != null) {
                    listener.inputFinished(dialog, entered, wasCancelled);
                }
            }

            @Override
            public void dialogDisposed() {
                DialogBox.this.dialogDisposed();
                if (listener != null) {
                    listener.dialogDisposed();
                }
            }
        };
        InputDialog dialog = new InputDialog(findFrame(parent), this, title, message, null, text, numChars, multiline, false,
                logName, fillChar, true, true, modal, both, false, caretPosition, 0, null);
        current = dialog;
        dialog.show();
        if (!modal) {
            return null;
        }
        current = null;
        return cancelled ? null : this.text;
    }

    /**
     * Asks which pages to save (SaveAllDialog: all, the pages marked in selection, or a range).
     * Returns their numbers from 1, comma-separated, or null when cancelled.
     */
    public String selectPages(String title, Component surface, int pageCount, boolean[] selection) {
        text = null;
        SaveAllDialog dialog = new SaveAllDialog(findFrame(surface), this, title, pageCount, selection, logName);
        current = dialog;
        dialog.show();
        current = null;
        return dialog.isCancelled() ? null : text;
    }

    /**
     * Asks for a range of pages (PrintRangeDialog) with from and to filled in. Returns it as
     * "from-to", or null when cancelled: the dialog's isConfirmed() is false after Cancel or
     * closing the window and true after OK (or Enter).
     */
    public String chooseRange(String title, Component surface, int from, int to) {
        text = null;
        PrintRangeDialog dialog = new PrintRangeDialog(findFrame(surface), this, title, Messages.getMessage(543, logName),
                Messages.getMessage(546, logName), "", "" + from, "" + to, null, 4, logName);
        current = dialog;
        dialog.show();
        current = null;
        return dialog.isConfirmed() ? text : null;
    }

    /**
     * Lets the user pick a file: mode 1 open, 3 directory, any other save (see FileChooser).
     * Returns the full path, or null when cancelled.
     */
    public String selectFile(int mode, String directory, String fileName, String title, Component parent, String logKey) {
        try {
            FileChooser chooser = new FileChooser();
            chooser.attachTo(parent, logName);
            chooser.setProgress(mode);
            chooser.dismiss();
            chooser.setTitle(title != null ? title : "");
            if (directory != null) {
                chooser.setMessage(directory);
            }
            if (fileName != null) {
                chooser.setDetail(fileName);
            }
            chooser.show();
            String dir = chooser.getInputText();
            cancelled = dir == null;
            if (cancelled) {
                return null;
            }
            return mode == 3 ? dir : dir + chooser.getSelectedText();
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
            cancelled = true;
            return null;
        }
    }

    // ------------------------------------------------------------------ housekeeping

    /** Closes the dialog on screen, if any. */
    public void closeDialog() {
        Window w = current;
        current = null;
        if (w != null) {
            w.dispose();
        }
    }

    /** Forgets a dialog that is no longer on screen. */
    public void flush() {
        Window w = current;
        if (w != null && !w.isVisible()) {
            current = null;
        }
    }

    public void dispose() {
        closeDialog();
    }

    private static Frame findFrame(Component c) {
        return c == null ? null : ComponentUtils.getContainingFrame(c);
    }

    /** "r, g, b" to a colour; anything else (including "") to null. */
    private static Color parseColor(String colorText) {
        if (colorText == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(colorText, ", ");
        try {
            if (st.countTokens() != 3) {
                return null;
            }
            return new Color(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Message with a row of buttons; the index of the button pressed becomes the choice (-1 when
     * the window is closed).
     */
    private class MessageDialog extends BaseDialog implements ActionListener {

        private final Button[] buttons;

        MessageDialog(Component surface, String title, String message, String note, String[] labels, boolean modal) {
            super(logName, findFrame(surface), title == null ? "" : title, modal);
            choice = -1;
            getContainer().setLayout(new BorderLayout());
            String body = message == null ? "" : message;
            int rows = Math.min(20, Math.max(2, new StringTokenizer(body, "\n").countTokens() + 1));
            TextArea area = new TextArea(body, rows, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
            area.setEditable(false);
            getContainer().add(area, BorderLayout.NORTH);
            Panel south = new Panel(new BorderLayout());
            if (note != null) {
                south.add(new Label(note), BorderLayout.NORTH);
            }
            Panel buttonRow = new Panel(new FlowLayout(FlowLayout.RIGHT));
            buttons = new Button[labels.length];
            for (int i = 0; i < labels.length; i++) {
                buttons[i] = new Button(labels[i]);
                buttons[i].addActionListener(this);
                buttonRow.add(buttons[i]);
            }
            south.add(buttonRow, BorderLayout.SOUTH);
            getContainer().add(south, BorderLayout.SOUTH);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
        }

        /** Shows the dialog centred on the screen, yOffset lower; returns when closed if modal. */
        void open(int yOffset) {
            pack();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension size = getSize();
            setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2 + yOffset));
            current = this;
            showDialog(0);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            for (int i = 0; i < buttons.length; i++) {
                if (e.getSource() == buttons[i]) {
                    choice = i;
                }
            }
            dispose();
        }

        @Override
        public String getDialogName() {
            return "Message";
        }

        @Override
        public void onDispose() {
            if (current == this) {
                current = null;
            }
            super.dispose();
        }
    }
}
