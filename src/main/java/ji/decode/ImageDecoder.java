/*
 * Decodes raw pixel data, read through a zlib-inflating source, into an image canvas, choosing a
 * conversion path by the image's bit depth. setup stores the per-slot state and opens the page
 * buffer, decodeImage is then called for each strip or pass, and release closes the page buffer
 * and drops the stored references. Depths 1, 2, 4, 8, 24, 32 and single-sample 16 each have a
 * branch that converts the data and returns the canvas height. Any other depth falls through to a
 * loop that reads the data as packed one-bit rows, turns each row into run lengths and hands them
 * to the page buffer until the height is reached or cancel is requested. dataOffset, passIndex and
 * the lazily allocated lineBuffer carry over between calls.
 */
package ji.decode;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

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

/**
 * Holds state across calls for one slot, so setup must come before decodeImage and release after
 * the last call for that slot.
 */
public class ImageDecoder
    {
    // efficient cancel mechanism - the next image the same decoder instance decodes
    // would reset cancelled = false
	private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Created in decodeImage only when a listener is passed, and every later status update is
     * guarded by the same non-null listener check.
     */
    private StatusEvent progress = null;	// to update decoding progress

    /**
     * Reset to 0 by setup and advanced by the bytes read in the 1-bit and 4-bit branches; the
     * 4-bit branch also uses it as the write position in the canvas's raw bytes, so successive
     * calls append after earlier data.
     */
    private int dataOffset			 = 0;
    /**
     * Reset by setup and incremented after each call on a planar image; it is passed to beginFrame
     * and the run writers, and gives the reported percentage as 100 * passIndex / planeCount.
     */
    private int passIndex			 = 0;
    /**
     * Opened in setup, told of each new frame in decodeImage and closed in release.
     */
    private PageBuffer pixelFilter	 = new PageBuffer();

    /**
     * Reset at the start of every decodeImage and advanced with y, so it counts the rows the run
     * loop has written in the current call.
     */
    private int rowIndex = 0;
    /**
     * Used as the key for every PropertyAccess lookup and for exception logging.
     */
    private String imageFormat				 = null;
    /**
     * These stored values are only handed back to the page buffer in release; decodeImage works on
     * its own rs, listener and canvas arguments.
     */
    private ImageResult imageInfo			 = null;
    private ImageCanvas pixelBuffer			 = null;
    private StatusListener2 progressListener = null;

    /**
     * Set by setup to ten times the line length, e.g. a line length of 300 gives 3000, and used as
     * the size of lineBuffer when it is allocated.
     */
    private int lineCacheSize = 0;
    /**
     * Allocated on the first row written to an alpha canvas and reused by later rows and calls;
     * this field is separate from the CacheManager passed to setup under the same name.
     */
    private int [] lineBuffer				 = null;


    //******************************************************************************************************}
    // requests the running decode loop to stop; only honoured on the main thread
    public final void cancel()
        {
        // A call from any other thread has no effect, and because decodeImage clears the flag when
        // it starts, a cancel made before a decode begins is lost.
        if (ThreadUtil.isMainThread())
            cancelled.set(true);
        }

    //******************************************************************************************************}
    // called to initialize the instance of this class.
    public final void setup(StatusListener2 listener, ImageResult rs, ImageCanvas pixelBuffer, CacheManager lineBuffer, String imageFormat) throws Exception
        {
        // The offset is cleared before the page buffer is opened, so a new slot starts writing at
        // the beginning of the raw canvas bytes.
        dataOffset = 0;
        this.pixelFilter.open(rs, lineBuffer, imageFormat);

        passIndex 		= 0;
        this.imageFormat    = imageFormat;
        this.imageInfo		= rs;
        progressListener	= listener;
        this.pixelBuffer	= pixelBuffer;

        // This is measured in ints, because it sizes the int lineBuffer used for alpha rows.
        lineCacheSize = 10 * rs.getLineLength();
        }

    // called to cleanup upon processing the current slot (frame, page, etc.)
    public final void release()
        {
        // close receives the stored fields, so it must run before they are cleared below.
        pixelFilter.close(imageInfo, progressListener, pixelBuffer, false, imageFormat);

        imageInfo		 = null;
        progressListener = null;
        pixelBuffer		 = null;

        // Clearing the buffer makes the next alpha row allocate a new one sized by the
        // lineCacheSize of the next setup.
        lineBuffer 		 = null;
        }

    /**
     * Returns canvasHeight from each fixed-depth branch; the run loop returns the number of rows
     * it wrote, or 0 when the image is planar.
     */
    public final int decodeImage(BinaryReader binaryStream, StatusListener2 listener, int streamBytesTotal, int canvasWidth, int canvasHeight,
                           ImageResult rs, int streamOffset, int lineIndex, ImageCanvas canvas, FilterContext2 context,
                           int streamBufferSize, int photometric) throws Exception
        {
        // A new source is built for each call, with streamBufferSize as the reader buffer and
        // streamBytesTotal as the size of each compressed input chunk.
        InflaterSource binarySource  = new InflaterSource(binaryStream, streamBufferSize, streamBytesTotal);
        int y = 0;
        int bitLength  = streamBytesTotal * 8;
    	int substitute_length	 = 8;
    	int substitute_cue		 = Math.min(Math.max(canvasHeight / 15, 16), canvasHeight);

		// Clears any earlier cancel so that only a cancel issued during this call can stop the run
		// loop.
		cancelled.set(false);
        Object bitReader = null;

    	// Has width + 1 slots because each row starts counting colour 0, so a row beginning with a
    	// 1 bit records a zero-length run first; an 8-pixel row 10101010 yields 0,1,1,1,1,1,1,1,1,
    	// which is nine runs.
    	short [] bitRuns    		= new short[canvasWidth + 1];
        byte[] bgrValues	 		= new byte[canvasWidth];
        int limit 					= 0;
        int y1 						= 0;
        int fakeOffset    		    = 0;
        int binaryBytesRead 		= 0;
        int reverseBits 			= 0;
        int reverseBuffer			= 0;
        int bytesReaderOffset 		= 0;
        int bif_size 				= 0;
        int bytes_offset 			= 0;
        int coffset 				= 0;
        Object reader 				= null;
        Object blockReader 			= null;
        int lim 					= 0;
        int chunkEnd    			= 0;	// first line not covered by the current chunk

        try  {
    		if (listener != null)
    	    	progress = new StatusEvent(this, 4, "");

    		rs.refresh();

    		rs.getLineLength();

    		if (rs.width > 0) {
    			int width = rs.width;
    		}

    		if (rs.height > 0) {
    			int height = rs.height;
    		}

            // Rows are counted from zero for each call; absolute positions come from lineIndex
            // where needed.
            rowIndex = 0;

            int bitDepth = rs.bitDepth;
            int samplesPerPixel = rs.samplesPerPixel;
            int offsetY = 0;

            // When the image reports a height, its width and height replace the canvas sizes
            // passed in, and every branch below uses them.
            if (rs.height > 0) {
                canvasHeight = rs.height;
                canvasWidth = rs.width;
            }

            // Marks the frame for this pass before any rows are read.
            this.pixelFilter.beginFrame(rs, passIndex);

    		// Positions the underlying compressed reader; the inflater only sees bytes read after
    		// this point.
    		binarySource.seek(streamOffset);

    		// Reads the whole image in one call and converts each packed row into alternating run
    		// lengths for the canvas.
    		if (bitDepth == 1)  {
    			// The + binds before the mask, so the width is rounded up to a whole byte: a width
    			// of 10 gives 16 / 8 = 2 bytes per row.
    			int lineBytes = (canvasWidth + 7 & ~7) / 8;
    			byte[] binaryLine = new byte[lineBytes * canvasHeight];
    			int bytesRead = binarySource.read(binaryLine, 0, lineBytes * canvasHeight);

    			// With the greyscale fix enabled, inversion also requires the canvas to have no
    			// index table; otherwise the photometric setting and a photometric value of 1 are
    			// enough.
    			int invert = 0;

    			if (PropertyAccess.isEnabled(imageFormat, ViewerSettings.tiffPhotometricGreyscaleFix))   {
    				if (PropertyAccess.isEnabled(imageFormat, ViewerSettings.photometric) && rs.photometric == 1) {
    					if ((canvas == null) || (canvas.getIndexes() == null))
    						invert = 1;
    				}
    			}
    			else if (PropertyAccess.isEnabled(imageFormat, ViewerSettings.photometric) && rs.photometric == 1)
    				invert = 1;

    			// Maps colour c to binaryBitRuns[c + 1], so 0 becomes 1 and 1 becomes 0, toggling
    			// the colour being counted.
    			int [] binaryBitRuns = new int[3];
    			binaryBitRuns[0] = 0;
    			binaryBitRuns[1] = 1;
    			binaryBitRuns[2] = 0;
                short[] lineRuns = new short[canvasWidth*2];
                int itry = 0;
                int col = 0;

    			for (int row = 0; row < canvasHeight; row++)    {
    				// With inversion the first run counts 1 bits instead of 0 bits.
    				int binaryColor = invert != 0 ? 1 : 0;

                    short run = 0;
    				int itest = 0;

                    // Stops at the end of the row's bytes or once the closed runs cover the width;
                    // itest counts only runs already recorded.
                    for (int k = lineBytes * row; k < lineBytes * (row + 1) && itest < canvasWidth; k++)   {
                        for (int bit = 7; bit >= 0; bit--)   {
                            // A bit of the other colour closes the current run, which is
                            // zero-length if the row starts with that colour.
                            if (((binaryLine[k] >>> bit) & 0x01) != binaryColor)   {
                                lineRuns[itry++] = run;
                                itest += run;
                                run = 0;
                                binaryColor = binaryBitRuns[binaryColor + 1];
                            }
                            run++;
                        }
                    }

                    // Example: width 10, row bits 11110000 00000000 and starting colour 0 give a
                    // zero run, then a run of 4, and then the open run spans the remaining bits
                    // including the padding, so 10 - 4 = 6 is appended, giving 0, 4, 6.
                    if (itest < canvasWidth)
                        {
                        // make sure the last run is also there...
                        lineRuns[itry++] = (short)(canvasWidth - itest);
                        }

                    // Each row's runs are written before the counter is reset for the next row.
                    canvas.writeShorts(lineRuns, itry);
                    itry = 0;
    			}

    			this.dataOffset += bytesRead;
    			return canvasHeight;
    		}
            else if (bitDepth == 2) {
    			// Unpacks four 2-bit samples per byte, high bits first, and scales them to 0..255
    			// by multiplying by 85, or to 255 - 85s when inverted.
    			byte [] destination_buffer = canvas.getRawBytes();
    			// A width of 5 gives (8) / 4 = 2 bytes per row.
    			int line_bytes = (canvasWidth + 3 & ~3) / 4;
    			byte[] binaryBuffer = new byte[line_bytes * canvasHeight];
    			binarySource.read(binaryBuffer, 0, line_bytes * canvasHeight);

    			int invert = 0;

    			if (PropertyAccess.isEnabled(this.imageFormat, ViewerSettings.tiffPhotometricGreyscaleFix)) {
    				if (PropertyAccess.isEnabled(this.imageFormat, ViewerSettings.photometric) && rs.photometric == 1) {
    					if ((canvas == null) || (canvas.getIndexes() == null))
    						invert = 1;
    				}
    			}
    			else if (PropertyAccess.isEnabled(this.imageFormat, ViewerSettings.photometric) && rs.photometric == 1)
    				invert = 1;

    			// The output position runs on across rows and every sample of every source byte is
    			// written, so the raw buffer must hold line_bytes * 4 * height bytes.
    			int byteOffset = 0;
    			for (int row = 0; row < canvasHeight; row++)  {
    				for (int i = line_bytes * row; i < line_bytes * (row + 1); i++) 	{
    					for (int j = 6; j >= 0;  j -= 2)  {
    						int sample = (binaryBuffer[i] >>> j) & 0x03;
    						if (invert != 0)   {
    							// 0 255
    							//		1 170
    							//			2 85
    							//				3 0
    							destination_buffer[byteOffset++] = (byte)(255 - sample * 85);
    						}
    						else
    							destination_buffer[byteOffset++] = (byte)(sample * 85);
    					}

    				}
    			}
                return canvasHeight;
            }
            else if (bitDepth == 4)  {
    			// The packed 4-bit bytes are read straight into the raw canvas bytes at dataOffset
    			// without being unpacked; the width is rounded up to an even count, so a width of
    			// 7 reads 8 * height / 2 bytes.
    			byte [] destination_buffer = canvas.getRawBytes();
    			int line_bytes = canvasWidth;
    			int remainder = canvasWidth % 2;

    			if (remainder > 0)
    				line_bytes += 2 - remainder;
    			int bytesRead = binarySource.read(destination_buffer, this.dataOffset, line_bytes * canvasHeight / 2);

    			int start = this.dataOffset;
    			int jend = start + bytesRead;

    			// 255 - b flips both nibbles at once, e.g. 0x3A becomes 0xC5, i.e. 3 becomes 12
    			// and 10 becomes 5. This check uses the photometric argument, not rs.photometric,
    			// and not the photometric setting.
    			if (PropertyAccess.isEnabled(this.imageFormat, ViewerSettings.tiffPhotometricGreyscaleFix))	 {
    				if (photometric == 1 && ((canvas == null) || (canvas.getIndexes() == null))) {
    					for (int j = start; j < jend; j++)
    						destination_buffer[j] = (byte)(255 - destination_buffer[j]);
    				}
    			}
    			else if (photometric == 1)  {
    				for (int j = start; j < jend; j++)
    					destination_buffer[j] = (byte)(255 - destination_buffer[j]);
    			}

                this.dataOffset += bytesRead;
                return canvasHeight;
            }
            else if (bitDepth == 8)  {
    			// For byte-backed canvases the data is read directly into the raw bytes starting
    			// at row lineIndex, capped by the room left; with width 100, lineIndex 20 and a
    			// 10000-byte buffer it reads at most 8000 bytes from offset 2000.
    			if (canvas.isByteBacked()) {
    				byte [] destination_buffer = canvas.getRawBytes();
    				int bytesRead	  = binarySource.read(destination_buffer, lineIndex * canvasWidth, Math.min(canvasWidth * canvasHeight, destination_buffer.length - lineIndex * canvasWidth));

    				int i 	 = lineIndex * canvasWidth;
    				int iend = i + bytesRead;

    				// With the fix enabled the branch returns here, so the plain photometric check
    				// below applies only when the fix is off.
    				if (PropertyAccess.isEnabled(imageFormat, ViewerSettings.tiffPhotometricGreyscaleFix)) {
    					if (photometric == 1 && ((canvas == null) || (canvas.getIndexes() == null))) {
    						for (; i < iend; i++)
                				destination_buffer[i] = (byte)(255 - destination_buffer[i]);
    					}
    					return canvasHeight;
    				}
    				if (photometric == 1)	{
    					for (; i < iend; i++)
    						destination_buffer[i] = (byte)(255 - destination_buffer[i]);
    				}

    				return canvasHeight;
    			}

                // Greyscale or Palette image support
    			int blockSize = 100 * 1024;
    			// The block is capped at the pixel count and holds at least one row; a width of
    			// 1000 gives 102 rows, or 102000 bytes per read.
    			if (blockSize > canvasWidth * canvasHeight)
    				blockSize = canvasWidth * canvasHeight;

    			int linesPerBlock = Math.max(blockSize / canvasWidth, 1);
    			int blockBytes = linesPerBlock * canvasWidth;
    			int sp = 0;

    			try	 {
    				int totalRead = 0;
    				byte[] blockSingleBPS = new byte[blockBytes];

                    // Stops when every pixel has been read or when the source returns no bytes,
                    // which it signals with -1 at the end of the stream.
                    while (totalRead < canvasWidth * canvasHeight)   {
                        int bytesRead = binarySource.read(blockSingleBPS, 0, blockBytes);
                        if (bytesRead <= 0)
                            break;
                        totalRead += bytesRead;

                        // Each block is put at the rows starting at lineIndex + sp + 1 and
                        // spanning linesPerBlock rows.
                        canvas.putBytes(blockSingleBPS, bytesRead, lineIndex + sp + 1, lineIndex + sp + linesPerBlock + 1, true);
                        sp += linesPerBlock;

                        // The message is 100 * lineIndex / width plus 100 * sp / width, both
                        // divided by the canvas width.
                        if (listener != null) {
                            int ndx = streamBytesTotal / 20;
                            int done = 100 * lineIndex / canvas.getWidth();
                            progress.setMessage("" + (done + 100 * sp / canvas.getWidth()));
                            listener.statusChanged(progress);
                        }
                    }
                    return canvasHeight;
    			} catch (Exception e) {
                    jiLogManager.handleException(imageFormat, e);
                    return canvasHeight;
                }
    		}
            else if (bitDepth == 16 && samplesPerPixel == 1) {
                // a greyscale 16bpp image: only the second byte of each sample is used
                byte[] readBuffer = new byte[streamBytesTotal];
                // The whole stream is read into memory in one call before any pixel is built.
                int readCount = binarySource.read(readBuffer, 0, streamBytesTotal);

            	int blockSize = 400 * 1024;
            	if (blockSize > canvasWidth * canvasHeight)
            		blockSize = canvasWidth * canvasHeight;
            	// Flushes happen every cacheSize rows; a width of 1000 gives 409 rows, so the int
            	// buffer holds 409000 pixels.
            	int cacheSize = Math.max(blockSize / canvasWidth, 1);
            	int bufferSize = cacheSize * canvasWidth;

            	int [] buffer = new int[bufferSize];

    			int i = 0;
    			int c = bufferSize;
    			int streamPos 	  = 0;

                try {
                    for (int zz = 0; zz < readCount; zz += 2) {
                        int value = readBuffer[zz + 1] & 0xFF;

                     	// The grey value is copied into red, green and blue with full alpha, so
                     	// 0x7F becomes 0xFF7F7F7F.
                     	buffer[i++] = 0xFF000000 | (value & 0xFF) << 16 | (value & 0xFF) << 8 | value & 0xFF;

                        // c counts down from the buffer size; when it reaches zero the full buffer
                        // is put as rows streamPos to streamPos + cacheSize - 1.
                        if (--c == 0) {
                            canvas.putPixels(buffer, i, streamPos, streamPos + cacheSize - 1, true);
                            streamPos += cacheSize;
                            c = bufferSize;
                            i = 0;
                        }
                    }
                }
                catch (Exception e) {
                    jiLogManager.handleException(imageFormat, e);
                }

                // Any partly filled buffer goes out as the rows from streamPos to the last row.
                if (i > 0)
                    canvas.putPixels(buffer, i, streamPos, canvasHeight - 1, true);
                return canvasHeight;
            }
            else if (bitDepth == 24) {
            	// When the image is larger than the block, the block is rounded down to whole
            	// rows; a width of 1000 gives 409000 pixels, or 1227000 bytes per read.
            	int blockSize = 400 * 1024;
            	if (blockSize > canvasWidth * canvasHeight)
            		blockSize = canvasWidth * canvasHeight;
            	else if (blockSize < canvasWidth * canvasHeight)	// else blockSize can be a multiple of a row
            		blockSize = Math.max(blockSize / canvasWidth, 1) * canvasWidth;
            	int byteCount = blockSize * 3;
            	int remaining = streamBytesTotal;

                try {
                    int [] clr = new int[blockSize];
                    byte[] cls = new byte[byteCount];			// buffer of "R,G,B" values
                    // Integer division drops any partial pixel at the end of a read.
                    int pixelsRead = binarySource.read(cls, 0, byteCount) / 3;

                    int i = 0;
                    int k = 0;
                    int pixelPos = 0;

    				while (pixelPos < canvasWidth * canvasHeight) {
    					clr[i++] = 0xFF000000 | (cls[k] & 0xFF) << 16 | (cls[k + 1] & 0xFF) << 8 | cls[k + 2] & 0xFF;

    					k += 3;
    					remaining -= 3;

                        // When every pixel from the last read has been converted they are put at
                        // pixelPos, and the buffer is refilled only if pixels remain.
                        if (i == pixelsRead)   {
    	                    canvas.putPixels(clr, pixelsRead, pixelPos, pixelPos + i - 1, true);
                            pixelPos += i;
                            i = 0;
                            k = 0;
                            if (pixelPos < canvasWidth * canvasHeight)
                            	pixelsRead = binarySource.read(cls, 0, byteCount) / 3;
                            }
                    }

                    // draw the last junk from the buffer
                    if (i > 0)
                        canvas.putPixels(clr, clr.length, pixelPos, pixelPos + i, true);
                    return canvasHeight;
                }
    			catch (Exception e)	{
                    jiLogManager.handleException(imageFormat, e);
                    return canvasHeight;
                }
            }
            else if (bitDepth == 32) {
                // Each pixel takes four bytes, of which only the first three are used; when
                // photometric is above 4 each is inverted, so 0x10, 0x20, 0x30 become 0xFFEFDFCF.
                byte[] readBuffer = new byte[streamBytesTotal];
                int readCount = binarySource.read(readBuffer, 0, streamBytesTotal);

            	int blockSize = 400 * 1024;
            	if (blockSize > canvasWidth * canvasHeight)
            		blockSize = canvasWidth * canvasHeight;
            	int cacheSize = Math.max(blockSize / canvasWidth, 1);
            	int bufferSize = cacheSize * canvasWidth;

            	int [] buffer = new int[bufferSize];

    			int i = 0;
    			int c = bufferSize;
    			int streamPos 	  = 0;

                try {
                    if (photometric > 4) {
                        for (int zz = 0; zz < readCount; zz += 4) {
                            buffer[i++] = 0xFF000000 | (255 - (readBuffer[zz] & 0xFF)) << 16
                                    | (255 - (readBuffer[zz + 1] & 0xFF)) << 8 | (255 - (readBuffer[zz + 2] & 0xFF));
                            if (--c == 0) {
                                canvas.putPixels(buffer, i, streamPos, streamPos + cacheSize - 1, true);
                                streamPos += cacheSize;
                                c = bufferSize;
                                i = 0;
                            }
                        }
                    }
                    else {
                        for (int zz = 0; zz < readCount; zz += 4) {
                            buffer[i++] = 0xFF000000 | (readBuffer[zz] & 0xFF) << 16 | (readBuffer[zz + 1] & 0xFF) << 8
                                    | readBuffer[zz + 2] & 0xFF;
                            if (--c == 0) {
                                canvas.putPixels(buffer, i, streamPos, streamPos + cacheSize - 1, true);
                                streamPos += cacheSize;
                                c = bufferSize;
                                i = 0;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    jiLogManager.handleException(imageFormat, e);
                }

                // Any partly filled buffer goes out as the rows from streamPos to the last row.
                if (i > 0)
                    canvas.putPixels(buffer, i, streamPos, canvasHeight - 1, true);
                return canvasHeight;
            }

            // bilevel image read in chunks of lines and converted line by line into runs
            int paddedWidth = canvasWidth + 7 & ~7;
            int lines_per_chunk = Math.min(512000 / paddedWidth, canvasHeight);
            int chunkBytes = lines_per_chunk * paddedWidth / 8;
            int chunkStart = 0;
            int nextChunkStart = 0;
            // The extra byte keeps the row loop in bounds: after the last bit of a row ending on a
            // byte boundary it reads one byte ahead, which for the last row of a chunk is index
            // chunkBytes.
            byte [] bytesRead = new byte[chunkBytes + 1];
            int ex = canvasWidth + 7 & ~7;

            // A cancel stops the loop only between rows; rows already written stay on the canvas.
            while (y < canvasHeight && !cancelled.get()) {
                // A new chunk is read whenever y passes the rows the buffer holds, with chunkStart
                // marking its first row.
                if (y >= chunkEnd) {
                    chunkStart = nextChunkStart;
                    // Only the first chunk may seek; later chunks follow on from where the
                    // previous read stopped.
                    int position = streamOffset + y * ex / 8;
                    if (y == 0 && binarySource.position() != position)
                        binarySource.seek(position);

                    // The count may be short or -1, and inversion touches only the bytes actually
                    // read.
                    int count = binarySource.read(bytesRead, 0, chunkBytes);
                    chunkEnd = chunkStart + lines_per_chunk;
                    nextChunkStart += lines_per_chunk;

                    // With the fix, inversion requires photometric 1 and no index table; otherwise
                    // any nonzero photometric inverts.
                    if (PropertyAccess.isEnabled(imageFormat, ViewerSettings.tiffPhotometricGreyscaleFix)) {
                        if (photometric == 1 && ((canvas == null) || (canvas.getIndexes() == null))) {
                            for (int col = 0; col < count; col++)
                                bytesRead[col] = (byte)(255 - bytesRead[col]);
                        }
                    }
                    else if (photometric != 0) {
                        for (int col = 0; col < count; col++)
                            bytesRead[col] = (byte)(255 - bytesRead[col]);
                    }
                }

                // Every row starts by counting 0 bits, so a row beginning with a 1 bit records a
                // zero-length run first.
                int binaryColor = 0;
                short run = 0;
                int runCount = 0;
                int col = 7;
                // Byte index of the row within the chunk: with y 5, chunkStart 0 and ex 16 this is
                // 10.
                int k = (y - chunkStart) * ex / 8;
                // The mask here and its absence when refilling below make no difference, because
                // at most seven right shifts and the & 1 only ever see the low eight bits.
                int current = bytesRead[k++] & 0xFF;

                // Runs from the previous row are cleared first.
                for (int n = 0; n < bitRuns.length; n++)
                    bitRuns[n] = 0;

                for (int x = 0; x < canvasWidth; x++)
                    {
                    // Bits are taken most significant first, and the next byte is loaded as soon
                    // as the eighth bit of the current one has been used.
                    int testBinaryBuffer = 1 & current >>> col--;

                    if (col < 0)
                      {
                      col = 7;
                      current = bytesRead[k++];
                      }

                    if (testBinaryBuffer != binaryColor)
                      {
                      bitRuns[runCount++] = run;
                      binaryColor = testBinaryBuffer;
                      run = 0;
                      }

                    run++;
                    }

                // The run still open at the end of the row is always recorded, since it holds at
                // least one pixel.
                if (run > 0)
                    bitRuns[runCount++] = run;

                // Alpha canvases go through the filtered writer, which takes int runs and the
                // absolute line lineIndex + y; other canvases take the short runs directly.
                if (canvas.hasAlpha()) {
                    if (lineBuffer == null)
                        lineBuffer = new int[lineCacheSize];
                    for (int n = 0; n < runCount; n++)
                        lineBuffer[n] = bitRuns[n];
                    this.pixelFilter.writeFilteredRuns(lineBuffer, runCount, lineIndex + y, rowIndex, passIndex, rs, canvas, true);
                }
                else {
                    this.pixelFilter.writeRuns(bitRuns, runCount, rowIndex, passIndex, canvas, rs);
                }

                // y and rowIndex advance together, so they stay equal within a call.
                y++;
                rowIndex++;
            }
        }
        finally   {
            // Runs on every exit, including the early returns of the depth branches, so the source
            // is reset and its inflater ended each call.
            binarySource.close();
            bgrValues    = null;
            bitRuns     = null;

    		reader 	  	    = null;
            bitReader    	= null;
            blockReader 	= null;
            }

        // Reached only by the run loop, since every other branch returns inside the try; for
        // planar images it reports progress, e.g. 33 after the first of three planes, and returns
        // 0 instead of the row count.
        if (rs.planar)
            {
            passIndex++;
            if (listener != null)
                {
                progress.setMessage("" + 100 * passIndex / rs.planeCount);
                listener.statusChanged(progress);
                }
            return 0;
        }
        // After a cancel this is the number of rows written before the loop stopped.
        return y;			// returns the number of lines just processed
        }

    //******************************************************************************************************}
    // reads inflated (zlib) data from the underlying stream
    public class InflaterSource
        {
        private ByteOrderReader source;
        private Inflater inflater = new Inflater();
        private byte[] inputBuffer;
        /**
         * Number of compressed bytes last passed to the inflater.
         */
        private int inputLength;

        /**
         * bufferSize sizes the reader's own buffer; inputBufferSize sets how many compressed bytes
         * each refill requests.
         */
        public InflaterSource(BinaryReader source, int bufferSize, int inputBufferSize) throws Exception
            {
            this.source = new ByteOrderReader(source, bufferSize);
            inputBuffer  = new byte[inputBufferSize];
            }


        /**
         * Checks its arguments as InputStream.read does, returns 0 for a zero length, and
         * otherwise keeps inflating until the requested length is filled.
         */
        public final int read(byte[] readBuffer, int start, int length) throws Exception
    		{
    		if (readBuffer == null)
    			throw new NullPointerException();
    		if (start < 0 || length < 0 || length > readBuffer.length - start)
    			throw new IndexOutOfBoundsException();

    		if (length == 0)
    			return 0;

    		try  {
    			int returnCode = 0;
    			int total = 0;

    			// fills the buffer: one inflate call may give fewer bytes than asked for
    			while (total < length) {
    				// inflate returns 0 when it needs more input, a dictionary, or has finished,
    				// so the inner loop checks which case applies before retrying.
    				while ((returnCode = inflater.inflate(readBuffer, start + total, length - total)) == 0) {
                	// At the end of the compressed data, or when a dictionary is needed, the bytes
                	// gathered so far are returned, or -1 if there are none.
                	if (inflater.finished() || inflater.needsDictionary())
    					return total > 0 ? total : -1;

    				// fillInput throws EOFException when the reader has nothing left, so truncated
    				// data ends the read with an exception rather than a short count.
    				if (inflater.needsInput())
    					fillInput();
    				}
    				total += returnCode;
    			}
    			return total;
    		} catch(DataFormatException e) 	{
    			String s = e.getMessage();

    			// Format errors reach the caller as IOException, keeping the inflater's message
    			// when it has one.
    			throw new IOException(s != null? s : "Invalid data format");
    			}
    		}

        /**
         * Moves only the compressed reader; the inflater and any input already given to it are
         * left as they are.
         */
        public final void seek(long seek) throws Exception
            {
            this.source.seekTo(seek);
            }
        public final long position() throws Exception
            {
            return this.source.getStreamPosition();
            }

        /**
         * After end the inflater cannot be used again, so the source serves a single decodeImage
         * call.
         */
        public final void close()
            {
            this.source.reset();
            this.inflater.end();
            }

        private void fillInput() throws Exception
            {
            // Requests up to a full input buffer from the reader; -1 means the reader has no more
            // data.
            this.inputLength = this.source.readBytes(inputBuffer, 0, inputBuffer.length);

            if (this.inputLength == -1)
                throw new EOFException("No Data");
            this.inflater.setInput(this.inputBuffer, 0, this.inputLength);
            }
        }
    }
