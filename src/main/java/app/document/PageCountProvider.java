/*
 * Supplies a page count through a single getNumPages method.
 */
package app.document;

public interface PageCountProvider {

    int getNumPages();
}
