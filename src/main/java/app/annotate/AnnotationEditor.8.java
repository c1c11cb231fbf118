package app.annotate;

import java.awt.Button;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import valritor.logging.jiLogManager;
import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import ji.v1event.StatusListener2;

// Class used for displaying annotation components.
public class AnnotationEditor
{
    private boolean active3 = false;

	private final ItemToggleListener activeTool;

	private int arrowSize = 4;
	private double scale = 0;
	private double zoom;
	private int rotation;

	private AwtRectangle anchorRect;

    private boolean locked = false;

    private static int cnt = 0;

    private Button editButton = null;
	
	private boolean moved = false;

	private final String logName;

	private final Object firstLock = new Object();
	private final Object secondLock = new Object();
	private String savedText = null;
	private int savedValue = 0;

	class KeyHandler extends KeyAdapter
	{
		@Override
        public void keyPressed(KeyEvent evt)
		{
			// Exceptions are logged here instead of being passed to the AWT event thread.
			try{
				if (evt.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					close();
				}
				else if (evt.getKeyCode() == KeyEvent.VK_ENTER && okButton != null)
				{
					// Enter on okButton calls cancelEdit, while Enter anywhere else closes.
					if (evt.getSource().equals(okButton))
					{
						cancelEdit();
					}
					else
					{
						close();
					}
				}
			}catch (Exception e){ jiLogManager.handleException(logName, e); }
		}
	}
		
