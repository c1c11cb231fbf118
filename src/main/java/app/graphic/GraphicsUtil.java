package app.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import valritor.logging.jiLogManager;

/**
 * Static helpers for clip handling, gradient fills (on a Graphics or a pixel
 * array) and dashed rectangle outlines.
 */
public class GraphicsUtil {

	/** Clips the graphics to the intersection of its current clip and the given rectangle. */
	public static final void setClipIntersected(Graphics graphics, Rectangle rect) {
		if (graphics != null) {
			Rectangle rect1 = graphics.getClipBounds();
			Rectangle rect2 = new Rectangle(rect);

			// A missing or empty clip is not intersected, so the new clip is the given rect alone.
			if (rect1 != null && (rect1.width > 0 && rect1.height > 0))
				rect2 = rect2.intersection(rect1);

			graphics.setClip(rect2.x, rect2.y, rect2.width, rect2.height);
		}

	}

	public final static void expandClip(Graphics graphics, int dx, int dy) {

		if (graphics != null) {

			Rectangle clip = graphics.getClipBounds();
			// Without a clip there is nothing to expand; setting one here would restrict an
			// unclipped target.
			if (clip == null) {
				return;
			}

			clip.x -= dx;
			clip.y -= dy;
			// Each side grows by dx or dy, so the width gains 2*dx; negative values shrink the
			// clip.
			clip.width += 2 * dx;
			clip.height += 2 * dy;

			graphics.setClip(clip.x, clip.y, clip.width, clip.height);
		}
	}

	/** Fills the rectangle with a vertical or horizontal gradient between two colours. */
	public static final void fillGradient(Graphics graphics, Rectangle rect, Color from, Color to, boolean vertical) {
		fillGradientInternal(graphics, rect, null, null, from, to, vertical);
	}

