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
	/**
	 * The theme argument is not kept; every colour comes from SystemColor or fixed Color
	 * constants.
	 */
	protected SystemColorScheme(ColorScheme2 theme)
	{
	}

	/**
	 * Every name gives the text highlight colour, and the B, C and R lookups delegate here, so a
	 * change here changes all four.
	 */
	@Override
	public Color getNamedColorA(String colorName) {
		return SystemColor.textHighlight;
	}

	@Override
	public Color getNamedColorB(String colorName) {
		return getNamedColorA(colorName);
	}

	@Override
	public Color getNamedColorC(String colorName) {
		return getNamedColorA(colorName);
	}

	@Override
	public Color getColorD() {
		// White counts as light, so this is white darkened one step.
		return shadeColor(getWhiteColor());
	}

	@Override
	public Color getColorE() {
		return SystemColor.control;
	}

	@Override
	public Color getDerivedColorF(Color color) {
		// Three shading steps away from the given colour, darker for light input and brighter for
		// dark input.
		return adjustShade(color, 3);
	}

	@Override
	public Color getColorG() {
		return SystemColor.controlText;
	}

	@Override
	public Color getDerivedColorH(Color color) {
		return shadeColor(color);
	}

	@Override
	public Color getControlDarkShadow() {
		return SystemColor.controlDkShadow;
	}

	@Override
	public Color getShadowColor() {
		return SystemColor.controlDkShadow;
	}

	@Override
	public Color getTextColor() {
		return SystemColor.controlText;
	}

	@Override
	public Color getBackgroundColor() {
		return SystemColor.control;
	}

	@Override
	public Color getDefaultBackground() {
		return getColorE();
	}

	@Override
	public Color getDefaultForeground() {
		// Black or white, whichever contrasts with the control background.
		return contrastingColor(getDefaultBackground());
	}

	@Override
	public Color getPlaceholderColor() {
		return contrastingColor(getDefaultBackground());
	}

	@Override
	public Color getInactiveCaption() {
		return SystemColor.inactiveCaption;
	}

	@Override
	public Color getActiveCaption() {
		return SystemColor.activeCaption;
	}

	@Override
	public Color getNamedColorR(String colorName) {
		return getNamedColorA(colorName);
	}

	@Override
	public Color getHyperlinkColor() {
		return Color.blue;
	}

	@Override
	public Color getBorderShade() {
		return shadeColor(getControlShadowColor());
	}

	@Override
	public Color getControlDarkened() {
		return shadeColor(getColorE());
	}

	@Override
	public Color getForegroundText() {
		return SystemColor.controlText;
	}

	@Override
	public Color getControlShadowColor() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color getLightHighlight() {
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color getNamedColorY(String colorName) {
		// Null for every name, so callers must handle a missing colour.
		return null;
	}

	@Override
	public Color getNamedColorZ(String colorName) {
		return null;
	}

	@Override
	public Color getColor2() {
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color getControlShadowAlt() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color getControlTextAlt() {
		return SystemColor.controlText;
	}

	@Override
	public Color getControlLightest() {
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color getWhiteColor() {
		return Color.white;
	}

	@Override
	public Color getSelectionBackground() {
		return SystemColor.textHighlight;
	}

	@Override
	public Color getWindowText() {
		return SystemColor.windowText;
	}

	@Override
	public Color getControlBase() {
		return SystemColor.control;
	}

	@Override
	public Color getShadowBase() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color getDarkenedShadow() {
		return shadeColor(getShadowBase());
	}

	@Override
	public Color getControlFill() {
		return SystemColor.control;
	}

	@Override
	public Color getShadowEdge() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color getLightEdge() {
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color getYellow() {
		return Color.yellow;
	}

	@Override
	public Color getShadowDeep() {
		return adjustShade(SystemColor.controlShadow, 2);
	}

	@Override
	public Color getDerivedColorAo(Color color) {
		return adjustShade(color, 2);
	}

	@Override
	public Color getShadowTone() {
		return SystemColor.controlShadow;
	}

	@Override
	public Color getWindowForeground() {
		return SystemColor.windowText;
	}

	@Override
	public Color getSelectionColor() {
		return SystemColor.textHighlight;
	}

	@Override
	public Color getSelectionText() {
		return SystemColor.textHighlightText;
	}

	@Override
	public Color getControlHighlight() {
		return SystemColor.controlHighlight;
	}

	@Override
	public Color getDerivedColorAu(Color color) {
		return contrastingColor(color);
	}

	@Override
	public boolean isDarkTheme() {
		// Reported as dark whatever the actual system colours are.
		return true;
	}

	@Override
	public boolean hasNamedColorAw(String colorName) {
		return false;
	}

	@Override
	public boolean hasNamedColorAx(String colorName) {
		return false;
	}


	/**
	 * Black for colours ThreadUtil counts as light, white for all others.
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
		// The direction is chosen once from the input, and a count of zero or less returns the
		// colour unchanged.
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
	public Color getSelectionHighlight() {
		return SystemColor.textHighlight;
	}

}
