package ji.document.pool;

import app.document.Document2;
import ji.pool.AbstractPoolItem;
import ji.pool.DefaultPoolSettings;
import ji.pool.ExpiringPool;
import ji.pool.ItemFactory;
import ji.pool.PoolItem;
import ji.pool.PoolOwner;
import ji.pool.ResourcePool;

/**
 * Makes the items of a document pool, and holds the shared document pool of the decoders
 * (getInstance, destroy). An item's document is made for the first owner that takes it, from that
 * owner's key.
 */
public class jiDocumentPoolItemDefaults implements ItemFactory
{
	private static ResourcePool instance;

	private final String name;
	private int count;

	public jiDocumentPoolItemDefaults(String name)
	{
		this.name = name;
	}

	/**
	 * The shared document pool: items expire 30 s after release.
	 */
	public static synchronized ResourcePool getInstance()
	{
		if (instance == null) {
			jiDocumentPoolItemDefaults defaults = new jiDocumentPoolItemDefaults("documentpool");
			instance = new ExpiringPool("documentpool", new DefaultPoolSettings(30000L, 0L, 0L, 0L, defaults));
		}
		return instance;
	}

	/**
	 * Empties the shared pool; the next getInstance makes a new one.
	 */
	public static synchronized void destroy()
	{
		if (instance != null) {
			instance.clear();
			instance = null;
		}
	}

	@Override
	public synchronized PoolItem createItem() throws Exception
	{
		return new Item(name + "-" + (++count));
	}

	@Override
	public boolean isOpenDocumentsInParallel()
	{
		return true;
	}

	/**
	 * A pooled document.
	 */
	private static class Item extends AbstractPoolItem
	{
		private final String key;
		private Document2 document;
		private long lastUsed;

		Item(String key)
		{
			this.key = key;
		}

		@Override
		public void setOwner(PoolOwner owner)
		{
			super.setOwner(owner);
			if (document == null && owner instanceof DocumentPoolItemKey) {
				document = ((DocumentPoolItemKey) owner).createDocument();
			}
		}

		@Override
		public void reset()
		{
			if (document != null) {
				document.closeCurrent();
			}
		}

		@Override
		public void touch()
		{
			lastUsed = System.currentTimeMillis();
		}

		@Override
		public String getKey()
		{
			return key;
		}

		@Override
		public int getUsageLimit()
		{
			return 0;
		}

		@Override
		public Document2 getDocument()
		{
			return document;
		}

		@Override
		public boolean matchesVersion(int version)
		{
			return false;
		}
	}
}
