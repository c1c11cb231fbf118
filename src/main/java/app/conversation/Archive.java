package app.conversation;

import java.io.OutputStream;

/**
 * this interface defines an archive component.
 */
public interface Archive {
	public Index open(String id);

    /**
     * Declares no checked exception, so implementations cannot throw IOException from it directly.
     */
    void writeTo(OutputStream out);
}
