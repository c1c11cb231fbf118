package app.conversation;

/**
 * this interface defines a matcher component.
 */
public interface Matcher2 {
	/**
	 * accepts and rejects are separate methods; nothing here requires one to be the other's
	 * negation.
	 */
	public boolean accepts(Conversation conversation);

	public boolean rejects(Conversation conversation);

	public String getName();
}
