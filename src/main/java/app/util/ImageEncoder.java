package app.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import app.image.ImageBlock;
import sun.awt.image.ToolkitImage;

/**
 * Simple encoder utility to store a Java AWT image in image blocks. 
 * Indexed images with byte data are written directly as PNG.
 * 
 */
public class ImageEncoder {
	
	/**
	 * Encodes in a format optimal for the image.
	 * 
	 * @param block Image block to write.
	 * @param transparentColor Color to mark as transparent.  <code>null</code> for no mask.
	 * @param image Image to store.
	 * @param colorCount Color count used in image.
	 * 
	 * @return -42 if the image was written as PNG; otherwise the image block format to use.
	 * 
	 * @throws IOException Thrown on error writing the image.
	 */
	public static int encode(ImageBlock block, Color transparentColor, Image image, int colorCount) throws IOException {
		
		int format;
		// Default by color count: up to 255 gives 3, otherwise 2. Later steps may override this.
		if (colorCount <= 255)
			format = 3;
		else
			format = 2;
		ColorModel colorModel = null;
		if (image instanceof BufferedImage) {
			BufferedImage bufImage = (BufferedImage)image;
			colorModel = bufImage.getColorModel();
			if (colorModel instanceof IndexColorModel) {
				
				// Indexed models settle on 3 or 5 here.
				if (!colorModel.hasAlpha() && transparentColor == null) {
					format = 3;
				}
				else {
					format = 5;
				}
				
				IndexColorModel indexColorModel = (IndexColorModel)colorModel;
				DataBuffer dataBuffer = bufImage.getRaster().getDataBuffer();
				// PNG is written directly only for byte-backed rasters with a non-null block.
				// Otherwise the alpha and transparency checks below can still raise the format to
				// 5 or 6.
				if (dataBuffer instanceof DataBufferByte && block != null) {
					if (transparentColor != null) {
						// Works on a new model, so the image's own color model is left unchanged.
						indexColorModel = IndexedColorUtil.applyTransparentColor(indexColorModel, transparentColor);
					}
					
					DataBufferByte rawData = (DataBufferByte)dataBuffer;
					OutputStream out = block.openStream(ImageBlock.ImageFormat.PNG);
					com.bridalix.image.PngWriter.writeIndexed(indexColorModel, rawData.getData(), bufImage.getWidth(), bufImage.getHeight(), out, 4);
					
					// -42 means the data is already written; the caller must not write it again.
					return -42;
				}
			}
		}
		else if (image instanceof ToolkitImage) {
			colorModel = ((ToolkitImage)image).getColorModel();
		}			
		
		if (colorModel != null) {
			if (colorModel.hasAlpha()) {
				if (colorCount > 255)
					format = 6;
				else
					format = 5;
			}
		}
		
		// A transparent color overrides the alpha-based choice, using the same 255-color
		// threshold.
		if (transparentColor != null) {
			if (colorCount > 255)
				format = 6;
			else
				format = 5;
		}

		return format;
	}

}
