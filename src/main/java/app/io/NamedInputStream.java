package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream carrying a name and an optional length. A length of -1 means unknown.
 */
public class NamedInputStream extends FilterInputStream {
    private long length = -1;
    private String name;

    public NamedInputStream(InputStream in, String name) {
        super(in);
        this.name = name;
    }
    public NamedInputStream(InputStream in, long length, String name) {
        this(in, name);
        this.length = length;
    }
    public long getLength() throws IOException {
        // When unknown, the length is taken once from a wrapped NamedInputStream and cached. Otherwise it
        // stays -1.
        if (length == -1 && this.in instanceof NamedInputStream) {
            this.length = ((NamedInputStream)this.in).getLength();
        }
        return length;
    }
    public InputStream getStream() {
        return this.in;
    }
}
