package app.util;

/**
 * Implementers of this interface execute their tasks in {@link Task#execute()}
 *
 */
public interface Task {
    /**
     * Takes no arguments and reports no result; implementers hold their own state.
     */
    public void execute();
}
