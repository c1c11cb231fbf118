/*
 * Shows an AWT dialog that collects text and reports it, with a cancelled flag, to a DialogBox
 * handler and an InputDialogListener callback. initialize builds one of three entry panels:
 * LabeledEntryPanel when bottom labels are given, SingleEntryPanel (a multi-line ScrollTextPanel)
 * when radio is set without them, otherwise EntryPanel, or its GridEntryPanel subclass when an
 * extra component is supplied. The buttons, Enter, Escape, Insert, closing the window, cancel()
 * and, when enabled, an edit after releasing Alt all set the shared cancelled flag and call
 * finish. finish hands the text to both receivers, remembers caret and window location, and
 * disposes; onDispose then detaches listeners and drops references. The static savedX, savedY and
 * cascadeOffset are shared by every instance and decide where the next dialog opens.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ji.applet.support.DebugLog;
import ui.awt.BoldLabel;
import app.document.ViewerSettings;
import ji.res.Messages;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseButton;
import ji.v1base.BaseDialog;
import ji.v1base.InputField;
import ji.v1base.JiPanel;
import ji.v1base.ScrollTextPanel;
import valritor.logging.jiLogManager;

/**
 * The dialog is its own FocusListener: each entry panel forwards addFocusListener to its text
 * field, so focus changes on that field reach the InputDialogListener callback through focusGained
 * and focusLost.
 */
public class InputDialog extends BaseDialog implements FocusListener {
    
    // listeners

