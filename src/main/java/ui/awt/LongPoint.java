package ui.awt;

import java.awt.Point;

/**
 * Version of java.awt.Point using longs.
 */
public class LongPoint
{
    /**
     * Public mutable fields, as in java.awt.Point.
     */
    public long xCoord, yCoord;

    public LongPoint()
    {
	this(0, 0);
    }

    public LongPoint(long x, long y)
    {
	this.xCoord = x;
	this.yCoord = y;
    }

    /** A null argument leaves both values at zero. */
    public LongPoint(Point p)
    {
	if (p != null)
	{
	    xCoord = p.x;
	    yCoord = p.y;
	}
    }

    /** The point as a java.awt.Point (values cut to int). */
    public Point toPoint()
    {
	return new Point((int) xCoord, (int) yCoord);
    }

    public String toString()
    {
	return "jiPoint [x=" + xCoord + ",y=" + yCoord + "]";
    }
}
