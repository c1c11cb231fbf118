package app.conversation;

/**
 * this interface defines a transformer component.
 */
public interface Transformer {
    /**
     * transform declares Exception; Controller.start receives an implementation of this interface.
     */
    public Conversation transform(Conversation conversation, String customId) throws Exception;
}
