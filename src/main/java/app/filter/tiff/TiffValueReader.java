/*
 * Resolves the values of TIFF directory entries and stores them on the TiffEntry. readEntry first
 * checks whether the value fits in four bytes; if so, it unpacks the value from entry.offset.
 * Otherwise storeValue has readValue seek to the offset, decode by type and seek back. Results
 * pass through the public value, numerator and denominator fields, which storeValue clears before
 * each read. Type-4 arrays longer than 100 elements and tag 32932 byte data go through temporary
 * files named by the CacheManager in tempDir. The tag 32932 file names are also appended to
 * extraStrings.
 */
package app.filter.tiff;

import java.util.List;

import app.io.ByteOrderReader;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import valritor.io.CacheManager;

public class TiffValueReader {
    /**
     * Scratch results of the latest readValue; numerator and denominator are nonzero only after a
     * rational with a positive denominator.
     */
    public Object value;
    public int numerator;
    public int denominator;
    private final List<String> extraStrings;
    private final CacheManager tempNames;
    private final boolean knownTagsOnly;
    private final String tempDir;

    public TiffValueReader(CacheManager names, List<String> extraStrings, boolean knownOnly, String tempDir) {
        // With no CacheManager supplied, a new one is created for tempDir, so tempNames is never
        // null afterwards.
        if (names==null)
            this.tempNames = CacheManager.create(tempDir);
        else
            this.tempNames=names;

        this.extraStrings = extraStrings;
        this.knownTagsOnly = knownOnly;
        this.tempDir = tempDir;
    }

    public final void readEntry(ByteOrderReader reader, TiffEntry entry, TiffImageInfo meta) throws Exception {
        // A value whose total size is four bytes or less sits in the offset field itself.
        // entry.type must be a valid index into TiffTags.bytesPerType.
        if (TiffTags.bytesPerType[entry.type] * entry.count <= 4) {

            switch (entry.type) {
                case 1, 7 -> {
                    // The low bit of fillOrder picks which end of the offset to read from, and
                    // count picks the single byte kept. For offset 0x11223344 with the bit set,
                    // count 1 gives 0x11 and count 4 gives 0x44; with the bit clear, count 1 gives
                    // 0x44.
                    if ((meta.fillOrder & 0x0001) > 0) {

                        switch (entry.count) {
                            case 2 -> entry.value = (entry.offset >> 16) & 0xff;

                            case 3 -> entry.value = (entry.offset >> 8) & 0xff;

                            case 4 -> entry.value = entry.offset & 0xff;

                            default -> entry.value = (entry.offset >> 24) & 0xff;
                        }

                    } else {

                        switch (entry.count) {
                            case 2 -> entry.value = (entry.offset >> 8) & 0xff;

                            case 3 -> entry.value = (entry.offset >> 16) & 0xff;

                            case 4 -> entry.value = (entry.offset >> 24) & 0xff;

                            default -> entry.value = entry.offset & 0xff;
                        }
                    }
                }

                case 3 -> {
                    if ((meta.fillOrder & 0x0001) > 0) {

                        // Two shorts become a two-element values array ordered by the same bit:
                        // offset 0x00020001 gives [1, 2] with the bit set and [2, 1] with it
                        // clear. A single short goes into value.
                        switch (entry.count) {
                            case 2 -> {
                                entry.values = new Integer[2];
                                ((Integer[]) entry.values)[0] = Integer.valueOf(entry.offset & 0xffff);

                                ((Integer[]) entry.values)[1] = Integer.valueOf((entry.offset >> 16) & 0xffff);

                            }
                            default -> entry.value = entry.offset & 0xffff;
                        }

                    } else {

                        switch (entry.count) {
                            case 2 -> {
                                entry.values = new Integer[2];
                                ((Integer[]) entry.values)[0] = Integer.valueOf((entry.offset >> 16) & 0xffff);

                                ((Integer[]) entry.values)[1] = Integer.valueOf(entry.offset & 0xffff);

                            }
                            default -> entry.value = (entry.offset >> 16) & 0xffff;
                        }
                    }
                }
                // Any other inline case, such as a single type-4 entry, keeps the whole offset
                // field.
                default -> entry.value = entry.offset;
            }
        } else {
            if (knownTagsOnly) { //only read known tags

                for (int k = 0; k < TiffTags.tagMapping.length; k++) {
                    if (TiffTags.tagMapping[k][0] == entry.tag) {
                        this.storeValue(reader, entry);
                        break;
                    }
                }

            } else {
                this.storeValue(reader, entry);
            }
        }
    }

    private final void storeValue(ByteOrderReader reader, TiffEntry entry) throws Exception {

        // These are cleared first so a rational from an earlier entry cannot be copied onto this
        // one. For a negative offset, values ends up null.
        numerator = 0;
        denominator = 0;
        value = null;

        readValue(reader, entry);

        // The numerator is copied only when it is positive, which requires that readValue saw a
        // positive denominator.
        if (numerator > 0) {
            entry.numerator = numerator;
            entry.denominator = denominator;
        }

        entry.values = value;
    }

