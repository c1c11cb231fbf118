package com.ibm.dv.render;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import app.image.ImageBlock;
import app.image.ImageBuffer;
import app.image.ImageResult;

/**
 * Renders source pages into images or encoded output. A cancelled or failed render yields null or
 * false instead of an image.
 */
public interface ImageRenderer {
	/**
	 * Renders the standard DEJA image. A convenience version of {@link #renderRegion(ImageBuffer, Rectangle, Dimension, ImageResult, int, boolean, boolean)}
	 * @param src the source image
	 * @param rendRect the region to render
	 * @param renderedSize the output size
	 * @return the rendered image, or null
	 * @throws Exception 
	 */
	BufferedImage renderImage(ImageBuffer src, Rectangle rendRect,
			Dimension renderedSize) throws Exception;

	/**
	 * Renders a region using a standard BufferedImage.
	 * 
	 * @param src the source image
	 * @param rendRect the region to render
	 * @param renderedSize the output size
	 * @param result information about the source image
	 * @param transparentColor band to skip, or -1
	 * @return the rendered image, or null
	 * @throws Exception 
	 */
	BufferedImage renderRegion(ImageBuffer src, Rectangle rendRect,
			Dimension renderedSize, ImageResult result, int transparentColor, boolean clearPage, boolean forceRGB) throws Exception;

	/**
	 * Renders the requested image or part of image data and writes it out as PNG or JPEG. 
	 * 
	 * @param buffer The buffer to write to
	 * @param src The source document image.
	 * @param result Information about the source image.
	 * @param rendRect The boundary rectangle of the data to be rendered from the original image.
	 * @param renderedSize If not null, the renderedSize dimension specifies the output size of the image
	 * @param transparentColor Transparency color, or null if to be opaque.
	 * @param transparentBand band to skip, or -1
	 * @param renderer draws onto the final image, may be null
	 * @return true if an image was written
	 * @throws Exception 
	 */
	boolean writeImage(ImageBlock buffer, ImageBuffer src, ImageResult result, Rectangle rendRect, Dimension renderedSize, Color transparentColor, int transparentBand, boolean clearPage, AnnotationRenderer renderer) throws Exception;

	/**
	 * Disposes of any resources 
	 */
	void releaseImage(BufferedImage img);

	/**
	 * Stops the render in progress, if any. The rendering call then returns null or false.
	 */
	void cancel();

	/**
	 * Clears a cancellation so that the render in progress can continue.
	 */
	void resume();

}
