package app.annotate;

import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import ui.awt.Worker;
import app.document.ViewerSettings;
import app.image.ImageResult;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * Annotation editor. Moves, resizes and scales the shapes of annotation items.
 */
public class AnnotationEditor
{
	private int boxX = 40;

	private final ItemToggleListener activeTool;

	private final String logName;

	private AwtRectangle bounds;
	private Worker currentAnnotation = null;
	private boolean busy = false;

	private int activeHandle = -1;

	private Checkbox checkSixth = null;

	private String originalSource = null;

	private String originalText = null;
	private String text = null;

	private final Object lock = new Object();
	private final Object cacheLock = new Object();

	public final void setModified()
	{
		busy = true;
	}

	/**
	 * Transform-operation. Moves one handle of the item or scales the item by the given
	 * translation, taking the view rotation and flip into account.
	 *
	 * @param op       the handle index, or 999 for scaling
	 * @param x        the x translation
	 * @param y        the y translation
	 * @param item     the annotation item
	 * @param rotation the view rotation in degrees
	 * @param flip     the flip flags (1 and 2)
	 * @param image    viewer properties object
	 */
	public final void applyTransform(int op, int x, int y, final AnnotationItem item,
									 final int rotation, final int flip, final ImageResult image)
	{
		// While the busy flag is set, a call changes nothing, commits nothing and repaints
		// nothing. setModified sets the same flag, so it also makes this method return early.
		if (isBusy())
		{
			return;
		}

		if (item != null)
		{
			try
			{
				busy = true;

				int pointers = 0; //the number of polygon points
				//Scaling: map the translation onto the rotated and flipped view
				if (op == 999)
				{
					// Only scaling (op 999) maps the drag through the view rotation and flip.
					// Rotation 90 negates y, 180 negates both, 270 negates x, and any other value
					// leaves them as they are. The flip bits are applied afterwards, so rotation
					// 180 with flip 1 leaves x unchanged and y negated.
					switch (rotation)
					{
						case 90:

							y = -y;

							break;

						case 180:

							x = -x;
							y = -y;

							break;

						case 270:

							x = -x;
							break;

						default:
							break;
					}

					//Flip flag 1 mirrors x
					if ((flip & 1) > 0)
					{
						x = -x;
					}

					//Flip flag 2 mirrors y
					if ((flip & 2) > 0)
					{
						y = -y;
					}
				}

				//Perform update operation depending on type
				switch (item.getType())
				{
					case 1:
					{
						//Rectangle item
						final AwtRectangle rect = item.getRect();

						switch (op)
						{
							// Each handle moves one corner and keeps the opposite corner fixed.
							// For the top-left handle with x=10, w=50 and a drag of +5, the result
							// is x=15, w=45, and the right edge stays at 60.
							case 0:
								rect.x += x;
								rect.w -= x;
								rect.y += y;
								rect.h -= y;
								item.setDirty(true);
								break;

							case 1:
								rect.w += x;
								rect.y += y;
								rect.h -= y;
								item.setDirty(true);
								break;

							case 2:
								rect.w += x;
								rect.h += y;
								item.setDirty(true);
								break;

							case 3:
								rect.x += x;
								rect.w -= x;
								rect.h += y;
								item.setDirty(true);
								break;

							case 999:
							{
								boolean scale = true;

								ensureShape(item);
								Rectangle orig = item.getShape().getBounds();
								Rectangle current = item.getRect().toRectangle();

								// Scale is the dragged half-size divided by the half-size of the
								// reference shape. A current width of 100 with x=+10 against a
								// shape width of 80 gives |50+10|/40 = 1.5.
								double sizeX = (double) Math.abs(current.width / 2 + x) / (orig.width / 2);
								double sizeY = (double) Math.abs(current.height / 2 + y) / (orig.height / 2);

								if (scale)
								{
									resize(item, sizeX, sizeY, image, x, y);
								}

								break;
							}

							default:
								break;
						}

						//Keep the rectangle inside the image
						if (rect.x < 0L)
						{
							rect.w += rect.x;
							rect.x = 0L;
						}

						if (rect.y < 0L)
						{
							rect.h += rect.y;
							rect.y = 0L;
						}

						rect.w = (rect.x + rect.w) > image.width ? image.width - rect.x : rect.w;
						rect.h = (rect.y + rect.h) > image.height ? image.height - rect.y : rect.h;

						// Results below MIN_SIZE on either axis are not stored through setRect.
						// Scaling is excluded because resize has already applied it.
						if (rect.w >= ThreadUtil.MIN_SIZE && rect.h >= ThreadUtil.MIN_SIZE && op != 999)
						{
							item.setRect(rect.x, rect.y, rect.w, rect.h);
							item.setCache(null);
						}

						break;
					}

					case 2:
					{
						final LongPoint origin = item.getOrigin();

						// Start x and y act as the horizontal and vertical extent around the
						// origin, as the bounds check below uses origin plus or minus these
						// values.
						long width = item.getStartX();
						long height = item.getStartY();

						// Every rotation other than 0 and 180 takes this branch. Here the handles
						// drive the swapped axes, and 270 also negates the drag.
						if (rotation != 0 && rotation != 180)
						{
							int dx = x;
							int dy = y;

							if (rotation == 270)
							{
								//Rotate
								dx = -dx;
								dy = -dy;
							}

							switch (op)
							{
								case 0:
									width += -dx;
									item.setDirty(true);
									break;

								case 1:
									height += -dy;
									item.setDirty(true);
									break;

								case 2:
									height += dy;
									item.setDirty(true);
									break;

								case 3:
									width += dx;
									item.setDirty(true);
									break;

								case 999:
								{
									width += x;
									height += y;

									ensureShape(item);
									PolygonShape poly = item.getShape();
									final int[] dxA = poly.getXPoints();
									final int[] dyA = poly.getYPoints();

									// The new extent is divided by the second point of the
									// reference shape, giving the scale relative to that shape.
									// The shape needs at least two points.
									resize(item, (double) width / (double) dxA[1], (double) height / (double) dyA[1], image, x, y);

									break;
								}

								default:
									break;
							}

							//store data
							if (width >= ThreadUtil.MIN_SIZE && height >= ThreadUtil.MIN_SIZE && op != 999)
							{
								item.setStart(width, height);
								item.setOrigin(origin.xCoord, origin.yCoord);

								item.setCache(null);
							}

							break;
						}

						int dx = x;
						int dy = y;

						if (rotation == 180)
						{
							dx = -dx;
							dy = -dy;
						}

						if ((flip & 1) > 0)
						{
							dx = -dx;
						}

						if ((flip & 2) > 0)
						{
							dy = -dy;
						}

						switch (op)
						{
							// Without rotation, handles 0 and 3 change the vertical extent and
							// handles 1 and 2 the horizontal one.
							case 0:
								height += -dy;
								item.setDirty(true);
								break;

							case 1:
								width += dx;
								item.setDirty(true);
								break;

							case 2:
								width += -dx;
								item.setDirty(true);
								break;

							case 3:
								height += dy;
								item.setDirty(true);
								break;

							case 999:
							{
								width += x;
								height += y;

								ensureShape(item);
								PolygonShape poly = item.getShape();
								final int[] dxA = poly.getXPoints();
								final int[] dyA = poly.getYPoints();

								resize(item, (double) width / (double) dxA[1], (double) height / (double) dyA[1], image, x, y);

								break;
							}

							default:
								break;
						}

						if (width >= ThreadUtil.MIN_SIZE && height >= ThreadUtil.MIN_SIZE && op != 999)
						{
							boolean accept = true;

							//Reject sizes that move the shape out of the image bounds
							if (origin.xCoord - width <= 0)
							{
								accept = false;
							}

							if (origin.yCoord - height <= 0)
							{
								accept = false;
							}

							if (origin.xCoord + width >= image.width)
							{
								accept = false;
							}

							if (origin.yCoord + height >= image.height)
							{
								accept = false;
							}

							//store data
							if (accept)
							{
								item.setStart(width, height);
								item.setOrigin(origin.xCoord, origin.yCoord);

								item.setCache(null);
							}
						}

						break;
					}

					case 3:
					case 6:

						if (op == 999)
						{
							final PolygonShape poly = item.getPolygon();

							ensureShape(item);

							Rectangle orig = item.getShape().getBounds();
							Rectangle stamp = poly.getBounds();

							resize(item, (double) Math.abs(stamp.width / 2 + x) / (orig.width / 2), (double) Math.abs(stamp.height / 2 + y) / (orig.height / 2), image, x, y);
						}
						else
						{
							//Modify polygon point
							final PolygonShape poly = item.getPolygon();

							pointers = poly.size();

							//Polygon data
							final int[] dx = poly.getXPoints();
							final int[] dy = poly.getYPoints();

							item.setCache(null);

							//Wrap the point index around
							if (op >= pointers)
							{
								op = 0;
							}

							if (op < 0)
							{
								op = pointers - 1;
							}

							//modify polygon
							dx[op] += x;
							dy[op] += y;

							//set modified
							item.setDirty(true);

							item.setPolygon(new PolygonShape(dx, dy, pointers));

							item.setCache(null);
						}

						//keep aspect ratio for triangle
						if (item.isKeepAspect() && pointers == 3)
						{
							//Restore aspect ratio
							item.setAspect(item.getAspectValue());
						}

						break;

					case 4:
					case 5:
					{
						//Basic attributes contain origin and end point
						final LongPoint origin = item.getOrigin();
						final LongPoint end = item.getEnd();

						switch (op)
						{
							case 0:

								item.setCache(null);
								origin.xCoord += x;
								origin.yCoord += y;

								item.setDirty(true);

								break;
							case 1:

								item.setCache(null);
								end.xCoord += x;
								end.yCoord += y;

								item.setDirty(true);

								break;

							case 2:
							case 999:
							{
								ensureShape(item);

								PolygonShape poly = item.getShape();
								final int[] dxA = poly.getXPoints();
								final int[] dyA = poly.getYPoints();

								double sizeX = 1.0;
								double sizeY = 1.0;

								//Use default shape length if points are coincident
								try
								{
									// If the shape points coincide on an axis, that axis keeps
									// factor 1.0 instead of dividing by zero. The drag is added to
									// half the point distance. A distance of 100 with x=10 against
									// a shape distance of 80 gives (10+50)/40 = 1.5.
									if (dxA[1] != dxA[0])
									{
										sizeX = ((double) x + (double) (Math.abs(end.xCoord - origin.xCoord)) / 2.0) / ((double) (Math.abs(dxA[1] - dxA[0]) / 2.0));
									}

									if (dyA[1] != dyA[0])
									{
										sizeY = ((double) y + (double) (Math.abs(end.yCoord - origin.yCoord)) / 2.0) / ((double) (Math.abs(dyA[1] - dyA[0]) / 2.0));
									}
								}
								catch (Exception ex)
								{
									jiLogManager.handleException(logName, ex);
								}

								resize(item, sizeX, sizeY, image, x, y);

								break;
							}

							default:

								break;
						}

						// A line is stored if either axis spans at least MIN_SIZE, unlike the
						// rectangle, which needs both. Ops 2 and 999 are stored by resize instead.
						if (Math.abs(end.xCoord - origin.xCoord) >= ThreadUtil.MIN_SIZE || Math.abs(end.yCoord - origin.yCoord) >= ThreadUtil.MIN_SIZE)
						{
							//store new points
							if ((op != 999) && (op != 2))
							{
								item.setOrigin(origin.xCoord, origin.yCoord);
								item.setEndPoint(end.xCoord, end.yCoord);

								item.setCache(null);
							}
						}

						//Update font scale
						if (item.hasScale())
						{
							// The font scale is recomputed on every call for items with a scale,
							// whatever the op.
							item.setFontScale(item.getScale() / (image.getZoom()));
						}

						break;
					}

					case 7:

						//forward changes to specialized active tool
						if (activeTool != null)
						{
							// For op 999, x and y have already been rotated and flipped above,
							// while rotation and flip are still passed on. For handle ops, the raw
							// drag is passed.
							activeTool.handle(item, op, x, y, rotation, flip, image.width, image.height);
						}

						break;

					case 9:
					{
						//forward changes to specialized active tool
						if (activeTool != null && item.usesActiveTool())
						{
							activeTool.handle(item, op, x, y, rotation, flip, image.width, image.height);
							// This break leaves the type switch, so the delegated item is still
							// committed and repainted below.
							break;
						}

						//Basic attributes contain rectangle data
						final AwtRectangle rect = item.getRect();

						//Keep page size for reference
						final Dimension pageSize = item.getPageSize();

						int rotAnnot = item.getAnnotRotation();
						int rotScreen = item.getPageRotation();

						//Normalize rotation value
						int annotRotation = ViewerUtil.normalizeRotation(rotScreen + rotAnnot);

						//Keep width and height before resize
						long widthBak = rect.w;
						long heightBak = rect.h;

						//Min size border
						int magicArea = ThreadUtil.MIN_SIZE * 2;

						//Respect rotation
						switch (op)
						{

							// The outer branch picks the corner rule by the annotation's own
							// rotation. Values other than 90, 180 and 270 fall into the last else
							// branch.
							case 0:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.x += x;
										rect.h += x;
										rect.w += y;
										rect.y += y;
									}
									else
									{
										rect.y += y;
										rect.h += y;
										rect.w += x;
										rect.x += x;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.y += y;
										rect.w -= y;
										rect.h += x;
										rect.x += x;
									}
									else
									{
										rect.y += y;
										rect.h -= y;
										rect.x += x;
										rect.w += x;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.w += y;
										rect.y += y;
										rect.x += x;
										rect.h -= x;
									}
									else
									{
										rect.w -= x;
										rect.h += y;
										rect.x += x;
										rect.y += y;
									}
								}
								else
								{
									//Change size and position
									rect.x += x;
									rect.y += y;

									//Switch logic size
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.w -= y;
										rect.h -= x;
									}
									else
									{
										rect.w -= x;
										rect.h -= y;
									}
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									// With a fixed ratio, the height follows a changed width, and
									// otherwise the width follows the height, both from the page
									// size. A 200x100 page with w=80 gives h=40, and the int cast
									// truncates.
									if (widthBak != rect.w)
									{
										rect.h = (int) ((double) rect.w * pageSize.height / pageSize.width);
									}
									else
									{
										rect.w = (int) ((double) rect.h * pageSize.width / pageSize.height);
									}
								}

								//Accept only sizes above the minimum
								if (rect.w >= magicArea && rect.h >= magicArea)
								{
									//set modified
									item.setDirty(true);

									// When keep-aspect is enabled, handle edits are not passed
									// through resize. Scaling (op 999) always calls resize.
									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										resize(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 1:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.y += y;
										rect.w += y;
										rect.h -= x;
									}
									else
									{
										rect.y += y;
										rect.h += y;
										rect.w -= x;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.w += y;
										rect.h += x;
										rect.x += x;
									}
									else
									{
										rect.x += x;
										rect.h += y;
										rect.w += x;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.w -= y;
										rect.x += x;
										rect.h -= x;
									}
									else
									{
										rect.x += x;
										rect.w -= x;
										rect.h -= y;
									}
								}
								else if (annotRotation == 90 || annotRotation == 270)
								{
									rect.w -= y;
									rect.y += y;
									rect.h += x;
								}
								else
								{
									rect.w += x;
									rect.y += y;
									rect.h -= y;
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									if (widthBak != rect.w)
									{
										rect.h = (int) ((double) rect.w * pageSize.height / pageSize.width);
									}
									else
									{
										rect.w = (int) ((double) rect.h * pageSize.width / pageSize.height);
									}
								}

								//Accept only sizes above the minimum
								if (rect.w >= magicArea && rect.h >= magicArea)
								{
									//set modified
									item.setDirty(true);

									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										resize(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 2:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.h -= x;
										rect.w -= y;
									}
									else
									{
										rect.w -= x;
										rect.h -= y;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.w += y;
										rect.h -= x;
									}
									else
									{
										rect.w -= x;
										rect.h += y;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.w -= y;
										rect.h += x;
									}
									else
									{
										rect.w += x;
										rect.h -= y;
									}
								}
								else
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.w += y;
										rect.h += x;
									}
									else
									{
										rect.w += x;
										rect.h += y;
									}
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									if (widthBak != rect.w)
									{
										rect.h = (int) ((double) rect.w * pageSize.height / pageSize.width);
									}
									else
									{
										rect.w = (int) ((double) rect.h * pageSize.width / pageSize.height);
									}
								}

								//Accept only sizes above the minimum
								if (rect.w >= magicArea && rect.h >= magicArea)
								{
									//set modified
									item.setDirty(true);

									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										resize(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 3:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.x += x;
										rect.h += x;
										rect.w -= y;
									}
									else
									{
										rect.h -= y;
										rect.w += x;
										rect.x += x;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.h -= x;
										rect.w -= y;
										rect.y += y;
									}
									else
									{
										rect.h -= y;
										rect.w -= x;
										rect.y += y;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.h += x;
										rect.w += y;
										rect.y += y;
									}
									else
									{
										rect.w += x;
										rect.h += y;
										rect.y += y;
									}
								}
								else
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.x += x;
										rect.w += y;
										rect.h -= x;
									}
									else
									{
										rect.x += x;
										rect.w -= x;
										rect.h += y;
									}
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									if (widthBak != rect.w)
									{
										rect.h = (int) ((double) rect.w * pageSize.height / pageSize.width);
									}
									else
									{
										rect.w = (int) ((double) rect.h * pageSize.width / pageSize.height);
									}

								}

								//Accept only sizes above the minimum
								if ((rect.w) >= magicArea && (rect.h) >= magicArea)
								{
									//set modified
									item.setDirty(true);

									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										resize(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 999:

								// The simple mode only grows the size and swaps axes for 90 and
								// 270. The other mode also moves x or y to keep a different corner
								// fixed for each rotation pair.
								if (PropertyAccess.getBooleanProperty(ViewerSettings.simpleSelectionPointCoordCalculation, logName))
								{
									//Simple calculation
									if (annotRotation != 90 && annotRotation != 270)
									{
										rect.w += x;
										rect.h += y;
									}
									else
									{
										rect.w += y;
										rect.h += x;
									}
								}
								else
								{
									if (annotRotation == 0)
									{
										//Add offset
										rect.w += x;
										rect.h += y;
									}
									else
									{
										//Move the fixed corner depending on both rotations
										switch (rotAnnot)
										{
											case 0:

												switch (annotRotation)
												{
													case 90:

														rect.y -= y;

														rect.w += x;
														rect.h += y;

														break;

													case 180:

														rect.x -= x;
														rect.y -= y;

														rect.w += x;
														rect.h += y;

														break;

													case 270:

														rect.x -= x;

														rect.w += x;
														rect.h += y;

														break;
													default:
														break;
												}

												break;

											case 90:

												switch (annotRotation)
												{
													case 90:

														rect.x += x;

														rect.w += x;
														rect.h += y;

														break;

													case 180:

														rect.x += x;
														rect.y -= y;

														rect.w += x;
														rect.h += y;

														break;

													case 270:

														rect.y -= y;

														rect.w += x;
														rect.h += y;

														break;
													default:
														break;
												}

												break;

											case 180:

												switch (annotRotation)
												{
													case 90:

														rect.y += y;

														rect.w += x;
														rect.h += y;

														break;

													case 180:

														rect.x += x;
														rect.y += y;

														rect.w += x;
														rect.h += y;

														break;

													case 270:

														rect.x += x;

														rect.w += x;
														rect.h += y;

														break;
													default:
														break;
												}

												break;

											case 270:

												switch (annotRotation)
												{
													case 90:

														rect.x -= x;

														rect.w += x;
														rect.h += y;

														break;

													case 180:

														rect.x -= x;
														rect.y += y;

														rect.w += x;
														rect.h += y;

														break;

													case 270:

														rect.y += y;

														rect.w += x;
														rect.h += y;

														break;
													default:
														break;
												}

												break;

											default:
												break;
										}
									}
								}


								//Keep aspect of the size before resize
								if (widthBak != rect.w)
								{
									rect.h = (int) ((double) rect.w * heightBak / widthBak);
								}
								else
								{
									rect.w = (int) ((double) rect.h * widthBak / heightBak);
								}

								//Accept only sizes above the minimum
								if (rect.w >= magicArea && rect.h >= magicArea)
								{
									//set modified
									item.setDirty(true);

									resize(item, 1.0, 1.0, image, 0, 0);
								}

								break;

							default:

								break;
						}

						//Weiter bleiben wir am linken rand hÃ¤ngen
						rect.x = rect.x < 0L ? 0L : rect.x;
						rect.y = rect.y < 0L ? 0L : rect.y;

						//If size is larger than viewer size: reduce size
						rect.w = (rect.x + rect.w) > image.width ? image.width - rect.x : rect.w;
						rect.h = (rect.y + rect.h) > image.height ? image.height - rect.y : rect.h;

						//If updated store rectangle
						if (rect.w >= magicArea && rect.h >= magicArea && item.isSelectable())
						{
							item.setRect(rect.x, rect.y, rect.w, rect.h);

							item.setCache(null);
						}

						break;
					}

					default:

						break;
				}

				//commit changes
				item.commit();
			}
			catch (final Exception ex)
			{
				// If an exception occurs, the commit is skipped, but the repaint below still runs.
				jiLogManager.handleException(logName, ex);
			}

			repaintAnnotation(item);
		}
	}

	/**
	 * Returns whether the point lies inside the current bounds.
	 */
	public final boolean hitTest(final Point p)
	{
		boolean retValue = false;

		// With no bounds set, no point hits.
		if (bounds != null && bounds.contains(p.x, p.y))
		{
			retValue = true;
		}

		return retValue;
	}
}
