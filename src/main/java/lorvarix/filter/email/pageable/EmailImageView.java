/*
 * Renders an HTML image element inside a Swing text view. It can decode the image itself, either
 * with an EmbeddedImageDecoder or with a decoder supplied by the filter context. When neither
 * decoder is active and the view is synchronous, most calls go straight to ImageView. Otherwise
 * the view reimplements ImageView's layout and painting, reading and writing ImageView's private
 * fields and methods through reflection handles looked up once in a static block. Layout, painting
 * and sizing each start with applyPendingUpdates, which runs refreshImage, then loadImage and
 * sizeFromAttributes, whenever the state bits ask for it. The flags field mirrors ImageView's
 * private state, so it is re-read after each superclass call that may change state and written
 * back after each local change.
 */
package lorvarix.filter.email.pageable;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.Icon;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.InlineView;

import app.document.Document2;
import app.document.ViewerSettings;
import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import ji.net.multipart.MimeTypes;

import lorvarix.filter.email.EmbeddedImageDecoder;

import valritor.logging.jiLogManager;

public class EmailImageView extends ImageView implements ScalableView {

	private static int instanceCount = 0;

	// Bits of ImageView's state field
	private static final int	RELOAD = 1;						// set while an image load is in progress
	/**
	 * Set in flags by sizeFromAttributes when the element has a positive WIDTH attribute.
	 * getPreferredSpan then returns the stored width plus insets, and paint uses it to decide
	 * whether the alt text fits beside the icon.
	 */
	private static final int	WIDTH_FOR_ALT_CALCULATED = 4;
	/**
	 * Set in flags by sizeFromAttributes when the element has a positive HEIGHT attribute.
	 * getPreferredSpan then returns the stored height plus insets on the Y axis.
	 */
	private static final int	HEIGHT_FOR_ALT_CALCULATED = 8;
	private static final int	RELOAD_FLAGS = 0x10;			// properties must be read again from the attributes
	private static final int	IMAGE_LOADING = 0x20;			// the image must be loaded again

	/**
	 * Fallback size when neither an attribute nor the image gives a positive dimension. ICON_WIDTH
	 * is also the horizontal offset of the alt text from the no-image icon.
	 */
	private static final int	ICON_WIDTH = 38;
	private static final int	ICON_HEIGHT = 38;

	private final String						logName;
	private final FilterContext2				filterContext;
	/**
	 * Chosen in the constructor from the singlePageLayout setting. When true and no decoder is
	 * set, paint, preferred span and sizing use ImageView's own code.
	 */
	private boolean								synchronous;
	/**
	 * Result of the custom decoders, cached so later getImage calls return it without decoding
	 * again.
	 */
	private Image								loadedImage;
	/**
	 * Counts decode attempts. loadImage decodes only while this is below 1, so a failed decode is
	 * not retried.
	 */
	private int									loadAttempts;
	private static final Class					imageViewClass = ImageView.class;
	/**
	 * The imageUpdate handle is looked up on the inner ImageUpdateObserver class, not on
	 * ImageView.
	 */
	private static final Class					imageObserverClass = EmailImageView.ImageUpdateObserver.class;
	private static Field						stateField;
	/**
	 * Local copy of ImageView's private state bits, kept in step through getState and setState.
	 */
	private int									flags;
	/**
	 * Alt-text view built by updateAltTextView, replaced and read only under this view's lock.
	 */
	private View								altView;

	/**
	 * At most one of the two decoders is non-null; with both null the plain ImageView paths are
	 * used.
	 */
	private final ImageDecoder					customDecoder;
	private final EmbeddedImageDecoder			emailImageDecoder;

