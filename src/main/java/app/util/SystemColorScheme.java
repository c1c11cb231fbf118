/*
 * Answers each ColorScheme role with an AWT SystemColor, a fixed Color, or a colour derived from
 * one of those. Derived colours come from adjustShade, which moves a colour away from its
 * lightness by calling darker on light colours and brighter on dark ones. They also come from
 * contrastingColor, which picks black or white. Both decide lightness with
 * ThreadUtil.isLightColor. Many roles are defined through others, so changing one getter can
 * change several results.
 */
package app.util;

import java.awt.Color;
import java.awt.SystemColor;

/**
 *  Colour scheme that takes its colours from the Java system colours.
 * 
 * @see ColorScheme
 */
public 
class SystemColorScheme 
implements ColorScheme
{
	protected SystemColorScheme(ColorScheme2 theme)
	{
	}

	@Override
	public Color getDarkBaseColor(String colorName) {
		return SystemColor.textHighlight;
	}

	/**
	 * Link, pale and light-link colours all delegate to getDarkBaseColor, so they follow any
	 * change made there.
	 */
	@Override
	public Color getLinkColor(String colorName) {
		return getDarkBaseColor(colorName);
	}

	@Override
	public Color getPaleColor(String colorName) {
		return getDarkBaseColor(colorName);
	}

	@Override
	public Color getBrightBaseColor() {
		// Derived from contentColor, so changing contentColor changes this too.
		return shadeColor(contentColor());
	}

	@Override
	public Color getBaseColor() {
		return SystemColor.control;
	}

	/**
	 * The shade helpers differ only in step count: getBrightShadeOf takes one step, getShadeOf two
	 * and getDeepShadeOf three.
	 */
	@Override
	public Color getDeepShadeOf(Color color) {
		return adjustShade(color, 3);
	}

	@Override
	public Color getDarkBorderColor() {
		return SystemColor.controlText;
	}

	@Override
	public Color getBrightShadeOf(Color color) {
		return shadeColor(color);
	}

	@Override
	public Color borderColor() {
		return SystemColor.controlDkShadow;
	}

	@Override
	public Color focusColor() {
		return SystemColor.controlDkShadow;
	}

	@Override
	public Color textColor() {
		return SystemColor.controlText;
	}

	@Override
	public Color whiteColor() {
		return SystemColor.control;
	}

	@Override
	public Color lightTextColor() {
		return getBaseColor();
	}

	@Override
	public Color darkTextColor() {
		// darkTextColor and shadowTextColor both contrast with lightTextColor, which is the
		// control colour, so a light control colour gives black text.
		return contrastingColor(lightTextColor());
	}

	@Override
	public Color shadowTextColor() {
		return contrastingColor(lightTextColor());
	}

	@Override
	public Color disabledColor() {
		return SystemColor.inactiveCaption;
	}

	@Override
	public Color selectedBorderColor() {
		return SystemColor.activeCaption;
	}

	@Override
	public Color getLightLinkColor(String colorName) {
		return getDarkBaseColor(colorName);
	}

	@Override
	public Color blueColor() {
		return Color.blue;
	}

	@Override
	public Color highlightColor() {
		return shadeColor(gridColor());
	}

	@Override
	public Color pressedColor() {
		return shadeColor(getBaseColor());
	}

	@Override
	public Color secondaryColor() {
		return SystemColor.controlText;
	}

	@Override
	public Color gridColor() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color captionColor() {
		return SystemColor.controlLtHighlight;
	}

	/**
	 * getDarkShade and getLightShade return null, so callers must cope with a null colour.
	 */
	@Override
	public Color getDarkShade(String colorName) {
		return null;
	}

	@Override
	public Color getLightShade(String colorName) {
		return null;
	}

	@Override
	public Color getEdgeColor() {
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color backgroundColor() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color outlineColor() {
		return SystemColor.controlText;
	}

	@Override
	public Color titleColor() {
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color contentColor() {
		return Color.white;
	}

	@Override
	public Color menuColor() {
		return SystemColor.textHighlight;
	}

	@Override
	public Color toolbarColor() {
		return SystemColor.windowText;
	}

	@Override
	public Color windowColor() {
		return SystemColor.control;
	}

	@Override
	public Color dividerColor() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color scrollbarColor() {
		return shadeColor(dividerColor());
	}

	@Override
	public Color sliderColor() {
		return SystemColor.control;
	}

	@Override
	public Color trackColor() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color tooltipColor() {
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color warningColor() {
		return Color.yellow;
	}

	@Override
	public Color separatorColor() {
		// Two shade steps from controlShadow, the same result as
		// getShadeOf(SystemColor.controlShadow).
		return adjustShade(SystemColor.controlShadow, 2);
	}

	@Override
	public Color getShadeOf(Color color) {
		return adjustShade(color, 2);
	}

	@Override
	public Color iconColor() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color tabBorderColor() {
		return SystemColor.windowText;
	}

	@Override
	public Color inactiveColor() {
		return SystemColor.textHighlight;
	}

	@Override
	public Color accentColor() {
		return SystemColor.textHighlightText;
	}

	@Override
	public Color caretColor() {
		return SystemColor.controlHighlight;
	}

	@Override
	public Color getOutlineColorFor(Color color) {
		return contrastingColor(color);
	}

	@Override
	public boolean isDarkTheme() {
		return true;
	}

	@Override
	public boolean hasGradient(String colorName) {
		return false;
	}

	@Override
	public boolean hasBackgroundImage(String colorName) {
		return false;
	}


	/**
	 * Black on light colours and white on dark ones, for text or outlines that must stand out.
	 */
	private Color contrastingColor(Color color)
	{
		if(ThreadUtil.isLightColor(color)){
			return Color.black;
		}
		return Color.white;
	}

	private Color shadeColor(Color color)
	{
		return adjustShade(color, 1);
	}

	// Darkens light colours and brightens dark ones, count times.
	private Color adjustShade(Color color, int count)
	{
		// Each step uses java.awt.Color darker, which scales every channel by 0.7, or brighter,
		// which divides by 0.7. If isLightColor reports (200, 200, 200) as light, two steps give
		// (140, 140, 140) and then (98, 98, 98). A count of zero returns the colour unchanged.
		if(ThreadUtil.isLightColor(color)){
			for(int k=0; k<count; k++){
				color = color.darker();
			}
		}else{
			for(int k=0; k<count; k++){
				color = color.brighter();
			}
		}
		return color;
	}


	@Override
	public Color noColor() {
		return SystemColor.textHighlight;
	}

}
