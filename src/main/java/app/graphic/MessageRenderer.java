package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Panel that shows a message of one or more lines (split at line breaks) centred in a framed
 * box, sized to its text; used for the message the applet shows over its area. The line count
 * set by setLineCount is the least number of lines the box is high.
 */
public class MessageRenderer extends Component {

    private static final int MARGIN = 8;

    private final String logName;
    private final List<String> lines = new ArrayList<String>();
    private int lineCount = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    private int lineHeight = 0;
    private int ascent = 0;

    /**
     * @param framed not used: the box always has a frame
     * @param background the box colour
     * @param logName the viewer (log name)
     * @param flag1 not used by this renderer
     * @param flag2 not used by this renderer
     * @param flag3 not used by this renderer
     */
    public MessageRenderer(boolean framed, Color background, String logName, boolean flag1, boolean flag2, boolean flag3) {
        this.logName = logName;
        setBackground(background);
    }

    /** The least number of lines the box is high. */
    public void setLineCount(int lineCount) {
        this.lineCount = Math.max(0, lineCount);
    }

    /** Drops the text and the size. */
    public void reset() {
        lines.clear();
        textWidth = 0;
        textHeight = 0;
        setSize(0, 0);
    }

    /** Sets the text and measures it with the font metrics of g (of this component if g is null). */
    public void setText(String text, Graphics g) {
        lines.clear();
        StringTokenizer st = new StringTokenizer(text == null ? "" : text, "\n");
        while (st.hasMoreTokens()) {
            lines.add(st.nextToken());
        }
        FontMetrics fm = g != null ? g.getFontMetrics(getFont() != null ? getFont() : g.getFont())
                : getFontMetrics(getFont());
        lineHeight = fm.getHeight();
        ascent = fm.getAscent();
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, fm.stringWidth(line));
        }
        textWidth = w + 2 * MARGIN;
        textHeight = Math.max(lines.size(), lineCount) * lineHeight + 2 * MARGIN;
    }

    public int getTextWidth() {
        return textWidth;
    }

    public int getTextHeight() {
        return textHeight;
    }

    @Override
    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(getBackground() != null ? getBackground() : Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.gray);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(getForeground() != null ? getForeground() : Color.black);
        FontMetrics fm = g.getFontMetrics();
        int y = (h - lines.size() * lineHeight) / 2 + ascent;
        for (String line : lines) {
            g.drawString(line, (w - fm.stringWidth(line)) / 2, y);
            y += lineHeight;
        }
    }

    @Override
    public String toString() {
        return "MessageRenderer(" + logName + ", " + lines.size() + " lines)";
    }
}
