package app.image;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.List;

import app.document.ViewerSettings;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import app.util.PropertyAccess;
import app.util.ServerJarLocator;
import app.util.ThreadUtil;
import app.util.ViewerUtil;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Holds lineCount lines of lineLength bytes, either in one array or in a cache file. Reads can be
 * scaled through the position maps and turned into RGB through a 256-entry palette.
 */
public class RamLineBytes implements LineBytes {
	private byte[] bytes;
	private final int lineCount;
	private final int lineLength;
	
	private int rotation;
	private int flip;
	private double scale=1.0;
	private ColorModel colorModel;
	
	private final String cacheFile;
	private CacheManager fileFactory;
	
	private DataSink stream;
	private boolean enabled=true;
	private boolean fileOpen;

	private byte[] lineOut;
	private byte[] alphaOut;
	private byte[] scaledOut;
	private int[] rgbOut;

	private final int rowOffset;

	private boolean usable = true;

	private final long initialLimit;

	/**
	 * Half the memory limit. It is passed as the buffer size when the cache file is reopened in
	 * openFileForWrite.
	 */
	private final long seekBlock;

	private long currentLimit = 1048576L;

	private long filePosition;
	
	private long memoryLimit;
	
	/**
	 * Filled from the color model. Entry 255 is the fallback background whenever backgroundRgb is
	 * 0.
	 */
	private final int[] palette = new int[256];

	// true if the lines are kept in a cache file instead of memory
	private boolean fileBacked;

	private int backgroundRgb;
	
	private int repeat=1;
		
	private int scaledLength;
	private int scaledLineCount;

	private int[] scaledXMap;
	private int[] scaledYMap;

	private byte[] scaledRow;
	/**
	 * -1 means scaledRow holds no valid row.
	 */
	private int scaledRowIndex=-1;

	private final List<String> tempFiles = new ArrayList<String>();

	private final String bufferName;
	
	private boolean debug;
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * 
	 * @param bg
	 */
	public void setBackgroundColor(Color bg) {
	
		if (bg != null) {
			backgroundRgb = bg.getRGB();
		}
		else {
			backgroundRgb = 0;
		}
		
	}
	
	/**
	 * 
	 * @return the background color, the last palette entry or black
	 */
	public Color getBackgroundColor() {
		int rgb = backgroundRgb;
		
		// A background of 0 counts as unset. Only transparent black has RGB 0, since opaque black
		// is 0xFF000000. The fallback is palette[255], then black.
		if (rgb == 0 && palette != null && palette.length > 254) {
			rgb = palette[255];
		}

		if (rgb != 0) {
			return new Color(rgb);
		}
		else {
			return Color.black;
		}
		
	}

	/**
	 * Set the width of the edges filled with the background.
	 * 
	 * @param n the width; 1 or larger
	 */
	public void setRepeat(final int n) {
		repeat = Math.max(1, n);
	}
	
	/**
	 * Return the width of the edges filled with the background.
	 * 
	 * @return the width; 1 or larger
	 */
	public int getRepeat() {
		return repeat;
	}

	/**
	 * @return the row offset given at construction
	 */
	public int getRowOffset() {
		return rowOffset;
	}

	/**
	 * @return the memory limit given at construction
	 */
	public long getMemoryLimit() {
		return memoryLimit;
	}
	
	/**
	 * Does a requested memory limit require a file-backed implementation?
	 * 
	 * @param aMemLimit
	 * @param lineCount
	 * @param lineLen
	 * @param isThumbnail
	 * @param bufferName
	 * @return true if implementation will be file-backed
	 */
	public static boolean needsFileBacking(final long aMemLimit, final int lineCount, final int lineLen, final boolean isThumbnail, final String bufferName) {
		// File backing is needed when the total bytes exceed the limit, unless the loose policy
		// applies to this buffer.
		return (long) lineCount * lineLen > aMemLimit && !ViewerUtil.isLoosePolicy(isThumbnail, bufferName);
	}

