package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ui.awt.Worker;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.DialogBox;
import app.graphic.Dialogs;
import app.image.ImageResult;
import app.image.ImageViewer;
import ji.res.ProductNames;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1base.BasePanel;
import valritor.logging.jiLogManager;

public class AnnotationEditor {
    private final ItemToggleListener activeTool;
    private final boolean readOnly;
    private final String documentKey;
    private ImageResult pageImage = null;
    private final ImageViewer view;
    private Document2 document = null;
    private List<CachedIcon> items;
    private BasePanel buttonLayout = null;
    private boolean initialized = false;
    private Worker currentAnnotation = null;
    private DialogBox currentHandle = null;
    private final List<DialogBox> dialogs = new ArrayList<>();
    private AnnotationPostProcessor activeMode = null;
    private ActionListener actionHandler = null;
    private MouseListener mouseHandler = null;
    private WindowAdapter windowHandler = null;
    private ItemChangeHandler checkListener = null;
    private Component component = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Checkbox arrowCheck = null;
    private Checkbox checkSecond = null;
    private Checkbox boxCheck = null;
    private String text = null;
    private AnnotationAction[] controls = null;
    private CachedIcon rotateHandle = null;
    private CachedIcon angleFlipButton = null;
    private CachedIcon arrowHandle = null;
    private CachedIcon fontButton = null;
    private final String logName;
    private boolean busy3 = false;
    private List<FocusHandler> entries;
    boolean done2 = false;
    private int caretPosition = 0;
    private List<String> labels = new ArrayList<>();
    private final List<ToolbarButton> groups = new ArrayList<>();
    private AnnotationLayerAdapter activeAnnotation;
    private ActionListener clickHandler;

