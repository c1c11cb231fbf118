/*
 * Holds one mutable value. When built thread-safe, get and set synchronize on the holder so other
 * threads see the latest write; otherwise access is unsynchronized.
 */
package app.util;

public class ValueHolder<T> {

    private final boolean threadSafe;

    private T value;

    public ValueHolder(boolean threadSafe) {
        this.threadSafe = threadSafe;
    }

    public final T get() {
        if (threadSafe) {
            T current;
            synchronized (this) {
                current = value;
            }
            return current;
        }
        return value;
    }

    public final void set(T newValue) {
        if (threadSafe) {
            synchronized (this) {
                this.value = newValue;
            }
        } else {
            this.value = newValue;
        }
    }
}
