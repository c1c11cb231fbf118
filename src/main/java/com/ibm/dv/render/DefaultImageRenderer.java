package com.ibm.dv.render;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import app.document.ViewerSettings;
import app.image.BandAllocator;
import app.image.ColorCounter;
import app.image.ImageBlock;
import app.image.ImageBuffer;
import app.image.ImageResult;
import app.image.ImageTile;
import app.io.DataSink;
import app.io.StreamOpener;
import app.render.EmptyDataBuffer;
import app.render.FileBackedBuffer;
import app.render.IntFileBuffer;
import app.render.RegionRenderer;
import app.render.RenderContext2;
import app.render.RenderOptions;
import app.render.TaggedRaster;
import app.util.IndexedColorUtil;
import app.util.Task;
import app.util.ViewerUtil;
import com.bridalix.image.PngWriter;

import valritor.logging.jiLogManager;

/**
 * The default rendering code that constructs the rendered image, allows this to be replaced to allow 
 * additional features
 *
 */
public class DefaultImageRenderer implements ImageRenderer {
	
	/**
	 * Exactly one field is set. color means the whole region is one color, and bytes holds an
	 * in-memory indexed render.
	 */
	private static class RenderResult {
		private final BufferedImage image;
		private final Color color;
		private final byte[] bytes;
		
		public RenderResult(Color color) {
			super();
			this.color = color;
			this.image = null;
			this.bytes = null;
		}

		public RenderResult(BufferedImage image) {
			super();
			this.color = null;
			this.image = image;
			this.bytes = null;
		}
		
		public RenderResult(byte[] bytes) {
			super();
			this.color = null;
			this.image = null;
			this.bytes = bytes;
		}
	}

	/**
	 * The amount of memory in bytes that can be *used* for the raster
	 */
	private final long memoryLimit;

	private final String docId;

	private final Integer jpegQuality;

	private final StreamOpener tempFileFactory;

	/**
	 * Indicates that the renderer has been cancelled
	 */
	private AtomicBoolean cancelled = new AtomicBoolean();

	/**
	 * The current renderer if any. Reset to null when the render completes
	 */
	private AtomicReference<RegionRenderer> currentRenderer = new AtomicReference<RegionRenderer>();

	/**
	 * The color model of the last rendered image
	 */
	private ColorModel colorModel;

	/**
	 * The number of colors in the produced raster
	 */
	private int colorCount = Integer.MAX_VALUE;
	
	/**
	 * When set, a full-image render is first tried through RegionRenderer.renderWhole.
	 */
	private final boolean directRender;