	/**
	 * Reflective handles to ImageView's private members, filled once in the static block below.
	 */
	private static Field				imageField;
	private static Field				widthField;
	private static Field				heightField;
	private static Field				boundsField;
	private static Field				leftInsetField;
	private static Field				topInsetField;
	private static Field				rightInsetField;
	private static Field				bottomInsetField;
	private static Field				imageObserverField;
	private static Method				paintBorderMethod;
	private static Method				loadImageMethod;
	private static Method				updateImageSizeMethod;
	private static Method				safePreferenceChangedMethod;
	private static Method				getPreferredSpanFromAltViewMethod;
	private static Method				imageUpdateMethod;
	private static Method				getAltViewMethod;
	private static Method				getIntAttrMethod;
	private static Method				repaintMethod;
	private static Method				isLinkMethod;
	private static Method				hasPixelsMethod;
	/**
	 * Positive WIDTH attribute value, recorded by sizeFromAttributes; -1 until one is found.
	 */
	private int							explicitWidth = -1;
	private int							explicitHeight = -1;
	private double 						scale = 1.0;					// Scale applied to the image, never above 1

	static {
		// All lookups share one try block, so a failing lookup leaves it and every later handle
		// null, and the exception is only logged.
		try {
			stateField = imageViewClass.getDeclaredField("state");
			stateField.setAccessible(true);
			imageField = imageViewClass.getDeclaredField("image");
			imageField.setAccessible(true);
			widthField = imageViewClass.getDeclaredField("width");
			widthField.setAccessible(true);
			heightField = imageViewClass.getDeclaredField("height");
			heightField.setAccessible(true);
			boundsField = imageViewClass.getDeclaredField("fBounds");
			boundsField.setAccessible(true);
			leftInsetField = imageViewClass.getDeclaredField("leftInset");
			leftInsetField.setAccessible(true);
			topInsetField = imageViewClass.getDeclaredField("topInset");
			topInsetField.setAccessible(true);
			rightInsetField = imageViewClass.getDeclaredField("rightInset");
			rightInsetField.setAccessible(true);
			bottomInsetField = imageViewClass.getDeclaredField("bottomInset");
			bottomInsetField.setAccessible(true);
			imageObserverField = imageViewClass.getDeclaredField("imageObserver");
			imageObserverField.setAccessible(true);
			paintBorderMethod = imageViewClass.getDeclaredMethod("paintBorder", new Class[] {Graphics.class, Rectangle.class});
			paintBorderMethod.setAccessible(true);
			loadImageMethod = imageViewClass.getDeclaredMethod("loadImage", new Class[] {});
			loadImageMethod.setAccessible(true);
			updateImageSizeMethod = imageViewClass.getDeclaredMethod("updateImageSize", new Class[] {});
			updateImageSizeMethod.setAccessible(true);
			safePreferenceChangedMethod = imageViewClass.getDeclaredMethod("safePreferenceChanged", new Class[] {});
			safePreferenceChangedMethod.setAccessible(true);
			isLinkMethod = imageViewClass.getDeclaredMethod("isLink", new Class[] {});
			isLinkMethod.setAccessible(true);
			getPreferredSpanFromAltViewMethod = imageViewClass.getDeclaredMethod("getPreferredSpanFromAltView", new Class[] {int.class});
			getPreferredSpanFromAltViewMethod.setAccessible(true);
			hasPixelsMethod = imageViewClass.getDeclaredMethod("hasPixels", new Class[] {Image.class});
			hasPixelsMethod.setAccessible(true);
			repaintMethod = imageViewClass.getDeclaredMethod("repaint", new Class[] {long.class});
			repaintMethod.setAccessible(true);
			getIntAttrMethod = imageViewClass.getDeclaredMethod("getIntAttr", new Class[] {HTML.Attribute.class, int.class});
			getIntAttrMethod.setAccessible(true);
			imageUpdateMethod = imageObserverClass.getDeclaredMethod("imageUpdate", new Class[] {Image.class, int.class, int.class, int.class, int.class, int.class});
			imageUpdateMethod.setAccessible(true);
			getAltViewMethod = imageViewClass.getDeclaredMethod("getAltView", new Class[] {});
			getAltViewMethod.setAccessible(true);
		}
		catch (Throwable e) {
			jiLogManager.handleException("", e);
		}
	}


