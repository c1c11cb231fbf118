/*
 * Places a Viewable content inside a null-layout panel, with optional vertical and horizontal
 * scroll bars and a corner box between them. updateScrollBars compares the content's height and
 * preferred width with the parent's size and toggles each bar. It then re-runs setBounds, which
 * sizes the bars and shifts the content by the bar values. adjustmentValueChanged repeats that
 * shift whenever a bar moves. The locale's right-to-left setting puts the vertical bar on the left
 * and changes the order in which children are added.
 */
package ui.awt;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Panel that wraps a viewable content and shows a vertical and a horizontal scroll bar
 * (plus a corner box) when the content does not fit.
 */
public class ScrollPanel extends Panel implements AdjustmentListener {
	private String localeCode;
	private app.graphic.ScrollBar verticalBar;
	private app.graphic.ScrollBar horizontalBar;
	private ji.v1base.JiPanel cornerBox;
	private Viewable content;
	/**
	 * Equals the constructor's scroll flag, which also decides whether the bars exist at all; when
	 * it is false, setBounds gives the content the whole panel.
	 */
	private boolean scrollable;
	
	public ScrollPanel(Viewable content, boolean scroll, String localeCode) {
		this.content = content;
		this.localeCode = localeCode;
		this.scrollable = scroll;
		if (isRightToLeft()) {
			applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		} else {
			applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}
		// With a null layout every child is placed by hand in setBounds, so nothing moves unless
		// setBounds runs.
		setLayout(null);

		// if LTR, add content first, if RTL content last, and leave scroll bars sizeless
		if (!isRightToLeft()) {
			add((Component) this.content);
		}
		if (scroll) {
			verticalBar = new app.graphic.ScrollBar(Scrollbar.VERTICAL, 1, localeCode);
			verticalBar.addAdjustmentListener(this);
			verticalBar.setVisible(false); // default invisible
			// Only the thickness set here is kept: setBounds reads the bar's width and computes
			// its height.
			verticalBar.setSize(18, 0);
			verticalBar.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			add(verticalBar);
			// updateScrollBars replaces this block increment with the viewport size once it finds
			// overflow.
			verticalBar.setUnitIncrement(40);
			verticalBar.setBlockIncrement(40);
			horizontalBar = new app.graphic.ScrollBar(Scrollbar.HORIZONTAL, 1, localeCode);
			horizontalBar.addAdjustmentListener(this);
			horizontalBar.setVisible(false); // default invisible
			horizontalBar.setSize(0, 18);
			add(horizontalBar);
			horizontalBar.setUnitIncrement(40);
			horizontalBar.setBlockIncrement(40);
			cornerBox = new ji.v1base.JiPanel(localeCode);
			cornerBox.setBorderWidth(0);
			add(cornerBox);
		}

		// if RTL, add content last, if LTR content first, but leave scroll bars sizeless
		if (isRightToLeft()) {
			add((Component) this.content);
		}
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		if (content != null) {
			content.setVisible(b);
		}
		if (verticalBar != null) {
			verticalBar.setVisible(b);
		}
		if (horizontalBar != null) {
			horizontalBar.setVisible(b);
		}
		if (cornerBox != null) {
			cornerBox.setVisible(b);
		}
		// Showing the panel turns every bar on, so updateScrollBars must follow to hide any bar
		// the content does not need.
		if (b) {
			// Updating aswell the scrollbars !
			updateScrollBars();
		}
	}

	public void setBounds(int x, int y, int width, int height) {

		super.setBounds(x, y, width, height);

		//		Adjust scroll bar's bounds
		int barX = 0;
		int barY = 0;
		// Example for a 300 by 200 panel with both 18-pixel bars showing, left to right: the
		// vertical bar is at x 282 with height 182, the horizontal bar is at y 182 with width 282,
		// and the corner box is at (282, 182, 18, 18). Right to left puts the vertical bar at x 0
		// and starts the horizontal bar at x 18.
		if (hasVerticalBar()) {
			verticalBar.getBounds();
			barX = width - verticalBar.getWidth();
			if (getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT)) {
				verticalBar.setBounds(0, 0, verticalBar.getWidth(), height - (hasHorizontalBar() ? horizontalBar.getHeight() : 0));
			} else {
				verticalBar.setBounds(barX, 0, verticalBar.getWidth(), height - (hasHorizontalBar() ? horizontalBar.getHeight() : 0));
			}
		}

