package ji.v1event;

import java.awt.Component;

/**
 * Keyboard traversal order of a group of focusable components: KeyTraversal asks it for the
 * component before or after the one that has focus, and removes a component that has no successor.
 */
public interface ComponentTree {

    /** Returns the component before c in the traversal order, or null if there is none. */
    public Component getPrevious(Component c);

    /** Returns the component after c in the traversal order, or null if there is none. */
    public Component getNext(Component c);

    /** Takes c out of the traversal order. */
    public void remove(Component c);
}
