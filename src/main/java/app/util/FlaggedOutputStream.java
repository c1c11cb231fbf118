/*
 * Adds an enabled flag to a filtered output stream. setEnabled also sets the flag on the wrapped
 * stream when that stream is itself a FlaggedOutputStream, recursing down a chain of them.
 */
package app.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FlaggedOutputStream extends FilterOutputStream {

    protected boolean enabled = false;

    public FlaggedOutputStream(OutputStream out) {
        super(out);
    }

    public void setEnabled(boolean enabled) throws IOException {
        this.enabled = enabled;

        if (this.out instanceof FlaggedOutputStream) {
            ((FlaggedOutputStream) out).setEnabled(enabled);
        }
    }
}
