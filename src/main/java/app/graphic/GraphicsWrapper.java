/*
 * Wraps one target Graphics, which is either a plain AWT Graphics or a RenderGraphics, and routes
 * each drawing call according to three pieces of state: the shared activeFlag, the XOR colour, and
 * the patterned/dithered settings. On a plain target in XOR mode, with PropertyAccess available,
 * fills, lines and images are drawn offscreen. The matching region of the viewer's display image
 * is copied into a scratch image, the XOR drawing happens there, and the result is blitted back in
 * paint mode, after which XOR mode is restored. Patterned drawing either composites over that same
 * display image or swaps the paint through saveState, and restoreState must follow it in a finally
 * block. On a RenderGraphics target the wrapper mostly forwards calls, handing it a DutyCycle for
 * patterned fills.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.PolygonShape;
import app.document.ViewerSettings;
import app.image.CacheImage;
import app.image.ImageViewer;
import app.image.RamLineBytes;
import app.render.RenderGraphics;
import app.render.RenderMemory;
import app.util.PropertyAccess;
import app.util.ServerJarLocator;

/**
 * Wraps a target {@link Graphics}, adding XOR drawing, translucent or
 * patterned fills and forwarding to a {@link RenderGraphics} surface.
 */
public class GraphicsWrapper {

	/**
	 * Only stored here and handed unchanged to copies made by createCopy.
	 */
	private final boolean fastMode;
	/**
	 * Shared with every copy made by createCopy, so clearing it silences all of them at once; when
	 * false, the fill, line, rect, polyline, polygon and setColorIfActive calls do nothing, while
	 * drawImage and the cached-image draws still paint.
	 */
	private final AtomicBoolean activeFlag;
	private final Graphics graphics;
	private final ImageViewer source;

	/**
	 * Non-null only between beginXor and endXor on a plain target, and its presence is what sends
	 * fills, lines and images down the offscreen XOR path.
	 */
	private Color xorColor;
	private boolean patterned = false;
	private boolean dithered = false;
	private int phaseX = 0;
	private int phaseY = 0;

	/**
	 * Passed to every DutyCycle; the first weight alone also gives the fixed translucency of
	 * undithered patterned fills: alpha (int)(0.3*255)=76 in saveState and an alpha scale of 0.3
	 * in applyDither.
	 */
	private final double ditherWeights[] = {0.3, 0.7};

	/**
	 * Their sum, 5+5=10, is the side length of the square dither texture built in saveState.
	 */
	private final int ditherSizes[] = {5, 5};

	/**
	 * Holds the paint that saveState replaced so that restoreState can put it back; paint stays
	 * null when nothing was swapped, and restoreState then leaves the plain target alone.
	 */
	static class SavedPaint {
		Paint paint = null;
	}

	/**
	 * Allocated on the first dithered patterned fill at 10x10 and reused afterwards; every later
	 * saveState rewrites all of its pixels with the current colour.
	 */
	private BufferedImage textureCache = null;

	public GraphicsWrapper(Graphics graphics, ImageViewer source, AtomicBoolean activeFlag, boolean fastMode) {
		this.graphics = graphics;
		this.source = source;
		this.activeFlag = activeFlag;
		this.fastMode = fastMode;
	}

