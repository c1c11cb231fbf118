package ji.conversation.control;

import java.io.File;
import java.util.Map;

import valritor.io.CacheManager;

/**
 * The answers a client has given to the questions of a conversion conversation (the questions the
 * server asks when a conversion fails with a conversation id). They are kept in the client's cache
 * folder, one properties file per conversation. Without stored answers the settings are dirty: the
 * questions are still open, so the conversion cannot be retried with them.
 */
public class ConversionSettings extends DefaultSettings {

	private final String clientId;

	public ConversionSettings(String clientId) {
		super(clientId);
		this.clientId = clientId;
	}

	@Override
	protected File fileFor(String conversationId) {
		String name = conversationId.replaceAll("[^A-Za-z0-9_.-]", "_");
		return new File(CacheManager.forPath(clientId).getDirectory(), "conversation_" + name + ".properties");
	}

	@Override
	public Map loadMap(String conversationId) throws Exception {
		Map answers = super.loadMap(conversationId);
		if (!fileFor(conversationId).isFile()) {
			setDirty(true);
		}
		return answers;
	}
}
