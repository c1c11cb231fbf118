package ji.res;

/**
 * Conversion of scale values for ScaleConstants.
 */
public class ScaleUtil {

    /** The value as a float. */
    public static float toFloat(double value) {
        return (float) value;
    }
}
