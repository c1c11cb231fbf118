package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.StyleSheet;

/**
 * The ListBlockView class is a vertical box view for list blocks that
 * paints the list markers of its children.
 *
 **/
public class ListBlockView extends BoxView implements ListItemContainer
{
    /**
     * Storage for the ListPainter associated with the view
     */
    private StyleSheet.ListPainter listPainter;

    /**
     * Instantiates a ListBlockView laid out along the Y axis.
     *
     * @param element the element to use to tie up the result
     */
    public ListBlockView( final Element element )
    {
        // Children are stacked top to bottom along the Y axis.
        super( element, View.Y_AXIS );
    }

    /**
     * Perform layout for the major axis of the box (i.e. the
     * axis that it represents).  This is implemented to do a
     * normal BoxView layout.
     *
     * @param targetSpan the total span given to the view, which
     *  whould be used to layout the children.
     * @param axis the axis being layed out
     * @param offsets the offsets from the origin of the view for
     *  each of the child views; this is a return value and is
     *  filled in by the implementation of this method
     * @param spans the span of each child view; this is a return
     *  value and is filled in by the implementation of this method
     */
    @Override
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
    {
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    }

    /**
     * Fetches the inset of the left edge.
     *
     * @return the inset of the left edge
     */
    @Override
    protected short getLeftInset()
    {
        return super.getLeftInset();
    }

 
    /**
     * Return the alignment for the child.
     *
     * <p>Always indicates centered alignment.</p>
     *
     * @param axis the axis to get the alignment, will be either
     *  X_AXIS or Y_AXIS
     * @return the alignment >= 0.0, where 0.5 would be centered
     */
    @Override
    public float getAlignment(final int axis)
    {
        // Both axes report centered alignment.
        switch (axis)
        {
            case View.X_AXIS:
                return 0.5f;

            case View.Y_AXIS:
                return 0.5f;

            default:
                throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }

    /**
     * Renders the view, and the list markers of its children when the
     * clip lies left of the left inset.
     *
     * @param g the graphics to render to
     * @param alloc the shape of the View
     */
    @Override
    public void paint(final Graphics g, final Shape alloc)
    {
        super.paint(g, alloc);

        Rectangle rect = alloc.getBounds();

        Rectangle clipRect = g.getClipBounds();

        // BoxView skips children whose allocation misses the clip, so when the clip lies wholly in
        // the left inset, paintChild never draws their markers. The markers are painted here
        // instead.
        if (clipRect.x + clipRect.width < rect.x + getLeftInset())
        {
            // The paintingRect is the shape of the child being painted.
            Rectangle paintingRect = rect;
            Rectangle insideAlloc = getInsideAllocation(alloc);

            int num = getViewCount();
            int maxY = clipRect.y + clipRect.height;

            // Children are laid out by index from top to bottom, so once one starts below the
            // clip, every later one does too.
            for (int i = 0; i < num; i++)
            {
                // Reset to the inside allocation each time, because childAllocation offsets the
                // rectangle it is given.
                paintingRect.setBounds(insideAlloc);
                childAllocation(i, paintingRect);

                /**
                 * A child starting below the clip ends the painting.
                 **/
                if (paintingRect.y >= maxY)
                {
                    return;
                }
                /**
                 * If at least part reaches into the clip, draw it.
                 **/
                if (paintingRect.y + paintingRect.height >= clipRect.y)
                {
                    // listPainter is set only by setupListPainter, which must run before any
                    // painting.
                    listPainter.paint
                        (g, paintingRect.x, paintingRect.y,
                         paintingRect.width, paintingRect.height,
                                                  this, i);
                }
            }
        }
    }

    /**
     * Paints a child of the <code>ListBlockView</code>.  This paints
     * the list label and then asks the parent paint method.
     * @param g the graphics to render to
     * @param a the allocated region for the child
     * @param index the index of the child
     * @see BoxView#paint
     */
    @Override
    protected void paintChild(final Graphics g, final Rectangle a, final int index)
    {
        // The marker is painted before the child's content.
        listPainter.paint(g, a.x, a.y, a.width, a.height, this, index);
        super.paintChild(g, a, index);
    }

    /**
     * Sets up the list painter for the attributes of this view.
     *
     */
    @Override
    protected void setupListPainter()
    {
        super.setupListPainter();
        // The painter is read again from this view's attributes each time the list painter is set
        // up.
        listPainter = getStyleSheet().getListPainter(getAttributes());
    }
}
