/*
 * Hosts the pages of an image document in a scrollable layout. It computes the page size and zoom
 * itself and hands nearly all viewing, editing, annotation and event behaviour to a wrapped
 * ImageView2 delegate. loadSource records the unscaled image width and height and loads pages
 * through the superclass. It also loads the delegate, unless the delegate is the canvas's own
 * image view. Zoom calls (setScale, setSelectable, setExpandable, setWrapLines, setZoomLevel)
 * store viewMode and zoom and then run relayout, where calculateLayoutSize turns the image size,
 * viewport and page count into a scaled page size w by h and a grid size, showing or hiding the
 * scroll bars. Setters that change shared state mostly go to the delegate and then to the
 * superclass, while most queries are answered by the delegate alone.
 */
package app.document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import ji.annotate.api.Annotation;
import app.annotate.AnnotationList;
import app.annotate.AnnotationProperties;
import ji.conversation.control.ConversionException;
import ji.document.datasource.DocumentSource;
import ji.ext.ExtWheelHandler;
import app.filter.FilterContext;
import font.FontSpec;
import app.image.ColorCounter;
import app.image.ImageBlock;
import app.image.ImageResult;
import app.image.ImageSource;
import app.image.ImageTile;
import app.image.ImageViewer;
import app.image.LoadHandler;
import app.image.PaintState;
import app.image.ToolbarView;
import app.image.ViewerToolbar;
import ji.image.api.ImageView2;
import app.io.BinaryReader;
import app.io.DataSink;
import app.net.DataSourceLoader;
import app.util.ThreadUtil;
import ji.v1event.BurnerListener;
import ji.v1event.ClipListener;
import ji.v1event.EventMessage;
import ji.v1event.MessageListener;
import ji.v1event.MouseActionListener;
import ji.v1event.ResultListener;
import ji.v1event.SelectionListener;
import ji.v1event.StateListener2;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Implements ImageView2 by composition: the delegate supplies the view behaviour and DocumentPages
 * supplies page layout and scroll bars. This class owns the layout arithmetic and the zoom state
 * between them. Mouse events it receives are passed on to the delegate.
 */
public class AnnotationHost extends DocumentPages implements ImageView2, StateListener2, MouseMotionListener {

	/**
	 * Unscaled image size, read from the header in loadSource. Every fit mode in
	 * calculateLayoutSize divides by these, and they stay 0 until a source is loaded.
	 */
	private int imageWidth, imageHeight;

	/**
	 * Fit mode read by calculateLayoutSize: 0 fits the page height, 1 fits the width, 3 uses zoom
	 * as set, and any other value picks width or height by the viewport's shape. It is written
	 * only by setZoomLevel. setViewBounds relayouts on a bounds change only for 0, 1 and 2.
	 */
	private int viewMode;

	/**
	 * zoom is the current scale factor, written by setScale and rewritten by every fit mode in
	 * calculateLayoutSize. zoomStep is the step in percent used by setSelectable and setExpandable; with
	 * the default 25, one step in multiplies by 1.25 and one step out by 0.8.
	 */
	private double zoom = 1, zoomStep = 25;

	/**
	 * Built in the constructor around the delegate and added as a child component. Each
	 * layoutComponents call renders it, and flush removes its component again.
	 */
	ToolbarView toolbar;

	/**
	 * Target of forwarding for most of the interface. Java assigns it only after the superclass
	 * constructor returns, so it is null before then. addMouseListener, addMouseMotionListener and
	 * setBackground test for that null.
	 */
	private final ImageView2 delegate;

	/**
	 * Scaled page width and height in pixels from the last calculateLayoutSize run with a positive
	 * page count, each clamped to at least 10. getPageSize returns them, and the grid arithmetic
	 * steps by w + 6 and h + 6 per page.
	 */
	int w, h;

	/**
	 * Reentry guard for adjustmentValueChanged. It is set while the handler runs, so adjustment
	 * events arriving meanwhile return at once. It is reset in finally, so an exception cannot
	 * leave scrolling blocked.
	 */
	boolean adj;

	Vector items = new Vector();

	/**
	 * Assigns the delegate before the toolbar is built, because the toolbar is constructed from
	 * it. status and window go to DocumentPages, and window also goes to the toolbar.
	 */
	public AnnotationHost(final Document2 doc0, StatusListener2 status,
			final String window, final ImageView2 delegateView) {
		super(doc0, status, window);
		this.delegate = delegateView;
		// Turns off the delegate's verbose output. This host's own setVerbose does nothing, so
		// later verbosity calls never reach the delegate.
		this.delegate.setVerbose(false);

		// delegateView is cast to ImageViewer for the toolbar, so the delegate must be one or construction
		// fails with a ClassCastException. The toolbar is built only after delegate is assigned.
		toolbar = new ViewerToolbar(window, (ImageViewer) delegateView, doc0);
		// The toolbar component becomes a child of this host. refresh is called once right after
		// adding it, before any layout pass has positioned it.
		add(toolbar.component());
		toolbar.refresh();
	}

	/**
	 * Order: this host is removed from the canvas listeners, DocumentPages closes, the canvas is
	 * reset, and the delegate closes last, so it is still open while super.close runs.
	 */
	@Override
	public void close() {
		canvas.removeMouseListener(this);
		canvas.removeMouseMotionListener(this);
		super.close();
		canvas.initialize();
		delegate.close();
	}

	/**
	 * controls the size and placement of viewing components.
	 */
	@Override
	public final void layoutComponents() {
		try {

			// The host's current size is split between the optional scroll bars along the right
			// and bottom edges and the canvas in the remaining area.
			Dimension dim = getSize();

			int toolbarW = 0, toolbarH = 0;
			// Bars are placed only when the canvas reports scroll bars and the matching show flag
			// is set. Otherwise the reserved thickness stays 0 and the canvas takes the whole
			// host.
			if (canvas.hasScrollbars()) {
				if (showVerticalBar) {
					// Each bar is at least 18 pixels thick. The vertical bar spans the full host
					// height and the horizontal bar the full width, so when both are shown they
					// overlap in the bottom right corner.
					toolbarW = Math.max(verticalBar.getMinimumSize().width, 18);
					ThreadUtil.setBounds(verticalBar, dim.width-toolbarW, 0,
							toolbarW, dim.height);
				}

				if (showHorizontalBar) {
					toolbarH = Math.max(horizontalBar.getMinimumSize().height, 18);
					ThreadUtil.setBounds(horizontalBar, 0, dim.height-toolbarH,
							dim.width, toolbarH);
				}
			}
			// The canvas is inset 2 pixels from the top and left. Example: a host of 800 by 600
			// with both bars at 18 gives a canvas at (2, 2) sized 800 - 18 - 4 = 778 by 600 - 18 -
			// 3 = 579.
			ThreadUtil.setBounds(canvas, 2, 2,
					dim.width-toolbarW-4, dim.height - toolbarH
							- 3);

			// The toolbar receives the horizontal bar and the host size on every layout pass,
			// after the canvas bounds are set.
			toolbar.render(240, 18, 0, null, horizontalBar, null, this.getSize());

		} catch (Exception e1) {
			// Any failure is printed and swallowed, so a pass that fails part way leaves the
			// bounds set so far in place.
			e1.printStackTrace();
		}
	}

	/**
	 * Does nothing. The delegate's verbosity was fixed to false in the constructor.
	 */
	@Override
	public void setVerbose(boolean verbose) {

	}

	/**
	 * Returns the host itself rather than the inner canvas field, so callers get the whole
	 * component, toolbar and scroll bars included.
	 */
	@Override
	public Component getCanvas() {
		return this;
	}

	/**
	 * Tells callers that this view wraps another one; getDelegate returns the wrapped view.
	 */
	@Override
	public boolean isWrapper() {
		return true;
	}

	@Override
	public final void setActive(boolean active) throws Exception {
		// Activation is passed only to the delegate; the host's own state is unchanged.
		delegate.setActive(active);
	}

	@Override
	public boolean isPageHost() {
		return true;
	}

	/**
	 * return scaled page size
	 */
	@Override
	public Dimension getPageSize() {
		// Builds a new Dimension on each call, so changing it does not affect w and h. Before the
		// first layout with pages it is 0 by 0.
		return new Dimension(w, h);
	}

	@Override
	public final void setBusy(boolean busy) {
		// Busy state is set on the superclass first and then on the delegate, while isBusy reads
		// only the delegate.
		super.setBusy(busy);
		delegate.setBusy(busy);
	}

