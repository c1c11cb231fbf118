/*
 * Supplies a name string to callers through getName.
 */
package ji.v1event;

public interface Named { 
  public String getName();
}
