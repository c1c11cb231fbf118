package app.util;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * The look of the viewer's user interface: its background, frame, bar and gradient colours and
 * its text style. Colours the viewer sets (background, active and secondary gradient colours)
 * apply to all its components; the others come from the shared colour theme (GuiUtils.getInstance).
 */
public final class GuiSettings
{
  private static final Map<String, GuiSettings> byWindow = new HashMap<>();

  /** Colours set by the viewer's parameters; null where none is set. */
  private static volatile Color background = null;
  private static volatile Color fallbackBackground = null;
  private static volatile Color activeColor = null;
  private static volatile Color secondaryColor = null;

  /** Whether the modern look, which paints its own gradients, is in use. */
  private static volatile boolean modernRendering = false;

  /** The viewer name the settings are read for. */
  private final String name;

  private GuiSettings(String name)
  {
    this.name = name;
  }

  /** The settings of the named viewer, made on first use. */
  public static synchronized GuiSettings forWindow(String name)
  {
    GuiSettings settings = byWindow.get(name);
    if (settings == null) {
      settings = new GuiSettings(name);
      byWindow.put(name, settings);
    }
    return settings;
  }

  private static ColorTheme theme()
  {
    return GuiUtils.getInstance();
  }

  /** The background of dialogs and panels: the one set, else the fallback, else the theme's. */
  public static Color getBackgroundColor()
  {
    if (background != null) {
      return background;
    }
    return (fallbackBackground != null) ? fallbackBackground : theme().getBaseColor();
  }

  /** Sets the background from a colour parameter; text that is no colour is ignored. */
  public void setBackgroundColor(String spec)
  {
    Color c = ViewerUtil.stringToColor(spec);
    if (c != null) {
      background = c;
    }
  }

  /** The background used when none is set. */
  public void setFallbackBackground(Color color)
  {
    fallbackBackground = color;
  }

  /** Sets the first gradient colour from a colour parameter. */
  public void setActiveColor(String spec)
  {
    Color c = ViewerUtil.stringToColor(spec);
    if (c != null) {
      activeColor = c;
    }
  }

  /** Sets the second gradient colour from a colour parameter. */
  public void setSecondaryColor(String spec)
  {
    Color c = ViewerUtil.stringToColor(spec);
    if (c != null) {
      secondaryColor = c;
    }
  }

  public void setModernRendering(boolean modern)
  {
    modernRendering = modern;
  }

  public Color getBackground()
  {
    return getBackgroundColor();
  }

  /** Whether panels paint their own gradient background: in the modern look or with gradients. */
  public boolean isCustomPaint(String key)
  {
    return modernRendering || usesGradients(key);
  }

  public boolean usesGradients(String key)
  {
    return theme().hasGradient(key);
  }

  public Color getColorStart(String key)
  {
    return getGradientStart(key);
  }

  public Color getColorEnd(String key)
  {
    return getGradientEnd(key);
  }

  /** The first colour of a gradient: the active colour set, else a light shade of the background. */
  public Color getGradientStart(String key)
  {
    return (activeColor != null) ? activeColor : theme().getBrightShadeOf(getBackgroundColor());
  }

  /** The second colour of a gradient: the secondary colour set, else the theme's dark base. */
  public Color getGradientEnd(String key)
  {
    return (secondaryColor != null) ? secondaryColor : theme().getDarkBaseColor(key);
  }

  /** The colour of icons drawn on controls. */
  public Color getColor(String key)
  {
    return theme().getDarkBaseColor(key).darker();
  }

  public Color getAccentColor()
  {
    return theme().accentColor();
  }

  public Color getFrameColor()
  {
    return theme().getDarkBorderColor();
  }

  public Color getBorderColor()
  {
    return theme().borderColor();
  }

  public Color getBarColor()
  {
    return theme().getDarkBaseColor(name);
  }

  public Color getLineColor()
  {
    return theme().separatorColor();
  }

  public Color getTextColor()
  {
    return theme().textColor();
  }

  public Color getDisabledColor()
  {
    return theme().disabledColor();
  }

  /** The colour of resize handles. */
  public Color getHandleColor()
  {
    return theme().borderColor();
  }

  /** Whether an active handle is drawn in its own colour. */
  public boolean isActiveColorEnabled(String key)
  {
    return theme().isDarkTheme();
  }

  /** The shadow shade of a background. */
  public Color getShadowColor(Color background)
  {
    return theme().getShadeOf(background);
  }

  /** The highlight shade of a background. */
  public Color getHighlightColor(Color background)
  {
    return theme().getBrightShadeOf(background);
  }

  /** The shadow shade of the viewer's background. */
  public Color getShadowColor()
  {
    return getShadowColor(getBackground());
  }

  /** The highlight shade of the viewer's background. */
  public Color getHighlightColor()
  {
    return getHighlightColor(getBackground());
  }

  /** The font of text fields. */
  public Font getTextStyle()
  {
    return new Font("Dialog", Font.PLAIN, 12);
  }

  /** The border shade of tooltips. */
  public Color toColor()
  {
    return theme().getShadeOf(getBackgroundColor());
  }

  public Color getGradientEndColor(String key)
  {
    return getGradientEnd(key);
  }

  public boolean useGradient(String key)
  {
    return usesGradients(key);
  }

  /** The colour of a selected item: the active colour set, else the theme's highlight. */
  public Color getSelectedColor(String key)
  {
    return (activeColor != null) ? activeColor : theme().highlightColor();
  }

  /** Whether printing shows the print dialog first (the printDialog setting of the viewer). */
  public boolean isPrintDialogEnabled()
  {
    return app.document.ViewerSettings.isBooleanSet(name, app.document.ViewerSettings.printDialog);
  }
}
