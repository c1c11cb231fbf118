package lorvarix.filter.email.pageable;

import java.awt.Color;

/**
 * CSS support of the pageable HTML layer: the page-break attributes that split content across
 * pages, and colour values parsed the way CSS reads them.
 */
public final class PageableCss {

	private PageableCss() {
	}

	/** The CSS page-break properties, used as attribute keys; toString gives the CSS name. */
	public enum PageBreakAttribute {
		PAGE_BREAK_BEFORE("page-break-before"),
		PAGE_BREAK_AFTER("page-break-after");

		private final String cssName;

		PageBreakAttribute(String cssName) {
			this.cssName = cssName;
		}

		@Override
		public String toString() {
			return cssName;
		}
	}

	/** A colour as an attribute value; toString gives "#rrggbb". */
	public static class ColorValue {
		private final Color color;

		public ColorValue(Color color) {
			this.color = color;
		}

		public Color getValue() {
			return color;
		}

		@Override
		public String toString() {
			return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		}
	}

	/**
	 * Parses a CSS hexadecimal colour: "#rgb" (each digit doubled) or "#rrggbb". Anything else
	 * gives black.
	 */
	public static Color parseColor(String value) {
		if (value == null)
			return Color.BLACK;
		String s = value.trim();
		if (s.startsWith("#"))
			s = s.substring(1);
		try {
			if (s.length() == 3) {
				int r = Integer.parseInt(s.substring(0, 1), 16);
				int g = Integer.parseInt(s.substring(1, 2), 16);
				int b = Integer.parseInt(s.substring(2, 3), 16);
				return new Color(r * 17, g * 17, b * 17);
			}
			if (s.length() == 6)
				return new Color(Integer.parseInt(s, 16));
		} catch (NumberFormatException e) {
			// not a hexadecimal colour
		}
		return Color.BLACK;
	}
}
