package ui.awt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Worker that runs its task on a shared thread pool instead of a thread of its own. The primary
 * pool uses normal threads, the secondary pool daemon threads (see DaemonThreadFactory). The pools
 * live until disposeStaticResources.
 */
public class ManagedTask implements Worker {

    private static ExecutorService primaryPool = null;
    private static ExecutorService secondaryPool = null;
    private static final Object poolLock = new Object();

    private final String name;
    private final Runnable runnable;
    private boolean secondary = false;
    private int priority = Thread.NORM_PRIORITY;
    private Future<?> future = null;
    private volatile Thread runner = null;
    private final Object doneLock = new Object();
    private boolean done = false;

    public ManagedTask(String name, Runnable runnable) {
        this.name = name;
        this.runnable = runnable;
    }

    public ManagedTask(String name) {
        this(name, null);
    }

    /** True runs the task on the pool of daemon threads. */
    public void setSecondaryPool(boolean secondary) {
        this.secondary = secondary;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Hands the task to its pool; a task without a Runnable counts as done at once. */
    public void start() {
        if (runnable == null) {
            finish();
            return;
        }
        future = getPool(secondary, name).submit(new Runnable() {
            @Override
            public void run() {
                Thread t = Thread.currentThread();
                int oldPriority = t.getPriority();
                runner = t;
                try {
                    t.setPriority(priority);
                    runnable.run();
                } finally {
                    runner = null;
                    t.setPriority(oldPriority);
                    finish();
                }
            }
        });
    }

    private static ExecutorService getPool(boolean secondary, String name) {
        synchronized (poolLock) {
            if (secondary) {
                if (secondaryPool == null) {
                    secondaryPool = Executors.newCachedThreadPool(new DaemonThreadFactory(true, name));
                }
                return secondaryPool;
            }
            if (primaryPool == null) {
                primaryPool = Executors.newCachedThreadPool(new DaemonThreadFactory(false, name));
            }
            return primaryPool;
        }
    }

    private void finish() {
        synchronized (doneLock) {
            done = true;
            doneLock.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        Thread t = runner;
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public void join(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (doneLock) {
            while (!done) {
                long left = millis == 0 ? 0 : end - System.currentTimeMillis();
                if (millis != 0 && left <= 0) {
                    return;
                }
                doneLock.wait(left);
            }
        }
    }

    @Override
    public void join() throws InterruptedException {
        join(0);
    }

    @Override
    public boolean isAlive() {
        synchronized (doneLock) {
            return future != null && !done;
        }
    }

    /** Cancels the task; a running task is interrupted. */
    @Override
    public void shutdown() {
        // A task cancelled before it ran never reaches its finally block.
        if (future != null && future.cancel(true) && runner == null) {
            finish();
        }
    }

    @Override
    public String getName3() {
        return name;
    }

    /** Shuts the shared pools down; later tasks create new ones. */
    public static void disposeStaticResources() {
        synchronized (poolLock) {
            if (primaryPool != null) {
                primaryPool.shutdown();
                primaryPool = null;
            }
            if (secondaryPool != null) {
                secondaryPool.shutdown();
                secondaryPool = null;
            }
        }
    }
}
