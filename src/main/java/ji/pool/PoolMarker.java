package ji.pool;

/**
 * Marker interface for pools.
 */
public interface PoolMarker {

}