	/**
	 * Custom decoding is used only when customEmailImageRender is set. A Document2 context
	 * gets an EmbeddedImageDecoder; any other context supplies its own decoder. At most one of the
	 * two decoders is non-null, and with both null the plain ImageView loading and painting paths
	 * are used.
	 */
	public EmailImageView(Element elem, String logName, FilterContext2 filterContext) {
		super(elem);
		this.logName = logName;
		// The singlePageLayout setting decides whether layout and painting defer to ImageView.
		setSynchronous(ViewerSettings.isBooleanSet(logName, ViewerSettings.singlePageLayout));
		// Copies the state ImageView set up in its constructor so later bit operations start from
		// it.
		flags = getState();
		this.filterContext = filterContext;
		if (ViewerSettings.isBooleanSet(logName, ViewerSettings.customEmailImageRender)) {
			if (filterContext instanceof Document2) {
				emailImageDecoder = new EmbeddedImageDecoder(logName, (Document2)filterContext);
				customDecoder = null;
			}
			else {
				// Any context other than Document2 supplies the decoder, which is then used
				// through readImage in loadImage.
				customDecoder = filterContext.getEmbeddedImageDecoder(false, "Email Custom Image View");
				emailImageDecoder = null;
			}
		}
		else {
			customDecoder = null;
			emailImageDecoder = null;
		}
	}

	public double getScale() {
		return scale;
	}

	@Override
	public void setScale(double scale) {
		// Only smaller values are taken, so the scale can only shrink: from 1.0, 0.5 is accepted,
		// and a later 0.8 is ignored. Each accepted change asks the parent to redo layout on both
		// axes.
		if (scale < this.scale) {			// The max value for the scale is 1
			this.scale = scale;
			getParent().preferenceChanged(this, true, true);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e, Shape allocation, ViewFactory f) {
		super.changedUpdate(e, allocation, f);
		// The superclass update may change state bits, so the local copy is refreshed.
		flags = getState();
	}

	public float getMinimumSpan(int axis) {
  		if (isSynchronous()) {
  			return super.getMinimumSpan(axis);
  		}

		// Outside synchronous mode neither case assigns anything, so the minimum span is 0 on both
		// axes.
		float span = 0.0F;
		switch (axis) {
			case View.X_AXIS:
				break;
			case View.Y_AXIS:
				break;
		}
		return span;
	}
  
	public float getMaximumSpan(int axis) {
  		if (isSynchronous()) {
			return super.getMaximumSpan(axis);
		}

		// Returns the raw stored width or height, without insets or scale.
		float span = 0;
		switch (axis) {
			case View.X_AXIS:
				span = getIntField(widthField);
				break;
			case View.Y_AXIS:
				span = getIntField(heightField);
				break;			
		}
		return span;
	}
  
	public int getResizeWeight(int axis) {
  		if (isSynchronous()) {
			return super.getResizeWeight(axis);
		}

  		// Outside synchronous mode the weight is 1 on both axes, so the view may be stretched.
  		int resizeWeight = 1;
		switch (axis) {
			case View.X_AXIS:
				break;
			case View.Y_AXIS:
				break;
		}
		
		return resizeWeight;
	}

	public void paint(Graphics g, Shape a) {
  		// Only a synchronous view with no decoder uses ImageView's painting; every other case
  		// paints below.
  		if (isSynchronous() && customDecoder == null && emailImageDecoder == null) {
  			super.paint(g, a);
  			return;
  		}

		Rectangle rect;

		// Brings the image, sizes and flags up to date before bounds and drawing sizes are read.
		applyPendingUpdates();

		rect = (a instanceof Rectangle) ? (Rectangle)a : a.getBounds();

		Image image = getImage();
		Rectangle clip = g.getClipBounds();

		// With no image, the bounds grow so the icon and the alt text fit side by side. For
		// example, with a 38-wide icon, an alt max span of 100 and a rect width of 120, 120 < 138,
		// so the width becomes 158. Height grows only when the icon is not taller than the alt
		// text.
		if (image == null) {
			Icon icon = getNoImageIcon();
			Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight());

			if ((size != null) && (getAltView() != null)) {
				if (rect.width < getAltView().getMaximumSpan(View.X_AXIS) + size.width) {
					rect.width += size.width;
				}
				if ((rect.height < getAltView().getMaximumSpan(View.Y_AXIS) + size.height) &&
					!(size.height > getAltView().getMaximumSpan(View.Y_AXIS))) {
					rect.height += size.height;
				}
			}
		}
		// Stores the final bounds into ImageView's fBounds field.
		setRectangleField(boundsField, rect);

		// Draws ImageView's border only when no custom decoder is set.
		paintBorder(g, rect);

		if (clip != null) {

			// The content area is the bounds minus the four insets, and it is intersected into the
			// current clip at clipRect.
			Rectangle newClip =
				new Rectangle(rect.x +  getShortField(leftInsetField),
							  rect.y +  getShortField(topInsetField),
							  rect.width - getShortField(leftInsetField) -  getShortField(rightInsetField),
							  rect.height - getShortField(topInsetField) -  getShortField(bottomInsetField));

			Rectangle oldClip = g.getClipBounds();
			if (getPageFormat() != null) {
				int margin =
						(int) ((getPageFormat().getWidth() - getPageFormat().getImageableWidth()) / 2);
				oldClip.width -= margin;
			}
			g.clipRect(newClip.x, newClip.y, newClip.width, newClip.height);
		}

		if (image != null) {
			if (hasPixels(image)) {
					// Drawn at the inset origin and scaled. For example, a stored 200x100 at scale
					// 0.5 is drawn as 100x50. Nothing is drawn until hasPixels reports pixel data.
					g.drawImage(image, rect.x + getShortField(leftInsetField),
									rect.y + getShortField(topInsetField),
									(int) (getIntField(widthField)*getScale()),
									(int) (getIntField(heightField)*getScale()),
									getImageObserverField(imageObserverField));
			}
		} else {
			Icon icon = getNoImageIcon();

			if ((icon != null)) {
				icon.paintIcon(getContainer(), g,
						rect.x +  getShortField(leftInsetField),
						rect.y +  getShortField(topInsetField));
			}

			View view = getAltView();

			//The alt view is painted beside the icon, unless a given width
			//leaves no room for it there.
			if ((view != null) && ((flags & WIDTH_FOR_ALT_CALCULATED) == 0 ||
				getIntField(widthField) > ICON_WIDTH)) {

				// The alt text starts ICON_WIDTH to the right of the icon, and its width shrinks
				// by the icon and both horizontal insets.
				view.paint(g, new Rectangle(
								rect.x +  getShortField(leftInsetField) +  ICON_WIDTH,
								rect.y +  getShortField(topInsetField),
								rect.width -  getShortField(leftInsetField) -  getShortField(rightInsetField) -  ICON_WIDTH,
								rect.height -  getShortField(topInsetField) -  getShortField(bottomInsetField)));
			}
		}

		if (clip != null) {
			// Restores the clip saved before clipRect narrowed it.
			g.setClip(clip.x, clip.y, clip.width, clip.height);
		}
	}

