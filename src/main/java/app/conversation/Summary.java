package app.conversation;

/**
 * this interface defines a summary component: an entry of a question group, named by its id.
 */
public interface Summary {
	public String getId();
}
