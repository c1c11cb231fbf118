/*
 * Routes DispatchEvents to the listeners of one viewer instance, with one dispatcher kept per
 * parent id in a shared static map. post delivers a synchronous event at once on the caller's
 * thread. An asynchronous event is appended to the queue, and a worker is handed this runnable
 * only when none is running. The queue and the running flag share the queue's lock, and the
 * listener list has its own. dispose ends both paths and unregisters the instance.
 */
package ji.v1event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ui.awt.ThreadUtil;
import valritor.logging.jiLogManager;

/**
 * Delivers DispatchEvents to DispatchListeners. An asynchronous event is queued and delivered on
 * the dispatcher's own thread, any other event on the posting thread. One dispatcher is kept for
 * each registered parent (viewer instance).
 */
public class EventDispatcher implements Runnable {

    /** Receiver of the events of a registered parent. */
    public interface Listener extends DispatchListener {
    }

    /**
     * registerParent adds entries and dispose removes them, both under this map's lock.
     */
    private static final Map<String, EventDispatcher> dispatchers = new HashMap<String, EventDispatcher>();

    private final String parentId;
    private final List<DispatchListener> listeners = new ArrayList<DispatchListener>();
    private final LinkedList<DispatchEvent> queue = new LinkedList<DispatchEvent>();
    private boolean running = false;
    private boolean disposed = false;

    public EventDispatcher(String parentId) {
        this.parentId = parentId;
    }

    /** Creates the dispatcher of a parent unless it already has one. */
    public static void registerParent(String parentId) {
        synchronized (dispatchers) {
            if (!dispatchers.containsKey(parentId)) {
                dispatchers.put(parentId, new EventDispatcher(parentId));
            }
        }
    }

    public void addListener(DispatchListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(DispatchListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void post(DispatchEvent event) {
        if (disposed || event == null) {
            return;
        }
        if (!event.isAsync()) {
            deliver(event);
            return;
        }
        synchronized (queue) {
            queue.addLast(event);
            // Set and cleared only under the queue lock, so a post that arrives just as run finds
            // the queue empty starts a fresh worker instead of leaving its event stranded.
            if (!running) {
                running = true;
                ThreadUtil.createDaemonThread(parentId, this, true);
            }
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            DispatchEvent event;
            synchronized (queue) {
                // A dispose between events also ends the worker here, and anything still queued is
                // dropped.
                if (queue.isEmpty() || disposed) {
                    running = false;
                    return;
                }
                event = queue.removeFirst();
            }
            deliver(event);
        }
    }

    private void deliver(DispatchEvent event) {
        DispatchListener[] targets;
        synchronized (listeners) {
            // Delivers to a copy, so a listener may add or remove listeners inside onDispatch
            // without disturbing this loop.
            targets = listeners.toArray(new DispatchListener[listeners.size()]);
        }
        for (DispatchListener listener : targets) {
            // Checked before each listener: once one listener consumes or cancels the event, the
            // later ones never see it.
            if (event.isConsumed() || event.isCancelled()) {
                break;
            }
            try {
                listener.onDispatch(event);
            } catch (Exception e) {
                // A failing listener is logged under the parent id, and the remaining listeners
                // are still called.
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    /** Drops the listeners and the queued events; later posts are ignored. */
    public void dispose() {
        disposed = true;
        synchronized (queue) {
            queue.clear();
        }
        synchronized (listeners) {
            listeners.clear();
        }
        synchronized (dispatchers) {
            // Removes the entry only when it is this instance, leaving any other dispatcher
            // registered for the same parent id in place.
            if (dispatchers.get(parentId) == this) {
                dispatchers.remove(parentId);
            }
        }
    }
}
