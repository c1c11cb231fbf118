/*
 * Holds the string constant bt and six int constants, v1 to v6, declared out of numeric order.
 */
package ji.res;

public class jiv2 {

    public static final String bt = "iFix";
       
    public static final int v2               = 1;
    public static final int v5               = 2;
    public static final int v6               = 3581;
    public static final int v4               = 0;
    public static final int v1               = 4;
    public static final int v3               = 5;

}
