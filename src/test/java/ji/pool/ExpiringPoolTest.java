package ji.pool;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import app.document.Document2;

/**
 * ExpiringPool: items lent to owners and taken back, and the pool emptied by clear.
 */
class ExpiringPoolTest
{
  private static class Item extends AbstractPoolItem
  {
    public void reset() {}
    public void touch() {}
    public String getKey() { return null; }
    public int getUsageLimit() { return 0; }
    public Document2 getDocument() { return null; }
    public boolean matchesVersion(int version) { return false; }
  }

  private static class Owner implements PoolOwner
  {
    public boolean acceptsItem(PoolItem item) { return true; }
    public boolean hasPriorityOver(PoolOwner owner) { return false; }
    public String getName() { return "owner"; }
  }

  private static final ItemFactory FACTORY = new ItemFactory() {
    public PoolItem createItem() { return new Item(); }
    public boolean isOpenDocumentsInParallel() { return true; }
  };

  @Test
  void clearEmptiesThePool()
  {
    ExpiringPool pool = new ExpiringPool("test", new DefaultPoolSettings(30000L, 0L, 0L, 0L, FACTORY));
    PoolItem item = pool.acquire(new Owner(), true, null);
    pool.release(item);
    assertSame(item, pool.acquire(new Owner(), true, null), "a released item is lent again");
    pool.release(item);

    pool.clear();
    assertNotSame(item, pool.acquire(new Owner(), true, null), "a cleared pool makes a new item");
  }
}
