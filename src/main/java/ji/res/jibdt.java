/*
 * Holds a single long constant, bd, for other code to read.
 */
package ji.res;

public final class jibdt {

  public static final long bd= 1450199698702L;
  
}
