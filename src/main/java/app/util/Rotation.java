package app.util;

public enum Rotation {

  /**
   * There is no zero-degree constant; null stands for no rotation.
   */
  RIGHT(90), LEFT(270), HALF(180);

  private final int degrees;

  Rotation(int degrees) {
    this.degrees = degrees;
  }

  public int getDegrees() {
    return degrees;
  }

  /**
   * Returns the {@link Rotation} which results from applying rotation b after
   * rotation a. <code>null</code> stands for no rotation.
   * 
   * @param a the first rotation
   * @param b the second rotation
   * @return the combined rotation, or <code>null</code> for none
   */
  public static Rotation combine(Rotation a, Rotation b) {
    // The result is the sum of the degrees mod 360. For example, RIGHT then HALF gives 270, which
    // is LEFT. A full 360 gives null.
    if (a == null)
      return b;

    if (a == Rotation.RIGHT) {
      if (b == null) {
        return Rotation.RIGHT;
      } else if (b == Rotation.RIGHT) {
        return Rotation.HALF;
      } else if (b == Rotation.HALF) {
        return Rotation.LEFT;
      } else if (b == Rotation.LEFT) {
        return null;
      }
    }

    if (a == Rotation.HALF) {
      if (b == null) {
        return Rotation.HALF;
      } else if (b == Rotation.RIGHT) {
        return Rotation.LEFT;
      } else if (b == Rotation.HALF) {
        return null;
      } else if (b == Rotation.LEFT) {
        return Rotation.RIGHT;
      }
    }

    // Here a is LEFT.
    if (b == null) {
      return Rotation.LEFT;
    } else if (b == Rotation.RIGHT) {
      return null;
    } else if (b == Rotation.HALF) {
      return Rotation.RIGHT;
    } else {
      return Rotation.HALF;
    }
  }

  /**
   * Only exactly 90, 180 or 270 match. Values such as 0, -90 or 450 return null.
   */
  public static Rotation fromDegrees(int degrees) {

    for (Rotation r : values()) {
      if (r.degrees == degrees)
        return r;
    }

    return null;
  }

}
