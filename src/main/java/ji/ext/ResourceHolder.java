package ji.ext;

/**
 * Holds resources of a viewer instance and releases them on request.
 */
public interface ResourceHolder
{
  /** Releases what is held for the instance with the given id; true when something was held. */
  boolean releaseResources(String instanceId);
}
