/*
 * A status-bar panel that shows one line of message text or, in mode 2, a segmented progress bar,
 * with an optional icon drawn in a frame at one edge. Status events enter through statusChanged,
 * which either updates the text or stores a progress percentage in valueBox, then asks for a
 * repaint. paint and paintContent both end in drawStatus, which draws the background, an optional
 * one-time fill, the bar, the text and the border in that order. Dispatcher view events 57 and 58
 * trigger a repaint or an immediate draw. In server mode initialisation, event handling and
 * drawing all return early.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import app.document.Document2;
import app.util.LayoutUtil;
import app.util.ThreadUtil;
import app.util.ValueHolder;
import app.util.ViewerUtil;
import ji.v1base.BasePanel;
import ji.v1event.ClipListener;
import ji.v1event.DispatchEvent;
import ji.v1event.DispatchListener;
import ji.v1event.EventDispatcher;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import ji.v1event.ViewEvent;

import valritor.logging.jiLogManager;
import valritor.util.ProductInfo;

public class StatusField extends BasePanel 
  implements DispatchListener,
             StatusListener2
{
  private boolean inited = false;
  /**
   * Re-entry guard: a status event raised while another is being handled is dropped rather than
   * processed recursively.
   */
  private boolean inStatusChange = false;
  /**
   * Current message, already passed through formatText; emptied when switching to mode 2.
   */
  private String text = "";
  private int minimumWidth = 100;
  private int minimumHeight = 20;
  private boolean showFrame = true;
  private boolean showLabel = true;
  private boolean imageEnabled = false;
  /**
   * Holds the progress percentage as an Integer; getValue reads it under its own lock and treats
   * null as 0.
   */
  private ValueHolder valueBox = new ValueHolder(true);
  private Color barColor = null;
  private boolean dirty8 = false;
  /**
   * Makes the next drawStatus call paintFill exactly once; set by setMode and by a progress event
   * carrying 0.
   */
  private boolean clearPending = false;
  /**
   * Colour for the background strip, the gaps between bar segments and the empty part of the bar,
   * resolved once by resolveFillColor.
   */
  private Color fillColor = null;
  // 1 and 2 select the special modes; in mode 2 only the progress bar is drawn
  private int mode = 0;
  private boolean disposed = false;
  private Color backgroundColor = null;
  private Graphics cachedGraphics = null;
  private Thread updateThread = null;
  private int spacing = 0;
  /**
   * Pixel width of the filled part of the bar, recomputed on each bar paint.
   */
  private int filledWidth = 0;
  @SuppressWarnings("unused")
  private int lastFilledWidth = 0;
  private int barHeight = 0;
  private int barTop = 0;
  private Image icon = null;
  private int iconWidth = 0;
  private int iconHeight = 0;
  private Color frameColor = null;
  private MouseAdapter clickListener = null;
  /**
   * Left x of the icon frame; -1 until the icon has been drawn once.
   */
  private int iconX = -1;
  private String componentKey = null;
  private ClipListener listener = null;
  private Document2 document = null;
  private boolean painting3 = false;
  private boolean inBorderPaint = false;
  private boolean inBarPaint = false;
  /**
   * When set and a controller exists, paintContent posts view event 57 instead of drawing, unless
   * redrawRequested is also set.
   */
  private boolean pendingRedraw = false;
  private boolean redrawRequested = false;
  private EventDispatcher controller = null;
  /**
   * Chooses whether the background strip starts at y=0 with an extra row or at y=1.
   */
  private boolean fullHeight = true;

  public StatusField(final Document2 document,
                     final String componentKey,
                     final ClipListener listener,
                     final boolean fullHeight) {
    super(componentKey);
    this.document = document;
    this.componentKey = componentKey;
    this.listener = listener;
    this.fullHeight = fullHeight;
    // Any exception from initialize is swallowed, so construction always completes even if colours
    // or listeners could not be set up.
    try {
      initialize();
    } catch (Exception e) {
      ;
    }
  }

  public final void setImageEnabled(final boolean enabled) {
    // The icon is only enabled when the trace flag is also on; otherwise the request is ignored.
    imageEnabled = enabled && ViewerUtil.showTrace;
  }

  private final void initialize() throws Exception {
    // Nothing is sized, coloured or wired up in server mode, leaving frameColor and clickListener
    // null.
    if (!ViewerUtil.isServerMode()) {
      ThreadUtil.applyColors(this, componentKey);
      setSize(minimumWidth, minimumHeight);
      setBorderStyle(0);
      setListening(false);
      // The initial empty message is routed through statusChanged so it follows the same duplicate
      // and mode rules as later messages.
      statusChanged(new StatusEvent(this, 1, ""));
      clickListener = new ClickListener();
      this.addMouseListener(clickListener);
      frameColor = ThreadUtil.getColorScheme(componentKey).
          getFrameColor();
    }
  }

  public final void setMode(final int i) {
    // Mode 1 resets the value directly on valueBox because setValue refuses changes in mode 1;
    // clearPending forces a full fill on the next paint.
    mode = i;
    if (mode == 2) {
      text = "";
    }
    if (mode == 1) {
      valueBox.set(new Integer(0));
    }
    dirty8 = true;
    clearPending = true;
    repaint();
  }

  @Override
  public void statusChanged(final StatusEvent event) {
    if (ViewerUtil.isServerMode()) {
      return;
    }
    // run stays true unless the message duplicates the current text or starts with "null" in any
    // case; both checks apply only outside mode 2.
    boolean run = true;
    try {
      if (inStatusChange) {
        return;
      }
      String s = event.getMessage();
      inStatusChange = true;
      if (text != null && mode != 2) {
        if (text.equals(s)) {
          run = false;
        }
        if (!ViewerUtil.isEmpty(s) &&
            s.toLowerCase().startsWith("null")) {
          run = false;
        }
      }
      // Type 4 carries progress and bypasses the duplicate check. Example: mode 0, type 4,
      // progress 40 goes to the else branch and calls setValue(40); in mode 1 the same event
      // replaces the text instead, and in mode 2 every event updates progress.
      if (run || event.getType() == 4) {
        if (mode != 2 &&
            (event.getType() != 4 || mode == 1)) {
          text = formatText(s);
          dirty8 = true;
          try {
            // Type 8 goes through requestRepaint, others call repaint directly; both currently end
            // in repaint.
            if (event.getType() == 8) {
              requestRepaint();
            }
            else {
              repaint();
            }
          } catch (final Exception ex) {
            jiLogManager.handleException(componentKey, ex);
          }
        }
        else {
          final int value = event.getProgress();
          // A zero value schedules paintFill so the bar area is wiped on the next paint.
          if (value == 0) {
            clearPending = true;
          }
          if (getValue() != value) {
            setValue(value);
            requestRepaint();
          }
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
    finally {
      // Reset in finally so an exception cannot block every later status event.
      inStatusChange = false;
    }
  }

  private void requestRepaint() {
    repaint();
  }

  /**
   * Example: "Loading\npage 2" becomes "Loading, page 2", keeping the text on a single line.
   */
  private final String formatText(final String s) {
    // show line breaks as comma separated text
    return ViewerUtil.replace(s, "\n", ", ");
  }

  @Override
  public final void update(final Graphics g) {
    super.update(g);
  }

  @Override
  public final void setBounds(final Rectangle r) {
    super.setBounds(r);
  }

  @Override
  public final void setBounds(final int i,
                              final int j,
                              final int k,
                              final int l) {
    super.setBounds(i, j, k, l);
  }

  /**
   * Fixed at 100 by 20 pixels; getPreferredSize returns the same value, so layouts never ask for
   * more.
   */
  @Override
  public final Dimension getMinimumSize() {
    return new Dimension(minimumWidth, minimumHeight);
  }

  @Override
  public final Dimension getPreferredSize() {
    return getMinimumSize();
  }

  /**
   * Resolved only while fillColor is null, so the first successful call fixes the colour for the
   * later paints that use it.
   */
  private final void resolveFillColor() {
    if (fillColor == null) {
      // cache the fill colour, preferring the explicitly set background
      if (backgroundColor != null) {
        fillColor = backgroundColor;
      }
      else {
        ThreadUtil.applyColors(this, componentKey);
        fillColor = getBackground();
      }
    }
  }

  private final void paintBackground(final Graphics g) {
    try {
      if (g == null || mode == 2) {
        return;
      }
      resolveFillColor();
      // getComponentHeight returns the full height, so i is always 1. Example: a 300x20 panel with
      // fullHeight fills x 1..299 over rows 0 and 1; without it only row 1.
      final int i = getSize().height - getComponentHeight() + 1;
      if (i > 0) {
        g.setColor(fillColor);
        if (fullHeight) {
          g.fillRect(1, 0, getSize().width - 1, i + 1);
        }
        else {
          g.fillRect(1, 1, getSize().width - 1, i);
        }
      }
    } catch (final Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
  }

  /**
   * Only in mode 2 does this fill the whole panel, one row past its height, with the fill colour
   * before the bar is drawn; in other modes it draws nothing.
   */
  private final void paintFill(final Graphics g) {
    try {
      int i;
      if (g == null) {
        return;
      }
      if (mode == 2) {
        i = getSize().height;
        resolveFillColor();
        if (i > 0) {
          g.setColor(fillColor);
          g.fillRect(0, 0, getSize().width, i + 1);
        }
        return;
      }
      return;
    } catch (final Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
  }

  /**
   * Equals the panel height, so barTop in drawProgressBar comes out as 0 and the bar spans the
   * full height.
   */
  private int getComponentHeight() {
    return getSize().height;
  }

  @Override
  public final void onDispatch(final DispatchEvent event) {
    if ( (event.getPayload() instanceof ViewEvent)) {
      // 57 requests a normal repaint; 58 draws at once on a Graphics obtained here, which may be
      // null when the panel is not displayable, a case drawStatus tolerates. Other ids are
      // ignored.
      switch ( ( (ViewEvent) event.getPayload()).getId()) {
        case 57:
          requestRepaint();
          break;
        case 58:
          final Graphics g = getGraphics();
          try {
            paintContent3(g);
          } finally {
            if (g != null) {
              // The Graphics came from getGraphics, so this method owns it and must dispose it.
              g.dispose();
            }
          }
          break;
      }
    }
  }

  /**
   * Goes straight to drawStatus, skipping the native-paint and pendingRedraw checks in
   * paintContent.
   */
  @Override
  public void paint(final Graphics g) {
    drawStatus(g);
  }

  /**
   * Entry used by view event 58: native-paint panels use the base paint, others go through
   * paintContent and its pendingRedraw check.
   */
  public void paintContent3(final Graphics g) {
    if (ViewerUtil.isServerMode()) {
      return;
    }
    if (this.usesNativePaint()) {
      super.paint(g);
    }
    else {
      paintContent(g);
    }
  }

  @Override
  public void paintContent(final Graphics g) {
    if (ViewerUtil.isServerMode()) {
      return;
    }
    if (this.usesNativePaint()) {
      super.paintContent(g);
    }
    else if (pendingRedraw && controller != null) {
      if (!redrawRequested) {
        controller.post(new DispatchEvent(this,
                                               new ViewEvent(this,
            57, false), true));
      }
    }
    else {
      drawStatus(g);
    }
  }

  public void drawStatus(final Graphics g) {
    if (ViewerUtil.isServerMode()) {
      return;
    }
    try {
      Dimension d = null;
      painting3 = true;
      if (g != null) {
        d = getSize();
        super.paintContent(g);
        // The icon is drawn outside mode 2 only when enabled and either branding with printing is
        // allowed or the viewer is embedded; the image and its size are loaded once and cached.
        if (imageEnabled &&
            ( (ProductInfo.isShowBranding() &&
               (ViewerUtil.isPrintAllowed(componentKey))) ||
             ViewerUtil.isEmbedded()) &&
            mode != 2) {
          if (icon == null) {
            icon = ViewerUtil.getIconImage(1,
                                           this,
                                           null,
                                           componentKey);
            if (icon != null) {
              iconWidth = icon.getWidth(null);
              iconHeight = icon.getHeight(null);
            }
          }
          if (!document.isRightToLeft()) {
            // Example: width 300, icon 16 wide, left-to-right: icon at x=279, frame from 276 with
            // width 23, clip from 0 with width 275. Right-to-left: icon at 0, frame from -3, clip
            // from 23 with width 303.
            iconX = d.width - iconWidth - 5;
          }
          else {
            iconX = 0;
          }
          g.drawImage(icon, iconX, 1, null);
          g.setColor(frameColor);
          iconX -= 3;
          g.drawRect(iconX, //left most edge of drawn rectangle
                     0, //top edge of drawn rectangle
                     iconWidth + 7, //width of drawn rectangle
                     d.height - 1); //height of drawn rectangle
          int left = 0;
          int right = iconX - 1;
          if (document.isRightToLeft()) {
            left = iconWidth + 7;
            right = d.width - iconX;
          }
          // The clip stays in force for the rest of this call, so the background, bar and text are
          // confined to the area beside the icon.
          g.setClip(left,
                    0,
                    right,
                    d.height - 1);
        }
        {
          paintBackground(g);
          dirty8 = false;
        }
        if (clearPending) {
          paintFill(g);
          clearPending = false;
        }
        paintProgressBar(g);
        g.setColor(getForeground());
        // text starts five pixels in
        int left = 5;
        // Right-to-left text is pushed past the icon frame; with no icon loaded iconWidth is 0 and
        // the text starts at 12.
        if (document.isRightToLeft()) {
          left += iconWidth + 7;
        }
        if (mode != 2) {
          boolean b = !ViewerUtil.isEmpty(text);
          if (b && text.toLowerCase().startsWith("null")) {
            b = false;
          }
          if (b) {
            // Baseline is the vertical middle plus the top inset plus a quarter of the font
            // height; for a 20-pixel panel, no insets and a 16-pixel font it is 14.
            g.drawString(text,
                         left,
                         d.height / 2 + getInsets().top +
                         getFontHeight() / 4);
          }
        }

        drawBorder(g);
      }
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
    finally {
      painting3 = false;
    }
  }

  public final void drawBorder(final Graphics g) {
    // Guards against a nested call drawing the border again while one is in progress.
    if (inBorderPaint) {
      return;
    }
    try {
      inBorderPaint = true;
      // The border colour is fetched from the scheme on every call rather than cached.
      if (LayoutUtil.isBorderVisible(componentKey)) {
        if (g != null) {
          Dimension d = getSize();
          g.setColor(ThreadUtil.getColorScheme(componentKey).
                     getBorderColor());
          g.drawRect(0, //left most edge of drawn rectangle
                     0, //top edge of drawn rectangle
                     d.width + 2, //width of drawn rectangle
                     d.height + 2);
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
    finally {
      inBorderPaint = false;
    }
  }

  // progress bar
  private final void paintProgressBar(final Graphics g) {
    try {
      drawProgressBar(g);
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
  }

  private final void drawProgressBar(final Graphics g) {
    try {
      int emptyWidth;
      int spaceWidth;
      int fillWidth;
      // Set before the mode check so the finally block clears it on every path, including the
      // early return outside mode 2.
      inBarPaint = true;
      if (mode != 2) {
        return;
      }
      fillWidth = 3;
      spaceWidth = 1;
      int i = 0;
      final Dimension d = getSize();
      barTop = d.height - getComponentHeight();
      final int xpos0 = 1;
      emptyWidth = (d.width - 2); //whole bar, less 1 on ends
      int j = getValue();
      if (j > 0) {
        lastFilledWidth = 0;
        // width of the filled part of the bar
        filledWidth = (int) Math.round( (double) (getSize().width - 2) * j / 100.0);
        g.setColor(getBarColor());
        j = 0;
        i = 0;
        barHeight = getComponentHeight() - 1;
        // filled segments
        for (j = i; j < filledWidth; j += fillWidth + spaceWidth) {
          g.fillRect(j, //left most edge of drawn rectangle
                     barTop, //top edge of drawn rectangle
                     fillWidth, //width of drawn rectangle
                     barHeight //height of drawn rectangle
              );
        }
        g.setColor(fillColor);
        // gaps between the segments
        for (j = i; j < filledWidth; j += fillWidth + spaceWidth) {
          g.fillRect(j + fillWidth, //left most edge of drawn rectangle
                     barTop, //top edge of drawn rectangle
                     spaceWidth, //width of drawn rectangle
                     barHeight);
        }

        g.setColor(fillColor);
        //fill empty space
        g.fillRect(filledWidth + 1, //left most edge of drawn rectangle
                   barTop, //top edge of drawn rectangle
                   emptyWidth - filledWidth, //width of drawn rectangle
                   getComponentHeight() - 1);
        lastFilledWidth = filledWidth;
        drawBorder(g);
      }
      else {
        // A value of 0 or below blanks the whole bar area from x=1 in the fill colour.
        g.setColor(fillColor);
        g.fillRect(1,
                   barTop,
                   getSize().width - 2,
                   getComponentHeight() - 1);
      }
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
    finally {
      inBarPaint = false;
    }
  }

  private final int getFontHeight() {
    return getFontMetrics(getFont()).getHeight();
  }

  @Override
  public final void setBackground(final Color c) {
    try {
      super.setBackground(c);
      backgroundColor = c;
      repaint();
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
  }

  @Override
  public final Font getFont() {
    return super.getFont();
  }

  @Override
  public final void setFont(final Font font) {
    super.setFont(font);
    int height = getFontHeight();
  }

  @Override
  public final void setBorderStyle(final int i) {
    super.setBorderStyle(i);
  }

  public final void setValue(final int i) {
    try {
      // Ignored when the value is unchanged and always ignored in mode 1, which keeps the zero
      // stored by setMode; release relies on this to reset the bar.
      if (i != getValue() && mode != 1) {
        valueBox.set(new Integer(i));
        requestRepaint();
      }
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
  }

  public final int getValue() {
    synchronized (valueBox) {
      Integer i = (Integer) valueBox.get();
      if (i == null) {
        return 0;
      }
      return i.intValue();
    }
  }

  public final void setText(final String s) {
    // Compares by reference, so an equal but distinct string still reformats and repaints; ignored
    // in mode 2 and for messages starting with "null".
    if (text != s && mode != 2) {
      boolean flag = true;
      if (!ViewerUtil.isEmpty(s) && s.toLowerCase().startsWith("null")) {
        flag = false;
      }
      if (!flag) {
        return;
      }
      text = formatText(s);
      dirty8 = true;
      repaint();
    }
  }

  public final Color getBarColor() {
    // Fetched from the panel's colour scheme on first use and cached for later bar paints.
    if (barColor == null) {
      barColor = ThreadUtil.getColorScheme(componentKey).
          getBarColor();
    }
    return barColor;
  }


  @Override
  public void release() {
    try {
      // Runs only once; the dispatcher is detached and disposed first, then references, the value
      // and the mouse listener are cleared before the base release.
      if (!disposed) {
        try {
          if (controller != null) {
            controller.removeListener(this);
            controller.dispose();
            controller = null;
          }
        } catch (Exception e) {
          jiLogManager.handleException(componentKey, e);
        }
        listener = null;
        document = null;
        setValue(0);
        disposed = true;
        this.removeMouseListener(clickListener);
        clickListener = null;
        super.release();
      }
    } catch (Exception e) {
      jiLogManager.handleException(componentKey, e);
    }
  }

  /**
   * On a click, runs document action 120 only when printing is allowed for this component key;
   * failures are logged, not thrown.
   */
  class ClickListener extends MouseAdapter {

    @Override
    public void mouseClicked(final MouseEvent e) {
      try {
        if (ViewerUtil.isPrintAllowed(componentKey)) {
          document.performAction(document, 120);
        }
      } catch (Exception ex) {
        jiLogManager.handleException(componentKey, ex);
      }
    }
  }
}