	private final void drawAnnotation(
    	ImageResult g, GraphicsWrapper o, Annotation p, AnnotationContext context, StatusListener2 reporter, boolean isExport
	) throws Exception {
        int increment1 = 0;
		int increment2 = 0;
		PolygonShape shape = p.getShape();
		
		if (p.getType() == 8)
		{
			increment1 = arrowSize;
			increment2 = arrowSize;
			if (p.scaledToImage)
			{	LongPoint topLeft = transformCoords(
					p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
                    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
                        p, g
                );
				shape = new PolygonShape(p.getBoundsAt(
                        topLeft.xCoord,
                        topLeft.yCoord,
                        p.getWidth(),
                        p.getHeight()
                ));
			}
		}
		
		PolygonShape shape2 = transformShape(shape, o);

		AwtRectangle bounds = new AwtRectangle(shape2.getBounds());
        int increment3 = p.getBorderWidth();
        // A border wider than 1 replaces the arrow padding. For example, border 3 gives 15 px per
        // side, and width grows by 30 + arrowSize / 2.
        if (increment3 > 1)
		{
			increment1 = increment3 * 5;
		}
		bounds.x -= increment1;
		bounds.y -= increment1;
        bounds.width += increment1 * 2 + arrowSize / 2;
        bounds.height += increment1 * 2 + arrowSize / 2;
		
		// Shapes outside the repaint area are not drawn. They are marked undrawn only after a
		// move.
		if (isRepaintNeeded(bounds, p, o, g))
		{ 		
			// A locked editor leaves the drawn flag unchanged both here and in the else branch
			// below.
			if (!locked)
			{
				p.setDrawn(true);
			}
			
			if (p.isSelected())
			{
				// Selection bounds are cleared before redrawing and only set again when getBounds4
				// returns non-null.
				p.clearSelectionBounds();
			}
		
			AwtRectangle rect = new AwtRectangle();
            boolean flag = p.isHollow();
			
            int position = layoutPosition(p, g);

            boolean b = p.getType() != 10;

			PolygonShape shape3 = drawShape(
				o, shape2, p, flag, p.isOpenPath(), context, position, false, rect,
				null, 0, isExport, b
			);

			if (p.isAngle() && shape2.size() == 3)
			{
				LongPoint point1 = shape2.getPoint(0);
				LongPoint point2 = shape2.getPoint(1);
				LongPoint point3 = shape2.getPoint(2);

                // Sets the arc size. For example, scale 1 and position 2 give 29. While scale is
                // still 0 this is just 2 * position, and it is never below 1.
                int num1 = (int) Math.round(25 * scale + 2 * position);
                num1 = Math.max(num1, 1);

				double a1 = 0;
				double a2 = 0;
				try
				{
					a1 = angleBetween(point1, point2, p);
					a2 = angleBetween(point3, point2, p);

					// Swapping the rays turns a nonzero angle x into 360 − x.
					if (p.isReversed())
					{
						double temp = a1;
						a1 = a2;
						a2 = temp;
					}

					// Measures from a2 round to a1 so the result is never negative. For example,
					// a1 = π/2 and a2 = π give π/2 − π + 2π = 3π/2, stored as 270 degrees.
					double num2;
					if (a2 > a1)
					{
						num2 = a1 - (a2 - Math.PI * 2);
					}
					else
					{
						num2 = a1 - a2;
					}

					p.setAngle(360 * num2 / (Math.PI * 2));
				}
				catch(Exception e)
				{ jiLogManager.handleException(logName, e); }

				PolygonShape pp = new PolygonShape();

                pp.addLongPoint(new LongPoint(rect.x, rect.y ));
				pp.addLongPoint(new LongPoint(rect.x + rect.width, rect.y + rect.height ));

				Rectangle plgRect = shape3.getBounds();

                // The arc is skipped unless the drawn shape is wider and taller than the arc
                // itself.
                if (plgRect.width > num1 && plgRect.height > num1)
				{
					PolygonShape plg = drawCircle
					(
						o, (int)point2.xCoord, (int)point2.yCoord,
                            num1, num1, position,
						p, context, reporter, a1, a2, isExport
					);

					pp.addPolygon(plg);
					rect = new AwtRectangle(pp.getBounds());

					// Thin strokes get one extra pixel on each side so the arc edge is not
					// clipped.
					if (position <= 2)
					{
						rect.x -= 1;
						rect.y -= 1;
						rect.width += 2;
						rect.height += 2;
					}
				}
			}
			
			if (p.getType() == 8)
			{
                PolygonShape resultShape = new PolygonShape(shape3);
                if (p.isCollapsed())
				{
					int __position = layoutPosition(p, g);
					PolygonShape shape5 = p.getOutline();
					if	(p.scaledToImage)
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
                        shape5 = new PolygonShape(p.getBoundsAt(
								topLeft.xCoord,
							    topLeft.yCoord,
							    p.getWidth(),
								p.getHeight()
						));
					}

					Color pColor = pickColor(p, isExport, context).darker();
					Color labelColor = Color.black;

					// Overwrites the arrowSize field. The padding at the top of the next call and
					// the value passed to activeTool.paint both use this value, not the initial 4.
					arrowSize = (int)(shape5.getBounds().width / 6);
                    AwtRectangle curRect = new AwtRectangle();
					PolygonShape _pp = p.getOutline().copy();

					if	(p.scaledToImage)
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
                        );
						_pp = new PolygonShape(p.getBoundsAt(
								topLeft.xCoord,
							    topLeft.yCoord,
							    p.getWidth(),
								p.getHeight()
						));
					}
					// The outline must have at least four points here, and at least five in the
					// other branch, for the getPoint calls below.
					_pp.translate(arrowSize / 2, arrowSize / 2);

					PolygonShape arrowShape = new PolygonShape();

					LongPoint point11 = _pp.getPoint(1);
					LongPoint point22 = _pp.getPoint(2);
					LongPoint point33 = _pp.getPoint(3);

					arrowShape.addPoint((int)point11.xCoord, (int)point11.yCoord + arrowSize / 2);
					arrowShape.addPoint((int)point22.xCoord, (int)point22.yCoord);
					arrowShape.addPoint((int)(point33.xCoord + arrowSize / 2), (int)point33.yCoord);
					int width = 1 + (int) scaleLength(arrowSize, p, g);
					AwtRectangle rect2 = new AwtRectangle();

					PolygonShape plg = null;

					// Coordinates from transformCoords are already in image space, so
					// transformPath is applied only in the other case.
					if (p.scaledToImage)
					{
						plg = drawShape(
							o, transformShape(arrowShape, o), p, false, false, context,
                                width, false, rect2, labelColor, width, isExport, isExport
						);
					}
					else
					{
						plg = drawShape(
							o, transformShape(transformPath(arrowShape, p, g), o), p, false, false,
                                context, width, false, rect2, labelColor, width, isExport, isExport
						);
					}
					resultShape.addPolygon(plg);

                    drawShape(
							o, shape2, p, p.isHollow(), p.isOpenPath(), context, layoutPosition(p, g), false,
                                curRect, null, 0, isExport, isExport
					);
					drawShape(
							o, shape3, p, true, false, context, __position, false,
                                new AwtRectangle(), pColor, 1, isExport, isExport
                    );

                }
                else
				{
                	int __position = layoutPosition(p, g);
					PolygonShape shape5 = p.getOutline();
					if	(p.scaledToImage)
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
                        shape5 = new PolygonShape(p.getBoundsAt(
                               topLeft.xCoord,
                               topLeft.yCoord,
                               p.getWidth(),
                               p.getHeight()
                        ));
					}
					LongPoint point2 = shape5.getPoint(2);
					LongPoint point3 = shape5.getPoint(3);

