/*
 * Shows a modal-looking color picker made of a shaded hue spectrum, a 10 by 6 grid of swatches, a
 * brightness slider, an optional cross panel and two preview strips, with OK and Cancel buttons
 * below. Mouse events on the spectrum, swatches and cross pass through one shared handler.
 * Hovering calls setPreviewColor, and clicking or releasing calls setColor, which stores a base
 * color that the slider then scales. Closing by button, key, double-click or window close goes
 * through finish, which hands the editor's toText string to the listener and disposes the dialog.
 * Inner classes read and write the outer accepted, initialColorText, simpleMode, useRgbInput and
 * lowerTitle fields, so init must set the mode flags before the editor panel is built.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import ji.applet.support.DebugLog;
import ji.res.Messages;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1base.JiPanel;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Dialog for picking a color from a spectrum or from color swatches.
 * The chosen color is reported to the listener as an "r, g, b" string.
 */
public class ColorChooserDialog extends BaseDialog {

    /**
     * Both buttons are created in init and released and set to null by disposeComponents, so later
     * code must null-check them.
     */
    private DialogButton okButton, cancelButton;
    private ColorEditorPanel colorEditor = null;
    private JiPanel buttonPanel = null;
    /**
     * Receives colorSelected from finish. When it is null, finish only disposes the dialog.
     */
    private DialogBox colorListener = null;
    /**
     * Set to true by accept, by the Enter key, by a double-click in the editor, or by clicking the
     * button whose label matches lowerTitle. Any other key or button sets it to false, and
     * isAccepted exposes it.
     */
    private boolean accepted = false;
    /**
     * Text form of the starting color from ViewerUtil.colorToString, turned back into a Color when
     * the editor is built. The cancel paths reset it to null.
     */
    private java.lang.String initialColorText = null;
    /**
     * When true, toText reports numbers even for an unspecified color, and the preview strips keep
     * showing a color instead of falling back to default colors.
     */
    private boolean useRgbInput = false;
    /**
     * Simple mode hides the spectrum and slider, moves the swatches to the left edge, simplifies
     * the swatch colors and removes one 22-pixel row from the editor height.
     */
    private boolean simpleMode = false;
    private String okLabel = null;
    /**
     * Lower-cased, normalized form of okLabel. DialogButton compares its own label against it to
     * tell OK from Cancel.
     */
    private String lowerTitle = null;

    /**
     * Both constructors differ only in the owner type, Frame or Dialog, and hand every argument to
     * init.
     */
    public ColorChooserDialog(Frame toFrame, DialogBox colorListener, java.lang.String title, java.awt.Component currentAppearance, StatusListener2 appHandle, Color initialColor, boolean showCross, boolean unspecified, boolean rgbInput, boolean simpleMode, String appId) {
        super(appId, toFrame, title, false);
        init(colorListener, title, currentAppearance, appHandle, initialColor, showCross, unspecified, rgbInput, simpleMode, appId);
    }

    public ColorChooserDialog(Dialog toFrame, DialogBox colorListener, java.lang.String title, java.awt.Component currentAppearance, StatusListener2 appHandle, Color initialColor, boolean showCross, boolean unspecified, boolean rgbInput, boolean simpleMode, String appId) {
        super(appId, toFrame, title, false);
        init(colorListener, title, currentAppearance, appHandle, initialColor, showCross, unspecified, rgbInput, simpleMode, appId);
    }

    /**
     * Builds the button row and the editor, lays them out and centers the dialog. A failure
     * anywhere is logged and swallowed, which can leave the dialog partly built.
     */
    public void init(DialogBox colorListener, java.lang.String title, java.awt.Component currentAppearance, StatusListener2 appHandle, Color initialColor, boolean showCross, boolean unspecified, boolean rgbInput, boolean simpleMode, String appId) {
        try {
            // These must be assigned before ColorEditorPanel is constructed further down, because
            // its constructor reads simpleMode and useRgbInput from this outer instance.
            this.simpleMode = simpleMode;
            this.useRgbInput = rgbInput;

            // A null initial color leaves the text null, and that null is what gets converted back
            // when the editor is created.
            if (null != initialColor) {
                this.initialColorText = ViewerUtil.colorToString(initialColor);
            } else {
                this.initialColorText = null;
            }

            this.buttonPanel = new JiPanel(appId,
                    new FlowLayout(FlowLayout.RIGHT));
            this.colorListener = colorListener;
            this.okLabel = Messages.getString(232, appId);
            this.lowerTitle = ViewerUtil.normalizeLabel(this.okLabel.toLowerCase());

            this.okButton = new DialogButton(appId, this.okLabel);
            // One key handler is attached to each button and to the dialog itself, so pressing a
            // key ends the dialog wherever focus sits.
            this.okButton.addKeyListener(new DialogKeyHandler());
            addKeyListener(new DialogKeyHandler());
            this.buttonPanel.add(this.okButton);

            this.cancelButton = new DialogButton(appId, Messages.getString(235, appId));
            this.cancelButton.addKeyListener(new DialogKeyHandler());
            this.buttonPanel.add(this.cancelButton);

            getContainer().setLayout(new BorderLayout());
            // Assigns colorEditor inside the add call. The color goes through its text form and
            // back before it reaches the editor.
            getContainer().add("Center", this.colorEditor = new ColorEditorPanel(appId, ViewerUtil.stringToColor(this.initialColorText), showCross, unspecified));
            getContainer().add("South", this.buttonPanel);
            // Packing first gives centerOnScreen a laid-out window. The overridden getSize still
            // decides the final bounds.
            pack();

            addWindowListener(new WindowCloseHandler());
            centerOnScreen();
            setResizable(false);
            // This is called last so the overriding setBackground can pass the color to the
            // buttons, the button panel and the editor, which all exist by now.
            setBackground(ThreadUtil.getAppearance(
                    appId).getBackgroundColor());
        } catch (Exception e) {
            jiLogManager.handleException(appId, e);
        }
    }

