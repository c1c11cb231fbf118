package app.annotate;
import java.awt.Graphics;
import app.document.ViewerSettings;
import ui.awt.AwtRectangle;
import ui.awt.LongPoint;

/**
 * This class maps annotation bounds into the graphics context for editing. The rotation and flip
 * fields select which corners rotatedBounds measures.
 */
public class AnnotationEditor extends Object
{
	private int cornerIndex = 0;
	/**
	 * This is the key passed to ViewerSettings.isBooleanSet to decide whether type 7 items get the
	 * rotated handling.
	 */
	private final String logName;
	/**
	 * This is the document rotation in degrees. rotatedBounds matches it only against 0, 90, 180
	 * and 270.
	 */
	private int rotation;
	/**
	 * rotatedBounds compares this against the values 0 to 3, and several combinations treat two
	 * flip values alike.
	 */
	private int flip;

	/**
	 * @brief Computes the screen bounds of an annotation item, taking the document rotation,
	 * the item's rotation and orientation and the current flip into account
	 * @param aRect the bounds of the annotation
	 * @param aGraphics the graphics context the points are mapped in
	 * @param anAnnotationItem the annotation item whose bounds are computed
	 * @return the mapped bounds
	 */
	protected final AwtRectangle
	rotatedBounds(AwtRectangle aRect, Graphics aGraphics, AnnotationItem anAnnotationItem)
	{
		// A new rectangle is built on every call. The fields of aRect are only read here.
		final AwtRectangle result = new AwtRectangle();
		LongPoint location1 = null;
		LongPoint location2 = null;
		LongPoint location3 = null;
		// This must be true exactly when the switch below has chosen the three points. It stays
		// false when the setting is off, the type is not 7, the item rotation is 0, or the
		// document rotation is not 0, 90, 180 or 270. It also stays false when document rotation 0
		// or 90 has no entry for the item rotation. All of these use the plain corners. Any branch
		// that sets it must assign all three locations, since the result reads them with no null
		// check.
		boolean handledCase = false;

		// Only type 7 items get the rotated handling, and only when
		// allowResizeAnnotationRotatedDocument is set for logName. Other items, or a cleared
		// setting, go straight to the plain corners.
		if(ViewerSettings.isBooleanSet(logName,ViewerSettings.allowResizeAnnotationRotatedDocument) &&
				anAnnotationItem.getType() == 7)
		{
			// An item rotation of 0 skips the whole table and uses the plain corners.
			if(anAnnotationItem.getRotation() != 0)
			{
				// pick the three reference corners from the document rotation, the item rotation,
				// the item orientation and the flip
				switch (rotation)
				{
				case 0:
					if(anAnnotationItem.getRotation() == 90)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								// This shifts the box one width to the left of aRect. With x 10
								// and width 30, location1 is at x -20 and location2 at x 10, so
								// the width stays 30 and the origin moves to -20.
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								// Both x points lie right of aRect. With x 10 and width 30,
								// location1 is at x 40 and location2 at x 70, so the width stays
								// 30 and the origin moves to 40.
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							if (flip == 1 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						}
						handledCase = true;
					}
					else if(anAnnotationItem.getRotation() == 180)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0)
							{
								// This shifts the box one width left and one height up. With x 10,
								// y 20, width 30 and height 40, the origin input becomes
								// (-20,-20).
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y- aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 1:
							if(flip == 0)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							// Orientations 2 and 3 use the unshifted corners, the same as the
							// fallback, whatever the flip.
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}
						handledCase = true;
					}
					else if(anAnnotationItem.getRotation() == 270)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								// Multiplying by 2L computes in long, so doubling the height
								// cannot wrap around the way int arithmetic could. The point lies
								// two heights below aRect.y.
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height * 2L, aGraphics);
							}
							else if (flip == 0 || flip == 1)
							{							
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							// falls through
						case 1:
							if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height * 2L, aGraphics);
							}
							else if (flip == 0 || flip == 1)
							{							
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 2:
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							// Here location3 lies above location2. Math.abs below still yields
							// aRect.height.
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}
						handledCase = true;
					}
					break;
				case 90:
					if(anAnnotationItem.getRotation() == 90)
					{
						// Here handledCase is set only inside a matched item rotation. Under
						// document rotation 90, any item rotation other than 90, 180 or 270 takes
						// the plain-corner fallback.
						handledCase = true;
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 1:
						case 3:
							if (flip == 1 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}
					}
					else if(anAnnotationItem.getRotation() == 180)
					{
						handledCase = true;
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if (flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if(flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 1:
							if (flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 3)
							{							
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							if (flip == 0)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}
					}
					else if(anAnnotationItem.getRotation() == 270)
					{
						handledCase = true;
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							// Any flip other than 2 or 3 takes this arm, including values outside
							// 0 to 3.
							if (flip != 2 && flip != 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 1:
							if (flip == 1 || flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 2:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}
					}
					break;
				case 180:
					if(anAnnotationItem.getRotation() == 90)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 1:
						case 3:
							if (flip == 1 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					else if(anAnnotationItem.getRotation() == 270)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0 || flip == 1)
							{
								// Here location1 and location2 also differ in y. Only their x
								// difference counts, plus the y difference from location2 to
								// location3, so the result has aRect's size with its origin at (x,
								// y + height).
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 1:
							if (flip == 2 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height * 2L, aGraphics);
							}
							else if(flip == 0 || flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							if(flip == 2 || flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}
					}
					else if(anAnnotationItem.getRotation() == 0)
					{
						location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
						location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
						location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
						
						// flipping does not change the handles for this case
					}
					else if(anAnnotationItem.getRotation() == 180)
					{						
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							break;
						case 1:
							if (flip == 0 || flip == 1)
							{							
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							else if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 2:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					// Unlike case 90, this marks the case handled for every non-zero item
					// rotation, so the plain-corner fallback is never taken while the document is
					// at 180.
					handledCase = true;
					break;
				case 270:
					// As with 180, the case is marked handled before the item rotation is tested,
					// so the fallback is never taken for a document at 270.
					handledCase = true;
					if(anAnnotationItem.getRotation() == 270)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 0 || flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 1:
							if (flip == 2 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width * 2L, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width * 2L, aRect.y- aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					else if(anAnnotationItem.getRotation() == 180)						
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 1:
							if (flip == 0)
							{							
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 2:
							if (flip == 0)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 3:
							if (flip == 0)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					else if(anAnnotationItem.getRotation() == 0)
					{
						location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
						location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
						location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
					}
					else if(anAnnotationItem.getRotation() == 90)						
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height - aRect.height, aGraphics);
							}
							break;
						case 1:
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					break;
				default:
					// unknown rotation
					break;
				}
			}			
		}
		if(!handledCase)
		{
			location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
			location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
			location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);			
		}

		
		// The box is read off the three points. Its origin is location1, its width is the x
		// distance from location1 to location2, and its height is the y distance from location2 to
		// location3. So location2 is the shared corner, and neither the y of location1 nor the x
		// of location3 affects the size. Take aRect at x 10, y 20, width 30, height 40 with the
		// plain corners. The offsetForClip inputs are (10,20), (40,20) and (40,60), which differ
		// by a width of 30 and a height of 40.
		result.x = location1.xCoord;
		result.y = location1.yCoord;
		// Math.abs keeps the width and height non-negative when location2 lies left of location1
		// or location3 lies above location2. For example, with document 90 and item 90,
		// orientation 0 and flip 0, x 10 and width 30 give location1 x 10 and location2 x -20. The
		// width is |-20 - 10| = 30, while the origin stays at the right edge, x 10.
		result.width = Math.abs(location2.xCoord - location1.xCoord);
		result.height = Math.abs(location3.yCoord - location2.yCoord);
		return result;
	}
}
