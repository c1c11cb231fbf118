package valritor.res;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Renders the content once into an image and draws it centred, shrunk to fit the panel when
 * needed.
 */
public class SplashPanel extends JPanel {
	BufferedImage buffer = null;
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	protected AboutRenderer renderer = null;
	public SplashPanel(boolean drawBorder) {
		this.renderer = new AboutRenderer(drawBorder);
		this.setPreferredSize(renderer.getPanelSize());
	}
	public void setLines(String title,
			String subtitle,
			String release,
			String footnote) {
		renderer.setLines(title, subtitle, release, footnote);
	}
	public void setOemInfo(String oemSupplier, String oemLine2, String oemLine3) {
		renderer.setOemInfo(oemSupplier, oemLine2, oemLine3);
	}
	@Override
	public void paint(Graphics g) {
		// Draws through update without the default painting, so the buffered image covers the
		// panel.
		update(g);
	}
	// Override this if you have a panel wider than the one illustrated
	// in the main paintAbout method
	protected Dimension getContentSize() {
		return renderer.getPanelSize();
	}
	/**
	 * The scales only ever shrink, never enlarge, and the smaller one is used on both axes to keep
	 * the aspect ratio. For example, a 300x400 panel for 600x500 content gives 0.5 and 0.8, and
	 * both become 0.5.
	 */
	protected Point2D.Double computeScale() {
		int w = getWidth();
		int h = this.getHeight();
		Point2D.Double scales = new Point2D.Double(1.0,1.0);
		Dimension target = renderer.getPanelSize();
		if (w < target.width)
			scales.x = ((float)w / target.width);
		if (h < target.height)
			scales.y = ((float)h / target.height);
		// keep aspect ratio
		if (scales.x < scales.y)
			scales.y = scales.x;
		else
			scales.x = scales.y;
		return scales;
	}
	@Override
	public void update(Graphics g) {
		Dimension d = getContentSize();
		Point2D.Double scales = computeScale();

		// offset into the panel if the available space is larger
		// than the required space (if we are fitting on proper aspect ratio)
		int w = d.width;
		int h = d.height;
		// The centring offset uses the scaled content size, so the shrunk image is centred as
		// well.
		int ox = getWidth() > (int)(scales.x * w) ? (getWidth() - (int)(scales.x * w))/ 2 : 0; 
		int oy = getHeight() > (int)(scales.y * h) ? (getHeight() - (int)(scales.y * h))/ 2 : 0; 
		
		// scale if the entire configuration won't fit (with same aspect ratio)
		double xscale = scales.x;
		double yscale = scales.y;
		
		// The buffer is rebuilt when it is missing or its size differs from the cached size; flush
		// releases the old image's resources.
		if (buffer == null || w != cachedWidth || h != cachedHeight) {
			if (buffer != null) {
				buffer.flush();
				buffer = null;
			}
			buffer = renderer.createImage(w, h);
		}
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.drawImage(buffer, ox, oy, ox + (int)(xscale * w), oy + (int)(yscale * h),
				0,0, w, h,
				null);
	}
}