	public final boolean isActive() {
		return activeFlag.get();
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public RenderGraphics getRenderGraphics() {
		return (RenderGraphics)(isRenderGraphics() ? graphics : null);
	}

	public Graphics getPlainGraphics() {
		return (isRenderGraphics() ? null : graphics);
	}

	/**
	 * graphics.create() gives the copy its own clip and colour, but the copy shares activeFlag;
	 * the XOR colour and pattern settings start at their defaults rather than being copied.
	 */
	public GraphicsWrapper createCopy() {
		return new GraphicsWrapper(graphics.create(), source, activeFlag, fastMode);
	}

	public boolean isRenderGraphics() {
		return graphics instanceof RenderGraphics;
	}

	public Rectangle getClipBounds() {
		return graphics.getClipBounds();
	}

	public void setClipRect(Rectangle rect) {
		graphics.setClip(rect);
	}

	public void setClipBounds(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public void intersectClip(Rectangle rect) {
		GraphicsUtil.setClipIntersected(graphics, rect);
	}

	/**
	 * Grows the clip by dx on the left and right and dy on the top and bottom, so the width gains
	 * 2*dx; nothing happens when the target has no clip.
	 */
	public final void expandClip(int dx, int dy) {
		GraphicsUtil.expandClip(graphics, dx, dy);
	}

	public void setColorIfActive(Color color) {
		if (isActive())
			graphics.setColor(color);

	}

	public Color getColor() {
		return graphics.getColor();
	}

	/**
	 * Takes effect on the next patterned fill, because applyDither and saveState read dithered
	 * each time they run.
	 */
	public void setDither(boolean dithered, int phaseX, int phaseY) {
		this.dithered = dithered;
		this.phaseX = phaseX;
		this.phaseY = phaseY;
	}

	public void fillRectangle(int x, int y, int width, int height) {

		if (isActive()) {

		// The offscreen XOR path is used only on plain targets; a RenderGraphics tracks XOR itself
		// through setXorActive.
		if (xorColor != null && PropertyAccess.isAvailable()    && !(GraphicsWrapper.this.graphics instanceof RenderGraphics)) {
			try {
				// Paint mode is needed so that the final blit in fillPolygonXor copies the XOR-ed
				// scratch pixels instead of XOR-ing them a second time; the finally block
				// reinstates XOR mode even if drawing throws.
				graphics.setPaintMode();
				// The rectangle becomes a four-corner polygon so the one offscreen routine can
				// handle rectangles, polygons and lines alike.
				Polygon polygon = new Polygon();
				polygon.addPoint(x, y);
				polygon.addPoint(x+width, y);
				polygon.addPoint(x+width, y+height);
				polygon.addPoint(x, y+height);
				fillPolygonXor(source, graphics,
						xorColor,
						polygon);
			} finally {
				graphics.setXORMode(xorColor);
			}
		} else {
			// On a RenderGraphics target the pattern is applied as a DutyCycle that saveState
			// installs and restoreState clears.
			if (graphics instanceof RenderGraphics) {
				SavedPaint saved = saveState();
				try {
					graphics.fillRect(x, y, width, height);
				} finally {
					restoreState(saved);
				}
			} else
				if (patterned) {
					// On a plain target a patterned rectangle is composited over the display image
					// instead of filled directly.
					fillRectWithBackground(graphics, x, y, width, height);
				} else {
					graphics.fillRect(x, y, width, height);
				}
		}

		}
	}

	public void fillPolygon(Polygon polygon) {

		if (isActive()) {

		if (xorColor != null && PropertyAccess.isAvailable()   && !(GraphicsWrapper.this.graphics instanceof RenderGraphics)) {
			try {
				graphics.setPaintMode();
				fillPolygonXor(source, graphics,
						xorColor,
						polygon);
			} finally {
				graphics.setXORMode(xorColor);
			}
		} else {
		// Unlike fillRectangle, a patterned polygon on a plain target gets no display-image
		// compositing; saveState swaps in a translucent colour or the dither texture as the paint.
		SavedPaint saved = saveState();
		try {

		graphics.fillPolygon(polygon);

		} finally {
		restoreState(saved);
		}

		}

		}
	}

	/**
	 * Composites the image onto the display-image backdrop. With rect (40,30,20,10) inside
	 * viewport (0,0,800,600), clipToBounds returns x=-40 and y=-30. The display image is drawn
	 * into the scratch image at (-40,-30), so its pixel (40,30) lands at the origin. The image is
	 * drawn at 0,0 into an ARGB buffer, blended in by applyDither, and the result is blitted back
	 * at (40,30).
	 */
	private void drawImageWithBackground(Graphics target, Image image, int x, int y) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);

		Rectangle rect1 = new Rectangle(x, y, width, height);
		Rectangle rect2 = new Rectangle(rect1);
		Rectangle viewport = source.getViewport();
		// clipToBounds changes its argument in place, so it gets a copy and rect1 keeps the
		// original position for the translate below.
		Rectangle clipped = clipToBounds(rect2, viewport);

		if (clipped.width < 1 || clipped.height < 1) {
			return;
		}

		Image sourceImage = source.createImage(clipped.width, clipped.height);
		Graphics2D sourceGraphics = (Graphics2D) sourceImage.getGraphics();
		sourceGraphics.setColor(target.getColor());
		sourceGraphics.drawImage(source.getDisplayImage(), clipped.x + viewport.x, clipped.y + viewport.y, null);

		rect1.translate(clipped.x, clipped.y);
		BufferedImage rgbImage = new BufferedImage(clipped.width, clipped.height, BufferedImage.TYPE_INT_ARGB);
		rgbImage.getGraphics().drawImage(image, rect1.x, rect1.y, null);

		applyDither(sourceGraphics, rgbImage, clipped, viewport);

		target.drawImage(sourceImage, -clipped.x, -clipped.y, null);

		sourceGraphics = null;
		rgbImage.flush();
		rgbImage = null;
		sourceImage.flush();
		sourceImage = null;
	}