    /**
     * Reflects how the dialog last ended. Read it after the listener's colorSelected, because
     * finish reports the text whether or not the color was accepted.
     */
    public boolean isAccepted() {
        return this.accepted;
    }

    @Override
    public void onDispose() {
        try {
            hide();
            disposeComponents();

            try {
                super.dispose();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            jiLogManager.handleException(super.appKey, e);
        }
    }

    @Override
    public void requestFocus() {
        try {
            if (ThreadUtil.isFocusSupported()) {
                ThreadUtil.requestFocus(this.okButton);
            }
        } catch (Exception e) {
            jiLogManager.handleException(super.appKey, e);
        }
    }

    /**
     * Each component is released in its own try block, so a failure on one still lets the others
     * be released. Nulling each field makes a repeated call skip the work already done. Flushing
     * the editor also flushes the outer buttonPanel.
     */
    public void disposeComponents() {
        try {
            if (null != this.okButton) {
                this.okButton.flush();
                this.okButton = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(
                    super.appKey, e);
        }

        try {
            if (null != this.cancelButton) {
                this.cancelButton.flush();
                this.cancelButton = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(
                    super.appKey, e);
        }

        try {
            if (null != this.colorEditor) {
                this.colorEditor.flush();
                this.colorEditor = null;
            }

            this.buttonPanel = null;
        } catch (Exception e) {
            jiLogManager.handleException(super.appKey, e);
        }
    }

    /**
     * Places the window at the screen center using the overridden getSize. For example, a 1920 by
     * 1080 screen and a 325 by 250 dialog give x = 960 - 162 = 798 and y = 540 - 125 = 415, with
     * integer halves.
     */
    private void centerOnScreen() {
        try {
            pack();
            Dimension size = getSize();
            setBounds(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - size.width / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - size.height / 2, size.width, size.height);
        } catch (Exception e) {
            jiLogManager.handleException(super.appKey, e);
        }
    }

    @Override
    public Dimension getSize() {
        if (allowsClose()) {
            if (this.simpleMode) {
                return new Dimension(325, 250);
            } else {
                return new Dimension(325, 250);
            }
        } else {
            return super.getSize();
        }
    }

    @Override
    public void show() {
        try {
            ThreadUtil.applyDefaultColors(this, super.appKey);
            super.show();

            if (ThreadUtil.isFocusSupported()) {
                ThreadUtil.requestFocus(this.okButton);
            }
        } catch (Exception e) {
            jiLogManager.handleException(super.appKey, e);
        }
    }

    /**
     * Marks the result as accepted and closes exactly as an OK click does.
     */
    public void accept() {
        this.accepted = true;
        finish();
    }

    /**
     * Does nothing unless the dialog is visible. After the listener has run, the dialog is
     * disposed, and errors from dispose are ignored.
     */
    private void finish() {
        DebugLog.debug(super.appKey, "Requesting close of color");

        if (isVisible()) {
            try {
                if (null != this.colorListener) {
                    try {
                        // The unspecified flag is handed to Dialogs before colorSelected runs. The
                        // listener then receives toText, which is an empty string for an
                        // unspecified color unless RGB input is on.
                        Dialogs.setColorCancelled(this.colorEditor.isUnspecified());
                        this.colorListener.colorSelected(this, this.colorEditor.toText());
                    } catch (Exception e) {
                        jiLogManager.handleException(
                                super.appKey, e);
                    }
                }

                try {
                    dispose();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                jiLogManager.handleException(super.appKey, e);
            }
        }
    }

    @Override
    public void setBackground(Color background) {
        try {
            if (null != background) {
                super.setBackground(background);

                if (null != this.buttonPanel) {
                    this.buttonPanel.setBackground(background);
                }

                if (null != this.okButton) {
                    this.okButton.setBackground(background);
                }

                if (null != this.cancelButton) {
                    this.cancelButton.setBackground(background);
                }

                if (null != this.colorEditor) {
                    this.colorEditor.setBackground(background);
                }

                repaint();
            }
        } catch (Exception e) {
            jiLogManager.handleException(
                    super.appKey, e);
        }
    }

    @Override
    public String getDialogName() {
        return "Color";
    }

    /**
     * Small panel that draws an X over its body. Clicking it selects the "unspecified" state: the
     * mouse handler passes true for unspecified when the event comes from this class.
     */
    class CrossPanel extends JiPanel {

        public CrossPanel(String appId) {
            super(appId);
        }

        @Override
        public void paint(java.awt.Graphics g) {
            try {
                super.paint(g);
                drawCross(g);
            } catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void paintComponentBody(java.awt.Graphics g) {
            try {
                super.paintComponentBody(g);
                drawCross(g);
            } catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Draws both diagonals inset 5 pixels from each edge, in the appearance line color. On a
         * 20 by 20 panel this gives lines from (5,5) to (15,15) and from (15,5) to (5,15).
         */
        public void drawCross(java.awt.Graphics g) {
            try {
                Dimension size = getSize();
                g.setColor(ThreadUtil.getAppearance(this.parentId).getLineColor());
                int crossSize = 5;
                g.drawLine(crossSize, crossSize, size.width - crossSize, size.height - crossSize);
                g.drawLine(size.width - crossSize, crossSize, crossSize, size.height - crossSize);
            } catch (Exception e) {
                jiLogManager.handleException(this.parentId, e);
            }
        }
    }

    /**
     * Builds the spectrum image on the first paint, keeps its ARGB pixels and reuses both. colorAt
     * reads the color under a point from the same pixels.
     */
    class ColorSpectrumPanel extends JiPanel {
        public ColorSpectrumPanel(String appId) {
            super(appId);
        }

        /**
         * Stay null and zero until the first paintGradient. A colorAt call before that fails
         * inside its try block and returns black.
         */
        private int[] pixels = null;
        private Image gradientImage = null;
        private int pixelWidth = 0, pixelHeight = 0;

        /**
         * Drops the cached image and pixels. The next paint rebuilds them at the current size.
         */
        @Override
        public final void flush() {
            try {
                this.pixels = null;
                this.gradientImage = null;
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        @Override
        public void paint(java.awt.Graphics g) {
            try {
                super.paint(g);
                paintGradient(g);
            } catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void paintComponentBody(java.awt.Graphics g) {
            try {
                super.paintComponentBody(g);
                paintGradient(g);
            } catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Turns a panel point into a row-major index after removing the 2-pixel border offset that
         * paintGradient also uses. For example, (12,7) with pixelWidth 116 gives x 10 and y 5, so
         * the index is 5 * 116 + 10 = 590. An index outside the array is logged, and the method
         * returns black.
         */
        public final Color colorAt(Point mousePoint) {
            String remove = "";
            try {
                Dimension size = getSize();

                // Adjust for border
                int xPoint = mousePoint.x - 2, yPoint = mousePoint.y - 2;
                int lookupPos = yPoint * this.pixelWidth + xPoint;
                return new Color(this.pixels[lookupPos]);
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
                return new Color(0, 0, 0);
            }
        }

        /**
         * Fills the area inside a 2-pixel border with six hue bands. In the top half, rows fade
         * from black at row 0 to full saturation at the middle row. In the bottom half, rows fade
         * to white at the last row. With the editor's 120 by 152 bounds, the area is 116 by 148,
         * bands are 19 wide and maxLevel is 74. An area under 6 wide or 2 high makes a divisor
         * zero, and the exception is logged.
         */
        private void paintGradient(java.awt.Graphics g) {
            try {
                if (null == this.gradientImage) {
                    // Determine drawable area within border (2-pixel X,Y)
                    Dimension size = getSize();
                    size.width -= 4;
                    size.height -= 4;

                    this.pixels = new int[size.width * size.height];
                    int currentColor = -1;

                    // Six color bands across the width
                    int colorWidth = size.width / (2 * 3);
                    int colorTypeCount = 0;
                    int maxLevel = size.height / 2;
                    int levelStep = 255 / maxLevel;
                    int redValue = 0, greenValue = 0, blueValue = 0, isEven = 0;

                    // Each row restarts at band 0 with red at full and green and blue at base.
                    // Each band then moves one channel: green up, red down, blue up, green down,
                    // red up, blue down.
                    for (int row = 0; row < size.height; row++) {
                        colorTypeCount = 0;
                        currentColor = 0;
                        int colorLevel = 255 * row / maxLevel;
                        isEven = 0;

                        // In the lower half the base level rises with the row
                        int base = 0;

                        // Below the middle, base rises from 0 toward 255. For example, row 111
                        // gives 255 * 37 / 74 = 127, so every channel stays between 127 and 255
                        // and the colors turn pastel.
                        if (row > maxLevel) {
                            base = 255 * (row - maxLevel) / maxLevel;
                        }
                        redValue = 255;
                        greenValue = base;
                        blueValue = base;

                        // In the top half, maxColor grows with the row and caps every channel. Row
                        // 0 is all black. At row 37, maxColor is 127, and band 0 column 10 gives
                        // green 127 * 10 / 19 = 66, so the pixel is (127, 66, 0) after red is
                        // clamped. Below the middle, maxColor is always 255.
                        int maxColor = Math.min(colorLevel, 255);
                        maxColor = Math.max(maxColor, 0);

                        for (int col = 0; col < size.width; col++) {
                            if (row <= maxLevel) {
                                int colorValue = maxColor * colorTypeCount / colorWidth;

                                switch (currentColor) {
                                    case 0:
                                        greenValue = base + colorValue;
                                        break;
                                    case 1:
                                        redValue = base + maxColor - colorValue;
                                        break;
                                    case 2:
                                        blueValue = base + colorValue;
                                        break;
                                    case 3:
                                        greenValue = base + maxColor - colorValue;
                                        break;
                                    case 4:
                                        redValue = base + colorValue;
                                        break;
                                    case 5:
                                        blueValue = base + maxColor - colorValue;
                                }
                            } else {
                                // Color mapping for lighter colors lower half
                                int colorValue = (255 - base) * colorTypeCount / colorWidth;

                                switch (currentColor) {
                                    case 0:
                                        greenValue = base + colorValue;
                                        break;
                                    case 1:
                                        redValue = 255 - colorValue;
                                        break;
                                    case 2:
                                        blueValue = base + colorValue;
                                        break;
                                    case 3:
                                        greenValue = 255 - colorValue;
                                        break;
                                    case 4:
                                        redValue = base + colorValue;
                                        break;
                                    case 5:
                                        blueValue = 255 - colorValue;
                                }
                            }

                            redValue = Math.max(Math.min(redValue, maxColor), 0);
                            greenValue = Math.max(Math.min(greenValue, maxColor), 0);
                            blueValue = Math.max(Math.min(blueValue, maxColor), 0);

                            int arrayPos = row * size.width + col;
                            // The 255 in the top byte makes each pixel opaque under the default
                            // RGB color model used for the image.
                            this.pixels[arrayPos] = (255 << 24) | (redValue << 16) | (greenValue << 8) | blueValue;

                            // After six bands of 19 columns (114 columns), currentColor reaches 6.
                            // No case matches, so the last 2 columns of a 116-wide row repeat the
                            // final band's values.
                            if (++colorTypeCount >= colorWidth) {
                                colorTypeCount = 0;
                                currentColor++;
                            }
                        }
                    }

                    this.pixelWidth = size.width;
                    this.pixelHeight = size.height;
                    // Uses offset 0 and a scan width equal to the row width, which matches the row
                    // * width + col layout written above.
                    MemoryImageSource imageMap = new MemoryImageSource(size.width, size.height, ColorModel.getRGBdefault(), this.pixels, 0, size.width);
                    this.gradientImage = Toolkit.getDefaultToolkit().createImage(imageMap);
                }

                // Drawn at (2,2) so the image sits inside the border. colorAt subtracts this same
                // offset.
                g.drawImage(this.gradientImage, 2, 2, null);
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }
    }

    /**
     * Lays out its children by hand with a null layout. The spectrum sits on the left,
     * swatchAreaWidth wide. The swatch grid is on its right. The slider, optional cross, previews
     * and labels go beneath. It holds the base color picked and the slider level that scales it
     * into the reported color.
     */
    class ColorEditorPanel extends JiPanel {

        java.awt.Label[] labels = null;
        java.awt.Dimension preferredSize;
        java.awt.Label rgbLabel = new Label(), hexLabel = new Label();
        ColorSpectrumPanel spectrum = null;
        ColorEditorMouseHandler mouseHandler = new ColorEditorMouseHandler();
        int columns = 10;
        int swatchAreaWidth = 120;
        /**
         * 10 columns times 6 color rows gives 60 swatches, one panel each.
         */
        JiPanel[] swatches = new JiPanel[(this.columns * 6)];
        CrossPanel crossPanel = null;
        /**
         * previewPanel and rgbLabel show the committed color from setColor. valuePreview and
         * hexLabel show the hovered color from setPreviewColor.
         */
        JiPanel previewPanel = null;
        ScrollBar slider;
        SliderListener sliderListener = new SliderListener();
        boolean showCross = false;
        boolean isUnspecified = false;
        JiPanel valuePreview = null;
        /**
         * A slider value of 50 is neutral. The component methods scale by sliderValue / sliderMax,
         * so at 50 they return the base values unchanged.
         */
        int sliderValue = 50, sliderMax = 50;
        /**
         * Base color from the last pick, before any slider scaling.
         */
        int redValue = 0, greenValue = 0, blueValue = 0;

        public boolean isUnspecified() {
            return this.isUnspecified;
        }

        @Override
        public void setBackground(Color background) {
            try {
                if (null != background) {
                    super.setBackground(background);
                    if (null != this.rgbLabel) {
                        this.rgbLabel.setBackground(background);
                    }
                    if (null != this.hexLabel) {
                        this.hexLabel.setBackground(background);
                    }
                    if (null != this.spectrum) {
                        this.spectrum.setBackground(background);
                    }
                    if (null != this.slider) {
                        this.slider.setBackground(background);
                    }
                    if (null != this.crossPanel) {
                        this.crossPanel.setBackground(background);
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException(this.parentId, e);
            }
            try {
                super.setBackground(background);

                if (null != this.labels) {
                    for (int labelPos = 0; labelPos < this.labels.length; labelPos++) {
                        if (null != this.labels[labelPos]) {
                            this.labels[labelPos].setBackground(background);
                            this.labels[labelPos].repaint();
                        }
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        /**
         * A non-zero base is scaled by slider/50: red 200 with the slider at 75 gives 300, which
         * is clamped to 255; at 25 it gives 100. A zero base instead rises with the slider above
         * 50: 75 gives 127, 100 gives 255, and anything at or below 50 gives 0.
         */
        private final int redComponent() {
            if (this.redValue > 0) {
                // Alter by level
                return Math.min(Math.max(this.redValue * this.sliderValue / this.sliderMax, 0), 255);
            } else {
                return Math.min(Math.max(255 * (this.sliderValue - 50) / this.sliderMax, 0), 255);
            }
        }

        /**
         * Same scaling as redComponent, applied to the green base.
         */
        private final int greenComponent() {
            if (this.greenValue > 0) {
                return Math.min(Math.max(this.greenValue * this.sliderValue / this.sliderMax, 0), 255);
            } else {
                return Math.min(Math.max(255 * (this.sliderValue - 50) / this.sliderMax, 0), 255);
            }
        }

        /**
         * Same scaling as redComponent, applied to the blue base.
         */
        private final int blueComponent() {
            if (this.blueValue > 0) {
                return Math.min(Math.max(this.blueValue * this.sliderValue / this.sliderMax, 0), 255);
            } else {
                return Math.min(Math.max(255 * (this.sliderValue - 50) / this.sliderMax, 0), 255);
            }
        }

        /**
         * Returns an empty string for an unspecified color unless RGB input is on. Otherwise it
         * returns the slider-scaled components, for example "200, 0, 100" for that base with the
         * slider at 50.
         */
        public final String toText() {
            if (this.isUnspecified && !useRgbInput) {
                return "";
            } else {
                return "" + redComponent() + ", " + greenComponent() + ", " + blueComponent();
            }
        }

        /**
         * Stores the base color and updates the committed label and preview strip. It then pushes
         * sliderValue into the slider, so a reset to 50 by a mouse handler shows up on the slider
         * too.
         */
        public void setColor(int red, int green, int blue, boolean unspecified) {
            try {
                this.redValue = red;
                this.greenValue = green;
                this.blueValue = blue;
                this.isUnspecified = unspecified;

                if (null != this.rgbLabel) {
                    // An unspecified color shows the message text instead of numbers. The strip
                    // keeps a color only in RGB input mode and otherwise falls back to default
                    // colors.
                    if (unspecified) {
                        this.rgbLabel.setText("  (" + Messages.getString(491, this.parentId) + ")");

                        if (useRgbInput) {
                            this.previewPanel.setBackground(new Color(redComponent(), greenComponent(), blueComponent()));
                        } else {
                            ThreadUtil.applyDefaultColors(this.previewPanel, this.parentId);
                        }
                    } else {
                        this.rgbLabel.setText("  (" + redComponent() + ", " + greenComponent() + ", " + blueComponent() + ")");
                        this.previewPanel.setBackground(new Color(redComponent(), greenComponent(), blueComponent()));
                    }

                    this.previewPanel.repaint();
                }

                this.slider.setValue(this.sliderValue);
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        /**
         * Returns the hover strip to default colors. It runs when the pointer leaves a pickable
         * panel.
         */
        public void refreshPreview() {
            try {
                ThreadUtil.applyDefaultColors(this.valuePreview, this.parentId);
                this.valuePreview.repaint();
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        /**
         * Shows the hovered color without slider scaling and does not change the committed base.
         */
        public void setPreviewColor(int red, int green, int blue, boolean unspecified) {
            try {
                if (null != this.hexLabel) {
                    if (unspecified) {
                        this.hexLabel.setText("(" + Messages.getString(491, this.parentId) + ")");

                        if (useRgbInput) {
                            this.valuePreview.setBackground(new Color(red, green, blue));
                        } else {
                            ThreadUtil.applyDefaultColors(this.valuePreview, this.parentId);
                        }
                    } else {
                        this.hexLabel.setText("(" + red + ", " + green + ", " + blue + ")");
                        this.valuePreview.setBackground(new Color(red, green, blue));
                    }

                    this.valuePreview.repaint();
                }
            } catch (Exception e) {
                jiLogManager.handleException(this.parentId, e);
            }
        }

        /**
         * Builds every child, places the 60 swatches and derives all other bounds from the number
         * of grid rows. It ends by committing the initial color. Any failure is logged, and the
         * panel stays partly built.
         */
        public ColorEditorPanel(String appId, Color initialColor, boolean showCross, boolean unspecified) {
            super(appId);
            try {
                this.slider = new ScrollBar(0, 1, appId);
                this.showCross = showCross;
                this.isUnspecified = unspecified;
                this.valuePreview = new JiPanel(appId);
                this.previewPanel = new JiPanel(appId);

                this.crossPanel = new CrossPanel(appId);
                this.spectrum = new ColorSpectrumPanel(appId);

                // In simple mode, the spectrum and slider get no listeners. A zero swatchAreaWidth
                // moves the grid to the left edge.
                if (simpleMode) {
                    // No spectrum in simple color chooser
                    this.swatchAreaWidth = 0;
                } else {
                    this.spectrum.addMouseListener(this.mouseHandler);
                    this.spectrum.addMouseMotionListener(this.mouseHandler);
                    this.slider.addAdjustmentListener(this.sliderListener);
                }
                this.rgbLabel.setAlignment(Label.LEFT);
                this.hexLabel.setAlignment(Label.LEFT);
                ThreadUtil.applyDefaultColors(this.rgbLabel, appId);
                ThreadUtil.applyDefaultColors(this.hexLabel, appId);
                this.spectrum.setBorderWidth(0);
                this.valuePreview.setBorderWidth(2);
                refreshPreview();
                this.previewPanel.setBorderWidth(2);
                this.crossPanel.setBorderWidth(2);
                // With no layout manager, each child must receive explicit bounds before it is
                // added.
                setLayout(null);

                int column = 0, xPos = 0, yPos = 0;
                int rows = 0, gridRows = 0;

                gridRows = this.swatches.length / this.columns;
                int dividerWidth = 255, redDrop = 0, greenDrop = 0, blueDrop = 0;

                // colorToDrop keeps the starting value of each column. A column whose starting
                // value is 0 is never darkened.
                int[] colorToDrop = new int[this.columns];
                int[] rgb = new int[colorToDrop.length];
                rgb[0] = -1;
                rgb[1] = Color.lightGray.getRGB();
                rgb[2] = -10000537;
                rgb[3] = Color.red.getRGB();
                rgb[4] = -26368;
                rgb[5] = Color.yellow.getRGB();
                rgb[6] = Color.green.getRGB();
                rgb[7] = Color.cyan.getRGB();
                rgb[8] = Color.blue.getRGB();
                rgb[9] = Color.magenta.getRGB();

                // Keep a copy of the initial colors
                for (int c = 0; c < colorToDrop.length; c++) {
                    colorToDrop[c] = rgb[c];
                }

                int rowPos = 0, levelPos = 0;

                // Lays out 10 swatches per row. rowPos selects the column's current color, and
                // column drives the x position. With the spectrum shown, column 3 of row 2 lands
                // at x = 66 + 120 + 2 = 188 and y = 44.
                for (int colorPos = 0; colorPos < this.swatches.length; colorPos++) {
                    this.swatches[colorPos] = new JiPanel(appId);
                    this.swatches[colorPos].addMouseListener(this.mouseHandler);
                    this.swatches[colorPos].addMouseMotionListener(this.mouseHandler);
                    this.swatches[colorPos].setBorderWidth(2);
                    // Add 2 to position color swatches to the right of the color spectrum panel
                    this.swatches[colorPos].setBounds(xPos + this.swatchAreaWidth + 2, yPos, 20, 20);

                    if (simpleMode) {
                        this.swatches[colorPos].setBackground(ViewerUtil.simplifyColor(new Color(rgb[rowPos])));
                    } else {
                        this.swatches[colorPos].setBackground(new Color(rgb[rowPos]));
                    }
                    add(this.swatches[colorPos]);

                    column++;
                    rowPos++;
                    // After each row, every non-zero channel of each column drops by 21 and is
                    // floored at 0. Pure red therefore gives 255, 234, 213, 192, 171 and 150 down
                    // the six rows. A channel that reaches 0 stays at 0.
                    if (rowPos >= this.columns) {
                        // We've reached the end of one spectra line
                        levelPos++;
                        rowPos = 0;

                        for (int c = 0; c < rgb.length; c++) {
                            if (0 != colorToDrop[c]) {
                                int red = (rgb[c] >> 16) & 255, green = (rgb[c] >> 8) & 255, blue = (rgb[c] & 255);

                                // Drop toward black, not lower than 0
                                if (red != 0) {
                                    red -= 21;
                                }
                                if (green != 0) {
                                    green -= 21;
                                }
                                if (blue != 0) {
                                    blue -= 21;
                                }

                                rgb[c] = (255 << 24) | (Math.max(red, 0) << 16) | (Math.max(green, 0) << 8) | Math.max(blue, 0);
                            }
                        }
                    }

                    // Moves to the next 22-pixel line after 10 swatches. After the loop, rows is
                    // 6.
                    if (column >= this.columns) {
                        xPos = 0;
                        yPos += 22;
                        column = 0;
                        rows++;
                    } else {
                        xPos += 22;
                    }
                }

                // The extra row makes rows 7, so rows * 22 - 22 = 132 is the line just below the
                // grid, where the slider goes. The previews sit at 154 and hexLabel at 176.
                rows++;

                this.slider.updateValues(this.sliderValue, 1, 0, 100);
                // The spectrum spans the grid plus the slider line: 7 * 22 - 2 = 152 high and 120
                // wide.
                this.spectrum.setBounds(0, 0, this.swatchAreaWidth, rows * 22 - 2 /* -2 for border adjustment */);

                this.valuePreview.setBounds(0, rows * 22, this.swatchAreaWidth, 20);
                this.hexLabel.setBounds(0, rows * 22 + 22, this.swatchAreaWidth, 20);

                int sliderOffset = 0;
                if (showCross) {
                    sliderOffset = 22;
                }

                // xOffset is 110, or 88 when the cross takes the first 22 pixels of the slider
                // line. Non-simple rgbLabel then starts at 120 + 110 + 2 = 232 and is 220 - 112 =
                // 108 wide.
                int xOffset = 110 - sliderOffset;

                this.rgbLabel.setBounds(this.swatchAreaWidth + xOffset + 2, rows * 22, this.columns * 22 - xOffset - 2, 20);
                this.slider.setBounds(this.swatchAreaWidth + 2 + sliderOffset, rows * 22 - 22, this.columns * 22 - 2 - sliderOffset, 20);

                if (showCross) {
                    this.crossPanel.setBounds(this.swatchAreaWidth + 2, rows * 22 - 22, 20, 20);
                    this.crossPanel.addMouseListener(this.mouseHandler);
                    this.crossPanel.addMouseMotionListener(this.mouseHandler);
                }

                this.previewPanel.setBounds(this.swatchAreaWidth + 2, rows * 22, xOffset, 20);
                // Non-simple size is 120 + 220 = 340 wide and 154 + 44 = 198 high. Simple mode
                // subtracts 22 from the height.
                this.preferredSize = new Dimension(this.swatchAreaWidth + this.columns * 22, rows * 22 + 22 + 22);

                setBorderWidth(0);

                if (simpleMode) {
                    this.preferredSize.height -= 22;
                }

                this.previewPanel.setBackground(initialColor);
                this.previewPanel.repaint();

                if (!simpleMode) {
                    add(this.spectrum);
                }

                // The slider is not added in simple mode, but its bounds still define the strip
                // that the two previews split in half, each taking half of the 218-pixel width.
                if (simpleMode) {
                    // Position preview in same width as slider
                    Rectangle r = this.slider.getBounds();
                    this.valuePreview.setBounds(r.x, r.y, r.width / 2, r.height);
                    this.previewPanel.setBounds(r.x + (r.width / 2), r.y, r.width / 2, r.height);
                    this.rgbLabel.setLocation(r.x + (r.width / 2), this.rgbLabel.getLocation().y);
                    this.hexLabel.setBounds(r.x, this.rgbLabel.getLocation().y,  r.width / 2, 20);
                }

                add(this.valuePreview);
                add(this.rgbLabel);
                add(this.hexLabel);

                if (showCross) {
                    add(this.crossPanel);
                }

                if (!simpleMode) {
                    add(this.slider);
                }

                add(this.previewPanel);

                // Committing last makes the labels, preview and slider reflect the initial color
                // and its unspecified flag once every child exists.
                setColor(initialColor.getRed(), initialColor.getGreen(), initialColor.getBlue(), unspecified);
            } catch (Exception e) {
                jiLogManager.handleException(appId, e);
            }
        }

        @Override
        public Dimension getSize() {
            return this.preferredSize;
        }

        @Override
        public Insets getInsets() {
            return new Insets(5, 5, 5, 5);
        }

        /**
         * Reads the slider's current value instead of using the argument, then re-commits the
         * stored base color so the label and preview show the new scaling.
         */
        private final void onSliderChanged(int amount) {
            this.sliderValue = this.slider.getValue();
            setColor(redValue, greenValue, blueValue, isUnspecified);
        }

        @Override
        public final void flush() {
            try {
                if (null != this.valuePreview) {
                    this.valuePreview.flush();
                    this.valuePreview = null;
                }
                if (null != this.previewPanel) {
                    this.previewPanel.flush();
                    this.previewPanel = null;
                }
                if (null != ColorChooserDialog.this.buttonPanel) {
                    ColorChooserDialog.this.buttonPanel.flush();
                    ColorChooserDialog.this.buttonPanel = null;
                }
                if (null != this.spectrum) {
                    this.spectrum.flush();
                    this.spectrum = null;
                }
                if (null != this.crossPanel) {
                    remove(this.crossPanel);
                    this.crossPanel.removeMouseListener(this.mouseHandler);
                    this.crossPanel.removeMouseMotionListener(this.mouseHandler);
                    this.crossPanel.flush();
                    this.crossPanel = null;
                }
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
            try {
                if (null != this.valuePreview) {
                    remove(this.spectrum);
                    this.spectrum.flush();
                    this.valuePreview = null;
                }
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
            try {
                if (null != this.spectrum) {
                    remove(this.spectrum);
                    this.spectrum.removeMouseListener(this.mouseHandler);
                    this.spectrum.removeMouseMotionListener(this.mouseHandler);
                    this.spectrum.flush();
                    this.spectrum = null;
                }
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
            try {
                if (null != this.slider) {
                    remove(this.slider);
                    this.slider.removeAdjustmentListener(this.sliderListener);
                    this.slider.release();
                    this.slider = null;
                }
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
            try {
                if (null != this.swatches) {
                    for (int swatch = 0; swatch < this.swatches.length; swatch++) {
                        remove(this.swatches[swatch]);
                        this.swatches[swatch].removeMouseListener(this.mouseHandler);
                        this.swatches[swatch].removeMouseMotionListener(this.mouseHandler);
                        this.swatches[swatch].flush();
                        this.swatches[swatch] = null;
                    }
                }
                // Nulling the array makes a later flush skip the swatch loop entirely.
                this.swatches = null;
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
            try {
                // Final sweep that removes any children still attached to this panel.
                ViewerUtil.removeAllComponents(this, this.parentId);
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        /**
         * Forwards every slider adjustment to onSliderChanged.
         */
        class SliderListener implements AdjustmentListener {
            @Override
            public final void adjustmentValueChanged(AdjustmentEvent e) {
                ColorEditorPanel.this.onSliderChanged(e.getValue());
            }
        }

        /**
         * Shared by the spectrum, every swatch and the cross panel. Each method tests CrossPanel
         * and ColorSpectrumPanel before the general Component branch, because every source is a
         * Component. For swatches, the source's background color is the picked color.
         */
        class ColorEditorMouseHandler extends MouseAdapter implements MouseMotionListener {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseMoved(e);
            }

            /**
             * Commits the clicked color. The cross commits it as unspecified, using the current
             * scaled color in RGB input mode or the spectrum value otherwise. Resetting the slider
             * to 50 first makes the committed components equal the picked values.
             */
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getSource() instanceof CrossPanel) {
                    Color editedColor = null;

                    if (useRgbInput) {
                        editedColor = new Color(redComponent(), greenComponent(), blueComponent());
                    } else {
                        editedColor = ColorEditorPanel.this.spectrum.colorAt(e.getPoint());
                    }

                    sliderValue = 50;
                    setPreviewColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), true);
                    setColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), true);
                } else if (e.getSource() instanceof ColorSpectrumPanel) {
                    Color editedColor = null;
                    editedColor = ColorEditorPanel.this.spectrum.colorAt(e.getPoint());
                    sliderValue = 50;
                    setPreviewColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);

                    setColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);
                } else if (e.getSource() instanceof java.awt.Component) {
                    java.awt.Component selectedComponent = (java.awt.Component)e.getSource();
                    Color editedColor = selectedComponent.getBackground();
                    sliderValue = 50;
                    setPreviewColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);

                    setColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);
                }

                // A double-click accepts immediately and closes the dialog through finish.
                if (e.getClickCount() > 1) {
                    accepted = true;
                    finish();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getSource() instanceof JiPanel) {
                    if (e.getSource().equals(spectrum)) {
                        ((JiPanel)e.getSource()).setBorderWidth(0);
                    } else {
                        ((JiPanel)e.getSource()).setBorderWidth(2);
                    }
                }

                if (e.getSource() instanceof CrossPanel) {
                    sliderValue = 50;

                    if (useRgbInput) {
                        Color editedColor = new Color(redComponent(), greenComponent(), blueComponent());
                        setColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), true);
                    } else {
                        Color editedColor = spectrum.colorAt(e.getPoint());
                        setColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), true);
                    }
                } else if (e.getSource() instanceof ColorSpectrumPanel) {
                    sliderValue = 50;
                    Color editedColor = spectrum.colorAt(e.getPoint());
                    setColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);
                } else if (e.getSource() instanceof java.awt.Component) {
                    sliderValue = 50;
                    java.awt.Component selectedComponent = (java.awt.Component)e.getSource();
                    Color editedColor = selectedComponent.getBackground();
                    setColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                refreshPreview();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getSource() instanceof JiPanel) {
                    if (e.getSource().equals(spectrum)) {
                        ((JiPanel)e.getSource()).setBorderWidth(6);
                    } else {
                        ((JiPanel)e.getSource()).setBorderWidth(1);
                    }
                }
                mouseMoved(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (e.getSource() instanceof CrossPanel) {
                    // Preview
                    Color editedColor = spectrum.colorAt(e.getPoint());
                    setPreviewColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), true);
                } else if (e.getSource() instanceof ColorSpectrumPanel) {
                    // Preview
                    Color editedColor = spectrum.colorAt(e.getPoint());
                    setPreviewColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);
                } else if (e.getSource() instanceof java.awt.Component) {
                    java.awt.Component selectedComponent = (java.awt.Component)e.getSource();
                    Color editedColor = selectedComponent.getBackground();
                    setPreviewColor(editedColor.getRed(), editedColor.getGreen(), editedColor.getBlue(), false);
                }
            }
        }
    }

    /**
     * Paints a fixed 80 by 25 panel as a button with its centered text. Pressing darkens its
     * background, and releasing restores it.
     */
    class DialogButton extends JiPanel {

        String text = null;
        Dimension buttonSize = new Dimension(80, 25);
        DialogButtonMouseHandler mouseHandler = new DialogButtonMouseHandler();

        public DialogButton(String appId, String text) {
            super(appId);
            this.text = text;
            setLayout(new FlowLayout());
            setBorderWidth(2);
            addMouseListener(this.mouseHandler);
            setSize(this.buttonSize);
            setMargins(new Insets(0, 0, 0, 0));
        }

        @Override
        public void paint(java.awt.Graphics g) {
            try {
                super.paint(g);
                drawLabel(g);
            } catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void paintComponentBody(java.awt.Graphics g) {
            try {
                super.paintComponentBody(g);
                drawLabel(g);
            } catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Centers the text horizontally in the fixed width and puts the baseline a tenth of the
         * font height above the bottom of one text line. For example, height 15 and text width 30
         * give baseline 14 and x 25.
         */
        public void drawLabel(java.awt.Graphics g) {
            try {
                char[] data = this.text.toCharArray();
                int length = g.getFontMetrics().charsWidth(data, 0, data.length);
                int charHeight = g.getFontMetrics().getHeight();
                int baseline = charHeight - charHeight / 10;
                g.setColor(ThreadUtil.getAppearance(this.parentId).getTextColor());
                g.drawString(this.text, (this.buttonSize.width - length) / 2, baseline);
            } catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The fixed size is also returned as the minimum and preferred size, so FlowLayout always
         * gives the button 80 by 25.
         */
        @Override
        public Dimension getSize() {
            return this.buttonSize;
        }

        @Override
        public Dimension getMinimumSize() {
            return getSize();
        }

        @Override
        public Dimension getPreferredSize() {
            return getSize();
        }

        /**
         * Only detaches the mouse handler, so a flushed button no longer reacts to clicks.
         */
        @Override
        public void flush() {
            try {
                removeMouseListener(this.mouseHandler);
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        /**
         * Color saved by pressHighlight and put back by releaseHighlight. Release does nothing to
         * the background until a press has saved one.
         */
        Color savedBackground = null;

        private final void pressHighlight() {
            try {
                this.savedBackground = getBackground();
                setBackground(this.savedBackground.darker());
                repaint();
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        private final void releaseHighlight() {
            try {
                if (null != this.savedBackground) {
                    setBackground(this.savedBackground);
                }
                repaint();
            } catch (Exception e) {
                jiLogManager.handleException(
                        this.parentId, e);
            }
        }

        class DialogButtonMouseHandler extends MouseAdapter {

            @Override
            public void mousePressed(MouseEvent e) {
                pressHighlight();
            }

            /**
             * A button whose normalized, lower-cased label contains lowerTitle accepts. Any other
             * button cancels and clears initialColorText. Either way, finish reports the color and
             * closes the dialog.
             */
            @Override
            public void mouseClicked(MouseEvent e) {
                pressHighlight();

                if (ViewerUtil.normalizeLabel(DialogButton.this.text).toLowerCase().indexOf(lowerTitle) >= 0) {
                    accepted = true;
                } else {
                    accepted = false;
                    initialColorText = null;
                }

                finish();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                releaseHighlight();
            }
        }
    }

    /**
     * Closing from the window frame leaves accepted as it was and then reports and closes through
     * finish.
     */
    class WindowCloseHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            try {
                finish();
            } catch (Exception ee) {
                jiLogManager.handleException(ColorChooserDialog.super.appKey, ee);
            }
        }
    }

    /**
     * Any key press ends the dialog: Enter accepts, and every other key cancels and clears
     * initialColorText.
     */
    class DialogKeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            try {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    accepted = true;
                } else {
                    accepted = false;
                    initialColorText = null;
                }

                finish();
            } catch (Exception ee) {
                jiLogManager.handleException(ColorChooserDialog.super.appKey, ee);
            }
        }
    }
}
