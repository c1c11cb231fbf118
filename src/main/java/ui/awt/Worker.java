/*
 * Handle returned by ThreadUtil for either a ManagedTask or a NamedThread, offering interrupt,
 * join, liveness and shutdown.
 */
package ui.awt;

public interface Worker {

    public void interrupt();

    public void join(long millis) throws InterruptedException;

    public void join() throws InterruptedException;

    public boolean isAlive();

    public void shutdown();

    public String getName3();
}
