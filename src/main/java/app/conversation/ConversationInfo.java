package app.conversation;

/**
 * this interface defines an conversation info component.
 */
public interface ConversationInfo {
    /**
     * Returned by ConversationStore.getInfo; entries are Filter objects looked up by int index.
     */
    public Filter getEntry(int index);
    
    public String getName();

    public String getDescription();
}