	/**
	 * Constructor.
	 * 
	 * @param lineCount
	 * @param lineLength
	 * @param memLimit
	 */
	public RamLineBytes(final int lineCount, final int lineLength, final long memLimit, final String bufferName, final boolean isThumbnail, final int offset, final boolean forceExternal) {

		String cf = null;

		this.bufferName = bufferName;

		this.lineCount = lineCount;
		this.lineLength = lineLength;

		memoryLimit = memLimit;
		
		rowOffset = offset;

		initialLimit = memoryLimit;
		currentLimit = initialLimit;

		seekBlock = memoryLimit / 2;

		try {

			if ((long) lineCount * lineLength < 2) {
				usable = false;
			}
			else if ((PropertyAccess.getBooleanProperty(ViewerSettings.allowForceByteFileCache, bufferName) && forceExternal) || needsFileBacking(currentLimit, lineCount, lineLength, isThumbnail, bufferName)) {
				fileBacked = true;
			}

			// We just need to hang on to the bytes...
			//
			if (!fileBacked) {
				try {

					// Resources are released around the large allocation and prepared again in
					// finally, even when the allocation fails.
					ServerJarLocator.releaseResources();
	
					final int size = lineCount * lineLength;
		
					if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
						jiLogManager.logText(bufferName, "Creating byte array size=" + size + " ("+size+" bytes)");
					}

					bytes = new byte[size];

				}
				catch (final OutOfMemoryError e) {
					// If memory runs out, the lines go to a cache file instead.
					fileBacked = true;
				}
				finally {
					ServerJarLocator.prepareResources();
				}

			}

			if (fileBacked) {

				fileFactory = CacheManager.getInstance(bufferName);

				cf = fileFactory.createName(true, "rlb");
				
				tempFiles.add(cf);
				
				// fileOpen true means the stream is in the mode opened by openFileForRead, which
				// every write path uses. Read paths switch the stream with openFileForWrite.
				openFileForRead(cf);

				ThreadUtil.registerFile(cf, bufferName);

			}

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

		// Assigned after the try, so the final field is set even when setup threw. It is null
		// unless file backed.
		cacheFile = cf;

	}

