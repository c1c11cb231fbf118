/*
 * Supplies the colours a UI component asks for, from a base colour chosen in this order: a custom
 * base, a fixed light blue, or the system control colour of the ColorScheme2 source. Most getters
 * return fixed AWT colours, read straight from source, or derive a colour from the base with
 * Color.darker/brighter or the private 115% brighten. Derived values are cached in fields. Border
 * and header colours are rebuilt lazily when the darkStale or brightStale flag is set, while the
 * three ±12 shades are rebuilt eagerly by the setters. setCustomBase, setUseLightBlue and reset
 * mark both flags stale and clear the dark base cache, which keeps these caches in step with the
 * base.
 */
package app.util;

import java.awt.Color;

import app.document.ViewerSettings;
import valritor.logging.jiLogManager;

/**
 Colour scheme derived from a base colour, falling back to a source
 of system colours.
 */
public class ColorTheme implements ColorScheme {

    /**
     * Base colour returned by getBaseColor when useLightBlue is set and no custom base exists.
     */
    private static final Color LIGHT_BLUE = new Color(218, 236, 248);

    /**
     Provides colours related to system components.
     */
    private final ColorScheme2 source;

    /**
     * Filled lazily by getDarkBaseColor with the base darkened once. setBaseColor writes the given
     * colour here unchanged, and reset, setCustomBase and setUseLightBlue clear it.
     */
    private Color darkBaseCache = null;
    /**
     * When non-null, getPaleColor and getLightLinkColor return it unchanged. reset and a changed
     * custom base clear it.
     */
    private Color overrideColor = null;
    private Color linkColor = null;
    /**
     * Holds the twice-darkened base while isDarkTheme holds, else null, so the border getters fall
     * back to source colours. It is only current after refreshDark has run with darkStale set.
     */
    private Color borderCache = null;
    /**
     * These three shades are filled together by computeShades from the base, offset by 12 per
     * channel.
     */
    private Color darkShade = null;
    private Color lightShade = null;
    private Color deepShade = null;
    /**
     * Holds the once-brightened base while isDarkTheme holds, else null. refreshBright rebuilds it
     * when brightStale is set.
     */
    private Color brightCache = null;
    /**
     * Both flags start true, so the first border or header lookup builds its cache.
     */
    private boolean darkStale = true;
    private boolean brightStale = true;
    private Color customBase = null;
    private boolean useLightBlue = false;

    /**
     * Keeps a channel inside 0..255, the range the Color constructor accepts; for example 250+12
     * becomes 255 and 5-12 becomes 0.
     */
    private static int clamp(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }

    /**
     Construct a UI colour theme instance.
     */
    protected ColorTheme(ColorScheme2 source) {
        this.source = source;
    }

