package app.conversation;

/**
 * this interface defines a handle component.
 */
public interface Handle {
	/**
	 * Redeclaring toString adds no real requirement, since every object already inherits one.
	 */
	public String toString();

	public int getIndex();

	public Session getSession();
}