	/**
	 * Computes the scaled page size and the total size of the page grid. w0 serves as the page
	 * count: nothing is computed when it is 0 or less, and the result is then 0 by 0. viewMode
	 * decides w, h and zoom. layout decides the arrangement: 1 and 3 in rows that scroll
	 * vertically, 2 and 4 in columns that scroll horizontally, 5 a grid across the viewport width,
	 * and 6 a two-column grid.
	 */
	@Override
	protected Dimension calculateLayoutSize(int layout, int w0,
			Dimension scrollBounds, boolean override) {

		// Width kept free for a vertical scroll bar in the width-based formulas. Layout 5 sets it
		// to 0 when every page fits without scrolling.
		int scrollX = 16;

		// Never changes, so each comparison against it below just shows the bar when it is not
		// already visible.
		boolean maxIconsPerColumn = true;

		// Also the result when w0 is 0 or less, or when an exception strikes before it is filled.
		Dimension smallest_grid_dim = new Dimension(0, 0);

		try {
			if (w0 > 0) {

				switch (viewMode) {

				case 0:
					// fit to height
					h = scrollBounds.height - headerHeight - 12;

					// Example: scrollBounds.height 600 and headerHeight 20 give h = 568. For an
					// image of 1000 by 2000, w = 568 / 2000 * 1000 = 284 and zoom = 0.284. Width
					// follows the aspect ratio, so a wide image can come out wider than the
					// viewport.
					w = (int) (h / (double) imageHeight * imageWidth);

					zoom = h / (double) imageHeight;
					break;

				case 1:
					// fit to width
					w = scrollBounds.width - scrollX - 12;
					h = (int) (w / (double) imageWidth * imageHeight);
					// Fit to width keeps scrollX free for a vertical bar plus a 12 pixel margin.
					// Example: width 800 gives w = 800 - 16 - 12 = 772, and for a 1000 by 2000
					// image h = 1544 and zoom = 0.772.
					zoom = (double) w / imageWidth;
					break;

				case 3:
					// custom zoom factor
					h = (int)(imageHeight * zoom - headerHeight - 12.0);
					// Custom zoom leaves zoom unchanged, scales the image by it and takes
					// headerHeight + 12 off both sides. Example: a 1000 by 2000 image at zoom 0.5
					// with headerHeight 20 gives w = 500 - 32 = 468 and h = 1000 - 32 = 968.
					w = (int)(imageWidth * zoom - headerHeight - 12.0);
					break;
				default:

					// Any other mode, 2 included, chooses by viewport shape. When the height is at
					// least the width (a square counts) it fits to width, otherwise to height,
					// using the same formulas as modes 1 and 0.
					boolean up = scrollBounds.height >= scrollBounds.width;

					if (up) {

						w = scrollBounds.width - scrollX - 12;

						h = (int) (w / (double) imageWidth * imageHeight);

						zoom = w/(double)imageWidth;
					} else {
						h = scrollBounds.height - headerHeight - 12;

						w = (int) (h / (double) imageHeight * imageWidth);

						zoom = h/(double)imageHeight;
					}

					break;
				}

				// The clamp keeps pages visible when the viewport is smaller than the margins. For
				// example, scrollBounds.height 20 with headerHeight 20 gives h = -12 in fit to
				// height, which becomes 10.
				w = Math.max(w, 10);

				h = Math.max(h, 10);

				// The canvas is prepared before the scroll bars are toggled below.
				canvas.prepareLayout();
				// Row layouts: pages run left to right and wrap onto new rows, and only vertical
				// scrolling is used, so the horizontal bar is hidden first.
				if (layout == 3 || layout == 1) {

					if (horizontalBar.isVisible()) {
						horizontalBar.setVisible(false);
					}

					// Height the grid would need with one page per row: each page takes h + 6,
					// plus a 6 pixel top margin. It decides whether the width must leave room for
					// a vertical bar.
					smallest_grid_dim.height = (w0) * (h + 6) + 6;

					int currentW = this.getSize().width;

					int m_icons_in_exactlyOneScreen;

					// When that single column fits the host height, pages per row come from the
					// full width; otherwise scrollX is subtracted first. Example: host width 800
					// and w 284 give (800 - 6) / 290 = 2 per row, and (800 - 6 - 16) / 290 = 2
					// with a bar. The result is at least 1 either way.
					if (smallest_grid_dim.height <= this.getSize().height) {
						m_icons_in_exactlyOneScreen = Math.max(
								(currentW - 6) / (w + 6), 1);

						// override forces exactly one page per row, whatever the width.
						if (override)
							m_icons_in_exactlyOneScreen = 1;

						smallest_grid_dim.width = (m_icons_in_exactlyOneScreen * (w + 6))
								+ 6;

						smallest_grid_dim.height = (smallest_grid_dim.height + (w + 6) / 2)
								/ m_icons_in_exactlyOneScreen;
					} else {
						m_icons_in_exactlyOneScreen = Math.max(
								(currentW - 6 - scrollX) / (w + 6), 1);

						if (override)
							m_icons_in_exactlyOneScreen = 1;

						smallest_grid_dim.width = (m_icons_in_exactlyOneScreen * (w + 6))
								+ 6 + scrollX;
					}

					// Rows are the page count divided by pages per row, rounded up by the next
					// check. Example: 7 pages at 3 per row give 2, and since 2 * 3 = 6 < 7 the
					// count becomes 3.
					int rows = w0 / m_icons_in_exactlyOneScreen;

					if (rows * m_icons_in_exactlyOneScreen < w0)
						rows++; // oops,
								// last
								// row
								// visible.

					smallest_grid_dim.height = rows * (h + 6) + 6;

					// Bars follow the final grid size: height rows * (h + 6) + 6 and width as
					// computed above. Example: 3 rows with h 284 need 3 * 290 + 6 = 876 pixels, so
					// a 600 pixel tall host shows the vertical bar.
					if (smallest_grid_dim.height > getSize().height) {
						verticalBar.setVisible(true);
					} else {
						verticalBar.setVisible(false);
					}

					if (smallest_grid_dim.width > getSize().width) {
						horizontalBar.setVisible(true);
					} else {
						horizontalBar.setVisible(false);
					}

				} else  if (layout == 2 || layout == 4) {

					// Column layouts mirror the row case. Pages run top to bottom and wrap into
					// further columns, scrolling only horizontally, so the vertical bar is hidden
					// first.
					if (verticalBar.isVisible()) {
						verticalBar.setVisible(false);
					}

					// Width the grid would need with all pages in a single row. It decides whether
					// the height must leave room for a horizontal bar.
					smallest_grid_dim.width = (w0 * (w + 6) + 6);

					int currentH = this.getSize().height;

					int m_icons_in_exactlyOneScreen;

					if (smallest_grid_dim.width <= this.getSize().width) {
						// Pages per column come from the host height divided by w + 6, at least 1.
						// The horizontal bar is hidden because everything fits in one row.
						m_icons_in_exactlyOneScreen = Math.max(
								(currentH - 6) / (w + 6), 1);

						if (override)
							m_icons_in_exactlyOneScreen = 1;

						smallest_grid_dim.height = (m_icons_in_exactlyOneScreen * (h + 6))
								+ 6;

						if (horizontalBar.isVisible()) {
							horizontalBar.setVisible(false);
						}
					} else {
						// When one row is too wide, scrollX is subtracted from the height for a
						// horizontal bar, and the bar is shown.
						m_icons_in_exactlyOneScreen = Math.max(
								(currentH - 6 - scrollX) / (w + 6), 1);

						if (override)
							m_icons_in_exactlyOneScreen = 1;

						smallest_grid_dim.height = (m_icons_in_exactlyOneScreen * (h + 6))
								+ 6 + scrollX;

						if (horizontalBar.isVisible() != maxIconsPerColumn) {
							horizontalBar.setVisible(maxIconsPerColumn);
						}
					}

					// Columns are rounded up the same way as rows above; for example 7 pages at 3
					// per column give 3 columns. The final width is cols * (w + 6) + 6.
					int cols = w0 / m_icons_in_exactlyOneScreen;

					if (cols * m_icons_in_exactlyOneScreen < w0)
						cols++; // really oops, last
								// column NOW VISIBLE

					smallest_grid_dim.width = cols * (w + 6) + 6;

				} else if (layout == 5 || layout == 6) {

					// Fixed-width grid layouts: 6 always uses two columns, while 5 fits as many
					// columns as the viewport width allows.
					int columns;

					if (layout == 6) {
						columns = 2;
					} else {
						// Columns are first counted with room kept for a vertical bar. Example:
						// width 800 and w 200 give (800 - 6 - 16) / 206 = 3.
						columns = Math.max(
								(scrollBounds.width - 6 - scrollX) / (w + 6), 1);

						// everything fits without a scroll bar
						if (columns * ((scrollBounds.height - 6) / (h + 6)) >= w0) {
							// Every page fits in the visible rows, so the columns are recounted
							// over the full width and no room is kept for a bar. In the example
							// that gives (800 - 6) / 206 = 3.
							columns = (scrollBounds.width - 6) / (w + 6);
							scrollX = 0;
						}
					}

					// Integer division rounds the row count down, and 3 pixels of margin are
					// added; the check below adds the last partial row. Example: 7 pages in 3
					// columns with h 284 give 2 * 290 + 3 = 583.
					smallest_grid_dim.height = w0 / columns * (h + 6) + 3;

					// The grid takes the viewport width minus any space kept for the vertical bar.
					smallest_grid_dim.width = scrollBounds.width - scrollX;

					// Continuing the example, 583 / 290 = 2 rows hold only 6 pages, fewer than 7,
					// so one more row makes the height 873.
					if (columns * (smallest_grid_dim.height / (h + 6)) < w0)
						smallest_grid_dim.height += h + 6;

					// The vertical bar is shown only when the grid is taller than the host.
					if (smallest_grid_dim.height <= getSize().height) {
						if (verticalBar.isVisible()) {
							verticalBar.setVisible(false);
						}
					} else if (verticalBar.isVisible() != maxIconsPerColumn) {
						verticalBar.setVisible(maxIconsPerColumn);
					}
				}

				// The header height is added after the grid is sized, so every layout includes it.
				// Layout values not handled above leave the grid at 0 by 0 plus the header height.
				if (showHeader) {
					smallest_grid_dim.height += headerHeight;
				}
			}

		} catch (Exception e1) {
			// A failure is logged and the partial size is returned; the bar refresh below still
			// runs.
			jiLogManager.handleException(logContext, e1);
		}

		// Only bars left visible are refreshed.
		if (verticalBar.isVisible())
			ThreadUtil.refresh(verticalBar, logContext);

		if (horizontalBar.isVisible())
			ThreadUtil.refresh(horizontalBar, logContext);

		return smallest_grid_dim;

	}

