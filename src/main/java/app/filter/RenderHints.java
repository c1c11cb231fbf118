package app.filter;

import java.awt.RenderingHints;

/**
 * Rendering hints the viewer sets on the graphics it hands to a rendering engine: whether the page
 * is rendered for printing, and the band of the page being rendered.
 */
public final class RenderHints {

	/** Boolean.TRUE when the page is rendered for printing. */
	public static final RenderingHints.Key KEY_PRINTING = new Key(1, "printing", Boolean.class);

	/** The band (java.awt.Rectangle, in device pixels) of the page being rendered. */
	public static final RenderingHints.Key KEY_BAND = new Key(2, "band", java.awt.Rectangle.class);

	private RenderHints() {
	}

	private static final class Key extends RenderingHints.Key {
		private final String name;
		private final Class<?> type;

		Key(int key, String name, Class<?> type) {
			super(key);
			this.name = name;
			this.type = type;
		}

		@Override
		public boolean isCompatibleValue(Object val) {
			return val == null || type.isInstance(val);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