	/**
	 * Draws the gradient line by line. When an extent is given, the colours are
	 * spread over that extent, starting at the origin's offset.
	 */
	public static final void fillGradientInternal(Graphics graphics, Rectangle rect, Dimension extent, Point origin, Color from, Color to,
			boolean vertical) {

		try {

			if (from == null || to == null) {
				return;
			}

			int  r1 = from.getRed();
			int  g1 = from.getGreen();
			int  b1 = from.getBlue();

			int  r2 = to.getRed();
			int  g2 = to.getGreen();
			int  b2 = to.getBlue();

			int  r = r2 - r1;
			int  g = g2 - g1;
			int  bl = b2 - b1;

			int  x = rect.x;
			int  y = rect.y;

			if (vertical) {

				int  x2 = rect.x+rect.width;
				int  y2 = rect.y+rect.height;

				int  rise = y2 - y;
				int  offset = 0;

				if (extent != null) {
					rise = extent.height;
					// A zero extent would divide by zero below.
					if (rise == 0) {
						return;
					}
					if (origin != null)
						offset = origin.y;
					// A negative origin is treated as 0.
					if (offset < 0)
						offset = 0;
				}

				for (int yy = y; yy < y2; yy++) {

					// With an extent, offset continues the ramp. Example: extent height 100 and
					// origin.y 50 make the first row start halfway between the colours.
					int currentRise = yy - y + offset;

					// Clamping is needed because offset plus row can exceed the extent.
					graphics.setColor(new Color(clampColor(r1 + ((currentRise * r) / rise)),
									clampColor(g1 + ((currentRise * g) / rise)),
									clampColor(b1 + ((currentRise * bl) / rise))));

					graphics.fillRect(x, yy, x2 - x, 1);
				}

			} else {

					int  x2 = rect.x+rect.width;
					int  y2 = rect.y+rect.height;

					int  run = x2 - x;
					int  offset = 0;

					if (extent != null) {
						run = extent.width;
						if (run == 0) {
							return;
						}
						if (origin != null)
							offset = origin.x;
						if (offset < 0) {
							offset = 0;
						}
					}

					for (int xx = x; xx < x2; xx++) {
						int currentRun = xx-x + offset;
						graphics.setColor(new Color(clampColor(r1 + ((currentRun * r) / run)),
										clampColor(g1 + ((currentRun * g) / run)),
										clampColor(b1 + ((currentRun * bl) / run))));
						graphics.fillRect(xx, y, 1, y2 - y);
					}

				}

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/** Clamps a colour component into the 0-255 range. */
	public final static int clampColor(int value) {
		if (value < 0) {
			return 0;
		}

		if (value > 255) {
			return 255;
		}

		return value;
	}

	public static final void fillGradientPixels(int[] pixels, Rectangle rect, Color from, Color to, boolean vertical) {

		try {

			int  r1 = from.getRed();
			int  g1 = from.getGreen();
			int  b1 = from.getBlue();

			int  r2 = to.getRed();
			int  g2 = to.getGreen();
			int  b2 = to.getBlue();

			int  r = r2 - r1;
			int  g = g2 - g1;
			int  bl = b2 - b1;

			int  x = rect.x;
			int  y = rect.y;

			// Here rect.width and rect.height are exclusive end coordinates, and the row stride is
			// rect.width.
			if (vertical) {

				int  x2 = rect.width;
				int  y2 = rect.height;

				// rise is zero only when no row is drawn, so there is no division by zero. Each
				// row index stays below rise, so components stay between the two colours without
				// clamping.
				int  rise = y2 - y;
				int  j;

				for (int yy = y; yy < y2; yy++) {

					j = yy*rect.width;
					int colorRGB = 0xFF000000;

					colorRGB |= (r1 + (((yy-y)* r) /rise)) << 16;
					colorRGB |= (g1 + (((yy-y)* g) /rise)) << 8;
					colorRGB |= (b1 + (((yy-y)* bl) /rise));

					for (int xx = x; xx < x2; xx++) {
						pixels[j+xx] = colorRGB;
					}
				}

			} else {

				int  x2 = rect.width;
				int  y2 = rect.height;

				int  run = x2 - x;

				for (int xx = x; xx < x2; xx++) {

					int colorRGB = 0xFF000000;

					colorRGB |= (r1 + (((xx-x)* r) /run)) << 16;
					colorRGB |= (g1 + (((xx-x)* g) /run)) << 8;
					colorRGB |= (b1 + (((xx-x)* bl) /run));

					for (int yStart = y; yStart < y2; yStart++) {
						pixels[(yStart*rect.width)+xx] = colorRGB;
					}

				}

			}

		} catch (Exception ex) {
			// Exceptions such as an out-of-range pixel index are logged; rows already written
			// stay.
			jiLogManager.handleException(null, ex);
		}
	}

	/** Draws a dashed horizontal line from {@code startX} to {@code endX} at {@code y}. */
	private final static void drawDashedHorizontal(Graphics graphics, int startX, int endX, int y, int dash) {

		// Each step draws dash pixels and then leaves one blank. Dash 1 alternates single pixels,
		// and dash 3 gives 3 on, 1 off. The last dash is cut at endX, which is inclusive.
		for (int x = startX; x <= endX; x += dash + 1) {
			graphics.drawLine(x, y, Math.min(x+dash-1, endX), y);
		}
	}

	/** Draws a dashed vertical line from {@code startY} to {@code endY} at {@code x}. */
	private final static void drawDashedVertical(Graphics graphics, int startY, int endY, int x, int dash) {
		for (int y = startY; y <= endY; y += dash + 1) {
			graphics.drawLine(x, y, x, Math.min(y+dash-1, endY));
		}
	}

	/** Draws the outline of a dashed rectangle. */
	public final static void drawDashedRect(Graphics graphics, int x, int y, int width, int height) {
		drawDashedRectStep(graphics, x, y, width, height, 1);
	}

	/** Draws the outline of a dashed rectangle with the given dash length. */
	public final static void drawDashedRectStep(Graphics graphics, int x, int y, int width, int height, int dash) {
		// Sides run from x to x+width inclusive, the same extent as Graphics.drawRect.
		drawDashedHorizontal(graphics, x, x+width, y, dash);
		drawDashedHorizontal(graphics, x, x+width, y+height, dash);

		drawDashedVertical(graphics, y, y+height, x, dash);
		drawDashedVertical(graphics, y, y+height, x+width, dash);
	}

}
