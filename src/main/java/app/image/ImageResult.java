package app.image;

import java.awt.Component;
import java.util.Map;

import app.filter.Filter;
import app.filter.FilterContext;
import ji.document.datasource.DocumentSource;

/**
 * What is known about one page image: its size and pixel layout, where it comes from, the filter
 * that reads it, how it is scaled for output, and the counters the filters keep while loading it.
 * Decoders, filters and the page view share it; most members are plain public fields.
 */
public class ImageResult implements ImageHeader, Cloneable {

	// size and pixel layout
	public int width;
	public int height;
	/** When above 0, the decoders use these in place of width and height. */
	public int widthOverride;
	public int heightOverride;
	public int baseWidth;
	public int baseHeight;
	public int pixelWidth;
	public int pixelHeight;
	/** The unscaled size of the image, when it differs from width and height. */
	public int imageWidth;
	public int imageHeight;
	public double scaleFactor = 1.0;
	public int renderWidth;
	public int renderHeight;
	public int x;
	public int y;
	/** Bits a pixel, all samples together (1, 2, 4, 8, 16, 24 or 32). */
	public int bitDepth;
	public int bitsPerPixel;
	public int bitsPerSample;
	public int samplesPerPixel;
	public int channels;
	public int depth;
	public int colourDepth;
	public int colorType;
	public int photometric;
	public int compression;
	public int orientation;
	public boolean planar;
	public int planeCount = 1;
	public boolean tiled;
	public int tileWidth;
	public int tileHeight;
	public int tileCount;
	public boolean multiFrame;
	public int frameCount = 1;
	public boolean interlaced;
	public boolean transparent;
	public int pixelFormat;

	// resolution and scale
	public double dpiX;
	public double dpiY;
	public double resolutionX;
	public double resolutionY;
	public double yOrigResolution;
	public boolean useResolutionEqualization;
	public int requestedDpi;
	public double scale = 1.0;
	private double scaleX = 1.0;
	private double scaleY = 1.0;
	private boolean scaled;
	private int scaledWidth;
	private int scaledHeight;
	private int rotation;
	private int type;
	private int sourcePage;
	/** The component the page is shown in, when it is shown. */
	public Component canvas;

	// pages
	public int page;
	public int pageNumber;
	public int pageIndex;
	public int pageCount;
	public int requestedPage;
	public int resolvedPage;
	public boolean pageFromAttr;
	public int pageWidth;
	public int pageHeight;
	public double leftMargin;
	public double topMargin;
	public int sheetWidth;
	public int sheetHeight;
	public int renderOptions;
	public String pageFormat;
	public String renderFormat;

	// source and format
	public String pageUrl;
	public DocumentSource source;
	public DocumentSource dataSource;
	public String encodingHint;
	public int resolution;
	public String mimeType;
	public String contentType;
	public String fallbackContentType;
	public String outputContentType;
	public String outputFallbackType;
	public String format;
	public String formatName;
	public String extension;
	public String inputType;
	public long inputSize;
	public long sourceLength;
	public long sourcePosition;
	public long byteSize;
	public boolean loaded;
	public boolean complete = true;
	public Map<String, Object> attributes;

	// the filter that reads the page
	public Filter filter;
	public Filter writer;
	public FilterContext filterContext;
	public String name;
	public String label;
	public String category;

	// text pages and output naming
	public String title;
	public String fileName;
	public String displayFileName;
	public String userName;
	public String description;
	public boolean substituteFields;
	public int maxLineChars = Integer.MAX_VALUE;
	public String prefix;
	public String suffix;
	public String printPrefix;
	public String printSuffix;

	// load counters
	public long bytesReceived;
	public long bytesSent;
	public long transferTime;
	public int fontRequests;
	public int fontsCached;
	public int fontsDownloaded;
	public int imageRequests;
	public int imagesCached;
	public int imagesDownloaded;

