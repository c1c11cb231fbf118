package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import font.FontSpec;
import ji.res.Messages;
import ji.v1base.BaseDialog;
import valritor.logging.jiLogManager;

/**
 * Modal font chooser: a list of the system font families, a size, bold, italic, underline and
 * strikethrough, and a preview line. Starts from the font list item if one is given, else from
 * the current font. After it closes, the getters report the chosen font and how it was chosen.
 */
public class FontDialog extends BaseDialog implements ActionListener, ItemListener {

    private final List families = new List(12, false);
    private final TextField sizeField = new TextField(4);
    private final Checkbox boldBox = new Checkbox("B");
    private final Checkbox italicBox = new Checkbox("I");
    private final Checkbox underlineBox = new Checkbox("U");
    private final Checkbox strikethroughBox = new Checkbox("S");
    private final Label preview = new Label("AaBbYyZz 123", Label.CENTER);
    private final Button okButton;
    private final Button cancelButton;
    private final double scale;
    private final boolean antialias;
    private final String fontSource;

    private boolean okPressed = false;
    private boolean previewed = false;
    private boolean fontFromList = false;
    private FontSpec chosenFont = null;

    /**
     * @param current the font in use (used when no list item is given)
     * @param listItem the font list item in use, or null
     * @param textRect the text area the font is for (not used by the AWT dialog)
     * @param parent the component the dialog is for
     * @param fontSource where the font comes from; reported back unchanged
     * @param scale zoom applied to the preview size (ignored unless positive)
     * @param log whether the choice is written to the log
     */
    public FontDialog(Frame frame, String logName, Font current, FontSpec listItem, Rectangle textRect, Component parent,
            String fontSource, double scale, boolean log) {
        super(logName, frame, "", true);
        this.scale = scale > 0 ? scale : 1.0;
        this.fontSource = fontSource;
        this.antialias = listItem == null || listItem.antialias;
        String family = listItem != null && listItem.family != null ? listItem.family : current != null ? current.getFamily() : "Dialog";
        int size = listItem != null && listItem.size > 0 ? listItem.size : current != null ? current.getSize() : 12;
        boolean bold = listItem != null ? listItem.bold : current != null && current.isBold();
        boolean italic = listItem != null ? listItem.italic : current != null && current.isItalic();
        boolean underline = listItem != null && listItem.underline;
        boolean strikethrough = listItem != null && listItem.strikethrough;

        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < names.length; i++) {
            families.add(names[i]);
            if (names[i].equalsIgnoreCase(family)) {
                families.select(i);
            }
        }
        sizeField.setText(String.valueOf(size));
        boldBox.setState(bold);
        italicBox.setState(italic);
        underlineBox.setState(underline);
        strikethroughBox.setState(strikethrough);

        okButton = new Button(Messages.getMessage(232, logName));
        cancelButton = new Button(Messages.getMessage(235, logName));

        Panel options = new Panel(new FlowLayout(FlowLayout.LEFT));
        options.add(sizeField);
        options.add(boldBox);
        options.add(italicBox);
        options.add(underlineBox);
        options.add(strikethroughBox);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        Panel south = new Panel(new BorderLayout());
        south.add(options, BorderLayout.NORTH);
        south.add(preview, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        getContainer().setLayout(new BorderLayout());
        getContainer().add(families, BorderLayout.CENTER);
        getContainer().add(south, BorderLayout.SOUTH);

        families.addItemListener(this);
        boldBox.addItemListener(this);
        italicBox.addItemListener(this);
        underlineBox.addItemListener(this);
        strikethroughBox.addItemListener(this);
        sizeField.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        updatePreview();
        previewed = false;
        pack();
        // Centred on the parent when it is on screen, else on the screen.
        setLocationRelativeTo(parent != null && parent.isShowing() ? parent : null);
        if (log) {
            jiLogManager.logText(logName, "Font dialog opened with " + family + " " + size);
        }
    }

    private Font currentFont() {
        String family = families.getSelectedItem();
        if (family == null) {
            family = "Dialog";
        }
        int size;
        try {
            size = Integer.parseInt(sizeField.getText().trim());
        } catch (NumberFormatException e) {
            size = 12;
        }
        int style = (boldBox.getState() ? Font.BOLD : 0) | (italicBox.getState() ? Font.ITALIC : 0);
        return new Font(family, style, Math.max(1, size));
    }

    private void updatePreview() {
        Font f = currentFont();
        preview.setFont(f.deriveFont((float) (f.getSize() * scale)));
        previewed = true;
        pack();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == families) {
            fontFromList = true;
        }
        updatePreview();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            Font f = currentFont();
            chosenFont = new FontSpec(f.getFamily(), f.getSize(), f.isBold(), f.isItalic(), antialias, f);
            chosenFont.setFlags(underlineBox.getState(), strikethroughBox.getState());
            okPressed = true;
            dispose();
        } else if (e.getSource() == cancelButton) {
            dispose();
        } else {
            updatePreview();
        }
    }

    /** The chosen font, or null when cancelled. */
    public FontSpec getChosenFont() {
        return chosenFont;
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public String getFontSource() {
        return fontSource;
    }

    /** True when a family was picked from the list. */
    public boolean isFontFromList() {
        return fontFromList;
    }

    /** Index of the selected family in the list, or -1. */
    public int getFontIndex() {
        return families.getSelectedIndex();
    }

    /** True when the preview was updated after the dialog opened. */
    public boolean isPreviewed() {
        return previewed;
    }

    @Override
    public String getDialogName() {
        return "Font";
    }

    @Override
    public void onDispose() {
        super.dispose();
    }
}
