/*
 * Holds the parsed fields of one TIFF image in public, mutable fields. Most fields start at zero
 * or null, but samplesPerPixel, rowsPerStrip, planes and tileCountX start at 1 and
 * transparentIndex starts at -1. The constructor installs a single default TiffSegment, so a new
 * instance never has null segments. copy carries over every field, deep-copying the arrays except
 * entries and iccProfile, which the copy shares with its source.
 */
package app.filter.tiff;

public class TiffImageInfo {

	public TiffEntry entries[] = null;

	public int width, height, bitDepth;

	public int photometric = 0;

	public int fillOrder = 0;

	public long dataOffset = 0;

	public short colorMap[] = null;

	public boolean tiled = false;

	public int compression = 0;

	public int predictor = 0;

	public boolean hasAlpha = false;

	public int transparentIndex = -1;

	public int stripOffsets[] = null;

	public boolean inverted = false;

	public int stripCount = 0;

	public int planarConfig = 0;

	public int resolutionUnit = 0;

	public int orientation = 0;

	public int samplesPerPixel = 1;

	public int rowsPerStrip = 1;

	public int xResolution = 0;

	public int yResolution = 0;

	public int extraSamples = 0;

	public int sampleFormat = 0;

	public int planes = 1;

	public int tileCountX = 1;

	public int tileWidth = 0;

	public int tileLength = 0;

	public int tileOffsetX = 0;

	public int tileOffsetY = 0;

	public int groupLength = 0;

	public int subfileType = 0;

	public int threshold = 0;

	public byte redMap[][] = null;
	public byte greenMap[][] = null;
	public byte blueMap[][] = null;

	public int cellWidth = 0;
	public int cellLength = 0;

	public byte iccProfile[] = null;

	public int bitsPerPixel = 0;

	public TiffSegment segments[] = null;

	public int stripByteCounts[] = null;

	public String software = null;

	/**
	 * Creates the one-element segment array, which copy relies on when it reads segments.length.
	 */
	public TiffImageInfo() {

		segments=new TiffSegment[1];
		segments[0]=new TiffSegment();
	}

	/**
	 * Scalars and the software string are assigned directly. The colour maps, colorMap,
	 * stripOffsets, stripByteCounts and segments get fresh arrays, so changing them in the copy
	 * leaves the source untouched. Any of the null-checked arrays that is null stays null.
	 */
	public TiffImageInfo copy() {
		TiffImageInfo newInfo = new TiffImageInfo();

		newInfo.width = width;
		newInfo.height = height;
		newInfo.bitDepth = bitDepth;
		newInfo.photometric = photometric;
		newInfo.fillOrder = fillOrder;
		newInfo.dataOffset = dataOffset;
		newInfo.compression = compression;
		newInfo.predictor = predictor;
		newInfo.planarConfig = planarConfig;
		newInfo.stripCount = stripCount;
		newInfo.orientation = orientation;
		newInfo.samplesPerPixel = samplesPerPixel;
		newInfo.rowsPerStrip = rowsPerStrip;
		newInfo.hasAlpha = hasAlpha;
		newInfo.transparentIndex = transparentIndex;
		newInfo.inverted = inverted;
		newInfo.extraSamples = extraSamples;
		newInfo.sampleFormat = sampleFormat;
		newInfo.planes = planes;
		newInfo.tileCountX = tileCountX;
		newInfo.tileWidth = tileWidth;
		newInfo.tileLength = tileLength;
		newInfo.tileOffsetX = tileOffsetX;
		newInfo.tileOffsetY = tileOffsetY;
		newInfo.groupLength = groupLength;
		newInfo.subfileType = subfileType;
		newInfo.software = software;
		newInfo.bitsPerPixel = bitsPerPixel;
		newInfo.xResolution = xResolution;
		newInfo.yResolution = yResolution;
		newInfo.resolutionUnit = resolutionUnit;
		newInfo.threshold = threshold;

		newInfo.cellWidth = cellWidth;
		newInfo.cellLength = cellLength;

		if (redMap != null) {
			// Each map copy is sized from the row count and the length of row 0, then filled
			// element by element.
			newInfo.redMap = new byte[redMap.length][redMap[0].length];
			for (int index = 0; index < redMap.length; index++) {
				for (int i = 0; i < redMap[index].length; i++) {
					newInfo.redMap[index][i] = redMap[index][i];
				}
			}
		}

		if (greenMap != null) {
			newInfo.greenMap = new byte[greenMap.length][greenMap[0].length];

			for (int index = 0; index < greenMap.length; index++) {
				for (int i = 0; i < greenMap[index].length; i++) {
					newInfo.greenMap[index][i] = greenMap[index][i];
				}
			}
		}

		if (blueMap != null) {
			newInfo.blueMap = new byte[blueMap.length][blueMap[0].length];
			for (int index = 0; index < blueMap.length; index++) {
				for (int i = 0; i < blueMap[index].length; i++) {
					newInfo.blueMap[index][i] = blueMap[index][i];
				}
			}
		}

		// Segments are rebuilt as new TiffSegment objects that carry offset, length and index, so
		// the copy owns its own segment objects.
		newInfo.segments = new TiffSegment[segments.length];

		for (int index = 0; index < segments.length; index++) {
			newInfo.segments[index] = new TiffSegment();
			newInfo.segments[index].offset=segments[index].offset;
			newInfo.segments[index].length=segments[index].length;
			newInfo.segments[index].index=segments[index].index;
		}

		if (entries != null) {

			// Only the array reference is shared, so changes to entries through either instance
			// show up in both.
			newInfo.entries = entries;

		}

		if (colorMap != null) {
			newInfo.colorMap = new short[colorMap.length];
			for (int index = 0; index < colorMap.length; index++) {
				newInfo.colorMap[index] = colorMap[index];
			}
		}

		if (stripOffsets != null) {
			newInfo.stripOffsets = new int[stripOffsets.length];

			for (int index = 0; index < stripOffsets.length; index++) {
				newInfo.stripOffsets[index] = stripOffsets[index];
			}
		}

		if (stripByteCounts != null) {
			newInfo.stripByteCounts = new int[stripByteCounts.length];

			for (int index = 0; index < stripByteCounts.length; index++) {
				newInfo.stripByteCounts[index] = stripByteCounts[index];
			}
		}

		newInfo.tiled = tiled;

		// The ICC profile bytes are shared, not copied.
		newInfo.iccProfile = iccProfile;

		return newInfo;
	}

}