	@Override
	protected boolean isScrollManaged() {
		return true;
	}

	/**
	 * While scrolling, moves the canvas along with the bars. When the value reaches the vertical
	 * bar's maximum, it leaves scrolling mode and updates the view instead.
	 */
	@Override
	public final void adjustmentValueChanged(AdjustmentEvent e) {
		// Returns at once when re-entered or when scrolling is turned off.
		if (adj || scrollEnabled == false)
			return;

		try {

			adj = true;

			// Puts the canvas into scrolling mode whenever it is not already in it.
			if (!canvas.isScrolling()) {

				canvas.setScrolling(true);
			}

			// The event value is compared with the vertical bar's maximum, whichever bar sent it.
			// On a match, scrolling ends and the view is updated and repainted.
			if (e.getValue() == verticalBar.getMaximumValue()) {

				canvas.setScrolling(false);

				updateView(false);

				canvas.repaint();

			} else {
				// Otherwise the canvas moves to the negated bar values; horizontal 120 and
				// vertical 300 give scrollTo(-120, -300).
				canvas.scrollTo(-horizontalBar.getValue(),
						-verticalBar.getValue());
			}

		} catch (Exception e1) {
			jiLogManager.handleException(logContext, e1);
		} finally {
			adj = false;
		}
	}

	@Override
	boolean isThumbnailCapable() {
		return true;
	}

	@Override
	boolean isContinuousCapable() {
		return true;
	}

