/*
 * Empty class in the output package; it declares no members.
 */
package ji.filter.output;

public class OutputPlaceholder 
{
}
