package ji.v1event;

import ui.awt.ThreadUtil;
import ji.res.ImageOps;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * Reports a {@link StatusEvent} to a listener once a deadline has
 * passed. A background thread polls every 100 ms; after
 * {@link #cancel()} the status is reported when the thread stops,
 * unless it has already been reported. The timer only starts when it
 * is persistent or {@link ji.res.ImageOps#isTracked} holds for its name.
 */
public class StatusTimer implements Runnable {
    private StatusListener2 listener;
    private String name;
    int status;
    long deadline;
    boolean persistent;

    boolean running = false;
    boolean cancelled = false;
    boolean fired = false;

    public StatusTimer(String componentName, StatusListener2 listener, int status, int milliseconds, boolean persistent) {
        this.persistent = persistent;
        this.listener = listener;
        this.name = componentName;
        this.status = status;
        // The deadline is fixed at construction, so time spent before the thread starts counts
        // against it.
        this.deadline = System.currentTimeMillis() + milliseconds;
        register();
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Polls in 100 ms steps until the deadline has passed or the timer is cancelled.
                if (!running || deadline >= System.currentTimeMillis()) {
                    TextUtil.sleep(100, 1080, name);
                    continue;
                }
                running = false;
                fired = true;
                if (listener != null) {
                    listener.statusChanged(new StatusEvent(this, status, ""));
                }
            }
            catch (Exception x) {
                jiLogManager.handleException(name, x);
            }
        }
        // A timer cancelled before firing still reports its status once, after the loop ends.
        if (cancelled && !fired && listener != null) {
            listener.statusChanged(new StatusEvent(this, status, ""));
        }
        // Dropped so the listener is never called again.
        listener = null;
    }
    
    private final void register() {
        if (listener == null) return;
        try {
            // Without persistence or tracking, no thread starts and the status is never reported,
            // even on cancel.
            if (persistent || ImageOps.isTracked(name)) {
                running = true;
                ThreadUtil.createPrioritizedThread(name, this, Thread.MIN_PRIORITY);
            }
        }
        catch (Exception x) {
            jiLogManager.handleException(name, x);
        }
    }
    
    /**
     * The loop ends within about one 100 ms poll.
     */
    public final void cancel() {
        running = false;
        cancelled = true;
    }
}