    /**
     * loads and stores a value.
     */
    private final Object readValue(ByteOrderReader reader, TiffEntry entry) throws Exception {

        // The caller's position is saved so the directory walk resumes from the same place after
        // the seek and read below.
        long pos = reader.getStreamPosition();

        if (entry.offset < 0)
            return null;

        // The product is computed as a long so a huge count cannot overflow before the
        // Integer.MAX_VALUE check; negative counts are rejected as well.
        long byteCount = (long) TiffTags.bytesPerType[entry.type] * entry.count;
        if (entry.count < 0 || byteCount > Integer.MAX_VALUE)
            throw new Exception("Invalid TIFF entry count " + entry.count + " for tag " + entry.tag);

        reader.seekTo(entry.offset);

        switch (entry.type) {
            case 2: //ascii
                int bytesToRead = TiffTags.bytesPerType[entry.type] * entry.count;
                byte[] buf = new byte[bytesToRead];

                reader.readBytes(buf, 0, bytesToRead);
                // The bytes decode with the platform default charset, and trim strips leading and
                // trailing characters up to U+0020, which includes NUL terminators.
                value = (new String(buf)).trim();

                break;

            case 3: //short
                Integer[] shortIntValues = new Integer[entry.count];

                for (int k = 0; k < entry.count; k++) {
                    shortIntValues[k] = Integer.valueOf(reader.readShort());
                }

                value = shortIntValues;
                break;

            case 4:

                boolean readDirect = true;
                // Counts up to 100 are read straight from the stream. Larger counts first try the
                // temporary-file route, and readDirect stays true if that route fails.
                if (entry.count > 100) {

                    // large arrays are copied through a temp file and read back from it
                    String fileName = null;
                    DataSink tmpOut = null;
                    DataSink tmpIn = null;
                    try {
                        fileName= tempNames.nextName();
                        byte[] tmp = new byte[entry.count * 4];
                        tmpOut = StreamFactory.getInstance().open(
                                fileName, true, false, 0, tempDir);
                        reader.readBytes(tmp);

                        tmpOut.writeBytes(tmp);
                        tmpOut.close();
                        tmpOut = null;

                        tmpIn = StreamFactory.getInstance().open(
                                fileName, false, true, tmp.length, tempDir);

                        ByteOrderReader tmpReader = new ByteOrderReader( tmpIn);
                        // The temp reader must use the source's byte order, or each int would come
                        // back byte-swapped.
                        tmpReader.setByteOrder(reader.getByteOrder());

                        Integer[] intValues = new Integer[entry.count];

                        for (int k = 0; k < entry.count; k++) {
                            intValues[k] = Integer.valueOf(tmpReader.readInt());
                        }

                        value = intValues;
                        tmpReader.reset();
                        tmpIn.close();
                        tmpIn = null;
                        FileUtils.deleteFile(fileName, tempDir);

                        readDirect = false;
                    } catch (Exception f) {
                        f.printStackTrace();
                        try {
                            if (tmpOut != null)
                                tmpOut.close();
                            if (tmpIn != null)
                                tmpIn.close();
                            if (fileName != null)
                                FileUtils.deleteFile(fileName, tempDir);
                        } catch (Exception ignored) {
                        }
                        // Rewinding to the entry offset lets the direct read below start again
                        // from the first element after a partial temp-file attempt.
                        reader.seekTo(entry.offset);
                    }
                }

                if (readDirect) {
                    Integer[] reversedInts = new Integer[entry.count];
                    for (int k = 0; k < entry.count; k++) {
                        reversedInts[k] = Integer.valueOf(reader.readInt());
                    }

                    value = reversedInts;

                }

                break;

            // This branch takes every type other than 1, 2, 3, 4 and 7. A non-positive denominator
            // yields the numerator itself: 72/1 gives 72.0, while 300/0 gives 300.0 and leaves
            // numerator at 0.
            default: //rational
                int num = reader.readInt();
                int den = reader.readInt();

                double val = num;

                if (den > 0) {

                    val = num / (double) den;
                    numerator = num;
                    denominator = den;
                }

                value = val;

                break;

            case 1:
            case 7:

                Object[] ints;

                // The tag's bytes go into a new temp file, whose name is appended to extraStrings
                // and also returned as a one-element String array. The finally block closes the
                // file even if the write fails.
                if (entry.tag == 32932 && extraStrings != null) { // store the data in a temp file and keep its name

                    String[] fileNames = new String[1];
                    byte[] texts = new byte[entry.count];
                    reader.readBytes(texts);
                    String fileName = tempNames.createName(true, "tt");
                    DataSink out = StreamFactory.getInstance().open(
                            fileName, true, false, 0, tempDir);
                    try {
                        out.writeBytes(texts);
                    } finally {
                        out.close();
                    }

                    fileNames[0] = fileName;
                    extraStrings.add(fileName);

                    ints = fileNames;

                } else {

                    ints = new Integer[entry.count];

                    for (int h = 0; h < entry.count; h++) {
                        int val1 = reader.readByte();
                        ints[h] = Integer.valueOf(val1);
                    }
                }

                value = ints;
                break;

        }

        reader.seekTo(pos);

        return value;
    }

}
