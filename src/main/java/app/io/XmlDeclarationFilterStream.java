/*
 * Rewrites XML declarations in the bytes passing through: when '<' is followed by '?xml', each
 * letter in either case, the four bytes after '<' are rotated left by one, so '<?xml' becomes
 * '<xml?'. The returned count is always that of the wrapped read. matchCount carries a partial
 * match into the next call. FilterInputStream.read(byte[]) goes through this method, but the
 * single-byte read() passes bytes unchanged.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XmlDeclarationFilterStream extends FilterInputStream {
    byte[] xmlHeaderLower = new byte[] {'<','?','x','m','l'};
    byte[] xmlHeaderUpper = new byte[] {'<','?','X','M','L'};
    int matchCount = 0;
    boolean skipped = false;

    public XmlDeclarationFilterStream(InputStream in) {
        super(in);
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int read = super.read(buffer, off, len);
        int offset = 0;
        int remove = 0;
        // At end of stream, read is -1 and the loop does not run.
        for(int i = off; i < off+read; i ++) {
            if ((buffer[i] == xmlHeaderLower[0]) || matchCount != 0) {
                boolean handleStrict = true;
                // Each step k checks byte i+k against the next header letter; when i+k falls past
                // this read, the partial match is added to matchCount for the next call.
                for(int k = 1; k < xmlHeaderLower.length - matchCount; k++) {
                    // The match state is kept in matchCount so that a header
                    // split across reads can still be recognised.
                    if (off + read > i+k && xmlHeaderLower.length > (k + matchCount)) {
                        if (buffer[i+k] != xmlHeaderLower[k+matchCount] && buffer[i+k] != xmlHeaderUpper[k+matchCount]) {
                            handleStrict = false;
                            // A zero byte adds k to matchCount instead of resetting it.
                            if (buffer[i+k] == 0) {
                                matchCount += k;
                            } else {
                                matchCount = 0;
                            }
                            break;
                        }

                        // Full match example: bytes '<','?','x','m','l' at i with matchCount 0
                        // reach k 4, and '?' moves to i+4, giving '<xml?'.
                        if (handleStrict && k == xmlHeaderLower.length - matchCount - 1) {
                            // This depends on a specific header length of 5.
                            byte first = buffer[i+1-matchCount];
                            buffer[i+1-matchCount] = buffer[i+2-matchCount];
                            buffer[i+2-matchCount] = buffer[i+3-matchCount];
                            buffer[i+3-matchCount] = buffer[i+4-matchCount];
                            buffer[i+4-matchCount] = first;
                            matchCount = 0;
                            break;
                        }
                    } else {
                        // incomplete header, hope that the next read completes it.
                        matchCount += k;
                        break;
                    }
                }
            }
            if (matchCount > 1) {
                // move past the characters that may be going to break the search
                i += matchCount - 1;
            }
        }
        return read;
    }
}