    class kHandlerj extends KeyAdapter {
        /**
         * One instance is attached to each button and to the active panel's text field, and all of
         * them read and write the outer dialog's flags. altPressed is only ever set to true here,
         * so once Alt has been released in an Alt-enabled dialog, the next insert or removal in
         * the SingleEntryPanel text finishes the dialog. Exceptions are logged under the dialog
         * title rather than passed back to the AWT event thread.
         */
        @Override
        public void keyReleased(KeyEvent evt) {
            try {
                // releasing Alt arms the text listener to accept the input on the next edit
                if (altEnabled && evt.getKeyCode() == altKeyCode) {
                    altPressed = true;
                }
                
            }
            catch (Exception e) {
                jiLogManager.handleException(title, e);
            }
        }
        /**
         * Only key presses on a BaseButton act; presses in the text fields return at once, so
         * Enter in a field is handled by that field's own ActionListener instead.
         */
        @Override
        public void keyPressed(KeyEvent evt) {
            try {
                if (!(evt.getSource() instanceof BaseButton))
                    return;
                if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
                    // if enter pressed on ok button ok is true
                    // use label of button, so this works in foreign languages too
                    String buttonLabel = ViewerUtil.normalizeLabel(okText.toLowerCase());
                    if (ViewerUtil.normalizeLabel(((BaseButton)evt.getSource()).getLabel()).toLowerCase().indexOf(buttonLabel) >= 0) {
                        // The branch order matches the panel choice in initialize (singleLine,
                        // then hasLabels, then the plain panel). Empty text with allowEmpty false
                        // is turned into a cancel, so accepting an empty field reports cancelled =
                        // true.
                        if (singleLine) {
                            if (singleEntryPanel.getTextField().getText().length() == 0 && !allowEmpty)
                                cancelled = true;
                            else
                                cancelled = false;
                        }
                        else if (hasLabels) {
                            if (labeledPanel.getTextField().getText().length() == 0 && !allowEmpty)
                                cancelled = true;
                            else
                                cancelled = false;
                        }
                        else {
                            if (entryPanel.getTextField().getText().length() == 0 && !allowEmpty)
                                cancelled = true;
                            else
                                cancelled = false;
                        }
                        finish();
                    }
                    else {
                        cancelled = true;
                        finish();
                    }
                } else if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) {
                    cancelled = true;
                    finish();
                } else if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_INSERT) {
                    cancelled = false;
                    finish();
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(title, e);
            }
        }
    }


    /**
     * Registered only on the OK button; applies the same empty-text rule as Enter on OK before
     * finishing.
     */
    class callbackActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {
            DebugLog.log(title, "OK button pressed");
            if (singleLine) {
                if (singleEntryPanel.getTextField().getText().length() == 0 && !allowEmpty)
                    cancelled = true;
                else
                    cancelled = false;
            }
            else if (hasLabels) {
                if (labeledPanel.getTextField().getText().length() == 0 && !allowEmpty)
                    cancelled = true;
                else
                    cancelled = false;
            }
            else {
                if (entryPanel.getTextField().getText().length() == 0 && !allowEmpty)
                    cancelled = true;
                else
                    cancelled = false;
            }
            finish();
        }
    }

    /**
     * Added to the Cancel button only when initialize received isCancelEnabled = true.
     */
    class callbackCancelListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            DebugLog.log(title, "Cancel button pressed");
            cancelled = true;
            finish();
        }
    }

    /**
     * Closing the window through its frame control counts as a cancel.
     */
    class callbackWindowListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent we) {
            cancelled = true;
            finish();
        }
    }

    /**
     * Attached only to SingleEntryPanel's ScrollTextPanel, so the Alt path works only in that
     * mode. Attribute changes (changedUpdate) are ignored; inserts and removals call onTextEdited,
     * which finishes as accepted once altPressed is set. When the dialog was built with alt =
     * false, altPressed stays false and this listener never finishes the dialog.
     */
    class callbackTextChangeListener implements DocumentListener {
        @Override
        public void changedUpdate(DocumentEvent e)
        {
        }
        private void onTextEdited() {
            if (altPressed) {
                cancelled = false;
                finish();
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            onTextEdited();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            onTextEdited();
        }
    }

    /**
     * altEnabled comes from initialize's alt argument; altPressed latches the first Alt release
     * seen by any kHandlerj of this dialog.
     */
    private boolean altEnabled = false;
    private boolean altPressed = false;

    // member variables
    Component focusComponent = null;

    private boolean cancelEnabled = true;

    /**
     * When false, accepting with an empty field reports cancelled = true to both receivers.
     */
    private boolean allowEmpty = false;

    /**
     * Holds OK and, when enabled, Cancel; it sits in the SOUTH of the BorderLayout for every panel
     * mode.
     */
    private Panel buttonPanel = new Panel();
    /**
     * After a successful initialize exactly one of these three is non-null; onDispose clears them
     * all, which is why getCaretPosition keeps a snapshot in caretPosition.
     */
    private EntryPanel entryPanel;
    private SingleEntryPanel singleEntryPanel;
    private LabeledEntryPanel labeledPanel;
    /**
     * singleLine and hasLabels are never both true; every place that reads the entered text picks
     * the panel by testing singleLine first, then hasLabels, then falls back to entryPanel.
     */
    private boolean singleLine = false;
    private boolean hasLabels = false;
    private boolean open = true;
    /**
     * The result flag, set by each finishing path before finish runs; read through isCancelled and
     * passed to inputFinished. It starts as false.
     */
    private boolean cancelled;
    /**
     * Localised OK label, also used by kHandlerj to tell the OK button apart from Cancel.
     */
    private String okText = "";
    private BaseButton okButton;
    private BaseButton cancelButton;
    /**
     * Receives inputEntered on every finish that runs, cancelled or not; it never sees the
     * cancelled flag, so it must ask isCancelled if it needs it.
     */
    private DialogBox listener = null;
    /**
     * Told about creation, focus changes, the finished input with its cancelled flag, and
     * disposal; nulled after dialogDisposed so disposal is reported once.
     */
    private InputDialogListener callback = null;
    private String title = null;
    private boolean rememberPosition = false;
    /**
     * Caret snapshot taken in finish before dispose, returned by getCaretPosition after the panels
     * have been released.
     */
    private int caretPosition = 0;
    /**
     * Copy of defaultCaret; besides placing the caret, a positive value lets centerOnScreen reopen
     * the dialog at the saved location.
     */
    private int initialCaret = 0;
    /**
     * Static, so shared by all InputDialogs: centerOnScreen writes the computed position and
     * finish overwrites it with the actual location, which captures any move made by the user.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    private static int altKeyCode = java.awt.event.KeyEvent.VK_ALT;

    @Override
    public String getDialogName() {
        return "Input";
    }
    
    /**
     * Reads the live caret from whichever panel exists; once onDispose has nulled them, it falls
     * back to the value finish stored just before dispose.
     */
    public int getCaretPosition() {
        if (labeledPanel != null)
            return labeledPanel.getCaretPosition();
        else if (singleEntryPanel != null)
            return singleEntryPanel.getCaretPosition();
        else if (entryPanel != null)
            return entryPanel.getCaretPosition();
        else return caretPosition;
    }

    /**
     * Frame-parented form; makeModal goes only to BaseDialog, everything else to the shared
     * initialize.
     */
    public InputDialog(Frame parent, DialogBox handler, String msg, String labels, String blabels, String init, int width, boolean radio,
        boolean alt, String title, char echoChar, boolean isCancelEnabled, boolean isAllowEmpty, boolean makeModal, InputDialogListener apletCall, boolean isRememberPosition, int defaultCaret, int labelWidth, Component extraComponent) {

        super(title, parent, msg, makeModal);
        initialize(parent, handler, msg, labels, blabels, init, width, radio, alt, title, echoChar, isCancelEnabled, isAllowEmpty, apletCall, isRememberPosition, defaultCaret, labelWidth, extraComponent);
    }

    /**
     * Dialog-parented form, identical apart from the parent type passed to BaseDialog.
     */
    public InputDialog(Dialog parent, DialogBox handler, String msg, String labels, String blabels, String init, int width, boolean radio,
        boolean alt, String title, char echoChar, boolean isCancelEnabled, boolean isAllowEmpty, boolean makeModal, InputDialogListener apletCall, boolean isRememberPosition, int defaultCaret, int labelWidth, Component extraComponent) {

        super(title, parent, msg, makeModal);
        initialize(parent, handler, msg, labels, blabels, init, width, radio, alt, title, echoChar, isCancelEnabled, isAllowEmpty, apletCall, isRememberPosition, defaultCaret, labelWidth, extraComponent);
    }

    /**
     * Builds the whole dialog: stores the flags, creates the buttons, picks and fills one entry
     * panel, packs, wires listeners, positions the window and finally notifies apletCall. Any
     * exception is printed and swallowed, which can leave a partly built dialog whose panel fields
     * are still null.
     */
    public void initialize(Component parent, DialogBox handler, String msg, String labels, String blabels, String init, int width, boolean radio,
        boolean alt, String title, char echoChar, boolean isCancelEnabled, boolean isAllowEmpty, InputDialogListener apletCall, boolean isRememberPosition, int defaultCaret, int labelWidth, Component extraComponent) {

        try {
            setName("gwt-debug-viewone-DIALOG-textEntry");
            this.title = title;

            // Cleared while the dialog is open and set back to true by finish, so the two calls
            // form a pair around the dialog's lifetime.
            ViewerUtil.setKeyFlag(false);
            ThreadUtil.initComponent(parent, title);

            listener = handler;
            rememberPosition = isRememberPosition;
            initialCaret = defaultCaret;
            callback = apletCall;
            altEnabled = alt;
            cancelEnabled = isCancelEnabled;
            allowEmpty = isAllowEmpty;

            // The OK text is read first because okButton's label and kHandlerj's matching both
            // depend on it.
            okText = Messages.getMessage(232,title);
            okButton = new BaseButton(title, okText);
            okButton.setName("gwt-debug-viewone-OKDIALOG-okbutton");

            // The Cancel button is always created but only added and wired when cancel is enabled;
            // setBackground still colours it either way.
            cancelButton = new BaseButton(title, Messages.getMessage(235,title));

            buttonPanel.add(okButton);
            if (isCancelEnabled)
                buttonPanel.add(cancelButton);

            getContainer().setLayout(new BorderLayout());
            // Example: radio true with blabels null gives the SingleEntryPanel; radio true with
            // any blabels gives the labeled panel.
            singleLine = radio && blabels == null;

            // Non-null blabels selects the labeled panel whether or not radio is set; singleLine
            // is then false.
            if (blabels != null) {
                hasLabels = true;
                // isCancelEnabled is passed as the panel's isEditable argument, so a dialog
                // without Cancel gets a read-only text field; the same holds for the other two
                // panels.
                labeledPanel = new LabeledEntryPanel(title, this, labels, blabels, init, width, echoChar, isCancelEnabled);
                labeledPanel.addFocusListener(this);
                getContainer().add(labeledPanel, BorderLayout.CENTER);
                getContainer().add(buttonPanel, BorderLayout.SOUTH);
                setResizable(false);
                focusComponent = labeledPanel.getTextField();
            }
            else {
                if (singleLine) {

                    singleEntryPanel = new SingleEntryPanel(title, this, labels, init, isCancelEnabled, labelWidth);
                    singleEntryPanel.addFocusListener(this);
                    getContainer().add(singleEntryPanel, BorderLayout.CENTER);
                    getContainer().add(buttonPanel, BorderLayout.SOUTH);
                    // Only the multi-line text mode can be resized; the other two modes keep their
                    // packed size.
                    setResizable(true);
                    focusComponent = singleEntryPanel.getTextField();
                }
                else {
                    if (extraComponent != null) {
                        // GridEntryPanel stacks the extra component above the normal labels and
                        // field.
                        entryPanel = new GridEntryPanel(title, this, labels, init, width, echoChar, isCancelEnabled, extraComponent);
                    }
                    else {
                        entryPanel = new EntryPanel(title, this, labels, init, width, echoChar, isCancelEnabled);
                    }
                    entryPanel.addFocusListener(this);
                    getContainer().add(entryPanel, BorderLayout.CENTER);
                    getContainer().add(buttonPanel, BorderLayout.SOUTH);
                    setResizable(false);
                    focusComponent = entryPanel.getTextField();
                }
            }

            // pack must come before centerOnScreen, which sizes and places the window from
            // getSize.
            pack();

            // setup listeners
            addWindowListener(new callbackWindowListener());
            okButton.addActionListener(new callbackActionListener());
            okButton.addKeyListener(new kHandlerj());


            // Focus is asked for before the dialog is shown; show asks again for modeless dialogs.
            if (focusComponent != null) {
                focusComponent.requestFocusInWindow();
            }

            if (isCancelEnabled) {
                cancelButton.addActionListener(new callbackCancelListener());
                cancelButton.addKeyListener(new kHandlerj());
            }


            // Placement happens after packing and after listeners are in place, and before the
            // caret is set.
            centerOnScreen();


            setBackground(ThreadUtil.getColorScheme(title).getBackground());
            // A defaultCaret of 0 or less leaves the field's own initial caret untouched.
            if (defaultCaret > 0) {
                if (labeledPanel != null) {
                    labeledPanel.setCaretPosition(defaultCaret);
                }
                else if (singleEntryPanel != null) {
                    singleEntryPanel.setCaretPosition(defaultCaret);
                }
                else if (entryPanel != null) {
                    entryPanel.setCaretPosition(defaultCaret);
                }

            }
            // Called last so the callback receives a fully built, positioned dialog.
            if (apletCall != null)
                apletCall.dialogCreated(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends focus to the active panel, which in turn moves it to its text field through
     * ThreadUtil.setFocus.
     */
    @Override
    public final void requestFocus() {
        if (labeledPanel != null)
            labeledPanel.requestFocus();
        else if (singleEntryPanel != null)
            singleEntryPanel.requestFocus();
        else if (entryPanel != null) {
            entryPanel.requestFocus();
		}
    }

    @Override
    public void focusGained(FocusEvent fe) {
        if (callback != null)
            callback.dialogFocusGained(this, fe);
    }

    @Override
    public void focusLost(FocusEvent fe) {
        if (callback != null)
            callback.dialogFocusLost(this, fe);
    }

    /**
     * Programmatic cancel; it behaves like the Cancel button, and finish does nothing if the
     * dialog is not visible.
     */
    public void cancel() {
        cancelled = true;
        finish();
    }

    /**
     * Each step sits in its own try so one failure does not stop the rest. Focus listeners are
     * removed while the panels are still referenced, the callback is told before being nulled, and
     * only then are references dropped and the window hidden and disposed.
     */
    @Override
    public void onDispose() {
        try {
            if (entryPanel != null)
                entryPanel.removeFocusListener(this);
        }
        catch (Exception e) {
            jiLogManager.handleException(title, e);
        }
        try {
            if (labeledPanel != null)
                labeledPanel.removeFocusListener(this);
        }
        catch (Exception e) {
            jiLogManager.handleException(title, e);
        }
        try {
            if (singleEntryPanel != null)
                singleEntryPanel.removeFocusListener(this);
        }
        catch (Exception e) {
            jiLogManager.handleException(title, e);
        }

        try {
            if (callback != null) {
                callback.dialogDisposed();
                callback = null;
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(title, e);
        }
        listener = null;
        okButton = null;
        cancelButton = null;
        buttonPanel = null;
        entryPanel = null;
        singleEntryPanel = null;
        labeledPanel = null;
        focusComponent = null;
        DebugLog.log(title, "about to call hide");
        hide();
        try {
            super.dispose();
        }
        catch (Exception e) {
            jiLogManager.handleException(title, e);
        }
    }

    /**
     * Static and shared by all instances, so successive dialogs with remembered positions step
     * diagonally from the centre.
     */
    static int cascadeOffset = 0;

    // centres the dialog, or cascades / restores the last position when positions are remembered
    private void centerOnScreen() {

        // Example: a 1280x1024 screen and a packed 300x120 dialog give height 125, sx = (1280 -
        // 300) / 2 = 490 and sy = (1024 - 125) / 2 = 449.
        Dimension dlgSize = getSize();
        dlgSize.height += 5;
        Dimension screenSize = getToolkit().getScreenSize();
        int sx = (screenSize.width - dlgSize.width) / 2;
        int sy = (screenSize.height - dlgSize.height) / 2;

        if (rememberPosition) {
            // Restoring needs a positive initialCaret and both saved coordinates above 0; a saved
            // 0 is treated as no saved position.
            if (initialCaret > 0 && savedX > 0 && savedY > 0) {
                sx = savedX;
                sy = savedY;
            }
            else{
                // Example with dialogRecycleOffset 5 and dialogOffset 20: successive dialogs get
                // offsets 1, 2, 3, 4, 0, so they shift by 20, 40, 60, 80 pixels and then return to
                // the centre.
                cascadeOffset++;
                if (cascadeOffset >= ViewerSettings.getInt(title, ViewerSettings.dialogRecycleOffset)) {
                    cascadeOffset = 0;
                }
                sx += (cascadeOffset * ViewerSettings.getInt(title, ViewerSettings.dialogOffset));
                sy += (cascadeOffset * ViewerSettings.getInt(title, ViewerSettings.dialogOffset));
            }

        }
        else {
            // A dialog that does not remember its position restarts the cascade for the next one
            // that does.
            cascadeOffset = 0;
        }
        // Saved coordinates are updated even when rememberPosition is false, so a later
        // remembering dialog can restore them.
        savedX = sx;
        savedY = sy;
        setBounds(sx, sy, dlgSize.width, dlgSize.height);

    }

    /**
     * The "bottom" lines go in a column in the NORTH, above everything; the "top" lines go in a
     * column in the same FlowLayout row as the text field, to its left, with that row placed
     * SOUTH.
     */
    class LabeledEntryPanel extends JiPanel {

        /**
         * Enter in the field accepts through the same empty-text rule as the OK button; it reads
         * the outer labeledPanel, which initialize has assigned by the time the user can type.
         */
        class LabeledEntryActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (labeledPanel.getTextField().getText().length() == 0 && !allowEmpty)
                    cancelled = true;
                else
                    cancelled = false;
                finish();
            }
        }

        private InputField textField;

        private InputDialog owner;

        private Label[] topLabels = null;

        private Label[] bottomLabels = null;

        private Panel topPanel = null;

        private Panel bottomPanel = null;

        private boolean editable;

        @Override
        public void requestFocus() {
            if (textField != null)
                ThreadUtil.setFocus(textField);
        }

        /**
         * Focus listeners are redirected to the text field, so the dialog hears about focus on the
         * field rather than on the panel.
         */
        @Override
        public void addFocusListener(FocusListener fl) {
            if (textField != null)
                textField.addFocusListener(fl);
        }

        @Override
        public void removeFocusListener(FocusListener fl) {
            if (textField != null)
                textField.removeFocusListener(fl);
        }
        public void setCaretPosition(int caret) {
            if (textField != null)
                textField.setCaretPosition(caret);
        }

        public int getCaretPosition() {
            if (textField != null)
                return textField.getCaretPosition();
            else return 0;
        }

        public LabeledEntryPanel(String title, InputDialog parent, String top, String bottom, String defaultText, int width,
            char echoChar, boolean isEditable) {
            super(title);
            owner = parent;

            editable = isEditable;

            setBorderWidth( 0);

            setLayout(new BorderLayout());

            Panel textPanel = new Panel(new FlowLayout());

            int i = 0;
            try {
                if (top != null) {
                    // StringTokenizer drops empty tokens, so "a\n\nb" gives two labels and ""
                    // gives none, leaving topLabels null and no top panel added.
                    StringTokenizer lines = new StringTokenizer(top, "\n");
                    int labelCount = lines.countTokens();
                    if (labelCount > 0)
                        topLabels = new Label[labelCount];
                    int j = 0;
                    while (lines.hasMoreTokens()) {
                        topLabels[j++] = new Label(lines.nextToken(), Label.CENTER);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (topLabels != null) {
                topPanel = new Panel(new GridLayout(topLabels.length, 1));
                for (i = 0; i < topLabels.length; i++) {
                    topPanel.add(topLabels[i]);
                }
                textPanel.add(topPanel);
            }
            
            try {
                if (bottom != null) {
                    StringTokenizer lines = new StringTokenizer(bottom, "\n");
                    int labelCount = lines.countTokens();
                    if (labelCount > 0)
                        bottomLabels = new Label[labelCount];
                    int j = 0;
                    while (lines.hasMoreTokens()) {
                        final String nextLabel = lines.nextToken();
                        // A line starting with "^b" becomes a BoldLabel with the marker removed,
                        // e.g. "^bTotal" shows "Total" in bold.
                        if (nextLabel.startsWith("^b")) {
                            // create a label that has been set up to be bold
                            bottomLabels[j++] = new BoldLabel(nextLabel.substring(2), Label.CENTER);
                        }
                        else {
                            bottomLabels[j++] = new Label(nextLabel, Label.CENTER);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (bottomLabels != null) {
                bottomPanel = new Panel(new GridLayout(bottomLabels.length, 1));
                for (i = 0; i < bottomLabels.length; i++) {
                    bottomPanel.add(bottomLabels[i]);
                }
                add(bottomPanel, BorderLayout.NORTH);
            }

            // A width of 0 selects the InputField constructor without a width.
            if (defaultText != null) {
                if (width != 0)
                    textField = new InputField(title, defaultText, width);
                else
                    textField = new InputField(title, defaultText);

            }
            else {
                if (width != 0)
                    textField = new InputField(title, width);
                else
                    textField = new InputField(title);

            }

            // An echoChar of 0 leaves the text readable; any other character masks it.
            if (echoChar > 0) {
                textField.setEchoChar(echoChar);
            }

            textField.setEditable(isEditable);

            // In a text field kHandlerj's keyPressed returns at once, so this listener only serves
            // the Alt-release latch.
            textField.addKeyListener(new kHandlerj());

            textPanel.add(textField);

            add(textPanel, BorderLayout.SOUTH);

            textField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
            textField.addActionListener(new LabeledEntryActionListener());

            if (ThreadUtil.isFocusRequired())
                ThreadUtil.setFocus(textField);

            ThreadUtil.initComponent(this, title);

        }

        public InputField getTextField() {
            return textField;
        }

        @Override
        public Insets getInsets() {
            return new Insets(5, 5, 5, 5);
        }

        /**
         * Propagates the colour to each label explicitly; errors are logged under parentId from
         * JiPanel.
         */
        @Override
        public void setBackground(Color bg) {
            try {
                super.setBackground(bg);
                
                if (bottomLabels != null) {
                    for (int j = 0; j < bottomLabels.length; j++) {
                        bottomLabels[j].setBackground(bg);
                    }
                }

                if (topLabels != null) {
                    for (int j = 0; j < topLabels.length; j++) {
                        topLabels[j].setBackground(bg);
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }

    }

    /**
     * Static helper shared by the panels: one label per non-empty line, with "^b" lines made bold,
     * stacked in a one-column GridLayout panel added to parent. For the plain labels labelWidth is
     * passed as the int argument of java.awt.Label's constructor, which is its alignment;
     * EntryPanel passes 0. Returns null, and adds nothing, when text is null or holds no tokens.
     */
    public static Component [] addLabels(String text, Container parent, int labelWidth) {

        Component [] objectLabels = null;

        try {
            int i = 0;
            if (text != null) {
                StringTokenizer lines = new StringTokenizer(text, "\n");
                int labelCount = lines.countTokens();
                if (labelCount > 0)
                    objectLabels = new Component[labelCount];
                int j = 0;
                while (lines.hasMoreTokens()) {
                    String nextToken = lines.nextToken();
                    if (nextToken == null)
                        nextToken = "";
                    if (nextToken.startsWith("^b")) {
                        BoldLabel boldLabel = new BoldLabel(nextToken.substring(2), labelWidth);
                        objectLabels[j++] = boldLabel;
                    }
                    else {
                        Label label = new Label(nextToken, labelWidth);
                        objectLabels[j++] = label;

                    }

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (objectLabels != null) {
            Panel labelPanel = new Panel(new GridLayout(objectLabels.length, 1));
            for (int i = 0; i < objectLabels.length; i++) {
                labelPanel.add(objectLabels[i]);
            }
            parent.add(labelPanel);
        }

        return objectLabels;
    }

    /**
     * Labels are added before the field, so when labels exist the label panel is child 0 and the
     * field follows; GridEntryPanel relies on this order.
     */
    class EntryPanel extends JiPanel {

        /**
         * Enter in the field accepts through the empty-text rule, reading the outer entryPanel
         * field, which also holds a GridEntryPanel.
         */
        class EntryActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (entryPanel.getTextField().getText().length() == 0 && !allowEmpty)
                    cancelled = true;
                else
                    cancelled = false;
                finish();
            }
        }

        protected InputField textField;

        protected InputDialog owner;

        protected Component[] labels = null;

        protected Panel labelPanel = null;

        protected boolean editable;

        @Override
        public void requestFocus() {
            if (textField != null)
                ThreadUtil.setFocus(textField);
        }

        @Override
        public void addFocusListener(FocusListener fl) {
            if (textField != null)
                textField.addFocusListener(fl);
        }

        @Override
        public void removeFocusListener(FocusListener fl) {
            if (textField != null)
                textField.removeFocusListener(fl);
        }


        public void setCaretPosition(int caret) {
            if (textField != null)
                textField.setCaretPosition(caret);
        }

        public int getCaretPosition() {
            if (textField != null)
                return textField.getCaretPosition();
            else return 0;
        }

        public EntryPanel(String title, InputDialog parent, String labs, String defaultText, int width, char echoChar,
            boolean isEditable) {
            super(title);
            owner = parent;
            editable = isEditable;
            setBorderWidth( 0);
            // The layout is only replaced when JiPanel reports custom painting; otherwise the
            // panel keeps the layout JiPanel gave it.
            if (isCustomPainted())
                setLayout(new FlowLayout());
            labels = addLabels(labs, this, 0);

            if (defaultText != null) {
                if (width != 0)
                    textField = new InputField(title, defaultText, width);
                else
                    textField = new InputField(title, defaultText);

            }
            else {
                if (width != 0)
                    textField = new InputField(title, width);
                else
                    textField = new InputField(title);
            }

            if (echoChar > 0) {
                textField.setEchoChar(echoChar);
            }

            textField.setEditable(isEditable);

            textField.addKeyListener(new kHandlerj());

            add(textField);

            textField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
            textField.addActionListener(new EntryActionListener());

            ThreadUtil.initComponent(this, title);

        }

        public InputField getTextField() {
            return textField;
        }

        @Override
        public Insets getInsets() {
            return new Insets(5, 5, 5, 5);
        }


        @Override
        public void setBackground(Color bg) {
            try {
                super.setBackground(bg);
                if (labels != null) {
                    for (int j = 0; j < labels.length; j++) {
                            labels[j].setBackground(bg);

                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }


    } // end class EntryPanel


    /**
     * Rebuilds the finished EntryPanel so the extra component sits in row 0 and the original
     * labels and field, moved into a sub-panel with the original layout, sit in row 1 of a
     * GridBagLayout.
     */
    class GridEntryPanel extends EntryPanel {

        public GridEntryPanel(String title, InputDialog parent, String labs, String defaultText, int width, char echoChar,
                              boolean isEditable, Component gridComponent) {
            super(title, parent, labs, defaultText, width, echoChar, isEditable);

            if (gridComponent != null) {
                if (getComponentCount() > 0) {
                    // move the existing labels and text field into a sub panel placed below the extra component
                    JiPanel entryPanel = new JiPanel(title);
                    entryPanel.setBorderWidth(0);
                    ThreadUtil.applyBackground(entryPanel, ThreadUtil.getColorScheme(title).getBackground(), true);
                    entryPanel.setLayout(this.getLayout());
                    // Children are copied into an array first because adding a component to
                    // another container removes it from this one, which would shift the indices
                    // while looping.
                    Component[] components = new Component[this.getComponentCount()];
                    for (int i = 0; i < components.length; i++) {
                        components[i] = this.getComponent(i);
                    }
                    for (int i = 0; i < components.length; i++) {
                        entryPanel.add(components[i]);
                    }

                    this.setLayout(new GridBagLayout());
                    GridBagConstraints constraints = new GridBagConstraints();
                    int line = 0;
                    constraints.gridx = 0;
                    constraints.gridy = line++;
                    // The same constraints object is reused for the second row; GridBagLayout
                    // copies constraints on add, so changing gridy afterwards does not affect the
                    // first row.
                    constraints.fill = GridBagConstraints.BOTH;
                    add(gridComponent, constraints);
                    constraints.gridx = 0;
                    constraints.gridy = line++;
                    add(entryPanel, constraints);
                    if (gridComponent instanceof JiPanel) {
                        ThreadUtil.applyBackground((JiPanel)gridComponent, ThreadUtil.getColorScheme(title).getBackground(), true);
                    }
                }
                else {
                    add(gridComponent, 0);
                }

            }
        }

    }


    /**
     * Multi-line entry: a scrolling text area in the CENTER with plain label lines below it.
     * initialize passes its labelWidth as this constructor's width, and its Enter key is not wired
     * to accept.
     */
    class SingleEntryPanel extends JiPanel {

        private ScrollTextPanel textField;

        private InputDialog owner;

        private Label[] labels = null;

        private Panel labelPanel = null;

        private boolean editable;

        @Override
        public void requestFocus() {
            if (textField != null) {
                ThreadUtil.setFocus(textField);
            }
        }

        @Override
        public void addFocusListener(FocusListener fl) {
            if (textField != null) {
                textField.addFocusListener(fl);
            }
        }

        @Override
        public void removeFocusListener(FocusListener fl) {
            if (textField != null) {
                textField.removeFocusListener(fl);
            }
        }

        public void setCaretPosition(int caret) {
            if (textField != null) {
                textField.setCaretPosition(caret);
            }
        }

        public int getCaretPosition() {
            if (textField != null) {
                return textField.getCaretPosition();
            }
            else return 0;
        }

        public SingleEntryPanel(String title, InputDialog parent, String text, String defaultText, boolean isEditable, int width) {
            super(title);
            owner = parent;
            editable = isEditable;
            setBorderWidth( 0);
            try {
                // Unlike the other panels, lines here are never made bold; a "^b" prefix is shown
                // as typed.
                if (text != null) {
                    StringTokenizer lines = new StringTokenizer(text, "\n");
                    int labelCount = lines.countTokens();
                    if (labelCount > 0)
                        labels = new Label[labelCount];
                    int j = 0;
                    while (lines.hasMoreTokens()) {
                        labels[j++] = new Label(lines.nextToken(), Label.CENTER);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            setLayout(new BorderLayout());

            // A 9-row, 40-column area by default, 8 by 25 when JiPanel reports custom painting.
            int rows = 9;
            int columns = 40;
            if (isCustomPainted()) {
                rows = 8;
                columns = 25;

            }

            if (defaultText != null) {
                textField = new ScrollTextPanel(defaultText, rows, columns, width, title);

            }
            else {
                    textField = new ScrollTextPanel("", rows, columns , width, title);
            }

            textField.setEditable(isEditable);
            textField.addKeyListener(new kHandlerj());
            // This is the only place callbackTextChangeListener is attached.
            textField.addDocumentListener(new callbackTextChangeListener());

            add(textField, BorderLayout.CENTER);

            if (labels != null) {
                labelPanel = new Panel();
                labelPanel.setLayout(new GridLayout(labels.length, 1));
                for (int i = 0; i < labels.length; i++) {
                    labelPanel.add(labels[i]);
                }
                add(BorderLayout.SOUTH, labelPanel);
            }

            if (ThreadUtil.isFocusRequired())
                   ThreadUtil.setFocus(textField);
            ThreadUtil.initComponent(this, title);

        }

         public ScrollTextPanel getTextField() {
            return textField;
        }


        @Override
        public Insets getInsets() {
            return new Insets(5, 5, 5, 5);
        }


        @Override
        public void setBackground(Color bg) {
            try {
                super.setBackground(bg);
                
                if (labels != null) {
                    for (int j = 0; j < labels.length; j++) {
                        labels[j].setBackground(bg);
                    }
                }
                if (labelPanel != null) {
                    labelPanel.setBackground(bg);
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }


    } // end class SingleEntryPanel


    /**
     * Colours are reapplied before showing. For a modeless dialog, focus is pushed to the active
     * field after showDialog when ThreadUtil requires it; the modal path only shows the dialog.
     */
    @Override
    public void show() {
        setBackground(ThreadUtil.getColorScheme(title).getBackground());
        if (!isModal()) {
            super.showDialog(0);
            if (ThreadUtil.isFocusRequired()) {
                if (singleLine)
                    ThreadUtil.setFocus(singleEntryPanel.getTextField());
                else if (hasLabels)
                    ThreadUtil.setFocus(labeledPanel.getTextField());
                else
                    ThreadUtil.setFocus(entryPanel.getTextField());
            }
        }
        else {
            super.showDialog(0);
        }

    }


    @Override
    public void hide() {
        super.hideDialog();
    }

    /**
     * Only meaningful after a finishing path has run; before that it reports the initial false.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cascades the colour to the active panel and both buttons; called from initialize and show.
     * Any exception, for instance after onDispose has released the panels and buttons, is printed
     * and swallowed.
     */
    @Override
    public void setBackground(Color bg) {
        try {
            super.setBackground(bg);
            if (entryPanel != null) {
                entryPanel.setBackground(bg);
            }
            if (singleEntryPanel != null)
                singleEntryPanel.setBackground(bg);
            if (labeledPanel != null)
                labeledPanel.setBackground(bg);

            buttonPanel.setBackground(bg);
            okButton.setBackground(bg);
            cancelButton.setBackground(bg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing unless the dialog is visible, so a second close request after disposal has no
     * effect. Otherwise it restores the key flag, snapshots caret and location, notifies listener
     * then callback with the current text, and disposes. Each notification has its own try, so a
     * throwing receiver still lets the dialog close; the text is sent even when cancelled is true.
     */
    private void finish() {
        DebugLog.log(title, "Requesting close of input");

        if (isVisible()){
            open = false;

            try {
                ViewerUtil.setKeyFlag(true);
            }
            catch (Exception e) {
                jiLogManager.handleException(title, e);
            }
            // Taken before dispose because onDispose releases the panels that hold the live caret.
            caretPosition = getCaretPosition();
            try {
                Point point = getLocation();
                // Overwrites the position chosen by centerOnScreen with the real one, so a dialog
                // the user dragged reopens there when restoring applies.
                savedX = point.x;
                savedY = point.y;
            }
            catch (Exception e) {
                jiLogManager.handleException(title, e);
            }
            if (listener != null) {
                try {
                    if (singleLine) {
                        singleEntryPanel.getTextField().getText();
                        listener.inputEntered(this, singleEntryPanel.getTextField().getText());
                    }
                    else if (hasLabels){
                        listener.inputEntered( this, labeledPanel.getTextField().getText());
                    }
                    else {
                        listener.inputEntered(this, entryPanel.getTextField().getText());
                    }
                }
                catch (Exception e) {
                    jiLogManager.handleException(title, e);
                }
            }
            if (callback != null) {
                 try {
                    if (singleLine) {
                        singleEntryPanel.getTextField().getText();
                        callback.inputFinished(this, singleEntryPanel.getTextField().getText(), cancelled);
                    }
                    else if (hasLabels){
                        callback.inputFinished(this, labeledPanel.getTextField().getText(), cancelled);
                    }
                    else {
                        callback.inputFinished(this, entryPanel.getTextField().getText(), cancelled);
                    }
                }
                catch (Exception e) {
                    jiLogManager.handleException(title, e);
                }
            }
            // Called last, after both receivers have read the text from the still-live panel.
            dispose();
        }

    }

}
