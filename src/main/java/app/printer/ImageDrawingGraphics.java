package app.printer;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfGraphics2D;

import java.awt.Color;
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
 * PdfGraphics2D which chooses how to embed each drawn image from the colours it contains.
 */
public class ImageDrawingGraphics extends PdfGraphics2D {
    /**
     * Entry i maps to grey level i, so an index equals the mask alpha value stored in the sampler.
     */
    private static final byte[] identityMap = new byte[256];

    static {
        for (int i = 0; i <= 0xFF; i++)
            identityMap[i] = (byte) i;
    }

    public ImageDrawingGraphics(PdfContentByte content, float width, float height, FontMapper fontMapper,
                                boolean onlyShapes, float percentage) {
        super(content, width, height, fontMapper, onlyShapes, false, percentage);
    }

    protected boolean drawImage(Image img, Image mask, AffineTransform cTxfm, Color bgColor, ImageObserver observer) {
        // Production starts before the transform is built. The getters below block until the whole
        // image has been sampled.
        ColourSampler sampler = new ColourSampler(img.getSource(), true);
        sampler.startCounting();
        AffineTransform pageLocation;
        if (cTxfm == null)
            pageLocation = new AffineTransform();
        else
            pageLocation = new AffineTransform(cTxfm);
        int width = img.getWidth(observer);
        int height = img.getHeight(observer);
        // This maps the PDF unit image square onto the drawn area. It translates by the height,
        // scales by width and height, and then flips y. matrixVals[4] and [5] end up as the image
        // origin.
        pageLocation.translate(0, height);
        pageLocation.scale(width, height);
        AffineTransform matrix = normalizeMatrix();
        AffineTransform scaleMatrix = AffineTransform.getScaleInstance(1, -1);
        matrix.concatenate(pageLocation);
        matrix.concatenate(scaleMatrix);
        double[] matrixVals = new double[6];
        matrix.getMatrix(matrixVals);

        // Images are drawn at full opacity through a cached fillGState[255]. The current state is
        // restored before returning.
        if (currentFillGState != 255) {
            PdfGState gs = fillGState[255];
            if (gs == null) {
                gs = new PdfGState();
                gs.setFillOpacity(1.0F);
                fillGState[255] = gs;
            }
            cb.setGState(gs);
        }
        int colorCount = sampler.getColorCount();
        boolean hasTransparency = sampler.hasTransparency();
        boolean hasSemiTransparency = sampler.hasSemiTransparency();
        boolean writeRaw = false;
        boolean writeAsBW = false;
        boolean writeAsColour = false;
        boolean writeAsJpeg = false;
        int encoding = 0;

        Object hyperlink = getRenderingHint(HyperLinkKey.KEY_INSTANCE);

        if (colorCount == 1 && hasTransparency && (hyperlink == null))    //  Single colour with transparency and no hyperlink: nothing is drawn.
            return true;
        else if (colorCount == 1) {
            Color prev = getColor();
            setColor(new Color(sampler.getSingleColor()));
            // A single-colour image is drawn as a filled rectangle at the transform's position and
            // size, truncated to int.
            fillRectScaled(cTxfm.getTranslateX(), cTxfm.getTranslateY(), width * cTxfm.getScaleX(),
                    height * cTxfm.getScaleY());
            setColor(prev);
        } else if ((colorCount <= 2) && (sampler.isBlackAndWhite()))
            writeAsBW = true;
        else { // otherwise let the ImageEncoder choose the encoding.
            try {
                // Encoder codes are reduced to two encodings: 3 for colour and 2 for JPEG. Any
                // other code leaves every write flag false, so no image is embedded, although a
                // hyperlink is still added.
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

        boolean hasImageMask = false;
        // A mask is built from the sampled alpha only when the caller supplied none and some pixel
        // is not opaque.
        if ((mask == null)) {
            if (hasTransparency && !hasSemiTransparency && !writeRaw)
                hasImageMask = true;
            else if (hasSemiTransparency && !writeRaw)
                hasImageMask = true;
        }

        if (writeAsBW || writeAsColour || writeAsJpeg) {
            try {
                com.lowagie.text.Image itxt = null;
                if (writeAsBW) {
                    itxt = com.lowagie.text.Image.getInstance(img, null, true);
                } else {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    new com.bridalix.image.f(encoding).c(img, bout);
                    itxt = com.lowagie.text.Image.getInstance(bout.toByteArray());
                }
                if (hasImageMask || mask != null) {
                    com.lowagie.text.Image maskImage = null;
                    if (mask != null)
                        maskImage = com.lowagie.text.Image.getInstance(mask, null, true);
                    else {  //  Use a greyscale mask.

                        // The greyscale mask is filled from the sampler's width*height alpha
                        // bytes. It therefore relies on the image dimensions matching those the
                        // sampler saw.
                        IndexColorModel greymap = new IndexColorModel(8, 256, identityMap, identityMap, identityMap);

                        byte[] alpha = sampler.getAlphaMask();
                        WritableRaster raster = greymap.createCompatibleWritableRaster(width, height);
                        raster.setDataElements(0, 0, width, height, alpha);

                        BufferedImage alphaImage = new BufferedImage(greymap, raster, false, null);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        new com.bridalix.image.f(0).c(alphaImage, bout);
                        maskImage = com.lowagie.text.Image.getInstance(bout.toByteArray());
                    }
                    maskImage.makeMask();
                    maskImage.setInverted(false);
                    itxt.setImageMask(maskImage);
                }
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
            // The link rectangle runs from the translation to the translation plus the x and y
            // scale terms.
            cb.setAction(action, (float) matrixVals[4], (float) matrixVals[5], (float) (matrixVals[0] + matrixVals[4]), (float) (matrixVals[3] + matrixVals[5]));
        }

        if (currentFillGState != 255) { // restore the gstate if necessary.
            PdfGState gs = fillGState[currentFillGState];
            cb.setGState(gs);
        }
        return true;
    }

    private void fillRectScaled(double x, double y, double width, double height) {
        fillRect((int) x, (int) y, (int) width, (int) height);
    }


}
