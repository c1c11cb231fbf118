/*
 * Maps each viewer preference onto a fixed string key and keeps it through abstract string, int
 * and rectangle storage primitives that a subclass supplies. Booleans are stored as the ints 1 and
 * 0. Points and sizes are split over two int keys such as "origin.x" and "origin.y", colours go
 * into one packed ARGB int, and longs are parsed back from strings. Each typed getter turns an
 * unset key into a default by handing getInt either a sentinel or the encoded default and testing
 * the answer. The lifecycle hooks have empty bodies here, and the enabled switch is only read back
 * through isEnabled and isUsable.
 */
package app.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The named window and flag preferences of ViewerSettings, each kept under its own key through
 * the string, int and rectangle values a subclass stores. A colour is kept as its ARGB value, a
 * point or size as two ints; an unset value gives the caller's default.
 */
public abstract class BaseSettings implements ViewerSettings
{
  /** The settings type (the viewer name) the values belong to. */
  protected final String type;

  /** Set false to make the getters answer their defaults. */
  private boolean enabled = true;

  /**
   * The type is only stored; no method in this class reads it when building keys, so the keys are
   * the same for every type.
   */
  protected BaseSettings(String type)
  {
    this.type = type;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /** Whether values can be read and stored now. */
  protected boolean isUsable()
  {
    // Answers exactly the enabled switch, so a subclass that asks isUsable sees whatever
    // setEnabled last set, true from construction.
    return enabled;
  }

  /**
   * Empty here, like unload, dispose, reset, save and clear below; any loading or writing of
   * values comes from a subclass override.
   */
  @Override
  public void load()
  {
  }

  public void unload()
  {
  }

  public void dispose()
  {
  }

  @Override
  public void reset()
  {
  }

  @Override
  public void save()
  {
  }

  @Override
  public void clear()
  {
  }

  /**
   * The primitives below are the only storage every typed accessor goes through; the int and
   * rectangle keys each accessor writes are the ones its getter reads back.
   */
  public abstract void setString(String key, String value);

  public abstract String getString(String key, String defaultValue);

  public abstract void setInt(String key, int value);

  /**
   * Every int, boolean, point, size and colour getter relies on this returning defaultValue for an
   * unset key, because that is how they detect "unset".
   */
  public abstract int getInt(String key, int defaultValue);

  protected abstract void setRectangle(String key, Rectangle rect);

  protected abstract Rectangle getRectangle(String key);

  protected abstract void remove(String key);

  @Override
  public void setNamedFlag(String flagName, boolean value)
  {
    // A flag is stored as 1 for true and 0 for false.
    setInt(flagName, value ? 1 : 0);
  }

  @Override
  public boolean isNamedFlag(String flagName, boolean dflt)
  {
    // The default is encoded the same way, so an unset key yields dflt, and any stored nonzero
    // value, not just 1, reads as true.
    return getInt(flagName, dflt ? 1 : 0) != 0;
  }

  @Override
  public void setBounds(Rectangle rect)
  {
    setRectangle("bounds", rect);
  }

  @Override
  public Rectangle getBounds()
  {
    // Reads the same "bounds" key setBounds writes; window bounds are kept apart under
    // "windowBounds".
    return getRectangle("bounds");
  }

  @Override
  public void setWindowBounds(Rectangle rect)
  {
    setRectangle("windowBounds", rect);
  }

  @Override
  public Rectangle getWindowBounds()
  {
    return getRectangle("windowBounds");
  }

  @Override
  public void setLeft(int value)
  {
    setInt("left", value);
  }

  @Override
  public int getLeft(int dflt)
  {
    return getInt("left", dflt);
  }

  @Override
  public void setTop(int value)
  {
    setInt("top", value);
  }

  @Override
  public int getTop(int dflt)
  {
    return getInt("top", dflt);
  }

  @Override
  public void setRight(int value)
  {
    setInt("right", value);
  }

  @Override
  public int getRight(int dflt)
  {
    return getInt("right", dflt);
  }

  @Override
  public void setOrigin(Point point)
  {
    // The point is kept as two int keys, and both must be present for getOrigin to return it.
    setInt("origin.x", point.x);
    setInt("origin.y", point.y);
  }

  @Override
  public Point getOrigin(Point dflt)
  {
    // Integer.MIN_VALUE marks "unset". If either coordinate is missing, for example only origin.x
    // = 10 was stored, dflt is returned. A coordinate stored as Integer.MIN_VALUE also reads back
    // as unset.
    int x = getInt("origin.x", Integer.MIN_VALUE);
    int y = getInt("origin.y", Integer.MIN_VALUE);
    return (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) ? dflt : new Point(x, y);
  }

  @Override
  public void setFlagA(boolean flag)
  {
    setInt("flagA", flag ? 1 : 0);
  }

  @Override
  public void setCountA(int value)
  {
    setInt("countA", value);
  }

  @Override
  public int getCountA(int dflt)
  {
    return getInt("countA", dflt);
  }

  @Override
  public void setCountB(int value)
  {
    setInt("countB", value);
  }

  @Override
  public int getCountB(int dflt)
  {
    return getInt("countB", dflt);
  }

  @Override
  public void setFlagB(boolean flag)
  {
    setInt("flagB", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagB(boolean dflt)
  {
    return getInt("flagB", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagC(boolean flag)
  {
    setInt("flagC", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagC(boolean dflt)
  {
    return getInt("flagC", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagD(boolean flag)
  {
    setInt("flagD", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagD(boolean dflt)
  {
    return getInt("flagD", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagE(boolean flag)
  {
    setInt("flagE", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagE(boolean dflt)
  {
    return getInt("flagE", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setCountC(int value)
  {
    setInt("countC", value);
  }

  @Override
  public int getCountC(int dflt)
  {
    return getInt("countC", dflt);
  }

  @Override
  public void setFlagF(boolean value)
  {
    setInt("flagF", value ? 1 : 0);
  }

  @Override
  public boolean isFlagF(boolean dflt)
  {
    return getInt("flagF", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setCountD(int value)
  {
    setInt("countD", value);
  }

  @Override
  public int getCountD(int dflt)
  {
    return getInt("countD", dflt);
  }

  @Override
  public void setCountE(int value)
  {
    setInt("countE", value);
  }

  @Override
  public int getCountE(int dflt)
  {
    return getInt("countE", dflt);
  }

  @Override
  public void setFlagG(boolean flag)
  {
    setInt("flagG", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagG(boolean dflt)
  {
    return getInt("flagG", dflt ? 1 : 0) != 0;
  }

  /**
   * No default parameter: an unset key gives 0, as with the parameterless getters below.
   */
  @Override
  public int getCountF()
  {
    return getInt("countF", 0);
  }

  @Override
  public void setCountF(int value)
  {
    setInt("countF", value);
  }

  @Override
  public int getCountG(int dflt)
  {
    return getInt("countG", dflt);
  }

  @Override
  public boolean isFlagH()
  {
    // Defaults to false when the key is unset; the same holds for isFlagI through isFlagM.
    return getInt("flagH", 0) != 0;
  }

  @Override
  public void setFlagH(boolean flag)
  {
    setInt("flagH", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagI()
  {
    return getInt("flagI", 0) != 0;
  }

  @Override
  public void setFlagI(boolean flag)
  {
    setInt("flagI", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagJ()
  {
    return getInt("flagJ", 0) != 0;
  }

  @Override
  public int getCountH()
  {
    return getInt("countH", 0);
  }

  @Override
  public void setCountH(int value)
  {
    setInt("countH", value);
  }

  @Override
  public int getCountI()
  {
    return getInt("countI", 0);
  }

  @Override
  public void setFlagJ(boolean flag)
  {
    setInt("flagJ", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagK()
  {
    return getInt("flagK", 0) != 0;
  }

  @Override
  public void setFlagK(boolean flag)
  {
    setInt("flagK", flag ? 1 : 0);
  }

  @Override
  public void setFlagL(boolean flag)
  {
    setInt("flagL", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagL()
  {
    return getInt("flagL", 0) != 0;
  }

  @Override
  public void setFlagM(boolean flag)
  {
    setInt("flagM", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagM()
  {
    return getInt("flagM", 0) != 0;
  }

  @Override
  public void setDisplaySize(Dimension size)
  {
    // Width and height go under separate keys, just as setMinimumSize does with its own prefix.
    setInt("displaySize.width", size.width);
    setInt("displaySize.height", size.height);
  }

  @Override
  public Dimension getDisplaySize(Dimension dflt)
  {
    // -1 marks "unset", and any negative part makes the whole size fall back to dflt. For example,
    // width 800 with no stored height gives dflt, while a stored 0 by 0 gives Dimension(0, 0).
    int w = getInt("displaySize.width", -1);
    int h = getInt("displaySize.height", -1);
    return (w < 0 || h < 0) ? dflt : new Dimension(w, h);
  }

  @Override
  public void setMinimumSize(Dimension size)
  {
    setInt("minimumSize.width", size.width);
    setInt("minimumSize.height", size.height);
  }

  @Override
  public Dimension getMinimumSize(Dimension dflt)
  {
    int w = getInt("minimumSize.width", -1);
    int h = getInt("minimumSize.height", -1);
    return (w < 0 || h < 0) ? dflt : new Dimension(w, h);
  }

  @Override
  public void setForeground(Color color)
  {
    // getRGB packs alpha, red, green and blue into one int, so opaque red is stored as 0xFFFF0000,
    // which is -65536.
    setInt("foreground", color.getRGB());
  }

  @Override
  public Color getForeground(Color dflt)
  {
    // 0 is the "unset" sentinel, so a stored fully transparent black (ARGB 0x00000000) also reads
    // back as dflt. The true argument keeps the stored alpha instead of forcing it opaque.
    int rgb = getInt("foreground", 0);
    return (rgb == 0) ? dflt : new Color(rgb, true);
  }

  @Override
  public void setBackground(Color color)
  {
    setInt("background", color.getRGB());
  }

  @Override
  public Color getBackground(Color dflt)
  {
    // Same encoding and zero sentinel as the foreground colour, under the "background" key.
    int rgb = getInt("background", 0);
    return (rgb == 0) ? dflt : new Color(rgb, true);
  }

  @Override
  public void setIconWidth(int value)
  {
    setInt("iconWidth", value);
  }

  @Override
  public int getIconWidth(int dflt)
  {
    return getInt("iconWidth", dflt);
  }

  @Override
  public void setIconHeight(int value)
  {
    setInt("iconHeight", value);
  }

  @Override
  public int getIconHeight(int dflt)
  {
    return getInt("iconHeight", dflt);
  }

  @Override
  public void setIconSpacing(int value)
  {
    setInt("iconSpacing", value);
  }

  @Override
  public int getIconSpacing(int dflt)
  {
    return getInt("iconSpacing", dflt);
  }

  @Override
  public void setFlagN(boolean flag)
  {
    setInt("flagN", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagN(boolean dflt)
  {
    return getInt("flagN", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagO(boolean flag)
  {
    setInt("flagO", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagO(boolean dflt)
  {
    return getInt("flagO", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagP(boolean flag)
  {
    setInt("flagP", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagP(boolean dflt)
  {
    return getInt("flagP", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagQ(boolean flag)
  {
    setInt("flagQ", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagQ(boolean dflt)
  {
    return getInt("flagQ", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagR(boolean flag)
  {
    setInt("flagR", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagR(boolean dflt)
  {
    return getInt("flagR", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagS(boolean flag)
  {
    setInt("flagS", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagS(boolean dflt)
  {
    return getInt("flagS", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagT(boolean flag)
  {
    setInt("flagT", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagT(boolean dflt)
  {
    return getInt("flagT", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagU(boolean flag)
  {
    setInt("flagU", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagU(boolean dflt)
  {
    return getInt("flagU", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagV(boolean flag)
  {
    setInt("flagV", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagV(boolean dflt)
  {
    return getInt("flagV", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagPair(boolean flag1, boolean flag2)
  {
    // One call writes both keys, flagW and then flagX; each is read back by its own getter.
    setInt("flagW", flag1 ? 1 : 0);
    setInt("flagX", flag2 ? 1 : 0);
  }

  @Override
  public boolean isFlagW(boolean dflt)
  {
    return getInt("flagW", dflt ? 1 : 0) != 0;
  }

  @Override
  public boolean isFlagX(boolean dflt)
  {
    return getInt("flagX", dflt ? 1 : 0) != 0;
  }

  @Override
  public String getText()
  {
    // Null when no text has been stored, since null is the default handed to getString.
    return getString("text", null);
  }

  @Override
  public void setText(String text)
  {
    setString("text", text);
  }

  @Override
  public boolean isFlagY(boolean dflt)
  {
    return getInt("flagY", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagY(boolean flag)
  {
    setInt("flagY", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagZ(boolean dflt)
  {
    return getInt("flagZ", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagZ(boolean flag)
  {
    setInt("flagZ", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAa(boolean dflt)
  {
    return getInt("flagAa", dflt ? 1 : 0) != 0;
  }

  @Override
  public boolean isFlagAb(boolean dflt)
  {
    return getInt("flagAb", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAa(boolean flag)
  {
    setInt("flagAa", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAc(boolean dflt)
  {
    return getInt("flagAc", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAb(boolean flag)
  {
    setInt("flagAb", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAd(boolean dflt)
  {
    return getInt("flagAd", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAc(boolean flag)
  {
    setInt("flagAc", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAe(boolean dflt)
  {
    return getInt("flagAe", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAd(boolean flag)
  {
    setInt("flagAd", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAf(boolean deflt)
  {
    return getInt("flagAf", deflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAe(boolean flag)
  {
    setInt("flagAe", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAg(boolean dflt)
  {
    return getInt("flagAg", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAf(boolean flag)
  {
    setInt("flagAf", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAh(boolean dflt)
  {
    return getInt("flagAh", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAg(boolean flag)
  {
    setInt("flagAg", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAi(boolean dflt)
  {
    return getInt("flagAi", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAh(boolean flag)
  {
    setInt("flagAh", flag ? 1 : 0);
  }

  @Override
  public boolean isFlagAj(boolean dflt)
  {
    return getInt("flagAj", dflt ? 1 : 0) != 0;
  }

  @Override
  public void setFlagAi(boolean flag)
  {
    setInt("flagAi", flag ? 1 : 0);
  }

  @Override
  public boolean getBooleanSetting(boolean dflt)
  {
    // The boolean setting is kept under the named flag "smoothing", so isNamedFlag("smoothing",
    // ...) reads the same value.
    return isNamedFlag("smoothing", dflt);
  }

  @Override
  public void setBooleanSetting(boolean value)
  {
    setNamedFlag("smoothing", value);
  }

  @Override
  public int getIntSetting(int dflt)
  {
    // The int setting is kept under the "resolution" key.
    return getInt("resolution", dflt);
  }

  @Override
  public void setIntSetting(int value)
  {
    setInt("resolution", value);
  }

  @Override
  public boolean isFlagSet(String flagName)
  {
    // A flag that was never set reads as false.
    return isNamedFlag(flagName, false);
  }

  /** Built-in defaults of named numbers: the image size limit of rendered pages is 64 MiB. */
  private static long defaultLong(String key)
  {
    // 64 * 1024 * 1024 = 67,108,864 bytes for "imageSizeLimit". Every other key, including
    // "memoryLimit", defaults to 0.
    return "imageSizeLimit".equals(key) ? 64L * 1024 * 1024 : 0L;
  }

  @Override
  public long getLong(String key)
  {
    // Longs are stored as strings, so this uses getString rather than getInt.
    String value = getString(key, null);
    if (value != null) {
      try {
        // Surrounding blanks are trimmed first, so " 1048576 " parses to 1048576. Text such as
        // "64M", or a value beyond the long range, throws NumberFormatException and falls through
        // to the default.
        return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
        // not a number: the default applies
      }
    }
    // Reached when the key is unset or its text is not a number.
    return defaultLong(key);
  }

  @Override
  public long getMemoryLimit()
  {
    // With no stored value this gives 0, because defaultLong has a built-in value only for
    // "imageSizeLimit".
    return getLong("memoryLimit");
  }

  @Override
  public boolean isSheetModeDefault()
  {
    // This flag, and the hiddenCells and showGridlines flags below, default to false when unset.
    return isNamedFlag("sheetMode", false);
  }

  @Override
  public void setSheetModeDefault(boolean value)
  {
    setNamedFlag("sheetMode", value);
  }

  @Override
  public boolean isHiddenCellsDefault()
  {
    return isNamedFlag("hiddenCells", false);
  }

  @Override
  public void setHiddenCellsDefault(boolean value)
  {
    setNamedFlag("hiddenCells", value);
  }

  @Override
  public boolean getShowGridlinesOption()
  {
    return isNamedFlag("showGridlines", false);
  }

  @Override
  public void setShowGridlinesOption(boolean value)
  {
    setNamedFlag("showGridlines", value);
  }

  @Override
  public void setForceRecalcOption(boolean value)
  {
    // Stores the value as the named flag "forceRecalc", as 1 or 0 like every other flag.
    setNamedFlag("forceRecalc", value);
  }
}