		if (hasHorizontalBar()) {
			horizontalBar.getBounds();
			barY = height - horizontalBar.getHeight();
			if (getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT) && hasVerticalBar()) {
				horizontalBar.setBounds(
					verticalBar.getWidth(),
					barY,
					width - (hasVerticalBar() ? verticalBar.getWidth() : 0),
					horizontalBar.getHeight());
			} else {
				horizontalBar.setBounds(0, barY, width - (hasVerticalBar() ? verticalBar.getWidth() : 0), horizontalBar.getHeight());
			}
		}

		//		Adjust corner box's bounds
		if (hasVerticalBar() && hasHorizontalBar() && barX != 0 && barY != 0) {
			// barX and barY stay 0 unless the matching bar is visible, so the corner box shows
			// only when both bars are up.
			this.cornerBox.setVisible(true);
			this.cornerBox.setBounds(barX, barY, verticalBar.getWidth(), horizontalBar.getHeight());
		} else {
			if (this.cornerBox != null) {
				this.cornerBox.setVisible(false);
			}
		}

		//		Adjust content's bounds
		getBounds();
		x = 0;
		y = 0;
		int w = width;
		int h = height;
		// Scrolling moves the content up and left by the bar values and grows it by the same
		// amount, so its far edges stay at the viewport edge. With a vertical value of 50 in the
		// panel above, the content gets y -50 and height 200 + 50 - 18 = 232.
		if (scrollable) {
			int sv = getVerticalScrollValue();
			if (sv > 0) {
				y = -sv;
				h += sv;
			}
			int sh = getHorizontalScrollValue();
			if (sh > 0) {
				x = -sh;
				w += sh;
			}
			if (hasVerticalBar() == true) {
				w -= verticalBar.getWidth();
			}
			if (hasHorizontalBar() == true) {
				h -= horizontalBar.getHeight();
			}
		}
		if (getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT) && hasVerticalBar()) {
			this.content.setBounds(verticalBar.getWidth(), y, w, h);
		} else {
			this.content.setBounds(x, y, w, h);
		}
	}
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Reacts only to its own two bars and repeats the content placement of setBounds from the
		// live bar values, without moving the bars themselves.
		if (verticalBar == null) {
			return;
		}
		if (e.getSource() != verticalBar) {
			if (e.getSource() != horizontalBar) {
				return;
			}
		}
		Rectangle r = getBounds();
		if (hasVerticalBar() == true) {
			r.width -= verticalBar.getWidth();
		}
		if (hasHorizontalBar() == true) {
			r.height -= horizontalBar.getHeight();
		}
		content.getBounds();
		int verticalBarvalue = verticalBar.getValue();
		int horizontalBarvalue = horizontalBar.getValue();
		if (getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT) && hasVerticalBar()) {
			content.setBounds(
				verticalBar.getWidth() - horizontalBarvalue,
				-verticalBarvalue,
				r.width + horizontalBarvalue,
				r.height + verticalBarvalue);
		} else {
			content.setBounds(-horizontalBarvalue, -verticalBarvalue, r.width + horizontalBarvalue, r.height + verticalBarvalue);
		}
	}
	public boolean hasVerticalBar() {
		if (verticalBar != null) {
			return verticalBar.isVisible();
		} else {
			return false;
		}
	}
	private boolean hasHorizontalBar() {
		if (horizontalBar != null) {
			return horizontalBar.isVisible();
		} else {
			return false;
		}
	}
	public void updateScrollBars() {
		// The viewport size comes from the parent, not from this panel; with no parent it stays 0,
		// which hides both bars through the greater-than-zero checks.
		if (verticalBar == null) {
			return;
		}
		Rectangle r = new Rectangle();
		Dimension d = new Dimension();
		int vHeight, vWidth;
		if (getParent() != null) {
			r.setBounds(getParent().getBounds());
			d.setSize(getParent().getSize());
		}
		// Content height is taken from getIndex and width from the content component's preferred
		// width.
		int contentHeight = content.getIndex();
		vHeight = d.height;
		int contentWidth = content.getComponent().getPreferredSize().width;
		vWidth = d.width;
		int diff = 0;
		// The vertical test counts the horizontal bar as it was before this call, while the
		// horizontal test below uses the vertical decision just made. Each visibility change
		// re-runs setBounds with the parent's bounds, so bars and content are placed again at
		// once.
		if ((contentHeight > vHeight - (hasHorizontalBar() ? horizontalBar.getHeight() : 0)) && vHeight > 0) {
			// v_scroll_bar -----------------------
			if (verticalBar.isVisible() == false) {
				verticalBar.setVisible(true);
				setBounds(r.getBounds());
			}
		} else {
			if (verticalBar.isVisible() == true) {
				verticalBar.setVisible(false);
				setBounds(r.getBounds());
			}
		}
		if ((contentWidth > vWidth - (hasVerticalBar() ? verticalBar.getWidth() : 0)) && vWidth > 0) {
			// h_scroll_bar -----------------------
			if (horizontalBar.isVisible() == false) {
				horizontalBar.setVisible(true);
				setBounds(r.getBounds());
			}
		} else {
			if (horizontalBar.isVisible() == true) {
				horizontalBar.setVisible(false);
				setBounds(r.getBounds());
			}
		}

		// For example, with a parent of 300 by 200 and content 500 high and 250 wide, the vertical
		// bar shows and the horizontal bar stays hidden, since 250 is not over 300 - 18. diff is
		// then 300, and the bar gets value, 200, 0, 300 with block increment 200.
		if (verticalBar.isVisible() == true) {
			vHeight -= (hasHorizontalBar() ? horizontalBar.getHeight() : 0);
			diff = contentHeight - vHeight;
			int value = verticalBar.getValue();
			// Skipped when the content fits exactly or has no height, which leaves the bar's
			// previous range in place.
			if (contentHeight > 0 && diff != 0) {
				int size = (int) ((100.0 / contentHeight * vHeight / 100.0) * contentHeight);
				int poss = vHeight;
				verticalBar.updateValues(value, poss, 0, diff);
				verticalBar.setBlockIncrement(poss);
			}
		}
		if (horizontalBar.isVisible() == true) {
			vWidth -= (hasVerticalBar() ? verticalBar.getWidth() : 0);
			diff = contentWidth - vWidth;
			int value = horizontalBar.getValue();
			if (contentWidth > 0 && diff != 0) {
				int size = (int) ((100.0 / contentWidth * vWidth / 100.0) * contentWidth);
				int poss = vWidth;
				horizontalBar.updateValues(value, poss, 0, diff);
				horizontalBar.setBlockIncrement(poss);
			}
		}

		if (cornerBox != null) {
			cornerBox.setVisible(verticalBar.isVisible() && horizontalBar.isVisible());
		}
	}
	public void paintComponents(Graphics g) {
		super.paintComponents(g);
	}

	/**
	 * Stops listening to each bar, then releases and removes it; the corner box is flushed,
	 * removed and set to null.
	 */
	public void release() {
		if (verticalBar != null) {
			verticalBar.removeAdjustmentListener(this);
			verticalBar.release();
			remove(verticalBar);
		}
		if (horizontalBar != null) {
			horizontalBar.removeAdjustmentListener(this);
			horizontalBar.release();
			remove(horizontalBar);
		}
		if (cornerBox != null) {
			cornerBox.flush();
			remove(cornerBox);
			cornerBox = null;
		}
	}
	public void paint(Graphics g) {
		super.paint(g);
	}
	public void update(Graphics g) {
		paint(g);
	}
	public void repaint() {
		super.repaint();
	}
	public void validate() {
		super.validate();
	}
	/**
	 * Returns 0 for a hidden or absent bar, so setBounds never offsets the content by the value of
	 * a bar that is not shown.
	 */
	public int getVerticalScrollValue() {
		if (verticalBar != null && verticalBar.isVisible()) {
			return verticalBar.getValue();
		}
		return 0;
	}
	public int getHorizontalScrollValue() {
		if (horizontalBar != null && horizontalBar.isVisible()) {
			return horizontalBar.getValue();
		}
		return 0;
	}
	public void setVerticalScrollValue(int value) {
		if (verticalBar != null) {
			verticalBar.setValue(value);
		}
	}
	/**
	 * Only the vertical position is reset; updateScrollBars then refreshes the visibility and
	 * range of both bars.
	 */
	public void resetScroll() {
		if (verticalBar != null) {
			verticalBar.setValue(0);
			updateScrollBars();
		}
	}
	/**
	 * Read anew from the viewer settings for the locale code on each call; the constructor uses it
	 * to pick the orientation and the order of children.
	 */
	public boolean isRightToLeft() {
		return app.document.ViewerSettings.isBooleanSet(localeCode, app.document.ViewerSettings.rtlGUI);
	}
}
