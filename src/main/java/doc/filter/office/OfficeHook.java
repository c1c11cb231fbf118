/*
 * Declares an empty interface in the office filter package.
 */
package doc.filter.office;

public interface OfficeHook {
}
