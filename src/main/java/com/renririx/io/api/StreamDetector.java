/*
 * Classifies a markable stream as an OPC package, an OLE compound file or an AFP stream by running
 * each detector from the same marked start. The stream is marked once and reset before each
 * detector and before returning, so on success the caller gets it back at its start. Order
 * matters: OLE runs only when no OPC type is found, and AFP runs only when OLE yields unknown.
 */
package com.renririx.io.api;

import com.renririx.io.afp.AfpRecord;
import com.renririx.io.afp.AfpRecordReader;
import com.renririx.opc.OpcPackageReader;
import com.renririx.structuredstorage.reader.StorageEntry;
import com.renririx.structuredstorage.reader.StructuredStorageReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Detects the type of a document stream.
 */
public class StreamDetector
{
    public static final int STREAM_TYPE_MARK_NOT_SUPPORTED = 0;
    public static final int STREAM_TYPE_UNKNOWN = 1;
    public static final int STREAM_TYPE_DOCX = 2;
    public static final int STREAM_TYPE_DOC = 3;
    public static final int STREAM_TYPE_PPTX = 4;
    public static final int STREAM_TYPE_PPT = 5;
    public static final int STREAM_TYPE_XLSX = 6;
    public static final int STREAM_TYPE_XLS = 7;
    public static final int STREAM_TYPE_AFP_DOCUMENT = 8;
    public static final int STREAM_TYPE_AFP_RESOURCE = 9;

    public int getStreamType(InputStream in) {
        try {
            if (!in.markSupported()) {
                return STREAM_TYPE_MARK_NOT_SUPPORTED;
            }
            // Integer.MAX_VALUE lets each detector read as far as it needs while reset still
            // returns to the start.
            in.mark(Integer.MAX_VALUE);
            OpcPackageReader opcReader = new OpcPackageReader(in);
            if (opcReader.getDocumentType() == 1) {
                in.reset();
                return STREAM_TYPE_DOCX;
            }
            if (opcReader.getDocumentType() == 2) {
                in.reset();
                return STREAM_TYPE_PPTX;
            }
            if (opcReader.getDocumentType() == 3) {
                in.reset();
                return STREAM_TYPE_XLSX;
            }
            in.reset();
            int type = detectOleType(in);

            // file must not be ole
            if (type == STREAM_TYPE_UNKNOWN) {
                // check if we have afp
                in.reset();
                type = detectAfpType(in);
            }
            in.reset();
            return type;
        } catch (Exception ignored) {
        }

        // Any exception from a detector makes the result unknown.
        return STREAM_TYPE_UNKNOWN;
    }

    int detectOleType(InputStream in)
    {
        if (!hasOleSignature(in)) {
            return STREAM_TYPE_UNKNOWN;
        }
        StructuredStorageReader reader = new StructuredStorageReader(in);

        int type = STREAM_TYPE_UNKNOWN;
        // A candidate stream must start below 0xFFFF, and the lowest position wins. The test is
        // strict, so on equal positions the earlier check keeps the result. Example: WordDocument
        // at 10 and Workbook at 4 give XLS.
        long pos = 0xFFFF;

        // Word
        StorageEntry entry = reader.getEntry("WordDocument");
        if (entry != null && entry.getPosition() < pos) {
            pos = entry.getPosition();
            type = STREAM_TYPE_DOC;
        }

        // PowerPoint
        entry = reader.getEntry("PowerPoint Document");
        if (entry != null && entry.getPosition() < pos) {
            pos = entry.getPosition();
            type = STREAM_TYPE_PPT;
        }

        // Excel
        entry = reader.getEntry("Workbook");
        if (entry != null && entry.getPosition() < pos) {
            pos = entry.getPosition();
            type = STREAM_TYPE_XLS;
        }

        // Double check on the word type: a table stream must be present
        if (type == STREAM_TYPE_DOC) {
            // A Word result without a 1Table or 0Table entry becomes unknown; it does not fall
            // back to another candidate.
            boolean foundTable = false;
            if (reader.getEntry("1Table") != null) {
                foundTable = true;
            }
            else if (reader.getEntry("0Table") != null) {
                foundTable = true;
            }
            if (!foundTable) {
                type = STREAM_TYPE_UNKNOWN;
            }
        }

        return type;
    }

    int detectAfpType(InputStream in)
    {
        int type = STREAM_TYPE_UNKNOWN;
        boolean hasResource = false;
        boolean hasDocument = false;
        int pos = 0;

        AfpRecordReader reader = new AfpRecordReader(in);
        try {
            boolean eof = false;
            AfpRecord record = null;

            while (!eof) {
                record = reader.readRecord();
                if (record == null) {
                    eof = true;
                }
                else {
                    // Every record name must start with the document marker, and the first name
                    // that does not ends detection as unknown.
                    if (!record.getName().substring(0, 2).equalsIgnoreCase(reader.documentMarker)) {
                        return type;
                    }
                    // pos counts the records read, so reaching a sixth record sets the resource
                    // flag.
                    if (pos == 5) {
                        hasResource = true;
                    }
                    if (record.getName().equalsIgnoreCase(reader.documentRecordName)) {
                        hasDocument = true;
                    }
                    pos++;
                }
            }
            if (hasResource) {
                type = STREAM_TYPE_AFP_RESOURCE;
            }
            // A document record outranks the resource flag because it is checked last.
            if (hasDocument) {
                type = STREAM_TYPE_AFP_DOCUMENT;
            }
        }
        catch (Exception e) {
            // Read errors are printed and the type stays unknown, since it is only set after the
            // loop.
            e.printStackTrace();
        }
        return type;
    }

    private static boolean hasOleSignature(InputStream in) {
        // Reads up to five bytes; a shorter stream leaves trailing zeros, which cannot match.
        byte[] head = new byte[5];

        try {
            for (int i=0; i<head.length; i++) {
                int b = in.read();
                if (b == -1) {
                    break;
                }
                head[i] = (byte)b;
            }
        }
        catch(Exception e) {
            return false;
        }

        if (head[0] == (byte)0xD0 &&
            head[1] == (byte)0xCF &&
            head[2] == (byte)0x11 &&
            head[3] == (byte)0xE0 &&
            head[4] == (byte)0xA1) {

            // On a match the stream is reset to the caller's mark, so the storage reader gets it
            // from the start. On a mismatch it is left advanced, and getStreamType resets it
            // before AFP detection.
            try { in.reset(); } catch(IOException e) {}

            return true;
        }

        return false;
    }
}