	/**
	 * Shrinks {@code rect} to {@code bounds}; the returned x and y hold the
	 * negated offsets used to address the viewer image.
	 */
	private static final Rectangle clipToBounds(Rectangle rect, Rectangle bounds) {
		// Each edge that sticks out of bounds shortens the extent by the overhang. For rect y=-5
		// and height 20 inside bounds y=0 and height 100: translateY=-5 and height=15, and the
		// later subtraction gives y=-5-(-5)=0. Fully contained rects skip trimming, so x and y
		// simply become -rect.x and -rect.y. Any negative width or height left over is made
		// positive.
		int translateY = 0;
		int translateYh = 0;
		int translateX = 0;
		int translateXw = 0;

		if (!bounds.contains(rect)) {
			if (rect.y < bounds.y) {
				translateY = -(bounds.y - rect.y);
				translateYh = translateY;
				rect.height += translateYh;
			}

			if (rect.height + rect.y > bounds.height + bounds.y) {
				final int extra = -((rect.height + rect.y) - (bounds.height + bounds.y));
				translateYh += extra;
				rect.height += translateYh;
			}

			if (rect.x < bounds.x) {
				translateX = -(bounds.x - rect.x);
				translateXw = translateX;
				rect.width += translateXw;
			}

			if (rect.width + rect.x > bounds.width + bounds.x) {
				final int extra = -((rect.width + rect.x) - (bounds.width + bounds.x));
				translateXw += extra;
				rect.width += translateXw;
			}
		}

		rect.x = translateX - rect.x;
		rect.y = translateY - rect.y;

		if (rect.width < 0) {
			rect.width = -rect.width;
		}
		if (rect.height < 0) {
			rect.height = -rect.height;
		}
		return rect;
	}

	/**
	 * Works like drawImageWithBackground, but the overlay is a rectangle filled with the target's
	 * current colour. The fill uses the untrimmed width and height, so any part that was trimmed
	 * away falls outside the scratch buffer.
	 */
	private void fillRectWithBackground(Graphics target, int x, int y, int width, int height) {
		Rectangle rect1 = new Rectangle(x, y, width, height);
		Rectangle rect2 = new Rectangle(rect1);
		Rectangle viewport = source.getViewport();

		Rectangle clipped = clipToBounds(rect2, viewport);

		if (clipped.width < 1 || clipped.height < 1) {
			return;
		}

		Image sourceImage = source.createImage(clipped.width, clipped.height);
		Graphics2D sourceGraphics = (Graphics2D) sourceImage.getGraphics();
		sourceGraphics.setColor(target.getColor());
		sourceGraphics.drawImage(source.getDisplayImage(), clipped.x + viewport.x, clipped.y + viewport.y, null);

		rect1.translate(clipped.x, clipped.y);
		BufferedImage tempImage = new BufferedImage(clipped.width, clipped.height, BufferedImage.TYPE_INT_ARGB);
		Graphics tempGraphics = tempImage.getGraphics();
		tempGraphics.setColor(target.getColor());
		tempGraphics.fillRect(rect1.x, rect1.y, width, height);

		applyDither(sourceGraphics, tempImage, clipped, viewport);

		target.drawImage(sourceImage, -clipped.x, -clipped.y, null);

		sourceGraphics = null;
		tempImage.flush();
		tempImage = null;
		sourceImage.flush();
		sourceImage = null;
	}

