/*
 * Empty marker interface, implemented by the pool classes.
 */
package ji.pool;

public interface PooledMarker {
}
