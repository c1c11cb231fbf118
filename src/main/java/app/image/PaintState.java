/*
 * Holds a mutable paint position, offset, mode and state code; markReady sets state 1, which
 * isReady tests, and isDone tests for 2.
 */
package app.image;

public final class PaintState {
  public Object engineRef = null;
  public int mode = 0;
  public int state = 0;
  public double x = 0.0D;
  public double y = 0.0D;
  public int dx = 0;
  public int dy = 0;
  public PaintState() {}

  /**
   * The copy gets its own fields, but engineRef is copied as a reference, so both states share the
   * same engine object.
   */
  public PaintState duplicate() {
    PaintState copy = new PaintState();
    copy.copyState(this);
    return copy;
  }

  public void copyState(PaintState src) {
    engineRef = src.engineRef;
    mode = src.mode;
    state = src.state;
    x = src.x;
    y = src.y;
    dx = src.dx;
    dy = src.dy;
  }

  public final void markReady() {
    state = 1;
  }

  public final boolean isReady() {
    return state == 1;
  }

  public final boolean isDone() {
    return state == 2;
  }
}
