/*
 * Adds no members to DocumentSource; among the classes shown, FileSource implements it.
 */
package ji.document.datasource;

public interface LocatableSource extends DocumentSource {
}
