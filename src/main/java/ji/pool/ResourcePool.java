/*
 * Contract for pools that hand out, take back and reserve items.
 */
package ji.pool;

public interface ResourcePool {

    void clear();

    PoolItem acquire(PoolOwner owner, boolean exclusive, Integer timeoutSeconds);

    void release(PoolItem item);

    void reserve(PoolOwner owner);
}
