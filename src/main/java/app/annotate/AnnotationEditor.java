package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.MouseActionEvent;

import valritor.logging.jiLogManager;

public class AnnotationEditor {

    class ButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                if (e.getSource().equals(okButton)) {
                    cancelEdit();
                } 
                else if (e.getSource().equals(cancelButton)) {
                    close();
                }
                else if (e.getSource().equals(editButton)) 
                {
                    // With autoSave the document's current selection becomes the annotation text;
                    // without it the text is set to null. The editor is then refreshed from the
                    // annotation.
                    if (autoSave)
                        currentText = document.getSelectedText();
                    
                    else
                        currentText = null;
                    
                    annotation.setText(currentText, document);
                    refreshFromAnnotation(annotation, document);
                }
                else if (e.getSource().equals(rotationButton)) {
                    // Applies the annotation's page rotation to the document, then refreshes the
                    // buttons to match.
                    document.applyRotation(annotation.getPageRotation());
                    refreshButtons();
                }
            } catch (Exception ee) {
                jiLogManager.handleException(logName, ee);
            }
        }
    }

    private class PlainAnnotationOptions extends AnnotationOptions {
        public PlainAnnotationOptions(AnnotationHost host) {
            super(host);
        }

        @Override
        public boolean isAllowXML() {
            return false;
        }
    }

    /** Waits for the given delay, then notifies the listener of the status changes. */
    class DelayedStatusNotifier implements Runnable {
        ji.v1event.FilterRequest listener = null;
        int delay = 2000;

        /**
         * The delay passed here replaces the 2000 default.
         */
        public DelayedStatusNotifier(ji.v1event.FilterRequest listener, int delay) {
            this.listener = listener;
            this.delay = delay;
        }

        @Override
        public final void run() {
            // Sleeps first, then sends status events 10 and 16 in that order. The active task is
            // cleared only if sleeping and notifying succeed.
            try {
                valritor.util.ThreadSupport.sleep(delay, 41, logName);
                if (listener != null) {
                    listener.statusChanged(new ji.v1event.StatusEvent(this, 10, ""));
                    listener.statusChanged(new ji.v1event.StatusEvent(this, 16, ""));
                }
                ThreadUtil.setActiveTask(null);
            } catch (Exception e1) {
                jiLogManager.handleException(logName, e1);
                return;
            } finally {
                // The listener is dropped after the first run, so running this task again sends no
                // events.
                listener = null;
            }
        }
    }

    class RepaintTask implements Runnable {
        @Override
        public void run() {
            // Fires viewer event type 2 only when a view exists.
            if (view != null) {
                view.fireViewerEvent(new ji.v1event.ViewerEvent(view, 2));
            }
        }
    }

    /** Shows the tooltip of a toolbar button after the tooltip delay, if the mouse is still over it. */
    class TooltipTask implements Runnable {
        int x = 0;
        int y = 0;
        boolean persistent = true;
        private final CachedIcon button;

        public TooltipTask(CachedIcon button, int x, int y, boolean persistent) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.persistent = persistent;
        }

        @Override
        public final void run() {
            try {
                valritor.util.ThreadSupport.sleep(ThreadUtil.tooltipDelay, 37, logName);
                // After the delay the tooltip is shown only if the mouse is still inside the
                // toolbar over a button. Moving away in the meantime cancels it.
                if (insideToolbar && activeSelection != null) {
                    tooltipShown = true;
                    tooltipTime = System.currentTimeMillis();
                    fireTooltipEvent(new MouseActionEvent(button, 1, x, y, view.getTooltipText(), persistent, logName));
                }
            } catch (Exception e1) {
                jiLogManager.handleException(logName, e1);
                return;
            } finally {
                // Cleared in every case so showTooltip can start a new worker.
                tooltipWorker = null;
            }
        }
    }

    class EditTextTask implements Runnable {
        @Override
        public void run() {
            try {
                view.editText(view.getSelectedItem(), false, ViewerUtil.EDIT_MODE);
            } catch (Exception e1) {
                jiLogManager.handleException(logName, e1);
            }
        }
    }

    public class AnnotationLayerAdapter extends app.document.CustomButtonModel {
        public AnnotationLayerAdapter(int count) {
            super(count);
        }

        @Override
        public boolean updateState(app.document.DocumentModel document, int flags, int index, app.graphic.PaintContext context) {
            int changes = 0;
            ToolbarButton button = customButtons.get(index);
            boolean changed;
            // The return value reports only a change of the flags value, not of the button's
            // state.
            if (button.flags != flags) {
                button.flags = flags;
                changed = true;
            } else {
                changed = false;
            }
            // bit 1: shown, bit 4: pressed, bit 2: enabled
            if ((flags & 1) == 1) {
                button.setShown(true);
                if ((flags & 4) == 4) {
                    button.setPressed(true);
                } else {
                    button.setPressed(false);
                }
                if ((flags & 2) == 2) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            } else {
                button.setShown(false);
            }
            return changed;
        }

        @Override
        public void setLabels(String[][] labels) {}
    }

    public enum ButtonState {
        ENABLED, DISABLED, ENABLED_ACTIVE;
    }
    private static Object LOCK = new Object();
    private final app.annotate.AnnotationContext context;
    private final boolean standalone;
    private final String instanceName;
    private double zoom;
    private int xoffset;
    private int yoffset;
    private ui.awt.AwtRectangle lastBounds;
    private int displayMode;
    private boolean changed = false;
    private boolean isBlending;
    private final boolean debugMode = false;
    private boolean pinching = false;
    private boolean pinchStarted = false;
    static int instanceCounter = 0;
    private ui.awt.RenderContext renderContext = null;
    private app.image.ImageResult pageImage = null;
    private static int baseSize = 10;
    private int activeId = -1;
    private long activeStamp = -1L;
    private int currentIndex = -1;
    private final app.image.ImageViewer view;
    private app.document.DocumentModel document = null;
    private static int dashGapFactor = 3;
    private static int borderWidth = 2;
    private ui.awt.AwtRectangle toolbarBounds;
    private int boxX = 40;
    private int boxY = 40;
    private int boxHeight = 20;
    private int boxWidth = 60;
    private int arrowSize = 4;
    private double scale = 0.0;
    private int flipFlags = 0;
    private int hitIndex = 0;
    private int hitCount = 0;
    private int baseX = 0;
    private int baseY = 0;
    private int cornerIndex = 0;
    private int savedY = 0;
    private long lastTime = 0L;
    private long offsetY = 0L;
    private static boolean enabled = true;
    private static boolean visibleEnabled = true;
    private int caseIndex = -1;
    private int dragCount = 0;
    private int innerSize = 0;
    private int innerHalf = 0;
    private boolean clicked = false;
    private boolean locked = false;
    private boolean interactive = true;
    private static int limit = 100;
    private boolean dirty = false;
    private List<CachedIcon> buttons;
    private static int openCount = 0;
    private static int instanceCount = 0;
    private int mode = 0;
    private int heightOffset = 0;
    private final int originX = 0;
    private final int defaultTolerance = 2;
    private ji.v1base.BasePanel buttonLayout = null;
    private ji.v1base.JiPanel toolbar;
    private CachedIcon activeSelection = null;
    private boolean insideToolbar = false;
    private boolean tooltipShown = false;
    private ui.awt.Worker tooltipWorker = null;
    private ui.awt.Worker backgroundWorker = null;
    private long tooltipTime = 0L;
    private boolean buttonsChanged = false;
    private boolean closing = false;
    private boolean dragConfirmed = false;
    private boolean multiPoint = false;
    private int dragStepCount = 0;
    private static int TOLERANCE = 2;
    private int activeHandle = -1;
    private int hoverSub = -1;
    private app.graphic.DialogBox currentDialog = null;
    private final List<app.graphic.DialogBox> dialogs = new ArrayList<>();
    private final AtomicBoolean annotationAllowed = new AtomicBoolean(true);
    private boolean pendingUpdate = false;
    private boolean closed = false;
    private boolean disposing = false;
    private boolean clearing = false;
    private boolean active = true;
    private double angle = 0.0;
    private ui.awt.AwtRectangle currentView = null;
    private List<AnnotationPage> pageList = new ArrayList<>();
    private valritor.io.CacheManager ioHandle = null;
    private app.annotate.AnnotationPostProcessor postProcessor = null;
    private boolean scalingActive = false;
    private ui.awt.AwtRectangle altBounds = null;
    private boolean done = false;
    private ui.awt.AwtRectangle baseBounds = null;
    private String paddingText = null;
    private ji.v1base.BaseDialog dialog = null;
    private ji.v1base.JiPanel contentPanel = null;
    private ji.v1base.InputField firstInput = null;
    private ji.v1base.InputField secondInput = null;
    private KeyAdapter keyHandler = null;
    private FocusAdapter focusHandler = null;
    private ActionListener actionHandler = null;
    private MouseListener mouseHandler = null;
    private WindowAdapter windowHandler = null;
    private ItemChangeHandler checkListener = null;
    private Component component = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Checkbox arrowCheck = null;
    private Checkbox secondCheck = null;
    private Checkbox boxCheck = null;
    private Checkbox fourthCheck = null;
    private Checkbox fifthCheck = null;
    private CheckboxGroup checkGroup = null;
    private Button editButton = null;
    private Button rotationButton = null;
    private ji.v1base.JiPanel annotationPanel = null;
    private AnnotationItem annotation = null;
    private Label firstLabel = null;
    private Label secondLabel = null;
    private Label infoLabel = null;
    private Label emptyLabel = null;
    private Choice firstChoice = null;
    private Choice secondChoice = null;
    private Checkbox sixthCheck = null;
    private ji.v1base.InputField fieldInput = null;
    private boolean autoSave = true;
    private String originalSource = null;
    private String originalText = null;
    private int lastSourceType = -1;
    private int optionRowY = -1;
    private String text = null;
    private String currentText = null;
    private ControlItem[] controls = null;
    private int listWidth = 0;
    private int pendingCount = 0;
    private int pairChoiceWidth = 0;
    private int annotationCount = 0;
    private int index = 0;
    private int handleBox = 0;
    private boolean modified = false;
    private boolean moved = false;
    private CachedIcon rotateHandle = null;
    private CachedIcon angleFlipButton = null;
    private CachedIcon arrowHandle = null;
    private CachedIcon fontButton = null;
    private static String cachedLabel = null;
    private boolean painted = false;
    private final String logName;
    private String lastError = null;
    private Map<String, AnnotationItem> annotationsById = null;
    private int maxIndex = 0;
    private int lineWidth = 0;
    private boolean editing = false;
    private boolean printing = false;
    private double scaleFactor = 1.0;
    private app.annotate.AnnotationDialog annotationDialog = null;
    protected EventSink securityHandler = null;
    private final int annotationMode;
    private boolean dragging = false;
    private boolean tooltipsEnabled = false;
    private boolean highlightEnabled = true;
    /**
     * Evaluated once at class load from the default locale's country. Lower-casing with
     * Locale.ENGLISH keeps "TR" mapping to "tr" whatever the default locale is.
     */
    private static final boolean turkishLocale = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH)
            .startsWith("tr");
    private final AtomicBoolean painting = new AtomicBoolean();
    private final AtomicBoolean updating = new AtomicBoolean();
    private List<FocusHandler> focusHandlers;
    boolean initDone = false;
    private final Object lock = new Object();
    private final Object cacheLock = new Object();
    private String pendingText = null;
    private int caretPosition = 0;
    private String statusText = "";
    private static ji.res.ImageFetcher imageFetcher;
    private ui.awt.LongPoint anchorPoint;
    private final List<String> buttonNames = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private final List<ToolbarButton> customButtons = new ArrayList<>();
    private AnnotationLayerAdapter customButtonModel;
    private ActionListener clickHandler;
    private final boolean securityEnabled;
    SaveWaiter saveWaiter = null;
    private boolean saveRequested;

    private BufferedImage createButtonImage(int imageId, int width, int height, ji.v1event.FilterRequest request,
            Color color, ji.res.ImageFetcher.ImageCallback callback, ButtonState state) {
        synchronized (this) {
            // Creates the shared fetcher on the first call.
            if (imageFetcher == null) {
                imageFetcher = new ji.res.ImageFetcher(logName);
            }
        }
        int iconStyle = 0;
        if (document != null) {
            if (document.hasSetting(app.document.DocumentSettings.ICON_STYLE)) {
                iconStyle = 1;
            }
        } else if (app.document.DocumentSettings.isSet(logName, app.document.DocumentSettings.ICON_STYLE)) {
            iconStyle = 1;
        }
        return imageFetcher.createImage(imageId, width, height, request, color, null, state, view, logName);
    }

    private String getResourceString(int id) {
        return ji.res.Resources.getString(id, logName);
    }

    /**
     * Items can be handled only while no toolbar button is under the mouse.
     */
    public final boolean canHandle(AnnotationItem item, app.document.DocumentModel document) {
        return activeSelection == null;
    }

    /**
     * Pressing an enabled button puts it in state 1 and repaints it, then clears the active handle
     * and hover sub-index.
     */
    public void mousePressed(int x, int y, app.document.DocumentModel document, ji.v1event.FilterRequest request) {
        try {
            if (this.activeSelection != null) {
                CachedIcon selection = this.activeSelection;
                if (isButtonEnabled(selection.getName())) {
                    selection.setState(1);
                    AnnotationItem item = view.getSelectedItem();
                    paintItem(selection, view.getViewGraphics(), view, request, true, item);
                    activeHandle = -1;
                    hoverSub = -1;
                }
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    /**
     * Releasing over an enabled toolbar button runs its command. The toolbar is closed and
     * disabled before dispatch, and the command comes from the button name through
     * ViewerUtil.getCommand. activeHandle and hoverSub are reset after the try block, so they are
     * cleared even when a command throws.
     */
    public void mouseReleased(Component component, int x, int y, Graphics graphics, app.document.DocumentModel document,
            ji.v1event.FilterRequest request) {
        try {
            if (this.activeSelection != null) {
                clicked = true;
                CachedIcon selection = this.activeSelection;
                selection.setState(2);
                AnnotationItem item = view.getSelectedItem();
                paintItem(selection, graphics, document, request, true, item);
                String name = selection.getName();
                if (name != null && view != null) {
                    app.graphic.GraphicsCache.clear();
                    close();
                    String command = ViewerUtil.getCommand(name, 4, logName);
                    disable();
                    if (isButtonEnabled(command)) {
                        // Custom toolbar buttons never reach the command chain below; their clicks
                        // go only to the click handler, under the button's own name.
                        if (selection instanceof ToolbarButton) {
                            String buttonName = ((ToolbarButton) selection).getName();
                            ActionEvent event = new ActionEvent(this, 1001, buttonName, 0);
                            if (event != null) {
                                try {
                                    fireCustomAction(event);
                                } finally {
                                    // Runs in finally so the custom button's selected state is set
                                    // from the item's burned flag even when the click handler
                                    // throws.
                                    setButtonSelected(buttonName, item.isBurned());
                                }
                            }
                        } else if (command.equals("annfix")) {
                            finishDrawing();
                        } else if (command.equals("annback")) {
                            view.moveToBack();
                        } else if (command.equals("anndelete")) {
                            view.deleteSelected();
                        } else if (command.equals("annheadmore")) {
                            view.increaseHeadSize();
                        } else if (command.equals("annheadless")) {
                            view.decreaseHeadSize();
                        } else if (command.equals("annrotatel")) {
                            view.rotateLeft();
                        } else if (command.equals("annrotater")) {
                            view.rotateRight();
                        } else if (command.equals("annlinewidthmore")) {
                            view.increaseLineWidth();
                        } else if (command.equals("annlinewidthmore2")) {
                            view.increaseLineWidth();
                        } else if (command.equals("annlinewidthless")) {
                            view.decreaseLineWidth();
                        } else if (command.equals("annlinewidthless2")) {
                            view.decreaseLineWidth();
                        } else if (command.equals("annlinecolor")) {
                            view.chooseLineColor();
                            // A failure to mark the view modified is swallowed here, so it neither
                            // aborts the command nor reaches the outer handler.
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("anntxcolor")) {
                            view.chooseTextColor();
                        } else if (command.equals("annstrikethrough")) {
                            view.toggleStrikethrough();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annfillcolor")) {
                            view.chooseFillColor();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("anntransparent")) {
                            view.toggleTransparent();
                        } else if (command.equals("annalignmentleft")) {
                            view.alignLeft();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annalignmentright")) {
                            view.alignRight();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annalignmentcentre")) {
                            view.alignCentre();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annedittext")) {
                            // Text editing is started on a worker, so this release handler returns
                            // before the editor opens.
                            ui.awt.WorkerPool.start(logName, new EditTextTask());
                        } else if (command.equals("anneditsecurity")) {
                            view.editSecurity();
                        } else if (command.equals("annhyperlink")) {
                            view.editHyperlink();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annangleflip")) {
                            view.flipAngle();
                        } else if (command.equals("annfont")
                                && app.document.DocumentSettings.getInstance(logName).isEnabled(app.document.DocumentSettings.FONT_DIALOG)) {
                            app.graphic.FontChooser fontChooser = new app.graphic.FontChooser();
                            Point locationOnScreen = view.getLocationOnScreen();
                            Dimension size = view.getSize();
                            // The chooser gets the view's bounds in screen coordinates, taken from
                            // its screen location and size.
                            Rectangle rectangle = new Rectangle(locationOnScreen.x, locationOnScreen.y, size.width,
                                    size.height);
                            view.setInteractive(false);
                            try {
                                // The editor stays inactive while the modal chooser is open, and
                                // finally reactivates it whether the chooser returns, is cancelled
                                // or throws.
                                setActive(false);
                                if (item != null) {
                                    jiLogManager.logAnnotText(logName, "Annot item is new font: " + item.isNewFont());
                                    jiLogManager.logAnnotText(logName, "Image font size: " + item.getImageFontSize(document, null));
                                    jiLogManager.logAnnotText(logName, "Font resource height: " + item.getFontHeight());
                                    jiLogManager.logAnnotText(logName, "Font item height: " + item.getFont().height);
                                    jiLogManager.logAnnotText(logName, "Font item size: " + item.getFont().size);
                                    jiLogManager.logAnnotText(logName, "Annot item in font size: " + item.getInFontSize());
                                    jiLogManager.logAnnotText(logName, "Annot item in text scale: " + item.getTextScale());
                                    jiLogManager.logAnnotText(logName,
                                            "Annot item normalized size: " + item.getFontHeight() * item.getTextScale());
                                }
                                font.FontSpec font = fontChooser.chooseFont(view, logName, view.getFontList(),
                                        view.getScale(), item.getFont(), rectangle, item.getTextColor(),
                                        item.getTextScale(), jiLogManager.isTrace(12));
                                // A null font means nothing is applied. Otherwise the last
                                // argument is true only when the chooser was not cancelled.
                                if (font != null) {
                                    view.applyFont(font, fontChooser.isBold(), fontChooser.isItalic(),
                                            fontChooser.isUnderline(), fontChooser.isStrikethrough(),
                                            !fontChooser.isCancelled());
                                }
                            } finally {
                                setActive(true);
                            }
                        } else if (command.equals("annburn") && item != null) {
                            view.setBurned(item, !item.isBurned());
                        }
                    }
                }
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
        activeHandle = -1;
        hoverSub = -1;
    }

    public void mouseMoved(int x, int y, Graphics graphics, app.document.DocumentModel document,
            ji.v1event.FilterRequest request) {
        try {
            // While busy, hover tracking is skipped entirely and activeSelection keeps its
            // previous value.
            if (isBusy()) {
                return;
            }
            // Cleared on every move, so a release only acts on a button the mouse is over right
            // now.
            activeSelection = null;
            if (toolbarBounds != null) {
                AnnotationItem item = view.getSelectedItem();
                if (toolbarBounds.contains(x, y)) {
                    int found = 0;
                    insideToolbar = true;
                    for (CachedIcon button : buttons) {
                        ui.awt.AwtRectangle buttonBounds = button.getBounds();
                        if (buttonBounds.contains(x, y) && isButtonEnabled(button.getName())) {
                            // Buttons are repainted only when their state changes, not on every
                            // move.
                            if (button.getState() != 2) {
                                button.setState(2);
                                paintItem(button, graphics, view, request, true, item);
                            }
                            found = 1;
                            activeSelection = button;
                            showStatus(button.getLabel());
                            // clicked suppresses the tooltip after a click until the mouse leaves
                            // the button.
                            if (!clicked && tooltipsEnabled) {
                                // tooltip goes above the button
                                showTooltip(button, (int) buttonBounds.x,
                                        (int) (buttonBounds.y - buttonBounds.height * 5L / 2L), false);
                            }
                            // Skips the reset below for the button under the mouse; every other
                            // button is returned to state 0.
                            continue;
                        }
                        if (button.getState() != 0) {
                            clicked = false;
                            button.setState(0);
                            paintItem(button, graphics, view, request, false, item);
                        }
                    }
                    // Inside the toolbar but over no enabled button counts as leaving it: status
                    // and tooltip are cleared.
                    if (found == 0) {
                        insideToolbar = false;
                        showStatus("");
                        hideTooltip();
                        clicked = false;
                    }
                } else {
                    // Outside the toolbar every highlighted button is reset, and the tooltip is
                    // hidden once per reset button.
                    for (CachedIcon button : buttons) {
                        if (button.getState() != 0) {
                            button.setState(0);
                            paintItem(button, graphics, view, request, false, item);
                            showStatus("");
                            hideTooltip();
                        }
                    }
                    clicked = false;
                    insideToolbar = false;
                }
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    private final void showStatus(String message) {
        try {
            if (view != null) {
                // "..." is always appended, so an empty message shows as "...".
                view.setStatusText(message + "...");
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    /**
     * Returns null when there is no view or the size cannot be read.
     */
    private final Dimension getViewSize() {
        try {
            if (view == null) {
                return null;
            }
            return view.getDisplaySize();
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
            return null;
        }
    }

    private final void hideTooltip() {
        // Resetting tooltipShown makes the next tooltip wait for the delay again.
        tooltipShown = false;
        tooltipWorker = null;
        insideToolbar = false;
        if (view != null) {
            fireTooltipEvent(new MouseActionEvent(view, 2, 0, 0, logName));
        }
    }

    public final void setMoved(boolean moved) {
        this.moved = moved;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    private final void showTooltip(CachedIcon button, int x, int y, boolean persistent) {
        if (view != null) {
            if (isBusy()) {
                return;
            }
            String label = button.getLabel();
            Point locationOnScreen = view.getLocationOnScreen();
            // Converts view-relative coordinates to screen coordinates. Without a screen location
            // they are passed on unchanged.
            if (locationOnScreen != null) {
                x += locationOnScreen.x;
                y += locationOnScreen.y;
            }
            view.setTooltipText(label);
            // the first tooltip is shown after a delay, later ones at once
            if (!tooltipShown) {
                if (tooltipWorker == null) {
                    tooltipWorker = ui.awt.WorkerPool.start(logName, new TooltipTask(button, x, y, persistent));
                }
            } else {
                fireTooltipEvent(new MouseActionEvent(button, 1, x, y, label, persistent, logName));
            }
        }
    }

    private final void fireTooltipEvent(MouseActionEvent event) {
        try {
            if (view != null) {
                view.handleTooltipEvent(event);
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    public void addButtonNames(String[] names) {
        // A null array is ignored. Names are appended as given, including duplicates and nulls.
        if (names != null) {
            for (String name : names) {
                buttonNames.add(name);
            }
        }
    }

    public String getButtonLabel(int index) {
        if (labels != null) {
            // index must be within the label list, or List.get throws. A null entry gives null.
            // Lower-casing uses the default locale.
            String label = labels.get(index);
            if (label != null) {
                return label.toLowerCase();
            }
        }
        return null;
    }

    private final void initCustomButtons() {
        // The model is created even when no names were added; load runs only for a non-empty name
        // list. The empty states and flags lists passed to load are then handed to the model.
        customButtonModel = new AnnotationLayerAdapter(4);
        try {
            if (buttonNames != null) {
                int size = buttonNames.size();
                if (size > 0) {
                    ArrayList states = new ArrayList<>();
                    ArrayList flags = new ArrayList<>();
                    customButtonModel.load(null, null, size, labels, (String[][]) null, buttonNames, states, flags);
                    customButtonModel.setStates(states);
                    customButtonModel.setFlags(flags);
                }
            }
        } catch (Exception e1) {
            // Failures are printed to standard error rather than sent to the log manager, and the
            // model stays as created.
            e1.printStackTrace();
        }
    }

    public final void setClickHandler(ActionListener clickHandler) {
        // Only the first handler is kept; later calls are ignored.
        if (this.clickHandler == null) {
            this.clickHandler = clickHandler;
        }
    }

    protected final void fireCustomAction(ActionEvent event) {
        // Without a handler the event is dropped, and traced only when trace level 31 is on.
        if (clickHandler != null) {
            clickHandler.actionPerformed(event);
        } else if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName,
                    "Trying to evaluate custom buttons' state, but no action listener has been set at this point");
        }
    }

    public void updateCustomButtonStates() {
        if (clickHandler != null) {
            // The click handler must be a DocumentModel here; any other ActionListener makes this
            // cast throw.
            boolean stateChanged = ((app.document.DocumentModel) clickHandler).updateCustomButtons(customButtonModel, null);
            // Accumulated with OR, so a later call that reports no change does not clear a pending
            // change.
            buttonsChanged = buttonsChanged || stateChanged;
        } else if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName,
                    "Trying to evaluate custom buttons' state, but no action listener has been set at this point");
        }
    }
}