	/**
	 * Passes the bounds to the superclass. It relayouts only when they changed and the mode
	 * depends on the viewport (0, 1 or 2), so custom zoom keeps its size on resize.
	 */
	@Override
	public void setViewBounds(int x, int y, int w, int h) {

		Rectangle r = new Rectangle(x, y, w, h);

		// Copy of the old bounds, taken before super.setViewBounds can change viewBounds, so the
		// comparison sees the previous value.
		Rectangle v = new Rectangle(viewBounds);

		super.setViewBounds(x, y, w, h);

		if (r.equals(v) == false) {

			switch (viewMode) {

			case 0:
			case 1:
			case 2:
				relayout();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Always switches to custom zoom at exactly 1.0 and returns true. wrap only reaches setScale
	 * as its centering flag, and setZoomLevel ignores that flag.
	 */
	@Override
	public boolean setWrapLines(boolean wrap) {
		// wrap has no value - zoom 100%
		setScale(1.0, wrap);

		return true;
	}

	/**
	 * Stores the zoom step percent used by setSelectable and setExpandable; isVertical is ignored.
	 * A value of 50 makes one step in multiply by 1.5.
	 */
	@Override
	public void setRotationScale(double zoom, boolean isVertical) {
		this.zoomStep = zoom;
	}

	/**
	 * Returns the last stored step, which is 25 until setRotationScale is called.
	 */
	@Override
	public double getRotationScale() {
		return zoomStep;
	}

	/**
	 * Zoom in by zoomStep percent: the new factor is zoom * (100 + zoomStep) / 100. imageWidth is multiplied
	 * in and divided out again, so it cancels. Example: zoom 0.8 with zoomStep 25 gives 1.0. Always
	 * returns true and leaves the view in mode 3.
	 */
	@Override
	public boolean setSelectable(boolean reapply) {

		// zoom
		double d = 100 + getRotationScale();
		d /= 100.0;

		d *= imageWidth;

		d *= zoom;

		double f = d / ((double) imageWidth);

		// setScale stores the factor and relayouts in custom mode. reapply only reaches
		// setZoomLevel, which ignores it.
		setScale(f, reapply);

		return true;
	}

	/**
	 * Zoom out as the inverse step: zoom * 100 / (100 + zoomStep). Zoom 1.0 with zoomStep 25 gives 0.8, so one
	 * step in and one out return to the same factor. Always returns false.
	 */
	@Override
	public boolean setExpandable(boolean reapply) {

		// zoom
		double d = 100 / (100 + getRotationScale());

		// 100 / (100 + step) is computed in double because getRotationScale returns a double, so a
		// step of 25 gives 0.8 rather than an integer 0.
		d *= imageWidth;

		d *= zoom;

		double f = d / ((double) imageWidth);

		setScale(f, reapply);

		return false;
	}

	/**
	 * The int parameter is the view mode, not a factor. It is stored in viewMode, the centering
	 * flag is ignored, and the layout is rebuilt immediately.
	 */
	@Override
	public void setZoomLevel(final int zoom, boolean scroll_center_on_selection) {

		this.viewMode = zoom;

		relayout();
	}

	/**
	 * Rebuilds the layout between beginLayout and endLayout in a fixed order: the canvas layout is
	 * reset, pages are laid out, then the scroll bars, canvas and toolbar are placed.
	 */
	private void relayout() {

		beginLayout();

		canvas.resetLayout();

		layoutPages();

		layoutComponents();

		endLayout();
	}

	/**
	 * sets an exact zoom factor and switches to the custom zoom mode.
	 */
	@Override
	public void setScale(double zoom, boolean center_on_selection_mark) {
		// zoom is stored before the mode switch, because relayout in mode 3 reads it.
		this.zoom = zoom;

		setZoomLevel(3, center_on_selection_mark);
	}

	/**
	 * Returns this host's own factor. getScale returns the delegate's scale instead, and the two
	 * are held separately.
	 */
	@Override
	public double getZoomFactor() {
		return zoom;
	}

	@Override
	public void loadSource(BinaryReader bin, String name, Object source,
			DocumentSource documentSource, Object[] firstValues, Object[] secondValues, boolean flowText,
			FilterContext filter, ImageResult header, Map<String, Object> info,
			DataSourceLoader loader, String spoolFeedback, Object decoder,
			boolean vis, boolean visOverride) throws Exception {
		// The image size comes from the header before loadPages runs, so any layout done while
		// loading already has it.
		imageWidth = header.getImageWidth();
		imageHeight = header.getImageHeight();
		// The superclass receives a fixed 1 among its arguments, and neither spoolFeedback nor
		// visOverride is passed to it.
		super.loadPages(bin, name, source, documentSource, firstValues, secondValues,
				flowText, filter, header, info, loader, 1, decoder, vis);

		// Skipped when the delegate is the very object the canvas returns as its image view.
		// Otherwise the delegate loads the same source with visOverride false.
		if (delegate != canvas.getImageView())
			delegate.loadSource(bin, name, source, documentSource, firstValues, secondValues, flowText,
					filter, header, info, loader, spoolFeedback, decoder, vis, false);
	}

	/**
	 * Locking is applied only to the delegate.
	 */
	@Override
	public void setLocked(boolean locked) {
		delegate.setLocked(locked);

	}

	@Override
	public boolean isVisibleOnScreen() {
		return delegate.isVisibleOnScreen();
	}

	/**
	 * Once the delegate exists, listeners go to it rather than to this component. Only while the
	 * field is still null, during superclass construction, are they added to the host itself.
	 */
	@Override
	public void addMouseListener(MouseListener e) {

		if (delegate != null)
			delegate.addMouseListener(e);
		else
			super.addMouseListener(e);
	}

	/**
	 * Removal has no null check and always goes to the delegate, which is where listeners are
	 * added after construction.
	 */
	@Override
	public void removeMouseListener(MouseListener e) {
		delegate.removeMouseListener(e);
	}

	/**
	 * Same routing as addMouseListener.
	 */
	@Override
	public void addMouseMotionListener(MouseMotionListener e) {

		if (delegate != null)
			delegate.addMouseMotionListener(e);
		else
			super.addMouseMotionListener(e);

	}

	@Override
	public void removeMouseMotionListener(MouseMotionListener e) {
		delegate.removeMouseMotionListener(e);
	}

	/**
	 * Only the delegate refreshes here; the host's own layout is rebuilt through relayout.
	 */
	@Override
	public void refreshLayout() {
		delegate.refreshLayout();
	}

	/**
	 * Busy state is read from the delegate only, though setBusy sets both.
	 */
	@Override
	public boolean isBusy() {
		return delegate.isBusy();
	}

	/**
	 * Key presses reaching the host are handled entirely by the delegate.
	 */
	@Override
	public void keyPressed(KeyEvent ke) {
		delegate.keyPressed(ke);
	}

	@Override
	public void clearSelection() {
		delegate.clearSelection();
	}

	@Override
	public void setShowGrid(boolean b) {
		delegate.setShowGrid(b);
	}

	@Override
	public void setShowToolbar(boolean b) {
		delegate.setShowToolbar(b);
	}

	@Override
	public boolean hasSelection() {
		return delegate.hasSelection();
	}

	@Override
	public void setAntialiased(boolean b) {
		delegate.setAntialiased(b);
	}

	@Override
	public void setHighlighted(boolean b) {
		delegate.setHighlighted(b);
	}

	@Override
	public boolean isModified() {
		return delegate.isModified();
	}

	@Override
	public void setTitle(String title) {
		delegate.setTitle(title);
	}

	@Override
	public String getTitle() {
		return delegate.getTitle();
	}

	@Override
	public String getSubtitle() {
		return delegate.getSubtitle();
	}

	@Override
	public void setDragEnabled(boolean b) {
		delegate.setDragEnabled(b);
	}

	@Override
	public void resetView() {
		delegate.resetView();
	}

	/**
	 * Acts on the delegate and changes neither viewMode nor zoom of this host; the host's own fit
	 * to width is setZoomLevel(1).
	 */
	@Override
	public void fitToWidth() {
		delegate.fitToWidth();
	}

	@Override
	public void setRotated(boolean rotated) {
		delegate.setRotated(rotated);
	}

	@Override
	public boolean isRotated() {
		return delegate.isRotated();
	}

	@Override
	public void drawItem(LoadHandler loadHandler, boolean higherQuality) {
		delegate.drawItem(loadHandler, higherQuality);

	}

	@Override
	public boolean isAnimating() {
		return delegate.isAnimating();
	}

	@Override
	public void setAnimating(boolean b) {
		delegate.setAnimating(b);
	}

	@Override
	public void loadDocument() throws Exception {
		delegate.loadDocument();
	}

	@Override
	public void saveDocument() throws Exception {
		delegate.saveDocument();
	}

	@Override
	public boolean hasFeature(String feature) {
		return delegate.hasFeature(feature);
	}

	@Override
	public boolean isReadOnly() {
		return delegate.isReadOnly();
	}

	@Override
	public void addRenderListener(MouseActionListener ril) {
		delegate.addRenderListener(ril);
	}

	@Override
	public void removeRenderListener(MouseActionListener ril) {
		delegate.removeRenderListener(ril);
	}

	@Override
	public int getPageCount() {
		return delegate.getPageCount();
	}

	/**
	 * Cursor changes go to the delegate; the host component's own cursor is left as it is.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		delegate.setCursor(cursor);
	}

	@Override
	public boolean isPageVisible(int page) {
		return delegate.isPageVisible(page);
	}

	@Override
	public void setLayerVisible(boolean vis, int layerIndex) {
		delegate.setLayerVisible(vis, layerIndex);
	}

	@Override
	public void setDpi(int dpi) {
		delegate.setDpi(dpi);
	}

	@Override
	public Point getScrollOffset() {
		return delegate.getScrollOffset();
	}

	@Override
	public Dimension getViewSize() {
		return delegate.getViewSize();
	}

	@Override
	public int getRotationAngle() {
		return delegate.getRotationAngle();
	}

	/**
	 * resetZoom and zoomIn act on the delegate. setScale, setSelectable and setExpandable, by
	 * contrast, change this host's zoom.
	 */
	@Override
	public void resetZoom() {
		delegate.resetZoom();
	}

	@Override
	public void zoomIn() {
		delegate.zoomIn();
	}

	@Override
	public void setSmoothScroll(boolean b) {
		delegate.setSmoothScroll(b);
	}

	@Override
	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	/**
	 * Reports the delegate's scale, not the host zoom returned by getZoomFactor.
	 */
	@Override
	public double getScale() {
		return delegate.getScale();
	}

	@Override
	public void setMargin(int pageMargin) {
		delegate.setMargin(pageMargin);
	}

	@Override
	public int getMargin() {
		return delegate.getMargin();
	}

	@Override
	public double getAspectRatio() {
		return delegate.getAspectRatio();
	}

	@Override
	public void setFullScreen(boolean b) {
		delegate.setFullScreen(b);
	}

	@Override
	public boolean isFullScreen() {
		return delegate.isFullScreen();
	}

	@Override
	public void setSnapToGrid(boolean b) {
		delegate.setSnapToGrid(b);
	}

	@Override
	public void setOutlineVisible(boolean b) {
		delegate.setOutlineVisible(b);
	}

	@Override
	public boolean isOutlineVisible() {
		return delegate.isOutlineVisible();
	}

	/**
	 * Passed only to the delegate; the host's inherited AWT validate does not run through this
	 * override.
	 */
	@Override
	public void validate() {
		delegate.validate();
	}

	@Override
	public void setPrintable(boolean b) {
		delegate.setPrintable(b);
	}

	@Override
	public boolean isPrintable() {
		return delegate.isPrintable();
	}

	@Override
	public void clearCache() {
		delegate.clearCache();
	}

	@Override
	public void setEditable(boolean b) {
		delegate.setEditable(b);
	}

	@Override
	public boolean isEditable() {
		return delegate.isEditable();
	}

	@Override
	public void setShowRulers(boolean b) {
		delegate.setShowRulers(b);
	}

	@Override
	public void undo() {
		delegate.undo();
	}

	@Override
	public void redo() {
		delegate.redo();
	}

	@Override
	public void copySelection() {
		delegate.copySelection();
	}

	@Override
	public void pasteSelection() {
		delegate.pasteSelection();
	}

	@Override
	public void cutSelection() {
		delegate.cutSelection();
	}

	@Override
	public void setDirty(boolean b) {
		delegate.setDirty(b);
	}

	@Override
	public boolean isLoaded() {
		return delegate.isLoaded();
	}

	@Override
	public boolean isContentValid() {
		return delegate.isContentValid();
	}

	@Override
	public boolean isInitialized() {
		return delegate.isInitialized();
	}

	@Override
	public void refreshTheme() {
		delegate.refreshTheme();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		delegate.actionPerformed(e);
	}

	@Override
	public String[] getLayerNames() {
		return delegate.getLayerNames();
	}

	@Override
	public Color[] getColors() {
		return delegate.getColors();
	}

	@Override
	public String getFilterName() {
		return delegate.getFilterName();
	}

	@Override
	public void setRenderEnabled(boolean b) {
		delegate.setRenderEnabled(b);
	}

	/**
	 * The delegate paints into the host's Graphics; the inherited update of the host is not run
	 * here.
	 */
	@Override
	public void update(Graphics g) {
		delegate.update(g);

	}

	@Override
	public void setAutoScroll(boolean autoScroll) {
		delegate.setAutoScroll(autoScroll);
	}

	@Override
	public void clearBorder() {
		delegate.clearBorder();
	}

	@Override
	public boolean isAutoScroll() {
		return delegate.isAutoScroll();
	}

	@Override
	public void setLandscape(boolean b) {
		delegate.setLandscape(b);
	}

	@Override
	public boolean isLandscape() {
		return delegate.isLandscape();
	}

	@Override
	public void flipPage() {
		delegate.flipPage();
	}

	@Override
	public void addAnnotationHandler(ExtWheelHandler awh) {
		delegate.addAnnotationHandler(awh);
	}

	@Override
	public void attachDocument(Document2 doc, ExtWheelHandler awh) {
		delegate.attachDocument(doc, awh);
	}

	/**
	 * Printing is done by the delegate with the given Graphics.
	 */
	@Override
	public void print(Graphics g) {
		delegate.print(g);
	}

	@Override
	public void rebuildIndex() {
		delegate.rebuildIndex();
	}

	@Override
	public Image renderRegion(boolean cache, boolean processMax,
			Rectangle region, boolean displayVolumeNumbers,
			ColorCounter icc) throws Exception {
		return delegate.renderRegion(cache, processMax, region,
				displayVolumeNumbers, icc);
	}

	@Override
	public void scrollToTop() {
		delegate.scrollToTop();
	}

	@Override
	public void scrollToBottom() {
		delegate.scrollToBottom();
	}

	@Override
	public void scrollLeft() {
		delegate.scrollLeft();
	}

	@Override
	public Annotation getStyleSettings() {
		return delegate.getStyleSettings();
	}

	/**
	 * Page lookup uses the delegate's layout, not the grid this host computes in
	 * calculateLayoutSize.
	 */
	@Override
	public int mapToPage(int y, int thumbnailSize) {
		return delegate.mapToPage(y, thumbnailSize);
	}

	@Override
	public void setAnnotationsVisible(boolean b) {
		delegate.setAnnotationsVisible(b);
	}

	@Override
	public void setStatus(String message) {
		delegate.setStatus(message);
	}

	@Override
	public boolean isStatusShown() {
		return delegate.isStatusShown();
	}

	@Override
	public void setHintsEnabled(boolean b) {
		delegate.setHintsEnabled(b);
	}

	@Override
	public void hideHints() {
		delegate.hideHints();
	}

	@Override
	public boolean isMoving() {
		return delegate.isMoving();
	}

	@Override
	public boolean isPageMarked(int page) {
		return delegate.isPageMarked(page);
	}

	@Override
	public boolean isSelectionLocked(boolean b) {
		return delegate.isSelectionLocked(b);
	}

	@Override
	public boolean matchesShortcut(KeyEvent ke) {
		return delegate.matchesShortcut(ke);
	}

	@Override
	public AnnotationList getAnnotationAt(int x) {
		return delegate.getAnnotationAt(x);
	}

	@Override
	public AnnotationList getCurrentAnnotation() {
		return delegate.getCurrentAnnotation();
	}

	@Override
	public boolean isAnnotationEditing() {
		return delegate.isAnnotationEditing();
	}

	@Override
	public String getAnnotationText() {
		return delegate.getAnnotationText();
	}

	@Override
	public boolean isAnnotationLocked() {
		return delegate.isAnnotationLocked();
	}

	@Override
	public void setAnnotationSelected(boolean selected) {
		delegate.setAnnotationSelected(selected);
	}

	@Override
	public boolean hasAnnotationAt() {
		return delegate.hasAnnotationAt();
	}

	@Override
	public void setAnnotationModel(AnnotationProperties a) {
		delegate.setAnnotationModel(a);
	}

	@Override
	public void setAnnotationIndex(int index) {
		delegate.setAnnotationIndex(index);
	}

	@Override
	public void clearAnnotations() {
		delegate.clearAnnotations();
	}

	@Override
	public boolean hasFont(String name) {
		return delegate.hasFont(name);
	}

	@Override
	public boolean containsPoint(int x, int y) {
		return delegate.containsPoint(x, y);
	}

	@Override
	public boolean matchesTag(String st, String line) {
		return delegate.matchesTag(st, line);
	}

	@Override
	public boolean matchesPattern(String st, String base, String line,
			boolean caseSensitive) {
		return delegate.matchesPattern(st, base, line, caseSensitive);
	}

	@Override
	public void setRecording(boolean b) {
		delegate.setRecording(b);

	}

	@Override
	public boolean applyTextStyle(int s, Color strokeStandardColor,
			Color fillColor, String arrowString, FontSpec font, int strokeWidth,
			int opacity, String patternName, String shadowStyle,
			String edgeStyle, AnnotationProperties pp) {
		return delegate.applyTextStyle(s, strokeStandardColor, fillColor,
				arrowString, font, strokeWidth, opacity, patternName,
				shadowStyle, edgeStyle, pp);
	}

	@Override
	public int getSelectionCount() {
		return delegate.getSelectionCount();
	}

	@Override
	public void setGridVisible(boolean b) {
		delegate.setGridVisible(b);
	}

	@Override
	public boolean isGridVisible() {
		return delegate.isGridVisible();
	}

	@Override
	public void setRulerVisible(boolean b) {
		delegate.setRulerVisible(b);
	}

	@Override
	public boolean isRulerVisible() {
		return delegate.isRulerVisible();
	}

	@Override
	public void flushPaint() {
		delegate.flushPaint();
	}

	@Override
	public void resetScroll() {
		delegate.resetScroll();
	}

	@Override
	public void setDoubleBuffering(boolean b) {
		delegate.setDoubleBuffering(b);
	}

	@Override
	public boolean isDoubleBuffered2() {
		return delegate.isDoubleBuffered2();
	}

	@Override
	public int getBorderWidth() {
		return delegate.getBorderWidth();
	}

	@Override
	public boolean isCompact() {
		return delegate.isCompact();
	}

	@Override
	public void setLabel(String label, int offset) {
		delegate.setLabel(label, offset);
	}

	@Override
	public void setTextVisible(boolean b) {
		delegate.setTextVisible(b);
	}

	/**
	 * Reports the delegate's layout size, not the grid size from calculateLayoutSize.
	 */
	@Override
	public Dimension getLayoutSize() {
		return delegate.getLayoutSize();
	}

	@Override
	public int getItemWidth(int index) {
		return delegate.getItemWidth(index);
	}

	@Override
	public int getItemHeight(int index) {
		return delegate.getItemHeight(index);
	}

	@Override
	public Object getSelectedValue() {
		return delegate.getSelectedValue();
	}

	@Override
	public String[] getNames() {
		return delegate.getNames();
	}

	@Override
	public BinaryReader getSettings() {
		return delegate.getSettings();
	}

	@Override
	public String getDescription() {
		return delegate.getDescription();
	}

	@Override
	public void setCompressed(boolean b) {
		delegate.setCompressed(b);
	}

	@Override
	public void setTiled(boolean b) {
		delegate.setTiled(b);
	}

	@Override
	public void setStretched(boolean b) {
		delegate.setStretched(b);
	}

	@Override
	public void setCentered(boolean b) {
		delegate.setCentered(b);
	}

	@Override
	public boolean isInverted() {
		return delegate.isInverted();
	}

	@Override
	public boolean isFlipped() {
		return delegate.isFlipped();
	}

	@Override
	public DocumentSource getDataSource() {
		return delegate.getDataSource();
	}

	@Override
	public ImageResult getPageByIndex(int offset) {
		return delegate.getPageByIndex(offset);
	}

	@Override
	public void setPaintEnabled(boolean b) {
		delegate.setPaintEnabled(b);
	}

	@Override
	public boolean isPaintEnabled() {
		return delegate.isPaintEnabled();
	}

	@Override
	public void setBold(boolean b) {
		delegate.setBold(b);
	}

	@Override
	public void setItalic(boolean b) {
		delegate.setItalic(b);
	}

	@Override
	public boolean isItalic() {
		return delegate.isItalic();
	}

	@Override
	public void clearStyles() {
		delegate.clearStyles();
	}

	@Override
	public FilterContext getFilter() {
		return delegate.getFilter();
	}

	@Override
	public void setFontSize(int size) {
		delegate.setFontSize(size);
	}

	@Override
	public void setFontStyle(int fontStyle) {
		delegate.setFontStyle(fontStyle);
	}

	@Override
	public List<Integer> findIndices(String text) {
		return delegate.findIndices(text);
	}

	@Override
	public void scheduleAnimation(int type, int duration, long tickInterval,
			boolean loop) {
		delegate.scheduleAnimation(type, duration, tickInterval, loop);
	}

	@Override
	public void seekTo(int page, int time) throws Exception {
		delegate.seekTo(page, time);
	}

	@Override
	public URL resolveUrl(SearchTerm2 term, boolean b) {
		return delegate.resolveUrl(term, b);
	}

	@Override
	public Object getPageContent(int si, boolean b) {
		return delegate.getPageContent(si, b);
	}

	@Override
	public DocumentSource getSourceHandler() {
		return delegate.getSourceHandler();
	}

	@Override
	public boolean hasAttribute() {
		return delegate.hasAttribute();
	}

	@Override
	public void setSynchronized(boolean b) {
		delegate.setSynchronized(b);
	}

	@Override
	public PaintState getImageFormat() {
		return delegate.getImageFormat();
	}

	@Override
	public int getImageType() {
		return delegate.getImageType();
	}

	@Override
	public Object getRawData() {
		return delegate.getRawData();
	}

	@Override
	public Object[] getRawValues() {
		return delegate.getRawValues();
	}

	@Override
	public void addMarker(BurnerListener tm, String searchKey, int offset,
			int limit) {
		delegate.addMarker(tm, searchKey, offset, limit);
	}

	@Override
	public boolean[] loadFlags(boolean[] pixels, DataSink sink, Object src,
			boolean forcePrecache, boolean allowMultithreaded,
			boolean ignoreOpacity, int startPixel, int limit,
			boolean ignore_multi_page_cache, Properties props)
			throws ConversionException {
		return delegate.loadFlags(pixels, sink, src, forcePrecache,
				allowMultithreaded, ignoreOpacity, startPixel, limit,
				ignore_multi_page_cache, props);
	}

	@Override
	public boolean[] readPageFlags(boolean[] pixs, DataSink sink, Object src,
			boolean forcePrecache, boolean allowMultithreaded,
			boolean ignoreOpacity, Rectangle srcRect,
			boolean ignore_multi_page_cache, boolean ignoreGlobalOpacity,
			Properties props, double rotation_angle, int rasterBit,
			StatusListener2 status) throws ConversionException {
		return delegate.readPageFlags(pixs, sink, src, forcePrecache,
				allowMultithreaded, ignoreOpacity, srcRect,
				ignore_multi_page_cache, ignoreGlobalOpacity, props,
				rotation_angle, rasterBit, status);
	}

	@Override
	public String getMarkerText() {
		return delegate.getMarkerText();
	}

	@Override
	public boolean isMarked() {
		return delegate.isMarked();
	}

	@Override
	public boolean hasMarker() {
		return delegate.hasMarker();
	}

	@Override
	public void setClipBounds(Rectangle rgn) {
		delegate.setClipBounds(rgn);
	}

	@Override
	public Rectangle getClipBounds() {
		return delegate.getClipBounds();
	}

	@Override
	public void setClipEnabled(boolean b) {
		delegate.setClipEnabled(b);
	}

	@Override
	public Point getPointAt(int x, int y) {
		return delegate.getPointAt(x, y);
	}

	@Override
	public long getTimestamp() {
		return delegate.getTimestamp();
	}

	@Override
	public String getDocumentName() {
		return delegate.getDocumentName();
	}

	@Override
	public String getLabel() {
		return delegate.getLabel();
	}

	@Override
	public long getElapsedTime() {
		return delegate.getElapsedTime();
	}

	@Override
	public long getStartTime() {
		return delegate.getStartTime();
	}

	@Override
	public void setPointerEnabled(boolean b) {
		delegate.setPointerEnabled(b);
	}

	@Override
	public void setSelectionArea(Rectangle r, boolean b,
			int mode) {
		delegate.setSelectionArea(r, b, mode);
	}

	@Override
	public void setSelectionBounds(int x, int y, int w, int h) {
		delegate.setSelectionBounds(x, y, w, h);
	}

	@Override
	public void setEdgeFlags(boolean top, boolean ignoreEffect,
			boolean left, boolean pointerMode) {
		delegate.setEdgeFlags(top, ignoreEffect, left, pointerMode);
	}

	@Override
	public boolean isEdgeVisible() {
		return delegate.isEdgeVisible();
	}

	@Override
	public boolean isTracking() {
		return delegate.isTracking();
	}

	@Override
	public boolean isDragging() {
		return delegate.isDragging();
	}

	@Override
	public void setHoverText(String hoverText) {
		delegate.setHoverText(hoverText);
	}

	@Override
	public String getHoverText() {
		return delegate.getHoverText();
	}

	@Override
	public String getCursorText() {
		return delegate.getCursorText();
	}

	@Override
	public void endDrag() {
		delegate.endDrag();
	}

	@Override
	public boolean isOverflowing() {
		return delegate.isOverflowing();
	}

	@Override
	public boolean isInRange(int max, int len, boolean min,
			boolean includeMin) {
		return delegate.isInRange(max, len, min, includeMin);
	}

	@Override
	public String getStatusText() {
		return delegate.getStatusText();
	}

	@Override
	public void resetSelection() {
		delegate.resetSelection();
	}

	@Override
	public boolean isSelectionEmpty() {
		return delegate.isSelectionEmpty();
	}

	@Override
	public void setShowSelection(boolean b) {
		delegate.setShowSelection(b);
	}

	@Override
	public void setAnnotationStyle(Annotation annotation) {
		delegate.setAnnotationStyle(annotation);
	}

	@Override
	public boolean hasOption(String option) {
		return delegate.hasOption(option);
	}

	@Override
	public void clearOptions() {
		delegate.clearOptions();
	}

	@Override
	public void setOptionEnabled(boolean b) {
		delegate.setOptionEnabled(b);
	}

	@Override
	public void setOptionIndex(int index) {
		delegate.setOptionIndex(index);
	}

	@Override
	public void setOptionPair(boolean b, boolean b2) {
		delegate.setOptionPair(b, b2);
	}

	@Override
	public void setOptionValue(int value) {
		delegate.setOptionValue(value);
	}

	@Override
	public boolean isOptionSet() {
		return delegate.isOptionSet();
	}

	@Override
	public int computeOptionIndex(boolean allowEscape, int page,
			boolean forceFullImageMode) {
		return delegate.computeOptionIndex(allowEscape, page, forceFullImageMode);
	}

	@Override
	public boolean isUpdating() {
		return delegate.isUpdating();
	}

	@Override
	public Color getBackgroundColor() {
		return delegate.getBackgroundColor();
	}

	@Override
	public Color getBorderColor() {
		return delegate.getBorderColor();
	}

	@Override
	public Color getTextColor() {
		return delegate.getTextColor();
	}

	@Override
	public Color[] getPaletteColors() {
		return delegate.getPaletteColors();
	}

	@Override
	public String getFontName() {
		return delegate.getFontName();
	}

	@Override
	public boolean isFontBold() {
		return delegate.isFontBold();
	}

	@Override
	public void setPageFlags(int index, boolean flag, boolean[] data) {
		delegate.setPageFlags(index, flag, data);
	}

	@Override
	public void setFlags(boolean flag64, boolean[] flags) {
		delegate.setFlags(flag64, flags);
	}

	@Override
	public void setMaskFlags(boolean b, boolean[] mask) {
		delegate.setMaskFlags(b, mask);
	}

	@Override
	public void setSelectionFlags(boolean b, boolean[] data) {
		delegate.setSelectionFlags(b, data);
	}

	@Override
	public boolean isTextSelected() {
		return delegate.isTextSelected();
	}

	@Override
	public boolean isCollapsedView() {
		return delegate.isCollapsedView();
	}

	@Override
	public boolean isExpanded() {
		return delegate.isExpanded();
	}

	@Override
	public void setPageColumn(int page, boolean flag) {
		delegate.setPageColumn(page, flag);
	}

	@Override
	public int getPageColumn() {
		return delegate.getPageColumn();
	}

	@Override
	public void setPageRow(int row, boolean rowIndex) {
		delegate.setPageRow(row, rowIndex);
	}

	@Override
	public int getPageRow() {
		return delegate.getPageRow();
	}

	@Override
	public void setSlot(boolean ctrl, int index, boolean[] data) {
		delegate.setSlot(ctrl, index, data);
	}

	@Override
	public void setSlotAlt(boolean b, int index, boolean[] data) {
		delegate.setSlotAlt(b, index, data);
	}

	@Override
	public void setPrintMode(boolean b) {
		delegate.setPrintMode(b);
	}

	@Override
	public boolean isPrintMode() {
		return delegate.isPrintMode();
	}

	@Override
	public void setAutoFit(boolean b) {
		delegate.setAutoFit(b);
	}

	@Override
	public void setFitMode(boolean enabled, int index) {
		delegate.setFitMode(enabled, index);
	}

	@Override
	public void setFitOptions(boolean allowScale, int index, boolean paint) {
		delegate.setFitOptions(allowScale, index, paint);
	}

	@Override
	public void setShowNumbers(boolean showNumbers) {
		delegate.setShowNumbers(showNumbers);
	}

	@Override
	public boolean isShowNumbers() {
		return delegate.isShowNumbers();
	}

	@Override
	public int getLineNumberWidth() {
		return delegate.getLineNumberWidth();
	}

	@Override
	public boolean isWordWrap() {
		return delegate.isWordWrap();
	}

	@Override
	public boolean isScrollable() {
		return delegate.isScrollable();
	}

	@Override
	public void setShowBorder(boolean b) {
		delegate.setShowBorder(b);
	}

	@Override
	public void setShowShadow(boolean b) {
		delegate.setShowShadow(b);
	}

	@Override
	public void clearShadow() {
		delegate.clearShadow();
	}

	@Override
	public boolean isBorderShown() {
		return delegate.isBorderShown();
	}

	@Override
	public void setInteractive(boolean expanded, boolean on) {
		delegate.setInteractive(expanded, on);
	}

	@Override
	public void setSelectableFlag(boolean b) {
		delegate.setSelectableFlag(b);
	}

	@Override
	public void refreshAll() {
		delegate.refreshAll();
	}

	@Override
	public void addSelectionListener(SelectionListener l) {
		delegate.addSelectionListener(l);
	}

	@Override
	public void removeSelectionListener(SelectionListener l) {
		delegate.removeSelectionListener(l);
	}

	@Override
	public void setParentView(ImageView2 parent) {
		delegate.setParentView(parent);
	}

	@Override
	public String formatLabel(int i, String fileTag) {
		return delegate.formatLabel(i, fileTag);
	}

	@Override
	public String describe(EventMessage e) {
		return delegate.describe(e);
	}

	@Override
	public boolean acceptsEvent(EventObject e) {
		return delegate.acceptsEvent(e);
	}

	@Override
	public void addEventHandler(MessageListener eventHandler) {
		delegate.addEventHandler(eventHandler);

	}

	@Override
	public void addChangeListener(ClipListener crl) {
		this.delegate.addChangeListener(crl);
	}

	@Override
	public void removeChangeListener(ClipListener crl) {
		this.delegate.removeChangeListener(crl);
	}

	/**
	 * Teardown order: the toolbar component is removed first if one was built, then the delegate
	 * is flushed, and the superclass last.
	 */
	@Override
	public void flush() {

		if (toolbar != null)
			remove(toolbar.component());

		delegate.flush();

		super.flush();
	}

	@Override
	public void resetState() {
		delegate.resetState();
	}

	@Override
	public void reloadConfig() {
		delegate.reloadConfig();
	}

	@Override
	public void setFlagEnabled(boolean b) {
		delegate.setFlagEnabled(b);
	}

	@Override
	public void setValueAt(int i, Object value, boolean isTarget) {
		delegate.setValueAt(i, value, isTarget);
	}

	@Override
	public int getValueCount() {
		return delegate.getValueCount();
	}

	@Override
	public void setHeaderVisible(boolean b) {
		delegate.setHeaderVisible(b);
	}

	@Override
	public void setFooterVisible(boolean b) {
		delegate.setFooterVisible(b);
	}

	@Override
	public void setGroupingEnabled(boolean b) {
		delegate.setGroupingEnabled(b);
	}

	@Override
	public void setSortEnabled(boolean b) {
		delegate.setSortEnabled(b);
	}

	@Override
	public void setFilterEnabled(boolean b) {
		delegate.setFilterEnabled(b);
	}

	@Override
	public void setSearchEnabled(boolean b) {
		delegate.setSearchEnabled(b);
	}

	@Override
	public void setTargetArea(Rectangle targetArea, Object source) {
		delegate.setTargetArea(targetArea, source);
	}

	@Override
	public Rectangle getAreaFor(Object obj) {
		return delegate.getAreaFor(obj);
	}

	@Override
	public boolean isAreaValid() {
		return delegate.isAreaValid();
	}

	@Override
	public void setModes(boolean ctrl, boolean pushNew, boolean undoRedoMode) {
		delegate.setModes(ctrl, pushNew, undoRedoMode);
	}

	@Override
	public void resetModes() {
		delegate.resetModes();
	}

	@Override
	public void commitChanges() {
		delegate.commitChanges();
	}

	@Override
	public void setAnchor(Point anchor, boolean reset) {
		delegate.setAnchor(anchor, reset);
	}

	@Override
	public void setAlignment(int alignment) {
		delegate.setAlignment(alignment);
	}

	@Override
	public void clearAlignment() {
		delegate.clearAlignment();
	}

	@Override
	public int getAlignment() {
		return delegate.getAlignment();
	}

	@Override
	public void setPriority(int priority) {
		delegate.setPriority(priority);
	}

	@Override
	public int getPriority() {
		return delegate.getPriority();
	}

	@Override
	public void setPinned(boolean b) {
		delegate.setPinned(b);
	}

	@Override
	public boolean isPinned() {
		return delegate.isPinned();
	}

	@Override
	public void setDepth(int depth) {
		delegate.setDepth(depth);
	}

	@Override
	public int getDepth() {
		return delegate.getDepth();
	}

	@Override
	public void setReversed(boolean b) {
		delegate.setReversed(b);
	}

	@Override
	public boolean isReversed() {
		return delegate.isReversed();
	}

	@Override
	public boolean isHighQuality() {
		return delegate.isHighQuality();
	}

	@Override
	public boolean isTransparent() {
		return delegate.isTransparent();
	}

	@Override
	public void flushBuffer() {
		delegate.flushBuffer();
	}

	@Override
	public void resetBuffer() {
		delegate.resetBuffer();
	}

	@Override
	public void setSmoothing(boolean b) {
		delegate.setSmoothing(b);
	}

	@Override
	public boolean isSmoothing() {
		return delegate.isSmoothing();
	}

	@Override
	public void clearMarkers() {
		delegate.clearMarkers();
	}

	@Override
	public void reapplyFilters() {
		delegate.reapplyFilters();
	}

	@Override
	public void markAnnotation(AnnotationList list, boolean override) {
		delegate.markAnnotation(list, override);
	}

	@Override
	public long getLastUpdateTime() {
		return delegate.getLastUpdateTime();
	}

	@Override
	public ImageTile getItemAt(int i) {
		return delegate.getItemAt(i);
	}

	@Override
	public void setCaching(boolean caching) {
		delegate.setCaching(caching);
	}

	@Override
	public Annotation getStyleAt(int i, boolean reuse) {
		return delegate.getStyleAt(i, reuse);
	}

	@Override
	public int getStyleCount() {
		return delegate.getStyleCount();
	}

	@Override
	public void setStyle(Annotation style) {
		delegate.setStyle(style);
	}

	@Override
	public int getStyleIndex() {
		return delegate.getStyleIndex();
	}

	@Override
	public void renderPage(FilterContext filterContext, ImageResult imageResult, Object source,
			BinaryReader bin, String name, DocumentSource documentSource, StatusListener2 sl,
			boolean opt, Document2 document, String optName, String newName,
			String decoder, boolean loadPagesFromDecoder, int isMasterMode,
			int icon_size, int i, boolean reload, int pageNumber,
			Dimension desired_size, boolean ignoreDSM,
			boolean ignoreG, boolean ignoreM, PaintState paintState,
			Map<String, String> settings, boolean useLoadAll,
			boolean paintMultiPages, boolean ignoreScaling) throws Exception {
		delegate.renderPage(filterContext, imageResult, source, bin, name, documentSource,
				sl, opt, document, optName, newName, decoder,
				loadPagesFromDecoder, isMasterMode, icon_size, i, reload,
				pageNumber, desired_size,
				ignoreDSM, ignoreG, ignoreM, paintState, settings, useLoadAll,
				paintMultiPages, ignoreScaling);
	}

	@Override
	public ImageResult createPageView(FilterContext filterContext, ImageResult imageResult,
			Object source, BinaryReader bin, String name, DocumentSource documentSource,
			StatusListener2 sl, boolean opt, Document2 document,
			String optName, String newName, String decoder,
			boolean loadPagesFromDecoder, int isMasterMode, int icon_size,
			int i, boolean reload, int pageNumber, Dimension desired_size,
			boolean ignoreDSM,
			boolean ignoreG, boolean ignoreM, PaintState paintState,
			Map<String, String> settings, boolean useLoadAll,
			boolean paintMultiPages, boolean ignoreScaling) throws Exception {
		return delegate.createPageView(filterContext, imageResult, source, bin, name,
				documentSource, sl, opt, document, optName, newName, decoder,
				loadPagesFromDecoder, isMasterMode, icon_size, i, reload,
				pageNumber, desired_size,
				ignoreDSM, ignoreG, ignoreM, paintState, settings, useLoadAll,
				paintMultiPages, ignoreScaling);
	}

	/**
	 * Always false: the host presents itself as a wrapper view, never as the primary one.
	 */
	@Override
	public boolean isPrimaryView() {
		return false;
	}

	/**
	 * Mouse events the host receives as a listener are handled by the delegate. close removes the
	 * host from the canvas's mouse listeners.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		delegate.mouseReleased(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		delegate.mousePressed(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		delegate.mouseClicked(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		delegate.mouseMoved(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		delegate.mouseDragged(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		delegate.mouseEntered(e);
	}

	/**
	 * Returns the wrapped view that isWrapper reports.
	 */
	@Override
	public ImageView2 getDelegate() {
		return delegate;
	}

	@Override
	public void setSelfOwned(boolean ownSelf) {
		super.setSelfOwned(ownSelf);
	}

	@Override
	public ImageResult getCurrentPage() {
		return delegate.getCurrentPage();
	}

	/**
	 * Paired setters like this one apply the change to the delegate first and then to the
	 * superclass, so both hold the same setting.
	 */
	@Override
	public void setWrapText(boolean b) {
		delegate.setWrapText(b);
		super.setWrapText(b);
	}

	/**
	 * Listeners are registered on both the delegate and the superclass, so one listener can be
	 * notified from either side. Removal likewise goes to both.
	 */
	@Override
	public void addEventListener(ResultListener eventHandler) {
		delegate.addEventListener(eventHandler);
		super.addEventListener(eventHandler);
	}

	@Override
	public void removeEventListener(ResultListener eventHandler) {
		delegate.removeEventListener(eventHandler);
		super.removeEventListener(eventHandler);
	}

	@Override
	public void addCommandListener(ActionListener al) {
		delegate.addCommandListener(al);
		super.addCommandListener(al);
	}

	@Override
	public void removeCommandListener(ActionListener al) {
		delegate.removeCommandListener(al);
		super.removeCommandListener(al);
	}

	@Override
	public void setEmbedded(boolean b) {
		super.setEmbedded(b);
	}

	/**
	 * Guarded for calls made before the delegate is assigned, during superclass construction; the
	 * host's own background is set in every case.
	 */
	@Override
	public void setBackground(Color c) {
		if (delegate != null)
			delegate.setBackground(c);

		super.setBackground(c);
	}

	@Override
	public void setFilterName(String name) {
		delegate.setFilterName(name);
		super.setFilterName(name);
	}

	@Override
	public void setPalette(String[] colorNames, Color[] colors) {
		delegate.setPalette(colorNames, colors);
		super.setPalette(colorNames, colors);
	}

	/**
	 * Only the delegate changes orientation, and the parameter named vertical is passed on
	 * unchanged.
	 */
	@Override
	public void setHorizontalLayout(boolean vertical) {
		delegate.setHorizontalLayout(vertical);

	}

	@Override
	public void setPageSpacing(int ps) {
		delegate.setPageSpacing(ps);
		super.setPageSpacing(ps);
	}

	@Override
	public Object getState() {
		return delegate.getState();
	}

	/**
	 * The thumbnail flag goes to both sides. isThumbnailCapable on this host stays true whatever
	 * is set here.
	 */
	@Override
	public void setThumbnails(boolean isThumbnail) {
		delegate.setThumbnails(isThumbnail);
		super.setThumbnails(isThumbnail);
	}

	@Override
	public void invalidateCache() {
		delegate.invalidateCache();
		super.invalidateCache();
	}

	@Override
	public AnnotationList getAnnotation() {
		return delegate.getAnnotation();
	}

	@Override
	public void setAnnotationEditing(boolean b) {
		delegate.setAnnotationEditing(b);
		super.setAnnotationEditing(b);
	}

	/**
	 * The order is reversed here: the superclass applies the annotation first, and only the
	 * delegate's result is returned.
	 */
	@Override
	public boolean applyAnnotation(AnnotationList a, Object fields, boolean isChange) {
		super.applyAnnotation(a, fields, isChange);
		return delegate.applyAnnotation(a, fields, isChange);
	}

	@Override
	public void setAnnotationText(String text) {
		delegate.setAnnotationText(text);
		super.setAnnotationText(text);
	}

	@Override
	public void setAnnotationLocked(boolean lock) {
		delegate.setAnnotationLocked(lock);
		super.setAnnotationLocked(lock);
	}

	@Override
	public void setPageStyle(int pageCount, boolean remove) {
		delegate.setPageStyle(pageCount, remove);
		super.setPageStyle(pageCount, remove);
	}

	@Override
	public void setPageMode(int pageMode) {
		delegate.setPageMode(pageMode);
		super.setPageMode(pageMode);
	}

	@Override
	public void setPageMask(boolean[] mask) {
		delegate.setPageMask(mask);
		super.setPageMask(mask);
	}

	@Override
	public void clearPageMask() {
		delegate.clearPageMask();
		super.clearPageMask();
	}

	@Override
	public void setMaskVisible(boolean b) {
		delegate.setMaskVisible(b);
		super.setMaskVisible(b);
	}

	@Override
	public void setRowVisible(int i, boolean b) {
		delegate.setRowVisible(i, b);

		super.setRowVisible(i, b);
	}

	@Override
	public void setItems(ImageTile[] list, int selectedIndex) {
		delegate.setItems(list, selectedIndex);
		super.setItems(list, selectedIndex);
	}

	@Override
	public void clearItems() {
		delegate.clearItems();
		super.clearItems();
	}

	/**
	 * Items are set on both sides but read back from the delegate only.
	 */
	@Override
	public ImageTile[] getItems() {
		return delegate.getItems();
	}

	@Override
	public void resetOffset() {
		delegate.resetOffset();
		super.resetOffset();
	}

	/**
	 * Bounds are recalculated in the delegate first, then in the superclass.
	 */
	@Override
	public void recalcBounds() {
		delegate.recalcBounds();
		super.recalcBounds();
	}

	@Override
	public void setInverted(boolean inverted) {
		delegate.setInverted(inverted);

		super.setInverted(inverted);
	}

	@Override
	public void setFlipped(boolean b) {
		delegate.setFlipped(b);
		super.setFlipped(b);
	}

	@Override
	public int getSegmentCount() {
		return delegate.getSegmentCount();
	}

	@Override
	public int getSegmentIndex() {
		return delegate.getSegmentIndex();
	}

	@Override
	public int getLineCount() {
		return delegate.getLineCount();
	}

	@Override
	public void setLineWidth(int lineWidth) {
		delegate.setLineWidth(lineWidth);
		super.setLineWidth(lineWidth);
	}

	@Override
	public void setLineSpacing(int spacing) {
		delegate.setLineSpacing(spacing);
		super.setLineSpacing(spacing);
	}

	@Override
	public void setTabStop(int tabSpaces) {
		delegate.setTabStop(tabSpaces);
		super.setTabStop(tabSpaces);
	}

	@Override
	public void setRange(int idx, int start, int end) {
		delegate.setRange(idx, start, end);
		super.setRange(idx, start, end);
	}

	@Override
	public boolean isBold() {
		return delegate.isBold();
	}

	@Override
	public void setImageSource(ImageSource source) {
		delegate.setImageSource(source);
	}

	@Override
	public ImageSource getImageSource() {
		return delegate.getImageSource();
	}

	@Override
	public void setAttribute(Object value, int count) {
		delegate.setAttribute(value, count);
		super.setAttribute(value, count);
	}

	@Override
	public void setRawValues(Object[] values, int offset) {
		delegate.setRawValues(values, offset);
		super.setRawValues(values, offset);
	}

	@Override
	public int getMarkerCount() {
		return delegate.getMarkerCount();
	}

	@Override
	public void clearHover() {
		delegate.clearHover();
		super.clearHover();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		delegate.mouseExited(e);
	}

	@Override
	public void addPaintListener(StatusEvent statusEvent) {
		delegate.addPaintListener(statusEvent);
		super.addPaintListener(statusEvent);
	}

	@Override
	public void addDocumentListener(StatusListener2 sl) {
		delegate.addDocumentListener(sl);
		super.addDocumentListener(sl);
	}

	@Override
	public void removeDocumentListener(StatusListener2 sl) {
		delegate.removeDocumentListener(sl);
		super.removeDocumentListener(sl);
	}

	/**
	 * Updating state is set on both sides, while isUpdating reads the delegate alone.
	 */
	@Override
	public void setUpdating(boolean state) {
		delegate.setUpdating(state);
		super.setUpdating(state);
	}

	@Override
	public void setHighlightColor(Color selectionColor) {
		delegate.setHighlightColor(selectionColor);
		super.setHighlightColor(selectionColor);
	}

	@Override
	public void setBorderColor(Color borderColor) {
		delegate.setBorderColor(borderColor);
		super.setBorderColor(borderColor);
	}

	@Override
	public void setPaletteColors(Color[] paletteColors) {
		delegate.setPaletteColors(paletteColors);
		super.setPaletteColors(paletteColors);
	}

	@Override
	public void setShadowColor(Color shadowColor) {
		delegate.setShadowColor(shadowColor);

		super.setShadowColor(shadowColor);
	}

	@Override
	public void setRangeEnabled(int idx, int start, boolean b) {
		delegate.setRangeEnabled(idx, start, b);
		super.setRangeEnabled(idx, start, b);
	}

	/**
	 * Offsets go to both sides and do not move the canvas, which only adjustmentValueChanged
	 * scrolls.
	 */
	@Override
	public void setOffset(int pageOffset, int heightOffset) {
		delegate.setOffset(pageOffset, heightOffset);

		super.setOffset(pageOffset, heightOffset);
	}

	/**
	 * Page dimensions go to both sides but leave w and h alone; only calculateLayoutSize writes
	 * those.
	 */
	@Override
	public void setPageDimensions(int pageWidth, int pageHeight) {
		delegate.setPageDimensions(pageWidth, pageHeight);

		super.setPageDimensions(pageWidth, pageHeight);
	}

	@Override
	public void setPreview(boolean preview) {
		delegate.setPreview(preview);
	}

	@Override
	public void setPreviewMode(boolean contentsOnly, boolean captureSound) {
		delegate.setPreviewMode(contentsOnly, captureSound);

	}

	@Override
	public boolean isPreview() {
		return delegate.isPreview();
	}

	/**
	 * Enabled state is held by the delegate. setEnabled does not change the host component, and
	 * isEnabled reports the delegate's value.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		delegate.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	@Override
	public void resetInteraction() {
		delegate.resetInteraction();
		super.resetInteraction();
	}

	@Override
	public void updateLayout() {
		delegate.updateLayout();
		super.updateLayout();
	}

	/**
	 * The superclass check still runs first, but the value returned is the delegate's alone.
	 */
	@Override
	public boolean isReady() {

		super.isReady();
		return delegate.isReady();
	}

	/**
	 * Same pattern as isReady: the superclass is asked first, and the answer is the delegate's.
	 */
	@Override
	public boolean isStable() {
		super.isStable();
		return delegate.isStable();
	}

	@Override
	public void removeEventHandler(MessageListener eventHandler) {
		delegate.removeEventHandler(eventHandler);
		super.removeEventHandler(eventHandler);
	}

	@Override
	public void clearListeners() {
		delegate.clearListeners();
		super.clearListeners();
	}

	@Override
	public void setHighQuality(boolean highQuality) {
		delegate.setHighQuality(highQuality);
		super.setHighQuality(highQuality);
	}

	/**
	 * Region painting is done only by the delegate, with the caller's block, area and transparent
	 * colour.
	 */
	@Override
	public boolean paintRegion(ImageBlock block, Rectangle r,
			Color transparentColor) throws Exception {
		return delegate.paintRegion(block, r, transparentColor);
	}

	@Override
	public void setSelectionValues(Object[] values) {
		delegate.setSelectionValues(values);
	}

	@Override
	public void flushSelection() {
		delegate.flushSelection();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public boolean isCollapsed() {
		return delegate.isCollapsed();
	}

	@Override
	public boolean hasAnnotations() {
		return delegate.hasAnnotations();
	}

	/**
	 * The page references come from the delegate, not from the pages loaded into the superclass by
	 * loadSource.
	 */
	@Override
	public ImageRef[] getDocumentPages() {
		return delegate.getDocumentPages();
	}


}
