package app.util;

import java.awt.Color;
import java.awt.image.IndexColorModel;

/**
 * Utility class which manipulates indexed colors.
 */
public final class IndexedColorUtil {
	
	/**
	 * Builds a copy of the given color model in which every palette entry
	 * matching the given color (ignoring alpha) is made fully transparent.
	 *
	 * The new color model will also:
	 * <ul>
	 * 	<li>hasAlpha set to true</li>
	 * 	<li>use the last matching palette index as its transparent pixel</li>
	 * </ul>
	 * 
	 * @param transparentColor Color to apply.
	 * 
	 * @return The new color model; the given model if the color is <code>null</code>.
	 */	
	public static IndexColorModel applyTransparentColor(IndexColorModel model, Color transparentColor) {
	
		if (transparentColor == null)
			return model;
		
		int size = model.getMapSize();
		   
		int rgb[] = new int[size];
		model.getRGBs(rgb);
	
		// Alpha is dropped on both sides so entries match on RGB only. For example, 0x80FF0000 and
		// 0xFFFF0000 both compare as 0xFF0000.
		int controlColorRGB = transparentColor.getRGB() & 0x00ffffff;
		// Stays -1 when no entry matches.
		int maskColorPalletIndex = -1;
		
		// Strip the alpha of matching entries and remember the last matching index.
		for (int i=0; i<rgb.length; i++) {
	
			int color = (rgb[i] & 0x00ffffff);
			if (controlColorRGB == color) {
				// Stored with alpha 0, so the entry is fully transparent once hasAlpha is true.
				rgb[i] = color;
				
				maskColorPalletIndex = i;
			}
		}
		
		// Keeps the original pixel size and transfer type so existing raster data stays valid with
		// the new model.
		int bits = model.getPixelSize();
		int transferType = model.getTransferType();
		boolean hasAlpha = true;
		return new IndexColorModel(bits, size, rgb, 0, hasAlpha, maskColorPalletIndex, transferType);
	}

}