	/**
	 * Creates a new renderer
	 * @param id the document ID
	 * @param quality the jpeg quality
	 * @param limit the memory limit
	 * @param opener used to create temporary files if the image is too large for memory
	 */
	public DefaultImageRenderer(String id, Integer quality, long limit, StreamOpener opener){
		this.docId = id;
		this.jpegQuality = quality;
		this.memoryLimit = limit;
		this.tempFileFactory = opener;
		this.directRender = ViewerSettings.isSetFor(id, ViewerSettings.renderFromDib);
	}
	
	
	/**
	 * Render to the result. This is very dependent on the data buffers required to be rendered
	 * 
	 * @param rgb when set, an indexed image rendered in memory is returned as raw bytes
	 * @param forcePngWithAnnotations if writing annotations to the final image, a byte raster will not work
	 * @return the rendered image, if successful, or null if the render was cancelled or failed
	 * @throws Exception 
	 */
	private RenderResult renderToResult(ImageBuffer src, Rectangle rendRect, Dimension renderedSize, ImageResult result, int transparentBand, boolean useTransparency, Color transparentColor, boolean rgb, boolean forcePngWithAnnotations) throws Exception {
		// The cancel flag is reset here, so only a cancel() issued during this call takes effect.
		// colorModel and colorCount are per-instance and are read later by writeImage, so one
		// instance must not render concurrently.
		cancelled.set(false);
		
		// A source of one uniform color skips rendering altogether.
		Color uniformColor = src.getBackground();
		if(uniformColor != null){
			return new RenderResult(uniformColor);
		}else{
			RenderContext2 rc = result == null 
					? new RenderContext2(src.getWidth(), src.getHeight(), renderedSize.width, renderedSize.height,
							false,
							0, 0, src.getDepth() 
							)
					: new RenderContext2(ImageTile.DEFAULT, 256, 256, 256, result,
								src.getDepth(),
								renderedSize.width, renderedSize.height,
								transparentBand != -1,
								transparentBand,
								useTransparency,
								0, 0,
								null, 
								false, false, false,
								true,
								false,
								false
								);
			
			
			RenderOptions rendState = new RenderOptions();
			rendState.setTransparent(useTransparency);
			RegionRenderer renderer = new RegionRenderer(docId, rc, rendState);

			// render the whole image directly when possible
			if (directRender && rendRect.equals(new Rectangle(0, 0, src.getWidth(), src.getHeight()))
					&& src.getDepth() != 4
					&& (!forcePngWithAnnotations || src.getDepth() == 24 || src.getDepth() == 32)) {
				// Runs before currentRenderer is set, so cancel() can only raise the flag for this
				// step. A null result falls through to the normal render.
				BufferedImage output = RegionRenderer.renderWhole(docId, src, renderer.getColorModel(useTransparency, src.getIndexes()));
				if(output != null){
					colorModel = output.getColorModel();
					colorCount = Integer.MAX_VALUE;
					return new RenderResult(output);
				}
			}
			
			try{

				// Lets cancel() and resume() reach the active renderer; the finally block clears
				// it.
				currentRenderer.set(renderer);
							
				Hashtable<String,Object> properties; 
				String checksum = null;
		
				// a jpeg may be written, which needs a larger color count
				boolean useJpeg = jpegQuality != null;
		
				// full colour image
				if (src.getDepth() > 8 || forcePngWithAnnotations) {
					
					int[] b;
					WritableRaster rast = null;
					
					// Annotations on an 8-bit-or-less source need a full-color target, so the
					// default ARGB model is used.
					if(src.getDepth() <= 8){
						colorModel = ColorModel.getRGBdefault();
					}else{
						colorModel = renderer.getColorModel(false, src.getIndexes());
					}
					
					// Counter limit: 1024 when JPEG is possible, because writeImage needs at least
					// 1024 colors for JPEG; 256 to detect 255 or fewer for indexed PNG; 2 only to
					// detect a single color.
					ColorCounter colorCounter = new ColorCounter(rgb ?
							(useJpeg ? 1024: 256) : 2);
					
					// allocateInts sizes the buffer to stay under memoryLimit at 4 bytes per pixel. A
					// buffer shorter than the region sends the render to disk in horizontal bands.
					b = BandAllocator.allocateInts(memoryLimit, rendRect.width, rendRect.height, 4L);
					
					if (b.length < ((long)rendRect.width * rendRect.height) || cancelled.get()) {
						if(jiLogManager.isTrace(jiLogManager.TRACE_RENDER)){
							jiLogManager.logText(docId, "Embedded int image too large for memory (max is set to " + memoryLimit + "), using disk for an image of " + (rendRect.width  * rendRect.height  * 4L));						
						}
						DataSink buffer = createTempFile(rendRect, 4L);
						// Band height is the number of whole rows that fit in the buffer. Example:
						// a 10,000,000-int buffer with width 4,000 gives slices of 2,500 rows.
						int band = (int)Math.floor(b.length / (double)rendRect.width);
						
						int y = 0;
							
						while(y < rendRect.height && !renderer.isStopped() && !cancelled.get()){
							Rectangle slice = new Rectangle(0, y, rendRect.width, Math.min(band, rendRect.height - y));
							synchronized(src){
								// Renders of the same source are serialized.
								renderer.renderInts(src, slice, b, colorCounter);
							}
							long c = renderer.getChecksum();
							if (c != -1) {
								checksum = "jiRender-" + c;
							}					
							
							// only write when not interrupted
							if(!renderer.isStopped() && !cancelled.get()){
								// y advances only after a slice is written, so an interrupted
								// slice is never stored.
								buffer.writeIntRange(b, 0, slice.width * slice.height);
								
								// next slice
								y += slice.height;
							}
						}
						
						// data source is complete if the render has not been failed or interrupted
						if(!renderer.isStopped() && !cancelled.get()){							
							// The file-backed raster is built only when every slice finished.
							IntFileBuffer intBuf = new IntFileBuffer(buffer, rendRect.width, rendRect.height, 4, false, docId);
							int[] colorMasks = ViewerUtil.getColorMasks(docId, colorModel);
							SinglePixelPackedSampleModel intSampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, rendRect.width, rendRect.height, colorMasks);
							rast = new TaggedRaster(intSampleModel, intBuf, new Point(0, 0), docId);
						}
					} else {		
						// create a regular memory based image					
						synchronized(src){
							renderer.renderInts(src, rendRect, b, colorCounter);
						}
						long c = renderer.getChecksum();
						if (c != -1) {
							checksum = "jiRender-" + c;
						}
						
						if(!renderer.isStopped() && !cancelled.get()){
							DataBufferInt imgb = new DataBufferInt(b, 1);
							rast = Raster.createPackedRaster(imgb, rendRect.width,
									rendRect.height,
									rendRect.width, 
									ViewerUtil.getColorMasks(docId, colorModel),
									new Point(0, 0));
						}
					}
					
					// no raster means the render was cancelled or failed
					if(rast != null){
						// A single counted color becomes a color result unless annotations need
						// the full image.
						colorCount = colorCounter.size();
						if(colorCount == 1){
							if(forcePngWithAnnotations){
								// keep the full image
							}else{
								return new RenderResult(
										new Color(colorCounter.firstColor(), true));
							}
						}
						properties = createHints(null, checksum);
						return new RenderResult(new BufferedImage(colorModel, rast, false, properties));
					}else{
						return null;
					}
				} else{
					// indexed image
					Boolean hasTransparency = null;
					// transparentColor is merged into the palette. hasTransparency stays null, not
					// false, without a transparent pixel, so no hint is added.
					IndexColorModel icm = (IndexColorModel) renderer
							.getColorModel(useTransparency, src.getIndexes());
					if(transparentColor != null){
						icm = IndexedColorUtil.applyTransparentColor(icm, transparentColor);
					}
					if(icm.getTransparentPixel() >= 0){
						hasTransparency = true;
					}
					colorModel = icm;
					WritableRaster rast = null;
					// Same memory rule as the int path, at 1 byte per pixel.
					byte[] b = BandAllocator.allocateBytes(memoryLimit, rendRect.width, rendRect.height, 1L, docId);
					if (b.length < ((long)rendRect.width * rendRect.height) || cancelled.get()) {
						if(jiLogManager.isTrace(jiLogManager.TRACE_RENDER)){
							jiLogManager.logText(docId, "Embedded byte image too large for memory (max is set to " + memoryLimit + "), using disk for an image of " + (rendRect.width  * rendRect.height));						
						}
						DataSink buffer = createTempFile(rendRect, 1L);
						int y = 0;
						int band = (int) Math.floor(b.length / (double)rendRect.width);
						
						while(y < rendRect.height && !renderer.isStopped() && !cancelled.get()){
							Rectangle slice = new Rectangle(0, y, rendRect.width, Math.min(band, rendRect.height - y));
							synchronized(src){
								renderer.renderBytes(src, slice, b);
							}
							long c = renderer.getChecksum();
							if (c != -1) {
								checksum = "jiRender-" + c;
							}
							// only write when not interrupted
							if(!renderer.isStopped() && !cancelled.get()){
								buffer.write(b, 0, slice.width * slice.height);
								
								// next slice
								y += slice.height;
							}
						}
						
						// data source is complete if the render has not been failed or interrupted
						if(!renderer.isStopped() && !cancelled.get()){														
							FileBackedBuffer intBuf = new FileBackedBuffer(buffer, rendRect.width, rendRect.height, false, docId);
							PixelInterleavedSampleModel intSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, rendRect.width, rendRect.height, 1, rendRect.width, new int[]{0});
							rast = new TaggedRaster(intSampleModel, intBuf, new Point(0, 0), docId);
						}
					} else {
						// normal memory based render
						synchronized(src){
							renderer.renderBytes(src, rendRect, b);
						}
						
						// Raw bytes skip the checksum; writeImage encodes them with the
						// IndexColorModel stored above.
						if(rgb){
							// return just the bytes
							if(renderer.isStopped() || cancelled.get()){
								return null;
							}
							return new RenderResult(b);
						}else{
							long c = renderer.getChecksum();
							if (c != -1) {
								checksum = "jiRender-" + c;
							}
							// create a regular memory based image
							if(!renderer.isStopped() && !cancelled.get()){
								SampleModel samples = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, rendRect.width, rendRect.height, 1, rendRect.width, new int[] { 0 });
								DataBuffer buffer = new DataBufferByte(b, b.length);
								rast = Raster.createWritableRaster(samples, buffer, new Point(0, 0));
							}
						}
					}
					
					if(rast != null){
						properties = createHints(hasTransparency, checksum);
						return new RenderResult(new BufferedImage(colorModel, rast, false, properties));
					}
				}
		