					Color pColor = pickColor(p, isExport, context).darker();
					// Export passes a null label color only in this branch. The collapsed branch
					// always passes black.
					Color labelColor = isExport ? null : Color.black;

                    arrowSize = (int) (shape5.getBounds().width / 6);
                    AwtRectangle curRect2 = new AwtRectangle();
                    PolygonShape _pp = p.getOutline().copy();

					if (p.scaledToImage)
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
						_pp = new PolygonShape(p.getBoundsAt(
							topLeft.xCoord,
							topLeft.yCoord,
							p.getWidth(),
                            p.getHeight()
						));
					}

					_pp.translate(arrowSize / 2, arrowSize / 2);
					PolygonShape arrowShape = new PolygonShape();

					LongPoint point11 = _pp.getPoint(1);
					LongPoint point22 = _pp.getPoint(2);
					LongPoint point33 = _pp.getPoint(3);
					LongPoint point44 = _pp.getPoint(4);

					arrowShape.addPoint((int)point11.xCoord, (int)point11.yCoord+arrowSize/2);
					arrowShape.addPoint((int)point22.xCoord, (int)point22.yCoord-arrowSize/2);
					arrowShape.addPoint((int)(point33.xCoord-arrowSize/2), (int)point33.yCoord);
					arrowShape.addPoint((int)(point44.xCoord+arrowSize/2), (int)point44.yCoord);

					int width = 1 + (int) scaleLength(arrowSize, p, g);
					
					AwtRectangle temp = new AwtRectangle();

					PolygonShape plg = null;

					if (p.scaledToImage)
					{
                        plg = drawShape(
                                o, transformShape(arrowShape, o), p, false, false,
                                context, width, false,
                                temp,
                                labelColor, width,
                                isExport, false
                        );
					}
					else
					{
						plg = drawShape(
							o, transformShape(transformPath(arrowShape, p, g), o), p, false, false,
                                context, width, false,
                                temp,
                                labelColor, width,
                                isExport, false
                        );
					}

					resultShape.addPolygon(plg);
                    resultShape.addPolygon(drawShape(
                            o, shape2, p, p.isHollow(), p.isOpenPath(),
                            context, layoutPosition(p, g), false, curRect2, null, 0,
                            isExport, isExport
                    ));

					PolygonShape _pp2 = p.getOutline().copy();

					if (p.scaledToImage)
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
						_pp2 = new PolygonShape(p.getBoundsAt(topLeft.xCoord, topLeft.yCoord, p.getWidth(), p.getHeight()));
					}

					LongPoint _point2 = _pp2.getPoint(2);
					LongPoint _point3 = _pp2.getPoint(3);

					PolygonShape shape12 = new PolygonShape();
                    // increment2 still holds the arrowSize value from the start of this call, not
                    // the one reassigned above.
                    shape12.addLongPoint(new LongPoint(point3.xCoord, point2.yCoord+increment2/2));
                    shape12.addPoint((int)_point3.xCoord, (int)_point2.yCoord);
					shape12.addLongPoint(_point2);
					shape12.addLongPoint(_point3);

					AwtRectangle cur4 = new AwtRectangle();

					PolygonShape plg15 = null;

                    if (p.scaledToImage) {
                        plg15 = drawShape(
                                o, transformShape(shape12, o), p, false, true, context,
                                __position, false, cur4, pColor, 0,
                                isExport, isExport
                        );
                    }
                    else {
                        plg15 = drawShape(
                                o, transformShape(transformPath(shape12, p, g), o), p, false, true,
                                context, __position, false,
                                cur4,
                                pColor, 0,
                                isExport, isExport
                        );
                    }
					resultShape.addPolygon(plg15);

                    resultShape.addPolygon(drawShape(
                            o, shape3, p, true, false, context,
                            __position, false,
                                new AwtRectangle(), pColor, 1,
                            isExport, isExport
                    ));
				}
				// For this type, the paint and selection bounds become the union of every piece
				// drawn above.
				shape3 = new PolygonShape(resultShape.getBounds());
				rect = new AwtRectangle(resultShape.getBounds());
			}
			
			
			p.setPaintBounds(rect);
			
			if (p.isSelected())
			{
				AwtRectangle rect1 = getBounds4(
					o, p, shape3, context.getComponent(), context,
					AnnotationMetrics.handleSize(1, p, g, scale, locked), reporter
				);
				if (rect1 != null)
				{
					p.setSelectionBounds(rect1.x, rect1.y, rect1.width, rect1.height);
				}
			}
			
			// A failure while painting the text is logged so the shape still counts as drawn.
			try
			{
				if (p.getType() == 8 && !p.textHidden)
				{
					activeTool.paint(
						o, p, zoom, g, 
						context.getComponent(), this, anchorRect, 
						shape3, arrowSize, active3, rotation
					);
				}
			}catch (Exception e){ jiLogManager.handleException(logName, e); }
		}
		else 
		{
			if (moved && !locked)
			{
				p.setDrawn(false);
			}
		}
	}
	
	/**
	 * Returns the direction from p2 to p1 in [0, 2π). For example, p1 (20,10) and vertex p2
	 * (10,10) give π, and p1 (10,20) with p2 (10,10) give 3π/2.
	 */
	private final double angleBetween(LongPoint p1, LongPoint p2, Annotation annotation)
	{
		double angle = 0;

		// A vertical ray would divide by zero here, so it is given ±π/2 directly.
		if (p1.xCoord-p2.xCoord != 0)
		{
			angle = Math.atan((double)(p1.yCoord - p2.yCoord) /
				(double)(p1.xCoord - p2.xCoord));
		}
		else
		{
			if (p1.yCoord > p2.yCoord)
			{
				angle = -Math.PI/2;
			}
			else
			{
				angle = Math.PI/2;
			}
		}

		if (p1.xCoord > p2.xCoord)
		{
			angle = Math.PI + angle;
		}
		else if (p1.yCoord > p2.yCoord)
		{
			angle = Math.PI * 2 + angle;
		}

		return angle;
	}

	private boolean canShowHandles(Annotation p, GraphicsWrapper g)
	{
		// Handles are shown only while active3 is set, for type 8, in page mode 1.
		return (active3 && p.getType() == 8 &&
				g.getPageMode() == 1);
	}
}
