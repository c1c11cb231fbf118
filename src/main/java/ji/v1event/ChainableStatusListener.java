/*
 * A StatusListener2 that also accepts another StatusListener2 through chain.
 */
package ji.v1event;

public interface ChainableStatusListener extends StatusListener2 { 
    public void chain(StatusListener2 sl);
}
