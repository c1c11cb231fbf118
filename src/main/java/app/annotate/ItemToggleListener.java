package app.annotate;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.net.DataSourceLoader;
import ji.annotate.api.Annotation;
import ji.res.ImageOps;
import ji.v1event.StatusListener2;
import ui.awt.AwtRectangle;
import ui.awt.PolygonShape;
import valritor.logging.jiLogManager;

/**
 * The editor's tool for the box annotations that hold text: text (type 7) and stamps (type 9).
 * It paints them, resizes them from a handle and keeps the state of the in-place editing toggle.
 */
class ItemToggleListener
{
  private final String logName;
  private final String documentKey;
  private final boolean readOnly;
  private ImageViewer view;
  private final boolean enabled;
  private boolean checked = false;
  /** The images of image stamps by their URL, null where one does not load. */
  private final Map<String, Image> stampImages = new HashMap<String, Image>();

  ItemToggleListener(String logName, String documentKey, boolean readOnly, ImageViewer view, boolean enabled)
  {
    this.logName = logName;
    this.documentKey = documentKey;
    this.readOnly = readOnly;
    this.view = view;
    this.enabled = enabled;
  }

  /**
   * Paints a text or stamp annotation: its fill, an image stamp's image or its text in lines that
   * fit the box (placed by its alignment, struck through when set), and its border.
   */
  void paint(ImageResult image, GraphicsWrapper wrapper, Annotation item, AnnotationContext host,
      StatusListener2 listener, DataSourceLoader loader, int page, AnnotationEditor editor, String logName,
      AwtRectangle clipRect, boolean active, int rotation, double zoom, double scale, int activeId, long startTime,
      int annotationMode, boolean locked, boolean moved, boolean editable, boolean selectable, boolean burnEnabled,
      double scaleFactor, boolean dragging, int displayMode, boolean semiTransparent)
  {
    if (!wrapper.isActive())
    {
      return;
    }
    AwtRectangle bounds = editor.boundsForGraphic(item.getBounds(), wrapper, item);
    Rectangle box = new Rectangle((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
    Graphics graphics = wrapper.getGraphics();
    Color fill = AnnotationDefaults.adjustColor(item.getFillColor(), semiTransparent, displayMode, burnEnabled);
    if (fill != null && !item.isTransparent())
    {
      wrapper.setColorIfActive(fill);
      wrapper.fillRectangle(box.x, box.y, box.width, box.height);
    }
    String text = item.getType() == 9 ? app.util.ViewerUtil.stampText(item.getText()) : item.getText();
    // an image stamp (one without the text: prefix) draws its image, scaled to the box
    Image picture = item.getType() == 9 && text != null && text.equals(item.getText()) ? stampImage(host, text) : null;
    if (picture != null)
    {
      graphics.drawImage(picture, box.x, box.y, box.width, box.height, null);
    }
    else if (text != null && text.length() > 0)
    {
      double factor = scale > 0 ? scale : 1.0;
      int fontHeight = item.getType() == 7 ? Math.max(item.getFontHeight(), 1) : Math.max(box.height, 1);
      int size = Math.max((int) Math.round(fontHeight * (item.getType() == 7 ? factor : 1.0)), 1);
      String fontName = item.getFontName() != null ? item.getFontName() : "SansSerif";
      int style = (item.isBold() ? Font.BOLD : 0) | (item.isItalic() ? Font.ITALIC : 0);
      Font font = new Font(fontName, style, size);
      Color color = item.getColor() != null ? item.getColor() : Color.black;
      wrapper.setColorIfActive(AnnotationDefaults.adjustColor(color, semiTransparent, displayMode, burnEnabled));
      graphics.setFont(font);
      FontMetrics metrics = graphics.getFontMetrics(font);
      if (item.getType() == 9)
      {
        // A stamp shrinks its text to the width of the box.
        while (size > 1 && metrics.stringWidth(text) > box.width)
        {
          size--;
          font = font.deriveFont((float) size);
          metrics = graphics.getFontMetrics(font);
        }
        graphics.setFont(font);
      }
      int y = box.y + metrics.getAscent();
      for (String line : text.split("\r\n|\n|\r"))
      {
        // alignment 1 is right, 2 centre, any other left
        int free = box.width - metrics.stringWidth(line);
        int x = box.x + (item.getAlignment() == 1 ? free : item.getAlignment() == 2 ? free / 2 : 2);
        graphics.drawString(line, x, y);
        if (item.isStrikethrough())
        {
          graphics.drawLine(x, y - metrics.getAscent() / 3, x + metrics.stringWidth(line), y - metrics.getAscent() / 3);
        }
        y += metrics.getHeight();
      }
    }
    if (item.getLineWidth() > 0 || item.getType() == 9)
    {
      Color border = item.getColor() != null ? item.getColor() : Color.black;
      wrapper.setColorIfActive(AnnotationDefaults.adjustColor(border, semiTransparent, displayMode, burnEnabled));
      wrapper.drawRect(box.x, box.y, box.width, box.height);
    }
  }

  /**
   * The image a stamp's resource names, resolved against the image stamp base URL and loaded once;
   * null when it does not load.
   */
  private Image stampImage(AnnotationContext host, String resource)
  {
    try
    {
      URL base = host.getImageStampAnnotationBaseUrl();
      String name = base != null ? new URL(base, resource).toString() : resource;
      if (!stampImages.containsKey(name))
      {
        stampImages.put(name, ImageOps.loadImage(host.getComponent(), name, null, null, logName));
      }
      return stampImages.get(name);
    }
    catch (Exception e)
    {
      jiLogManager.handleException(logName, e);
      return null;
    }
  }

  /**
   * Paints the text of a note (type 8) inside its shape.
   */
  void paint(GraphicsWrapper wrapper, Annotation item, double zoom, ImageResult image, java.awt.Component component,
      AnnotationEditor editor, AwtRectangle anchor, PolygonShape shape, int arrowSize, boolean active, int rotation)
  {
    String text = item.getNoteText();
    if (text == null || text.length() == 0 || shape == null || !wrapper.isActive())
    {
      return;
    }
    Rectangle box = shape.getBounds();
    Graphics graphics = wrapper.getGraphics();
    Font font = new Font("SansSerif", Font.PLAIN, Math.max((int) Math.round(12 * (zoom > 0 ? zoom : 1.0)), 6));
    graphics.setFont(font);
    FontMetrics metrics = graphics.getFontMetrics(font);
    wrapper.setColorIfActive(Color.black);
    int y = box.y + metrics.getAscent() + 2;
    for (String line : text.split("\r\n|\n|\r"))
    {
      if (y > box.y + box.height)
      {
        break;
      }
      graphics.drawString(line, box.x + 2, y);
      y += metrics.getHeight();
    }
  }

  /**
   * Resizes the annotation from a handle by the drag's distance x, y: op 0..3 are the corners
   * clockwise from top left, whose edges move by it; any other op moves the box by it. The box
   * stays inside the image.
   */
  void handle(Annotation item, int op, int x, int y, int rotation, int flip, int imageWidth, int imageHeight)
  {
    AwtRectangle r = item.getBounds();
    long left = r.x;
    long top = r.y;
    long right = r.x + r.width;
    long bottom = r.y + r.height;
    switch (op)
    {
      case 0:
        left += x;
        top += y;
        break;
      case 1:
        right += x;
        top += y;
        break;
      case 2:
        right += x;
        bottom += y;
        break;
      case 3:
        left += x;
        bottom += y;
        break;
      default:
        item.setExtent(Math.max(0, Math.min(r.x + x, imageWidth - r.width)),
            Math.max(0, Math.min(r.y + y, imageHeight - r.height)), r.width, r.height);
        return;
    }
    left = Math.max(0, Math.min(left, imageWidth));
    right = Math.max(0, Math.min(right, imageWidth));
    top = Math.max(0, Math.min(top, imageHeight));
    bottom = Math.max(0, Math.min(bottom, imageHeight));
    item.setExtent(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
  }

  /**
   * Paints the four corner handles of the selection outline.
   */
  void paintHandles(PolygonShape outline, GraphicsWrapper wrapper, Color color, int style, boolean rotated,
      AwtRectangle anchor, AnnotationEditor editor, Annotation item)
  {
    if (outline == null || !wrapper.isActive())
    {
      return;
    }
    wrapper.setColorIfActive(color != null ? color : Color.black);
    int size = 6;
    for (int i = 0; i < outline.npoints; i++)
    {
      wrapper.fillRectangle(outline.xpoints[i] - size / 2, outline.ypoints[i] - size / 2, size, size);
    }
  }

  boolean isChecked()
  {
    return checked;
  }

  void setChecked(boolean checked)
  {
    this.checked = enabled && checked;
  }

  /**
   * Turns the toggle on (in-place editing of the selected text) when the tool is enabled.
   *
   * @return the state of the toggle afterwards
   */
  boolean applyChecked(boolean checked)
  {
    setChecked(checked);
    return this.checked;
  }

  /**
   * Drops the toggle after the selection changed.
   */
  void refreshState()
  {
    checked = false;
  }

  void release()
  {
    checked = false;
    view = null;
  }
}