	/**
	 * ImageView's border painting is only invoked on the plain path without decoders.
	 */
	private void paintBorder(Graphics g, Rectangle rect) {
		if (customDecoder == null && emailImageDecoder == null) {
			Object[] args = { g, rect };
			ReflectionHelper.invokeVoid(this, paintBorderMethod, args);
		}
	}

	public float getPreferredSpan(int axis) {
  		// The plain synchronous path; an exception from ImageView is logged when exception tracing
  		// is on, and 10 is returned as the span.
  		if (isSynchronous()  && customDecoder == null && emailImageDecoder == null) {
  			try {
				return super.getPreferredSpan(axis);
			}
			catch (Exception e) {
				if (jiLogManager.isTraceException())
					jiLogManager.logText(logName, e.getMessage());
			}
			return 10F;
		}

		int returnSize = 0;

		// Loads or re-reads attributes first so the stored width, height and flags are current.
		applyPendingUpdates();

		if ((axis == View.X_AXIS) && (explicitWidth > 0)) {
			returnSize = explicitWidth +
					(int) getShortField(leftInsetField) + (int) getShortField(rightInsetField);
		}
		if ((axis == View.Y_AXIS) && (explicitHeight > 0)) {
			returnSize = explicitHeight +
					(int) getShortField(topInsetField) + (int) getShortField(bottomInsetField);
		}

		// When a WIDTH attribute was given, the stored width plus horizontal insets is returned at
		// once, without the scale factor.
		if ((axis == View.X_AXIS) && ((flags & WIDTH_FOR_ALT_CALCULATED) == WIDTH_FOR_ALT_CALCULATED)) {
				returnSize = (int) getAltSpan(axis);
			return (float) (getIntField(widthField) +
					(int) getShortField(leftInsetField) + (int) getShortField(rightInsetField));
		}
		else if ((axis == View.Y_AXIS) && ((flags & HEIGHT_FOR_ALT_CALCULATED) == HEIGHT_FOR_ALT_CALCULATED)) {
			returnSize = (int) getAltSpan(axis);
			return (float) (getIntField(heightField) +
					(int) getShortField(topInsetField) + (int) getShortField(bottomInsetField));
		}

		// With an image, the span is the stored size plus insets. For example, a width of 200 with
		// insets of 2 and 2 at scale 0.5 gives (200 + 4) * 0.5 = 102.
		if (getImage() != null) {
			switch (axis) {
				case View.X_AXIS:
					returnSize = getIntField(widthField) +
							(int) getShortField(leftInsetField) + (int) getShortField(rightInsetField);
					break;
				case View.Y_AXIS:
					returnSize = getIntField(heightField) +
							(int) getShortField(topInsetField) + (int) getShortField(bottomInsetField);
					break;
				default:
					throw new IllegalArgumentException("Invalid axis: " + axis);
			}
		} else {
			// Without an image, the alt text's preferred span is added to the stored icon-sized
			// dimension. For example, alt 60 plus width 38 with no insets gives 98 before scaling.
			float altspan = 0.0F;
			View view = getAltView();

			if (view != null) {
				altspan = view.getPreferredSpan(axis);
			}

			switch (axis) {
				case View.X_AXIS:
					returnSize = (int) (altspan + getIntField(widthField) +
							(int) getShortField(leftInsetField) + (int) getShortField(rightInsetField));
					break;
				case View.Y_AXIS:
					returnSize = (int)  (altspan + getIntField(heightField) +
							(int) getShortField(topInsetField) + (int) getShortField(bottomInsetField));
					break;
				default:
					throw new IllegalArgumentException("Invalid axis: " + axis);
			}
		}
		return (float)(returnSize * getScale());
	}

