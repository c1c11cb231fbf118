package ui.awt;

import java.awt.Rectangle;

/**
 * Version of java.awt.Rectangle using longs.
 */
public class AwtRectangle
{
    /**
     * Public mutable fields, as in java.awt.Rectangle.
     */
    public long x, y, width, height;

    public AwtRectangle()
    {
    }

    public AwtRectangle(long x, long y, long width, long height)
    {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    /** A null argument leaves all values at zero. */
    public AwtRectangle(Rectangle r)
    {
	if (r != null)
	{
	    x = r.x;
	    y = r.y;
	    width = r.width;
	    height = r.height;
	}
    }

    /** A null argument leaves all values at zero. */
    public AwtRectangle(AwtRectangle r)
    {
	if (r != null)
	{
	    x = r.x;
	    y = r.y;
	    width = r.width;
	    height = r.height;
	}
    }

    public AwtRectangle copy()
    {
	return new AwtRectangle(this);
    }

    /** The rectangle as a java.awt.Rectangle (values cut to int). */
    public Rectangle toRectangle()
    {
	return new Rectangle((int) x, (int) y, (int) width, (int) height);
    }

    /** True when the point lies inside (the right and bottom edges excluded). */
    public boolean contains(long px, long py)
    {
	return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** The common part of both rectangles; width or height is negative when they do not meet. */
    public AwtRectangle intersection(AwtRectangle r)
    {
	long x1 = Math.max(x, r.x);
	long y1 = Math.max(y, r.y);
	long x2 = Math.min(x + width, r.x + r.width);
	long y2 = Math.min(y + height, r.y + r.height);
	return new AwtRectangle(x1, y1, x2 - x1, y2 - y1);
    }

    /** The smallest rectangle holding both rectangles. */
    public AwtRectangle union(AwtRectangle r)
    {
	long x1 = Math.min(x, r.x);
	long y1 = Math.min(y, r.y);
	long x2 = Math.max(x + width, r.x + r.width);
	long y2 = Math.max(y + height, r.y + r.height);
	return new AwtRectangle(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * A copy of r moved so that it lies inside this rectangle; where r is larger, it is aligned
     * with the top or left edge.
     */
    public AwtRectangle fitInto(AwtRectangle r)
    {
	AwtRectangle result = r.copy();
	if (result.x + result.width > x + width)
	{
	    result.x = x + width - result.width;
	}
	if (result.y + result.height > y + height)
	{
	    result.y = y + height - result.height;
	}
	if (result.x < x)
	{
	    result.x = x;
	}
	if (result.y < y)
	{
	    result.y = y;
	}
	return result;
    }

    /** True when r has the same position and size. */
    public boolean matches(AwtRectangle r)
    {
	return r != null && r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public String toString()
    {
	return "jiRectangle [x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
    }
}
