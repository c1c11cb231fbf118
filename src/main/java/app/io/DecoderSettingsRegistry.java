package app.io;

import java.util.HashMap;
import java.util.Map;

/**
 * The decoder settings of each document, by document id.
 */
public final class DecoderSettingsRegistry
{
  private static final Map<String, DecoderSettings> settings = new HashMap<>();

  private DecoderSettingsRegistry()
  {
  }

  /** The settings of the document, made on first use. */
  public static synchronized DecoderSettings get(String documentId)
  {
    DecoderSettings s = settings.get(documentId);
    if (s == null) {
      s = new DecoderSettings();
      settings.put(documentId, s);
    }
    return s;
  }
}
