/*
 * Shows and hides a single tooltip panel inside a document container in response to mouse-action
 * events. onMouseAction turns each event into a scheduled show, a scheduled refresh-and-hide, or a
 * change of the enabled flag, and both show and hide run through ThreadUtil.invokeTask. Showing
 * picks the tip text from the event source, lays it out in the inner TooltipWindow, places it near
 * the pointer inside the container and raises it to the front of the z-order; hiding sends it to
 * the back or moves it off-screen. The showing flag and source are shared by both paths so that a
 * hide notification to the container pairs with the earlier show.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.StringTokenizer;

import app.annotate.AnnotationTextResolver;
import app.annotate.TextOutputListener;
import ji.annotate.api.Annotation;
import app.annotate.AnnotationEditor.CachedIcon;
import app.document.Document2;
import app.document.ViewerSettings;
import app.image.ImageViewer;
import app.util.LayoutUtil;
import app.util.NameValuePair;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import ji.v1base.BasePanel;
import ji.v1base.JiPanel;
import ji.v1event.MouseActionEvent;
import ji.v1event.MouseActionListener;

import valritor.logging.jiLogManager;

public class Tooltip implements MouseActionListener
{
	private boolean armed;

	private boolean enabled;

	private boolean embedded;

	private TooltipWindow window;

	private boolean raiseOnTop;

	private boolean padded;

	private boolean hideOnClose;

	private Document2 container;

	private String logKey;

	private boolean showing;

	private Object source;

	/**
	 * Window creation and attaching happen inside the try, so a failure only prints the stack
	 * trace and can leave window null; later methods check window for null.
	 */
	public Tooltip(String logKey, Document2 container, boolean padInfo)
	{
		this.armed = false;
		this.enabled = true;
		this.window = null;
		this.embedded = false;
		this.raiseOnTop = true;
		this.padded = false;
		this.hideOnClose = false;
		this.container = null;
		this.logKey = null;
		this.showing = false;

		try
		{
			this.container = container;
			this.padded = padInfo;
			this.logKey = logKey;

			this.window = new TooltipWindow(this.logKey);
			this.window.setEnabled(false);
			this.window.setFocused(false);

			// If not embedded, then we attach now - otherwise we
			// attach just-in-time
			if (!this.embedded)
			{
				attach(container);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onMouseAction(MouseActionEvent action)
	{
		// Every event, including the enable and disable codes, is ignored while
		// ThreadUtil.isEnabled is false for this log key.
		if (ThreadUtil.isEnabled(this.logKey))
		{
			try
			{
				// Ignore events without a source
				if (action.getSource() == null)
				{
					return;
				}

				switch (action.getAction())
				{
				// Show the tooltip for the source
				case 1:
					this.scheduleShow(action);
					break;
				// Hide the tooltip
				case 2:
					requestUpdate(action.getSource());
					break;
				// Enable tooltips
				case 3:
					// Re-enabling only sets the flag; the tooltip appears again on the next show
					// event.
					this.enabled = true;
					break;
				// Disable tooltips and hide the current one
				case 4:
					// Only the first disable hides the tooltip; a repeated disable while already
					// disabled changes nothing.
					if (enabled)
					{
						this.enabled = false;
						requestUpdate(action.getSource());
					}
					break;

				default:
					break;
				}
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(logKey, ex);
			}
		}
	}

	/**
	 * The armed flag keeps the window from being added twice; index 0 inserts it at the front of
	 * the container's components.
	 */
	private final void attach(JiPanel container)
	{
		try
		{
			if (!this.armed && this.window != null)
			{
				container.add(window, 0);
				this.armed = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Hide the tooltip window and (if embedded) remove it from the component hierarchy
	 */
	public final void requestUpdate(final Object upSrc)
	{
		// The refresh and hide are handed to ThreadUtil.invokeTask rather than run in the caller;
		// the source is captured as a final variable for the task.
		ThreadUtil.invokeTask(new Runnable()
		{
			public void run()
			{
				refreshAndHide(upSrc);
			}
		}, false, this.logKey);
	}

	private final void refreshAndHide(Object src)
	{
		try
		{
			// Refresh the source before hiding
			if (src instanceof ImageViewer)
			{
				((ImageViewer) src).reloadConfig();
			}
			else if (src instanceof Document2)
			{
				((Document2) src).refresh();
			}

			if (this.window != null)
			{
				// Hide the window by moving it to the back of the z-order
				boolean needToMove = true;

				// The z-order path is used only for a panel that is not custom painted: the window
				// stays where it is and is sent to the last index, the back of the stack, so
				// components in front cover it.
				if (this.raiseOnTop && !window.isCustomPainted())
				{
					try
					{
						// Compute index of the back of the stack
						synchronized (this.container.getTreeLock())
						{
							// Holding the tree lock keeps the component list from changing between
							// reading the count and setting the order.
							int currentIx = this.container.getComponentZOrder(this.window);
							int topIx = this.container.getComponentCount() - 1;
							if (currentIx != topIx)
							{
								this.container.setComponentZOrder(this.window, topIx);
							}
						}

						this.showing = false;

						// Notify listeners that tooltip has hidden
						if (this.container.supportsEvent(75))
						{
							this.container.notifyTooltipHide(this.source, 75, "tooltipHide", this.container.getDocumentKey(), this.container.getNumPages(), -1, -1);
						}

						// Reached only when the reorder did not throw; on an exception the empty
						// catch leaves needToMove true and the off-screen fallback below runs
						// instead.
						needToMove = false;
					}
					catch (Exception ex)
					{

					}
				}

				// Move the existing window off-screen
				if (needToMove && this.window.getLocation().x >= 0)
				{
					// Reached only when x is not already negative; for example an 80 by 30 window
					// is moved to (-240, -90), three times its size up and left, so no part stays
					// inside the container.
					Dimension sz = this.window.getSize();
					this.window.setLocation(-3 * sz.width, -3 * sz.height);

					if (this.hideOnClose || this.window.isCustomPainted())
					{
						if (this.window.isVisible())
						{
							this.window.setVisible(false);
						}
					}

					this.showing = false;

					if (this.embedded)
					{
						detach();
					}
				}
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(this.logKey, ex);
		}
	}

	/**
	 * detach needs the container, so it runs before container is cleared; afterwards window is
	 * null and the null checks in the other methods skip their window work.
	 */
	public void dispose()
	{
		try
		{
			if (this.window != null)
			{
				detach();
				this.window.flush();
				this.window = null;
			}

			this.container = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Removes only a window that attach added, and resets armed so a later attach can add it
	 * again.
	 */
	private final void detach()
	{
		try
		{
			if (this.armed && this.window != null)
			{
				this.container.remove(this.window);
				this.armed = false;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean isActive()
	{
		return (ThreadUtil.isEnabled(this.logKey));
	}

	/**
	 * Schedules showing the tooltip for the event
	 * 
	 * @param event
	 */
	private final void scheduleShow(final MouseActionEvent event)
	{
		ThreadUtil.invokeTask(new Runnable()
		{
			public void run()
			{
				showTooltip(event);
			}
		}, false, this.logKey);
	}

	/**
	 * Show tooltip at the event's coordinates
	 */
	private final void showTooltip(MouseActionEvent event)
	{
		// Returns before any notification when LayoutUtil reports the layout disabled for this
		// key.
		if (LayoutUtil.isDisabled(this.logKey)) {
			return;
		}
		
		try {
			if (!enabled || !isActive()) {
				return;
			}
	
			// Notify listeners that the previous tooltip is hidden
			if (this.showing && this.container.supportsEvent(75))
			{
				this.container.notifyTooltipHide(this.source, 75, "tooltipHide", this.container.getDocumentKey(), this.container.getNumPages(), -1, -1);
			}
	
			if (event.getSource() instanceof ImageViewer)
			{
				((ImageViewer) event.getSource()).reloadConfig();
			}
	
			// Convenience reference
			JiPanel container = this.container;
			String tipText = null;
			Object src = event.getSource();
			// source stays set after this call and is what the next hide notification reports.
			this.source = event.getSource();
			Point point = event.getPoint();
	
			// Notify listeners that a tooltip is to be shown
			if (this.container.supportsEvent(74))
			{
				String srcText = null;
				String srcId = null;
				AnnotationTextResolver atr = null;
	
				if (this.source instanceof Annotation)
				{
					srcText = "annotation";
					Annotation a = (Annotation) this.source;
					srcId = Long.toString(a.getAnnotationId());
					atr = new AnnotationTextResolver(a, this.container);
				}
				else if (this.source instanceof ImageButton)
				{
					ImageButton tb = (ImageButton) this.source;
					srcText = "button";
					srcId = tb.getId();
				}
				else if (this.source instanceof CachedIcon)
				{
					CachedIcon ci = (CachedIcon) this.source;
					srcText = "button";
					srcId = ci.getKey();
				}
				else
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
					{
						jiLogManager.logText(this.logKey, "Unrecognised source type");
					}
				}
	
				// If not recognised then do not report event
				if (srcText != null)
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
					{
						jiLogManager.logText(this.logKey, "Tooltip source type: " + srcText + ", id: " + srcId);
					}
	
					// The pair list always carries type and id, with an empty id when the source
					// gave none; for annotations the id is the annotation number in decimal and
					// the resolver goes with the listener, while for buttons the resolver stays
					// null.
					ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
					pairList.add(new NameValuePair("type", srcText));
					pairList.add(new NameValuePair("id", (srcId != null) ? srcId : ""));
	
					TextOutputListener listener = new TextOutputListener(atr, this);
	
					this.container.notifyTooltipShow(this.source, 74, "tooltipShow", this.container.getDocumentKey(), this.container.getNumPages(), point.x, point.y, pairList, listener);
				}
			}
	
			// Use text declared for the source
			if (this.window != null)
			{
				if (src instanceof ImageButton)
				{
					// Tooltip mode 2 selects the button's alternate text; any other mode uses the
					// normal tooltip.
					if (((ImageButton) src).getTooltipMode() == 2)
					{
						tipText = ((ImageButton) src).getAltTooltip();
					}
					else
					{
						tipText = ((ImageButton) src).getTooltip();
					}
				}
				else if (src instanceof ScrollBar)
				{
					if (((ScrollBar) src).isTooltipEnabled() == false)
					{
						// A scroll bar with tooltips off, or a disabled panel, ends the call here,
						// so a tooltip already shown stays as it is.
						return;
					}

					tipText = ((ScrollBar) src).getTooltipText();
				}
				else if (src instanceof BasePanel)
				{
					if (((BasePanel) src).isEnabled() == false)
					{
						return;
					}

					tipText = ((BasePanel) src).labelFor(this.logKey);
				}
				else
				{
					tipText = event.getTooltipText();
				}

				// An empty string is turned into null so that no empty window is laid out.
				if (tipText != null && tipText.length() < 1)
				{
					tipText = null;
				}
			}

			if (tipText != null)
			{
				// Ensure is not greater than max length
				if (tipText.length() > PropertyAccess.getIntProperty(ViewerSettings.tooltipsMaxLength, this.logKey))
				{
					// For example, with a maximum of 20, a 25-character text keeps its first 20
					// characters and gains three dots, 23 in all.
					tipText = tipText.substring(0, PropertyAccess.getIntProperty(ViewerSettings.tooltipsMaxLength, this.logKey)) + "...";
				}

				Graphics g = null;
				// An embedded window is attached just-in-time
				if (this.embedded)
				{
					attach(container);
				}

				Dimension sz = container.getSize();
				// The container's screen location is taken so the event point, treated below as
				// screen coordinates, can be made relative to the container.
				Point scrLoc = container.getLocationOnScreen();
				Dimension chrSz = event.getCharSize();

				// Use the window's own graphics if custom painted
				if (window.isCustomPainted())
				{
					g = window.getGraphics();
				}
				else
				{
					g = container.getGraphics();
				}

				// Abort if null coordinates
				if ((scrLoc == null) || (point == null) || (tipText == null) || (g == null))
				{
					return;
				}

				// Limit width, height to 90% of container size
				Dimension maxSize = new Dimension(sz.width, sz.height);
	
				// Compute relative location
				point.x -= scrLoc.x;
				point.y -= scrLoc.y;
	
				// Apply max size constraints
				maxSize.width = Math.min(maxSize.width, 9 * sz.width / 10);
				// With a 400 by 300 container the text is limited to 360 by 270.
				maxSize.height = Math.min(maxSize.height, 9 * sz.height / 10);
				this.window.layoutText(tipText, g, event.isCentered(), maxSize);
	
				Dimension ttSz = this.window.getSize();

				// Place window below and to the right of the centre of the char
				int x = Math.max(point.x + chrSz.width / 2, 1);
				// For example, with a 400 by 300 container, point (100, 280) after conversion, a
				// 10 by 20 character and an 80 by 30 tip: x is 105 and y is 300; since 300 + 30 +
				// 2 exceeds 300, y becomes 280 - 30 - 2 = 248, and 105 + 80 + 3 fits, so x stays
				// 105.
				int y = Math.max(point.y + chrSz.height, 1);
	
				// Fixed offset for annotations
				if (this.source instanceof Annotation)
				{
					// Annotations ignore the character size and place the tip 4 pixels right of
					// and below the point.
					int offset = 4;
					x = point.x + offset;
					y = point.y + offset;
				}
					
				// Move above the point if too low
				if ((y + ttSz.height + 2) > sz.height)
				{
					y = point.y - ttSz.height - 2;
				}
	
				// Snap back if too far right
				if ((x + ttSz.width + 3) > sz.width)
				{
					x = sz.width - ttSz.width - 3;
				}
	
				// Ensure is not negative
				x = Math.max(x, 1);
				y = Math.max(y, 1);
	
				if (x >= 0 && y >= 0)
				{
					boolean needToMove = true;
	
					if ((this.window.isCustomPainted() == false) && this.raiseOnTop)
					{
						try
						{
							// Bounds are set before the reorder, so a failed reorder still leaves
							// the window sized and placed; the fallback then sets the same bounds
							// again.
							ThreadUtil.setComponentBounds(this.window, x, y, ttSz.width, ttSz.height);
	
							// Bring to the front of the stack
							if (this.container.getComponentZOrder(this.window) != 0)
							{
								// Index 0 is the front of the container's stack, the opposite end
								// from the one refreshAndHide uses.
								this.container.setComponentZOrder(this.window, 0);
							}
	
							needToMove = false;
						}
						catch (Exception ex)
						{
						}
					}
	
					// Fallback if the z-order change failed or was not attempted
					if (needToMove)
					{
						ThreadUtil.setComponentBounds(this.window, x, y, ttSz.width, ttSz.height);
	
						// Only windows that refreshAndHide hid with setVisible, those with
						// hideOnClose or custom painting, need to be made visible again here.
						if ((this.hideOnClose || this.window.isCustomPainted()) && this.window.isVisible() == false)
						{
							this.window.setVisible(true);
						}
					}
	
					this.showing = true;
					return;
				}
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(this.logKey, ex);
		}
	}

	public boolean isShowing()
	{
		return (this.showing);
	}

	// Accessors
	public boolean isWindowVisible()
	{
		return (this.window != null ? this.window.isVisible() : false);
	}

	public void repaintWindow()
	{
		if (this.window != null)
		{
			this.window.repaint();
		}
	}

	/**
	 * Forwards to initMouseWheel, which lays out the window again using the last graphics and size
	 * limit.
	 */
	public void setMessage(String msg)
	{
		if (this.window != null)
		{
			this.window.initMouseWheel(msg);
		}
	}

	/**
	 * Panel that draws the tip: layoutText splits the text into lines and sizes the panel, and the
	 * paint methods draw those lines over the background colour in the foreground colour.
	 */
	class TooltipWindow extends JiPanel
	{
		String text = null;

		String[] lines = null;

		int width = 0;

		int height = 0;

		int lineCount = 1;

		int lineHeight = 0;

		boolean centered = true;

		Graphics g = null;

		Dimension maxSize = null;

		public TooltipWindow(String name)
		{
			super(name);

			this.setFocused(false);

			// Set width for border
			this.setBorderWidth(6);
			this.setBorderShade(ThreadUtil.getShade(name).toColor());
		}

		/**
		 * The graphics and maximum size are stored even when the text is unchanged, so
		 * initMouseWheel can lay out a later message with them; the lines and size are recomputed
		 * only when the text differs.
		 */
		public void layoutText(String txt, Graphics g, boolean center, Dimension maxSize)
		{
			try
			{
				if (txt != null && g != null)
				{
					this.g = g;
					this.maxSize = maxSize;

					if (ThreadUtil.isDifferent(this.text, txt))
					{
						this.text = txt;
						this.centered = center;

						// Break into substrings
						StringTokenizer stk = new StringTokenizer(txt, "\n");

						// Compute number of lines
						this.lineCount = Math.max(1, stk.countTokens());

						// Create storage for lines
						this.lines = new String[this.lineCount];

						// Copy all sequentially, tracking the widest line
						for (int i = this.width = 0; stk.hasMoreTokens();)
						{
							// StringTokenizer skips empty pieces, so "Open\n\nSave" gives 2 lines,
							// and an empty text gives lineCount 1 with a single null line that
							// painting skips; each line's pixel width plus 6 competes for the
							// width, so widths 30 and 52 give 58.
							this.lines[i++] = stk.nextToken();
							this.width = Math.max(this.width, g.getFontMetrics().stringWidth(this.lines[i - 1]) + 6);
						}

						if (Tooltip.this.padded)
						{
							// Padding adds 2 pixels per line: with a font height of 14 and 3 lines
							// the height is 48 instead of 42.
							this.lineHeight = g.getFontMetrics().getHeight() + 2;
							this.height = this.lineHeight * this.lineCount;
						}
						else
						{
							this.lineHeight = g.getFontMetrics().getHeight();
							this.height = this.lineHeight * this.lineCount;
						}

						// Apply maximum if available
						if (maxSize != null)
						{
							// A zero or negative limit leaves that dimension unclamped; clamping
							// cuts off lines or text rather than rewrapping it.
							if (maxSize.width > 0)
							{
								this.width = Math.min(maxSize.width, this.width);
							}
							
							if (maxSize.height > 0)
							{
								this.height = Math.min(maxSize.height, this.height);
							}
						}

						setSize(this.width, this.height);
						repaint();
					}
				}
				else
				{
					// A null text or graphics clears the stored text, so paintComponentBody then
					// draws only the background and body.
					this.text = null;
				}
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(this.parentId, ex);
			}
		}

		@Override
		public void paint(Graphics g)
		{
			// Embedded or custom-painted windows use the base panel painting; all others draw
			// through paintComponentBody.
			if (Tooltip.this.embedded || this.isCustomPainted())
			{
				super.paint(g);
			}
			else
			{
				paintComponentBody(g);
			}
		}

		@Override
		public Color getBackground()
		{
			// A colour unset in the viewer settings falls back to pale yellow (255, 255, 225); the
			// foreground below falls back to black.
			Color col = ViewerSettings.getColorOption(this.parentId, ViewerSettings.toolTipsBackground);
			if (col == null)
			{
				col = new Color(255, 255, 225);
			}
			return col;
		}

		@Override
		public Color getForeground()
		{
			Color col = ViewerSettings.getColorOption(this.parentId, ViewerSettings.toolTipsForeground);
			if (col == null)
			{
				col = new Color(0, 0, 0);
			}

			return col;
		}

		/**
		 * Paints the background first, then the component body, then the text line by line.
		 */
		@Override
		public void paintComponentBody(Graphics g)
		{
			if (g == null)
			{
				return;
			}

			Dimension sz = this.getSize();
			g.setColor(getBackground());
			g.fillRect(0, 0, sz.width, sz.height);

			super.paintComponentBody(g);

			g.setColor(getForeground());

			if (this.text != null)
			{
				// The first baseline sits 5 pixels plus half a line down, so with lineHeight 16
				// the baselines are 13, 29 and 45; x stays 2 for left-aligned text, while centred
				// lines start at half the free width.
				int baseline = 5 + this.lineHeight / 2;
				int x = 2;

				// Line-by-line output
				for (int i = 0; i < this.lines.length; i++)
				{
					if (this.centered && this.lines[i] != null)
					{
						x = (sz.width - g.getFontMetrics().stringWidth(this.lines[i])) / 2;
					}

					if (this.lines[i] != null)
					{
						g.drawString(this.lines[i], x, baseline);
					}

					baseline += this.lineHeight;
				}
			}
		}

		@Override
		public final void update(Graphics g)
		{
			if (Tooltip.this.embedded || this.isCustomPainted())
			{
				super.paint(g);
			}
			else
			{
				paintComponentBody(g);
			}
		}

		/**
		 * Relies on an earlier layoutText having stored graphics; before that this.g is null and
		 * the text is simply cleared.
		 */
		public void initMouseWheel(String msg)
		{
			// Lay out the new text with the previous settings
			layoutText(msg, this.g, this.centered, this.maxSize);
		}
	}
}
