package app.annotate;

import app.util.CodedException;
import app.util.ViewerMessage;

/**
 * An exception type. The ViewerMessage is handed unchanged to CodedException.
 */
@SuppressWarnings("serial")
public class AnnotationComponent extends CodedException {
    public AnnotationComponent (final ViewerMessage msg) {
        super(msg);
    }
}
