package app.conversation;

import app.util.MultiValueMap;
import app.util.NameValuePair;

/**
 * this interface defines a conversation view component.
 */
public interface Renderer2 {
    /**
     * Implementations are accepted by Exporter.addListener and Session.addHandler.
     */
    public MultiValueMap render(NameValuePair[] params, String encoding);
}
