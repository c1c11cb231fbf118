/*
 * Contract for a pooled, resettable item that carries an owner, a key and a document.
 */
package ji.pool;

import app.document.Document2;

public interface PoolItem {
	public void reset();

	public void touch();

	public String getKey();

	public void setOwner(PoolOwner owner);

	public PoolOwner getOwner();

	public void clearOwner();

	public int getUsageLimit();

	public Document2 getDocument();

	public boolean matchesVersion(int version);

	public boolean isReusable();
}