	/**
	 * Dithered mode rewrites per-pixel alpha in place and draws with no filter, while undithered
	 * mode leaves the pixels alone and scales only alpha by 0.3 through the RescaleOp.
	 */
	private void applyDither(Graphics2D target, BufferedImage image, Rectangle area, Rectangle viewport) {
		RescaleOp rescaleOp = null;

		if (dithered) {
			int translateY = area.y + viewport.y;
			int translateX = area.x + viewport.x;
			int ditherTotal = ditherSizes[0] + ditherSizes[1];
			DutyCycle dc = new DutyCycle(dithered, true, ditherWeights, ditherSizes);

			for (int y = 0; y < area.height; y++) {
				// Subtracting area.y+viewport.y turns a scratch-image row into its display-image
				// coordinate, so the pattern phase follows the display position rather than the
				// scratch buffer origin.
				dc.advance((y - translateY));

				int rowBase = y * (area.width);
				int row = y % (ditherTotal);
				for (int x = 0; x < area.width; x++) {
					int color = image.getRGB(x, y);

					// A negative ARGB int has the top alpha bit set (alpha 128 or more), so only
					// the drawn pixels get the duty-cycle alpha, and transparent background pixels
					// stay transparent.
					if (color < 0) {
						image.setRGB(x, y, (color & 0xffffff) | ((int)(dc.levelAt((x - translateX)) * (double)255.0F)) << 24);
					}

				}

			}

		} else {
			float[] scaleFactors = { 1, 1, 1, (float)ditherWeights[0] };
			float[] offsets = new float[4];
			rescaleOp = new RescaleOp(scaleFactors, offsets, null);
		}

		target.drawImage(image, rescaleOp, 0, 0);
	}

	/**
	 * Expects the target to be in paint mode, as its callers arrange, because the final drawImage
	 * must copy the finished region rather than XOR it.
	 */
	private static void fillPolygonXor(ImageViewer viewer, Graphics target, Color color, Polygon polygon) {
		Rectangle bbox = new Rectangle(polygon.getBoundingBox());
		Rectangle viewport = viewer.getViewport();
		// A horizontal or vertical two-point line has a bounding box with zero width or height,
		// and raising it to 1 keeps the scratch image non-empty.
		bbox.height = Math.max(bbox.height, 1);
		bbox.width = Math.max(bbox.width, 1);
		Rectangle clipped = clipToBounds(bbox, viewport);

		Image image = viewer.createImage(clipped.width, clipped.height);
		Graphics g = image.getGraphics();
		g.setColor(target.getColor());
		g.drawImage(viewer.getDisplayImage(),
				clipped.x +
				viewport.x,
				clipped.y +
				viewport.y,
				null);
		g.setXORMode(color);
		// The polygon is shifted into scratch coordinates and shifted back afterwards, so the
		// caller's polygon ends up where it started.
		polygon.translate(clipped.x, clipped.y);
		// drawLine passes a two-point polygon, which filling would render as nothing, so it is
		// stroked as a line instead.
		if (polygon.npoints == 2)
			g.drawLine(polygon.xpoints[0], polygon.ypoints[0], polygon.xpoints[1], polygon.ypoints[1]);
		else
			g.fillPolygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
		polygon.translate(-(clipped.x), -(clipped.y));

		target.drawImage(image, -(clipped.x), -(clipped.y), null);
		image.flush();
		image = null;
	}

	/**
	 * On a RenderGraphics target the patterned overlay is filled again over the repainted area,
	 * and that fill goes through saveState's duty cycle.
	 */
	public final void refreshRegion(Rectangle rect, boolean flag) {
		source.repaintRegion(getGraphics(), rect, true, false, flag);
		if (patterned && isRenderGraphics())
			fillRectangle(rect.x, rect.y, rect.width, rect.height);

	}

	/**
	 * A plain target gets the cache image rendered at its native size and then scaled to its
	 * display size by drawImage; the RenderState is released only after that draw, so the image is
	 * still backed while it is painted.
	 */
	public final void drawCachedImage(CacheImage cacheImage, int x, int y, String contextId) {
		if (!isRenderGraphics()) {
			int imageWidth = cacheImage.getImageWidth();
			int imageHeight = cacheImage.getImageHeight();
			boolean keepImage = RenderMemory.shouldKeepInMemory(contextId,
					null, null, cacheImage, false, false, false, false, false,
					imageWidth, imageHeight);
			RenderGraphics.RenderState renderState = new RenderGraphics.RenderState(contextId);
			Image image = RenderGraphics.renderImage(null, null, cacheImage,
					null, contextId, imageWidth, imageHeight, null, keepImage, renderState, null);
			graphics.drawImage(image, x, y, cacheImage.getDisplayWidth(), cacheImage.getDisplayHeight(), null);
			renderState.release();
		} else {
			SavedPaint saved = saveState();
			try {
				((RenderGraphics) (graphics)).drawCachedImage(cacheImage, x, y);
			} finally {
				restoreState(saved);
			}
		}
	}

