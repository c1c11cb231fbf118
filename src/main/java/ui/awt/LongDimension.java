/*
 * Holds a public long width and height, copied from another LongDimension or an AWT Dimension, and
 * parses "width,height" text into an AWT Dimension.
 */
package ui.awt;

import java.awt.Dimension;

/**
 * Version of java.awt.Dimension using longs.
 * 
 */
@SuppressWarnings("serial")
public class LongDimension
{
    public long width,height;
    public LongDimension()
    {
	super();
	this.width = 0;
	this.height= 0;
    }

    public LongDimension(long width, long height)
    {
	super();
	this.width = width;
	this.height= height;
    }

    /**
     * A null source leaves both sizes at zero.
     */
    public LongDimension(LongDimension jiDimension)
    {
	super();
	if (jiDimension != null)
	{
	width = jiDimension.width;
	height= jiDimension.height;
	}
    }

    public LongDimension(Dimension jiDimension)
    {
	super();
	if (jiDimension != null)
	{
	width = jiDimension.width;
	height= jiDimension.height;
	}
    }

    public String toString()
    {
	return "jiDimension [width=" + width + ",height="+ height + "]";
    }

    /**
     * Returns null unless both parts parse to nonzero ints. "40,-30" gives 40 by 30 after
     * Math.abs; ",30", "40," and "40" give null; "40, 30" throws IllegalArgumentException because
     * parseInt does not skip the space.
     */
    public static Dimension parseDimension(String s)
    {
	Dimension d = null;

	try
	{
	    int sep = s.indexOf(",");

	    if (sep != -1)
	    {
		int width = 0;
		int height = 0;

		if (sep != 0)
		{
		    width = Integer.parseInt(s.substring(0, sep));

		    if (s.length() > (sep + 1))
		    {
			height = Integer.parseInt(s.substring(sep + 1));
		    }
		}

		if ((width != 0) && (height != 0))
		{
		    d = new Dimension(Math.abs(width), Math.abs(height));
		}
	    }

	    return d;
	}
	catch (NumberFormatException exception)
	{
	    throw new IllegalArgumentException("Invalid dimension: " + s);
	}
    }
}
