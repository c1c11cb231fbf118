/*
 * Builds the ViewerSettings that CacheManager caches for a type.
 */
package app.io;

public interface CacheFactory
{
    ViewerSettings create(String type);
}
