/*
 * Declares an empty interface that has no members of its own.
 */
package app.filter;

public interface FilterOptions {
}
