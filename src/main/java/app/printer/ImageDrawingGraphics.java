/*
 * Wraps an iText PdfGraphics2D and intercepts the simple drawImage overloads so that each image is
 * embedded according to its colour content. Every image passes through a ColourSampler. A
 * transparent single-colour image with no hyperlink draws nothing, another single-colour image
 * becomes a filled rectangle, a black-and-white image is added directly, and other images are
 * re-encoded as PNG by PngWriter when ImageEncoder returns one of the recognised codes.
 * Transparency becomes an image mask built from the sampler's alpha bytes, and a hyperlink
 * rendering hint adds a link action over the image's area. All other Graphics2D calls are
 * forwarded unchanged to the delegate, whose transform and hints the image path reads.
 */
package app.printer;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfGraphics2D.HyperLinkKey;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.util.ImageEncoder;

/**
 * Graphics2D over a PdfGraphics2D which chooses how to embed each drawn image from the colours it
 * contains. Everything else is passed to the PdfGraphics2D.
 */
public class ImageDrawingGraphics extends Graphics2D {
    /**
     * Grey palette where entry i has red, green and blue all equal to i, so a mask pixel's palette
     * index is also its grey level.
     */
    private static final byte[] identityMap = new byte[256];

    static {
        for (int i = 0; i <= 0xFF; i++)
            identityMap[i] = (byte) i;
    }

    private final PdfGraphics2D delegate;

    private final float height;

    /**
     * onlyShapes selects the variant that draws text as shapes, which is the only one that does
     * not take the FontMapper.
     */
    public ImageDrawingGraphics(PdfContentByte content, float width, float height, FontMapper fontMapper,
                                boolean onlyShapes, float percentage) {
        delegate = (PdfGraphics2D) (onlyShapes ? content.createGraphicsShapes(width, height, false, percentage)
                : content.createGraphics(width, height, fontMapper, false, percentage));
        this.height = height;
    }

    /**
     * The user space to PDF space matrix: y flipped over the page height, then the current
     * transform.
     */
    private AffineTransform normalizeMatrix() {
        // Flips the y axis so that user-space y 0 lands at the top of the page. With an identity
        // current transform and a height of 800, the user point (10, 50) maps to PDF (10, 750).
        AffineTransform result = new AffineTransform(1, 0, 0, -1, 0, height);
        result.concatenate(getTransform());
        return result;
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver observer) {
        return drawImage(img, null, xform, null, observer);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, x, y, null, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return drawImage(img, null, AffineTransform.getTranslateInstance(x, y), bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img, x, y, width, height, null, observer);
    }

