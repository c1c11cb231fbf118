package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public class AnnotationEditor {
    private final ItemToggleListener activeTool;
    private int rotation;

    private boolean changed = false;

    private app.image.PageImage pageImage = null;
    private final app.image.ImageView view;
    private double scale = 0D;

    private int cornerIndex = 0;
    private boolean locked = false, enabled3;

    private final AtomicBoolean annotationAllowed = new AtomicBoolean(true);
    private final String logName;

    private String paddingText = null;

    private Checkbox arrowCheck = null, boxCheck = null, checkFourth = null, checkbox = null;
    private CheckboxGroup checkGroup = null;
    private Button editButton = null, cancelButton2 = null;
    private ji.v1base.ControlPanel controlPanel = null;
    private Annotation annotation = null;
    private Label firstLabel = null, secondLabel = null, infoLabel = null, emptyLabel = null;
    private Choice firstChoice = null, pairChoice = null;
    private Checkbox checkSixth = null;
    private ji.v1base.InputField fieldInput = null;
    private static String cachedLabel = null;

    /**
     * Run on its own thread by readClipboardText. It sends nothing when view is null.
     */
    class EventTask implements Runnable {
        @Override
        public void run() {
            if (view != null)
                view.dispatchRenderEvent(new ji.v1event.ClipboardEvent(view, 2));
        }
    }

    public final boolean handleKeyEvent(app.document.DocumentView document, Annotation annotation, KeyEvent keyEvent, ui.awt.PointRegion shape, List<KeyEvent> list) {
        // flag1 marks navigation keys, which is also the return value. flag2 marks an insertion,
        // flag3 a change to text or selection that needs a re-render, and flag4 a cut or copy.
        boolean flag1 = false;
        int i = 0;
        boolean flag2 = false;
        boolean flag3 = false;
        boolean flag4 = false;
        int keyCode = keyEvent.getKeyCode();
        String annotationContents = annotation.getContents();
        int j = Math.max(annotation.getItemCount(), 0);
        int[] downXPositions = null;
        int[] downYPositions = null;
        int[] downWidths = null;
        int[] downHeights = null;
        String[] downNames = null;
        Rectangle layoutBounds = annotation.getLayout().getBounds();
        ui.awt.PointRegion rect = new ui.awt.PointRegion();
        int selectionEnd = annotation.getSelectionStart();
        int k = annotation.getSelectionEnd();
        annotation.setRedrawNeeded(false);
        // Snapshot of the pre-edit glyph layout, copied into new arrays so the edits below cannot
        // change it through a shared array. The dirty-region code compares against it after the
        // edit.
        if (annotation.getXPositions() != null) {
            int[] xPositions = annotation.getXPositions();
            downXPositions = new int[xPositions.length];
            System.arraycopy(xPositions, 0, downXPositions, 0, xPositions.length);
            int[] yPositions = annotation.getYPositions();
            downYPositions = new int[yPositions.length];
            System.arraycopy(yPositions, 0, downYPositions, 0, yPositions.length);
            int[] widths = annotation.getWidths();
            downWidths = new int[widths.length];
            System.arraycopy(widths, 0, downWidths, 0, widths.length);
            int[] heights = annotation.getHeights();
            downHeights = new int[heights.length];
            System.arraycopy(heights, 0, downHeights, 0, heights.length);
            String[] names = annotation.getNames();
            downNames = new String[names.length];
            System.arraycopy(names, 0, downNames, 0, names.length);
        }
        try {
            // The tool is checked only outside in-place editing of a rotated annotation.
            if ((!ViewerUtil.inPlaceEditing || !annotation.isRotatedAt(rotation)) && activeTool != null) {
                activeTool.applyChecked(true);
            }
            // Taken before the loop. Line 269 re-checks the same condition, so the region is built
            // only when in-place rotated editing holds both before and after the keys are handled.
            boolean flag7 = ViewerUtil.inPlaceEditing && annotation.isRotatedAt(rotation);
            // Handles keyEvent, then removes each queued event from list and handles it in turn.
            // The caller's list is emptied by this call.
            for (boolean checkLoop = true; checkLoop; ) {
                checkLoop = false;
                // 1, 2 and 8 are the AWT SHIFT_MASK, CTRL_MASK and ALT_MASK bits.
                boolean shiftDown = (keyEvent.getModifiers() & 1) > 0;
                boolean ctrlDown = (keyEvent.getModifiers() & 2) > 0;
                boolean altDown = (keyEvent.getModifiers() & 8) > 0;
                String temp = annotation.getContents();
                switch (keyCode) {
                    default:
                        boolean flag9 = true;
                        if (ctrlDown) {
                            // 88, 86, 90 and 67 are VK_X, VK_V, VK_Z and VK_C. 120, 118, 122 and
                            // 99 are the ASCII codes of the same letters in lower case.
                            if (keyCode != 120 && keyCode != 88) {
                                if (keyCode == 118 || keyCode == 86) {
                                    if (ctrlDown) {
                                        // When the clipboard text is empty, the annotation's
                                        // default text is pasted instead. When it is null, nothing
                                        // is pasted.
                                        String str2 = readClipboardText();
                                        if (str2 != null) {
                                            if (ViewerUtil.isNullOrEmpty(str2)) {
                                                str2 = annotation.getDefaultText();
                                            }
                                            insertText(document, annotation, str2, true, cachedLabel);
                                            flag2 = true;
                                            flag9 = false;
                                            flag3 = true;
                                        }
                                    }
                                } else {
                                    if (keyCode != 122 && keyCode != 90) {
                                        if ((keyCode == 99 || keyCode == 67) && ctrlDown) {
                                            cutOrCopy(annotation, true, false, document);
                                            flag4 = true;
                                            flag9 = false;
                                            flag3 = true;
                                        }
                                    } else if (ctrlDown) {
                                        undoEdit(annotation, document);
                                        flag9 = false;
                                        flag3 = true;
                                    }
                                }
                            } else if (ctrlDown) {
                                cutOrCopy(annotation, true, true, document);
                                flag4 = true;
                                flag9 = false;
                                flag3 = true;
                            }
                        }
                        // A mapping applies only on an exact match of key name and all three
                        // modifiers. Every matching entry inserts its text, so duplicate entries
                        // insert more than once. A match also stops the plain character from being
                        // typed.
                        KeyMapping keyMapping1 = ViewerUtil.getAnnotationStore();
                        for (int i4 = 0; i4 < keyMapping1.size(); i4++) {
                            if (!keyMapping1.getKey(i4).toUpperCase().equals(KeyEvent.getKeyText(keyCode)) || keyMapping1.isCtrl(i4) != ctrlDown || keyMapping1.isShift(i4) != shiftDown || keyMapping1.isAlt(i4) != altDown) {
                                continue;
                            }
                            if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                                cutOrCopy(annotation, false, true, document);
                                flag4 = true;
                            }
                            insertText(document, annotation, keyMapping1.getText(i4), true, cachedLabel);
                            flag2 = true;
                            flag3 = true;
                            flag9 = false;
                        }
                        // A plain character is typed only when no ctrl action and no mapping
                        // handled the key. It first replaces any selection without publishing it.
                        if (flag9 && acceptKey(keyEvent, annotation)) {
                            if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                                cutOrCopy(annotation, false, true, document);
                                flag4 = true;
                            }
                            insertText(document, annotation, keyEvent.getKeyChar() + "", true, cachedLabel);
                            flag2 = true;
                            flag3 = true;
                        }
                        break;
                    case 37:
                        // left arrow
                        flag1 = true;
                        // Shift extends the selection, so the view must be re-rendered.
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendLeft(shiftDown);
                            break;
                        }
                        annotation.moveLeft(shiftDown);
                        break;
                    case 39: // right arrow
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendRight(shiftDown);
                            break;
                        }
                        annotation.moveRight(shiftDown);
                        break;
                    // Page up and page down are ignored and do not count as navigation.
                    case 33:
                    case 34:
                        break;
                    case 40:// down arrow
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        annotation.moveDown(shiftDown);
                        break;
                    case 38: // up arrow
                        if (shiftDown) {
                            flag3 = true;
                        }
                        flag1 = true;
                        annotation.moveUp(shiftDown);
                        break;
                    case 36:// home
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendToLineStart(shiftDown);
                            break;
                        }
                        annotation.moveToLineStart(shiftDown);
                        break;
                    case 35: // end
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendToLineEnd(shiftDown);
                            break;
                        }
                        annotation.moveToLineEnd(shiftDown);
                        break;
                    case 127: // delete
                        if (!ViewerUtil.isNullOrEmpty(temp)) {
                            if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                                cutOrCopy(annotation, true, true, document);
                                flag3 = true;
                                flag4 = true;
                            } else if (annotation.getCaretIndex() < ViewerUtil.countCodePoints(annotation.getContents())) {
                                annotation.beginEdit();
                                setText(document, annotation, temp.substring(0, annotation.getCaretIndex()) + temp.substring(annotation.getCaretIndex() + 1));
                                flag3 = true;
                            }
                        }
                        break;
                    case 8: // backspace
                        if (!ViewerUtil.isNullOrEmpty(temp)) {
                            // Removes the character before the caret by stepping left and then
                            // cutting the one now under the caret.
                            annotation.beginEdit();
                            annotation.moveLeft(false);
                            setText(document, annotation, temp.substring(0, annotation.getCaretIndex()) + temp.substring(annotation.getCaretIndex() + 1));
                            flag3 = true;
                        }
                        break;
                    case 9: // tab
                        // The padding string is built once from the tab-length setting and reused.
                        initPaddingText();
                        insertText(document, annotation, paddingText, false, cachedLabel);
                        flag2 = true;
                        flag3 = true;
                        break;
                    case 155: // insert
                        // Only Shift+Insert acts, inserting the default text.
                        if (shiftDown) {
                            insertText(document, annotation, annotation.getDefaultText(), true, cachedLabel);
                            flag2 = true;
                            flag3 = true;
                        }
                        break;
                }
                if (list != null && !list.isEmpty()) {
                    keyEvent = list.remove(0);
                    checkLoop = true;
                }
            }
            if (flag7 && ViewerUtil.inPlaceEditing && annotation.isRotatedAt(rotation)) {
                if (flag3) {
                    annotation.renderOnto(document, pageImage);
                }
                try {
                    if (downXPositions != null) {
                        int[] xPositions = annotation.getXPositions();
                        int[] yPositions = annotation.getYPositions();
                        int[] widths = annotation.getWidths();
                        int[] heights = annotation.getHeights();
                        String[] names = annotation.getNames();
                        try {
                            int index = 0;
                            // i5 and j5 are the new and old content lengths. l5/j6 (old) and k6/l6
                            // (new) start as an empty range: min at the length and max at -1. If
                            // nothing is marked, the fill loops below do nothing.
                            int i5 = annotation.getContents().length();
                            int j5 = annotationContents.length();
                            int l5 = j5;
                            int j6 = -1;
                            int k6 = i5;
                            int l6 = -1;
                            // dirty area: glyphs that disappeared from the old layout
                            for (int i7 = 0; i7 < j5; i7++) {
                                // Any exception from here on is swallowed, and the points gathered
                                // so far are kept.
                                boolean flag11 = false;
                                String str3 = downNames[i7];
                                for (int k7 = 0; k7 < i5; k7++) {
                                    if (names[k7].equals(str3)) {
                                        flag11 = true;
                                        break;
                                    }
                                }
                                if (!flag11 && i7 < j5) {
                                    rect.addPoint(downXPositions[i7], downYPositions[i7]);
                                    rect.addPoint(downXPositions[i7] + downWidths[i7], downYPositions[i7] + downHeights[i7]);
                                    l5 = Math.min(i7, l5);
                                    j6 = Math.max(i7, j6);
                                }
                            }
                            // dirty area: glyphs that are new in the current layout
                            for (int j7 = 0; j7 < i5; j7++) {
                                boolean flag12 = false;
                                String str4 = names[j7];
                                // While the annotation is semi-transparent or blocked, flag12
                                // stays false, so every current glyph is marked dirty.
                                if (!document.isAnnotationSemiTransparent(annotation, false) && !annotation.isBlocked()) {
                                    for (int l7 = 0; l7 < downNames.length; l7++) {
                                        if (downNames[l7].equals(str4)) {
                                            flag12 = true;
                                            break;
                                        }
                                    }
                                }
                                if (!flag12) {
                                    rect.addPoint(xPositions[j7], yPositions[j7]);
                                    rect.addPoint(xPositions[j7] + widths[j7], yPositions[j7] + heights[j7]);
                                    k6 = Math.min(j7, k6);
                                    l6 = Math.max(j7, l6);
                                }
                            }
                            // After an insertion, every glyph from the old item count j to the new
                            // last index is marked at triple width. For example, with j=3 and 5
                            // items now, indices 3 and 4 are marked. An index past the arrays ends
                            // this step through the empty catch.
                            if (flag2) {
                                try {
                                    int lastLen = Math.max(annotation.getItemCount() - 1, 0);
                                    for (int k8 = j; k8 <= lastLen; k8++) {
                                        rect.addPoint(xPositions[k8], yPositions[k8]);
                                        rect.addPoint(xPositions[k8] + widths[k8] * 3, yPositions[k8] + heights[k8]);
                                        k6 = Math.min(k8, k6);
                                        l6 = Math.max(k8, l6);
                                    }
                                } catch (Exception exception1) {
                                }
                            }
                            int i6 = annotation.getSelectionStart();
                            int k11 = annotation.getSelectionEnd();
                            // Marks glyphs in the new selection that were not in the old one, or
                            // the whole new selection when there was none before. The next block
                            // does the reverse against the old layout. Both ends of a selection
                            // are inclusive.
                            if (i6 >= 0 && k11 >= 0) {
                                for (int l8 = i6; l8 < k11 + 1; l8++) {
                                    if (selectionEnd < 0 || k < 0) {
                                        if (l8 < xPositions.length) {
                                            rect.addPoint(xPositions[l8], yPositions[l8]);
                                            rect.addPoint(xPositions[l8] + widths[l8], yPositions[l8] + heights[l8]);
                                            k6 = Math.min(l8, k6);
                                            l6 = Math.max(l8, l6);
                                        }
                                    } else if (l8 < selectionEnd || l8 > k) {
                                        if (l8 < xPositions.length) {
                                            rect.addPoint(xPositions[l8], yPositions[l8]);
                                            rect.addPoint(xPositions[l8] + widths[l8], yPositions[l8] + heights[l8]);
                                            k6 = Math.min(l8, k6);
                                            l6 = Math.max(l8, l6);
                                        }
                                    }
                                }
                            }
                            if (selectionEnd >= 0 && k >= 0) {
                                for (int i9 = selectionEnd; i9 < k + 1; i9++) {
                                    if (i6 < 0 || k11 < 0) {
                                        if (i9 < downXPositions.length) {
                                            rect.addPoint(downXPositions[i9], downYPositions[i9]);
                                            rect.addPoint(downXPositions[i9] + downWidths[i9], downYPositions[i9] + downHeights[i9]);
                                            l5 = Math.min(i9, l5);
                                            j6 = Math.max(i9, j6);
                                        }
                                    } else if (i9 < i6 || i9 > k11) {
                                        if (i9 < downXPositions.length) {
                                            rect.addPoint(downXPositions[i9], downYPositions[i9]);
                                            rect.addPoint(downXPositions[i9] + downWidths[i9], downYPositions[i9] + downHeights[i9]);
                                            l5 = Math.min(i9, l5);
                                            j6 = Math.max(i9, j6);
                                        }
                                    }
                                }
                            }
                            // Fills the gap between the lowest and highest dirty index so the
                            // region covers one contiguous run. The end index is excluded here
                            // because it was already added.
                            for (int j9 = l5; j9 < j6; j9++) {
                                rect.addPoint(downXPositions[j9], downYPositions[j9]);
                                rect.addPoint(downXPositions[j9] + downWidths[j9], downYPositions[j9] + downHeights[j9]);
                            }
                            for (int k9 = k6; k9 < l6; k9++) {
                                rect.addPoint(xPositions[k9], yPositions[k9]);
                                rect.addPoint(xPositions[k9] + widths[k9], yPositions[k9] + heights[k9]);
                            }
                            // If nothing was marked but the item count changed, the old glyph at j
                            // is repainted with 4 px on each side.
                            if (rect.size() == 0 && j != Math.max(annotation.getItemCount(), 0)) {
                                if (j < j5) {
                                    rect.addPoint(downXPositions[j] - 4, downYPositions[j]);
                                    rect.addPoint(downXPositions[j] + downWidths[j] + 4, downYPositions[j] + downHeights[j]);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception exception2) {
                    jiLogManager.handleException(logName, exception2);
                }
                // Cut, copy and selection delete ask for a full redraw instead of a computed
                // region.
                if (flag4) {
                    annotation.setRedrawNeeded(true);
                } else {
                    // Region points are relative to the layout box. b11 is its left edge and l9
                    // its bottom edge; min and max keep both right when width or height is
                    // negative.
                    int b11 = (int) Math.min(layoutBounds.x, layoutBounds.x + layoutBounds.width);
                    int l9 = (int) Math.max(layoutBounds.y, layoutBounds.y + layoutBounds.height);
                    ui.awt.PointRegion poly = new ui.awt.PointRegion();
                    try {
                        // With neither flag set, y counts down from the top: l9 - (height - y).
                        // For bounds y=100 and height=50, l9=150 and a point at y=10 maps to 110.
                        // Otherwise y counts up from the bottom, so the same point maps to 140.
                        if ((annotation.isHorizontal() + annotation.isVertical()) == 0) {
                            for (int j10 = 0; j10 < rect.size(); j10++) {
                                ui.awt.FloatPoint point = rect.getPoint(j10);
                                poly.addPoint((int) (b11 + point.xCoord), (int) (l9 - (layoutBounds.height - point.yCoord)));
                            }
                        } else {
                            for (int k10 = 0; k10 < rect.size(); k10++) {
                                ui.awt.FloatPoint point2 = rect.getPoint(k10);
                                poly.addPoint((int) (b11 + point2.xCoord), (int) (l9 - point2.yCoord));
                            }
                        }
                    } catch (Exception exception3) {
                        jiLogManager.handleException(logName, exception3);
                    }
                    // The repaint rectangle ends up 4 px wider on the left and 6 px wider on the
                    // right. For x=20, w=30 it becomes x=16, w=40, with the right edge at 56
                    // instead of 50.
                    Rectangle rectangle = poly.getBounds();
                    rectangle.width += 2;
                    rectangle.x -= 4;
                    rectangle.width += 8;
                    // Silent annotations never add a repaint rectangle.
                    if (!annotation.isSilent())
                        shape.addRectangle(new ui.awt.BoundsShape(rectangle));
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        // The last-edit time is stamped for every key except navigation keys.
        if (!flag1)
            annotation.setLastTime(System.currentTimeMillis());
        return flag1;
    }

    /**
     * Returns "" when there is no view or on error. A null from the clipboard is passed through.
     */
    private final String readClipboardText() {
        String s = "";
        try {
            if (view != null) {
                // Cleared before the paste event is sent, so the wait below starts from a reset
                // state.
                ViewerUtil.clearReportState();
                // notify listeners Paste
                ui.awt.AwtThreads.createThread(logName, new EventTask());
                // Polls every 100 ms for at most 10000 ms in total, then reads whatever the
                // clipboard holds, ready or not.
                for (int j = 100, k = 0, l = 10000; !ViewerUtil.isClipboardReady() && k < l; valritor.util.TextUtil.sleep(j, 1002, logName))
                    k += j;
                s = ViewerUtil.getClipboardText();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
        return s;
    }

    /**
     * Built only once, so later changes to the tab-length setting are not picked up. A length of 0
     * gives an empty string, and on error the text stays null.
     */
    private final void initPaddingText() {
        try {
            if (paddingText == null) {
                char ac[] = new char[app.document.ViewerSettings.getInt(logName, app.document.ViewerSettings.annotationTabLength)];
                for (int i = 0; i < ac.length; i++)
                    ac[i] = ' ';
                paddingText = new String(ac);
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    private final void undoEdit(Annotation annotation, app.document.DocumentView document) {
        try {
            annotation.paste(document);
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    /**
     * flag publishes the copied text. flag1 removes the selection, or the whole text when nothing
     * is selected, and restores the caret index from before the edit.
     */
    private final String cutOrCopy(Annotation annotation, boolean flag, boolean flag1, app.document.DocumentView document) {
        String s = null;
        try {
            String s1 = annotation.getContents();
            if (!ViewerUtil.isNullOrEmpty(s1)) {
                s = copySelection(annotation, flag);
                if (!ViewerUtil.isNullOrEmpty(s) && s != null && flag1) {
                    int i = annotation.getCaretIndex();
                    annotation.beginEdit();
                    setText(document, annotation, s1.substring(0, annotation.getSelectionStart()) + s1.substring(annotation.getSelectionEnd() + 1));
                    annotation.clearSelection();
                    annotation.setCaretIndex(i);
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        return s;
    }

    /**
     * The selection is inclusive at both ends: "hello" with selection 1..3 gives "ell". With no
     * selection the whole text is returned.
     */
    public final String copySelection(Annotation annotation, boolean flag) {
        String s = null;
        try {
            String s1 = annotation.getContents();
            if (!ViewerUtil.isNullOrEmpty(s1)) {
                if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                    s = s1.substring(annotation.getSelectionStart(), annotation.getSelectionEnd() + 1);
                } else {
                    s = s1;
                }
                if (!ViewerUtil.isNullOrEmpty(s) && flag) {
                    annotation.setCopiedText(s);
                    if (view != null) {
                        view.dispatchRenderEvent(new ji.v1event.ClipboardEvent(view, 1, s));//tell listeners copy, if applicable
                    }
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        return s;
    }

    /**
     * Text is encoded and decoded through charset, so characters it cannot represent come back as
     * the charset's replacement. An unknown charset falls back to the text unchanged.
     */
    public final void insertText(AnnotationContext context, Annotation annotation, String sourceText, boolean replaceSelection, String charset) {
        try {
            if (!ViewerUtil.isNullOrEmpty(sourceText)) {
                String lastUsedText;
                String contents;
                String converted = sourceText;
                try {
                    if (charset != null) {
                        converted = new String(sourceText.getBytes(charset), charset);
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    converted = sourceText;
                }
                contents = annotation.getContents();
                if (ViewerUtil.isNullOrEmpty(contents))
                    contents = "";
                // The edit is begun only when replaceSelection is set. Tab passes false.
                if (replaceSelection)
                    annotation.beginEdit();
                if (ViewerUtil.isNullOrEmpty(contents)) {
                    setText(context, annotation, converted);
                    annotation.moveToLineEnd(false);
                } else if (annotation.isOverwrite()) {
                    setText(context, annotation, contents + converted);
                    annotation.extendToLineEnd(false);
                } else {
                    // The caret is clamped to the content length before splitting. It then moves
                    // right once for each inserted char.
                    lastUsedText = contents.substring(0, Math.min(annotation.getCaretIndex(), contents.length()));
                    String lastUsedLabel = contents.substring(Math.min(annotation.getCaretIndex(), contents.length()));
                    setText(context, annotation, lastUsedText + converted + lastUsedLabel);
                    for (int i = 0; i < converted.length(); i++) {
                        annotation.moveRight(false);
                    }
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    public final int layoutPosition(Annotation annotation, app.image.PageImage image) {
        return AnnotationLayout.computeLayout(annotation, image, scale, locked);
    }

    public final void setActive(boolean selected) {
        if (activeTool != null) {
            activeTool.setChecked(selected);
        }
    }

    /**
     * Also stores the flag. Returns false when there is no tool.
     */
    public final boolean setEnabled(boolean enabled) {
        enabled3 = enabled;
        if (activeTool != null) {
            return activeTool.applyChecked(enabled);
        }
        return false;
    }

    public final boolean disable() {
        return setEnabled(false);
    }

    /**
     * changed is true only between a press and the matching release.
     */
    public final void mousePressed2(MouseEvent event) {
        changed = true;
    }

    public final boolean isMousePressed() {
        return changed;
    }

    public final void mouseReleased2(MouseEvent event) {
        changed = false;
    }

    public final void setAnnotationAllowed(boolean flag) {
        if (jiLogManager.isTrace(23)) {
            jiLogManager.logText(logName, "ann allow g=" + flag);
        }
        // Atomic so the flag can be set from another thread.
        annotationAllowed.set(flag);
    }

    /**
     * Static, so the charset is shared by every editor.
     */
    public final void setCharset(String charset) {
        AnnotationEditor.cachedLabel = charset;
    }

    public final String getCharset() {
        return cachedLabel;
    }

    private String[] loadSourceLines(ji.document.datasource.DataSource source, AnnotationContext context, String titleKey, boolean multiSelect, boolean optionalSelection) throws Exception {
        try {
            String[] selectedLines = source.promptSelection(context.getDocumentConfig().isSet(app.document.ViewerSettings.annotationSuppressEmptyMessages), context.getComponent(), titleKey, logName, multiSelect, false);
            // A missing selection is an error unless it is optional. That FileNotFoundException is
            // rethrown, while any other failure is printed and yields null.
            if (!optionalSelection && selectedLines == null) {
                String message = source + "\n ----- " + getLocalizedString(286) + " -----";
                throw new FileNotFoundException(message);
            }
            return selectedLines;
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a status event of type 1. A null listener is ignored.
     */
    public final void fireStatus(ji.v1event.StatusListener statusListener, String message) {
        if (statusListener != null) {
            statusListener.statusChanged(new ji.v1event.StatusEvent(this, 1, message));
        }
    }

    public final void fireStatusEvent(ji.v1event.StatusListener statusListener, ji.v1event.StatusEvent event) {
        if (statusListener != null) {
            statusListener.statusChanged(event);
        }
    }

}
