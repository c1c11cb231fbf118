package ji.ext;

import java.awt.Window;

/**
 * A lifecycle listener.
 */
public interface LifecycleListener {

    /**
     * Shut down the extension.
     */
    public abstract void shutdown2();

    /**
     * Called when a window closes.
     *
     * @param window
     */
    public abstract void onWindowClosed(Window window);

    /**
     * Called when a window opens.
     *
     * @param window
     */
    public abstract void onWindowOpened(Window window);

}
