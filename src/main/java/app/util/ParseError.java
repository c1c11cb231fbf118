/*
 * Defines an unchecked exception that carries only a message string.
 */
package app.util;

public class ParseError extends RuntimeException {

    public ParseError(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1l;

}