	/**
	 * Follows the same plan as drawCachedImage, using the tile's line length and line count as the
	 * native size and its scaled dimensions on screen.
	 */
	public final void drawCachedTile(RamLineBytes tile, int x, int y, String contextId) {
		if (!isRenderGraphics()) {
			int tileWidth = tile.getLineLength();
			int tileHeight = tile.getLineCount();
			boolean keepTile = RenderMemory.shouldKeepInMemory(contextId,
					null, null, null, false, false, false, false, false,
					tileWidth, tileHeight);
			RenderGraphics.RenderState renderState = new RenderGraphics.RenderState(contextId);
			Image image = RenderGraphics.renderImage(null, null, null,
					tile, contextId, tileWidth, tileHeight, null, keepTile, renderState, null);
			graphics.drawImage(image, x, y, tile.getScaledLength(), tile.getScaledLineCount(), null);
			renderState.release();
		} else {
			SavedPaint saved = saveState();
			try {
				((RenderGraphics) (graphics)).drawCachedTile(tile, x, y);
			} finally {
				restoreState(saved);
			}
		}
	}

	/**
	 * Not gated by activeFlag. In XOR mode it first copies the display image back over the
	 * destination rectangle in paint mode. With viewport.x=100, destination x=150 reads display
	 * x=50. XOR mode is then restored and the image is XOR-drawn onto that backdrop.
	 */
	public final void drawImage(Image image, int x, int y) {
		if (xorColor != null && PropertyAccess.isAvailable()    && !(GraphicsWrapper.this.graphics instanceof RenderGraphics)) {
			Rectangle viewport = source.getViewport();
			graphics.setPaintMode();
			try {
				graphics.drawImage(source.getDisplayImage(),
					x,
					y,
					x+image.getWidth(null),
					y+image.getHeight(null),
					x-viewport.x,
					y-viewport.y,
					x+image.getWidth(null)-viewport.x,
					y+image.getHeight(null)-viewport.y,
					null);
			} finally {
				if (xorColor != null)
					graphics.setXORMode(xorColor);
			}
			graphics.drawImage(image, x, y, null);

		} else {
			if (patterned)
				drawImageWithBackground(graphics, image, x, y);
			else
				graphics.drawImage(image, x, y, null);
		}
	}

	/**
	 * Draws directly with no XOR or pattern handling, even in XOR mode.
	 */
	public void drawRect(int x, int y, int width, int height) {

		if (isActive())
			graphics.drawRect(x, y, width, height);

	}

	public void drawPolyline(int xPoints[], int yPoints[], int count) {

		if (isActive())
			graphics.drawPolyline(xPoints, yPoints, count);

	}

	public void drawPolygon(Polygon polygon) {

		if (isActive())
			graphics.drawPolygon(polygon);

	}

	public final void drawLine(int x1, int y1, int x2, int y2) {

		if (isActive()) {

		if (xorColor != null && PropertyAccess.isAvailable()  && !isRenderGraphics()) {
			try {
				graphics.setPaintMode();
				// The two endpoints form a two-point polygon, which fillPolygonXor strokes with
				// drawLine.
				Polygon polygon = new Polygon();
				polygon.addPoint(x1, y1);
				polygon.addPoint(x2, y2);
				fillPolygonXor(source, graphics,
						xorColor,
						polygon);
			} finally {
				graphics.setXORMode(xorColor);
			}
		} else {

		graphics.drawLine(x1, y1, x2, y2);

		}

		}
	}

	/** Forwarded to a RenderGraphics target; ignored on a plain Graphics. */
	public final void setRenderFlagA(boolean enabled) {
		if (isRenderGraphics()) {
		((RenderGraphics) (graphics)).setRenderFlagA(enabled);
		}
	}

