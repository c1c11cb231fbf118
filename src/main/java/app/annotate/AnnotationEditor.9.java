package app.annotate;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.document.ViewerSettings;
import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import app.image.ImageViewer;
import ji.res.ImageFetcher;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public class AnnotationEditor {
	private final boolean readOnly;
	private final String documentKey;
	private AwtRectangle anchorRect;
	private int displayMode;
	private boolean burnEnabled;
	private boolean active3 = false;
	private ImageResult pageImage = null;
	private final ImageViewer view;
	private int arrowSize = 4;
	private long lastTime = 0L;
	private long offsetY = 0L;
	private int dragCount = 0;
	private int innerSize = 0;
	private boolean autoMode = false;
	private boolean enabled2 = true;
	private static int limit = 100;
	private boolean busy2 = false;
	private AwtRectangle currentView = null;
	private boolean active2 = false;
	private AwtRectangle altBounds = null;
	private boolean done = false;
	private final String logName;
	private final Object lock = new Object();
	private final Object cacheLock = new Object();
	private String pendingText = null;
	private int caretPosition = 0;
	private String statusText = "";
	private static ImageFetcher resources;
	private LongPoint anchorPoint;
	private final List<String> pendingNames = new ArrayList<>();
	private List<String> labels = new ArrayList<>();

	class KeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(final KeyEvent event) {
			// Exceptions are logged here rather than passed to the event thread.
			try {
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					AnnotationEditor.this.close();
				} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					if (AnnotationEditor.this.okButton != null) {
						if (event.getSource().equals(AnnotationEditor.this.okButton)) {
							AnnotationEditor.this.cancelEdit();
						} else {
							AnnotationEditor.this.close();
						}
					}
				}
			} catch (final Exception exception) {
				jiLogManager.handleException(AnnotationEditor.this.logName, exception);
			}
		}
	}

	class RefreshTask implements Runnable {
		@Override
		public void run() {
			// Requeues selection of the current page; failures are only logged.
			try {
				AnnotationEditor.this.view.queueSelect(AnnotationEditor.this.view.getCurrentPage(), false,
						ViewerUtil.SELECT_MODE);
			} catch (final Exception exception) {
				jiLogManager.handleException(AnnotationEditor.this.logName, exception);
			}
		}
	}

	/**
	 * Fills and strokes the shape, possibly widened to borderWidth, and returns the outline
	 * vertices. As side effects it records point indices, screen and paint bounds on current, and
	 * rewrites outBox. Geometry is computed even when graphics is inactive.
	 */
	protected final PolygonShape drawShape(final GraphicsWrapper graphics, final PolygonShape inputShape,
			final AnnotationItem current, final boolean closed, final boolean filled, final AnnotationHost host,
			final int lineWidth, final boolean option, final AwtRectangle outBox, final Color color, final int width,
			final boolean burnMode, final boolean inArc) throws java.lang.Exception {

		final boolean isActive = graphics.isActive();
		// With burnMode, inArc marks a selected annotation; without inArc it is armed.
		final boolean isSelected = burnMode && inArc;
		final boolean isArmed = burnMode && !inArc;
		// segments are painted one at a time except while a selected annotation is burned
		final boolean paintAllPolyLines = !burnMode || isArmed;
		final boolean isArrow = current.getSubType() == 7;

		// All geometry and bounds use the filtered shape, not inputShape.
		final PolygonShape shape = ViewerUtil.removeOversizedRects(inputShape);

		PolygonShape fillShape = new PolygonShape();
		final PolygonShape borderShape = new PolygonShape();
		Rectangle polyRect = shape.getBounds();
		PolygonShape maskShape = new PolygonShape();
		int borderWidth = lineWidth;

		final boolean isHighlighted = burnMode || current.isHighlighted();
		final boolean drawHandles = canShowHandles(current, graphics);
		final Color fillColor = AnnotationEditor.fillColor(current, burnMode, host, this.displayMode,
				this.burnEnabled);
		final Color borderColor = AnnotationEditor.borderColor(current, burnMode, host, this.displayMode,
				this.burnEnabled);

		Color fillColorFinal2 = null;

		if (color != null) {
			fillColorFinal2 = AnnotationDefaults2.adjustColor(color, isHighlighted, this.displayMode,
					this.burnEnabled);
		}
		Color previous = null;
		int previousWidth = 0;

		boolean restored = false;

		// temporarily draw a thin black outline, restored before returning
		if (current.isOutlined() && !isArrow
				&& (burnMode || ((current.getOutline() == null) && (current.getLineWidth() <= 0)))) {
			// The caller's color and width are kept so the end of this method can restore them.
			previous = current.getLineColor();
			previousWidth = current.getLineWidth();
			restored = true;
			current.setLineWidth(1);
			current.setLineColor(Color.black);
		}

		// A positive width overrides lineWidth.
		if (width > 0) {
			borderWidth = width;
		}

		if (filled && isActive) {
			if (drawHandles) {
				graphics.setColorIfActive(ViewerUtil.getHandleColor());
			} else if (isHighlighted) {
				setFillColor(graphics, host, fillColor, fillColorFinal2);
			} else {
				if (fillColorFinal2 != null) {
					graphics.setColorIfActive(fillColorFinal2);
				} else {
					graphics.setColorIfActive(fillColor);
				}
			}
			// Reverse redaction refreshes the region from its source instead of filling, only in
			// server mode or when the document setting allows it.
			if (current.isReverseRedaction()
					&& (ViewerUtil.isServerMode() || (host.getDocumentConfig()
							.isSet(ViewerSettings.allowAnnotationReverseRedaction)))) {
				graphics.refreshRegion(shape.getBounds(), current.getRedactionSource());
			} else {
				graphics.fillPolygon(shape);
			}

			// Only the highlighted branch can have begun XOR mode.
			if (!drawHandles) {
				if (isHighlighted) {
					graphics.endXor();
				}
			}
		}

		if (isActive) {
			if (fillColorFinal2 != null) {
				graphics.setColorIfActive(fillColorFinal2);
			} else {
				graphics.setColorIfActive(borderColor);
			}
		}

		PolygonShape mergedShape;

		// With no line width and no override the outline is the shape itself, and each vertex maps
		// to its own index.
		if ((current.getLineWidth() <= 0) && (width < 1)) {
			mergedShape = shape.copy();
			for (int i = 0; i < shape.size(); i++) {
				current.setPointIndex(i, i);
			}
		} else if (borderWidth <= 2) {
			if (isActive) {
				if (closed) {
					graphics.drawPolygon(shape);
				} else {
					graphics.drawPolyline(shape.xpoints, shape.ypoints, shape.size());
				}
			}
			mergedShape = shape.copy();
			for (int i = 0; i < shape.size(); i++) {
				current.setPointIndex(i, i);
			}
		} else {
			final int n = shape.size();
			final int[] xpoints = shape.xpoints;
			final int[] ypoints = shape.ypoints;
			// Kept as double so odd widths stay exact: 5 gives 2.5.
			final double halfWidth = borderWidth / 2.0;

			if (n < 2) {
				mergedShape = shape.copy();
				for (int i = 0; i < shape.size(); i++) {
					current.setPointIndex(i, i);
				}
			} else if (n >= 3) {
				PolygonShape leftSide = null;
				PolygonShape rightSide = null;

				if (isArmed && isActive) {
					leftSide = new PolygonShape();
					rightSide = new PolygonShape();
				}

				LongPoint lastLeftPt = null;
				LongPoint lastRightPt = null;

				mergedShape = new PolygonShape();

				// A closed annotation starts the outline with its last vertex, so the first
				// widened segment joins back to it.
				if (!current.isOpen()) {
					mergedShape.addPoint(xpoints[n - 1], ypoints[n - 1]);
				}

				for (int i = 0; i < n; i++) {
					try {
						final int leftX = xpoints[i];
						final int leftY = ypoints[i];
						int rightX;
						int rightY;

						// Indices wrap past the end. For n=4, i=2 uses points 3 and 0, and i=3
						// uses points 0 and 1.
						if (i + 1 < n) {
							rightX = xpoints[i + 1];
							rightY = ypoints[i + 1];
						} else {
							rightX = xpoints[0];
							rightY = ypoints[0];
						}

						int nextRightX;
						int nextRightY;

						if (i + 2 < n) {
							nextRightX = xpoints[i + 2];
							nextRightY = ypoints[i + 2];
						} else if (i + 1 < n) {
							nextRightX = xpoints[0];
							nextRightY = ypoints[0];

							// An open line stops at the second-to-last vertex and appends the
							// first point, so the wrap-around segment is never widened. The first
							// and last vertex indices are swapped to match.
							if (!closed) {
								current.setPointIndex(n - 1, 0);
								current.setPointIndex(0, n - 1);
								current.setPointIndex(i, mergedShape.size() - 1);
								mergedShape.addPoint(nextRightX, nextRightY);
								break;
							}
						} else {
							nextRightX = xpoints[1];
							nextRightY = ypoints[1];
						}

						// lengths of this segment and of the next one
						final int deltaX = leftX - rightX;
						final int deltaY = leftY - rightY;
						final int length = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
						final int deltaX2 = rightX - nextRightX;
						final int deltaY2 = rightY - nextRightY;
						final int length2 = (int) Math.sqrt(deltaX2 * deltaX2 + deltaY2 * deltaY2);

						// Zero-length segments are skipped, so asin never divides by zero. Lengths
						// are truncated to int, so (0,0)→(3,4) gives 5.
						if (length != 0 && length2 != 0) {
							// asin only covers -π/2..π/2. Flipping when the segment runs rightward
							// extends the angle to a full turn, and the checks below keep angles
							// inside 0..2π.
							double angle = Math.asin((double) deltaY / length);
							if (leftX < rightX) {
								angle = Math.PI - angle;
							}
							double normal = angle + Math.PI / 2;
							if (normal < 0.0) {
								normal += 2 * Math.PI;
							}
							double nextAngle = -(Math.asin((double) deltaY2 / length2) - Math.PI / 2);
							if (nextRightX < rightX) {
								nextAngle = 2 * Math.PI - nextAngle;
							}
							double bisector = (normal + nextAngle + 2 * Math.PI) / 2.0;
							if (bisector > 2 * Math.PI) {
								bisector -= 2 * Math.PI;
							}
							double direction = normal + Math.PI / 2;
							if (direction > 2 * Math.PI) {
								direction -= 2 * Math.PI;
							}
							double opposite = bisector + Math.PI;
							if (opposite > 2 * Math.PI) {
								opposite -= 2 * Math.PI;
							}
							final double miterAngle = opposite - direction;
							final double joinAngle = bisector - Math.PI / 2;
							final double startAngle = 2 * Math.PI - normal;

							// corners of the thick segment at its start and at the following point
							final int startOffsetX = (int) (halfWidth * Math.cos(startAngle));
							final int startOffsetY = (int) (halfWidth * Math.sin(startAngle));
							final LongPoint startLeft = new LongPoint(leftX + startOffsetX, leftY - startOffsetY);
							final LongPoint startRight = new LongPoint(leftX - startOffsetX, leftY + startOffsetY);
							final double endAngle = 2 * Math.PI - nextAngle + Math.PI / 2;
							final int endOffsetX = (int) (halfWidth * Math.sin(endAngle));
							final int endOffsetY = (int) (halfWidth * Math.cos(endAngle));
							final LongPoint endRight = new LongPoint(nextRightX + endOffsetX, nextRightY + endOffsetY);
							final LongPoint endLeft = new LongPoint(nextRightX - endOffsetX, nextRightY - endOffsetY);

							// The miter offset is halfWidth divided by cos of the miter angle,
							// stored negative. For borderWidth 6 and miterAngle 0 it is -3; as the
							// cosine nears 0 it grows without bound, hence the clamps below.
							double outerOffset = -(borderWidth / (2.0 * Math.cos(miterAngle)));
							double innerOffset = outerOffset;
							// The turn between this segment and the next, in degrees. A difference
							// of 0.05 rad gives about 2.9, which falls within ±4 and is drawn as a
							// straight join.
							final double turn = 360.0 * (normal - nextAngle) / (2 * Math.PI);

							fillShape = new PolygonShape();

							if (turn <= 4.0 && turn >= -4.0) {
								// nearly straight: join with plain rectangles
								final LongPoint joinLeft = new LongPoint(startLeft.xCoord + (rightX - leftX),
										startLeft.yCoord + (rightY - leftY));
								final LongPoint joinRight = new LongPoint(startRight.xCoord + (rightX - leftX),
										startRight.yCoord + (rightY - leftY));

								if (current.isOpen()) {
									if (mergedShape.size() > 0) {
										current.setPointIndex(i, mergedShape.size() - 1);
									} else {
										current.setPointIndex(i, n - 1);
									}
								}

								mergedShape.addLongPoint(joinLeft);
								fillShape.addLongPoint(startLeft);
								fillShape.addLongPoint(joinLeft);
								fillShape.addLongPoint(joinRight);
								fillShape.addLongPoint(startRight);
								borderShape.addLongPoint(startLeft);
								borderShape.addLongPoint(joinLeft);
								borderShape.addLongPoint(joinRight);
								borderShape.addLongPoint(startRight);

								if (isActive && paintAllPolyLines) {
									graphics.fillPolygon(fillShape);
								}

								fillShape = new PolygonShape();
								fillShape.addLongPoint(endRight);
								fillShape.addLongPoint(joinLeft);
								fillShape.addLongPoint(joinRight);
								fillShape.addLongPoint(endLeft);
								borderShape.addLongPoint(endRight);
								borderShape.addLongPoint(joinLeft);
								borderShape.addLongPoint(joinRight);
								borderShape.addLongPoint(endLeft);

								if (isActive && paintAllPolyLines) {
									graphics.fillPolygon(fillShape);
								}
							} else {
								// Turns from 0 to 180 degrees clamp the inner offset to
								// ±borderWidth, and all others clamp the outer one, so a sharp
								// corner cannot throw a point far from the line.
								if (!(turn > 180.0) && !(turn < 0.0)) {
									if (innerOffset < 0.0) {
										innerOffset = Math.max(innerOffset, -borderWidth);
									} else {
										innerOffset = Math.min(innerOffset, borderWidth);
									}
								} else if (outerOffset < 0.0) {
									outerOffset = Math.max(outerOffset, -borderWidth);
								} else {
									outerOffset = Math.min(outerOffset, borderWidth);
								}

								final LongPoint prevQuadrantWidthPoint = new LongPoint(
										(int) (rightX + outerOffset * Math.cos(joinAngle)),
										(int) (rightY + outerOffset * Math.sin(joinAngle)));
								final LongPoint oneQuadrantHeightPoint = new LongPoint(
										(int) (rightX - innerOffset * Math.cos(joinAngle)),
										(int) (rightY - innerOffset * Math.sin(joinAngle)));

								fillShape.addLongPoint(startLeft);
								fillShape.addLongPoint(prevQuadrantWidthPoint);
								fillShape.addLongPoint(endLeft);

								// The side lists only exist while armed and active. Each new edge
								// is cut where it crosses the previous one, and the uncut end
								// point is kept in lastLeftPt until the loop ends.
								if (leftSide != null) {
									if (leftSide.npoints == 0) {
										leftSide.addLongPoint(startLeft);
										leftSide.addLongPoint(prevQuadrantWidthPoint);
										leftSide.addLongPoint(endLeft);
									} else {
										LongPoint from = lastLeftPt;
										LongPoint to = leftSide.getPoint(leftSide.npoints - 1);
										// If the previous step added no crossing, the line to
										// intersect runs through the last two stored points.
										if (lastLeftPt == null) {
											from = to;
											to = leftSide.getPoint(leftSide.npoints - 2);
										}
										final LongPoint crossing = intersectLines(from, to, prevQuadrantWidthPoint,
												endLeft);
										if (crossing != null) {
											leftSide.addLongPoint(crossing);
											lastLeftPt = endLeft;
										} else {
											leftSide.addLongPoint(endLeft);
											lastLeftPt = null;
										}
									}
								}

								fillShape.addLongPoint(endRight);
								fillShape.addLongPoint(oneQuadrantHeightPoint);
								fillShape.addLongPoint(startRight);

								if (rightSide != null) {
									if (rightSide.npoints == 0) {
										rightSide.addLongPoint(startRight);
										rightSide.addLongPoint(oneQuadrantHeightPoint);
										rightSide.addLongPoint(endRight);
									} else {
										LongPoint from = lastRightPt;
										LongPoint to = rightSide.getPoint(rightSide.npoints - 1);
										if (lastRightPt == null) {
											from = to;
											to = rightSide.getPoint(rightSide.npoints - 2);
										}
										final LongPoint crossing = intersectLines(from, to, oneQuadrantHeightPoint,
												endRight);
										if (crossing != null) {
											rightSide.addLongPoint(crossing);
											lastRightPt = endRight;
										} else {
											rightSide.addLongPoint(endRight);
											lastRightPt = null;
										}
									}
								}

								borderShape.addLongPoint(startLeft);
								borderShape.addLongPoint(prevQuadrantWidthPoint);
								borderShape.addLongPoint(endLeft);
								borderShape.addLongPoint(endRight);
								borderShape.addLongPoint(oneQuadrantHeightPoint);
								borderShape.addLongPoint(startRight);

								if (current.isOpen()) {
									if (mergedShape.size() > 0) {
										current.setPointIndex(i, mergedShape.size() - 1);
									} else {
										current.setPointIndex(i, n - 1);
									}
								} else if (mergedShape.size() > 1) {
									current.setPointIndex(i, i);
								}

								// The turn direction decides whether the inner or the outer corner
								// point becomes the outline vertex in mergedShape.
								if (turn <= 0.0 && turn >= -180.0 || turn >= 270.0) {
									mergedShape.addLongPoint(oneQuadrantHeightPoint);
								} else {
									mergedShape.addLongPoint(prevQuadrantWidthPoint);
								}

								// Armed burns skip the per-segment fill even though
								// paintAllPolyLines is true for them; their sides are filled once
								// as a single polygon after the loop.
								if (isActive && paintAllPolyLines && (!burnMode || !isArmed)) {
									graphics.fillPolygon(fillShape);
								}
							}
						}
					} catch (Exception exception) {
						jiLogManager.handleException(this.logName, exception);
					}
				}

				if (isActive && burnMode) {
					if (isArmed) {
						final PolygonShape mergedResolveShape = new PolygonShape();

						// The pending end point is added unless it already closes the side.
						if (lastLeftPt != null && !lastLeftPt.equals(leftSide.getPoint(leftSide.npoints - 1))) {
							leftSide.addLongPoint(lastLeftPt);
						}
						if (lastRightPt != null
								&& !lastRightPt.equals(rightSide.getPoint(rightSide.npoints - 1))) {
							rightSide.addLongPoint(lastRightPt);
						}

						// The right side is appended in reverse, so that both sides form one ring.
						mergedResolveShape.addPolygon(leftSide);

						for (int i = rightSide.npoints - 1; i >= 0; i--) {
							mergedResolveShape.addLongPoint(rightSide.getPoint(i));
						}

						// The current color is saved so the outline can be drawn in it after the
						// XOR fill.
						final Color imgColor = graphics.getColor();

						setFillColor(graphics, host, fillColor, fillColorFinal2);
						graphics.fillPolygon(mergedResolveShape);
						graphics.endXor();
						graphics.setColorIfActive(imgColor);
						graphics.drawPolygon(mergedResolveShape);
					} else if (isSelected) {
						if (filled) {
							if (drawHandles) {
								graphics.setColorIfActive(ViewerUtil.getHandleColor());
							} else if (isHighlighted) {
								setFillColor(graphics, host, fillColor, fillColorFinal2);
							} else {
								if (fillColorFinal2 != null) {
									graphics.setColorIfActive(fillColorFinal2);
								} else {
									graphics.setColorIfActive(fillColor);
								}
							}

							graphics.fillPolygon(mergedShape);
							if (!drawHandles) {
								if (isHighlighted) {
									graphics.endXor();
								}
							}
						}

						if (fillColorFinal2 != null) {
							graphics.setColorIfActive(fillColorFinal2);
						} else {
							graphics.setColorIfActive(borderColor);
						}

						if (closed) {
							graphics.drawPolygon(mergedShape);
						} else {
							// open line: start from the last point and end at the first one
							final Polygon temp1 = new PolygonShape();
							temp1.addPoint(mergedShape.xpoints[mergedShape.npoints - 1],
									mergedShape.ypoints[mergedShape.npoints - 1]);

							for (int i = 1; i < mergedShape.npoints - 1; i++) {
								temp1.addPoint(mergedShape.xpoints[i], mergedShape.ypoints[i]);
							}
							temp1.addPoint(mergedShape.xpoints[0], mergedShape.ypoints[0]);

							graphics.drawPolyline(temp1.xpoints, temp1.ypoints, temp1.npoints);
						}
					}
				}
			} else {
				// Exactly two points: the fill is the four-point base from computeArrowBase, with
				// point 1 repeated to close it.
				mergedShape = new PolygonShape();

				final int startX = xpoints[0];
				final int startY = ypoints[0];
				final int endX = xpoints[1];
				final int endY = ypoints[1];
				current.setPointIndex(0, 0);
				current.setPointIndex(1, 1);
				mergedShape.addPoint(startX, startY);
				mergedShape.addPoint(endX, endY);

				final PolygonShape arrowHeads = computeArrowBase(this.pageImage, current, shape, borderWidth);

				fillShape = new PolygonShape();
				fillShape.addLongPoint(arrowHeads.getPoint(1));
				fillShape.addLongPoint(arrowHeads.getPoint(0));
				fillShape.addLongPoint(arrowHeads.getPoint(3));
				fillShape.addLongPoint(arrowHeads.getPoint(2));
				fillShape.addLongPoint(arrowHeads.getPoint(1));

				borderShape.addLongPoint(arrowHeads.getPoint(0));
				borderShape.addLongPoint(arrowHeads.getPoint(3));
				borderShape.addLongPoint(arrowHeads.getPoint(2));
				borderShape.addLongPoint(arrowHeads.getPoint(1));

				if (isActive) {
					if (isHighlighted && !drawHandles) {
						if (!paintAllPolyLines) {
							graphics.drawPolyline(mergedShape.xpoints, mergedShape.ypoints, mergedShape.npoints);
						} else {
							final Color imgColor = graphics.getColor();
							setFillColor(graphics, host, fillColor, fillColorFinal2);
							graphics.fillPolygon(fillShape);
							graphics.endXor();
							graphics.setColorIfActive(imgColor);
							graphics.drawPolygon(fillShape);
						}
					} else if (paintAllPolyLines) {
						graphics.fillPolygon(fillShape);
					}
				}
			}

			// Screen bounds use the widened border rather than the centre line.
			polyRect = borderShape.getBounds();
		}

		for (int i = 0; i < fillShape.size(); i++) {
			maskShape.addLongPoint(fillShape.getPoint(i));
		}

		for (int i = 0; i < borderShape.size(); i++) {
			maskShape.addLongPoint(borderShape.getPoint(i));
		}

		for (int i = 0; i < shape.size(); i++) {
			maskShape.addLongPoint(shape.getPoint(i));
		}

		maskShape = ViewerUtil.removeOversizedRects(maskShape);

		ViewerUtil.removeOversizedRects(fillShape);

		// A non-empty outBox passed in is merged with the new bounds by adding its two corners.
		if ((outBox.width > 0L) && (outBox.height > 0L)) {
			maskShape.addPoint((int) outBox.x, (int) outBox.y);
			maskShape.addPoint((int) outBox.x + (int) outBox.width, (int) outBox.y + (int) outBox.height);
		}

		final Rectangle bounds = maskShape.getBounds();

		// outBox is an output; the caller's rectangle is overwritten.
		outBox.x = bounds.x;
		outBox.y = bounds.y;
		outBox.width = bounds.width;
		outBox.height = bounds.height;

		if (borderWidth <= 2) {
			// slightly bigger bounding box so that handles
			// aren't cut off
			outBox.x -= 1L;
			outBox.y -= 1L;
			outBox.width += 2L;
			outBox.height += 2L;
		}

		if (graphics.isRenderGraphics()) {
			clipToGraphics(current, graphics.getGraphics(), outBox.x, outBox.y, outBox.width, outBox.height);
		}

		current.setScreenBounds(new AwtRectangle(polyRect));

		// Only the values saved above are put back, so the caller sees its own line settings
		// again.
		if (restored) {
			current.setLineWidth(previousWidth);
			current.setLineColor(previous);
		}

		return mergedShape;
	}

	private void setFillColor(final GraphicsWrapper graphics, final AnnotationHost host, final Color fillColor,
			final Color fillColorFinal2) {
		// Only the branch without a fixed color enters XOR mode. On screen the paint is the
		// background brightened twice, XOR'd with the fill color.
		if (fillColorFinal2 != null) {
			graphics.setColorIfActive(fillColorFinal2);
		} else {
			final Color hCol = fillColor;
			if (graphics.isRenderGraphics()) {
				graphics.setColorIfActive(hCol);
			} else {
				final Color bCol = host.getBackground();
				graphics.setColorIfActive(bCol.brighter().brighter());
			}
			graphics.beginXor(hCol);
		}
	}

	/**
	 * Moves the given bounds into the coordinate space of the graphics clip and
	 * stores them on the annotation.
	 */
	private void clipToGraphics(final AnnotationItem current, final Graphics g, final long left, final long top,
			final long width, final long height) {
		final AwtRectangle clip = new AwtRectangle(left, top, width, height);
		// Requires g to have a clip; getClipBounds returns null when none is set.
		final Rectangle clipRect = g.getClipBounds();

		int x = clipRect.x;
		int y = clipRect.y;

		// A non-negative clip origin is treated as -1, so bounds always shift by at least one.
		// Clip x 10 gives left+1+lastTime, and clip x -20 gives left+20+lastTime.
		if (x >= 0) {
			x = -1;
		}

		if (y >= 0) {
			y = -1;
		}

		clip.x = clip.x - x + this.lastTime;
		clip.y = clip.y - y + this.offsetY;

		current.setPaintBounds(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Returns true if a visible annotation of the given type in the group matches
	 * the given text.
	 *
	 * @param annotations
	 *            the annotations to search
	 * @param type
	 *            the type of annotation that is being sought
	 * @param findSelected
	 *            whether to match against the selected text of the annotations
	 * @param isCaseSensitive
	 *            whether to consider letter case in the search
	 * @param expr
	 *            the text to look for
	 * @param findAny
	 *            whether any matching annotation is enough
	 */
	final public boolean hasMatch(final DocumentModel annotations, final int type, final boolean findSelected,
			final boolean isCaseSensitive, final String expr, final boolean findAny) {
		final int n = annotations.getCount();

		if (n > 0) {
			for (int i = 0; i < n; i++) {
				final AnnotationItem current = (AnnotationItem) annotations.get(i);
				// maskType(type) == type needs every bit of type to be present. An empty model
				// yields false.
				if (current.maskType(type) == type
						&& (findSelected ? current.matchesSelectedText(expr, isCaseSensitive)
								: current.matchesText(expr, isCaseSensitive))
						&& this.isVisible(current)) {
					if (findAny) {
						return true;
					}
					// Unless findAny is set, a match must also be searchable.
					if (current.isSearchable()) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if the annotation is visible to the user.
	 */
	final public boolean isVisible(final AnnotationItem item) {
		// A hidden annotation is invisible without a view and visible when nothing is selectable.
		// Otherwise it falls through to the checks below.
		if (!item.isVisibleTo(this.documentKey, this.readOnly) && !item.isAlwaysVisible()) {
			if (this.view == null) {
				return false;
			}
			if (!this.isSelectable()) {
				return true;
			}
		}

		if (this.view != null && this.view.showsAllAnnotations()) {
			return true;
		}

		// Otherwise it is visible only when not editable.
		return !this.isEditable();
	}

	private final boolean isRepaintNeeded(final AwtRectangle clip, final AnnotationItem item,
			final GraphicsWrapper graphics, final ImageResult page) {
		boolean ok;
		try {
			if (!this.isVisible(item)) {
				return false;
			}
			if (this.done) {
				return true;
			}
			if (this.active3) {
				return true;
			}
			// busy2 is set only while bounds are computed and is cleared in finally, including on
			// early returns.
			this.busy2 = true;
			AwtRectangle bounds = computeBounds(item, false, false, page);
			if (bounds != null) {
				int wid = 0;

				// Padding per side: subtype 5 with line width 3 gives 26. Type 8 overrides it with
				// 2*arrowSize+1, which is 9 for the default 4.
				if (item.getSubType() == 5) {
					wid = 20 + (2 * item.getLineWidth());
				}

				if (item.getType() == 8) {
					wid = (2 * this.arrowSize) + 1;
				}

				bounds.x -= (long) wid;
				bounds.y -= (long) wid;
				bounds.width += (long) (2 * wid);
				bounds.height += (long) (2 * wid);

				// The clip is applied only when not rendering and when it is non-empty in at least
				// one dimension.
				if (!graphics.isRenderGraphics()) {
					final Rectangle clipRect = graphics.getClipBounds();
					if ((clipRect != null) && ((clipRect.width > 0) || (clipRect.height > 0))) {
						bounds = bounds.intersection(new AwtRectangle(clipRect));
					}
				}

				AwtRectangle visible;
				// The visible area is taken from altBounds while active2, else currentView, else
				// anchorRect.
				if (this.active2 && (this.altBounds != null)) {
					visible = this.altBounds.intersection(bounds);
				} else if (this.currentView != null) {
					visible = this.currentView.intersection(bounds);
				} else {
					visible = this.anchorRect.intersection(bounds);
				}

				ok = (visible.width > 0L) && (visible.height > 0L);
			} else {
				// An annotation without bounds is always repainted.
				ok = true;
			}
		} finally {
			this.busy2 = false;
		}
		return ok;
	}
}
