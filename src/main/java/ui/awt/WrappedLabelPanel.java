/*
 * addText splits the text on the two-character backslash-n marker and passes each piece to
 * addWrappedLine, which either adds one label or packs BreakIterator line segments into several;
 * addLabel puts each label into the next GridBagLayout row. The rowIndex counter is the state they
 * share: it numbers the rows and marks which one comes first.
 */
package ui.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.text.BreakIterator;

import app.util.ViewerUtil;

/**
 * A panel which wraps text into label components, one per row,
 * breaking lines once they reach maxLineLength characters.
 * A literal "\n" sequence in the text forces a line break.
 * Labels are anchored according to the orientation (LTR or RTL)
 * of the panel.
 */

public class WrappedLabelPanel extends Panel {

    /**
     * A piece no longer than this stays whole; longer pieces are packed so each emitted line stays
     * below it unless a single segment is longer.
     */
    private int maxLineLength = 40;

    private Insets insets;

    private boolean multiline;
    private int rowIndex;

    public WrappedLabelPanel() {
        super(new GridBagLayout());
        insets = new Insets(0, 0, 0, 0);

        rowIndex = 0;
    }

    public void addText(String inputText, String inputLocale) {

        int lastPosition = 0;
        // The Java literal is a backslash followed by n, two characters, which is why the scan
        // skips 2 past each match.
        int nextHardBreak = inputText.indexOf("\\n");

        int length = inputText.length();
        if (nextHardBreak != -1) {

            // Example: the six characters ab, backslash, n, c, d yield "ab", then with no further
            // marker the end 6 gives "cd"; a trailing marker ends the loop without an empty row.
            while (lastPosition < length) {
                String wrapThis = inputText.substring(lastPosition, nextHardBreak);
                addWrappedLine(wrapThis, inputLocale);
                lastPosition = nextHardBreak + 2;
                nextHardBreak = inputText.indexOf("\\n", lastPosition);
                if (nextHardBreak == -1) {
                    nextHardBreak = length;
                }
            }
        } else {
            addWrappedLine(inputText, inputLocale);
        }
    }

    private void addWrappedLine(String text, String inputLocale) {
        if (text.length() <= maxLineLength) {
            addLabel(text);

            return;
        }

        // Line-break rules follow the caller's locale string, converted by ViewerUtil.toLocale.
        BreakIterator checkLines = BreakIterator.getLineInstance(ViewerUtil.toLocale(inputLocale));
        checkLines.setText(text);
        int start = checkLines.first();
        int end = checkLines.next();

        int lineStartPosition = 0;
        StringBuffer line = new StringBuffer();
        String c = null;
        while (end != BreakIterator.DONE) {
            c = text.substring(start, end);
            lineStartPosition += c.length();
            // Example with limit 40: a pending 36-character line meeting a 5-character segment
            // reaches 41, so the 36 characters become a label and the new line starts with that
            // segment at count 5.
            if (lineStartPosition >= maxLineLength) {
                addLabel(line.toString());

                lineStartPosition = c.length();

                line = new StringBuffer();
                line.append(c);
            } else {
                line.append(c);
            }

            start = end;
            end = checkLines.next();
        }

        // Emits what remains after the last segment.
        if (line.length() != 0) {
            addLabel(line.toString());
        }
    }

    private void addLabel(String inputString) {
        // Trimming drops the spaces that line segments carry at their ends.
        Label result = new Label(inputString.trim());
        // The anchor is chosen from the panel's orientation at the moment the label is added.
        ComponentOrientation orientation = getComponentOrientation();
        result.setComponentOrientation(orientation);
        GridBagConstraints c = createConstraints(orientation, false);
        add(result, c);
        rowIndex++;
    }

    private GridBagConstraints createConstraints(ComponentOrientation o, boolean rtl) {
        // Rows after the first get ipady -5, shrinking their height so rows sit closer.
        int y = rowIndex == 0 ? 0 : -5;
        int top = 11;

        // multi-line text goes into the second column
        int x = multiline && !rtl ? 1 : 0;

        int anchor;
        // UNKNOWN is treated as left-to-right; the first row anchors to a top corner, later rows
        // to the middle of the side edge.
        if (o != ComponentOrientation.UNKNOWN && o != ComponentOrientation.LEFT_TO_RIGHT) {
            anchor = rowIndex == 0 ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
        } else {
            anchor = rowIndex == 0 ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        }

        // Each row fills its cell with weight 1.0 both ways, in column x and row rowIndex.
        return new GridBagConstraints(
                x, rowIndex,
                1, 1,
                1.0, 1.0,
                anchor, GridBagConstraints.BOTH, insets,
                0, y);
    }

    /**
     * The colour is also pushed to every child already added, which here are the labels.
     */
    public void setForeground(Color newColor) {
        super.setForeground(newColor);
        Component[] labels = getComponents();
        for (int i = 0; i < labels.length; i++) {
            labels[i].setForeground(newColor);
        }
    }
}
