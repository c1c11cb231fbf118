package app.util;

/**
 * Something whose state is saved, and which is told when a save has completed.
 */
public interface Persistable
{
  /** Called once the object's state has been saved. */
  void notifySaved();
}
