package app.conversation;

/**
 * this interface defines a translator component.
 */
public interface Translator {
    /**
     * Both methods map one String key to another String.
     */
    public String translate(String key);

    public String reverse(String key);
}
