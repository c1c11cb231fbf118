/*
 * Decodes raw image samples from a positioned byte stream into an ImageCanvas, choosing a path by
 * bits per sample. 4- and 8-bit bytes are copied in, optionally inverted, while 16-bit gray,
 * 24-bit and 32-bit samples are packed into opaque ARGB ints and written a strip of rows at a
 * time. Every other depth is treated as bilevel rows, which are turned into alternating run
 * lengths and handed to a PageBuffer. begin opens the PageBuffer and stores the listener, image,
 * canvas and filter name that decodeRows and release rely on. release closes the PageBuffer with
 * that state and clears it, and cancel sets a flag that the 24-bit and bilevel loops poll.
 */
package app.decode;

import java.util.concurrent.atomic.AtomicBoolean;

import app.document.ViewerSettings;
import app.filter.FilterContext2;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.image.PageBuffer;
import app.io.BinaryReader;
import app.io.ByteOrderReader;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.io.CacheManager;

import valritor.logging.jiLogManager;

public class ImageStripDecoder {
	private int lastRow = 0;
	private int bufferSize = 2048;
	private int bitPosition = 0;
	private int bitsPerSample;
	private int passCount = 0;
	private int dataLength = 0;
	/**
	 * Set by cancel and cleared at the start of each decodeRows call, so a cancel only stops the
	 * decode already in progress.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean();
	private StatusEvent progressEvent = null;
	private ByteOrderReader streamReader = null;
	/**
	 * Write position in the canvas byte array for 4-bit data. It grows by each call's byte count
	 * and is reset only in begin, so successive calls append.
	 */
	private int dataOffset = 0;
	/**
	 * Frame number passed to the PageBuffer. begin resets it, and decodeRows advances it after
	 * each call on a multi-frame image.
	 */
	private int frameIndex = 0;
	private PageBuffer rasterizer = new PageBuffer();
	/**
	 * Rows decoded in the current decodeRows call. It is reset at the start of each call and
	 * passed to the PageBuffer as the row index.
	 */
	private int rowCount = 0;
	private String filterName = null;
	private ImageResult image = null;
	private ImageCanvas raster = null;
	private StatusListener2 listener = null;
	private int rowLimit = 0;
	private boolean inverted = false;
	/**
	 * Run buffer for scaled canvases, reused across rows and calls. It is only ever grown, and
	 * release clears it.
	 */
	private int palette[];

	public ImageStripDecoder() {
	}

	/**
	 * Has effect only when ThreadUtil permits cancellation; otherwise the call does nothing.
	 */
	public final void cancel() {
		if (ThreadUtil.isCancelAllowed())
			this.cancelled.set(true);
	}

	public final void begin(StatusListener2 statuslistener,
			ImageResult imagedata, ImageCanvas widthData, CacheManager cache,
			Object colorTable, String filtername) throws Exception {
		this.dataOffset = 0;
		this.rasterizer.open(imagedata, cache, filtername);
		this.frameIndex = 0;
		this.filterName = filtername;
		this.image = imagedata;
		this.listener = statuslistener;
		this.raster = widthData;
		// Sets the minimum run buffer size for scaled canvases; for example, a width of 1700 gives
		// 17000 entries.
		this.rowLimit = 10 * imagedata.getWidth();
	}

	public final void release() {
		// Uses the state stored by begin before clearing it, so release must follow the last
		// decodeRows and come before the next begin.
		this.rasterizer.close(this.image, this.listener, this.raster, this.inverted, this.filterName);
		this.image = null;
		this.listener = null;
		this.raster = null;
		this.inverted = false;
		this.palette = null;
	}

