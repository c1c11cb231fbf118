package app.util;

import java.awt.Color;

/**
 * Color lookup contract implemented by the themes. It declares accessors only; whether a method
 * may return null is left to each implementation.
 */
public interface ColorScheme
{
	public abstract Color getNamedColor(String paramString);

	public abstract Color lookupColor(String paramString);

	public abstract Color resolveColor(String paramString);

	public abstract Color defaultColor();

	public abstract Color baseColor();

	public abstract Color deriveColor(Color paramColor);

	public abstract Color primaryColor();

	public abstract Color shadeColor(Color paramColor);

	public abstract Color borderColor();

	public abstract Color focusColor();

	public abstract Color textColor();

	public abstract Color whiteColor();

	public abstract Color lightTextColor();

	public abstract Color darkTextColor();

	public abstract Color shadowTextColor();

	public abstract Color disabledColor();

	public abstract Color selectedBorderColor();

	public abstract Color colorForKey(String paramString);

	public abstract Color blueColor();

	public abstract Color highlightColor();

	public abstract Color pressedColor();

	public abstract Color secondaryColor();

	public abstract Color gridColor();

	public abstract Color captionColor();

	public abstract Color colorForStyle(String paramString);

	public abstract Color colorForState(String paramString);

	public abstract Color foregroundColor();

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

	public abstract Color tintColor(Color paramColor);

	public abstract Color iconColor();

	public abstract Color tabBorderColor();

	public abstract Color inactiveColor();

	public abstract Color accentColor();

	public abstract Color caretColor();

	public abstract Color contrastColor(Color paramColor);

	public abstract boolean isDarkTheme();

	public abstract boolean hasColor(String paramString);

	public abstract boolean isColorDefined(String paramString);

	public abstract Color noColor();
}