    /**
     * Returns a darker version of the base colour, cached after the first call.
     */
    @Override
    public Color getDarkBaseColor(String instName) {
        // Any exception while deriving the colour is logged under instName, and the method then
        // returns whatever is cached, which is null if nothing was cached yet.
        try {
            if (darkBaseCache == null) {
                darkBaseCache = getBaseColor().darker();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(instName, ex);
        }
        return darkBaseCache;
    }

    @Override
    public Color getLinkColor(String instName) {
        return defaultLinkColor(instName);
    }

    @Override
    public Color getPaleColor(String instName) {
        if (overrideColor != null) {
            return overrideColor;
        }
        // Darkens once through the cache, then brightens three times. The first brighter step
        // roughly undoes the darker one, so the result is a paler tint of the base.
        Color color = getDarkBaseColor(instName);
        color = color.brighter();
        color = color.brighter();
        color = color.brighter();
        return color;
    }

    @Override
    public Color getBrightBaseColor() {
        // Scales each base channel by 115%; for example a control colour of (200,200,200) gives
        // (230,230,230).
        return brighten(getBaseColor());
    }

    /**
     * Returns the custom base colour if set, else light blue if requested,
     * else the system control colour.
     */
    @Override
    public Color getBaseColor() {
        if (customBase != null) {
            return customBase;
        }
        if (useLightBlue) {
            return LIGHT_BLUE;
        }
        return source.getControl();
    }

    @Override
    public Color getDeepShadeOf(Color baseColor) {
        return baseColor.darker().darker().darker();
    }

    @Override
    public Color getDarkBorderColor() {
        return borderColorFor(false);
    }

    @Override
    public Color getBrightShadeOf(Color baseColor) {
        // While a dark theme is active, the cached bright colour is returned whatever baseColor is
        // passed. Otherwise baseColor is brightened once by AWT and then twice by 115%.
        refreshBright();
        if (brightCache == null) {
            return brighten(brighten(baseColor.brighter()));
        }
        return brightCache;
    }

    @Override
    public Color borderColor() {
        return borderColorFor(false);
    }

    @Override
    public Color focusColor() {
        return borderColorFor(true);
    }

    @Override
    public Color textColor() {
        return Color.black;
    }

    @Override
    public Color whiteColor() {
        return Color.white;
    }

    @Override
    public Color lightTextColor() {
        return Color.white;
    }

    @Override
    public Color darkTextColor() {
        return Color.black;
    }

    @Override
    public Color shadowTextColor() {
        return Color.black;
    }


    @Override
    public Color disabledColor() {
        return Color.GRAY;
    }


    /**
     Returns the colour to use for the border of a selected value: a
     brightened border colour when a custom base is active, else the
     system shadow colour.
     */
    @Override
    public Color selectedBorderColor() {
        refreshDark();
        if (borderCache != null) {
            return brighten(borderCache);
        }

        return source.getShadow();
    }

    @Override
    public Color getLightLinkColor(String instName) {
        if (overrideColor != null) {
            return overrideColor;
        }
        // Brightens the link colour, which is either the fixed default or the last colour passed
        // to setBaseColor that differed from the cached dark base.
        return getLinkColor(instName).brighter();
    }

    @Override
    public Color blueColor() {
        return Color.blue;
    }
    
    @Override
    public Color highlightColor() {
        return borderColorFor(false).brighter();
    }

    @Override
    public Color pressedColor() {
        return getBaseColor().darker();
    }

    @Override
    public Color secondaryColor() {
        return source.getControlText();
    }
    
    @Override
    public Color gridColor() {
        return borderColorFor(false);
    }

    @Override
    public Color captionColor() {
        return headerColorFor();
    }

    @Override
    public Color getDarkShade(String instName) {
        // Shades are computed on first use and again after reset clears them; setCustomBase and
        // setUseLightBlue recompute them immediately.
        if (darkShade == null) {
            computeShades();
        }
        return darkShade;
    }

    @Override
    public Color getLightShade(String instName) {
        if (lightShade == null) {
            computeShades();
        }
        return lightShade;
    }

    @Override
    public Color getEdgeColor() {
        return borderColorFor(false);
    }

    @Override
    public Color backgroundColor() {
        return source.getShadow();
    }

    @Override
    public Color outlineColor() {
        return Color.black;
    }
    
    @Override
    public Color titleColor() {
        return headerColorFor();
    }

    @Override
    public Color contentColor() {
        return getBaseColor();
    }

    @Override
    public Color menuColor() {
        return source.getHighlight();
    }

    @Override
    public Color toolbarColor() {
        return source.getWindowText();
    }

    @Override
    public Color windowColor() {
        return source.getControl();
    }

    @Override
    public Color dividerColor() {
        return borderColorFor(false);
    }
    
    @Override
    public Color scrollbarColor() {
        return borderColorFor(false).darker();
    }

    @Override
    public Color sliderColor() {
        return source.getControl();
    }

    @Override
    public Color trackColor() {
        return source.getShadow();
    }

    @Override
    public Color tooltipColor() {
        return headerColorFor();
    }

    @Override
    public Color warningColor() {
        return Color.yellow;
    }

    @Override
    public Color separatorColor() {
        return borderColorFor(false).darker().darker();
    }

    @Override
    public Color getShadeOf(Color baseColor) {
        return baseColor.darker().darker();
    }

    @Override
    public Color iconColor() {
        return borderColorFor(false);
    }
    
    @Override
    public Color tabBorderColor() {
        return source.getWindowText();
    }
    
    @Override
    public Color inactiveColor() {
        return source.getHighlight();
    }

    @Override
    public Color accentColor() {
        return source.getHighlightText();
    }

    @Override
    public Color caretColor() {
        return Color.black;
    }

    @Override
    public Color getOutlineColorFor(Color baseColor) {
        return Color.black;
    }

    @Override
    public boolean isDarkTheme() {
        // True whenever the base is not the system control colour. This switches the border and
        // header colours from source values to the base-derived caches.
        return useLightBlue || customBase != null;
    }

    /**
     * Returns whether the gradient setting is enabled for the given instance.
     *
     * @param instName  "instname" of component
     */
    @Override
    public boolean hasGradient(String instName) {
        return ViewerSettings.isBooleanSet(instName, ViewerSettings.gradientColors);
    }

    /**
     * Returns false when either disabling setting is set for the instance
     * or its theme is "classic"; true otherwise.
     *
     * @param instName instance name
     */
    @Override
    public boolean hasBackgroundImage(String instName) {
        if (ViewerSettings.isBooleanSet(instName, ViewerSettings.noBackground)) {
            return false;
        }
        if (ViewerSettings.isBooleanSet(instName, ViewerSettings.disableUiGradient)) {
            return false;
        }
        return !"classic".equals(ViewerSettings.getString(instName, ViewerSettings.theme));
    }

    @Override
    public Color noColor() {
        return null;
    }

    /**
     * Returns to the system-driven scheme but keeps useLightBlue and the link colour. The stale
     * flags make the border and header caches rebuild on their next use.
     */
    public void reset() {
        customBase = null;
        darkBaseCache = null;
        overrideColor = null;
        lightShade = null;
        darkShade = null;
        darkStale = true;
        brightStale = true;
        CommonUtil.resetCachedImages();
    }

    /**
     * Stores the colour unchanged as the dark base, and also as the link colour when it differs
     * from the cached dark base; null is ignored. It changes neither getBaseColor nor the stale
     * flags.
     */
    public void setBaseColor(Color baseColor) {
        if (baseColor != null) {
            if (darkBaseCache == null || !darkBaseCache.equals(baseColor)) {
                setLinkColor(baseColor);
            }
            darkBaseCache = baseColor;
        }
    }

    public void setBaseColorName(String baseColorName) {
        // The name is turned into a colour by CommonUtil.getSystemColor; a null result leaves the
        // theme unchanged.
        setBaseColor(CommonUtil.getSystemColor(baseColorName));
    }

    public void setOverrideColor(Color overrideColor) {
        if (overrideColor != null) {
            this.overrideColor = overrideColor;
        }
    }

    public void setOverrideColorName(String overrideColorName) {
        setOverrideColor(CommonUtil.getSystemColor(overrideColorName));
    }

    public void setCustomBase(Color base) {
        // changed stays true unless old and new are both null or are equal, so repeating the same
        // colour skips all cache resets.
        boolean changed = true;
        if (customBase == null && base == null) {
            changed = false;
        } else if (customBase != null && base != null) {
            if (customBase.equals(base)) {
                changed = false;
            }
        }
        if (changed) {
            customBase = base;
            brightStale = true;
            darkStale = true;
        }
        if (changed) {
            darkBaseCache = null;
            overrideColor = null;

            // Recomputed eagerly here because getDarkShade and getLightShade only compute while
            // their fields are null.
            computeShades();
        }
    }

    public void setCustomBaseName(String base) {
        setCustomBase(CommonUtil.getSystemColor(base));
    }

    /**
     * Toggles the light-blue base; unlike setCustomBase, it leaves overrideColor in place.
     */
    public void setUseLightBlue(boolean value) {
        if (useLightBlue != value) {
            useLightBlue = value;
            brightStale = true;
            darkStale = true;
            darkBaseCache = null;
            computeShades();
        }
    }

    /**
     * Does its work at most once per staleness. Clearing darkStale lets later calls reuse
     * borderCache until a setter or reset marks it stale again.
     */
    private void refreshDark() {
        if (darkStale) {
            borderCache = null;
            if (isDarkTheme()) {
                borderCache = getBaseColor().darker().darker();
            }
            darkStale = false;
        }
    }

    private void refreshBright() {
        if (brightStale) {
            brightCache = null;
            if (isDarkTheme()) {
                brightCache = getBaseColor().brighter();
            }
            brightStale = false;
        }
    }

    private Color defaultLinkColor(String instName) {
        try {
            if (linkColor == null) {
                // Fixed default link colour, created only when setBaseColor has not supplied one.
                linkColor = new Color(0, 149, 189);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(instName, ex);
        }
        return linkColor;
    }

    /**
     * focus picks the system dark shadow instead of the shadow, but only when no base-derived
     * border is cached. In a dark theme, focus and normal borders are the same colour.
     */
    private Color borderColorFor(boolean focus) {
        refreshDark();
        if (borderCache == null) {
            if (focus == false) {
                return source.getShadow();
            } else {
                return source.getDarkShadow();
            }
        }
        return borderCache;
    }

    private Color headerColorFor() {
        refreshBright();
        if (brightCache == null) {
            return source.getLightHighlight();
        }
        return brightCache;
    }

    /**
     * Worked example: base (250,10,100) gives light (255,22,112), dark (238,0,88) and deep
     * (226,0,76), with each channel clamped.
     */
    private void computeShades() {
        Color base = getBaseColor();
        int r = base.getRed();
        int g = base.getGreen();
        int b = base.getBlue();
        int brighterGap = 12;
        int darkerGap = brighterGap;
        lightShade = new Color(clamp(r + brighterGap), clamp(g + brighterGap), clamp(b + brighterGap));
        darkShade = new Color(clamp(r - darkerGap), clamp(g - darkerGap), clamp(b - darkerGap));
        deepShade = new Color(clamp(r - darkerGap - darkerGap), clamp(g - darkerGap - darkerGap), clamp(b - darkerGap - darkerGap));
    }

    private void setLinkColor(Color c) {
        if (c != null) {
            linkColor = c;
        }
    }

    /**
     * Multiplies with integer division and caps at 255, so 240*115/100 = 276 becomes 255. It then
     * packs r, g and b with full alpha into one ARGB int.
     */
    private Color brighten(Color color) {
        int brightness = 115;
        int r = Math.min(((color.getRed() * brightness) / 100), 255);
        int g = Math.min(((color.getGreen() * brightness) / 100), 255);
        int b = Math.min(((color.getBlue() * brightness) / 100), 255);
        int def = 0xff000000;
        def += (r << 16);
        def += (g << 8);
        def += b;
        return new Color(def);
    }
}
