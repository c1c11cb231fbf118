package app.document;

/**
 * Marker interface.
 */
public interface Customizable {

}