	public boolean getRenderFlagA() {
		return (isRenderGraphics()
	       ? ((RenderGraphics) (graphics)).getRenderFlagA() : false);
	}

	/** Forwarded to a RenderGraphics target; ignored on a plain Graphics. */
	public final void setBatching(boolean enabled) {
		if (isRenderGraphics()) {
		((RenderGraphics) (graphics)).setBatching(enabled);
		}
	}

	public boolean isBatching() {
		return (isRenderGraphics()
	       ? ((RenderGraphics) (graphics)).isBatching() : false);
	}

	/** Forwarded to a RenderGraphics target; ignored on a plain Graphics. */
	public final void setRenderFlagC(boolean enabled) {
		if (isRenderGraphics()) {
		((RenderGraphics) (graphics)).setRenderFlagC(enabled);
		}
	}

	public boolean isRenderFlagC() {
		return (isRenderGraphics()
	       ? ((RenderGraphics) (graphics)).isRenderFlagC() : false);
	}

	/** Selects XOR drawing (RenderGraphics- or plain-Graphics-specific bridge). */
	public final void beginXor(Color color) {
		if ((GraphicsWrapper.this.graphics instanceof RenderGraphics)) {
			((RenderGraphics) (GraphicsWrapper.this.graphics)).setXorActive(true);
		} else {
			// Recording the colour is what switches the other draw methods onto the offscreen
			// path, while on a RenderGraphics target xorColor stays null.
			xorColor = color;
		graphics.setXORMode(color);
		}
	}

	/** Restores ordinary paint drawing (RenderGraphics- or plain-Graphics-specific bridge). */
	public final void endXor() {
		if (isRenderGraphics()) {
			((RenderGraphics) (GraphicsWrapper.this.graphics)).setXorActive(false);
		} else {
			// Clearing the colour sends later fills, lines and images back to direct drawing.
			xorColor = null;
		graphics.setPaintMode();
		}
	}

	/** Reports whether XOR drawing is active (RenderGraphics- or plain-Graphics-specific bridge). */
	public final boolean isXorActive() {
		return (isRenderGraphics()
		    ? ((RenderGraphics) (GraphicsWrapper.this.graphics)).isXorActive()
		    : (xorColor != null));
	}

	/** Returns the active XOR color, or null in paint mode or on a RenderGraphics target. */
	public final Color getXorColor() {
		return (isRenderGraphics()
		    ? null
		    : xorColor);
	}

	/** Enables/disables translucent or patterned fills on this target. */
	public final void setPatterned(boolean patterned) {
		this.patterned = patterned;
	}

	/** Reports whether translucent or patterned fills are active on this target. */
	public final boolean isPatterned() {
		return patterned;
	}

	/**
	 * Handles three cases. A patterned RenderGraphics gets a DutyCycle, and a patterned, dithered
	 * plain target gets a tiled 10x10 texture whose alpha follows the DutyCycle. A patterned,
	 * undithered plain target gets its colour at alpha 76. A plain target that is not patterned is
	 * left alone, with SavedPaint.paint still null.
	 */
	private SavedPaint saveState() {
		SavedPaint state = new SavedPaint();

		if (graphics instanceof RenderGraphics) {
			RenderGraphics renderGfx = (RenderGraphics)graphics;
			TexturePaint texPaint = null;

			if (patterned) {
				DutyCycle dc = new DutyCycle(dithered, true,
					ditherWeights, ditherSizes);
				renderGfx.setDutyCycle(dc);
			}
		} else if (patterned) {
			if (dithered) {
				Graphics2D g2d = (Graphics2D)graphics;
				Color color = g2d.getColor();
				int rgb = color.getRGB();
				int ditherTotal = ditherSizes[0] + ditherSizes[1];

				int texWidth = ditherTotal;
				int texHeight = ditherTotal;

				if (textureCache == null) {
					textureCache = new BufferedImage(texWidth, texHeight,
						BufferedImage.TYPE_4BYTE_ABGR);
				}

				DutyCycle dc = new DutyCycle(true, true, ditherWeights, ditherSizes);

				for (int y = 0; y < texHeight; y++) {
					dc.advance(y);

					int rowBase = y * texWidth;
					int row = y % ditherTotal;
					for (int x = 0; x < texWidth; x++) {
						// The RGB comes from the current colour and the alpha is the duty-cycle
						// level at that pixel scaled to 0..255.
						int argb = rgb & 0xffffff |
							((int)(dc.levelAt(x) * (double)255.0F)) << 24;

						textureCache.setRGB(x, y, argb);
					}

				}

				state.paint = g2d.getPaint();

				// Anchoring the texture at 0,0 ties the tiling to the target's coordinates, so
				// separate fills share one continuous pattern.
				Rectangle anchor = new Rectangle(0, 0, texWidth, texHeight);
				TexturePaint paint = new TexturePaint(textureCache, anchor);
				g2d.setPaint(paint);
			} else {
				Graphics2D g2d = (Graphics2D)graphics;
				Color color = g2d.getColor();
				int alpha = (int)(ditherWeights[0] * (double)255.0F);
				Color dimmed = new Color(color.getRed(), color.getGreen(),
					color.getBlue(), alpha);
				state.paint = g2d.getPaint();
				g2d.setPaint(dimmed);
			}
		}

		return state;
	}

