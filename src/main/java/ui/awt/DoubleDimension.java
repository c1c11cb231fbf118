/*
 * Holds a width and a height as doubles, both zero after the no-argument constructor, and setSize
 * changes both together; toString shows them in brackets.
 */
package ui.awt;

/**
 * Version of java.awt.Dimension using doubles.
 * 
 */
@SuppressWarnings("serial")
public class DoubleDimension
{
    private double width,height;
    public DoubleDimension()
    {
	super();
	this.width = 0;
	this.height= 0;
    }

    public DoubleDimension(double width, double height)
    {
	super();
	this.width = width;
	this.height= height;
    }

    public String toString()
    {
	return "jiDoubleDimension [width=" + width + ",height="+ height + "]";
    }

    public double getHeight()
    {
	return height;
    }

    public double getWidth()
    {
	return width;
    }

    /**
     * Values are kept exactly as given, negative or not.
     */
    public void setSize(double aWidth, double aHeight)
    {
	width = aWidth;
	height = aHeight;
    }
}
