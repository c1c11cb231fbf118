/*
 * Supplies fixed AWT colors for every ColorScheme2 role without consulting system settings: black
 * text and dark shadow, gray control and shadow, and white text on a navy highlight.
 */
package app.util;

import java.awt.Color;

/**
 * Fixed color scheme independent of the system colors.
 * 
 */
public class DefaultColorScheme implements ColorScheme2 {
	
	@Override
	public Color getDarkShadow() {
		return Color.BLACK;
	}

	@Override
	public Color getControl() {
		return Color.LIGHT_GRAY;
	}

	@Override
	public Color getShadow() {
		return Color.GRAY;
	}

	@Override
	public Color getControlText() {
		return Color.BLACK;
	}

	@Override
	public Color getHighlight() {
		// The float components 0, 0 and 128/255 give the RGB color (0, 0, 128).
		return new Color(0/255f, 0/255f, 128/255f);
	}

	@Override
	public Color getWindowText() {
		return Color.BLACK;
	}

	@Override
	public Color getHighlightText() {
		return Color.WHITE;
	}

	@Override
	public Color getLightHighlight() {
		// Returns a new light gray (224, 224, 224) instance on each call.
		return new Color(224/255f, 224/255f, 224/255f);
	}
	
	
}
