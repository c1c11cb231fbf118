package app.annotate;

import app.util.CodedException;
import app.util.ViewoneMessage;

/**
 * An exception type. The ViewoneMessage is handed unchanged to CodedException.
 */
@SuppressWarnings("serial")
public class AnnotationComponent extends CodedException {
    public AnnotationComponent (final ViewoneMessage msg) {
        super(msg);
    }
}