    /**
     * The scale factors stretch the image's natural size to the requested box; a 100-pixel-wide
     * image drawn at width 200 gets an x scale of 2.0.
     */
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
        tx.scale(width / (double) img.getWidth(observer), height / (double) img.getHeight(observer));
        return drawImage(img, null, tx, bgcolor, observer);
    }

    /**
     * Central image path that all the simple overloads reach. It samples the colours, works out
     * the image's placement matrix, chooses how to embed the image, adds a mask and an optional
     * link, and always returns true.
     */
    protected boolean drawImage(Image img, Image mask, AffineTransform cTxfm, Color bgColor, ImageObserver observer) {
        PdfContentByte cb = delegate.getContent();
        // Production starts here, but the sampler's getters block until it is done, so the colour
        // results are only read after the matrix has been built.
        ColourSampler sampler = new ColourSampler(img.getSource(), true);
        sampler.startCounting();
        AffineTransform pageLocation;
        if (cTxfm == null)
            pageLocation = new AffineTransform();
        else
            pageLocation = new AffineTransform(cTxfm);
        int width = img.getWidth(observer);
        int height = img.getHeight(observer);
        // Turns the PDF unit image square into the image's user-space rectangle. Traced with a
        // 100x50 image, an identity cTxfm and an identity current transform on an 800-high page: x
        // becomes 100x and y becomes 50y + 50. After the flips in the following steps, the full
        // matrix maps (x, y) to (100x, 750 + 50y).
        pageLocation.translate(0, height);
        pageLocation.scale(width, height);
        AffineTransform matrix = normalizeMatrix();
        // Flips the unit square before placement so the image's top row is drawn at the top of its
        // rectangle.
        AffineTransform scaleMatrix = AffineTransform.getScaleInstance(1, -1);
        matrix.concatenate(pageLocation);
        matrix.concatenate(scaleMatrix);
        double[] matrixVals = new double[6];
        matrix.getMatrix(matrixVals);

        // Images are drawn at full opacity. The graphics state is saved first and restored before
        // returning.
        cb.saveState();
        // A fill opacity of 1 keeps an earlier alpha from the drawing state from fading the
        // embedded image.
        PdfGState gs = new PdfGState();
        gs.setFillOpacity(1.0F);
        cb.setGState(gs);
        // Each of these calls waits for the sampler to finish reading every pixel.
        int colorCount = sampler.getColorCount();
        boolean hasTransparency = sampler.hasTransparency();
        boolean hasSemiTransparency = sampler.hasSemiTransparency();
        boolean writeRaw = false;
        boolean writeAsBW = false;
        boolean writeAsColour = false;
        boolean writeAsJpeg = false;
        int encoding = 0;

        // iText's hyperlink hint from the delegate; null or the OFF value means no link is added.
        Object hyperlink = getRenderingHint(HyperLinkKey.KEY_INSTANCE);

        if (colorCount == 1 && hasTransparency && (hyperlink == null || hyperlink.equals(HyperLinkKey.VALUE_HYPERLINKKEY_OFF))) {    //  Single colour with transparency and no hyperlink (the hint off): nothing is drawn.
            // The state saved above is restored here because this branch returns early.
            cb.restoreState();
            return true;
        } else if (colorCount == 1) {
            // A single-colour image is drawn as a rectangle in that colour through the delegate;
            // the previous colour is put back afterwards. If that colour is transparent and a
            // hyperlink is present, the colour is still filled because this branch is reached.
            Color prev = getColor();
            setColor(new Color(sampler.getSingleColor()));
            // Only the translation and scale parts of the transform set the rectangle, so any
            // rotation or shear in it is not applied to the fill.
            AffineTransform fillTxfm = (cTxfm == null) ? new AffineTransform() : cTxfm;
            fillRectScaled(fillTxfm.getTranslateX(), fillTxfm.getTranslateY(), width * fillTxfm.getScaleX(),
                    height * fillTxfm.getScaleY());
            setColor(prev);
        } else if ((colorCount <= 2) && (sampler.isBlackAndWhite()))
            writeAsBW = true;
        else { // otherwise let the ImageEncoder choose the encoding.
            try {
                // The return value alone picks the embedding, and the switch below folds it into
                // two values. 3, 5 and -42 give the colour path with PngWriter code 3, and 2 and 6
                // give the other path with code 2. Any other value leaves every write flag false,
                // so no image is added. An IOException is printed and has the same effect.
                encoding = ImageEncoder.encode(null, null, img, colorCount);
                switch (encoding) {
                    case 3:
                    case 5:
                    case -42:
                        writeAsColour = true;
                        encoding = 3;
                        break;
                    case 2:
                    case 6:
                        writeAsJpeg = true;
                        encoding = 2;
                        break;
                }
            } catch (IOException pte) {
                pte.printStackTrace();
            }
        }

        // A mask is built when the image has any transparent pixel and no mask image was passed
        // in.
        boolean hasImageMask = false;
        if ((mask == null)) {
            if (hasTransparency && !hasSemiTransparency && !writeRaw)
                hasImageMask = true;
            else if (hasSemiTransparency && !writeRaw)
                hasImageMask = true;
        }

        // Single-colour images leave all three flags false and skip this block, since they were
        // already filled above.
        if (writeAsBW || writeAsColour || writeAsJpeg) {
            try {
                com.lowagie.text.Image itxt = null;
                if (writeAsBW) {
                    // Black-and-white images are handed to iText as AWT images; the other paths go
                    // through PngWriter bytes instead.
                    itxt = com.lowagie.text.Image.getInstance(img, null, true);
                } else {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    new com.bridalix.image.PngWriter(encoding).write(img, bout);
                    itxt = com.lowagie.text.Image.getInstance(bout.toByteArray());
                }
                if (hasImageMask || mask != null) {
                    com.lowagie.text.Image maskImage = null;
                    if (mask != null)
                        maskImage = com.lowagie.text.Image.getInstance(mask, null, true);
                    else {  //  Use a greyscale mask.

                        // The alpha mask bytes become palette indices, so after the identity map
                        // an alpha of 128 is a mid-grey pixel.
                        IndexColorModel greymap = new IndexColorModel(8, 256, identityMap, identityMap, identityMap);

                        // Fully transparent pixels read 0 because recordPixel never writes an
                        // alpha of 0 and the array starts zeroed.
                        byte[] alpha = sampler.getAlphaMask();
                        WritableRaster raster = greymap.createCompatibleWritableRaster(width, height);
                        // Fills the raster from the mask array, which setDimensions sized at one
                        // byte per pixel in row-major order.
                        raster.setDataElements(0, 0, width, height, alpha);

                        BufferedImage alphaImage = new BufferedImage(greymap, raster, false, null);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        new com.bridalix.image.PngWriter(0).write(alphaImage, bout);
                        maskImage = com.lowagie.text.Image.getInstance(bout.toByteArray());
                    }
                    // makeMask turns the grey image into a soft mask, and setInverted(false) keeps
                    // the grey levels as they are.
                    maskImage.makeMask();
                    maskImage.setInverted(false);
                    itxt.setImageMask(maskImage);
                }
                // The six values are the a, b, c, d, e, f entries of the full matrix; in the
                // 100x50 example they are 100, 0, 0, 50, 0, 750, which place the unit image at 100
                // by 50 points with its lower-left corner at (0, 750).
                cb.addImage(itxt, (float) matrixVals[0], (float) matrixVals[1], (float) matrixVals[2],
                        (float) matrixVals[3], (float) matrixVals[4], (float) matrixVals[5]);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (BadElementException ex) {
                ex.printStackTrace();
            } catch (DocumentException ex) {
                ex.printStackTrace();
            }

        }

        //Set a URI/hyperlink annotation on top of the image, if necessary.
        if ((hyperlink != null) && (!hyperlink.equals(HyperLinkKey.VALUE_HYPERLINKKEY_OFF))) {
            PdfAction action = new PdfAction(hyperlink.toString());
            // The link rectangle uses only the scale and offset entries. In the 100x50 example it
            // runs from (0, 750) to (100, 800), which covers the image exactly when it is not
            // rotated.
            cb.setAction(action, (float) matrixVals[4], (float) matrixVals[5], (float) (matrixVals[0] + matrixVals[4]), (float) (matrixVals[3] + matrixVals[5]));
        }

        // Also undoes the opacity set above, so it does not carry over to later drawing.
        cb.restoreState(); // restore the gstate.
        return true;
    }

    private void fillRectScaled(double x, double y, double width, double height) {
        // Each value is truncated toward zero, so a width of 10.7 fills 10 units.
        fillRect((int) x, (int) y, (int) width, (int) height);
    }

    // ----- everything else is drawn by the PdfGraphics2D

    public void addRenderingHints(java.util.Map a0) {
        delegate.addRenderingHints(a0);
    }

    public void clearRect(int a0, int a1, int a2, int a3) {
        delegate.clearRect(a0, a1, a2, a3);
    }

    public void clip(java.awt.Shape a0) {
        delegate.clip(a0);
    }

    public void clipRect(int a0, int a1, int a2, int a3) {
        delegate.clipRect(a0, a1, a2, a3);
    }

    public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
        delegate.copyArea(a0, a1, a2, a3, a4, a5);
    }

    public java.awt.Graphics create() {
        // Returns the delegate's own copy, not a wrapper, so images drawn on it skip the colour
        // sampling done here.
        return delegate.create();
    }

    public void dispose() {
        delegate.dispose();
    }

    public void draw(java.awt.Shape a0) {
        delegate.draw(a0);
    }

    public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        delegate.drawArc(a0, a1, a2, a3, a4, a5);
    }

    public void drawGlyphVector(java.awt.font.GlyphVector a0, float a1, float a2) {
        delegate.drawGlyphVector(a0, a1, a2);
    }

    public void drawImage(java.awt.image.BufferedImage a0, java.awt.image.BufferedImageOp a1, int a2, int a3) {
        // This overload and the source-rectangle ones below go straight to the delegate and do not
        // use the sampling path.
        delegate.drawImage(a0, a1, a2, a3);
    }

    public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, java.awt.image.ImageObserver a9) {
        return delegate.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
    }

    public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, java.awt.Color a9, java.awt.image.ImageObserver a10) {
        return delegate.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    public void drawLine(int a0, int a1, int a2, int a3) {
        delegate.drawLine(a0, a1, a2, a3);
    }

    public void drawOval(int a0, int a1, int a2, int a3) {
        delegate.drawOval(a0, a1, a2, a3);
    }

    public void drawPolygon(int[] a0, int[] a1, int a2) {
        delegate.drawPolygon(a0, a1, a2);
    }

    public void drawPolyline(int[] a0, int[] a1, int a2) {
        delegate.drawPolyline(a0, a1, a2);
    }

    public void drawRenderableImage(java.awt.image.renderable.RenderableImage a0, java.awt.geom.AffineTransform a1) {
        delegate.drawRenderableImage(a0, a1);
    }

    public void drawRenderedImage(java.awt.image.RenderedImage a0, java.awt.geom.AffineTransform a1) {
        delegate.drawRenderedImage(a0, a1);
    }

    public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        delegate.drawRoundRect(a0, a1, a2, a3, a4, a5);
    }

    public void drawString(String a0, float a1, float a2) {
        delegate.drawString(a0, a1, a2);
    }

    public void drawString(String a0, int a1, int a2) {
        delegate.drawString(a0, a1, a2);
    }

    public void drawString(java.text.AttributedCharacterIterator a0, float a1, float a2) {
        delegate.drawString(a0, a1, a2);
    }

    public void drawString(java.text.AttributedCharacterIterator a0, int a1, int a2) {
        delegate.drawString(a0, a1, a2);
    }

    public void fill(java.awt.Shape a0) {
        delegate.fill(a0);
    }

    public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        delegate.fillArc(a0, a1, a2, a3, a4, a5);
    }

    public void fillOval(int a0, int a1, int a2, int a3) {
        delegate.fillOval(a0, a1, a2, a3);
    }

    public void fillPolygon(int[] a0, int[] a1, int a2) {
        delegate.fillPolygon(a0, a1, a2);
    }

    public void fillRect(int a0, int a1, int a2, int a3) {
        delegate.fillRect(a0, a1, a2, a3);
    }

    public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        delegate.fillRoundRect(a0, a1, a2, a3, a4, a5);
    }

    public java.awt.Color getBackground() {
        return delegate.getBackground();
    }

    public java.awt.Shape getClip() {
        return delegate.getClip();
    }

    public java.awt.Rectangle getClipBounds() {
        return delegate.getClipBounds();
    }

    public java.awt.Color getColor() {
        return delegate.getColor();
    }

    public java.awt.Composite getComposite() {
        return delegate.getComposite();
    }

    public java.awt.GraphicsConfiguration getDeviceConfiguration() {
        return delegate.getDeviceConfiguration();
    }

    public java.awt.Font getFont() {
        return delegate.getFont();
    }

    public java.awt.FontMetrics getFontMetrics(java.awt.Font a0) {
        return delegate.getFontMetrics(a0);
    }

    public java.awt.font.FontRenderContext getFontRenderContext() {
        return delegate.getFontRenderContext();
    }

    public java.awt.Paint getPaint() {
        return delegate.getPaint();
    }

    public Object getRenderingHint(java.awt.RenderingHints.Key a0) {
        // drawImage reads the hyperlink hint through this method, so a hint set on the delegate
        // takes effect here.
        return delegate.getRenderingHint(a0);
    }

    public java.awt.RenderingHints getRenderingHints() {
        return delegate.getRenderingHints();
    }

    public java.awt.Stroke getStroke() {
        return delegate.getStroke();
    }

    public java.awt.geom.AffineTransform getTransform() {
        // normalizeMatrix combines this transform into the image placement, so translate, scale
        // and the other transform calls affect where images land.
        return delegate.getTransform();
    }

    public boolean hit(java.awt.Rectangle a0, java.awt.Shape a1, boolean a2) {
        return delegate.hit(a0, a1, a2);
    }

    public void rotate(double a0) {
        delegate.rotate(a0);
    }

    public void rotate(double a0, double a1, double a2) {
        delegate.rotate(a0, a1, a2);
    }

    public void scale(double a0, double a1) {
        delegate.scale(a0, a1);
    }

    public void setBackground(java.awt.Color a0) {
        delegate.setBackground(a0);
    }

    public void setClip(java.awt.Shape a0) {
        delegate.setClip(a0);
    }

    public void setClip(int a0, int a1, int a2, int a3) {
        delegate.setClip(a0, a1, a2, a3);
    }

    public void setColor(java.awt.Color a0) {
        delegate.setColor(a0);
    }

    public void setComposite(java.awt.Composite a0) {
        delegate.setComposite(a0);
    }

    public void setFont(java.awt.Font a0) {
        delegate.setFont(a0);
    }

    public void setPaint(java.awt.Paint a0) {
        delegate.setPaint(a0);
    }

    public void setPaintMode() {
        delegate.setPaintMode();
    }

    public void setRenderingHint(java.awt.RenderingHints.Key a0, Object a1) {
        delegate.setRenderingHint(a0, a1);
    }

    public void setRenderingHints(java.util.Map a0) {
        delegate.setRenderingHints(a0);
    }

    public void setStroke(java.awt.Stroke a0) {
        delegate.setStroke(a0);
    }

    public void setTransform(java.awt.geom.AffineTransform a0) {
        delegate.setTransform(a0);
    }

    public void setXORMode(java.awt.Color a0) {
        delegate.setXORMode(a0);
    }

    public void shear(double a0, double a1) {
        delegate.shear(a0, a1);
    }

    public void transform(java.awt.geom.AffineTransform a0) {
        delegate.transform(a0);
    }

    public void translate(double a0, double a1) {
        delegate.translate(a0, a1);
    }

    public void translate(int a0, int a1) {
        delegate.translate(a0, a1);
    }


}
