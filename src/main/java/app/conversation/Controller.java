/*
 * Declares a named controller with start, open, bind and close operations and an archive setter.
 */
package app.conversation;

/**
 * this interface defines a controller component.
 */
public interface Controller {
	public String getName();

	public void start(Session session, Repository repository, Transformer transformer);

	public void open(String id);

	public void bind(Conversation peer);

	public void close();
	
	void setArchive(Archive archive);
}
