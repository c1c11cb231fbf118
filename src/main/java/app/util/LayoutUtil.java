package app.util;

import java.awt.GraphicsEnvironment;

import app.document.ViewerSettings;

/**
 * Static questions about the platform and the viewer's layout settings.
 */
public final class LayoutUtil
{
  private LayoutUtil()
  {
  }

  public static boolean isWindows()
  {
    return valritor.util.PlatformUtil.isWindows();
  }

  public static boolean isWindows9x()
  {
    return valritor.util.PlatformUtil.isWindows95() || valritor.util.PlatformUtil.isWindows98();
  }

  public static boolean isWindowsMe()
  {
    String os = valritor.util.PlatformUtil.getOsName();
    return os != null && os.toLowerCase().indexOf("windows me") >= 0;
  }

  public static boolean isHeadless()
  {
    return GraphicsEnvironment.isHeadless();
  }

  /** Whether commands are run through the system's command shell. */
  public static boolean isCommandShellEnabled(String name)
  {
    return !isWindows9x();
  }

  /** Whether the about box needs a fixed width (when a large font is in use). */
  public static boolean needsWidth(String name)
  {
    return isLargeFont(name);
  }

  /** Whether tooltips are switched off for the viewer. */
  public static boolean isDisabled(String name)
  {
    return !ViewerSettings.isBooleanSet(name, ViewerSettings.toolTips);
  }

  /** Whether the status bar draws its own border: when the look has no gradients. */
  public static boolean isBorderVisible(String name)
  {
    return !GuiUtils.getInstance().hasGradient(name);
  }

  /**
   * Whether the screen uses large fonts: a resolution above the standard 96 dots per inch.
   */
  public static boolean isLargeFont(String name)
  {
    if (isHeadless()) {
      return false;
    }
    return java.awt.Toolkit.getDefaultToolkit().getScreenResolution() > 96;
  }

  /**
   * Whether this is a production build: the classes were loaded from a jar, not from a folder of
   * class files as in development.
   */
  public static boolean isProductionBuild()
  {
    try {
      java.security.CodeSource source = LayoutUtil.class.getProtectionDomain().getCodeSource();
      return source != null && source.getLocation() != null
          && source.getLocation().getPath().toLowerCase().endsWith(".jar");
    } catch (SecurityException e) {
      return true;
    }
  }

  /**
   * Applies a system property override text: "name=value" pairs separated by ';' or ',' become
   * system properties.
   */
  public static void applyOverride(String overrides)
  {
    if (overrides == null) {
      return;
    }
    for (String pair : overrides.split("[;,]")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        System.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      }
    }
  }

  /** Whether printing goes through the Java 2 print services: a print service is available. */
  public static boolean isAdvancedPrint()
  {
    try {
      return javax.print.PrintServiceLookup.lookupDefaultPrintService() != null;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Whether printing goes through the AWT print job: there is a display but no print service. */
  public static boolean isLegacyPrint()
  {
    return !isAdvancedPrint() && !isHeadless();
  }

  /** Whether laying out the viewer's components is left for later: there is no display. */
  public static boolean isLayoutDeferred(String name)
  {
    return isHeadless();
  }

  /** Whether extensions may be loaded for the viewer: it is not shutting down. */
  public static boolean isEnabled(String name)
  {
    return !ViewerUtil.isLoadFlagOne(name);
  }

  /** The version of the Java runtime. */
  public static String getRuntimeVersion(String name)
  {
    return System.getProperty("java.version");
  }
}