    class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                // Selects the current annotation again. Failures are logged and not rethrown, so
                // the task never throws out of run.
                AnnotationEditor.this.view.queueSelect(AnnotationEditor.this.view.getCurrentAnnotation(), false, ViewerUtil.selectOption);
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }
    }

    public boolean addAnnotation(Annotation annotation, String title, boolean select, boolean persist) {
        try {
            Object marker = null;
            // Only kind 8 is handled here. Every other kind returns false and no dialog is shown.
            if (annotation.getKind() != 8) {
                return false;
            }
            
            boolean first = true;

            DialogBox dialog;
            if (ViewerUtil.dockedNotes) {
                if (entries != null) {
                    first = entries.isEmpty();
                    // A docked note that is already open for the same annotation id is brought
                    // forward instead of opening a second dialog for it.
                    final Iterator iterator = this.entries.iterator();
                    while (iterator.hasNext()) {
                        final FocusHandler focusHandler = (FocusHandler) iterator.next();
                        if (focusHandler.getAnnotationId() == annotation.getAnnotationId()) {
                            focusHandler.activate();
                            return true;
                        }
                    }
                }
                // Docked notes each get their own dialog, kept in dialogs so that reset4 can
                // dispose of it. Undocked notes share currentHandle, which showNote also uses.
                dialog = new DialogBox(title);
                dialogs.add(dialog);
            } else {
                if (currentHandle == null) {
                    currentHandle = new DialogBox(title);
                }
                dialog = currentHandle;
            }

            final StringBuilder dateText = new StringBuilder();
            dateText.append(getLocalizedString(485))
                    .append(' ')
                    .append(ViewerUtil.formatDate(annotation.getCreatedDate(), title))
                    .append('\n')
                    .append(getLocalizedString(484))
                    .append(' ')
                    .append(ViewerUtil.formatDate(annotation.getModifiedDate(), title));
            String currentText = annotation.getContents();
            if (ViewerUtil.isEmptyText(currentText)) {
                currentText = "";
            }
            try {
                if (!ViewerUtil.dockedNotes) {
                    // Set only for the modal undocked dialog and cleared again in the finally
                    // block.
                    this.busy3 = true;
                }
                boolean doubleBuffered = false;
                try {
                    doubleBuffered = this.view.isDoubleBuffered2();
                } catch (Exception ex) {
                    jiLogManager.handleException(title, ex);
                }

                FocusHandler changeHandler = null;
                if (ViewerUtil.dockedNotes) {
                    changeHandler = new FocusHandler(dialog, annotation.getAnnotationId(), persist, currentText, select);
                    if (entries == null) {
                        entries= new ArrayList();
                    }
                    entries.add(changeHandler);
                }
                // Only a docked note opened while other docked notes already exist asks the dialog
                // to select its text.
                final boolean selectText = ViewerUtil.dockedNotes && !first;

                // Hold the view while the note dialog is shown.
                view.setInteractive(true);
                String titleString = getLocalizedString(482);
                // When the localized title contains "...", the type name goes before it, so "X..."
                // becomes "X <type>...". Otherwise the type name is appended after a space.
                if (titleString.indexOf("...") >= 0) {
                    titleString = ViewerUtil.replaceText(titleString, "...", " " + annotation.getTypeName() + "...");
                } else {
                    titleString = titleString + " " + annotation.getTypeName();
                }
                String inputText = null;
                boolean retry = true;
                String shownText = annotation.getContents();
                boolean inputTooLong;
                // Ask again while the entered text is longer than the configured limit.
                while (retry) {
                    retry = false;
                    // Alignment 2 is the default, and 1 is used when note text wrapping is
                    // enabled. showNote passes the same two values.
                    int alignment = 2;
                    if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationNoteTextWrapping, title)) {
                        alignment = 1;
                    }
                    inputText = dialog.showInput((getLocalizedString(302) + ' ' + annotation.getPageLabel(-1) + ": " + titleString), dateText.toString(), shownText, this.view, true, false, title, 48, '\0', doubleBuffered, !ViewerUtil.dockedNotes, select, changeHandler, selectText, this.caretPosition, alignment);
                    inputTooLong = false;
                    if (!ViewerUtil.dockedNotes && inputText != null
                            && ViewerSettings.printAcceleratorForgetSettings(title, ViewerSettings.annotationTextLimit) > 0
                            && inputText.length() > ViewerSettings.printAcceleratorForgetSettings(title, ViewerSettings.annotationTextLimit)) {
                        final String limitText = ViewerUtil.replaceText(this.getLocalizedString(1090),
                                "<#>", String.valueOf(ViewerSettings.printAcceleratorForgetSettings(
                                        title, ViewerSettings.annotationTextLimit)));
                        Dialogs.showMessageOn(ProductNames.resolveProductName(title), limitText,
                                        this.view, title);
                        inputTooLong = true;
                    }

                    if (inputTooLong) {
                        retry = true;
                        this.caretPosition = dialog.getCaretOffset();
                        shownText = inputText;
                    }
                }
                // Cleared so the next dialog opens with the caret at offset 0 and not where a
                // rejected entry left it.
                this.caretPosition = 0;
                if (!ViewerUtil.dockedNotes) {
                    // Undocked input is applied here and the apply result is returned. Docked
                    // input is not applied by this method, and it returns true.
                    return this.applyText(annotation, inputText, currentText, select);
                }
                return true;
            } finally {
                try {
                    this.view.resetEb();
                } catch (Exception ex) {
                    jiLogManager.handleException(title, ex);
                }
                if (!ViewerUtil.dockedNotes) {
                    this.busy3 = false;
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(title, ex);
            return false;
        }
    }

    public final boolean isDone() {
        return this.done2;
    }

    public final boolean applyText(Annotation annotation, String text, String previousText, boolean force) {
        // A null text is always rejected. Empty text is accepted only with force, and it is then
        // stored as "".
        if (!(text != null)
                || (!(!ViewerUtil.isEmptyText(text)) && !force)) {
            return false;
        }
        if (ViewerUtil.isEmptyText(text)) {
            text = "";
        }
        boolean changed = true;
        // Text that equals the previous contents is not written again. Nothing is written and the
        // modified date stays as it was.
        if ((!ViewerUtil.isEmptyText(previousText) || force)
                && text.equals(previousText)) {
            changed = false;
        }
        if (changed) {
            this.updateText(this.document, annotation, text, true);
            annotation.setModifiedInfo(ViewerUtil.currentDate(), this.documentKey);
            // Needs pageImage to be set whenever the text changed.
            annotation.setDisplayBounds(new Dimension(this.pageImage.getWidth(), this.pageImage.getHeight()), this.pageImage.scaleFactor);
            this.repaintAnnotation(annotation);
        }
        // A forced call reports success even when nothing was written.
        return changed || force;
    }

    public void showNote(Annotation annotation) {
        try {
            if (annotation.getKind() != 8) {
                return;
            }
            String text = annotation.getContents();
            String title = annotation.getTitle();
            if (title == null) {
                title = getLocalizedString(482);
            }
            // An empty note shows the localized placeholder text, followed by a blank line and the
            // creation date.
            if (ViewerUtil.isEmptyText(text)) {
                text = getLocalizedString(483);
            }
            String label = text
                    + " \n \n" + ViewerUtil.formatDate(annotation.getCreatedDate(), this.logName);
            if (this.currentHandle == null) {
                this.currentHandle = new DialogBox(this.logName);
            }
            if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationNoteTextWrapping, this.logName)) {
                this.currentHandle.showInput(title, "", label, this.view,
                        true, false, this.logName, 48, '\0', false,
                        true, false, null, ViewerUtil.dockedNotes, 0, 1);
            } else {
                this.currentHandle.showInput(title, "", label, this.view,
                        true, false, this.logName, 48, '\0', false,
                        true, false, null, ViewerUtil.dockedNotes, 0, 2);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }
    }

    public final void selectMode(AnnotationContext context, boolean useRegion, boolean regionAllowed,
            int index) {
        try {
            int modeId = 0;
            // Region mode needs both flags. Any other combination gives point mode.
            if (regionAllowed && useRegion) {
                modeId = 1;
            }
            // A new mode object is made only when none exists or the format id differs. A repeated
            // region request keeps the existing RegionMode and ignores the new index.
            if (activeMode == null
                    || this.activeMode.getFormatId() != modeId) {
                switch (modeId) {
                case 0:
                    this.activeMode = new PointMode(context, this.logName);
                    break;
                case 1:
                    this.activeMode = new RegionMode(this.logName, context, index);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void endMode() {
        try {
            if (activeMode != null) {
                // prepare runs before the mode is dropped. activeMode is still cleared if prepare
                // throws.
                this.activeMode.prepare();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }
        this.activeMode = null;
    }

    /**
     * Each release step has its own try, so one failure does not stop the dialogs and focus
     * handlers from being disposed. labels is null after this call.
     */
    public void reset4() {
        try {
            this.rotateHandle = null;
            this.fontButton = null;
            this.arrowHandle= null;
            this.angleFlipButton = null;
            this.close();
            this.reset2();
            this.endMode();
            this.clearQueue();
            this.releaseSecurity();
            this.reset();
            try {
                if (buttonLayout!= null) {
                    buttonLayout.release();
                    buttonLayout = null;
                }
                if (this.items != null) {
                    this.items.clear();
                }
                this.groups.clear();
                this.labels = null;
                this.activeAnnotation = null;
                this.clickHandler = null;
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
            if (activeTool != null) {
                activeTool.release();
            }
            try {
                if (currentHandle != null) {
                    currentHandle.dispose();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
            try {
                if (entries != null) {
                    for (final FocusHandler focusHandler: entries) {
                        focusHandler.release();
                    }
                    entries.clear();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
            try {
                if (dialogs != null) {
                    final Iterator iterator = this.dialogs.iterator();
                    while (iterator.hasNext()) {
                        ((DialogBox) iterator.next()).dispose();
                    }
                    this.dialogs.clear();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }
    }

    public final void setText(AnnotationContext context, Annotation annotation, String text) {
        this.updateText(context, annotation, text, false);
    }

    public final void updateText(AnnotationContext context, Annotation annotation, String text, boolean force) {
        // The appearance is reset only when existing contents are replaced by different text or
        // removed, and only for annotations with an icon or popup. applyContents runs in every
        // case.
        final String oldText = annotation.getContents();
        if (oldText == null || text == null) {
            if (oldText == null && text != null) {
                annotation.applyContents(context, text);
            } else {
                if (oldText != null && text == null) {
                    if (annotation.hasIcon() || annotation.hasPopup()) {
                        annotation.resetAppearance();
                    }
                    annotation.applyContents(context, text);
                } else {
                    annotation.applyContents(context, text);
                }
            }
        } else if (!oldText.equals(text)) {
            if (annotation.hasIcon() || annotation.hasPopup()) {
                annotation.resetAppearance();
            }
            annotation.applyContents(context, text);
        } else {
            annotation.applyContents(context, text);
        }
        if (this.view != null) {
            // Refreshes the view after every call, even when the text did not change.
            this.view.applyAnnotationsTo(this.view.getMarkerCount(), force);
        }
    }

    public boolean acceptKey(KeyEvent keyEvent, Annotation annotation) {
        final int keyCode = keyEvent.getKeyCode();
        final char keyChar = keyEvent.getKeyChar();
        // Printable key codes are accepted unless the annotation font cannot draw the character.
        // That font check is skipped when the setting allows it.
        if (keyCode >= 32) {
            if (!ViewerSettings.jpeg2000Embedded(this.logName, ViewerSettings.ignoreDisplayableCharacterCheck)) {
                final Font font = annotation.getFont();
                if (font != null && !font.canDisplay(keyEvent.getKeyChar())) {
                    return false;
                }
            }
            return true;
        }
        // Enter is accepted so notes can have line breaks.
        if (keyCode == 10) {
            return true;
        }
        if (keyCode != 0 || keyChar == '\uffff') {
            return false;
        }
        return true;
    }
}
