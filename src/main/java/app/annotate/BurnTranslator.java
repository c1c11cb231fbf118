package app.annotate;

import java.io.InputStream;

/**
 * Supplies the burn request data that AnnotationBurner sends to the server, one stream per
 * attempt.
 */
public interface BurnTranslator
{
  /**
   * @return the data of the next burn request, or null when there is nothing (more) to send
   */
  InputStream nextStream();
}
