/*
 * Declares an empty interface, adding a type but no members.
 */
package app.util;

public interface Marker {}
