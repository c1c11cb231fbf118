package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.AwtRectangle;
import ui.awt.LongDimension;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.document.CustomPageSource;
import app.document.Document2;
import app.graphic.GraphicGroup;
import app.graphic.GraphicsWrapper;
import app.image.ImageViewer;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.ClipEvent;
import ji.v1event.MouseActionEvent;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

// Paints annotations with their selection handles, outline and edit buttons,
// and repaints them when their flags change.
public class AnnotationEditor{

    // controls and page rectangle
    private final boolean readOnly;
    private final String documentKey;
    private AwtRectangle anchorRect;
    private boolean active4 = false;

    private LongDimension clipRegion = null;

    private static int baseSize = 10;
    private final ImageViewer view;
    private static int borderWidth=2;
    private AwtRectangle bounds;
    private int boxX=40;
    private int boxY=40;
    private int boxHeight=20;
    private int boxWidth=60;
    private int arrowSize=4;
    private double scale=0.0;
    private int hitIndex=0;
    private int hitCount=0;
    private long lastTime=0;
    private int caseIndex=-1;
    private int dragCount=0;		// half of the handle box size
    private int innerSize=0;
    private int innerHalf=0;
    private static int instanceCount2=0;
    private static int instanceCount=0;
    private int mode=0;
    private int heightOffset=0;
    private boolean busy=false;
    private int index=0;
    private int handleBox=0;

	private final String logName;

    /**
     * Reentrancy guard for paintAnnotation; a call that finds it already set returns null without
     * painting or updating the annotation.
     */
    private final AtomicBoolean painting = new AtomicBoolean();
    SaveWaiter deferredPainter=null;

