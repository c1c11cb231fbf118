package app.graphic;

import java.awt.Font;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.im.InputContext;

import ji.v1base.InputField;

/**
 * One-line text input of a viewer with an optional length limit. The input context is the one
 * AWT gives the field; the third flag is not used by this AWT field.
 */
public class TextInput extends InputField {

    private int maxLength = -1;

    public TextInput(InputContext context, Font font, String name, boolean masked, boolean editable, boolean unused) {
        super(name);
        if (font != null) {
            setFont(font);
        }
        if (masked) {
            setEchoChar('*');
        }
        setEditable(editable);
        addTextListener(new TextListener() {
            @Override
            public void textValueChanged(TextEvent e) {
                String text = getText();
                if (maxLength >= 0 && text.length() > maxLength) {
                    setText(text.substring(0, maxLength));
                    setCaretPosition(maxLength);
                }
            }
        });
    }

    /** Longest text the field keeps; a negative value means no limit. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void clearText() {
        setText("");
    }

    public int getPreferredWidth() {
        return getPreferredSize().width;
    }

    public int getPreferredHeight() {
        return getPreferredSize().height;
    }
}
