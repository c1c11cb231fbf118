/*
 * Contract for objects that receive framework Event instances through handleEvent.
 */
package ji.v1event;

public interface EventHandler {

    public void handleEvent(Event eventRef);
}
