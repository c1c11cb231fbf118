/*
 * Renders a string into a RamLineBytes image through TextRenderer.renderText, using a factory that
 * builds RamLineBytes buffers. For mono output it then attaches an 8-bit IndexColorModel from
 * createColorModel. That palette maps index 255 to the foreground, index 0 to the background or to
 * a transparent entry, and indices 1 to 254 either to the flat foreground or to a linear blend
 * from background to foreground. The palette can also be returned with every colour inverted.
 */
package font;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import app.annotate.AnnotationContext;
import ji.annotate.api.Annotation;
import ui.awt.LongDimension;
import app.image.LineBytes;
import app.image.RamLineBytes;
import app.util.CommonUtil;
import ji.v1event.StatusListener2;
import valritor.util.TextUtil;

public class GlyphRenderer extends TextRenderer {

    public static final RamLineBytes render(RamLineBytes out, String text, ji.font.api.TextRenderer model, boolean rev, boolean color, Color usr, Color back, int off, int yoff, boolean grey, double mag, Dimension base, Dimension ref, Rectangle win, Rectangle constr, boolean antialias, int[] width, int[] height, int[] offX, int[] offY, String[] names, int off_width, int off_height, boolean mono, StatusListener2 con, AnnotationContext ctx, String lang, boolean flag3, int depth, boolean flag4, boolean flag5, Dimension dim, double d, LongDimension n, double d0, double d1, LongDimension n1, Annotation ann, int id, int count, double dx, double dy, boolean mode, boolean extended, int ramp, int mode2) throws Exception {
        // Text that TextUtil.isEmpty reports as empty is rendered as a single space.
        if (TextUtil.isEmpty(text)) {
            text = " ";
        }
        // The factory builds RamLineBytes images, which the cast on the next statement depends on.
        ImageFactory fac = new ImageFactory() {
            @Override
            public LineBytes createImage(int depth, int mode, long w, String h, boolean rev, int grey, boolean mono) {
                return new RamLineBytes(depth, mode, w, h, rev, grey, mono);
            }
        };
        // If the image returned is not a RamLineBytes, this cast throws ClassCastException. The
        // parameters rev, color, usr, back, grey, depth, flag4 and flag5 are not passed to
        // renderText; they affect only the colour model step below.
        RamLineBytes renderedText = (RamLineBytes) TextRenderer.renderText(out, text, model, off, yoff, mag, base, ref, win, constr, antialias, width, height, offX, offY, names, off_width, off_height, mono, con, ctx, lang, flag3, dim, d, n, d0, d1, n1, ann, id, dx, dy, mode, extended, ramp, mode2, true, fac).image;
        if (mono) {
            if (depth == 1 && flag3 && !rev) {
                back = CommonUtil.pickContrastColor(usr, back);
            }
            if (renderedText != null) {
                // Arguments map as invert=rev, rev_col=color, fg=usr, bg=back and invert2=grey,
                // and repair is always true here.
                renderedText.setColorModel(createColorModel(rev, color, usr, back, grey, true, flag4, flag3, flag5));
            }
        }
        return renderedText;
    }

