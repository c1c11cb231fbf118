/*
 * Supplies each ColorScheme2 role from AWT SystemColor constants, so the colors follow what the
 * platform reports for its desktop scheme rather than fixed values.
 */
package app.util;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * Implementation of {@link ColorScheme2} which delegates to {@link SystemColor}.
 */
public class SystemColorScheme2 implements ColorScheme2 {

	/** {@inheritDoc} */
	@Override
	public Color getDarkShadow() {
		return SystemColor.controlDkShadow;
	}

	/** {@inheritDoc} */
	@Override
	public Color getControl() {
		return SystemColor.control;
	}

	/** {@inheritDoc} */
	@Override
	public Color getShadow() {
		return SystemColor.controlShadow;
	}

	/** {@inheritDoc} */
	@Override
	public Color getControlText() {
		return SystemColor.controlText;
	}

	/** {@inheritDoc} */
	@Override
	public Color getHighlight() {
		// The highlight role takes the background color of selected text, not a control highlight.
		return SystemColor.textHighlight;
	}

	/** {@inheritDoc} */
	@Override
	public Color getWindowText() {
		return SystemColor.windowText;
	}

	/** {@inheritDoc} */
	@Override
	public Color getHighlightText() {
		return SystemColor.textHighlightText;
	}

	/** {@inheritDoc} */
	@Override
	public Color getLightHighlight() {
		// The light highlight role uses the control's light highlight, the lightest of the 3D edge
		// colors.
		return SystemColor.controlLtHighlight;
	}
}
