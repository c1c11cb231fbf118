/*
 * Declares two queries: whether an implementer is active, and its title.
 */
package ui.awt;

public interface Described
{
    boolean isActive();

    String getTitle();
}
