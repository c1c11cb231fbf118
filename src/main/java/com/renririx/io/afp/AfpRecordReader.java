/*
 * Reads AFP records one at a time from a stream. It parses a six-byte header into a length and a
 * hex record name, then skips the rest of the record so the next call starts at the next header. A
 * header may begin with an extra marker byte, which shifts every field one byte to the right.
 */
package com.renririx.io.afp;

import com.renririx.util.ByteUtils;

import java.io.InputStream;
import java.util.Arrays;

public class AfpRecordReader
{
    public String documentMarker = "D3";
    public String resourceMarker = "5A";
    public String documentRecordName = "D3A8A8";
    public InputStream input;

    public AfpRecordReader(InputStream input) {
        this.input = input;
    }

    public AfpRecord readRecord() throws Exception
    {
        AfpRecord result = null;
        byte[] headerBuffer = new byte[6];

        // At end of stream it returns null, which callers use to stop reading.
        if (input.read(headerBuffer) == -1) {
            return result;
        }
        result = new AfpRecord();

        boolean hasDocumentMarkers = hasDocumentMarkers(headerBuffer);
        int length = readLength(headerBuffer, hasDocumentMarkers);
        result.setLength(length);

        String name = readRecordName(headerBuffer, hasDocumentMarkers);
        result.setName(name);

        int skip = 0;

        if (hasDocumentMarkers) {
            skip++;
        }

        // The length counts from the length field itself, so the remainder after the six header
        // bytes is length minus 6, plus one for a leading marker. For example, a marked record of
        // length 16 skips 11 bytes, consuming 17 in all.
        skip = skip + (result.getLength() - 6);
        input.skip(skip);

        return result;
    }

    private int readLength(byte[] buffer, boolean hasDocumentMarkers) throws Exception
    {
        int result = -1;
        byte[] lengthBuffer = new byte[2];

        if (hasDocumentMarkers) {
            lengthBuffer = Arrays.copyOfRange(buffer, 1, 3);
        }
        else {
            lengthBuffer = Arrays.copyOfRange(buffer, 0, 2);
        }
        result = ByteUtils.bytesToInt(lengthBuffer, false);

        return result;
    }

    private String readRecordName(byte[] buffer, boolean hasDocumentMarkers) throws Exception
    {
        String result = null;
        byte[] recordNameBuffer = new byte[3];

        if (hasDocumentMarkers) {
            recordNameBuffer = Arrays.copyOfRange(buffer, 3, 6);
        }
        else {
            recordNameBuffer = Arrays.copyOfRange(buffer, 2, 5);
        }
        result = ByteUtils.bytesToHex(recordNameBuffer);

        return result;
    }

    private boolean hasDocumentMarkers(byte[] buffer) throws Exception
    {
        boolean result = false;
        // Markers are present when byte 0 is the resource marker and byte 3 is the document
        // marker.
        if (ByteUtils.byteToHex(buffer[0]).equalsIgnoreCase(resourceMarker) &&
            ByteUtils.byteToHex(buffer[3]).equalsIgnoreCase(documentMarker)
            ) {
            result = true;
        }
        return result;
    }

}