	/**
	 * IMAGE_LOADING triggers a full reload. RELOAD_FLAGS clears itself and re-reads the
	 * attributes, which also refreshes flags through the override of setPropertiesFromAttributes.
	 */
	private void applyPendingUpdates() {
		if ((flags & IMAGE_LOADING) != 0) {
			refreshImage();
		}

		if ((flags & RELOAD_FLAGS) != 0) {
			synchronized (this) {
				// (flags | X) ^ X clears X whatever its prior value; for example, 0x35 becomes
				// 0x25.
				flags = (flags | RELOAD_FLAGS) ^ RELOAD_FLAGS;
				setState(flags);
			}

			setPropertiesFromAttributes();
		}
	}

	private void refreshImage() {
		synchronized (this) {
			// In one step this sets RELOAD and clears IMAGE_LOADING and both ALT bits. The image
			// and sizes are then reset, so sizeFromAttributes starts from zero widths and heights.
			flags = (flags | RELOAD | IMAGE_LOADING | WIDTH_FOR_ALT_CALCULATED | HEIGHT_FOR_ALT_CALCULATED) ^ (IMAGE_LOADING | WIDTH_FOR_ALT_CALCULATED | HEIGHT_FOR_ALT_CALCULATED);
			setState(flags);
			setImage(null);
			setHeight(0);
			setWidth(0);
		}

		try {
			loadImage();

			sizeFromAttributes();
		} finally {
			// Runs even if loading throws, so RELOAD never stays set after a failed load.
			synchronized (this) {
				flags = (flags | RELOAD) ^ RELOAD;
				setState(flags);
			}
		}
	}

	public void setLoadsSynchronously(boolean newValue) {
		super.setLoadsSynchronously(newValue);
		// The superclass changes the loading bit in state, so flags is re-read.
		flags = getState();
	}

	public void setParent(View parent) {
		super.setParent(parent);
		// Attaching to a parent can change ImageView's state, so the copy is refreshed.
		flags = getState();
	}

