/*
 * Turns written bytes into text lines reported to a StatusListener2 instead of storing them.
 * writeRange splits each chunk at LF, drops a CR directly before it, decodes each line as UTF-8
 * and reports lines longer than one character through onStatus. An unfinished tail waits in
 * pendingLine and is prefixed to the next chunk. clear reports that tail and then signals
 * onComplete. The reading methods return null, zero or nothing, as no content is kept.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextLineSink extends AbstractSink {
    
    private StatusListener2 sink;
    /**
     * Text after the last LF of earlier chunks, prefixed to the next line.
     */
    private String pendingLine;

    public TextLineSink(StatusListener2 outSrc) {
        this.sink = outSrc;
    }
    
    @Override
    public void writeRange(byte[] b, int off, int len) throws IOException {
        // start marks the first byte of the current line and l counts its bytes so far.
        int start = off, end = off + len, l = 0, c;
        // report out the content through the specified output source
        StringBuffer _line = new StringBuffer();
        
        if (pendingLine != null) {
            _line.append(pendingLine);
            pendingLine = null;
        }
        
        for (int i = off; i < end; i++) {
            if (b[i] == 0xA) { 
                c = i - 1;
                // A CR is stripped only when it lies in the same chunk directly before the LF; a
                // CR ending the previous chunk stays inside pendingLine.
                if (c >= off && b[c] == 0xD) {
                    l--;
                }
                if (l > 0) {
                    _line.append(new String(b, start, l, "UTF-8"));
                }
                l = 0;
                start = i + 1;
                // Lines of zero or one character are not reported; for "ab\r\nc\n" only "ab" is.
                if (_line.length() > 1) {
                    sink.onStatus(_line.toString());
                }
                _line = new StringBuffer();
            }
            else l++;
        }
        
        if (start < end) {
            l = end - start;

            // A tail that is a single CR is dropped, but pendingLine is still set, possibly to an
            // empty string.
            if (!(l == 1 && (b[start] == 0xa || b[start] == 0xd))) { 
                _line.append(new String(b, start, l, "UTF-8"));
            }
            pendingLine = _line.toString();
        }
    }
    
    @Override
    public void clear() {
        // dump any left over data
        if (pendingLine != null) {
            sink.onStatus(pendingLine);
            pendingLine = null;
        }
        
        // onComplete follows the flush even when nothing was pending.
        sink.onComplete();
    }
    
    @Override
    public byte[] toBytes() throws IOException {
        return null;
    }
    
    @Override
    public void writeTo(OutputStream os) throws IOException {}
    
    @Override
    public InputStream openStream() throws IOException {
        return null;
    }

    @Override
    public long size() throws IOException {
        return 0;
    }

    @Override
    public void close() throws IOException {}
}
