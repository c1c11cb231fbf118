/*
 * Draws a thin splitter-style handle and turns mouse presses and drags on it into ViewEvents for
 * registered MessageListeners. Orientation comes from the current size: a panel wider than tall is
 * horizontal. For each orientation a normal and a pressed image are rendered into an int pixel
 * array through MemoryImageSource and cached until the size changes. A MouseHandler registered
 * globally at construction reacts only to presses on this panel; while pressed, it also listens to
 * motion globally so drags anywhere are reported in screen coordinates. release() detaches the
 * global listeners and drops the caches.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.util.HashSet;
import java.util.Set;

import app.document.Document2;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BasePanel;
import ji.v1event.MessageListener;
import ji.v1event.ViewEvent;

import valritor.logging.jiLogManager;

public class ResizeHandle extends BasePanel {
	/**
	 * Screen point set on press and on each drag, cleared on release; drag events are fired only
	 * while it is non-null.
	 */
	Point dragOrigin = null;
	String name = null;
	Document2 document = null;

	/**
	 * pressed is set only by a press whose source is this panel and is cleared by the next
	 * release; it chooses the active image. dragging becomes true on the first drag and only
	 * affects the cursor.
	 */
	boolean pressed = false;
	boolean hovered = false;
	boolean locked = false;
	boolean dragging = false;
	boolean dragStarted = false;
	/**
	 * Tracks whether mouseHandler2 is currently added as a global motion listener, so press does
	 * not add it twice and release paths remove it only once.
	 */
	boolean listenerRegistered = false;

	int gap;

	MouseHandler mouseHandler2 = null;
	Set<MessageListener> listeners7 = null;

	Image verticalImage = null;
	Image verticalActiveImage = null;
	Image horizontalImage = null;
	Image horizontalActiveImage = null;

	public void setLocked(boolean val) {
		locked = val;
	}

	public void setGap(int x) {
		gap = x;
	}

	/**
	 * Horizontal handles use the north-resize cursor and vertical handles the east-resize cursor,
	 * for both hover and drag.
	 */
	static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	static final Cursor hoverResizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
	static final Cursor dragResizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);

	static final Cursor hoverHandCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
	static final Cursor dragHandCursor = new Cursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Backing ARGB arrays for the cached images, each width*height long at the size of the first
	 * draw; clearCache resets them when the size changes.
	 */
	int[] verticalPixels = null;
	int[] verticalActivePixels = null;
	int[] horizontalPixels = null;
	int[] horizontalActivePixels = null;

	public ResizeHandle(String name, Document2 doc) {
		super(name);
		gap = 3;
		this.name = name;
		this.document = doc;

		super.setBorderStyle(0);
		mouseHandler2 = new MouseHandler(this);
		// The handler is attached globally, so it also sees events from other components, and its
		// callbacks filter by source or state.
		ViewerUtil.addMouseListenerGlobal(mouseHandler2);
	}

	@Override
	public void paintContent(Graphics g) {
		try {
			super.paintContent(g);
			drawHandle(g);
		} catch (Exception e) {
			jiLogManager.handleException(
					name,
					e);
		}
	}

	@Override
	public void paint(Graphics g) {
		try {
			super.paint(g);
			// paint draws the handle itself only when usesNativePaint() is false; paintContent
			// always draws it after the base content.
			if (!usesNativePaint())
				drawHandle(g);
		} catch (Exception e) {
			jiLogManager.handleException(
					name,
					e);
		}
	}

	/**
	 * Sets the cursor from the press and hover state, lazily builds both images for the current
	 * orientation, and draws the active one while pressed, otherwise the normal one, at the
	 * origin.
	 */
	public void drawHandle(Graphics g) {
		try {
			boolean horizontal = isHorizontal();
			Dimension size = getSize();

			// Dragging keeps the drag cursor, even though only pressed chooses the image.
			if (pressed || dragging) {
				if (horizontal) {
					this.setCursor(dragResizeCursor);
				} else {
					this.setCursor(dragHandCursor);
				}
			} else if (hovered) {
				if (horizontal) {
					this.setCursor(hoverResizeCursor);
				} else {
					this.setCursor(hoverHandCursor);
				}
			} else {
				this.setCursor(defaultCursor);
			}

			if (horizontal) {

				// Arrays and images are created only when null, so they keep the size of the first
				// draw until clearCache resets them.
				if (horizontalPixels == null) {
					horizontalPixels = new int[size.width * size.height];
				}

				if (horizontalActivePixels == null) {
					horizontalActivePixels = new int[(size.width * size.height)];
				}

				if (horizontalImage == null) {
					horizontalImage = createHorizontalImage(false, size, horizontalPixels);
				}

				if (horizontalActiveImage == null) {
					horizontalActiveImage = createHorizontalImage(true, size, horizontalActivePixels);
				}

				if (pressed) {
					if (horizontalActiveImage != null) {
						g.drawImage(horizontalActiveImage, 0, 0, null);
					}
				} else {
					if (horizontalImage != null) {
						g.drawImage(horizontalImage, 0, 0, null);
					}
				}
			} else { // vertical
				if (verticalPixels == null) {
					verticalPixels = new int[size.width * size.height];
				}

				if (verticalActivePixels == null) {
					verticalActivePixels = new int[(size.width * size.height)];
				}

				if (verticalImage == null) {
					verticalImage = createVerticalImage(false, size, verticalPixels);
				}

				if (verticalActiveImage == null) {
					verticalActiveImage = createVerticalImage(true, size, verticalActivePixels);
				}

				if (pressed) {
					if (verticalActiveImage != null) {
						g.drawImage(verticalActiveImage, 0, 0, null);
					}
				} else {
					if (verticalImage != null) {
						g.drawImage(verticalImage, 0, 0, null);
					}
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(
					name,
					e);
		}
	}

	// vertical
	private final Image createVerticalImage(
	    boolean active,
	    Dimension size,
	    int[] pixels) {
		// Stays null when the width or height is not positive.
		Image result = null;
		try {
			if (size.width > 0 && size.height > 0) {

				Color color = ThreadUtil.getSettings(name).getHandleColor();

				int pixelsLength = pixels.length;

				Color bkColor = getBackground();
				int bkRGB = bkColor.getRGB();

				// Both branches fill the background the same way; the active case only swaps the
				// arrow color to the background's shadow color when that setting is enabled.
				if (active && ThreadUtil.getSettings(name).isActiveColorEnabled(name)) {
					for (int x = 0; x < pixelsLength; x++)
						pixels[x] = bkRGB;

					color = ThreadUtil.getSettings(name).getShadowColor(bkColor);
				} else {
					for (int x = 0; x < pixelsLength; x++)
						pixels[x] = bkRGB;
				}
				int isoscelesColor = color.getRGB();

				int lineDelta = 3;
				int lineLength = 8;
				// Example with height 100: startCenter = (100-16-3)/2 = 40 and line2StartCenter =
				// 40-8-3 = 29, so the two arrows span rows 29..37 and 40..48.
				int startCenter = (size.height - (lineLength * 2) - lineDelta) / 2;
				int line2StartCenter = startCenter - lineLength - lineDelta;

				int startX = 2;
				int endCenter = startCenter + lineLength;
				int endX = startX + lineLength;
				int line2EndX = line2StartCenter + lineLength;

				try {
					// create small isosceles triangle
					for (int y = startX; y < endX; y++) {
						for (int x = startCenter; x <= endCenter; x++) {
							int index = (size.width * x) + ((endX) - y - 2);
							// Indices outside 1..length-1 are skipped, so an arrow on a short
							// handle stays inside the array.
							if (index < pixelsLength && index > 0) {
								pixels[index] = isoscelesColor;
							}
						}
						for (int x = line2StartCenter; x <= line2EndX; x++) {
							int index = (size.width * x) + y;
							if (index < pixelsLength && index > 0) {
								pixels[index] = isoscelesColor;
							}
						}
						startCenter++;
						line2StartCenter++;
						endCenter--;
						line2EndX--;
					}
				} catch (Exception e) {
					jiLogManager.handleException(name, e);
				}

				// paint hatch marks
				int startShadowColor = ViewerUtil.packColor(ThreadUtil.getSettings(name).getShadowColor(bkColor));
				int endShadowColor = ViewerUtil.packColor(ThreadUtil.getSettings(name).getHighlightColor(bkColor));

				int stripeWidth = 4;
				int startX2 = 0;

				// With height 100 the counters end at line2StartCenter 37 and startCenter 48. The
				// upper hatch therefore covers rows 1..24 (37-8-5), and the lower one starts at
				// row 54 (48+8-2) with height 47 (100-48-5). fillStripes writes nothing for rows
				// past the array.
				int endX2 = line2StartCenter - lineLength - 5;
				Rectangle bounds2 = new Rectangle(1, 1, size.width - 2, endX2);
				fillStripes(bounds2, size, stripeWidth, pixels, startShadowColor, endShadowColor);

				startX2 = startCenter + lineLength - 2;
				endX2 = size.height - startCenter - 5;
				Rectangle bounds3 = new Rectangle(1, startX2, size.width - 2, endX2);
				fillStripes(bounds3, size, stripeWidth, pixels, startShadowColor, endShadowColor);

				// Draw border
				int bordercolor = ThreadUtil.getSettings(name).getHandleColor().getRGB();
				int rightBase = size.width - 1;

				// left border
				for (int y = 0; y < size.height; y++) {
					pixels[y * size.width] = bordercolor;
				}

				// right border
				for (int y = 0; y < size.height; y++) {
					pixels[y * size.width + rightBase] = bordercolor;
				}

				// MemoryImageSource reads the array with scan width size.width, so it must hold at
				// least width*height entries.
				result = this.createImage(
				    new MemoryImageSource(
				        size.width,
				        size.height,
				        ColorModel.getRGBdefault(),
				        pixels,
				        0,
				        size.width));
			}
		} catch (Exception e) {
		}

		return result;
	}

	// horizontal
	private final Image createHorizontalImage(
	    boolean active,
	    Dimension size,
	    int[] pixels) {
		Image result = null;
		try {
			if (size.width > 0 && size.height > 0) {

				Color color = ThreadUtil.getSettings(name).getHandleColor();

				// Taken from the size rather than the array length, so the array passed in must be
				// at least width*height long.
				int pixelsLength = size.height * size.width;

				Color bkColor = getBackground();
				int bkRGB = bkColor.getRGB();

				if (active && ThreadUtil.getSettings(name).isActiveColorEnabled(name)) {
					for (int x = 0; x < pixelsLength; x++)
						pixels[x] = bkRGB;

					color = ThreadUtil.getSettings(name).getShadowColor(bkColor);
				} else {
					for (int x = 0; x < pixelsLength; x++)
						pixels[x] = bkRGB;
				}

				int isoscelesColor = color.getRGB();

				int lineDelta = 3;
				int lineLength = 8;
				// Example with width 100: startCenter = 40, line2StartCenter = 29, endX = 48 and
				// line2EndX = 37, so the arrows span columns 40..48 and 29..37.
				int startCenter = (size.width - (lineLength * 2) - lineDelta) / 2;
				int line2StartCenter = startCenter - lineLength - lineDelta;
				int endX = startCenter + lineLength;
				int line2EndX = line2StartCenter + lineLength;

				int y = 2;
				int startX = y;
				int endY = y + lineLength;

				try {
					// create small isosceles triangle
					for (y = startX; y < endY; y++) {
						for (int x = startCenter; x <= endX; x++) {
							int index = (size.width * y) + x;
							if (index < pixelsLength && index > 0) {
								pixels[index] = isoscelesColor;
							}
						}
						// opposite side of isosceles
						for (int x = line2StartCenter; x <= line2EndX; x++) {
							int index = (size.width * (endY - y - 2)) + x;
							if (index < pixelsLength && index > 0) {
								pixels[index] = isoscelesColor;
							}
						}

						startCenter++;
						line2StartCenter++;
						endX--;
						line2EndX--;
					}
				} catch (Exception e) {
					jiLogManager.handleException(name, e);
				}

				// paint hatch marks
				int startShadowColor = ViewerUtil.packColor(ThreadUtil.getSettings(name).getShadowColor(bkColor));
				int endShadowColor = ViewerUtil.packColor(ThreadUtil.getSettings(name).getHighlightColor(bkColor));

				int stripeWidth = 4;
				startX = 1;
				// For width 100 the counters end at line2StartCenter 37 and startCenter 48. The
				// left hatch then spans columns 1..26 (37-8-3), and the right one starts at 51
				// with width 47 (100-51-2), ending at column 97.
				endX = line2StartCenter - lineLength - 3;
				Rectangle bounds1 = new Rectangle(startX, 1, endX, size.height - 2);
				fillStripes(bounds1, size, stripeWidth, pixels, startShadowColor, endShadowColor);

				startX = startCenter + 3;
				endX = size.width - startX - 2;
				Rectangle bounds2 = new Rectangle(startX, 1, endX, size.height - 2);
				fillStripes(bounds2, size, stripeWidth, pixels, startShadowColor, endShadowColor);

				// Draw border
				int bordercolor = ThreadUtil.getSettings(name).getHandleColor().getRGB();
				// Start index of the last row; the top and bottom rows are written last, so the
				// border covers the hatching.
				int bottomLine = size.width * (size.height - 1);

				// top border
				for (int x = 0; x < size.width; x++) {
					pixels[x] = bordercolor;
				}

				// bottom border
				for (int x = bottomLine; x < pixelsLength; x++) {
					pixels[x] = bordercolor;
				}

				result = this.createImage(
				    new MemoryImageSource(
				        size.width,
				        size.height,
				        ColorModel.getRGBdefault(),
				        pixels,
				        0,
				        size.width));
			}
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}
		return result;
	}

	/**
	 * Paints every stripeWidth-th pixel of each row inside bounds, shifting the start by one pixel
	 * per row and alternating the two colors per row, which gives diagonal hatching. With
	 * stripeWidth 4 and bounds.x 1, row 0 gets x = 1, 5, 9…, row 1 gets 2, 6, 10…, and row 4
	 * starts again at 1. The first row uses endColor.
	 */
	private final void fillStripes(
	                               Rectangle bounds,
	                               Dimension size,
	                               int stripeWidth,
	                               int[] pixels,
	                               int startColor,
	                               int endColor) {
		try {
			if (pixels != null) {
				int countX = 0;
				int theColor = endColor;
				int endY = bounds.y + bounds.height;
				for (int y = bounds.y; y < endY; y++) {
					int base = y * size.width;
					// The end is capped at the array length, so rows of bounds lying below the
					// image write nothing.
					int endX = Math.min(pixels.length, bounds.x + bounds.width + base);
					for (int x = countX + bounds.x + base; x < endX; x += stripeWidth) {
						pixels[x] = theColor;
					}
					countX++;
					if (countX == stripeWidth)
						countX = 0;
					if (theColor == startColor)
						theColor = endColor;
					else
						theColor = startColor;
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}
	}

	/**
	 * Defaults to horizontal only if reading the size throws; a square or 0x0 size gives false.
	 */
	private final boolean isHorizontal() {
		boolean result = true;
		try {
			Dimension size = getSize();
			result = size.width > size.height;
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}
		return result;
	}

	public final void removeListener(MessageListener listener) {
		if (listeners7 != null && listeners7.contains(listener)) {
			this.listeners7.remove(listener);
		}
	}

	/**
	 * The set is created on the first add; a listener already present is not added again.
	 */
	public final void addListener(MessageListener listener) {
		if (this.listeners7 == null) {
			this.listeners7 = new HashSet<MessageListener>(2);
		}

		if (!this.listeners7.contains(listener)) {
			this.listeners7.add(listener);
		}
	}

	/**
	 * Delivers the event to each listener in HashSet order, which is unspecified, and skips the
	 * rest once one consumes it. An exception from one listener ends delivery for the remaining
	 * ones.
	 */
	public final void fireEvent(ViewEvent event) {
		try {
			if (listeners7 != null) {
				for (MessageListener listener : listeners7) {
					if(!event.isConsumed()) {
						listener.handleViewEvent(event);
					}
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}
	}

	class MouseHandler implements
			MouseListener,
			MouseMotionListener {

		Component component;

		public MouseHandler(Component parent) {
			component = parent;
		}

		public final void release() {
			component = null;
		}

		/**
		 * Adds the source component's screen position to the event point, because with global
		 * listeners the source may be any component and only screen coordinates compare across
		 * them. It returns null if getLocationOnScreen throws, as it does for a component not
		 * showing.
		 */
		private final Point toScreenPoint(MouseEvent event) {
			Point result = null;
			try {
				Component source = (Component) event.getSource();

				Point on = source.getLocationOnScreen();

				result = event.getPoint();
				result = new Point(on.x + result.x, on.y + result.y);

			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
			return result;
		}

		@Override
		public void mouseDragged(MouseEvent event) {
			try {
				// Only a press that began on this panel sets pressed, so drags started elsewhere
				// are ignored. While locked the origin still updates, but no event is fired.
				if (pressed) {
					dragging = true;
					if (!locked && dragOrigin != null) {

						Point screenPoint = toScreenPoint(event);

						if (isHorizontal()) {
							// Horizontal handles report id 46 and vertical ones id 45, each
							// carrying the current screen point.
							fireEvent(new ViewEvent(component, 46, screenPoint));
						} else {
							fireEvent(new ViewEvent(component, 45, screenPoint));
						}
					}
					dragOrigin = toScreenPoint(event);
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
		}

		@Override
		public void mouseMoved(MouseEvent event) {
		}

		@Override
		public void mouseClicked(MouseEvent event) {
		}

		@Override
		public void mousePressed(MouseEvent event) {
			try {
				// Presses on other components also arrive through the global registration, so only
				// those whose source is this panel start a drag.
				if (event.getSource().equals(component)) {
					dragOrigin = toScreenPoint(event);

					pressed = true;
					// Repaints at once through getGraphics, so the active image appears without
					// waiting for a queued repaint.
					drawHandleNow();

					if (!listenerRegistered) {
						ViewerUtil.addMotionListenerGlobal(mouseHandler2);
						listenerRegistered = true;
					}

					startDrag();
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			try {
				// Checked through pressed rather than the source, so a release over any component
				// ends a drag that began here.
				if (pressed) {
					dragOrigin = null;
					dragging = false;
					pressed = false;
					drawHandleNow();

					if (listenerRegistered) {
						ViewerUtil.removeMotionListenerGlobal(mouseHandler2);
						listenerRegistered = false;
					}

					endDrag();
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
		}

		/**
		 * getGraphics can return null when the panel is not displayable, so the Graphics is
		 * disposed only when one was obtained.
		 */
		private final void drawHandleNow() {
			Graphics g = ResizeHandle.this.getGraphics();
			try {
				drawHandle(g);
			} finally {
				if (g != null) {
					g.dispose();
				}
			}
		}

		private final void startDrag() {
			try {
				dragStarted = true;

				// Id 43 with value 0 is sent on each press of this panel.
				fireEvent(new ViewEvent(component, 43, 0));

			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
		}

		private final void endDrag() {
			try {
				// The end event, id 44, goes out only if a start was sent, so a release without a
				// matching start sends nothing.
				if (dragStarted) {
					dragStarted = false;

					fireEvent(new ViewEvent(component, 44, 0));
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
		}

		@Override
		public void mouseEntered(MouseEvent event) {
			try {
				if (event.getSource().equals(component)) {
					hovered = true;
					drawHandleNow();
				}
			} catch (Exception ex) {
				jiLogManager.handleException(name, ex);
			}
		}

		@Override
		public void mouseExited(MouseEvent event) {
			try {
				if (event.getSource().equals(component)) {
					hovered = false;
					drawHandleNow();
				}
			} catch (Exception ex) {
				jiLogManager.handleException(name, ex);
			}
		}
	}

	/**
	 * Flushes and drops all four images and their pixel arrays, so the next drawHandle rebuilds
	 * them at the new size. Each image has its own try, so one failure does not keep the others
	 * cached.
	 */
	private final void clearCache() {
		try {
			try {
				if (verticalImage != null) {
					verticalImage.flush();
					verticalImage = null;
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
			try {
				if (verticalActiveImage != null) {
					verticalActiveImage.flush();
					verticalActiveImage = null;
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
			try {
				if (horizontalImage != null) {
					horizontalImage.flush();
					horizontalImage = null;
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
			try {
				if (horizontalActiveImage != null) {
					horizontalActiveImage.flush();
					horizontalActiveImage = null;
				}
			} catch (Exception e) {
				jiLogManager.handleException(name, e);
			}
			horizontalPixels = null;
			horizontalActivePixels = null;
			verticalPixels = null;
			verticalActivePixels = null;
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}
	}

	/**
	 * Last width and height seen by setBounds; starting at 0x0 means the first bounds with a
	 * non-zero width or height clears the cache.
	 */
	Dimension lastSize = new Dimension(0, 0);

	@Override
	public final void setBounds(Rectangle bounds) {
		super.setBounds(bounds);
		// Only a change of width or height rebuilds the images; a pure move keeps them.
		if (lastSize.width != bounds.width || lastSize.height != bounds.height) {
			lastSize.width = bounds.width;
			lastSize.height = bounds.height;
			clearCache();
			repaint();
		}
	}

	@Override
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (lastSize.width != width || lastSize.height != height) {
			lastSize.width = width;
			lastSize.height = height;
			clearCache();
			repaint();
		}
	}

	@Override
	public final void release() {
		try {
			// The global listeners are removed before the handler drops its component reference.
			// mouseHandler2 is then nulled, so a second call skips this block.
			if (mouseHandler2 != null) {
				ViewerUtil.removeMouseListenerGlobal(mouseHandler2);

				if (listenerRegistered) {
					ViewerUtil.removeMotionListenerGlobal(mouseHandler2);
					listenerRegistered = false;
				}

				mouseHandler2.release();
				mouseHandler2 = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}

		try {
			if (listeners7 != null) {
				listeners7.clear();
			}
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}
		horizontalPixels = null;
		horizontalActivePixels = null;
		clearCache();
		document = null;
		// Caches and listeners are dropped before the base release runs.
		super.release();
	}

}