	/**
	 * Reads one strip or tile starting at stream position pos into destInfo. offset is the number
	 * of data bytes to consume, bufferedHeight is the canvas row this strip starts at, and invert
	 * selects byte inversion. Every non-bilevel depth returns height; bilevel data returns the
	 * rows decoded, or 0 for multi-frame images.
	 */
	final public int decodeRows(BinaryReader reader,
			StatusListener2 statuslistener, int offset, int width, int height,
			ImageResult imageData, int pos, int bufferedHeight,
			ImageCanvas destInfo, FilterContext2 params, int bufferSize,
			int invert) throws Exception {
		// A fresh reader is created for each call; the finally block resets and drops it,
		// including on the early returns below.
		this.streamReader = new ByteOrderReader(reader, bufferSize);
		int numRows = 0;
		this.cancelled.set(false);
		int nextStripRow = 0;

		try {
			if (statuslistener != null)
				this.progressEvent = new StatusEvent(this, 4, "");

			imageData.computeLayout();
			imageData.getWidth();
			this.rowCount = 0;

			this.dataLength = offset;
			this.bitPosition = 0;
			this.lastRow = 0;
			this.bitsPerSample = imageData.bitsPerSample;
			int logColor = imageData.colorType;
			this.passCount = 0;
			// For tiled images the tile size replaces the width and height passed in.
			if (imageData.tileHeight > 0) {
				height = imageData.tileHeight;
				width = imageData.tileWidth;
			}
			// One slot more than the width covers the worst case: a zero-length first run followed
			// by one run per pixel.
			short[] runs = new short[width + 1];
			this.rasterizer.beginFrame(imageData, this.frameIndex);
			this.streamReader.seekTo(pos);

			// 4-bit samples are copied as packed bytes without unpacking, appended at dataOffset.
			if (this.bitsPerSample == 4) {
				byte[] outbuf = destInfo.getRawBytes();
				// The count is clamped to the space left in the array and to zero, so a full array
				// reads nothing rather than failing.
				int len = this.streamReader.readBytes(outbuf, this.dataOffset,
						Math.max(0, Math.min(offset, outbuf.length - this.dataOffset)));
				int start = this.dataOffset;
				int max = start + len;

				// When this setting is on, inversion is skipped for canvases that carry an index
				// table. 255 - b flips every bit of a byte, so 0x0F becomes 0xF0.
				if (PropertyAccess.isEnabled(this.filterName,
						ViewerSettings.PALETTE_SKIPS_INVERT)) {
					// invert only when there is no color map
					if (invert == 1 && (destInfo == null
							|| destInfo.getIndexes() == null)) {
						for (int x = start; x < max; x++) {
							outbuf[x] = (byte) (255 - (outbuf[x]));
						}
					}
				} else
					// invert
					if (invert == 1) {
						for (int x = start; x < max; x++) {
							outbuf[x] = (byte) (255 - (outbuf[x]));
						}
					}
				this.dataOffset += len;
				return height;
			} else if (this.bitsPerSample == 8) {
				if (destInfo.isByteBacked()) {
					byte[] outbuf = destInfo.getRawBytes();

					// Each canvas row holds width bytes; for example, bufferedHeight 64 with width
					// 800 starts at byte 51200.
					int start = bufferedHeight * width;
					int len = this.streamReader.readBytes(outbuf, start,
							Math.max(0, Math.min(offset, outbuf.length - start)));
					int max = start + len;

					if (PropertyAccess.isEnabled(this.filterName, ViewerSettings.PALETTE_SKIPS_INVERT)) {
						if (invert == 1 && (destInfo == null
								|| destInfo.getIndexes() == null)) {
							for (int x = start; x < max; x++) {
								outbuf[x] = (byte) (255 - (outbuf[x]));
							}
						}
					} else if (invert == 1) {
						for (int x = start; x < max; x++) {
							outbuf[x] = (byte) (255 - (outbuf[x]));
						}
					}
					return height;
				} else {
					// Strips of at most 100K pixels, or the whole image if smaller
					int kb = (1024 * 100);
					if (kb > width * height)
						kb = width * height;
					int min = kb / width;
					// Keeps at least one row per strip even when a single row exceeds the pixel
					// budget.
					int minStripHeight = Math.max(min, 1);
					int multiplier = minStripHeight * width;

					try {
						int bytesLeft = offset;
						int len = 0;
						byte[] tmp = new byte[multiplier];
						int h = 0;

						// len totals the bytes read, and the loop writes one strip-sized buffer
						// per pass until len reaches the requested count.
						while (len < bytesLeft) {
							len = len + this.streamReader.readBytes(tmp, 0, multiplier);

							// Progress is the share of the canvas filled before this call plus the
							// share written here; for example, bufferedHeight 0, canvas height 500
							// and h 102 report 20.
							int pixelCount = 100
									* bufferedHeight
									/ destInfo.getHeight();
							destInfo.putBytes(tmp,
									multiplier, bufferedHeight
											+ h + 1, bufferedHeight
											+ h + minStripHeight + 1,
									true);

							h += minStripHeight;

							if (statuslistener != null) {
								this.progressEvent.setMessage(""
												+ (pixelCount + 100
														* h
														/ destInfo
																.getHeight()));
								statuslistener
										.statusChanged(this.progressEvent);
							}
						}
					} catch (Exception ee) {
						// Read and write failures are logged, and the method still returns height.
						jiLogManager.handleException(filterName, ee);
					}
					return height;
				}
			}

			else if (this.bitsPerSample == 16 && logColor == 1) {
				// Only 16-bit samples with color type 1 reach this branch; other 16-bit data falls
				// through to the bilevel branch. The whole strip is read in one call.
				byte[] byteBuf = new byte[offset];
				int len = this.streamReader.readBytes(byteBuf, 0, offset);

				int kb = (1024 * 400);
				if (kb > width * height)
					kb = width * height;
				int min = kb / width;
				int minStripHeight = Math.max(min, 1);
				int multiplier = minStripHeight * width;

				int[] pixBuffer = new int[multiplier];
				int pixelStride = 0;
				int stripRows = multiplier;
				int pixelCount = 0;
				try {
					// gray value taken from the second byte of each sample
					for (int j = 0; j < len; j = j + 2) {
						// Each two-byte sample yields one gray pixel, copied into red, green and
						// blue with full alpha; a second byte of 0x80 gives 0xFF808080.
						int g = byteBuf[j + 1] & 0xff;
						pixBuffer[pixelStride++] = 0xff000000
								| (g & 0xff) << 16 | (g & 0xff) << 8
								| (g & 0xff);

						// stripRows counts down the pixels left in the strip. At zero, the buffer
						// is flushed as minStripHeight canvas rows and starts over.
						stripRows--;
						if (stripRows == 0) {
							destInfo.putPixels(pixBuffer, pixelStride,
									pixelCount, pixelCount
											+ minStripHeight - 1,
									true);
							pixelCount += minStripHeight;
							stripRows = multiplier;
							pixelStride = 0;
						}
					}
				} catch (Exception ee) {
					jiLogManager.handleException(filterName, ee);
				}
				// Flushes a partial last strip, with its row range extended to the last row of the
				// height.
				if (pixelStride > 0)
					destInfo.putPixels(pixBuffer, pixelStride, pixelCount,
							height - 1, true);

				return height;
			}

			else if (this.bitsPerSample == 24) {
				int kb = (1024 * 400);
				if (kb > width * height)
					kb = width * height;
				int min = kb / width;
				int minStripHeight = Math.max(min, 1);
				int multiplier = minStripHeight * width;

				int[] pixBuffer = new int[multiplier];
				int pixelStride = 0;
				int stripRows = multiplier;
				int pixelCount = 0;

				try {
					int bytesLeft = offset;
					byte[] tmp = new byte[multiplier * 3];
					// Loads 3 bytes per pixel for one strip and reloads after each flush, so i
					// indexes tmp while j counts bytes against offset.
					this.streamReader.readBytes(tmp, 0, multiplier * 3);

					int i = 0;
					int progress = 100 * bufferedHeight
							/ destInfo.getHeight();

					for (int j = 0; j < bytesLeft && !this.cancelled.get(); j = j + 3) {
						pixBuffer[pixelStride++] = 0xff000000 | (tmp[i] & 0xff) << 16
								| (tmp[i + 1] & 0xff) << 8 | (tmp[i + 2] & 0xff);

						i = i + 3;
						stripRows--;
						if (stripRows == 0) {
							// Row ranges here are offset by bufferedHeight plus one.
							destInfo.putPixels(pixBuffer, pixelStride, bufferedHeight + pixelCount + 1, bufferedHeight + pixelCount + minStripHeight + 1, true);
							pixelCount += minStripHeight;
							stripRows = multiplier;
							pixelStride = 0;
							i = 0;
							this.streamReader.readBytes(tmp, 0, multiplier * 3);

							if (statuslistener != null) {
								progressEvent
										.setMessage("" + (progress + 100
												* pixelCount / height));
								statuslistener.statusChanged(progressEvent);
							}
						}
					}
				} catch (Exception ee) {
					jiLogManager.handleException(filterName, ee);
				}
				if (pixelStride > 0)
					destInfo.putPixels(pixBuffer, pixelStride, bufferedHeight + pixelCount + 1,
							bufferedHeight + height + 1, true);

				return height;
			}
			else if (this.bitsPerSample == 32) {
				byte[] byteBuf = new byte[offset];
				int len = this.streamReader.readBytes(byteBuf, 0, offset);

				int kb = (1024 * 400);
				if (kb > width * height)
					kb = width * height;
				int min = kb / width;
				int minStripHeight = Math.max(min, 1);
				int multiplier = minStripHeight * width;

				int[] pixBuffer = new int[multiplier];
				int pixelStride = 0;
				int stripRows = multiplier;
				int pixelCount = 0;

				try {
					// the fourth byte of each sample is ignored
					if (invert > 4) {
						for (int j = 0; j < len; j = j + 4) {
							pixBuffer[pixelStride++] = 0xff000000
									| (255 - (byteBuf[j + 0] & 0xff)) << 16
									| (255 - (byteBuf[j + 1] & 0xff)) << 8
									| (255 - (byteBuf[j + 2] & 0xff));

							stripRows--;
							if (stripRows == 0) {
								destInfo.putPixels(pixBuffer, pixelStride, pixelCount,
										pixelCount + minStripHeight - 1, true);
								pixelCount += minStripHeight;
								stripRows = multiplier;
								pixelStride = 0;
							}
						}
					} else {
						for (int j = 0; j < len; j = j + 4) {
							pixBuffer[pixelStride++] = 0xff000000
									| (byteBuf[j + 0] & 0xff) << 16
									| (byteBuf[j + 1] & 0xff) << 8
									| (byteBuf[j + 2] & 0xff);
							stripRows--;
							if (stripRows == 0) {
								destInfo.putPixels(pixBuffer, pixelStride, pixelCount,
										pixelCount + minStripHeight - 1, true);
								pixelCount += minStripHeight;
								stripRows = multiplier;
								pixelStride = 0;
							}
						}
					}
				} catch (Exception ee) {
					jiLogManager.handleException(filterName, ee);
				}
				if (pixelStride > 0)
					destInfo.putPixels(pixBuffer, pixelStride, pixelCount,
							height - 1, true);

				return height;
			}
			/*
			 * bilevel data: each row is converted to alternating run lengths
			 * of white and black pixels
			 */
			else {
				// Rounds width up to a multiple of 8, so 100 becomes 104. The code uses this as
				// the bit count per row, dividing by 8 below to get byte offsets.
				int bytesPerRow = width + 7 & ~7;
				// For example, a row size of 104 gives 4923 rows per strip, capped at the height.
				int stripCount = Math.min(512000 / bytesPerRow, height);
				int stripBytes = stripCount * bytesPerRow;
				int stripStart = 0;
				int nextStrip = 0;
				byte[] byteBuf = new byte[stripBytes];

				while (numRows < height && !this.cancelled.get()) {
					// load the next strip of rows once the current one is used up
					if (numRows >= nextStripRow) {
						stripStart = nextStrip;
						this.bitPosition = numRows * bytesPerRow;
						// Seeks only when the stream is not already at the strip's byte offset.
						int curRow = pos + this.bitPosition / 8;
						if (this.streamReader.getStreamPosition() != curRow) {
							this.streamReader.seekTo(curRow);
						}
						int actualBytesRead = this.streamReader.readBytes(byteBuf, 0, stripBytes);
						nextStripRow = stripStart + stripCount;
						nextStrip += stripCount;

						if (PropertyAccess.isEnabled(this.filterName, ViewerSettings.PALETTE_SKIPS_INVERT)) {
							if (invert == 1 && (destInfo == null || destInfo.getIndexes() == null)) {
								for (int i = 0; i < actualBytesRead; i++) {
									byteBuf[i] = (byte) (255 - byteBuf[i]);
								}
							}
						} else if (invert != 0) {
							for (int i = 0; i < actualBytesRead; i++) {
								byteBuf[i] = (byte) (255 - byteBuf[i]);
							}
						}
					}

					int lastBit = 0;
					short curRowCount = 0;
					int subRowIdx = 0;
					int bitNo = 7;
					// Rows start on byte boundaries because the row width is padded to a multiple
					// of 8.
					int bufIdx = (numRows - stripStart) * bytesPerRow / 8;
					// Bits are read most significant first, so bit 7 is the leftmost pixel.
					int rawBuf = byteBuf[bufIdx++] & 0xff;

					for (int i = 0; i < runs.length; i++) {
						runs[i] = 0;
					}

					// loop through the line a bit at a time
					for (int i = 0; i < width; i++) {
						int test = 1 & rawBuf >>> bitNo--;
						if (bitNo < 0) {
							bitNo = 7;
							// This byte is not masked, but only bits 0 to 7 are tested, so sign
							// extension does not change the result.
							rawBuf = byteBuf[bufIdx++];
						}
						// This pixel different from last?
						if (test != lastBit) {
							// Runs alternate starting from bit 0, so a row beginning with 1
							// records a zero-length first run. Bits 1,1,0 give runs 0,2,1, and
							// bits 0,0,1,1,1,0 give 2,3,1.
							runs[subRowIdx++] = curRowCount;
							lastBit = test;
							curRowCount = 0;
						}
						curRowCount++;
					}

					// Write last run
					if (curRowCount > 0 && subRowIdx < runs.length) {
						runs[subRowIdx++] = curRowCount;
					}

					// Scaled canvases receive the runs as ints with the absolute canvas row;
					// unscaled canvases receive the short runs with the per-call row index.
					if (destInfo.isScaled()) {
						if (this.palette == null || this.palette.length < subRowIdx) {
							this.palette = new int[Math.max(rowLimit, subRowIdx)];
						}

						for (int k = 0; k < subRowIdx; k++) {
							this.palette[k] = runs[k];
						}
						rasterizer.writeFilteredRuns(this.palette, subRowIdx, bufferedHeight
								+ numRows, this.rowCount, this.frameIndex,
								imageData, destInfo, true);
					} else {
						rasterizer.writeRuns(runs, subRowIdx,
								this.rowCount, this.frameIndex, destInfo, imageData);
					}

					numRows++;
					this.rowCount++;
				}
			}

		} finally {
			// Runs on every exit, including the early returns and exceptions.
			this.streamReader.reset();
			this.streamReader = null;
		}

		// Reached only from the bilevel branch. Multi-frame images advance the frame, report
		// progress as a percent of frames (frame 2 of 4 reports 50) and return 0.
		if (imageData.multiFrame) {
			this.frameIndex++;
			if (statuslistener != null) {
				this.progressEvent.setMessage(""
								+ 100 * this.frameIndex
										/ imageData.frameCount);
				statuslistener.statusChanged(this.progressEvent);
			}

			return 0;
		}

		return numRows;
	}

}
