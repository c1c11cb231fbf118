package ji.document.pool;

import app.document.Document2;
import app.io.ProductInfo;
import ji.pool.PoolItem;
import ji.pool.PoolOwner;

/**
 * The owner of pooled documents: who asks for a document (its applet, licence, log name and the
 * caller's own id; the other arguments describe the caller's setup and are not needed here) and
 * how a document made for it is set up. Two keys are equal when they name the same applet, log
 * name and id, so a key handed back with reserve finds its items again.
 */
public class DocumentPoolItemKey implements PoolOwner
{
	private final Object applet;
	private final Object license;
	private final String logName;
	private final int id;

	public DocumentPoolItemKey(Object applet, Object parentApplet, Object license, Object context, Object cache,
			String logName, Object config, boolean server, Object logger, boolean encryptedParameters, boolean animation,
			int id)
	{
		this.applet = applet;
		this.license = license;
		this.logName = logName;
		this.id = id;
	}

	/**
	 * The applet's form, with an embedded flag instead of the two flags of the decoders.
	 */
	public DocumentPoolItemKey(Object applet, Object parentApplet, Object license, Object context, Object cache,
			String logName, Object config, boolean server, Object logger, boolean embedded, int id)
	{
		this(applet, parentApplet, license, context, cache, logName, config, server, logger, false, embedded, id);
	}

	/**
	 * Makes a document for this owner: named by its log name, with its licence information.
	 */
	Document2 createDocument()
	{
		return new Document2(logName, license instanceof ProductInfo ? (ProductInfo) license : null);
	}

	/**
	 * Takes free items and items it held before; an item held by another owner is not taken.
	 */
	@Override
	public boolean acceptsItem(PoolItem item)
	{
		PoolOwner current = item.getOwner();
		return current == null || equals(current);
	}

	@Override
	public boolean hasPriorityOver(PoolOwner owner)
	{
		return equals(owner);
	}

	@Override
	public String getName()
	{
		return logName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DocumentPoolItemKey)) {
			return false;
		}
		DocumentPoolItemKey other = (DocumentPoolItemKey) obj;
		return applet == other.applet && id == other.id
				&& (logName == null ? other.logName == null : logName.equals(other.logName));
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(applet) * 31 + id + (logName == null ? 0 : logName.hashCode());
	}

	@Override
	public String toString()
	{
		return "DocumentPoolItemKey[" + logName + ", " + id + "]";
	}
}