    /**
     * Fills 256-entry alpha and RGB tables and builds one palette from them. It then subtracts
     * each RGB value from 255 to build a second, inverted palette that keeps the same alpha
     * values. invert2 chooses which palette is returned.
     */
    public static final ColorModel createColorModel(boolean invert, boolean rev_col, Color fg, Color bg, boolean invert2, boolean repair, boolean flag4, boolean flag3, boolean flag5) {
        ColorModel default_color_model = null;
        ColorModel invertedModel = null;
        byte[] alpha = new byte[256];
        byte[] red = new byte[256];
        byte[] green = new byte[256];
        byte[] blue = new byte[256];
        int idx;
        int dRed;
        int dGreen;
        int dBlue;
        int bgRed;
        int bgGreen;
        int bgBlue;
        // In the inverting branch, index 0 is fully transparent but carries the foreground colour.
        // Index 255 is the opaque foreground.
        if (invert) {
            if (fg == null) {
                fg = Color.black;
            }
            int fgRed = fg.getRed() & 255;
            int fgGreen = fg.getGreen() & 255;
            int fgBlue = fg.getBlue() & 255;
            // Without repair, indices 1 to 255 are all the flat foreground, so edge pixels get no
            // blending.
            if (!repair) {
                for (idx = 1; idx < 255; idx++) {
                    alpha[idx] = (byte) 255;
                    red[idx] = (byte) fgRed;
                    green[idx] = (byte) fgGreen;
                    blue[idx] = (byte) fgBlue;
                }
                alpha[255] = (byte) 255;
                red[255] = (byte) fgRed;
                green[255] = (byte) fgGreen;
                blue[255] = (byte) fgBlue;
                alpha[0] = 0;
                red[0] = (byte) fgRed;
                green[0] = (byte) fgGreen;
                blue[0] = (byte) fgBlue;
                if (!flag5) {
                    alpha[255] = (byte) 127;
                }
            } else {
                // Index 0 gets alpha 0 and every other index gets 255, with the foreground colour
                // everywhere.
                if (flag4) {
                    for (idx = 0; idx < 256; idx++) {
                        if (idx > 0) {
                            alpha[idx] = (byte) 255;
                        } else {
                            alpha[idx] = (byte) idx;
                        }
                        red[idx] = (byte) fgRed;
                        green[idx] = (byte) fgGreen;
                        blue[idx] = (byte) fgBlue;
                    }
                } else {
                    if (bg == null) {
                        bg = Color.white;
                    }
                    // Signed differences, so the blend can run in either direction. For black on
                    // white, dRed is -255.
                    dRed = fg.getRed() - bg.getRed();
                    dGreen = fg.getGreen() - bg.getGreen();
                    dBlue = fg.getBlue() - bg.getBlue();
                    bgRed = bg.getRed() & 255;
                    bgGreen = bg.getGreen() & 255;
                    bgBlue = bg.getBlue() & 255;
                    for (idx = 1; idx < 255; idx++) {
                        alpha[idx] = (byte) 255;
                        // Integer linear blend. For black on white, index 128 gives 255 + (128 *
                        // -255) / 255 = 127 and index 1 gives 254. The results always lie between
                        // the two colours, so they fit in a byte.
                        red[idx] = (byte) (bgRed + (idx * dRed) / 255);
                        green[idx] = (byte) (bgGreen + (idx * dGreen) / 255);
                        blue[idx] = (byte) (bgBlue + (idx * dBlue) / 255);
                    }
                    alpha[255] = (byte) 255;
                    red[255] = (byte) fgRed;
                    green[255] = (byte) fgGreen;
                    blue[255] = (byte) fgBlue;
                    alpha[0] = 0;
                    red[0] = (byte) fgRed;
                    green[0] = (byte) fgGreen;
                    blue[0] = (byte) fgBlue;
                }
            }
            // When flag5 is false, the foreground entry is left half transparent with alpha 127.
            if (!flag5) {
                alpha[255] = (byte) 127;
            }
            default_color_model = new IndexColorModel(8, 256, red, green, blue, alpha);
            // IndexColorModel copies the tables into its own palette when it is built, so
            // overwriting them here leaves default_color_model unchanged.
            for (idx = 0; idx < 256; idx++) {
                red[idx] = (byte) (255 - red[idx]);
                green[idx] = (byte) (255 - green[idx]);
                blue[idx] = (byte) (255 - blue[idx]);
            }
            invertedModel = new IndexColorModel(8, 256, red, green, blue, alpha);
        } else {
            if (fg == null) {
                fg = Color.black;
            }
            if (bg == null) {
                bg = Color.white;
            }
            // In the non-inverting branch, index 0 is the opaque background and index 255 is the
            // foreground.
            int fgRed = fg.getRed() & 255;
            int fgGreen = fg.getGreen() & 255;
            int fgBlue = fg.getBlue() & 255;
            // Blends only when repair is set and color and flag4 are not both true. Because render
            // always passes repair as true, flat foreground results there only when color and
            // flag4 are both set.
            if (repair && (!rev_col || !flag4)) {
                dRed = fg.getRed() - bg.getRed();
                dGreen = fg.getGreen() - bg.getGreen();
                dBlue = fg.getBlue() - bg.getBlue();
                bgRed = bg.getRed() & 255;
                bgGreen = bg.getGreen() & 255;
                bgBlue = bg.getBlue() & 255;
                for (idx = 1; idx < 255; idx++) {
                    alpha[idx] = (byte) 255;
                    red[idx] = (byte) (bgRed + (idx * dRed) / 255);
                    green[idx] = (byte) (bgGreen + (idx * dGreen) / 255);
                    blue[idx] = (byte) (bgBlue + (idx * dBlue) / 255);
                }
                alpha[255] = (byte) 255;
                red[255] = (byte) fgRed;
                green[255] = (byte) fgGreen;
                blue[255] = (byte) fgBlue;
                alpha[0] = (byte) 255;
                red[0] = (byte) bg.getRed();
                green[0] = (byte) bg.getGreen();
                blue[0] = (byte) bg.getBlue();
            } else {
                for (idx = 1; idx < 255; idx++) {
                    alpha[idx] = (byte) 255;
                    red[idx] = (byte) fgRed;
                    green[idx] = (byte) fgGreen;
                    blue[idx] = (byte) fgBlue;
                }
                alpha[255] = (byte) 255;
                red[255] = (byte) fgRed;
                green[255] = (byte) fgGreen;
                blue[255] = (byte) fgBlue;
                alpha[0] = (byte) 255;
                red[0] = (byte) bg.getRed();
                green[0] = (byte) bg.getGreen();
                blue[0] = (byte) bg.getBlue();
            }
            // Replaces the index 0 alpha set above. When flag5 is false, the background entry
            // becomes half transparent with alpha 127.
            if (!flag5) {
                alpha[0] = (byte) 127;
            } else {
                alpha[0] = (byte) 255;
            }
            default_color_model = new IndexColorModel(8, 256, red, green, blue, alpha);
            // The inverted copy keeps index 0's alpha, so a translucent background stays
            // translucent in both palettes.
            for (idx = 0; idx < 256; idx++) {
                red[idx] = (byte) (255 - red[idx]);
                green[idx] = (byte) (255 - green[idx]);
                blue[idx] = (byte) (255 - blue[idx]);
            }
            invertedModel = new IndexColorModel(8, 256, red, green, blue, alpha);
        }
        return invert2 ? invertedModel : default_color_model;
    }
}
