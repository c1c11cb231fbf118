package ji.v1event;

/**
 * A component that takes part in keyboard traversal through a ComponentTree. A blocking component
 * is skipped by tab traversal.
 */
public interface Focusable {

    /** True while the component must be skipped by tab traversal. */
    public boolean isBlocking();

    /** True while the component listens for focus and key events. */
    public boolean isListening();

    /** Text that describes the component, or null. */
    public String getDescription();

    public ComponentTree getComponentTree();

    public void setComponentTree(ComponentTree tree);
}