				// Reached when an indexed render was cancelled or failed.
				return null;		
			}finally{
				currentRenderer.set(null);
			}
		}
	}

	/**
	 * Hashtable containing additional metadata about the image
	 * @param hasTransparency whether the generated image has a transparent color
	 * @param checksum checksum
	 * @return the properties
	 */
	private Hashtable<String, Object> createHints(Boolean hasTransparency,
			String checksum) {
		Hashtable<String,Object> properties;
		properties = new Hashtable<String,Object>();
		properties.put("daejaGenerated", true);
		if(hasTransparency != null){
			properties.put("hasTransparency", hasTransparency);
		}
		if (checksum != null) {
			properties.put("daejaChecksum", checksum);
		}
		return properties;
	}

	private DataSink createTempFile(Rectangle rendRect, long bpp)
			throws IOException {
		// Long arithmetic avoids int overflow: 50,000 × 50,000 × 4 = 10,000,000,000 bytes.
		long size = ((long)rendRect.width * (long)rendRect.height) * bpp;
		return tempFileFactory.open(docId, "rendertmp", size, true);
	}

	@Override
	public BufferedImage renderImage(ImageBuffer src, Rectangle rendRect, Dimension renderedSize) throws Exception {
		return renderRegion(src, rendRect, renderedSize, null, -1, false, false);
	}


	@Override
	public BufferedImage renderRegion(ImageBuffer src, Rectangle rendRect, Dimension renderedSize, ImageResult result, int transparentBand, boolean clearPage, boolean forceRGB) throws Exception {

		// Defaults: output at the source size and a region covering the whole output.
		if(renderedSize == null){
			renderedSize = new Dimension(src.getWidth(), src.getHeight());
		}
		if(rendRect == null){
			rendRect = new Rectangle(0, 0, renderedSize.width, renderedSize.height);
		}
		
		RenderResult renderResult = renderToResult(src, rendRect, renderedSize, result, transparentBand, clearPage, null, false, forceRGB);
		if(renderResult != null){
			if(renderResult.image != null){
				return renderResult.image;
			}else if (renderResult.color != null){
				// A single-color result becomes a one-entry palette image covering the region. Its
				// checksum hint is "SingleColor-" plus the ARGB value.
				byte[] r = new byte[] { (byte) renderResult.color.getRed() };
				byte[] g = new byte[] { (byte) renderResult.color.getGreen()};
				byte[] b = new byte[] { (byte) renderResult.color.getBlue() };
				ColorModel cmodel = new IndexColorModel(1, 1, r, g, b);
				EmptyDataBuffer dataBuff = new EmptyDataBuffer(DataBuffer.TYPE_BYTE, 1);
				PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, rendRect.width, rendRect.height, 1,
						rendRect.width, new int[] { 0 });
				TaggedRaster raster = new TaggedRaster(sampleModel, dataBuff, new Point(0, 0), docId);
				return new BufferedImage(cmodel, raster, false, createHints(false, "SingleColor-"+ renderResult.color.getRGB()) );
			}
		}
		return null;
	}
	

	/**
	 * Writes a PNG or JPEG file. The final decision could be jpeg, indexed PNG, or full colour PNG. An indexed
	 * PNG is used where we have a byte image in memory or 255 colors or less were counted.
	 * JPEG is used if the image has no alpha and no transparent color, there are at least 1024 colors,
	 * and a jpeg quality was given. Otherwise we use full colour PNG.  
	 */
	@Override
	public boolean writeImage(ImageBlock buffer, ImageBuffer src, ImageResult result, Rectangle rendRect, Dimension renderedSize, Color transparentColor, int transparentBand, boolean clearPage, AnnotationRenderer renderer) throws Exception {

		if(renderedSize == null){
			renderedSize = new Dimension(src.getWidth(), src.getHeight());
		}
		if(rendRect == null){
			rendRect = new Rectangle(0, 0, renderedSize.width, renderedSize.height);
		}
		
		// rgb=true lets in-memory indexed renders come back as bytes; a page renderer forces a
		// full-color render so that annotations can be drawn.
		RenderResult renderResult = renderToResult(src, rendRect, renderedSize, result, transparentBand, clearPage, transparentColor, true, renderer != null);
		if(renderResult == null){
			return false;
		}
		
		if(renderResult.color != null){
			OutputStream sink = buffer.openStream(ImageBlock.ImageFormat.PNG);
			ViewerUtil.writeColorPng(1, 2, renderResult.color, sink);
			return true;
		}else if(renderResult.image != null){
			if(renderer != null){
				// Annotations are drawn onto the rendered image before encoding.
				Graphics g = renderResult.image.getGraphics();
				renderer.render(g);
				g.dispose();
			}
			
						
			// Alpha or a transparent color selects 5 or 6, otherwise 3 or 2. The low-count choices
			// 5 and 3 need 255 or fewer colors and no annotations.
			int type = 0;
			if(colorModel.hasAlpha() || transparentColor != null){
				if(colorCount <= 255 && renderer == null){
					type = 5;
				}else{
					type = 6;
				}
			}else{
				if(colorCount <= 255 && renderer == null){
					type = 3;
				}else{
					type = 2;
				}
			}
			
			// JPEG only for type 2 with at least 1024 counted colors and a quality set.
			if(type == 2 && colorCount >= 1024 && jpegQuality != null){

				ImageWriter writer = null;
				ImageWriteParam iwp;
				if(jpegQuality != null){					
					Iterator<?> iter = ImageIO.getImageWritersByFormatName("jpeg");
					if(iter != null && iter.hasNext()){
						writer = (ImageWriter)iter.next();
					}
				}

				// With no JPEG writer available, the image is written as PNG instead.
				if(writer != null){
					iwp = writer.getDefaultWriteParam();
					// Example: quality 85 gives 0.85. Values outside 1..100 keep the writer's
					// default compression.
					if(jpegQuality >= 1 && jpegQuality <= 100){
						iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
						iwp.setCompressionQuality(jpegQuality / 100.0f );
					}
					ImageOutputStream ios = ImageIO.createImageOutputStream(buffer.openStream(ImageBlock.ImageFormat.JPEG));
					writer.setOutput(ios);
					try{
						writer.write(null, new IIOImage(renderResult.image, null, null),iwp);
					}finally{
						ios.close();
					}
					writer.dispose();
				
					// release image render resources
					releaseImage(renderResult.image);
					
					return true;
				}
			}
			
			PngWriter writer = new PngWriter(type, 4);				
			writer.setTransparentColor(transparentColor);
			if(colorCount <= 255){
				writer.setFilterType(2);
			}
			
			OutputStream sink = buffer.openStream(ImageBlock.ImageFormat.PNG);
			writer.write(renderResult.image, sink);
			// release image render resources
			releaseImage(renderResult.image);
			return true;
		}else if(renderResult.bytes != null){
			// Relies on colorModel still holding the palette set by the render that produced these
			// bytes.
			PngWriter.writeIndexed((IndexColorModel)colorModel, renderResult.bytes, rendRect.width, rendRect.height, buffer.openStream(ImageBlock.ImageFormat.PNG), 4);
			return true;
		}
		
		return false;
	}
	
	

	@Override
	public void releaseImage(BufferedImage img) {
		// Only the first tile's buffer is inspected; Task buffers get execute() before the image is
		// flushed.
		DataBuffer data = img.getTile(0, 0).getDataBuffer();
		if(data instanceof Task){
			((Task)data).execute();
		}
		img.flush();
	}


	@Override
	public void cancel() {
		// Stops the active renderer, if one is set, then raises the flag that the render loops
		// check. The flag is reset at the start of the next render.
		RegionRenderer renderer = currentRenderer.get();
		if(renderer != null){
			renderer.cancel();
		}
		cancelled.set(true);
	}

	@Override
	public void resume() {
		RegionRenderer renderer = currentRenderer.get();
		if(renderer != null){
			renderer.resume();
		}
		cancelled.set(false);
	}
	
}
