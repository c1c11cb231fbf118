package app.image;

import ji.v1event.StatusListener2;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Takes the run-length rows a bilevel decoder produces and writes them into the page canvas. Rows
 * of a strip image follow one another; rows of a tiled image are placed at their tile, whose
 * number beginFrame gives.
 */
public class PageBuffer {

	private int block;
	private int tilesAcross = 1;

	/**
	 * Starts a page.
	 */
	public void open(ImageResult image, CacheManager cache, String source) {
		this.block = 0;
		this.tilesAcross = 1;
		if (image != null && image.tiled && image.tileWidth > 0)
			this.tilesAcross = Math.max(1, (image.getWidth() + image.tileWidth - 1) / image.tileWidth);
	}

	/**
	 * Starts a block of rows: a tile, strip, frame or plane, by its number.
	 */
	public void beginFrame(ImageResult image, int block) {
		this.block = block;
	}

	/** The canvas row of row rowIndex of the current block. */
	private int pageRow(ImageResult image, int rowIndex) {
		return (block / tilesAcross) * image.tileHeight + rowIndex;
	}

	private boolean isTiled(ImageResult image) {
		return image != null && image.tiled && image.tileWidth > 0 && image.tileHeight > 0;
	}

	/**
	 * Writes one row of count runs (white first). Strip rows follow the rows written before; a
	 * tile row goes to row rowIndex of the current tile.
	 */
	public void writeRuns(short[] runs, int count, int rowIndex, int block, ImageCanvas canvas, ImageResult image)
			throws Exception {
		if (canvas == null)
			return;
		if (isTiled(image)) {
			canvas.setXOffset((this.block % tilesAcross) * image.tileWidth);
			canvas.writeShortRow(pageRow(image, rowIndex), runs, count);
		} else {
			canvas.writeShorts(runs, count);
		}
	}

	/**
	 * Writes one row of count int runs (white first) at canvas row row, or for a tiled image at
	 * row rowIndex of the current tile.
	 */
	public void writeFilteredRuns(int[] runs, int count, int row, int rowIndex, int block, ImageResult image,
			ImageCanvas canvas, boolean flush) throws Exception {
		if (canvas == null)
			return;
		int y = row;
		if (isTiled(image)) {
			canvas.setXOffset((this.block % tilesAcross) * image.tileWidth);
			y = pageRow(image, rowIndex);
		}
		canvas.putRunsInt(runs, count, y, false, flush);
	}

	/**
	 * Ends the page: the canvas is refreshed and the page marked loaded.
	 */
	public void close(ImageResult image, StatusListener2 listener, ImageCanvas canvas, boolean filtered, String source) {
		try {
			if (canvas != null)
				canvas.refresh(true);
		} catch (Exception e) {
			jiLogManager.handleException(source, e);
		}
		if (image != null)
			image.loaded = true;
	}
}
