package ui.awt;

import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Polygon of an annotation: a java.awt.Polygon that also takes and gives its points as
 * LongPoints, and can be copied and joined with another polygon.
 */
@SuppressWarnings("serial")
public class PolygonShape extends Polygon
{
    public PolygonShape()
    {
	super();
    }

    public PolygonShape(int[] xpoints, int[] ypoints, int npoints)
    {
	super(xpoints, ypoints, npoints);
    }

    /** A copy of the points of p; a null argument gives an empty polygon. */
    public PolygonShape(Polygon p)
    {
	super();
	if (p != null)
	{
	    for (int i = 0; i < p.npoints; i++)
	    {
		addPoint(p.xpoints[i], p.ypoints[i]);
	    }
	}
    }

    /** The four corners of r, clockwise from the top left. */
    public PolygonShape(Rectangle r)
    {
	super();
	addPoint(r.x, r.y);
	addPoint(r.x + r.width, r.y);
	addPoint(r.x + r.width, r.y + r.height);
	addPoint(r.x, r.y + r.height);
    }

    public PolygonShape copy()
    {
	return new PolygonShape(this);
    }

    /** Adds the point (cut to int). */
    public void addLongPoint(LongPoint p)
    {
	addPoint((int) p.xCoord, (int) p.yCoord);
    }

    /** Appends the points of p. */
    public void addPolygon(PolygonShape p)
    {
	for (int i = 0; i < p.npoints; i++)
	{
	    addPoint(p.xpoints[i], p.ypoints[i]);
	}
    }

    public LongPoint getPoint(int index)
    {
	return new LongPoint(xpoints[index], ypoints[index]);
    }

    public int size()
    {
	return npoints;
    }

    /** A copy of the x coordinates, npoints long. */
    public int[] getXPoints()
    {
	int[] result = new int[npoints];
	System.arraycopy(xpoints, 0, result, 0, npoints);
	return result;
    }

    /** A copy of the y coordinates, npoints long. */
    public int[] getYPoints()
    {
	int[] result = new int[npoints];
	System.arraycopy(ypoints, 0, result, 0, npoints);
	return result;
    }
}
