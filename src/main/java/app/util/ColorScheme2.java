package app.util;

import java.awt.Color;

/**
 * Root interface for classes supplying the colors used by UI elements.
 *
 */
public interface ColorScheme2 {
	
	/**
	 * Returns the dark shadow color.
	 * 
	 * @return The dark shadow color.
	 */	
	Color getDarkShadow();
	/**
	 * Returns the control background color.
	 * 
	 * @return The control background color.
	 */	
	public Color getControl();
	/**
	 * Returns the shadow color.
	 * 
	 * @return The shadow color.
	 */	
	public Color getShadow();
	/**
	 * Returns the control text color.
	 * 
	 * @return The control text color.
	 */
	public Color getControlText();
	/**
	 * Returns the highlight color.
	 * 
	 * @return The highlight color.
	 */
	public Color getHighlight();
	/**
	 * Returns the window text color.
	 * 
	 * @return The window text color.
	 */
	public Color getWindowText();
	/**
	 * Returns the color of text on a highlight background. 
	 * 
	 * @return The color of text on a highlight background. 
	 */
	public Color getHighlightText();
	/**
	 * Returns the light highlight color.
	 * 
	 * @return The light highlight color.
	 */
	public Color getLightHighlight();
}
