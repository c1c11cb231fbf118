/*
 * Interface with no methods; implementing it only labels a type.
 */
package ui.awt;

public interface Marker {
}