	/**
	 * On a RenderGraphics the duty cycle is always cleared, even when saveState installed none.
	 */
	private void restoreState(SavedPaint saved) {
		if (saved != null) {
			if (graphics instanceof RenderGraphics) {
				((RenderGraphics)graphics).setDutyCycle(null);
			} else if (saved.paint != null) {
				((Graphics2D)graphics).setPaint(saved.paint);
			}
		}
	}

	/** Bit depth of the render target (RenderGraphics- or plain-Graphics-specific bridge). */
	public final int getBitDepth() {
		// A plain target always reports 24.
		return (((isRenderGraphics())
	       ? ((RenderGraphics) (graphics)).getBitDepth()
	       : 24));
	}

	public static void drawTiledImage(Graphics graphics, Rectangle rect, Image image, String contextId) {
		drawTiledImageAt(graphics, rect, image, 0, 0, contextId);
	}

	/**
	 * When banded drawing is enabled, draws the image in horizontal bands and
	 * halves the band height after each OutOfMemoryError.
	 */
	public static void drawTiledImageAt(Graphics graphics, Rectangle rect, Image image, int srcX, int srcY, String contextId) {
		// Draws the image in horizontal bands of bandHeight, and y advances only after a band
		// draws. After an OutOfMemoryError the loop resumes at the failed band with half the
		// height. With a height of 1000, a failed full draw retries as 0-500 and then 500-1000.
		// The error is rethrown once a 1-pixel band fails or the attempts run out.
		if (ViewerSettings.isBooleanSet(contextId, ViewerSettings.bandedGraphicsDraw)) {
			int y = 0;
			int maxAttempts = 1000;
			int targetX = rect.x;
			int targetY = rect.y;
			int imageWidth = rect.width;
			int imageHeight = rect.height;
			int bandHeight = imageHeight;

			try {
				// Paired with prepareResources in the finally block, which runs even when the
				// error is rethrown.
				ServerJarLocator.releaseResources();

				while ((y < imageHeight && maxAttempts >= 0)) {
					try {
						while (y < imageHeight) {
							y = Math.min(y, imageHeight);
							int chunkEnd = Math.min(y + bandHeight, imageHeight);
							graphics.drawImage(image, targetX, targetY + y, targetX + imageWidth,
								targetY + chunkEnd, srcX,
								srcY + y, srcX + imageWidth, srcY + chunkEnd, null);
							y += bandHeight;
						}
					} catch (OutOfMemoryError error) {
						if (maxAttempts-- <= 0) {
							throw error;
						}

						if (bandHeight <= 1) {
							throw error;
						}

						bandHeight /= 2;
					}
				}
			} finally {
				ServerJarLocator.prepareResources();
			}
		} else {
			// Without banding, the same region is drawn in one piece.
			graphics.drawImage(image, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height,
				srcX, srcY, srcX + rect.width, srcY + rect.height, null);
		}
	}

	/**
	 * Only a RenderGraphics target receives the shapes, and a plain target ignores them.
	 */
	public void setElements(PolygonShape shapes[]) {
		if (isRenderGraphics())
			getRenderGraphics().setElements(shapes);

	}

	public void clearElements() {
		if (isRenderGraphics())
			getRenderGraphics().clearElements();

	}

}