	protected void setPropertiesFromAttributes() {
		super.setPropertiesFromAttributes();
		flags = getState();
	}

	public void setSize(float width, float height) {
		applyPendingUpdates();

		// Only the alt view is sized, and only when there is no image. Its width is the given
		// width minus the icon and horizontal insets, floored at 0. For example, 100 with insets
		// of 2 and 2 gives 58.
		if (getImage() == null) {
			View view = getAltView();

			if (view != null) {
				view.setSize(
						Math.max(0.0F, (width - (ICON_WIDTH + getShortField(leftInsetField) + getShortField(rightInsetField)))),
						Math.max(0.0F, (height - (getShortField(topInsetField) + getShortField(bottomInsetField)))));

			}
		}
	}

	/**
	 * Returns 0 when an image exists or no alt view has been built.
	 */
	private float getAltSpan(int axis) {
		if (getImage() == null) {
			View view = getAltView();
			if (view != null) {
				return view.getPreferredSpan(axis);
			}
		}
		return 0.0F;
	}

	private boolean hasPixels(Image image) {
		Object[] args = { image };
		return ((Boolean) ReflectionHelper.invoke(this,
				hasPixelsMethod, args)).booleanValue();
	}

	/**
	 * ImageView's getIntAttr returns the default when the attribute is absent or unusable; here -1
	 * is passed for WIDTH and HEIGHT.
	 */
	private int getIntAttr(HTML.Attribute name, int deflt) {
		Object[] args = { name, new Integer(deflt) };
		return ((Integer) ReflectionHelper.invoke(this,
				getIntAttrMethod, args)).intValue();
	}

	private void loadImage() {

		// Without a decoder, ImageView's own loading runs through reflection.
		if (customDecoder == null && emailImageDecoder == null) {
			ReflectionHelper.invokeVoid(this, loadImageMethod, null);
		}
		else {
			URL url = getImageURL();
			// Decodes at most once per view; later calls only reuse loadedImage, which stays null
			// after a failed attempt.
			if ((loadedImage == null) && (loadAttempts < 1)) {

				if (emailImageDecoder != null) {
					loadedImage = emailImageDecoder.decodeImage(url);
				}
				else {
					try {
						URLConnection uc = url.openConnection();
						String mimeType = uc.getContentType();
						// Passes the connection's stream, the URL's hash code and a file extension
						// mapped from the reported content type; any failure is logged and leaves
						// loadedImage null.
						loadedImage = customDecoder.readImage(uc.getInputStream(), url.hashCode(), MimeTypes.getExtensionForMime(mimeType));
					}
					catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
				}
				loadAttempts++;
			}

			if (loadAttempts == 1) {
				jiLogManager.logText(logName,
						loadAttempts + " attempts to load image failed:  " + url);
			}
		}
	}



	/**
	 * With a decoder, each call goes through loadImage, which after the first attempt only returns
	 * the cached result.
	 */
	public Image getImage() {
		if (customDecoder == null && emailImageDecoder == null) {
			return super.getImage();
		}

		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
         jiLogManager.logText(logName, "Get image using custom image decoder");

		loadImage();
		return loadedImage;
	}

