package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ui.awt.AwtRectangle;
import ui.awt.Described;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import ui.awt.ThreadUtil;
import app.document.DocumentModel;
import app.document.ViewerSettings;
import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import app.image.ImageViewer;
import ji.res.ImageFetcher;
import app.util.PropertyAccess;
import app.util.TaskRegistry;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1base.InputField;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

public class AnnotationEditor
{
 private boolean active3 = false;
 private boolean active4 = false;
 private final ImageViewer view;
 private DocumentModel document = null;
 private AwtRectangle bounds; 
 private double scale = 0.0d;
 private int flipFlags = 0;
 private long lastTime = 0l;
 private boolean locked = false;
 private int mode = 0;
 private static int TOLERANCE = 2;
 private boolean closed = false;
 private BaseDialog dialog = null;
 private Component component = null;
 private Button okButton = null;
 private Button cancelButton = null; 
 private Checkbox arrowCheck = null;
 private Checkbox checkSecond = null;
 private Checkbox boxCheck = null;
 private Checkbox checkFourth = null;
 private Checkbox checkbox = null;
 private Button editButton = null;
 private Button cancelButton2 = null;
 private Annotation annotation = null;
 private Choice firstChoice = null; 
 private InputField fieldInput = null;
 private boolean autoSave = true;
 private String text = null;
 private String currentText = null;
 private AnnotationAction[] controls = null;
 private int index = 0;
 private boolean moved = false;
 private final String logName;
 private String lastError = null;
 private int lineWidth = 0;
 private final Object lock = new Object();
 private final Object cacheLock = new Object();
 private int caretPosition = 0;
 private String statusText = "";
 private static ImageFetcher resources; 
 private LongPoint anchorPoint;
 private final List<String> pendingNames = new ArrayList<>();
 
