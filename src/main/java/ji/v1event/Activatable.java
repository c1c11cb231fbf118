/*
 * Declares one callback that switches an implementer's active state.
 */
package ji.v1event;

public interface Activatable { 
    public void setActive(boolean status);
}