	private void sizeFromAttributes() {
		// The plain synchronous path lets ImageView compute the size.
		if (isSynchronous()  && customDecoder == null && emailImageDecoder == null) {
			ReflectionHelper.invokeVoid(this, updateImageSizeMethod, null);
			return;
		}

		int specifiedWidth = 0;
		int specifiedHeight = 0;
		int calculateAltSize = 0;

		Image image = getImage();
		Element elem = getElement();
		AttributeSet attr = elem.getAttributes();
		// -1 marks an absent WIDTH attribute, so only positive values count as explicit.
		int swidth = getIntAttr(HTML.Attribute.WIDTH, -1);

		if (swidth > 0) {
			explicitWidth = swidth;
			calculateAltSize |= WIDTH_FOR_ALT_CALCULATED;
		}

		int sheight = getIntAttr(HTML.Attribute.HEIGHT, -1);

		if (sheight > 0) {
			explicitHeight = sheight;
			calculateAltSize |= HEIGHT_FOR_ALT_CALCULATED;
		}


		// The stored width takes the attribute when one was given, or when it is still 0 after
		// refreshImage reset it, in which case it may become -1.
		if (((calculateAltSize & WIDTH_FOR_ALT_CALCULATED) == WIDTH_FOR_ALT_CALCULATED) || getIntField(widthField) == 0) {
			setWidth(swidth);
		}

		if (((calculateAltSize & HEIGHT_FOR_ALT_CALCULATED) == HEIGHT_FOR_ALT_CALCULATED) || getIntField(heightField) == 0) {
			setHeight(sheight);
		}

		if (image != null) {

			// When no attribute is given, the image's own size is used; if that is still unknown
			// (not positive), the icon size is used.
			if (swidth <= 0) {
				swidth = image.getWidth(getImageObserverField(imageObserverField));

				if (swidth <= 0) {
					swidth = ICON_WIDTH;
				}
			}

			if (sheight <= 0) {
				sheight = image.getHeight(getImageObserverField(imageObserverField));

				if (sheight <= 0) {
					sheight = ICON_HEIGHT;
				}
			}

			// With an explicit dimension the image is prepared at that size; otherwise it is
			// prepared at its natural size (-1, -1).
			if ((calculateAltSize & (WIDTH_FOR_ALT_CALCULATED |
					HEIGHT_FOR_ALT_CALCULATED)) != 0) {

				Toolkit.getDefaultToolkit().prepareImage(image, swidth, sheight, getImageObserverField(imageObserverField));
			}
			else {
				Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, getImageObserverField(imageObserverField));
			}

			boolean altText = false;

			synchronized (this) {
				// The image is checked again under the lock. A view without an image takes only
				// the given attributes and rebuilds its alt text.
				if (getImage() != null) {
					if (((calculateAltSize & WIDTH_FOR_ALT_CALCULATED) == WIDTH_FOR_ALT_CALCULATED) || getIntField(widthField) <= 0) {
						setWidth(swidth);
					}

					if (((calculateAltSize & HEIGHT_FOR_ALT_CALCULATED) == HEIGHT_FOR_ALT_CALCULATED) || getIntField(heightField) <= 0) {
						setHeight(sheight);
					}
				}
				else {
					altText = true;

					if ((calculateAltSize & WIDTH_FOR_ALT_CALCULATED) == WIDTH_FOR_ALT_CALCULATED) {
						setWidth(swidth);
					}

					if ((calculateAltSize & HEIGHT_FOR_ALT_CALCULATED) == HEIGHT_FOR_ALT_CALCULATED) {
						setHeight(sheight);
					}
				}
				// Records which attributes were explicit and clears RELOAD, then publishes the
				// bits to ImageView.
				flags |= calculateAltSize;
				flags = (flags | RELOAD) ^ RELOAD;
				setState(flags);
			}

			if (altText) {
				updateAltTextView();
			}
		} else {
			// Without an image or explicit sizes, the stored sizes are scaled. Any size that is
			// not positive then becomes 38x38, the icon size.
			if (explicitWidth <= 0 && explicitHeight <= 0) {
				setWidth((int)(getIntField(widthField) * getScale()));
				setHeight((int)(getIntField(heightField) * getScale()));
			}
			if (getIntField(widthField) <= 0) {
				setWidth(ICON_WIDTH);
			}

			if (getIntField(heightField) <= 0) {
				setHeight(ICON_HEIGHT);
			}

			updateAltTextView();
		}
	}
  

	private void updateAltTextView() {
		// A null alt text leaves any earlier alt view in place.
		String text = getAltText();

		if (text != null) {
			AltTextView newView = new AltTextView(getElement(), text);
			synchronized (this) {
				altView = newView;
			}
		}
	}

	private View getAltView() {
		View view = null;
		synchronized (this) {
			view = altView;
		}

		// A detached alt view is attached to this view's parent on first use so it can resolve
		// fonts and the container.
		if ((view != null) && (view.getParent() == null)) {
			view.setParent(getParent());
		}

		return view;
	}

	/**
	 * Writes ImageView's private state; callers pass the already-updated flags so both stay equal.
	 */
	private void setState(int value) {
		setIntField(stateField, value);
	}

	private int getState() {
		return getIntField(stateField);
	}

	private void setHeight(int value) {
		setIntField(heightField, value);
	}

	private void setWidth(int value) {
		setIntField(widthField, value);
	}

	/**
	 * Returns the page format for the current view. Will only return a page
	 * format if the view factory is a printable view. Otherwise it will return null.
	 * @return A PageFormat.
	 */
	protected PageFormat getPageFormat() {
		// A page format exists only when the view factory is a PrintableView.
		if (getViewFactory() instanceof PrintableView) {
			return ((PrintableView) getViewFactory()).getPageFormat();
		}
		return null;
	}

	/**
	 * Returns the view factory for the current view.
	 * @return A ViewFactory.
	 */
	public ViewFactory getViewFactory() {
		return ViewFactories.forView(this);
	}


	/**
	 * Determines if the view is synchronous or asynchronous.
	 * @return true if synchronous, false otherwise.
	 */
	public boolean isSynchronous() {
		return this.synchronous;
	}

	/**
	 * Decides which of the two paths layout and painting follow.
	 */
	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}
	
