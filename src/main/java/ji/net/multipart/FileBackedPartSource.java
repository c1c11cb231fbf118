/*
 * Keeps the content of multipart parts in one temporary file, opened from the path stored under
 * attribute "v1" of a cache reference. Each sink from createSink covers a byte range starting at
 * the file length seen when the sink was created. Its writes go to the shared store and move that
 * outer length forward, so the next sink starts after them. Reading a sink back, as bytes, a
 * stream or a copy, reads only its own range through RangeInputStream. Interleaved writes from two
 * sinks would mix their bytes within one range.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.DataSink;
import app.io.RangeInputStream;
import app.io.StreamFactory;
import app.io.StreamUtils;
import valritor.io.CacheManager;

public class FileBackedPartSource extends AbstractPartFactory {

    private DataSink fileStore;
    /**
     * End of the data written so far by any sink; it becomes the start of the next sink.
     */
    private long length;
    private CacheManager fileRef;

    public FileBackedPartSource(String fileRef, StatusListener2 sink) throws Exception {
        super(sink, fileRef);
        this.fileRef = CacheManager.forReference(fileRef);
        String path = this.fileRef.getAttribute("v1");

        fileStore = StreamFactory.getInstance().openFile(path, true, false, 64, true, fileRef);
        fileStore.setTemporary(true);
    }

    @Override
    public PartSink createSink(MultipartPart part) throws IOException {
        return new RangeContent(this.fileStore, this.length, super.listener);
    }

    /**
     * Covers the range from start up to, but not including, position in the shared store.
     */
    private class RangeContent extends AbstractSink {

        private DataSink store;
        private long start;
        private long position;
        private StatusListener2 source;

        RangeContent(DataSink ds, long start, StatusListener2 sourceList) {
            this.store = ds;
            this.start = start;
            this.position = this.start;
            this.source = sourceList;
        }

        @Override
        public void writeRange(byte[] buff, int offset, int len) throws IOException {
            try { 
                 store.write(buff, offset, len);
                 // position and the shared length advance together; a store error is rethrown as
                 // an IOException carrying only its message.
                 this.position += len;
                 FileBackedPartSource.this.length = this.position;
            }
            catch (Exception ioe) {
                 throw new IOException(ioe.getMessage());
            }
        }

        @Override
        public void clear() {}

        @Override
        public byte[] toBytes() throws IOException {
            byte[] _return = null;

            try {
                // Ranges of Integer.MAX_VALUE bytes or more return null instead of an array.
                long _l = this.position - this.start;

                if (_l < Integer.MAX_VALUE) {
                    _return = new byte[(int)_l];
                    // Seeks to the range start before reading, so the read begins at this part's
                    // first byte.
                    store.seek(this.start);
                    store.read(_return);
                }
            }
            catch (Exception ioe) {
                throw new IOException(ioe.getMessage());
            }
            return _return;
        }

        @Override
        public void writeTo(OutputStream os) throws IOException {
            StreamUtils.copyStream(new RangeInputStream(this.store, this.start, this.position, true), os, 2048);
        }

        @Override
        public void close() throws IOException {}

        @Override
        public InputStream openStream() throws IOException {
            return openStream(false);
        }

        public InputStream openStream(boolean useStart) throws IOException {
            return new RangeInputStream(this.store, this.start, this.position, true);
        }

        @Override
        public long size() throws IOException {
            return this.position - this.start;
        }
    }

   
}
