/*
 * Anything that can be told to stop, such as a pool's background expiry task.
 */
package ji.pool;

public interface Expirable {

    public void shutdown();

}
