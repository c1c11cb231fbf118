/*
 * Holds one shared default scale, computed by ScaleUtil.toFloat.
 */
package ji.res;

public interface ScaleConstants {
    float DEFAULT_SCALE = ScaleUtil.toFloat(0.0);
}