 // Parses annotations from text and prepares each one for editing by the given user.
 public final AnnotationList addAnnotation(final String text, final String annotationID,
                                           final DocumentModel model, final String documentID,
                                           final StatusListener2 listener, 
                                           final String userName,
                                           final boolean autoSave) throws Exception
 {
  // A null parse result is returned unchanged. Every parsed annotation is put into edit mode 2 and
  // unlocked.
  final AnnotationList annotations = parseAnnotationText(text, model, listener, annotationID);
  if (annotations != null)
  {
   final Described annotationList = annotations.keys();
   while (annotationList.isActive())
   {
    final Annotation annotation = (Annotation)annotations.get(annotationList.getTitle());
    annotation.setEditMode(2);
    annotation.prepareForEdit(true, userName, autoSave);
    annotation.setLocked(false);
    
    // Creation data, tooltip, redaction state and defaults are applied only when this option is
    // set.
    if (model.isOptionSet(ViewerSettings.AnnotationSetCreatedIDOnJSAddAnnotation))
    {
     String timeAndAuthor = annotation.getAuthor();
     String subject = annotation.getSubject();
     Date date = annotation.getDate();
     
     // Without a subject, the creation date and author are filled in from the current date and the
     // user name. With a subject, only the existing author is written back.
     if (ViewerUtil.isEmpty(subject))
     {
      if (date == null)
       date = ViewerUtil.currentDate();
      
      if (ViewerUtil.isEmpty(timeAndAuthor))
       timeAndAuthor = userName;
      
      annotation.setCreated(date, timeAndAuthor, true);
      annotation.setDateText(null);
     }
     else
     {
      annotation.setAuthor(timeAndAuthor, true);
     }
     
     if (PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, documentID) != null)
     {
      AnnotationDataParser.applyTooltipText(annotation,
                                            PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, documentID),
                                            null, timeAndAuthor, model);
     }
     
     applyRedactState(model, null, annotation);
     
     String initialDefaults = model.getDocumentConfig().getStringOption(ViewerSettings.annotationDefaults);
     if (! ViewerUtil.isEmpty(initialDefaults))
     {
      jiLogManager.logAnnotText(documentID, "Applying initial defaults to annotation item: " + initialDefaults);
      // A failure while applying the defaults is only logged, so the other annotations are still
      // processed.
      try
      {
       AnnotationDataParser.applyDefaults(annotation, initialDefaults, model, true);
      }
      catch (Exception e)
      {
       jiLogManager.logAnnotText(documentID, "Failed to applying initial defaults to annotation item: " + e.getMessage());        
      }           
     }
    }
   }
  }
  return annotations;
 }
 
 /**
  * Recomputes the line or arrow shape of the annotation on the graphics and
  * repaints it when the area it covers is affected.
  */
 private final void updateShape(final ImageResult page, final GraphicsWrapper graphics,
                                final Annotation annotation, final AnnotationContext context,
                                final StatusListener2 delayUpdateListener, final boolean visible)
                                throws Exception
 {
  final LongPoint startPoint = annotation.getStartPoint();
  final LongPoint endPoint = annotation.getEndPoint();
  LongPoint newStart = offsetForGraphic(annotation.getViewStartPoint(), graphics);
  LongPoint newEnd = offsetForGraphic(annotation.getViewEndPoint(), graphics);
  boolean needPaint = true;
  // A zero-length line is never redrawn, and the else branch at the end handles it.
  if (startPoint.xCoord == endPoint.xCoord && startPoint.yCoord == endPoint.yCoord)
   needPaint = false;
  final AwtRectangle origBounds = annotation.getShapeBounds();
  if (needPaint && origBounds != null)
  {
   needPaint = isRepaintNeeded(origBounds, annotation, graphics, page);
  }
  if (needPaint)
  {
   LongPoint topPoint = null;
   LongPoint arrowLeft = null;
   LongPoint arrowRight = null;
   if (!locked)
   {
    annotation.setChanged(true);
   }
   annotation.resetPaintState();
   if (annotation.hasLabel())
    annotation.clearLabel();
   PolygonShape rawShape = new PolygonShape();
   rawShape.addLongPoint(newStart);
   rawShape.addLongPoint(newEnd);
   PolygonShape shaftInterior = rawShape.copy();
   PolygonShape tmpArrow = null;
   PolygonShape predrawnShape;
   if (annotation.getType() == 5)
   {
    /******************************************************************************
     * Draw arrow annotations 
     ******************************************************************************/
    
    predrawnShape = new PolygonShape();
    predrawnShape.addLongPoint(newStart);
    tmpArrow = new PolygonShape();
    int diameter = (int)(endPoint.xCoord - startPoint.xCoord); // Horizontal difference between start and end points
    int delta = (int)(endPoint.yCoord - startPoint.yCoord); // Vertical difference between start and end points

    // direction of the arrow, turned around where the atan result points the wrong way
    double arrowAngle = 4.71238898038469 - Math.atan(delta / (double)diameter);
    if (diameter > 0 && delta > 0)
     arrowAngle += Math.PI;
    if (diameter > 0 && delta < 0)
     arrowAngle += Math.PI;
    if (diameter == 0 && delta != 0)
     arrowAngle += Math.PI;
    if (delta == 0 && diameter > 0)
     arrowAngle += Math.PI;
    if (arrowAngle > Math.PI * 2)
     arrowAngle -= (Math.PI * 2);

    // half the opening angle of the arrow head
    double param = 0.4363323129985824;
    int drawHeight = annotation.getLineWidth();
    if (context.getDocumentConfig().isSet(ViewerSettings.doubleLineWidth))
    {
     drawHeight = drawHeight * 2; //twice as thick

     if (page.getZoom() <= 100.0)
     {
      // Integer arithmetic: a doubled width of 6 becomes 6 * 100 / 125 = 4, truncated from 4.8.
      drawHeight = ((drawHeight * 100) / 125);
     }
    }

    // Example: line width 3 and thickness factor 2 give 3 * 2 * 2 = 12, or 27 once the unlocked
    // extra of 15 is added.
    int padding = ((drawHeight * 2) * annotation.getThicknessFactor()); // length of the arrow head sides (in pixels)
    if (!locked)
    {
     if (page.hasDeviceScale())
      padding = padding + (15 * page.getDeviceScale());
     else
      padding = padding + 15;
    }

    int eachX = (int)(padding * Math.cos(arrowAngle + param));
    int eachY = (int)(padding * Math.sin(arrowAngle + param));
    int spreadX = (int)(padding * Math.cos(arrowAngle - param));
    int spreadY = (int)(padding * Math.sin(arrowAngle - param));

    LongPoint one = new LongPoint(endPoint.xCoord, endPoint.yCoord); //point of arrow
    // The x offset subtracts the sine term and the y offset the cosine term, which matches the
    // 3π/2-based angle above.
    LongPoint two = new LongPoint(endPoint.xCoord - eachY, endPoint.yCoord - eachX);
    LongPoint three = new LongPoint(endPoint.xCoord - spreadY, endPoint.yCoord - spreadX);
    PolygonShape tmpLine = new PolygonShape();
    if (!annotation.isFullLength())
    {
     // the shaft stops short of the arrow point
     tmpLine.addLongPoint(startPoint);
     // The shortened shaft ends padding / 2 back from the arrow point, so it stops inside the
     // head.
     tmpLine.addPoint((int)(endPoint.xCoord - (padding / 2) * Math.cos(Math.PI / 2 - arrowAngle)), 
                      (int)(endPoint.yCoord - (padding / 2) * Math.sin(Math.PI / 2 - arrowAngle)));
    }
    else
    {      
     tmpLine.addLongPoint(startPoint);
     tmpLine.addLongPoint(endPoint);
    }
    // map the shaft and the head points onto the page, then onto the graphics
    rawShape = transformShape(transformPath(tmpLine, annotation, page), graphics);

    topPoint = offsetForGraphic(transformPoint(one, annotation, page), graphics);
    arrowLeft = offsetForGraphic(transformPoint(two, annotation, page), graphics);
    arrowRight = offsetForGraphic(transformPoint(three, annotation, page), graphics);

    tmpArrow.addLongPoint(topPoint);
    tmpArrow.addLongPoint(arrowLeft);
    tmpArrow.addLongPoint(arrowRight);

    shaftInterior.addLongPoint(topPoint);
    shaftInterior.addLongPoint(arrowLeft);
    shaftInterior.addLongPoint(arrowRight);
    predrawnShape.addLongPoint(topPoint);

    Rectangle rect1 = tmpArrow.getBoundingBox();
    Rectangle rect2 = shaftInterior.getBoundingBox();
    // The head counts as the whole arrow when its box is at least as large as the box of the shaft
    // plus head, as it is for short arrows.
    if ((rect1.width * rect1.height) >= (rect2.width * rect2.height))
     annotation.setHeadOnly(true);
    else
     annotation.setHeadOnly(false);
   }
   else
    predrawnShape = rawShape.copy();

   PolygonShape interiorShape = new PolygonShape(rawShape);
   if (tmpArrow != null)
    for (int i = 0; i < tmpArrow.size(); i++)
     interiorShape.addLongPoint(tmpArrow.getPoint(i));
   // whole bounds set in graphics coordinates used to determine if the change made to current annotation will affect other annotations upon repaint of image
   AwtRectangle newBounds = new AwtRectangle(interiorShape.getBounds());
   // The bounds are stored even when no repaint is needed, so the next call compares against them.
   needPaint = isRepaintNeeded(newBounds, annotation, graphics, page);
   annotation.setShapeBounds(newBounds);
   if (needPaint)
   {
    // Corners 0 and 1 lie at the shaft start and corners 2 and 3 at its end. So 0-3 and 1-2 are
    // the two long sides of the shaft band.
    PolygonShape anchorPoly = computeArrowBase(page, annotation, rawShape, layoutPosition(annotation, page));
    shaftInterior.addLongPoint(rawShape.getPoint(1));
    PolygonShape newShape = new PolygonShape();
    // This holds when exactly one shaft end lies inside the head triangle. The outline then joins
    // the band to the head base at the points where the band sides cross it.
    if ((tmpArrow.contains(rawShape.getPoint(0).toPoint()) && !tmpArrow.contains(rawShape.getPoint(1).toPoint())) 
        || (!tmpArrow.contains(rawShape.getPoint(0).toPoint()) && tmpArrow.contains(rawShape.getPoint(1).toPoint())))
    {
     LongPoint int1 = intersectLines(anchorPoly.getPoint(0), anchorPoly.getPoint(3), arrowLeft, arrowRight);
     LongPoint int2 = intersectLines(anchorPoly.getPoint(1), anchorPoly.getPoint(2), arrowLeft, arrowRight);
     newShape.addLongPoint(topPoint);
     newShape.addLongPoint(arrowLeft);
     // A band side that does not cross the base segment yields null and is left out of the
     // outline.
     if (int2 != null)
      newShape.addLongPoint(int2);

     newShape.addLongPoint(anchorPoly.getPoint(1));
     newShape.addLongPoint(anchorPoly.getPoint(0));
     if (int1 != null)
      newShape.addLongPoint(int1);
     newShape.addLongPoint(arrowRight);
     newShape.addLongPoint(topPoint);
    }
    else
    {
     newShape.addLongPoint(topPoint);
     newShape.addLongPoint(arrowLeft);
     newShape.addLongPoint(arrowRight);
     newShape.addLongPoint(topPoint);
    }
    AwtRectangle rectTwo = new AwtRectangle();
    drawShape(graphics, newShape, annotation, true, true,
              context, 1, false,
              rectTwo, null, 0, visible, visible);
    AwtRectangle oldBounds = annotation.getPaintedArea();
    if (oldBounds != null)
    {
     AwtRectangle unionOfPaintedAnnots = annotation.getPaintedArea().union(oldBounds);
     annotation.setPaintedArea(unionOfPaintedAnnots.x, unionOfPaintedAnnots.y,
                               unionOfPaintedAnnots.width, unionOfPaintedAnnots.height);
    }
    // After painting, the shape bounds become the area drawShape reported rather than the outline
    // bounds.
    annotation.setShapeBounds(rectTwo);
    if (annotation.hasLabel())
    {
     annotation.setLabelBounds(rectTwo);
     boolean diag = true;
     if (startPoint.xCoord == endPoint.xCoord || startPoint.yCoord == endPoint.yCoord)
      diag = false;
     
     // Labels are not painted while printing.
     if (!graphics.isPrinting())
     {
      AwtRectangle bounds = paintAnnotation(graphics, annotation, predrawnShape, context.getComponent(),
                                            context, PaintMode.resolve(1, annotation, page, scale, locked),
                                            interiorShape, diag,
                                            delayUpdateListener, false, false); 
      if (bounds != null)
       annotation.setLabelArea(bounds.x, bounds.y, bounds.width, bounds.height);
     }
    }
   }
  }
  else
  {
   // A moved line that needs no repaint is marked unchanged again, but only when unlocked.
   if (moved && !locked)
   {
    annotation.setChanged(false);
   }
  }
 }
 
 /**
  * Returns the four corners of a band of the given width along the first
  * segment of the shape: both corners at the start of the segment, then both
  * corners at its end. Only the X and Y coordinates of the shape are used.
 */
 private PolygonShape computeArrowBase(ImageResult page, 
                                       Annotation annotation, 
                                       PolygonShape shape,
                                       int dimension)
 {
  double doublePI = 2 * Math.PI;
  PolygonShape boundary = null;
  double param;
  double arrowAngle;
  double tmp;
  int px = shape.xpoints[0];
  int py = shape.ypoints[0];
  //Horizontal difference between start and end points
  int diameter = px - shape.xpoints[1];
  //Vertical difference between start and end points
  int delta = py - shape.ypoints[1];
  double tempdiam = diameter;
  double tempdelta = delta;
  // A zero-length first segment gives 0 / 0, so the angle is NaN. Since (int)NaN is 0, all four
  // corners then collapse onto the start point. The shape needs at least two points.
  arrowAngle = Math.asin(tempdelta / Math.sqrt((tempdiam * tempdiam) + (tempdelta * tempdelta)));
  if (px < shape.xpoints[1])
   arrowAngle = Math.PI - arrowAngle;
  param = Math.PI / 2;
  arrowAngle += param;
  if (arrowAngle < 0)
   arrowAngle += doublePI;
  // Example: a segment from (0,0) to (10,0) gives asin 0, then π, then 3π/2, and finally π/2. With
  // a dimension of 8 the corners are (0,-4), (0,4), (10,4) and (10,-4).
  arrowAngle = doublePI - arrowAngle;
  param = dimension / 2.0;
  tmp = arrowAngle;
  boundary = new PolygonShape();
  LongPoint one = new LongPoint(px + ((int)(param * Math.cos(tmp))), py - ((int)(param * Math.sin(tmp))));
  LongPoint two = new LongPoint(px - ((int)(param * Math.cos(tmp))), py + ((int)(param * Math.sin(tmp))));
  LongPoint pOne = new LongPoint(one.xCoord + (shape.xpoints[1] - px), one.yCoord + (shape.ypoints[1] - py));
  LongPoint pTwo = new LongPoint(two.xCoord + (shape.xpoints[1] - px), two.yCoord + (shape.ypoints[1] - py));
  boundary.addLongPoint(one);
  boundary.addLongPoint(two);
  boundary.addLongPoint(pTwo);
  boundary.addLongPoint(pOne);
  return boundary;
 }
 
 // helper method for updateShape(...): intersection of the segments l1A-l1B and l2A-l2B, or null
 private LongPoint intersectLines(LongPoint l1A, 
                                  LongPoint l1B, 
                                  LongPoint l2A, 
                                  LongPoint l2B)
 {
  double intersectX = -1.0;
  double intersectY = -1.0;
  // A shared endpoint is returned at once, before any slope is computed.
  if (l1A.equals(l2A))
   return l1A;      
  else if (l1A.equals(l2B))
   return l1A;     
  else if (l1B.equals(l2A))
   return l1B;      
  else if (l1B.equals(l2B))
   return l1B;
  // When one segment is a single point, the result is computed for that point against the other
  // segment's line.
  if (l1A.equals(l1B) || l2A.equals(l2B))
  {
   if (l1A.equals(l1B) && l2A.equals(l2B)) // both are points and don't match
    return null;   
   LongPoint pt, line1, line2;
   if (l1A.equals(l1B))
   {
    pt = l1A;
    line1 = l2A;
    line2 = l2B;
   }
   else
   {
    pt = l2A;
    line1 = l1A;
    line2 = l1B;
   }
   if (line1.xCoord == line2.xCoord)
   {
    intersectX = l1A.xCoord;
    intersectY = pt.yCoord;
   }
   else if (line1.yCoord == line2.yCoord)
   {
    intersectY = l1A.yCoord;
    intersectX = pt.xCoord;
   }
   else
   {            
    // Slope and y intercept of the line. The next two lines solve it against the perpendicular
    // through pt, using x = (c - b) / (m + 1/m).
    double lineSlope = ((double)line1.yCoord - line2.yCoord) / ((double)line1.xCoord - line2.xCoord);
    double lineY = line1.yCoord - ((double)line1.yCoord - line2.yCoord) / ((double)line1.xCoord - line2.xCoord) * line1.xCoord;
    intersectX = (pt.yCoord + pt.xCoord / lineSlope - lineY) / (lineSlope + 1.0 / lineSlope);
    intersectY = -intersectX / lineSlope + pt.yCoord + pt.xCoord / lineSlope;
   }
  }
  else
  {
   double axisY; // crossing of line 1 with the Y axis
   double axisX; // crossing of line 2 with the Y axis
   double tempslope;
   // The divisor is promoted to double, so a vertical segment gives an infinite slope instead of
   // an ArithmeticException.
   double coefficient = ((double)(l1A.yCoord - l1B.yCoord) /
                         (l1A.xCoord - l1B.xCoord));
   axisY = (l1B.yCoord - coefficient * l1B.xCoord);
   tempslope = ((double)(l2A.yCoord - l2B.yCoord) /
                (l2A.xCoord - l2B.xCoord));
   axisX = (l2B.yCoord - tempslope * l2B.xCoord);
   // Equal slopes return null even when the segments overlap. Two horizontal segments always match
   // here, since 0.0 == -0.0, and so do two vertical segments whose slopes are the same infinity.
   if (coefficient == tempslope) // parallel lines
    return null;
   if (l1A.xCoord != l1B.xCoord && l2A.xCoord != l2B.xCoord)
   {
    if (l1A.yCoord != l1B.yCoord && l2A.yCoord != l2B.yCoord)
    {
     intersectX = (l2A.yCoord - l1A.yCoord + coefficient * l1A.xCoord - tempslope * l2A.xCoord) / (coefficient - tempslope);
     if (!Double.isNaN(tempslope) && !Double.isInfinite(tempslope) 
         && !Double.isNaN(axisX) && !Double.isInfinite(axisX))
     {
      intersectY = tempslope * intersectX + axisX;
     }
     else
      intersectY = coefficient * intersectX + axisY;
    }
    else if (l1A.yCoord == l1B.yCoord && l2A.yCoord == l2B.yCoord) // both lines are horizontal
    {
     int max = (int)Math.max((int)Math.max((int)Math.max(l1A.xCoord, l1B.xCoord), l2A.xCoord), l2B.xCoord); 
     int min = (int)Math.min((int)Math.min((int)Math.min(l1A.xCoord, l1B.xCoord), l2A.xCoord), l2B.xCoord); 
     intersectY = l1A.yCoord;
     intersectX = min + (max - min)/2;
    }
    else if (l1A.yCoord == l1B.yCoord) // line1 is horizontal
    {
     intersectY = l1A.yCoord;
     intersectX = (intersectY - axisX) / tempslope;
    }
    else // line2 is horizontal
    {
     intersectY = l2A.yCoord;
     intersectX = (intersectY - axisY) / coefficient;
    }
   }
   else if (l1A.xCoord == l1B.xCoord && l2A.xCoord == l2B.xCoord) // both lines are vertical
   {
    if (l1A.xCoord != l2A.xCoord)
     return null;
    int max = (int)Math.max((int)Math.max((int)Math.max(l1A.yCoord, l1B.yCoord), l2A.yCoord), l2B.yCoord); 
    int min = (int)Math.min((int)Math.min((int)Math.min(l1A.yCoord, l1B.yCoord), l2A.yCoord), l2B.yCoord); 
    intersectX = l1A.xCoord;
    intersectY = min + (max - min)/2;
   }
   else if (l1A.xCoord == l1B.xCoord) // line1 is vertical
   {
    intersectX = l1A.xCoord;
    intersectY = tempslope * intersectX + axisX;
   }
   else // line2 is vertical
   {
    intersectX = l2A.xCoord;
    intersectY = coefficient * intersectX + axisY;
   }
  }
  // The result must lie inside the overlap of both segments' bounding boxes, so this finds a
  // segment crossing and not a line crossing.
  long minX1 = Math.min(l1A.xCoord, l1B.xCoord);
  long maxX1 = Math.max(l1A.xCoord, l1B.xCoord);
  long minY1 = Math.min(l1A.yCoord, l1B.yCoord);
  long maxY1 = Math.max(l1A.yCoord, l1B.yCoord);
  long minX2 = Math.min(l2A.xCoord, l2B.xCoord);
  long maxX2 = Math.max(l2A.xCoord, l2B.xCoord);
  long minY2 = Math.min(l2A.yCoord, l2B.yCoord);
  long maxY2 = Math.max(l2A.yCoord, l2B.yCoord);
  long minX = Math.max(minX1, minX2);
  long minY = Math.max(minY1, minY2);
  long maxX = Math.min(maxX1, maxX2);
  long maxY = Math.min(maxY1, maxY2);
  if (intersectX < minX || intersectX > maxX)
   return null;  
  if (intersectY < minY || intersectY > maxY)  
   return null; 
  // The coordinates are truncated toward zero.
  LongPoint newpt = new LongPoint((long)intersectX, (long)intersectY);
  return newpt;
 }    
 
 private final void refreshButtons()
 {
  // The view is updated on a new thread rather than on the caller.
  ThreadUtil.createThread(logName, new DocumentCloseTask());
 }
 
 private final Color pickColor(final Annotation annotation, final boolean isRedaction,
                               final AnnotationContext context)
 {
  if (isRedaction)
   return context.getDocumentConfig().getColor(ViewerSettings.transparentRedactionColor);
  else
   return annotation.getLineColor();
 }
 
 // class which use in cases window is close
 class WindowCloseHandler extends WindowAdapter
 {
  public void windowClosing(WindowEvent we)
  {
   close();
  }
 }
 
 // class, which update view on different events
 class DocumentCloseTask implements Runnable
 {
  public void run()
  {
   try
   {
    view.updateView(false, false);
   }
   catch (Exception e)
   {
    jiLogManager.handleException(logName, e);
   }
  }
 }
 
 // if source of event is button ( okButton, cancelButton, editButton, cancelButton2  )
 // do some actions depending on this button
 class ButtonActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent actEvent)
  {
   try
   {
    if (actEvent.getSource().equals(okButton))
    {
     cancelEdit();
    }
    else if (actEvent.getSource().equals(cancelButton))
    {
     close();
    }
    else if (actEvent.getSource().equals(editButton))
    {
     // With autoSave on, the saved document properties are reloaded. Otherwise loadProperties
     // receives null.
     if (autoSave)
      currentText = document.getSavedProperties();
     else 
      currentText = null;
     
     annotation.loadProperties(currentText, document);
     refreshFromAnnotation(annotation, document);
    }
    else if (actEvent.getSource().equals(cancelButton2))
    {
     // The properties are saved before the view refresh is started.
     document.saveProperties(annotation.getProperties());
     refreshButtons();
    }
   }
   catch (Exception e)
   {       
    jiLogManager.handleException(logName, e);
   }
  } 
 } // end of ButtonActionListener
 
 // class remembers which of the edit buttons was pressed
 class ClickSelector extends MouseAdapter
 {	
  public void mousePressed(MouseEvent me)
  {
   try
   {
    // Only the edit buttons are recorded here. FocusTracker writes the same field for any
    // component that gains focus.
    if (me.getSource().equals(editButton) || me.getSource().equals(cancelButton2))
     component = (Component)me.getSource();
   }
   catch (Exception e)
   {
    jiLogManager.handleException(logName, e);
   }
  }
  
  public void mouseReleased(MouseEvent me)
  { //eat it
  }
 } // end of ClickSelector Object
 
 // class provides some keys handling functionality.
 class KeyHandler extends KeyAdapter
 {
  public void keyPressed(KeyEvent ke)
  {
   try
   {
    if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
    {
     close();
    }
    else if (ke.getKeyCode() == KeyEvent.VK_ENTER && okButton != null)
    {
     if (ke.getSource().equals(okButton))
     {
      cancelEdit();
     }
     else
     {
      close();
     }
    }
   }
   catch (Exception e)
   {
    jiLogManager.handleException(logName, e);
   }
  } 
 } // end of KeyHandler
 
 // class which track current focus 
 class FocusTracker extends FocusAdapter
 {
  public void focusGained(FocusEvent fe)
  {
   try
   {
    component = (Component)fe.getSource();
   }
   catch (Exception e)
   {
    jiLogManager.handleException(logName, e);
   }
  }
 } // end of FocusTracker
 
 // class which provide handling of stateChange events
 class ItemChangeHandler implements ItemListener
 {
  public void itemStateChanged(ItemEvent ie)
  {	
   try
   {
    // Each clearing step has its own catch, so a failure in one still lets the annotation be
    // refreshed below.
    try
    {
     if (fieldInput != null)
      fieldInput.setText("");
    }
    catch (Exception e)
    {
     jiLogManager.handleException(logName, e);
    }
    
    try
    {
     if (firstChoice != null)
     {
      if (ie.getSource().equals(arrowCheck) || ie.getSource().equals(boxCheck) ||
          ie.getSource().equals(checkFourth) || ie.getSource().equals(checkbox))
      {
       firstChoice.removeAll();
      }
      if (checkSecond != null && ie.getSource().equals(checkSecond))
      {
       firstChoice.removeAll();
      }
     }
    }
    catch (Exception e)
    {
     jiLogManager.handleException(logName, e);
    }
    
    updateSelectedSource();
    annotation.applyProperties(text);
    refreshFromAnnotation(annotation, document);
   }
   catch (Exception e)
   {
    // A failure while updating or applying the properties is printed and not logged.
    e.printStackTrace();            
   }
  }
 } // end of ItemChangeHandler Object
 
 class DelayedStatusTask implements Runnable
 {
  StatusListener2 listener = null;
  /**
   * The constructor always overwrites this default.
   */
  int ticksToWait = 2000;
  
  public DelayedStatusTask(StatusListener2 listener, int ticksToWait)
  {
   this.listener = listener; 
   this.ticksToWait = ticksToWait;
  }
  
  public final void run()
  {
   try
   {
    TextUtil.sleep(ticksToWait, 41, logName);
    if (listener != null)
    {
     listener.statusChanged(new StatusEvent(this, 10, ""));
     listener.statusChanged(new StatusEvent(this, 16, ""));
    }
    TaskRegistry.setPendingTask(null);
   }
   catch (Exception e)
   {
    jiLogManager.handleException(logName, e);
   }
   finally
   {
    // Clearing the listener makes a second run send no status events, though it still sleeps and
    // resets the pending task.
    listener = null;
   }    
  }
 } // end of DelayedStatusTask
 
 private class NoXmlContext extends ForwardingAnnotationContext
 {
  public NoXmlContext(AnnotationContext context)
  {
   super(context);
  }
  
  /**
   * Every other call is forwarded to the wrapped context.
   */
  public boolean isAllowXML()
  {
   return false;
  }   
 }
}
