/*
 * Paints an about or splash picture onto a white canvas: a header image with a logo and a
 * registered sign, then a title, a subtitle, optional OEM lines, a footnote and a release line.
 * Callers set the text with setLines and, if wanted, setOemInfo, then call createImage, which runs
 * paintAbout on the new image's graphics. Every text block goes through drawText, which turns each
 * newline-separated piece into an attributed paragraph, and then drawWrappedText. drawWrappedText
 * wraps each paragraph to the width less 38 pixels and puts a translucent white glow from
 * drawGlowOutline under each line. A non-null OEM supplier replaces the header image and logo with
 * OEM lines in the right half.
 */
package valritor.res;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;

import javax.imageio.ImageIO;

public class AboutRenderer {
	/**
	 * Both images are read once in the constructor and stay null if the resource is absent or
	 * cannot be read.
	 */
	private BufferedImage logo = null;
	private BufferedImage background = null;
	private boolean drawBorder = false;
	private String title;
	private String subtitle;
	private String release;
	private String footnote;
	private String oemSupplier;
	private String oemLine2;
	private String oemLine3;
	/**
	 * Used only to draw the registered sign in drawOemMark, whatever font the graphics context
	 * had.
	 */
	Font defaultFont = new Font("SansSerif", Font.BOLD, 8);
	public AboutRenderer(boolean drawBorder) {
		this.drawBorder = drawBorder;
		// A read error is swallowed, so the matching image field simply keeps its null value.
		InputStream str = AboutRenderer.class.getResourceAsStream("/valritor/res/ibm.png");
		if (str != null) {
			try {
				logo = ImageIO.read(str);
			} catch (IOException e) {}
		}
		str = AboutRenderer.class.getResourceAsStream("/valritor/res/swoosh.jpg");
		if (str != null) {
			try {
				background = ImageIO.read(str);
			} catch (IOException e) {}
		}
	}
	public void setLines(String title,
			String subtitle,
			String release,
			String footnote) {
		this.title = title;
		this.subtitle = subtitle;
		this.release = release;
		this.footnote = footnote;
	}
	/**
	 * A non-null supplier switches paintAbout to the OEM layout; the two extra lines are drawn
	 * only when non-empty.
	 */
	public void setOemInfo(String oemSupplier, String oemLine2, String oemLine3) {
		this.oemSupplier = oemSupplier;
		this.oemLine2 = oemLine2;
		this.oemLine3 = oemLine3;
	}
	/**
	 * Fixed content size, which SplashPanel uses as both its preferred size and the size of the
	 * image it asks for.
	 */
	public Dimension getPanelSize() {
		return new Dimension(600, 500);
	}
	public BufferedImage createImage(int w, int h) {
		// TYPE_INT_RGB has no alpha, so paintAbout fills the whole area white first to give the
		// glow and text a defined background.
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		paintAbout(w, h, im.createGraphics());
		return im;
	}
	protected void paintAbout(int w, int h, Graphics2D g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	
		Graphics2D g2 = null;
		// With a scale of 1.0 the transform and every later multiplication by scale leave sizes
		// unchanged.
		double scale = 1.0f;
		g2 = (Graphics2D)g.create();
		g2.scale(scale, scale);
		// Margin = 19
		int bkheight = (int) (background.getHeight() * scale);
		int yy = bkheight;
		if (oemSupplier == null) {
			// draw background image
			g2.drawImage(background,
					2, 2,
					w, bkheight,
					0,0, (int)(background.getWidth()*scale), (int)(background.getHeight()*scale),
					null);
			// draw logo
			g2 = (Graphics2D)g.create();
			// Puts the logo getMargin()*4/5 = 20 px in from the right edge and 20 px down; for w =
			// 600 and a 100 px wide logo it starts at x = 480.
			g2.translate(w - logo.getWidth() - getMargin()*4/5, 20);
			drawGlowOutline(g2, 
					new Rectangle(0, 0, logo.getWidth(), logo.getHeight()),
					0, 0);
			g2.drawImage(logo, 0, 0, null);
			// Moves the origin 2 px past the logo's bottom-right corner. drawOemMark with a null
			// name leaves x and y at 0, so the registered sign's baseline sits there.
			g2.translate(logo.getWidth()+2, logo.getHeight());
			g2.setColor(Color.black);
			drawOemMark(null, g2, false);
		} else {
			// Without the header image, the text starts at a fixed baseline of 50.
			yy = 50;
		}
		// draw product name
		Color grey3 = new Color(50,50,50);
		Color grey2 = new Color(90,90,90);
		g.setColor(grey3);
		// The title is drawn 19 px from the left, bold and condensed at size 18, with its first
		// baseline at yy.
		drawText(title, g, 18, 19, yy, grey3, true, true, w);
		// draw sub title
		int bkmargin = 0;
		drawText(subtitle, g, 12, 19, yy + 19, grey3, true, false, w);
		if (oemSupplier != null) {
			// OEM lines start at the horizontal middle, on the title's baseline, and are spaced 12
			// px apart.
			drawText("Licensed OEM supplier - " + oemSupplier, g, 10, w / 2, yy, grey3, true, false, w);
			if (oemLine2 != null && oemLine2.length()>0)
				drawText(oemLine2, g, 10, w / 2, yy + 12, grey3, true, false, w);
			if (oemLine3 != null && oemLine3.length()>0)
				drawText(oemLine3, g, 10, w / 2, yy + 12 * 2, grey3, true, false, w);
		}
		// draw footnote
		g.setColor(grey2);
		// bkmargin is 0, so the footnote baseline is 50 px below the header image height, even in
		// the OEM layout.
		drawText(footnote, g, 10, 19, bkmargin + bkheight + 50, g.getColor(), false, false, w);
		// draw release
		drawText("Release " + this.release, g, 10, 19, h - getMargin(), g.getColor(), false, false, w);

		if (drawBorder) {
			g.setColor(new Color(200,200,200));
			// Two-tone frame: a light rectangle at the very edge and a darker one inset by one
			// pixel.
			g.drawRect(0, 0, w, h);
			g.setColor(new Color(100,100,100));
			g.drawRect(1, 1, w - 2, h - 2);
		}
	}
	/**
	 * A 25 px margin: the release line's baseline sits 25 px above the bottom.
	 */
	public int getMargin() {
		return 25;
	}
	public void drawText(String text, Graphics2D g, int size, int startx, int starty, Color color, boolean bold, boolean condensed, int w) {
		// Works on a translated copy, so the caller's transform is untouched and starty becomes
		// the first line's baseline.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.translate(startx, starty);
	    // Each newline-separated piece becomes its own paragraph. An empty piece is replaced by a
	    // space, so the line-break measurer gets text and a blank line still moves y down.
	    String[] text2 = text.split("\n");
	    AttributedString[] as = new AttributedString[text2.length];
	    AttributedCharacterIterator[] ci = new AttributedCharacterIterator[as.length];
		for (int i = 0; i < text2.length; i++) {
			String s = text2[i];
			if (s == null || s.length() == 0)
				s = " ";
			as[i] = new AttributedString(s);
			ci[i] = as[i].getIterator();
			AttributedCharacterIterator aci = ci[i];
			int fStart = aci.getBeginIndex();
			int fEnd = aci.getEndIndex();
			if (fEnd > 0) {
				as[i].addAttribute(TextAttribute.FAMILY, "SansSerif", fStart, fEnd);
				as[i].addAttribute(TextAttribute.FOREGROUND, color, fStart, fEnd);
				as[i].addAttribute(TextAttribute.SIZE, size, fStart, fEnd);
				if (bold)
					as[i].addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, fStart, fEnd);
				if (condensed)
					as[i].addAttribute(TextAttribute.WIDTH, TextAttribute.WIDTH_CONDENSED, fStart, fEnd);
		        as[i].getIterator();
		        // superscript any registered signs
		        aci.first();
		        for (char c = aci.next(); c != CharacterIterator.DONE; c = aci.next()) {
					// A registered sign gets its own size of 14.5 and superscript level 2,
					// overriding the run size for that one character only.
					if (c == '\u00ae') {
						as[i].addAttribute(TextAttribute.SIZE, 14.5, aci.getIndex(), aci.getIndex() + 1);
						as[i].addAttribute(TextAttribute.SUPERSCRIPT, 2, aci.getIndex(), aci.getIndex() + 1);
					}
				}
			}
	        // Rewinds the iterator so that drawWrappedText measures from the start of the
	        // paragraph.
	        aci.first();
		}
		drawWrappedText(w, g2, ci);
	}
    /**
     * With a name, this draws the name plus two spaces over a glow and raises the sign by ascent
     * minus descent minus leading, placing it after the name. It returns that padded width, or 0
     * when the name is null.
     */
    private int drawOemMark(String OEM, Graphics2D g2, boolean superScript) {
    	int w = 0;
    	int x = 0;
    	int y = 0;
		if (OEM != null) {
			FontMetrics fm = g2.getFontMetrics();
			w = fm.stringWidth(OEM+"  ");
			drawTextOutline(g2, OEM+"  ", 0, 0);
			g2 = (Graphics2D)g2.create();
			fm = g2.getFontMetrics();
			x = fm.stringWidth(OEM);
			y = g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent() - g2.getFontMetrics().getLeading();
		}
		// draw the registered sign
		g2.setFont(defaultFont);
		int z = 0;
		if (superScript)
			z = g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent() - g2.getFontMetrics().getLeading();
		g2.drawString("\u00ae", x, -y + z);
		return w;
    }
	private void drawTextOutline(Graphics2D g2, String s, int x, int y) {
		// The glow uses the glyph outlines of s at the origin, and the text itself is drawn on the
		// caller's context.
		Graphics2D g2d = (Graphics2D)g2.create();
		FontRenderContext frc = g2d.getFontRenderContext();
		GlyphVector gv = g2d.getFont().createGlyphVector(frc, s.toCharArray());
		Shape shape = gv.getOutline();
		drawGlowOutline(g2d, shape, 0, 0);
		g2.drawString(s+"  ", 0, 0);
	}
	private int drawWrappedText(int w,
			Graphics2D g2d,
			AttributedCharacterIterator[] aci) {
		TextLayout layout = null;
		FontRenderContext frc = g2d.getFontRenderContext();
		// Wrapping width leaves 19 px at each side; for w = 600 each line may be up to 562 px
		// wide.
		float brk = w - 38;
		float x = 0;
		float y = 0;
		for (int i = 0; i < aci.length; i++) {
			AttributedCharacterIterator ci = aci[i];
			LineBreakMeasurer measurer = 
					new LineBreakMeasurer(ci, frc);
			int pStart = ci.getBeginIndex();
			int pEnd   = ci.getEndIndex();
			measurer.setPosition(pStart);
			while (measurer.getPosition() < pEnd) {
			    layout = measurer.nextLayout(brk);
			    // Right-to-left lines are aligned to the right edge of the wrapping width.
			    x = layout.isLeftToRight() ?
		            (float)0 : brk - layout.getAdvance();
		        	// The glow is painted before the glyphs so it sits beneath them.
		        	drawGlowOutline(g2d, layout.getOutline(null), x, y);
			        layout.draw(g2d, x, y);
				// Each line moves down by its own ascent, descent and leading, and that total
				// carries on across paragraphs.
				y += layout.getAscent() + layout.getDescent() + layout.getLeading();
			}
		}
		if (layout == null)
			return 0;
 		// The result is the advance of the last line drawn, or 0 when nothing was laid out.
 		return (int) layout.getAdvance();
	}
	private void drawGlowOutline(Graphics2D g2, Shape shape, float x, float y) {
		// Works on a copy so the translation, stroke and colour do not leak to the caller.
		g2 = (Graphics2D) g2.create();
		g2.translate(x, y);
		g2.setColor(new Color(1.0f, 1.0f, 1.0f, 0.75f));
		g2.fill(shape);
        // Round strokes of 8, 5 and 3 px at alpha 0.2, 0.3 and 0.75 are centred on the outline.
        // The halo therefore reaches 4 px out and grows more opaque near the shape, which is also
        // filled at alpha 0.75.
        g2.setStroke(new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setColor(new Color(1.0f, 1.0f, 1.0f, 0.2f));
		g2.draw(shape);
        g2.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setColor(new Color(1.0f, 1.0f, 1.0f, 0.3f));
		g2.draw(shape);
        g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setColor(new Color(1.0f, 1.0f, 1.0f, 0.75f));
		g2.draw(shape);
	}
}
