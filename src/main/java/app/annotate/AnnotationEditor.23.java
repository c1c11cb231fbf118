package app.annotate;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import ui.awt.AwtRectangle;
import ui.awt.LongDimension;
import app.document.CustomPageSource;
import app.document.Document2;
import app.graphic.GraphicItem;
import app.image.ImageViewer;
import ji.res.ImageCallback;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1event.ClipEvent;
import ji.v1event.MouseActionEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

public class AnnotationEditor {

	
	class UpdateViewTask implements Runnable {
		@Override
		public void run() {
			// Exceptions are logged here so they do not escape the runnable.
			try {
			view.updateView(false, false);
			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			}
		}

	}

	class ButtonActionListener implements java.awt.event.ActionListener {
		
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				if (e.getSource().equals(okButton)) {
					cancelEdit();
				} else if (e.getSource().equals(cancelButton)) {
					close();
				} else if (e.getSource().equals(editButton)) {

					// Without autoSave, null is passed to applyEditText instead of the edited
					// text.
					if (autoSave) {
						currentText = document.getEditText();
					} else {
						currentText = null;
					}

					annotation.applyEditText(currentText, document);

					refreshFromAnnotation(annotation, document);

				} else if (e.getSource().equals(cancelButton2)) {

					// This restores the annotation's original text into the document and then
					// refreshes the buttons.
					document.setEditText(annotation.getOriginalText());
					refreshButtons();
				}
			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			}
		}

	}
	

	

	class RenderEventTask implements Runnable {
		@Override
		public void run() {
			if (view != null) {
				view.dispatchRenderEvent(new ClipEvent(view, 2));
			}
		}
	}
	

	class ClickTask implements Runnable {

		int offsetX = 0;
		int endIndex = 0;
		boolean enabled = true;
		private final CachedIcon source;

		public ClickTask(CachedIcon source, int startIndex, int endIndex, boolean enabled) {
			this.source = source;
			this.offsetX = startIndex;
			this.endIndex = endIndex;
			this.enabled = enabled;
		}

		@Override
		public final void run() {
			try {
				// The task sleeps before checking, so the selection test sees the state after the
				// delay.
				TextUtil.sleep(ThreadUtil.sleepInterval, 37, logName);
			
			// dispatch event only if a selection is active
			if (hasSelection && (activeSelection != null)) {

				initialized = true;

				// remember time of last click
				lastClickTime = System.currentTimeMillis();

				// fire mouse action event
				dispatchEvent(
						new MouseActionEvent(source, 1, offsetX, endIndex,
								view.getTitle2(), enabled, logName));
				
			}
			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			} finally {
				// currentAnnotation is cleared on every exit, including when no event is sent or
				// an exception occurs.
				currentAnnotation = null;
			}
		}

	}

	class RefreshTask implements Runnable {
		@Override
		public void run() {
			try {
			view.queueSelect(view.getCurrentPage(), false, ViewerUtil.defaultSelection);
			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			}
		}
		
	}

	/**
	 * A custom layer adapter to control what and how stuff is drawn to image
	 */
	public class AnnotationLayerAdapter extends CustomPageSource {
		public AnnotationLayerAdapter(int pageFlags) {
			super(pageFlags);
		}

		@Override
		public void setHeaderRow(String[][] headerRow) {
		}

		@Override
		public boolean applyPageFlags(Document2 document, int flags, int pageIndex, GraphicItem graphicItem) {

			boolean change = false;

			// get button to configure
			CachedIcon button = AnnotationEditor.this.groups.get(pageIndex);

			// store its flags
			if (button.state != flags) {
				button.state = flags;
				change = true;
			}

			// control button-state
			if ((flags & 1) == 1) {

				button.setVisible(true);

				if ((flags & 4) == 4) {

					button.setEnabled(true);

				} else {

					button.setEnabled(false);
				}

				if ((flags & 2) == 2) {
					button.setHighlighted(true);
				} else {
					button.setHighlighted(false);
				}

			} else {
				button.setVisible(false);
			}

			return change;
		}
	}
	

	/**
	 * Used to cache and render a 'tool item' to button. Images are updated asynch
	 */
	public class CachedIcon implements ImageCallback  {

		private String cachedLabel;
		private final String key;
		private final int width, height;
		private final AwtRectangle bounds = new AwtRectangle(0L, 0L, 0L, 0L);
		private int state = 0;
		private final int labelIndex;
		private final int enabledIconIndex, disabledIconIndex;
		private boolean enabled = true;
		private boolean visible = true;
		private boolean highlighted = false;
		private boolean pressed = false;
		private final String label;
		private final Map<ButtonState, BufferedImage> images = new EnumMap<>(ButtonState.class);

		public CachedIcon(String key, int startIndex, int endIndex, int labelIndex, int iconIndex, String label) {
			// The active icon index is -1 here, so pressing this button passes -1 as the icon
			// index.
			this(key, startIndex, endIndex, labelIndex, iconIndex, -1, label);
		}

		public CachedIcon(String key, int startIndex, int endIndex, int labelIndex, int iconIndexDefault,
				int iconIndexActive, String label) {
			this.key = key;
			// startIndex is stored as the width and endIndex as the height.
			this.width = startIndex;
			this.height = endIndex;
			this.labelIndex = labelIndex;
			this.enabledIconIndex = iconIndexDefault;
			this.disabledIconIndex = iconIndexActive;
			this.label = label;
			
			
			// The static fields keep the largest width and height seen across all buttons. mode
			// and heightOffset grow by one plus the size for each button, so a 24-wide button adds
			// 25 to mode.
			AnnotationEditor.instanceCount2 = Math.max(AnnotationEditor.instanceCount2, startIndex);
			AnnotationEditor.instanceCount = Math.max(AnnotationEditor.instanceCount, endIndex);
			AnnotationEditor.this.mode += 1 + startIndex;
			AnnotationEditor.this.heightOffset += 1 + endIndex;
		}

		@Override
		public void onImageLoaded(ButtonState state, BufferedImage image) {
			
			// A null image leaves the existing cache entry in place.
			if (image == null) return;
			
			images.put(state, image);
			try {
				// The repaint is requested only while repaintEnabled is set and the view has a
				// current page.
				if (repaintEnabled == true) {
					
					if (view.getCurrentPage() != null) {
						
						ThreadUtil.runOnEventThread(new Runnable() {
							
							@Override
							public void run() {
								view.getContentPane().repaint();
								
							}
						}, true, logName);
					}
				}
				
			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			}
			
		}

		public String getLabel() {
			return label;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isAvailable() {
			// A key ending in "2" ignores highlightEnabled. Every other key needs both flags to be
			// true.
			if (!getKey().endsWith("2")) {
				return this.enabled && highlightEnabled;
			}
			return this.enabled;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public void setHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
		}

		public boolean isHighlighted() {
			return this.highlighted;
		}

		public boolean isVisible() {
			return this.visible;
		}

		public Image getImage(StatusListener2 context) {
			return getTintedImage(context, null);
		}

		public Image getTintedImage(StatusListener2 context, Color color) {

			if (isAvailable()) {
				return renderEnabled(context, color);
			}

			// disabled image if not available
			return renderDisabled(context);
		}
		
		



		public final void setPressed(boolean pressed) {
			this.pressed = pressed;
		}

		public final boolean isPressed() {
			return this.pressed;
		}

		public Image renderEnabled(StatusListener2 context, Color color) {

			try {

				if (color != null) {

					// The first render of a state fixes its cached image. Toggling pressed later
					// does not change an image that is already cached for that state.
					if (images.get(ButtonState.ENABLED_ACTIVE) == null) {

						final BufferedImage image = createAnnotationImage(pressed ? disabledIconIndex : enabledIconIndex,
								0, 4, context, color, this, ButtonState.ENABLED_ACTIVE);

						if (image != null) {
							images.put(ButtonState.ENABLED_ACTIVE, image);
							return image;
						}
					}

					return getCachedImage(ButtonState.ENABLED_ACTIVE);

				} else {

					if (images.get(ButtonState.ENABLED) == null) {

						final BufferedImage image = createAnnotationImage(pressed ? disabledIconIndex : enabledIconIndex,
								0, 4, context, null, this, ButtonState.ENABLED);

						if (image != null) {
							images.put(ButtonState.ENABLED, image);
							return image;
						}
					}

					return getCachedImage(ButtonState.ENABLED);

				}

			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
				return null;
			}
		}

		public Image renderDisabled(StatusListener2 context) {

			try {

				if (images.get(ButtonState.DISABLED) == null) {

					// The disabled image is always built from the enabled icon index, whether or
					// not the button is pressed.
					final BufferedImage image = createAnnotationImage(enabledIconIndex, 1, 4, context, null,
							this, ButtonState.DISABLED);

					if (image != null) {
						images.put(ButtonState.DISABLED, image);
						return image;
					}
				}

				return getCachedImage(ButtonState.DISABLED);

			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			}

			// After an exception, this returns whatever image is already cached for DISABLED,
			// possibly null.
			return getCachedImage(ButtonState.DISABLED);
		}
		


		private Image getCachedImage(ButtonState state) {

			final Image mappedImage = images.get(state);

			if (mappedImage == null)
				return null;

			if (mappedImage instanceof BufferedImage) {
				BufferedImage bufferedImage = (BufferedImage) mappedImage;
				// return a full-size sub image of the cached image
				return bufferedImage.getSubimage(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
			}

			return mappedImage;

		}

		public String getKey() {
			return key;
		}

		public LongDimension getSize2() {
			return new LongDimension(width, height);
		}

		public void setBounds(AwtRectangle bounds) {
			// The fields are copied, so the caller may reuse its rectangle afterwards.
			this.bounds.x = bounds.x;
			this.bounds.y = bounds.y;
			this.bounds.width = bounds.width;
			this.bounds.height = bounds.height;
		}

		/**
		 * This returns the internal rectangle, so any change made to it moves this button.
		 */
		public AwtRectangle getBounds5() {
			return this.bounds;
		}

		public void setState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}

		public String getDisplayName() {
			// String concatenation turns a null label into the text "null".
			return loadLabel() + statusText;
		}

		private String loadLabel() {

			if (this.cachedLabel != null)
				return this.cachedLabel;

			// A negative labelIndex returns null on every call, and nothing is cached for it.
			if (labelIndex >= 0) {
				cachedLabel = getLocalizedString(labelIndex);
				return cachedLabel;
			}

			return null;
		}

	}
	
	
	
	/**
	 * These values key the per-button image cache, which holds one image per state.
	 */
	public static enum ButtonState {
		ENABLED, DISABLED, ENABLED_ACTIVE
	}

	private final boolean readOnly;
	private final ItemToggleListener activeTool;
	private boolean burnEnabled;
	private final String documentKey;
	
	private final boolean locked2 = false;
	private static int baseSize = 10;
	private long startTime = -1;
	private final ImageViewer view;
	private long lastTime = 0;
	private static int instanceCount2 = 0;
	private static int instanceCount = 0;
	private int mode = 0;
	private int heightOffset = 0;
	private boolean busy = false;
	private BaseDialog dialog = null;
	private java.awt.Checkbox checkbox = null;
	private String text = null;


	private final String logName;
	private boolean repaintEnabled = false;
	private boolean highlightEnabled = true;
	private final Object lock = new Object();



	private String statusText = "";

}
