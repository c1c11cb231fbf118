/*
 * A modal dialog that lets the user choose which pages to save: all pages, the pages flagged in a
 * boolean array passed in, or a from–to range. Each change of the radio buttons, and the OK
 * button, calls updateSelection, which rebuilds selectedPages as a comma-separated list of 1-based
 * page numbers. finish then passes that string to the DialogBox callback, sets back the key flag
 * that initialize cleared, and disposes the dialog. Cancel passes null instead. All components sit
 * in a null-layout panel at fixed pixel positions. While the dialog is shown, a low-priority task
 * brings it to the front again and again until it closes.
 */
package app.graphic;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.applet.support.DebugLog;
import ui.awt.ThreadUtil;
import ui.awt.Worker;
import ji.res.Messages;
import app.util.ComponentUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseButton;
import ji.v1base.BaseDialog;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

public class SaveAllDialog extends BaseDialog {
    private static int spacing = 18;
    private BaseButton okButton, cancelButton;
    /**
     * active is cleared by finish, and ToFrontTask checks it to stop its loop.
     */
    private boolean cancelled, active = true;
    private Color background = null;
    private Panel panel = new Panel();
    private DialogBox callback = null;
    private Worker frontTask = null;
    /**
     * Stays null until updateSelection runs and is set back to null by Cancel; otherwise it holds
     * a list such as "1,2,3".
     */
    private String selectedPages = null;
    private Checkbox allBox = null, selectionBox = null,
                     rangeBox = null;
    private CheckboxGroup modeGroup = null;
    private int pageCount = 1;
    /**
     * A copy of the caller's flags, where index i stands for page i+1; it stays null when no array
     * is given.
     */
    private boolean[] pageSelection = null;
    private TextField fromField, toField;
    private Label toLabel;

    private String appName = null;

    /**
     * Both constructors only differ in owner type and leave all setup to initialize.
     */
    public SaveAllDialog(final Frame owner,
            final DialogBox callback,
            final String title, final int pageCount,
            final boolean[] pageSelection, final String appName) {
        super(appName, owner, title, true);
        this.initialize(owner, callback, title, pageCount,
                pageSelection, appName);
    }

    public SaveAllDialog(final Dialog owner,
            final DialogBox callback,
            final String title, final int pageCount,
            final boolean[] pageSelection,
            final String appName) {
        super(appName, owner, title, true);
        this.initialize(owner, callback, title, pageCount,
                pageSelection, appName);
    }

