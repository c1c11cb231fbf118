/*
 * Pairs an index with an x,y point; only the point's coordinates can be read back.
 */
package app.decode;

import java.awt.Point;

public class Position
  { private Point point;
    private int index;

    public Position(int index, int x, int y)
      { point = new Point(x, y);
        this.index = index;
      }

    public int getX() { return point.x; }
    public int getY() { return point.y; }
  }