	public final boolean isFileBacked() {
		return fileBacked;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final void setEnabled(final boolean status) {
		this.enabled = status;
	}

	/**
	 * filePosition tracks the stream offset so that seeks can be skipped. It is reset with each
	 * new stream.
	 */
	private final void openFileForRead(final String file1) throws Exception {

		if (!fileOpen) {

			if (stream != null) {

				stream.close();

			}

			stream = StreamFactory.getInstance().openFile(file1, true, false, 0, false, bufferName);

			fileOpen = true;

			filePosition = 0;

		}

	}

	private final void openFileForWrite() throws Exception {

		if (fileOpen) {

			if (stream != null) {
				stream.close();
			}

			stream = StreamFactory.getInstance().openFile(cacheFile, false, true, (int)seekBlock, false, bufferName);

			fileOpen = false;

			// Reset the file pointer
			filePosition = 0;

		}

	}

	public final boolean hasData() {

		if (fileBacked) {
			return FileUtils.exists(cacheFile, bufferName);
		}
		else {
			// In memory, data exists as soon as the size is positive. No line needs to have been
			// written.
			return lineCount * lineLength > 0;
		}

	}

	/**
	 * Set the color model used to convert bytes for an image on the fly.
	 * 
	 * @param colorModel
	 * 
	 */
	public final void setColorModel(final ColorModel colorModel) {

		this.colorModel = colorModel;

		if (colorModel != null) {
			for (int a = 0; a < 256; a++) {
				palette[a] = colorModel.getRGB(a);
			}
		}
		
	}

	/**
	 * Get the color model used to convert bytes for an image on the fly. If null is returned, no color model has been
	 * set.
	 * 
	 * @return - the color model or null if not set.
	 * 
	 */
	public final ColorModel getColorModel() {
		return colorModel;
	}

	/**
	 * 
	 * @return - the number of bytes in each line
	 */
	public final int getLineLength() {
		return lineLength;
	}
	
	/**
	 * 
	 * @return the scaled line length, or the line length if there is no scale
	 */
	public final int getScaledLength() {
		
		// scale starts at 1.0 and setTransform stores only positive values, so this returns
		// scaledLength. That stays 0 until setTransform has run with a non-empty size.
		if (scale > 0) {
			return scaledLength;
		}
		else {
			return lineLength;
		}
		
	}

	/**
	 * @return - the number of lines
	 */
	public final int getLineCount() {
		return lineCount;
	}

	/**
	 * @return the scaled line count, or the line count if there is no scale
	 */
	public final int getScaledLineCount() {
		
		if (scale > 0) {
			return scaledLineCount;
		}
		else {
			return lineCount;
		}	
		
	}

	/**
	 * @param index
	 * @param line
	 */
	public final void writeLine(final int index, final byte[] line) throws Exception {

		try {

			final long offset = (long) index * lineLength;

			if (fileBacked) {

				if (!fileOpen) {
					openFileForRead(cacheFile);
				}

				// The seek is skipped when writes continue at the current position.
				if (filePosition != offset) {
					stream.seek(offset);
					filePosition = offset;
				}

				stream.writeBytes(line);

				filePosition += line.length;

			}
			else {
				System.arraycopy(line, 0, bytes, (int) offset, lineLength);
			}

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

	}

	@Override
	public final void storeLines(final int index, final byte[] line, final int lineLength2, final int count) throws Exception {

		if (count > 0) {

			// When the source stride is longer, each line is cut to lineLength. A line whose copy
			// would reach the end of the source stays zero.
			if (lineLength2 > lineLength) {

				final byte[] b = new byte[lineLength * count];

				final int srcLen = line.length;

				for (int a = 0; a < count; a++) {

					final int srcIndex = a * lineLength2;
					final int destIndex = a * lineLength;

					if (srcIndex + lineLength < srcLen) {
						System.arraycopy(line, srcIndex, b, destIndex, lineLength);
					}

				}

				writeLines(index, b, lineLength, count);
			}
			else {
				writeLines(index, line, lineLength2, count);
			}

		}

	}

	/**
	 * @param index
	 * @param line
	 */
	public final void writeLines(final int index, final byte[] line, final int lineLength, final int count) throws Exception {

		try {

			// An index past the last line is ignored.
			if (index >= lineCount) {
				return;
			}
			else {

				int imax = count;

				if (lineLength != 0) {
					
					// count is clamped to the whole lines the source holds. A source length of 0
					// skips the clamp.
					int expCount = (line.length / lineLength);
					
					// line count exceeds available byte length
					//
					if (imax > expCount) {
						imax = expCount;
					}

					
				}

				final long offset = (long) index * this.lineLength;

				byte[] fixed = line;

				// Shorter source lines go into a zero-filled buffer of full-length lines.
				if (lineLength < this.lineLength) {

					fixed = new byte[this.lineLength * imax];

					for (int a = 0; a < imax; a++) {

						int indexSrc = a * lineLength;
						int indexDest = a * this.lineLength;
						System.arraycopy(line, indexSrc, fixed, indexDest, lineLength);
					}

				}

				if (fileBacked) {

					if (!fileOpen) {
						openFileForRead(cacheFile);
					}

					if (filePosition != offset) {

						stream.seek(offset);
						
						filePosition = offset;

					}

					stream.write(fixed, 0, this.lineLength * imax);
					filePosition += this.lineLength * imax;

				}
				else {
					System.arraycopy(fixed, 0, bytes, (int) offset, this.lineLength * imax);
				}

			}

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

	}

	/**
	 * @param lineIndex
	 * @param line
	 * @param lineLen
	 */
	public final void writeBytes(final int lineIndex, final byte[] line, final int lineLen) throws Exception {

		try {

			final long offset = (long) lineIndex * lineLength;

			if (fileBacked) {

				if (!fileOpen) {
					openFileForRead(cacheFile);
				}

				// The seek is skipped when the stream is already at the line offset.
				if (filePosition != offset) {
					stream.seek(offset);
					filePosition = offset;
				}

				stream.write(line, 0, lineLen);

				filePosition += lineLen;

			}
			else {
				System.arraycopy(line, 0, bytes, (int) offset, lineLen);
			}

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

	}

	@Override
	public final byte[] readLine(final int index) throws Exception {
		return readBytes(index, 0, lineLength);
	}

	/**
	 * @param index
	 * @param first
	 * @param last
	 * @return the bytes of the line between first and last
	 */
	public final byte[] readBytes(final int index, final int first, final int last) throws Exception {

		// The length is last - first, capped at the bytes left in the line after first. Callers
		// passing lineLength + 1 as last get the rest of the line.
		final int len = Math.max(Math.min((last - first), lineLength - first), 0);

		// lineOut is shared and returned directly, so the result is only valid until the next
		// read. A reused buffer is zeroed, so an index past the end yields zeros.
		if (lineOut == null) {
			lineOut = new byte[len];

		}
		else if (lineOut.length != len) {
			lineOut = new byte[len];

		}
		else {
			final int ilen = lineOut.length;
			for (int a = 0; a < ilen; a++) {
				lineOut[a] = 0;
			}
		}

		try {

			if (index < lineCount) {

				// Switches the stream to the mode used for reading before seeking.
				if (fileOpen) {
					openFileForWrite();
				}

				final long offset = first + ((long) index * lineLength);

				if (fileBacked) {

					if (filePosition != offset) {
						stream.seek(offset);
						filePosition = offset;
					}

					filePosition += stream.read(lineOut);

				}
				else {
					System.arraycopy(bytes, (int) offset, lineOut, 0, len);
				}

			}

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

		return lineOut;

	}

	/**
	 * @param lineIndex
	 * @param x1
	 * @param size
	 * @param isEdges
	 * @return the alpha values of the line
	 */
	public final byte[] readAlphaLine(final int lineIndex, final int x1, final int size, final boolean isEdges) throws Exception {

		try {

			try {

				if (alphaOut == null) {

					alphaOut = new byte[size];

					scaledRowIndex = -1;

				}
				else if (alphaOut.length < size) {

					alphaOut = new byte[size];

					scaledRowIndex = -1;

				}

				if (scale > 1) {

					try {

						int lineIndex2 = (int) (lineIndex / scale);
						int offset2 = (int) (x1 / scale);

						if (scaledRowIndex != lineIndex2) {

							// scaledRow is a copy of the row read. It stays cached while
							// consecutive output lines map to the same source row, e.g. at scale 2
							// output lines 4 and 5 both read source line 2.
							scaledRow = readBytes(lineIndex2, offset2, lineLength+1).clone();

							scaledRowIndex = lineIndex2;

						}

						for (int a=0;a<size;a++) {
							
							int offs = (int) ((a + x1) / scale);
							
							byte b = scaledRow[offs-offset2];

							// Stored values of 0 or 1 become alpha 0 or 255; (byte)255 is 0xff.
							alphaOut[a] = (byte)(255 * b);
							
						}
						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				else if (scale == 1) {

					int lineIndex3 = (int) (lineIndex / scale);
					int first3 = (int) (x1 / scale);

					byte[] b = readBytes(lineIndex3, x1, lineLength + 1);

					for (int a = 0; a < size; a++) {

						int index = a + x1;

						// The offset into b, or line
						// where the value is found.
						//
						int offset = scaledXMap[index];

						int rel = offset - first3;

						alphaOut[a] = (byte) (255 * b[rel]);

					}

				}
				else {
					
					// scale is not 1 or greater, so it must be less than 1
					//
					scaledRowIndex = -1; // always reset if less than 1

					int offset = (int) (lineIndex / scale);
					int first2 = (int) (x1 / scale);

					// Half-width of the averaging window in source units. For example, scale 0.25
					// gives round(1 / 0.5) = 2.
					int x = (int) Math.round(1 / (2 * scale));

					int lastPos = lineLength - 1 - first2;
					int lastPos2 = lineCount - 1;

					int start1 = 0;
					int end1 = 0;
					int start2 = 0;
					int end2 = 0;
					int start = Math.max(offset - x, 0);
					int end = Math.min(offset + x, lastPos2);

					byte[][] aa = new byte[end - start][0];

					for (int a = start; a < end; a++) {
						aa[a - start] = readBytes(a, first2, lineLength + 1).clone();
					}

					for (int p = 0; p < size; p++) {
						
						int offs = scaledXMap[p + x1];

						int originPos = offs - first2;

						try {

							// pos of the sub-array 1
							start1 = Math.max(originPos - x, 0);
							end1 = Math.min(originPos + x, lastPos);

							// pos of the sub-array 2
							start2 = start;
							end2 = end;

							int total = 0;
							int count = 0;

							for (int a = start1; a < end1; a++) {

								for (int b = start2; b < end2; b++) {
									total += aa[b - start2][a] & 0xff;
									count++;
								}

							}

							if (count > 1) {
								alphaOut[p] = (byte) (255 * total / count);
							}
							else if (count > 0) {
								alphaOut[p] = (byte) (255 * total);
							}
						}
						catch (Exception e) {
						}

					}
					
				}

			}
			catch (final Exception e) {
			}

			try {
				// Edge handling gives alpha 254 to the first and last repeat lines (by
				// scaledLineCount) and to the first and last repeat columns. For example, repeat 1
				// and size 10 mark indices 0 and 9.
				if (!isEdges || lineIndex<0) {

				}
				else {
					int alpha = 254;

					if (repeat>=1) {
											
						if (lineIndex<repeat) {
							for (int p = 0; p < size; p++) {
								alphaOut[p] = (byte)alpha;
							}
						}
						if (lineIndex>=scaledLineCount-repeat) {
							for (int p = 0; p < size; p++) {
								alphaOut[p] = (byte)alpha;
							}
						}
					
						for (int p=0;p<repeat;p++) {
							alphaOut[p] = (byte)alpha;
						}
						for (int p=size-1;p>size-1-repeat;p--) {
							alphaOut[p] = (byte)alpha;
						}

					}

				}

			}
			catch (final Exception e) {
				jiLogManager.handleException(bufferName, e);
			}

		}
		catch (final Exception e) {
		}
		
		return alphaOut;

	}
	
	/**
	 * 
	 * @param ypos
	 * @param xpos1
	 * @param size
	 * @return the RGB values of the line
	 * @throws Exception
	 */
	public final int[] readPixels(final int ypos, final int xpos1, final int size, boolean isEdges) throws Exception {
		
		// scale is always positive, so this always takes the scaled path.
		if (scale>0) {
			return readScaledPixels(ypos, xpos1, size, isEdges);
		}
		else {
			return readPaletteLine(ypos, xpos1, size);
		}
		
	}

	/**
	 * 
	 * @param ypos
	 * @param xpos1
	 * @param lineLen
	 * @return the RGB values of the line
	 * @throws Exception
	 */
	public final int[] readPaletteLine(int ypos, int xpos1, int lineLen) throws Exception {
		
		byte[] raw = readBytes(ypos, xpos1, lineLen);

		int rawLen = raw.length;
		int[] out = new int[rawLen];
		
		for (int a=0;a<rawLen;a++) {
			int pos = 255 * raw[a] & 0xff;
			out[a] = palette[pos];
		}
		
		return out;

	}
	
	/**
	 * 
	 * @param yPos
	 * @param xPos1
	 * @param xPos2
	 * @param isEdges
	 * @return the scaled RGB values of the line
	 * @throws Exception
	 */
	public final int[] readScaledPixels(final int yPos, final int xPos1, final int xPos2, final boolean isEdges) throws Exception {

		// xPos1 and xPos2 act as start and end columns, both clamped to scaledLength - 1. For
		// example, scaledLength 100, xPos1 10 and xPos2 40 give startCol 10, endCol 40 and 30 output
		// pixels.
		int startCol = Math.max(Math.min(xPos1, scaledLength-1), 0);
		int endCol = Math.max(Math.min(xPos2, scaledLength-1), 0);
		int yPos2 = Math.max(Math.min(yPos, scaledLineCount-1), 0);		
		int y = yPos2<scaledYMap.length ? scaledYMap[yPos2] : 0;

		// srcStart..srcEnd is the source column range covered by the output span.
		int srcStart = Math.min(scaledXMap[startCol], scaledXMap[endCol]);
		int srcEnd = Math.max(scaledXMap[startCol], scaledXMap[endCol]);
		
		int len3 = Math.max(Math.min(srcEnd-srcStart, lineLength), 0);
		
		int outCount = Math.max(Math.min(endCol-startCol, scaledLength), 0);
		int len9 = Math.max(outCount-1, 0);
		
		// scaledOut and rgbOut are reused when the length matches. The returned array is shared
		// and must be copied before the next call.
		if (scaledOut==null) {
			scaledOut = new byte[outCount];
		}
		else if (scaledOut.length!=outCount) {
			scaledOut = new byte[outCount];
		}
		
		if (rgbOut==null) {
			rgbOut = new int[outCount];
		}
		else if (rgbOut.length!=outCount) {
			rgbOut = new int[outCount];
		}
		
		try {

			int srcOffset = 0;
						
			if (scale != 0) {

				if (scale<=1) {
			
					scaledRowIndex = -1; // always reset if less than 1

					int half = 0;
					
					// Anti-aliasing widens the window. At scale 0.5, half is round(1.5) = 2
					// instead of round(1.0) = 1.
					if (ViewerSettings.find(bufferName).isSet(ViewerSettings.newAnnotAntiAlias)) {
						half = (int) Math.round(1.5 / (2 * scale));
					}
					else {
						half = (int) Math.round(1.0 / (2 * scale));
					}
					
					int start = Math.max(y - half, 0);
					int end = Math.min(y + half, lineCount - 1);

					byte[][] aa = new byte[end - start][0];

					for (int a = start; a < end; a++) {
						aa[a - start] = readBytes(a, srcStart, srcEnd+1).clone();
					}

					for (int p = 0; p < outCount; p++) {
						int offsetPt0 = scaledXMap[p+startCol];

						srcOffset = offsetPt0 - srcStart;

						try {
							int total = 0;
							int count = 0;

							int cstart = start;

							int wstart = srcOffset - half;
							int wend = srcOffset + half;
							
							int hstart = y - half;
							int hend = y + half;
							
							int wstart2 = wstart>=0 ? wstart : 0;
							int wend2 = wend<lineLength ? wend : lineLength-1;
							
							int hstart2 = hstart>=0 ? hstart : 0;
							int hend2 = hend<lineCount ? hend : lineCount-1;
							
							for (int a = wstart2; a < wend2; a++) {

								for (int b = hstart2; b < hend2; b++) {
									total += aa[b - cstart][a] & 0xff;
									count++;
								}

							}

							if (count > 1) {
								scaledOut[p]=(byte) (255 * total / count);
							}
							else if (count > 0) {
								scaledOut[p]=(byte) (255 * total);
							}

						}
						catch (Exception e) {
							jiLogManager.handleException(bufferName, e);
						}

					}

				} else {

					try {
						if (scaledRowIndex != y) {
										
							scaledRow = readBytes(y, srcStart, srcEnd+1).clone();
									
							scaledRowIndex = y;

						}

						for (int p=0;p<outCount;p++) {
							int offs = scaledXMap[p+startCol];

							srcOffset = offs - srcStart;

							int v = scaledRow[srcOffset];
							scaledOut[p] = (byte)(255 * v & 0xff);
						}

					}
					catch (Exception e) {
						jiLogManager.handleException(bufferName, e);
					}

				}		
				
			}
			
			// Each averaged byte 0..255 indexes the palette.
			if (outCount>0) {

				for (int a=0;a<outCount;a++) {
					int off = scaledOut[a] & 0xff;
					int rgb = palette[off];
					rgbOut[a]=rgb;
				}

			}

			if (isEdges && scaledLength>0) {
				
				int background = backgroundRgb;
				
				if (background==0 && palette!=null && palette.length>254) {
					background=palette[255];
				}
				
				// Rows within repeat of the top or bottom are filled entirely, but only when the
				// span has more than one pixel.
				if (yPos2<repeat || yPos2>=scaledLineCount-repeat) {
					if (outCount>1) {
						for (int a=0;a<outCount;a++) {
							rgbOut[a]=background;
						}
					}
				}
				
				// For example, repeat 3 and startCol 1 fill rgbOut[0..1], which are columns 1 and 2.
				if (startCol<repeat && repeat>0 && outCount>0) {

					for (int a=0;a<repeat-startCol;a++) {
						rgbOut[a]=background;
					}

				}
				
				int xstart = startCol+outCount;
				// For example, scaledLength 100, repeat 2, startCol 10 and 89 pixels give xstart 99 and
				// end 98. That makes count 2, so rgbOut[87..88] are filled.
				int end = scaledLength - repeat;

				if (xstart>=end) {
					
					// number of pixels at the right edge
					int count = (startCol+outCount)-end+1;
					
					if (outCount>1) {
						for (int a=outCount-1;a>=outCount-count;a--) {
							rgbOut[a]=background;
						}
					}				
				}
				
				
			}
			
		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

		return rgbOut;

	}

	/**
	 * Write the bytes to a cache file, unless the lines are already kept in one.
	 * 
	 * @return the name of the file, or null on failure
	 */
	public final String exportToFile() {
		
		String fileName = null;
		
		try {
			
			if (fileBacked) {
				// A file-backed instance returns its cache file without writing anything.
				return cacheFile;
			}

			if (fileFactory == null) {
				fileFactory = CacheManager.getInstance(bufferName);
			}

			fileName = fileFactory.createName(true, "rlb");
			
			// Listed so that dispose deletes it.
			tempFiles.add(fileName);
			
			DataSink stream2 = StreamFactory.getInstance().openFile(fileName, true, false, 0, false, bufferName);

			stream2.writeBytes(bytes);
			
			stream2.close();

		}
		catch (final Exception e) {
			fileName = null;
			if (jiLogManager.isTrace(jiLogManager.TRACE)) {
				e.printStackTrace();
			}
		}

		return fileName;

	}

	/**
	 * Return the name of the file holding the bytes.
	 * 
	 * @param create - write the file if necessary
	 * @return - the name of the file, or "none"
	 */
	public final String getDataFileName(final boolean create) {

		if (create) {
			return exportToFile(); // create the file if necessary
		}
		else if (fileBacked) {
			return cacheFile;
		}
		else {
			// "none" is returned for in-memory data when no file is to be created.
			return "none";
		}

	}

	/**
	 * Return all bytes held in memory ...
	 * 
	 * @return - the bytes
	 */
	public final byte[] getRawBytes() {
		// null whenever the lines are file backed, since the array is only allocated in memory
		// mode.
		return bytes;
	}

	@Override
	public final byte[] readAllBytes() {

		if (fileBacked) {

			try {

				if (fileOpen) {
					openFileForWrite();
				}
				else {
					filePosition = 0;
					stream.seek(0);
				}

				// Allocate the array ...
				//
				final int len = lineCount * lineLength;
		
				if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
					jiLogManager.logText(bufferName, "Creating byte array from file, size=" + len + " ("+len+" bytes)");
				}

				final byte[] b = new byte[len];

				filePosition = stream.read(b);
				
				// Rewound after the full read so that the next read starts in step with
				// filePosition.
				stream.seek(0);
				filePosition = 0;
				
				return b;

			}
			catch (final Exception e) {
				jiLogManager.handleException(bufferName, e);
			}

			return null;

		}
		else {
			// This is the internal array, not a copy. Changes to it alter the stored lines.
			return bytes;
		}

	}

	/**
	 * Get the pre-set rotation for this object.
	 * 
	 * @return - the rotation
	 */
	public final int getRotation() {
		return rotation;
	}

	/**
	 * Get the pre-set flip value for this object.
	 * 
	 * @return - the flip
	 */
	public final int getFlip() {
		return flip;
	}

	/**
	 * Return a pre-set scale value for this object.
	 * 
	 * @return - the scale
	 */
	public final double getScale() {
		return scale;
	}

	public final void invalidateScaledRow() {
		scaledRowIndex=-1;
	}
	
	/**
	 * Set rotation, flip and scale, and build the scaled position maps.
	 * 
	 * @param rotation
	 * @param flip
	 * @param scale
	 */
	@Override
	public final void setTransform(final int rotation, final int flip, final double scale) {
		
		// The maps change, so any cached scaled row is stale.
		scaledRowIndex=-1;
		
		this.rotation = rotation;
		this.flip = flip;

		// A non-positive scale is ignored, but rotation and flip are still stored.
		if (scale > 0) {

			this.scale = scale;

			if (lineLength>0 && lineCount>0) {

				try {

					// For example, lineLength 1000 at scale 0.5 gives scaledLength 500 and
					// scaledXMap[a] = 2a, so the last entry is 998.
					scaledLength = Math.max((int) Math.round(lineLength * scale), 0);
					scaledLineCount = Math.max((int) Math.round(lineCount * scale), 0);

					scaledXMap = new int[scaledLength];
					scaledYMap = new int[scaledLineCount];

					int lastXPos = Math.max(scaledLength - 1, 0);
					int lastYPos = Math.max(lineCount - 1, 0);

					for (int a = 0; a < scaledLength; a++) {
						scaledXMap[a] = Math.max((int) Math.floor(a / scale), 0);
					}

					for (int a = 0; a < scaledLineCount; a++) {
						scaledYMap[a] = Math.max((int) Math.floor(a / scale), 0);
					}

				}
				catch (final Exception e) {
					jiLogManager.handleException(bufferName, e);
				}

			}

		}

	}

	@Override
	public final String toString() {

		String status = "RAM";

		if (fileBacked) {
			status = "FILE";
		}

		return "jiRamLineBytes [" + lineLength + " * " + lineCount + ", rotation=" + rotation + ", flip=" + flip + ", scale=" + scale + ", mode=" + status + "]";

	}

	/**
	 * Close the file, delete the cache files and release the buffers.
	 * 
	 * @param type
	 */
	@Override
	public final void dispose(final int type) {
				
		try {

			if (stream != null) {
				stream.close();
			}

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

		stream = null;

		try {

			ThreadUtil.releaseFile(cacheFile, bufferName);

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

		try {

			if (fileFactory != null) {
				
				boolean loop = true;
				
				// The scan restarts after each removal because removing shifts the indices. It
				// stops after a pass that deletes nothing, leaving undeletable files in the list.
				while (loop) {
					loop = false;
					for (int a=0;a<tempFiles.size();a++) {
						boolean b = ThreadUtil.deleteFile(tempFiles.get(a), bufferName);
						if (b) {
							tempFiles.remove(a);
							loop=true;
							break;
						}
					}
				}
				
			}

		}
		catch (final Exception e) {
			jiLogManager.handleException(bufferName, e);
		}

		rgbOut = null;
		scaledOut = null;
		lineOut = null;
		alphaOut = null;

		bytes = null;

		fileFactory = null;
		
		scaledRow = null;
		
		// Later calls take the in-memory path, where bytes is now null.
		fileBacked = false;
		
	}

}
