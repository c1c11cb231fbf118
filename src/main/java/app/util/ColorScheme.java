/*
 * Declares color accessors that an implementation supplies, in four shapes: fixed colors with no
 * argument, colors chosen by a String argument, colors derived from a caller-supplied Color, and
 * three boolean queries. How the String argument is read is left wholly to each implementation.
 * Every member except isDarkTheme, hasGradient and hasBackgroundImage returns a Color.
 */
package app.util;

import java.awt.Color;

public interface ColorScheme
{
	/**
	 * One of six Color lookups taking a String, along with getLinkColor, getPaleColor,
	 * getLightLinkColor, getDarkShade and getLightShade.
	 */
	public abstract Color getDarkBaseColor(String paramString);

	public abstract Color getLinkColor(String paramString);

	public abstract Color getPaleColor(String paramString);

	public abstract Color getBrightBaseColor();

	public abstract Color getBaseColor();

	/**
	 * One of four methods deriving a color from a given Color; getBrightShadeOf, getShadeOf and
	 * getOutlineColorFor are the others.
	 */
	public abstract Color getDeepShadeOf(Color paramColor);

	public abstract Color getDarkBorderColor();

	public abstract Color getBrightShadeOf(Color paramColor);

	public abstract Color borderColor();

	public abstract Color focusColor();

	public abstract Color textColor();

	public abstract Color whiteColor();

	public abstract Color lightTextColor();

	public abstract Color darkTextColor();

	public abstract Color shadowTextColor();

	public abstract Color disabledColor();

	public abstract Color selectedBorderColor();

	public abstract Color getLightLinkColor(String paramString);

	public abstract Color blueColor();

	public abstract Color highlightColor();

	public abstract Color pressedColor();

	public abstract Color secondaryColor();

	public abstract Color gridColor();

	public abstract Color captionColor();

	public abstract Color getDarkShade(String paramString);

	public abstract Color getLightShade(String paramString);

	public abstract Color getEdgeColor();

	public abstract Color backgroundColor();

	public abstract Color outlineColor();

	public abstract Color titleColor();

	public abstract Color contentColor();

	public abstract Color menuColor();

	public abstract Color toolbarColor();

	public abstract Color windowColor();

	public abstract Color dividerColor();

	public abstract Color scrollbarColor();

	public abstract Color sliderColor();

	public abstract Color trackColor();

	public abstract Color tooltipColor();

	public abstract Color warningColor();

	public abstract Color separatorColor();

	public abstract Color getShadeOf(Color paramColor);

	public abstract Color iconColor();

	public abstract Color tabBorderColor();

	public abstract Color inactiveColor();

	public abstract Color accentColor();

	public abstract Color caretColor();

	public abstract Color getOutlineColorFor(Color paramColor);

	/**
	 * The String-taking hasGradient and hasBackgroundImage below are the other boolean queries.
	 */
	public abstract boolean isDarkTheme();

	public abstract boolean hasGradient(String paramString);

	public abstract boolean hasBackgroundImage(String paramString);

	public abstract Color noColor();
}
