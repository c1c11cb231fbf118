package app.conversation;

import java.util.Collection;

/**
 * this interface defines a filter component.
 */
public interface Filter {
	/**
	 * filter returns a raw Collection, so callers cast its elements.
	 */
	public Collection filter(Repository source, Context context, ConversationStore store, Conversation conversation);
	
    public boolean isActive();
    
    public String getTag();
}