	public ImageResult() {
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** The unscaled image width: imageWidth when set, else width. */
	public int getImageWidth() {
		return imageWidth > 0 ? imageWidth : width;
	}

	public int getImageHeight() {
		return imageHeight > 0 ? imageHeight : height;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	/** The width as the page is shown: the height when it is turned by 90 or 270 degrees. */
	public int getDisplayWidth() {
		return (rotation == 90 || rotation == 270) ? height : width;
	}

	public int getDisplayHeight() {
		return (rotation == 90 || rotation == 270) ? width : height;
	}

	public Component getCanvas() {
		return canvas;
	}

	public int getRotation() {
		return rotation;
	}

	public int getDpiX() {
		return (int) Math.round(dpiX);
	}

	public int getDpiY() {
		return (int) Math.round(dpiY);
	}

	/** The page resolution in dots an inch: the horizontal dpi, else the resolution the loader gave. */
	public int getResolution() {
		return dpiX > 0 ? (int) Math.round(dpiX) : resolution;
	}

	/** The horizontal resolution as a multiple of 72 dots an inch. */
	public double getDpiValue() {
		return getXResolution() > 0 ? getXResolution() / 72.0 : 1.0;
	}

	public double getScale() {
		return scale;
	}

	public boolean isScaled() {
		return scaled;
	}

	/** A scaled page is drawn on its device at its horizontal scale. */
	public boolean hasDeviceScale() {
		return scaled;
	}

	/** The device scale as a whole multiple (the annotation editor sizes arrow heads in whole pixels by it). */
	public int getDeviceScale() {
		return (int) Math.round(scaleX);
	}

	/** Takes the page's filter and place in its document. */
	public void attachSource(Filter filter, int pageIndex, Object owner, boolean multipleFiles, String sourceName) {
		this.filter = filter;
		this.pageIndex = pageIndex;
		this.pageNumber = pageIndex + 1;
		this.name = sourceName;
	}

	/**
	 * The settings of the viewer the page is shown in (the viewer it was read for), or null when
	 * the page was read for no viewer.
	 */
	public app.document.ViewerSettings getViewSettings() {
		return name == null ? null : app.document.ViewerSettings.getInstance(name);
	}

	/** The page a preview of the document starts at. */
	public void setSourceInfo(int sourcePage) {
		this.sourcePage = sourcePage;
	}

	/** The width the page is written at: the scaled width when one is set, else the width. */
	public int getOutputWidth() {
		return scaledWidth > 0 ? scaledWidth : width;
	}

	public int getOutputHeight() {
		return scaledHeight > 0 ? scaledHeight : height;
	}

	public void setScaledWidth(int scaledWidth) {
		this.scaledWidth = scaledWidth;
	}

	public void setScaledHeight(int scaledHeight) {
		this.scaledHeight = scaledHeight;
	}

	/** Bytes of one row: width pixels of bitDepth bits, rounded up to whole bytes. */
	public int getLineLength() {
		int w = widthOverride > 0 ? widthOverride : width;
		if (tiled && tileWidth > 0)
			w = tileWidth;
		return (int) (((long) w * Math.max(bitDepth, 1) + 7) / 8);
	}

	/**
	 * Works out the layout the decoders read: the bits a pixel from the sample size and count (one
	 * plane's worth when planar), the number of planes, and the number of tiles.
	 */
	public void computeLayout() {
		int spp = Math.max(samplesPerPixel, 1);
		if (bitsPerSample > 0)
			bitDepth = planar ? bitsPerSample : bitsPerSample * spp;
		planeCount = planar ? spp : 1;
		if (tiled && tileWidth > 0 && tileHeight > 0)
			tileCount = ((width + tileWidth - 1) / tileWidth) * ((height + tileHeight - 1) / tileHeight);
	}

	/** Same as computeLayout. */
	public void refresh() {
		computeLayout();
	}

	/** Same as computeLayout; filters call it before the page is drawn. */
	public void prepare() {
		computeLayout();
	}

	/** Marks the page loaded and complete. */
	public void finish() {
		loaded = true;
		complete = true;
	}

	public void setDpi(double dpi) {
		this.dpiX = dpi;
		this.dpiY = dpi;
	}

	public void setDpiX(int dpi) {
		this.dpiX = dpi;
	}

	public void setDpiY(int dpi) {
		this.dpiY = dpi;
	}

	public void setHorizontalDpi(double dpi) {
		this.dpiX = dpi;
	}

	public void setVerticalDpi(double dpi) {
		this.dpiY = dpi;
	}

	public double getXResolution() {
		return resolutionX > 0 ? resolutionX : dpiX;
	}

	public double getYResolution() {
		return resolutionY > 0 ? resolutionY : dpiY;
	}

	/** The resolution the page is rendered at: the horizontal dpi, or the requested dpi when none. */
	public int getTargetDpi() {
		return dpiX > 0 ? (int) dpiX : requestedDpi;
	}

	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}

	public void setScaleY(double scaleY) {
		this.scaleY = scaleY;
	}

	public void setScaled(boolean scaled) {
		this.scaled = scaled;
	}

	/** The horizontal scale the page is drawn at. */
	public double getZoom() {
		return scaleX;
	}

	public int getOffsetX() {
		return x;
	}

	public int getOffsetY() {
		return y;
	}

	/** Where the page's data starts in its source. */
	public long getOffset() {
		return sourcePosition;
	}

	/**
	 * A page is drawn doubled up when its vertical resolution is twice its horizontal one, as fax
	 * pages in normal mode are.
	 */
	public boolean isDoubleUp() {
		double xr = getXResolution(), yr = getYResolution();
		return xr > 0 && yr > 0 && Math.abs(xr - 2 * yr) < 1;
	}

	/** How many times each row is repeated when the page is doubled up. */
	public int getDoubleUpValue() {
		return isDoubleUp() ? 2 : 1;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The decoders hand the page count over as their result code. */
	public void setResultCode(int resultCode) {
		this.pageCount = resultCode;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setPageDetails(int pageCount, int pageIndex, Object owner, boolean multipleFiles, String label) {
		this.pageCount = pageCount;
		this.pageIndex = pageIndex;
		this.pageNumber = pageIndex + 1;
		this.label = label;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	private boolean isFormat(String ext, String mime) {
		return ext.equalsIgnoreCase(extension) || (mimeType != null && mimeType.toLowerCase().contains(mime))
				|| (contentType != null && contentType.toLowerCase().contains(mime));
	}

	public boolean isPdf() {
		return isFormat("pdf", "pdf");
	}

	public boolean isDocx() {
		return isFormat("docx", "wordprocessingml");
	}

	public boolean isPptx() {
		return isFormat("pptx", "presentationml");
	}

	/**
	 * A copy of this page; when rotated is set and the page is turned by 90 or 270 degrees, the
	 * copy's width and height are swapped.
	 */
	public ImageResult withRotation(boolean rotated) {
		ImageResult copy = copy();
		if (rotated && (rotation == 90 || rotation == 270)) {
			copy.width = height;
			copy.height = width;
		}
		return copy;
	}

	/**
	 * The page as a stream view: a copy of its fields, with its url as the stream and its source as
	 * the stream information.
	 */
	public ImageStreamView getStreamView(boolean copy) {
		ImageStreamView view = new ImageStreamView();
		copyTo(view);
		view.stream = pageUrl;
		view.streamInfo = source;
		return view;
	}

	/** Lets go of the filter, the sources and the attributes the page holds. */
	public void release(Object owner, String logName) {
		filter = null;
		writer = null;
		filterContext = null;
		source = null;
		dataSource = null;
		attributes = null;
	}

	protected ImageResult copy() {
		try {
			return (ImageResult) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void copyTo(ImageResult target) {
		for (java.lang.reflect.Field f : ImageResult.class.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				f.set(target, f.get(this));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