    /**
     * Any exception is printed and swallowed, so a failure partway leaves a partly built dialog
     * rather than an error for the caller.
     */
    public void initialize(final Component owner,
            final DialogBox callback,
            final String title, final int pageCount,
            final boolean[] pageSelection,
            final String appName) {
        try {
            this.appName = appName;
            this.pageCount = pageCount;
            // Cleared here and set back to true only in finish, so each path that closes the
            // dialog must go through finish.
            ViewerUtil.setKeyFlag(false);
            ComponentUtil.applyDefaults(owner, appName);
            ComponentUtil.applyDefaults(this, appName);
            this.callback = callback;
            this.getContainer().setLayout(null);
            this.panel.setLayout(null);
            this.okButton = new BaseButton(appName, Messages.getString(232, appName));
            this.okButton.addActionListener(new OkListener());
            this.panel.add(this.okButton);
            this.cancelButton = new BaseButton(appName, Messages.getString(235, appName));
            this.cancelButton.addActionListener(new CancelListener());
            this.panel.add(this.cancelButton);
            this.modeGroup = new CheckboxGroup();
            // "All" starts selected, and its label shows the total, e.g. pageCount 5 gives "(5)".
            this.allBox = new Checkbox(Messages.getString(541, appName) + " (" + pageCount + ")", this.modeGroup, true);
            this.allBox.addItemListener(new ItemChangeListener());
            this.panel.add(this.allBox);
            boolean selection = false;
            String pageStr = "";
            // Copies the flags and builds the label text, e.g. {false, true, true} gives "2,3"; a
            // comma is added only once the text is non-empty, so there is no leading comma.
            if (pageSelection != null) {
                this.pageSelection = new boolean[pageSelection.length];
                for (int i = 0; i < pageSelection.length; i++) {
                    this.pageSelection[i] = pageSelection[i];
                    if (pageSelection[i]) {
                        selection = true;
                        if (!ViewerUtil.isEmpty(pageStr)) {
                            pageStr += ",";
                        }
                        pageStr += (i + 1);
                    }
                }
            }

            // The selection option gets a listener and is enabled only when at least one flag is
            // set; otherwise it is shown disabled with no listener.
            if (selection) {
                this.selectionBox = new Checkbox(Messages.getString(542, appName) + " (" + pageStr + ")", this.modeGroup, false);
                this.selectionBox.setEnabled(true);
                this.selectionBox.addItemListener(new ItemChangeListener());
            } else {
                this.selectionBox = new Checkbox(Messages.getString(542, appName), this.modeGroup, false);
                this.selectionBox.setEnabled(false);
            }
            this.panel.add(this.selectionBox);
            this.rangeBox = new Checkbox(Messages.getString(543, appName), this.modeGroup, false);
            this.rangeBox.addItemListener(new ItemChangeListener());
            // The range fields default to 1 through pageCount and stay disabled until range mode
            // is chosen.
            this.fromField = new TextField("1");
            this.toField = new TextField("" + pageCount);
            this.toLabel = new Label(Messages.getString(546, appName));
            this.panel.add(this.fromField);
            this.panel.add(this.toField);
            this.panel.add(this.toLabel);
            this.fromField.setEnabled(false);
            this.toField.setEnabled(false);
            this.toLabel.setEnabled(false);
            this.fromField.repaint();
            this.toField.repaint();

            ComponentUtil.applyDefaults(this.fromField, appName);
            ComponentUtil.applyDefaults(this.toField, appName);
            ComponentUtil.applyDefaults(this.toLabel, appName);
            ComponentUtil.applyDefaults(this, appName);
            ComponentUtil.applyDefaults(this.panel, appName);
            ComponentUtil.applyDefaults(this.allBox, appName);
            ComponentUtil.applyDefaults(this.selectionBox, appName);
            ComponentUtil.applyDefaults(this.rangeBox, appName);
            this.panel.add(this.rangeBox);
            this.getContainer().add(this.panel);
            this.addWindowListener(new WindowCloseListener());
            this.layoutComponents();
            this.setResizable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each branch rebuilds selectedPages from an empty string and also sets whether the range
     * fields are enabled. If no box is checked, the previous value is kept.
     */
    private final void updateSelection() {
        try {
            if (this.allBox.getState()) {
                this.fromField.setEnabled(false);
                this.toField.setEnabled(false);
                this.toLabel.setEnabled(false);
                this.selectedPages = "";
                // For example, pageCount 3 gives "1,2,3"; pageCount 0 gives "".
                for (int i = 0; i < this.pageCount; i++) {
                    if (!ViewerUtil.isEmpty(this.selectedPages)) {
                        this.selectedPages += ",";
                    }
                    this.selectedPages += (i + 1);
                }
            } else if (this.selectionBox.getState()) {
                this.selectedPages = "";
                for (int i = 0; i < this.pageSelection.length; i++) {
                    if (this.pageSelection[i]) {
                        if (!ViewerUtil.isEmpty(this.selectedPages)) {
                            this.selectedPages += ",";
                        }
                        this.selectedPages += (i + 1);
                    }
                }
                this.fromField.setEnabled(false);
                this.toField.setEnabled(false);
                this.toLabel.setEnabled(false);
            } else if (this.rangeBox.getState()) {
                this.fromField.setEnabled(true);
                this.toField.setEnabled(true);
                this.toLabel.setEnabled(true);
                // The typed bounds are clamped to 1..pageCount. For example, "0" to "9" with 4
                // pages gives "1,2,3,4". When from is greater than to, the loop does not run and
                // the result is "".
                int from = ViewerUtil.parseInt(this.fromField.getText(), 1);
                int to = ViewerUtil.parseInt(this.toField.getText(), this.pageCount);
                from = Math.max(from, 1);
                to = Math.min(to, this.pageCount);
                this.selectedPages = "";
                for (int i = from; i <= to; i++) {
                    if (!ViewerUtil.isEmpty(this.selectedPages)) {
                        this.selectedPages += ",";
                    }
                    this.selectedPages += i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the Cancel button, this does not clear selectedPages, so the callback gets the last
     * list that updateSelection built.
     */
    public void cancel() {
        this.cancelled = true;
        this.finish();
    }

    @Override
    public void onDispose() {
        // The dialog is hidden before it is disposed, and any exception from disposal is ignored.
        this.hide();
        try {
            super.dispose();
        } catch (Exception e) {
        }
    }

    @Override
    public Dimension getSize() {
        return new Dimension(350, 240);
    }

    private void layoutComponents() {
        Dimension size = this.getSize();
        // With the extra 5, the height is 245. On a 1920x1080 screen this centres the dialog at
        // (785, 417).
        size.height += 5;
        // When a dialog is open, every component moves 30 pixels up.
        final int OFFSET = Dialogs.isDialogOpen() ? 30 : 0;
        final Dimension screen = this.getToolkit().getScreenSize();
        this.setBounds((screen.width - size.width) / 2, (screen.height - size.height) / 2, size.width, size.height);
        this.panel.setBounds(0, 0, size.width, size.height);
        Dimension buttonSize = new Dimension(80, 25);
        int buttonSpacing = 20;
        // The buttons are 80 wide with a 20 gap, so cx = (350-160-20)/2 = 85 and cy = 245-25-20 =
        // 200; Cancel starts at 185.
        int cx = (size.width - 2 * buttonSize.width - buttonSpacing) / 2;
        int cy = size.height - buttonSize.height - 20;
        this.okButton.setBounds(cx, cy - OFFSET, buttonSize.width, buttonSize.height);
        this.cancelButton.setBounds(cx + buttonSize.width + buttonSpacing, cy - OFFSET, buttonSize.width, buttonSize.height);
        // The radio rows start at x 42 and sit at y 50, 95 and 140, minus OFFSET.
        cx = cx / 2;
        cy = 50;
        int cSizeX = size.width - 20;
        int cSizeY = 20;
        int spacing = 45;
        this.allBox.setBounds(cx, cy - OFFSET, cSizeX, cSizeY);
        cy += spacing;
        this.selectionBox.setBounds(cx, cy - OFFSET, cSizeX, cSizeY);
        cy += spacing;
        this.rangeBox.setBounds(cx, cy - OFFSET, cSizeX, cSizeY);
        cSizeX = 30;
        // cx = 350-80-60 = 210, which puts the label at 250 and the "to" field at 280, on the
        // range row.
        cx = size.width - 80 - 2 * cSizeX;
        this.fromField.setBounds(cx, cy - OFFSET, cSizeX, cSizeY);
        this.toLabel.setBounds(cx + cSizeX + 10, cy - OFFSET, cSizeX, cSizeY);
        this.toField.setBounds(cx + cSizeX + 40, cy - OFFSET, cSizeX, cSizeY);
        cy += spacing;
    }

    @Override
    public void show() {
        // A new front task is only created when none is pending. ToFrontTask sets frontTask back
        // to null when it ends.
        if (this.frontTask == null) {
            this.frontTask = ThreadUtil.createPrioritizedThread(this.appName, new ToFrontTask(), Thread.MIN_PRIORITY);
        }
        super.show();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setBackground(Color c) {
        // SystemColor values are ignored, so only explicit colours are passed on to the panel and
        // its children.
        if (c instanceof SystemColor) {
            return;
        }
        try {
            this.background = c;
            super.setBackground(c);
            this.panel.setBackground(c);
            this.okButton.setBackground(c);
            this.cancelButton.setBackground(c);
            this.allBox.setBackground(c);
            this.selectionBox.setBackground(c);
            this.rangeBox.setBackground(c);
            // toLabel is the only child checked for null here; a failure on any other child is
            // printed by the catch block below.
            if (this.toLabel != null) {
                this.toLabel.setBackground(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finish() {
        DebugLog.log(this.appName, "Requesting close of save all");
        // Nothing happens unless the dialog is visible. This stops the callback and the key-flag
        // reset from running on a dialog that is already hidden.
        if (this.isVisible()) {
            this.active = false;
            ViewerUtil.setKeyFlag(true);
            if (this.callback != null) {
                // An exception from the callback is logged so that dispose still runs.
                try {
                    this.callback.dialogClosed(this, this.selectedPages);
                } catch (Exception e) {
                    jiLogManager.handleException(this.appName, e);
                }
            }
            this.dispose();
        }
    }

    @Override
    public String getDialogName() {
        return "SaveAll";
    }

    // Keeps the dialog in front for a limited time while it is open
    class ToFrontTask
    implements Runnable {
        /**
         * Each outer pass sleeps 20 times with 10 added to time each time, then calls toFront. The
         * limit of 2000 allows at most 10 calls to toFront. Because active is checked before every
         * sleep, closing the dialog stops the task within one step.
         */
        public final void run() {
            try {
                int time = 0;
                int max = 2000;
                // The counter adds 10 each time the inner loop sleeps.
                while (time < max && SaveAllDialog.this.active) {
                    try {
                        for (int i = 0; i < 20 && SaveAllDialog.this.active; ++i) {
                            TextUtil.sleep(10, 108, SaveAllDialog.this.appName);
                            time += 10;
                        }
                        // toFront is skipped while Dialogs reports dialogs as disabled, but the
                        // loop keeps counting toward its limit.
                        if (SaveAllDialog.this.active && Dialogs.isDialogsEnabled()) {
                            SaveAllDialog.this.toFront();
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(SaveAllDialog.this.appName, e);
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException(SaveAllDialog.this.appName, e);
            } finally {
                // Setting frontTask back to null lets a later show create a new task.
                SaveAllDialog.this.frontTask = null;
            }
        }
    }

    class WindowCloseListener
    extends WindowAdapter {
        /**
         * Closing the window counts as a cancel, but selectedPages keeps whatever list was last
         * built.
         */
        public void windowClosing(WindowEvent e) {
            SaveAllDialog.this.cancelled = true;
            SaveAllDialog.this.finish();
        }
    }

    class ItemChangeListener
    implements ItemListener {
        /**
         * Runs on each radio change so the range fields are enabled or disabled to match the
         * chosen mode.
         */
        public void itemStateChanged(ItemEvent e) {
            SaveAllDialog.this.updateSelection();
        }
    }

    class OkListener
    implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The list is rebuilt here because text typed into the range fields does not trigger
            // updateSelection; without this call, edits made after choosing range mode would be
            // lost.
            SaveAllDialog.this.updateSelection();
            SaveAllDialog.this.cancelled = false;
            SaveAllDialog.this.finish();
        }
    }

    class CancelListener
    implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // A null list tells the callback that nothing is to be saved.
            SaveAllDialog.this.selectedPages = null;
            SaveAllDialog.this.cancelled = true;
            SaveAllDialog.this.finish();
        }
    }

}
