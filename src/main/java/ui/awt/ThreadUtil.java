/*
 * Starts background work under a name and returns it as a Worker, choosing per name between a
 * pooled ManagedTask and a dedicated NamedThread according to the threadPooling viewer setting.
 * The shorthand methods all funnel into createConfiguredThread, passing null for any option they
 * leave unset so the chosen implementation keeps its default. The worker returned is already
 * started.
 */
package ui.awt;

import app.document.ViewerSettings;

public class ThreadUtil {

    public static Worker createThread(String name, Runnable runnable) {
        return createConfiguredThread(name, runnable, null, null);
    }

    public static Worker createConfiguredThread(String name, Runnable runnable, Boolean daemon, Integer priority) {

        Worker runit;
        if(ViewerSettings.isBooleanSet(name, ViewerSettings.threadPooling)) {
            ManagedTask managed = new ManagedTask(name, runnable);
            if(daemon != null) {
                // On the pooled path the daemon flag selects the secondary pool rather than
                // setting thread daemon status.
                managed.setSecondaryPool(daemon.booleanValue());
            }
            if(priority != null) {
                managed.setPriority(priority);
            }

            managed.start();
            runit = managed;
        } else {
            NamedThread thread = new NamedThread(name, runnable);
            if(daemon != null) {
                thread.setDaemon(daemon);
            }

            if(priority != null) {
                thread.setPriority(priority.intValue());
            }

            thread.start();
            runit = thread;
        }

        return runit;
    }

    public static Worker createDaemonThread(String name, Runnable runnable, boolean daemon) {
        return createConfiguredThread(name, runnable, Boolean.valueOf(daemon), null);
    }

    public static Worker createPrioritizedThread(String name, Runnable runnable, int priority) {
        return createConfiguredThread(name, runnable, null, Integer.valueOf(priority));
    }
}
