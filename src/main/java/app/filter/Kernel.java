/*
 * Declares one accessor that returns its values as a float array.
 */
package app.filter;

public interface Kernel {
    float[] getValues();
}