	class WindowCloseHandler extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			close();
		}
	}

	class ButtonPressListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent event) {
			try {
				// remember which of the two buttons was pressed
				if (event.getSource().equals(AnnotationEditor.this.editButton) || event.getSource().equals(AnnotationEditor.this.cancelButton2)) {
					AnnotationEditor.this.component = (Component) event.getSource();
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent event) {}
	}

	/**
	 * After a delay, sends two status events to the listener and resets the thread status.
	 */
	class StatusNotifier implements Runnable {
		StatusListener2 listener = null;
		int delay = 2000;

		public StatusNotifier(StatusListener2 listener, int delay) {
			this.listener = listener;
			this.delay = delay;
		}

		/**
		 * The listener is dropped in the finally block, so running the same instance a second time
		 * sends no events.
		 */
		@Override
		public final void run() {
			try {
				TextUtil.sleep(delay, 41, logName);
				if (listener != null) {
					listener.statusChanged(new StatusEvent(this, 10, ""));
					listener.statusChanged(new StatusEvent(this, 16, ""));
				}
				ThreadUtil.resetStatus(null);
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
				return;
			} finally {
				listener = null;
			}
		}
	}

	class ViewRefresher implements Runnable {

		@Override
		public void run() {
			if (view != null) {
				view.fireClipEvent(new ClipEvent(view, 2));
			}
		}
	}

	/**
	 * Holds a click back for the double-click delay and dispatches it only if a selection still
	 * exists when the delay ends.
	 */
	class ClickDispatcher implements Runnable {
		int x = 0;
		int y = 0;
		boolean pressed = true;
		private final ActionButton button;

		public ClickDispatcher(ActionButton button, int x, int y, boolean pressed) {
			this.button = button;
			this.x = x;
			this.y = y;
			this.pressed = pressed;
		}

		@Override
		public final void run() {
			try {
				// wait before dispatching so that a following click can still be seen
				TextUtil.sleep(ThreadUtil.doubleClickDelay, 37, logName);
				if (hasSelection && activeSelection != null) {
					initialized = true;
					lastClickTime = System.currentTimeMillis();
					dispatchEvent(new MouseActionEvent(button, 1, x, y, view.getPageIndex(), pressed, logName));
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
				return;
			} finally {
				// Runs on every path, including failures and the case where nothing was
				// dispatched.
				currentAnnotation = null;
			}
		}
	}

	class PageReloader implements Runnable {

		@Override
		public void run() {
			try {
				view.reloadPage(view.getCurrentPage(), false, ViewerUtil.reloadMode);
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
		}
	}

	public class ButtonStateSource extends CustomPageSource {

		public ButtonStateSource(int count) {
			super(count);
		}

		/**
		 * Bit 1 enables the button, bit 4 presses it and bit 2 highlights it. Pressed and
		 * highlighted are updated only while bit 1 is set. The return value only reports whether
		 * the stored flags value differed.
		 */
		@Override
		public boolean applyFlags(Document2 document, int flags, int buttonIndex, GraphicGroup group) {
			int count = 0;
			GroupButton button = (GroupButton) groups.get(buttonIndex);
			boolean changed;
			if (button.flags != flags) {
				button.flags = flags;
				changed = true;
			} else {
				changed = false;
			}
			if ((flags & 1) == 1) {
				button.setEnabled(true);
				if ((flags & 4) == 4) {
					button.setPressed(true);
				} else {
					button.setPressed(false);
				}
				if ((flags & 2) == 2) {
					button.setHighlighted(true);
				} else {
					button.setHighlighted(false);
				}
			} else {
				button.setEnabled(false);
			}
			return changed;
		}

		@Override
		public void setLabels(String[][] labels) {}
	}

	public enum ButtonMode {
		ENABLED,
		DISABLED,
		ENABLED_ACTIVE
	}

	/**
	 * Paints handles, outline and toolbox for one annotation and stores its display bounds on it.
	 * Returns the close box under the bottom right corner, or null when that box is not drawn, the
	 * call is skipped or painting is already in progress. Render graphics get no painting at all.
	 */
	protected final AwtRectangle paintAnnotation(GraphicsWrapper graphics,
												 final Annotation annotation, PolygonShape shape,
												 final Component component,
												 final AnnotationContext annotationContext, int pageViewID, PolygonShape clipShape,
												 final boolean isAnnotationSelected,
												 StatusListener2 statusListener,
												 boolean isHiResImage, boolean allowResizePopUps) {

        AwtRectangle annotationBounds=null;

        // Colour changes and handle drawing below happen only when the graphics were active on
        // entry.
        boolean wasActive = graphics.isActive();
        Rectangle oldViewClip = null;
		if(!graphics.isRenderGraphics()) {

			boolean savePatternedState = graphics.isPatterned();
			Color oldColour = null;

			// interactive graphics: leave XOR and pattern mode while painting
			if (wasActive) {
				oldColour = graphics.getXorColor();
				// XOR is left only when an XOR colour is set; the outer finally restores it with
				// that same colour.
				if (oldColour != null) {
					graphics.endXor();
				}

				graphics.setPatterned(false);
			}

			try {

				// This return is inside the outer try, so XOR and pattern state are still
				// restored, but the painting flag is only claimed when all three checks pass.
				if (shape == null || clipRegion == null || !painting.compareAndSet(false, true)) {
					return null;
				}

				// The finally block releases the painting flag taken by compareAndSet above.
				try {

                    boolean actionAllowed = true;

					if(!annotation.isActionAllowed()){
						if (jiLogManager.isTrace(23)) {
							jiLogManager.logText(logName, "ann actd=false");
						}
                        actionAllowed = false;
					}

					// Painting is also suppressed while keys are queued and a deferred painter
					// exists, unless resize pop-ups are allowed. Bounds are still computed when
					// painting is suppressed.
					if(!allowResizePopUps && view.queuedKeyCount()>0 && deferredPainter!=null){
						if (jiLogManager.isTrace(23)) {
							jiLogManager.logText(logName, "ann actd=false");
						}
                        actionAllowed = false;
					}

					annotation.setShape(shape);

					annotation.setClipShape(clipShape);

					// oldViewClip keeps the first clip seen, so the clip restored at the end is
					// the one from before any change.
					if(isHiResImage){

                        if (anchorRect != null) {

                            if(oldViewClip==null) {
                                oldViewClip = graphics.getClipBounds();
                            }
                            graphics.setClipRect(anchorRect.toRectangle());
                        }

					} else {

						Rectangle anchorAnnotationClip = annotation.computeRect(anchorRect);

						// This branch only applies when the graphics have no clip yet, so
						// oldViewClip stays null here and the new clip is not undone at the end.
						if (anchorAnnotationClip != null && graphics.getClipBounds() == null) {
                            if(oldViewClip==null) {
                                oldViewClip = graphics.getClipBounds();
                            }
                            graphics.setClipRect(anchorAnnotationClip);
						}
                    }

                    if (actionAllowed && graphics.getClipBounds() != null) {
                        if (oldViewClip == null) {
                            oldViewClip = graphics.getClipBounds();
                        }
                        graphics.setClipBounds((int) anchorRect.x, (int) anchorRect.y, (int) anchorRect.width, (int) anchorRect.height);
                    }

                    int shapeSize = shape.size();

                    // bounding box
                    int minX = (int) (clipRegion.width);
                    // Minima start at the clip region size and maxima at 0. When no point or
                    // rectangle contributes, maxX - minX stays negative.
                    int minY = (int) (clipRegion.height);
                    int maxX = 0;
                    int maxY = 0;

                    if(actionAllowed) {

                        annotation.setPaintFlag(true);
                    }

                    // find rect bounding all points
                    if(!isEditable(annotation, documentKey, readOnly, annotationContext)) {

                        // Read-only annotations are bounded by their raw points. Editable ones are
                        // bounded by their handle rectangles further down.
                        for (int indexPt = 0; indexPt < shapeSize; indexPt++) {
                            LongPoint p = shape.getPoint(indexPt);
                            minX = Math.min(minX, (int) (p.xCoord));
                            minY = Math.min(minY, (int) (p.yCoord));

                            maxX = Math.max(maxX, (int) (p.xCoord));
                            maxY = Math.max(maxY, (int) (p.yCoord));
                        }

                        annotation.resetHitArea();
                        annotation.resetState();


                    } else {

                        minX = (int) (clipRegion.width);
                        minY = (int) (clipRegion.height);
                        maxX = 0;
                        maxY = 0;

                    }

                    int shapeSize1 = shape.size();

					// With baseSize 10 the handle is 12 px, dragCount 6, the inner box 10 px and
					// innerHalf 5.
					int oldBoxSize = baseSize +2;
					dragCount = oldBoxSize/2;
					innerSize = oldBoxSize -2;
					innerHalf = innerSize/2;

					int hoverIndex = annotation.getHoverIndex();

					// The close box loses its active colour once nothing is hovered.
					if(hoverIndex<0)
						active4 = false;

					annotation.resetState();

					if(wasActive)
						graphics.setColorIfActive(Color.yellow);

					if (jiLogManager.isTrace(23)) {
						jiLogManager.logText(logName, "ann anch 1");
					}

                    // filled box for each point, red for the hovered one
                    if(isEditable(annotation, documentKey, readOnly, annotationContext)) {

						if (jiLogManager.isTrace(23)) {
							jiLogManager.logText(logName, "ann anch 2");
						}

                        if(wasActive){

                            for (int indexPt = 0; indexPt < shapeSize1; indexPt++) {
                                LongPoint point = shape.getPoint(indexPt);

                                // The hovered handle is shown in the overlay colour, except that
                                // yellow or no colour becomes red. This keeps it distinct from the
                                // yellow handles, and it only applies once dragging has ended.
                                if (hoverIndex == indexPt && view.isDragEnded()) {
                                    Color cbColor = annotation.getOverlayColor();
                                    if (cbColor != null) {
                                        if (cbColor.equals(Color.yellow))
                                            cbColor = Color.red;
                                    } else {
                                        cbColor = Color.red;
                                    }

                                    graphics.setColorIfActive(cbColor);

                                } else {
                                    graphics.setColorIfActive(Color.yellow);
                                }


                                // The box is centred on the point: with innerHalf 5 a point at
                                // (100,100) fills 95..105.
                                if(actionAllowed)
                                    graphics.fillRectangle((int) (point.xCoord - innerHalf),
                                        (int) (point.yCoord - innerHalf), innerSize, innerSize);

                                graphics.setColorIfActive(Color.black);

                                if (actionAllowed) {
                                    graphics.drawLine((int) (point.xCoord - 1), (int) (point.yCoord), (int) (point.xCoord + 1), (int) (point.yCoord));
                                }
                            }
                        }
                    }

					if(wasActive)
						graphics.setColorIfActive(Color.black);

					// One frame per handle; each further step of j would draw a frame one pixel
					// further inside.
					int cbLen = 1;

					boolean doDrawDragBox = true;

					if(isEditable(annotation, documentKey, readOnly, annotationContext)){

						for (int rectIndex = 0; rectIndex < shapeSize1; rectIndex++) {

							LongPoint point = shape.getPoint(rectIndex);

                            // draw frame around handle
                            if(wasActive && actionAllowed) {
                                for (int j = 0; j < cbLen; j++) {

                                    graphics.drawRect((int) (point.xCoord - innerHalf + j), (int) (point.yCoord - innerHalf + j),
                                            innerSize - 2 * j, innerSize - 2 * j);

                                }
                            }
                            // maintain bounding box for all vertices
                            annotation.setHandleRect((point.xCoord - dragCount), (point.yCoord - dragCount), oldBoxSize, oldBoxSize);
                            // The box grows by dragCount around each point, matching the handle
                            // rectangle registered above.
                            minX = Math.min(minX, (int) (point.xCoord - dragCount));
                            minY = Math.min(minY, (int) (point.yCoord - dragCount));

                            maxX = Math.max(maxX, (int) (point.xCoord + dragCount));
                            maxY = Math.max(maxY, (int) (point.yCoord + dragCount));

                        }
                    }

                    AwtRectangle overrideRect = annotation.getBoundsOverride();

                    if (overrideRect != null) {
                        // Only the top-left corner of the override widens the box; its width and
                        // height are not used.
                        minX = Math.min(minX, (int) (overrideRect.x));
                        minY = Math.min(minY, (int) (overrideRect.y));

                        maxX = Math.max(maxX, (int) (overrideRect.x));
                        maxY = Math.max(maxY, (int) (overrideRect.y));


                    }

                    AwtRectangle dealRect;
                    // Modes 7, 8 and 9 do not add their outer bounds to the box.
                    boolean isStandardAnnotation = annotation.getMode() != 9 &&
                            annotation.getMode() != 8 &&
                            annotation.getMode() != 7;

                    if (isStandardAnnotation) {


                        if ((dealRect = annotation.getOuterBounds()) != null) {


                            // Outer bounds with zero width also turn off the dashed outline drawn
                            // below.
                            if (!(dealRect.width != 0 && dealRect.width != 0))
                                doDrawDragBox = false;

                            if (doDrawDragBox) {


                                minX = Math.min(minX, (int) dealRect.x);
                                minY = Math.min(minY, (int) dealRect.y);

                                maxX = Math.max(maxX, (int) (dealRect.x + dealRect.width));
                                maxY = Math.max(maxY, (int) (dealRect.y + dealRect.height));


                            }
                        }
                    }

					// box with a cross below the bottom right corner
                    boolean editableStrict = isEditableStrict(annotation, documentKey, readOnly, annotationContext);


                    if (isAnnotationSelected && editableStrict) {

                        // With innerHalf 5 the close box is 10 px square.
                        handleBox = 2 * innerHalf;

                        // The close box starts one pixel past the bottom right of the box. With
                        // maxX 200 it covers 201..211, and the cross arms span 204..208 around
                        // 206.
                        annotationBounds = new AwtRectangle(
                                        maxX + 1,
                                        maxY + 1,
                                        handleBox,

                                        (handleBox));

                        if (wasActive) {

                            if (active4)
                                graphics.setColorIfActive(Color.white);
                            else
                                graphics.setColorIfActive(Color.pink);

                            if(actionAllowed) {
                                graphics.fillRectangle((int) (annotationBounds.x),
                                        (int) (annotationBounds.y), (int) (annotationBounds.width),
                                        (int) (annotationBounds.height));
                            }

                            graphics.setColorIfActive(Color.black);

                            int len = 2;


                            if (actionAllowed) {
                                graphics.drawRect((int) (annotationBounds.x),
                                        (int) (annotationBounds.y), (int) (annotationBounds.width),
                                        (int) (annotationBounds.height));

                                graphics.drawLine((int) (maxX + 1 + innerHalf - len),
                                        (int) (maxY + 1 + innerHalf),
                                        (int) (maxX + 1 + innerHalf + len),
                                        (int) (maxY + 1 + innerHalf));

                                graphics.drawLine((int) (maxX + 1 + innerHalf),
                                        (int) (maxY + 1 + innerHalf - len),
                                        (int) (maxX + 1 + innerHalf),
                                        (int) (maxY + 1 + innerHalf + len));
                            }

                        }
                    }

                    annotation.setSelectedState(isAnnotationSelected);

                    // width += 1 makes the box include its last pixel column and row.
                    AwtRectangle displayBounds = new AwtRectangle(minX, minY, maxX - minX, maxY - minY);

                    // ensure bounds covers shape
                    displayBounds.width += 1;
                    displayBounds.height += 1;
                    if (jiLogManager.isTrace(23)) {
                    	jiLogManager.logText(logName, "ann dr 1");
                    }

                    if (doDrawDragBox) {

                    	if (jiLogManager.isTrace(23)) {
                    		jiLogManager.logText(logName, "ann dr 2");
                    	}

                        // Mode 7 gets the dashed outline only when drawable; other modes get it
                        // whenever painting is allowed.
                        if (annotation.getMode() == 7) {
                            if (annotation.isDrawable()) {

                            	if (jiLogManager.isTrace(23)) {
                            		jiLogManager.logText(logName, "ann dr 3");
                            	}

                                if (actionAllowed) {

                                	if (jiLogManager.isTrace(23)) {
                                		jiLogManager.logText(logName, "ann dr 4");
                                	}

                                    drawDashedRectangle(graphics, displayBounds, Color.gray, component, borderWidth);
                                }
                            }
                        } else {

                            if (actionAllowed)
                                // grey heavy bounding box
                                drawDashedRectangle(graphics, displayBounds, Color.gray, component, borderWidth);

                        }
                    }

					// paint annotation buttons if possible
					if(!annotation.isFinalized()) {
						try {
							if (view != null && annotation.isInteractive()) {

								buildAnnotationButtons(component, annotationContext);

								evaluateButtonStates();

								// The toolbox is laid out only while busy is set; otherwise bounds
								// keeps any earlier value.
								if (busy) {

									int spanned = countSelected(annotation, annotationContext);

									mode = spanned * 16;
									heightOffset = spanned * 16;

									// With 3 selected, the horizontal toolbox is 48 + 3 + 4 = 55
									// px wide and the vertical one is 48 + 2 + 4 = 54 px high.
									int boxW_Bottom = mode + 4 - 1 + 2 * (spanned - 1);
									int boxH_Bottom = instanceCount + 4 - 1;

									int boxH_Right = heightOffset + 3 - 1 + 2 * (spanned - 1);
									int boxW_Right = instanceCount2 + 5 - 1;

									// graphics clip
									Rectangle clip = graphics.getClipBounds();

									int testCase = 0;
									boolean done2 = false;
									int spacing = 3;


									try {
										// find first toolbox position that fits into the clip
										while (!done2) {

											// Cases are tried in numeric order, so 11 comes after
											// the four corners and before the vertical corners.
											switch (testCase) {
												case 11: {	// next to drag point

													boxWidth = boxW_Bottom;
													boxHeight = boxH_Bottom;

													boxX = (int) ( displayBounds.x  + displayBounds.width + spacing + dragCount) +2;
													boxY = (int) ( displayBounds.y +displayBounds.height  + spacing + dragCount) + 2;

													caseIndex = testCase;
													break;
												} case 0: {	// above, left aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x);
														boxY = (int) (displayBounds.y - boxHeight - spacing);

														caseIndex = testCase;
													break;
												} case 1: {	// above, right aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x + displayBounds.width - boxWidth);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 2: {	// below, left aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing + 2 +  dragCount);
														caseIndex = testCase;
													break;
												} case 3: { // below, right aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;
														boxX = (int) (displayBounds.x + displayBounds.width - boxWidth) - 3;
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												} case 4: { // left, top aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y);
														caseIndex = testCase;
													break;
												} case 5: { // left, bottom aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y + displayBounds.height - boxHeight);
														caseIndex = testCase;
													break;
												} case 6: { // right, top aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing + 2 + dragCount);
														boxY = (int) (displayBounds.y);
														caseIndex = testCase;
													break;
												} case 7: { // right, bottom aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y + displayBounds.height - boxHeight) - 3;
														caseIndex = testCase;
													break;
												} case 8: { // top left corner

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 9: {	// top right corner

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 10: { // bottom left corner

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												} case 12: { // top left corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 13: { // top right corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 14: { // bottom left corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												} case 15: { // bottom right corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												}
												// Reached after case 15 fails. The box is placed by
												// fitting the display bounds into the anchor
												// rectangle; if that throws, it goes above and
												// left-aligned without a fit check.
												default: {

													try{
														// no candidate fits: place it inside the anchor rectangle
														AwtRectangle boxParameters = anchorRect.fitInto(displayBounds);

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;
														boxX = (int) (boxParameters.x);
														boxY = (int) (boxParameters.y);
														done2 = true;
														caseIndex = testCase;
														break;

													}catch(Exception e){

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														done2 = true;
														caseIndex = testCase;


													}
												}

											}

											if (!done2) {

												// candidate to draw
												Rectangle candidate = clip.intersection(
														new Rectangle(
																(int) (boxX),
																(int) (boxY),
																(int) (boxWidth + 4),
																(int) (boxHeight + 4)));

												// A candidate is accepted only if the box plus a 4
												// px margin lies wholly inside the clip.
												if (candidate.width < boxWidth + 4 || candidate.height < boxHeight + 4) {
													testCase++;
												} else {
													done2 = true;

												}
											}

										}

									} catch (Exception e) {
										// A null clip makes intersection throw here, leaving the
										// last tried position in place.
										jiLogManager.handleException(logName, e);
									}

										bounds = new AwtRectangle((int) boxX, (int) boxY, (int) boxWidth,
												(int) boxHeight);


									}

					paintAnnotations(graphics.getGraphics(), component, statusListener, annotation);

							}

						}catch(Exception e){
							jiLogManager.handleException(logName, e);
						}
					}

                    // With dragCount 6 the left edge moves 6 px left and the width grows by 19, so
                    // the right edge moves 13 px right.
                    displayBounds.x -= dragCount;
                    displayBounds.y -= dragCount;

					displayBounds.width += 1 + (3 * dragCount);
                    displayBounds.height += 1 + (3 * dragCount);

					// include the toolbox
					if (bounds != null) {
						// wBounds and hBounds are right and bottom edges, not sizes. With display
						// x 100, right edge 150 and toolbox right edge 215, the result is x 98 and
						// width 215 - 98 + 12 = 129.
						int xValBounds = (int) (Math.min(displayBounds.x, bounds.x));
						int yValBounds = (int) (Math.min(displayBounds.y, bounds.y));

						int wBounds = Math.max(
								(int) (displayBounds.x + displayBounds.width),
								(int) (bounds.x + bounds.width)
						);
						int hBounds = Math.max(
								(int) (displayBounds.y + displayBounds.height),
								(int) (bounds.y + bounds.height)
						);

						displayBounds.x = xValBounds - 2;
						displayBounds.y = yValBounds - 2;
						displayBounds.width = wBounds - displayBounds.x + 6 + 6;
						displayBounds.height = hBounds - displayBounds.y + 6 + 6;

					}

					// include the clip shape
					if (clipShape != null) {
						Rectangle boundsGot2 = clipShape.getBounds();
						if (boundsGot2.x < displayBounds.x) {
							displayBounds.width += displayBounds.x - boundsGot2.x;
							displayBounds.x = boundsGot2.x;
						}

						if (boundsGot2.y < displayBounds.y) {
							displayBounds.height += displayBounds.y - boundsGot2.y;
							displayBounds.y = boundsGot2.y;
						}

						// The clip shape only extends the left and top edges; for the other two
						// edges only its size is compared, not its right or bottom edge.
						displayBounds.width = Math.max(displayBounds.width, boundsGot2.width);
						displayBounds.height = Math.max(displayBounds.height, boundsGot2.height);

					}

					displayBounds.x = displayBounds.x - 1;
					displayBounds.y = displayBounds.y - 1;
					displayBounds.width = displayBounds.width + 2;
					displayBounds.height = displayBounds.height + 2;

					// include the outer bounds
					AwtRectangle outerBounds = annotation.getOuterBounds();


					if (outerBounds != null && outerBounds.width > 0 && outerBounds.height > 0) {

						// The bounds of these four corner points form the union of the outer
						// bounds and the display bounds.
						PolygonShape shape2 = new PolygonShape();

						shape2.addPoint((int) (outerBounds.x), (int) (outerBounds.y));
						shape2.addPoint((int) (outerBounds.x + outerBounds.width), (int) (outerBounds.y + outerBounds.height));

						shape2.addPoint((int) (displayBounds.x), (int) (displayBounds.y));
						shape2.addPoint((int) (displayBounds.x + displayBounds.width), (int) (displayBounds.y + displayBounds.height));

						Rectangle ann3 = shape2.getBounds();
						displayBounds = new AwtRectangle(ann3);

					}

					annotation.setDisplayBounds(displayBounds);

				} catch (Exception e) {
					jiLogManager.handleException(logName, e);
				} finally {
					painting.set(false);
				}

                // Runs after the painting flag is released; a failure here is logged so the XOR
                // and pattern restore below still runs.
                if (oldViewClip != null) {
                    try {
                        graphics.setClipBounds(oldViewClip.x, oldViewClip.y, oldViewClip.width, oldViewClip.height);
                    } catch (Exception e) {
						jiLogManager.handleException(logName, e);
                    }
                }

            }finally {
				if (oldColour != null) {
					graphics.beginXor(oldColour);
				}

				// Pattern mode was only turned off, so it needs restoring only when it was on
				// before.
				if (savePatternedState) {
					graphics.setPatterned(savePatternedState);
				}
			}

        }

        return annotationBounds;
    }

	/**
	 * Flag bit 4 paints layer 4 directly. Otherwise both layers are painted once when the icon
	 * becomes active and once more when it stops. The flags from the first paint are kept in index
	 * so the second paint uses the same values.
	 */
	private final void paintOnFlagChange(GraphicsWrapper graphics, Annotation item, Component component, boolean isActiveIcon, StatusListener2 statusListener, int previousFlags) {

        if(graphics.isRenderGraphics()) {
            return;
        }

        if((previousFlags & 4)>0) {

            paintFocusRing(graphics, item, component, isActiveIcon, statusListener, previousFlags, 4);
        } else {

            if (isActiveIcon) {

                if (item.isFlagged()) {
                } else {

                    // The annotation is flagged after painting so repeated active calls do not
                    // paint again.
                    index = previousFlags;
                    paintBothLayers(graphics, item, component, isActiveIcon, statusListener, previousFlags);
                    item.setFlagged(true);
                }
            } else if (item.isFlagged()) {
                paintBothLayers(graphics, item, component, isActiveIcon, statusListener, index);
                item.setFlagged(false);
            }
        }
    }

	/**
	 * Paints layer 1 and then layer 2 with the same flags.
	 */
	private final void paintBothLayers(GraphicsWrapper graphics, Annotation item, Component component, boolean isActiveIcon, StatusListener2 statusListener, int flags) {

		paintFocusRing(graphics, item, component, isActiveIcon, statusListener, flags, 1);
        paintFocusRing(graphics, item, component, isActiveIcon, statusListener, flags, 2);
	}

}