/*
 * Private classes
 */

	private class AltTextView extends InlineView {
		/**
		 * One Segment is reused; getText moves its offset and count instead of copying the text.
		 */
		private Segment seg; //Cache result of text

		AltTextView(Element e, String alt) {
			super(e);
			setText(alt);
		}

		public void setText(String alt) {
			seg = new Segment(alt.toCharArray(), 0, alt.length());
		}

		public void paint(Graphics g, Shape a) {
			GlyphPainter p = getGlyphPainter();

			if (p != null) {
				g.setColor(getForeground());
				p.paint(this, g, a, getStartOffset(), getEndOffset());
			}
		}

		public Segment getText(int p0, int p1) {
			// Offsets are indexes into the alt text, not the document, so a range outside it is
			// rejected.
			if ((p0 < 0) || (p1 > seg.array.length)) {
				throw new RuntimeException("ImageLabelView: Stale view");
			}
			seg.offset = p0;
			seg.count = p1 - p0;
			return seg;
		}

		/**
		 * The view spans the alt text from 0 to its length, independent of the element's document
		 * offsets.
		 */
		public int getStartOffset() {
			return 0;
		}

		public int getEndOffset() {
			return seg.array.length;
		}

		/**
		 *  Returns this view unbroken.
		 */
		public View breakView(int axis, int offset, float pos, float len) {
			// The alt text is never broken across lines.
			return this;
		}
	}

	/**
	 * Replaces ImageView's private image field; refreshImage uses it to clear the image before a
	 * reload.
	 */
	public void setImage(Image newImage) {
		ReflectionHelper.setFieldValue(this, imageField, newImage);
	}

	/**
	 * The field must hold an int; the boxed value is unboxed here.
	 */
	public int getIntField(Field field) {
		return ((Integer)ReflectionHelper.getFieldValue(this, field)).intValue();
	}

	public void setIntField(Field field, int value) {
		ReflectionHelper.setFieldValue(this, field, new Integer(value));
	}

	public void setRectangleField(Field field, Rectangle value) {
		ReflectionHelper.setFieldValue(this, field, value);
	}

	/**
	 * ImageView keeps its insets as shorts.
	 */
	public short getShortField(Field field) {
		return ((Short)ReflectionHelper.getFieldValue(this, field)).shortValue();
	}

	/**
	 * Reads ImageView's observer, which is passed to drawImage, getWidth, getHeight and
	 * prepareImage.
	 */
	public ImageObserver getImageObserverField(Field field) {
		return ((ImageObserver)ReflectionHelper.getFieldValue(this, field));
	}

	private class ImageUpdateObserver implements ImageObserver {
		public boolean imageUpdate(Image arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
			// Boxes the five int arguments, passes them with the image to the reflective
			// imageUpdate handle, and unboxes the Boolean it returns.
			Object[] args = {arg0, new Integer(arg1), new Integer(arg2), new Integer(arg3), new Integer(arg4), new Integer(arg5)};
			return ((Boolean) ReflectionHelper.invoke(this,
					imageUpdateMethod, args)).booleanValue();
		}
	}
}
