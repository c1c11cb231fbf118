/*
 * Thread factory that builds each thread with the JDK default factory, then sets its daemon flag
 * and context class loader from fixed settings.
 */
package ui.awt;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import valritor.logging.jiLogManager;

class DaemonThreadFactory implements ThreadFactory {

    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    private final boolean daemon;

    private final String logName;

    public DaemonThreadFactory(boolean daemon, String logName) {
        this.daemon = daemon;
        this.logName = logName;
    }

    public Thread newThread(Runnable r) {
        Thread thread = defaultFactory.newThread(r);
        thread.setDaemon(daemon);

        try {
            // Threads get the loader that loaded ManagedTask; if setting it throws, the error is
            // logged under logName and the thread is still returned with its daemon flag set.
            thread.setContextClassLoader(ManagedTask.class.getClassLoader());
        } catch (Exception ex) {
            jiLogManager.logText(logName,
                    "Could not set context classloader due to the following: "
                    + ex.toString());
        }

        return thread;
    }
}
