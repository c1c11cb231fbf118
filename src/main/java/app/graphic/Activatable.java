/*
 * Declares one query reporting whether an implementing object is active.
 */
package app.graphic;

public interface Activatable
{
	abstract public boolean isActive();
}
