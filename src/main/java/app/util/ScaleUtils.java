package app.util;

import java.awt.Point;

/**
 * Utility functions for applying scale factors.
 */
public class ScaleUtils {

    /**
     * Computes point coordinates resulting from applying scaling factors.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param xScale X dimension point scale.
     * @param yScale Y dimension point scale.
     * @return Scaled point coordinates.
     */
    public static Point scalePoint(double x, double y,
            double xScale, double yScale) {
        // Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
        return new Point((int) Math.round(x * xScale),
                (int) Math.round(y * yScale));
    }

    
    /**
     * roundProduct(0.5, 3) gives 2, since 1.5 rounds up.
     */
    public static int roundProduct(double a, double b) {
        double product = a * b;
        return (int) Math.round(product);
    }
}
