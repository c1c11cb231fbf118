package app.annotate;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import ji.annotate.api.AnnotationSet;
import ui.awt.AnnotationGroup;
import ui.awt.AwtRectangle;
import ui.awt.Described;
import ui.awt.LongDimension;
import ui.awt.LongPoint;
import app.document.Document2;
import app.document.ViewerSettings;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.net.DataSourceLoader;
import app.render.RenderGraphics;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1base.BasePanel;
import ji.v1base.JiPanel;
import ji.v1event.MouseActionEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * Annotation editor: builds the annotation toolbar buttons, orders and looks up annotations
 * and draws them.
 */
public class AnnotationEditor {

	private final ItemToggleListener activeTool;

	private final boolean readOnly;

	private final String documentKey;

	private double zoom;
	private int rotation;
	private int flip;
	private AwtRectangle anchorRect;

	private int displayMode;

	private boolean burnEnabled;

	private boolean active3 = false;

	private boolean active4 = false;

	private LongDimension clipRegion = null;

	private ImageResult pageImage = null;

	private static int baseSize = 10;
	private long startTime = -1;

	private final ImageViewer view;
	private boolean locked = false;
	private boolean dirty = false;

	private List<CachedIcon> items;

	private BasePanel buttonLayout = null;

	private boolean done = false;
	private AwtRectangle baseTransform = null;

	private BaseDialog editDialog = null;
	private JiPanel editPanel = null;

	private boolean dirty2 = false;
	private boolean moved = false;

	private CachedIcon rotateHandle = null;
	private CachedIcon angleFlipButton = null;
	private CachedIcon arrowHandle = null;
	private CachedIcon fontButton = null;

	private final String logName;

	private boolean printing = false;
	private final int annotationMode;

	private final List<ToolbarButton> groups = new ArrayList<ToolbarButton>();

	final private boolean securityEnabled;

	class WindowCloser extends WindowAdapter {

		@Override
		public void windowClosing(final WindowEvent e) {
			close();
		}
	}

	class DocumentCloseTask implements Runnable {

		@Override
		public void run() {
			try {
				view.updateView(false, false);
			} catch (final Exception e) {
				jiLogManager.handleException(logName, e);
			}
		}
	}

	class ClickSelector extends MouseAdapter {

		@Override
		public void mousePressed(final MouseEvent e) {

			try {
				// Only the edit and cancelButton2 sources are recorded. Presses on anything else
				// leave component unchanged.
				if (e.getSource().equals(editButton) || e.getSource().equals(cancelButton2)) {
					component = (Component) e.getSource();
				}

			} catch (final Exception e1) {
				jiLogManager.handleException(logName, e1);

			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
		}
	}

	class KeyHandler extends KeyAdapter {

		@Override
		public void keyPressed(final KeyEvent e) {

			try {

				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					close();

				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter is ignored while okButton is null.
					if (okButton != null) {

						if (e.getSource().equals(okButton)) {
							cancelEdit();
						} else {
							close();
						}
					}

				}

			} catch (final Exception e1) {
				jiLogManager.handleException(logName, e1);

			}

		}
	}

	class ClickTask implements Runnable {
		int x = 0;
		int y = 0;

		boolean doChange = true;

		private final CachedIcon button;

		public ClickTask(final CachedIcon button, final int x, final int y, final boolean doChange) {
			this.button = button;
			this.x = x;
			this.y = y;
			this.doChange = doChange;

		}

		@Override
		public final void run() {

			try {

				// Waits before acting. The event is dispatched only if a selection exists when the
				// wait ends.
				TextUtil.sleep(ThreadUtil.defaultDelay, 37, logName);
				if (hasSelection && activeSelection != null) {

					initialized = true;

					lastClickTime = System.currentTimeMillis();

					dispatchEvent(new MouseActionEvent(button, 1, x, y, view.getTitle2(), doChange, logName));
				}

			} catch (final Exception ex) {
				jiLogManager.handleException(logName, ex);
			} finally {
				// currentAnnotation is cleared whether or not the event was sent or failed.
				currentAnnotation = null;
			}

		}
	}

	class RefreshTask implements Runnable {

		@Override
		public void run() {
			try {

				view.queueSelect(view.getCurrentPage(), false, ViewerUtil.defaultSelectMode);

			} catch (final Exception ex) {
				jiLogManager.handleException(logName, ex);
			}

		}
	}

	private final void buildAnnotationButtons(final Component parent, final AnnotationContext doc) {

		try {
			// The list is built only while items or buttonLayout is null. Once both are set, later
			// calls change nothing, even for a different doc or settings.
			if (items == null || buttonLayout == null) {

				if (items != null) {
					items.clear();
				}

				buttonLayout = new BasePanel(logName);

				items = new ArrayList<CachedIcon>();

				buildFilter();

				// Group buttons come first. The order of additions is the toolbar order.
				for (int j = 0; j < groups.size(); j++) {
					items.add(groups.get(j));
				}

				items.add(new CachedIcon("annfix", 15, 15, 450, 0, "save"));
				items.add(new CachedIcon("anneditsecurity", 15, 15, 466, 16, "security"));
				items.add(new CachedIcon("annedittext", 15, 15, 458, 5, "text"));

				// fontButton stays null unless extended fonts are enabled.
				if (ViewerSettings.getInstance(logName).isEnabled(ViewerSettings.extendedFonts)) {
					items.add(fontButton = new CachedIcon("annfont", 15, 15, 1267, 23, "changeFont"));
				}
				items.add(new CachedIcon("annlinewidthmore", 15, 15, 454, 4, "increaseline"));
				items.add(new CachedIcon("annlinewidthmore2", 15, 15, 456, 4, "increasefont"));
				items.add(new CachedIcon("annlinewidthless", 15, 15, 455, 7, "decreaseline"));
				items.add(new CachedIcon("annlinewidthless2", 15, 15, 457, 7, "decreasefont"));
				items.add(new CachedIcon("annlinecolor", 15, 15, 453, 3, "linecolor"));
				items.add(new CachedIcon("annfillcolor", 15, 15, 452, 2, "fillcolor"));

				items.add(new CachedIcon("anntxcolor", 15, 15, 646, 2, "txcolor"));

				items.add(arrowHandle = new CachedIcon("annstrikethrough", 15, 15, 1089, 19, 20, "strikethrough"));

				items.add(rotateHandle = new CachedIcon("anntransparent", 15, 15, 491, 10, 11, "transparent"));

				// Alignment buttons need a non-null doc whose config supports alignment.
				if (doc != null && ViewerUtil.supportsAlignment(doc.getDocumentConfig())) {

					items.add(new CachedIcon("annalignmentleft", 15, 15, 1802, 21, 22, "alignmentleft"));
					items.add(new CachedIcon("annalignmentcentre", 15, 15, 1804, 25, 26, "alignmentcentre"));
					items.add(new CachedIcon("annalignmentright", 15, 15, 1803, 22, 23, "alignmentright"));

				}

				items.add(new CachedIcon("annhyperlink", 15, 15, 460, 6, "hyperlink"));
				items.add(new CachedIcon("annback", 15, 15, 463, 9, "behind"));
				items.add(new CachedIcon("annheadmore", 15, 15, 464, 12, "increasearrowhead"));
				items.add(new CachedIcon("annheadless", 15, 15, 465, 13, "decreasearrowhead"));
				items.add(angleFlipButton = new CachedIcon("annangleflip", 15, 15, 784, 17, 18, "angleflip"));
				// Rotate buttons are added only when ViewerUtil.canRotate() allows it.
				if (ViewerUtil.canRotate()) {

					items.add(new CachedIcon("annrotater", 15, 15, 122, 15, "rotater"));
					items.add(new CachedIcon("annrotatel", 15, 15, 123, 14, "rotatel"));
				}

				items.add(new CachedIcon("annburn", 15, 15, 1518, 24, "burn"));
				items.add(new CachedIcon("anndelete", 15, 15, 451, 1, "delete"));

			}

		}

		catch (final Exception ex) {
			// A failure part way leaves items partly filled but non-null.
			jiLogManager.handleException(logName, ex);
		}

	}

	public AnnotationEditor(final String logName, final ImageViewer view, final int annotationMode, final boolean readOnly,
			final String documentKey, final boolean toolEnabled, final boolean locked) {
		this.logName = logName;
		this.annotationMode = annotationMode;
		this.readOnly = readOnly;
		this.documentKey = documentKey;
		this.view = view;
		activeTool = new ItemToggleListener(logName, documentKey, readOnly, view, toolEnabled);
		this.locked = locked;
		securityEnabled = ViewerSettings.getFlag(logName, ViewerSettings.annotationSecurity);
	}

	/**
	 * This constructor leaves view and activeTool null and locked false. isEditable then returns
	 * false, and tasks that use view fail and are logged.
	 */
	public AnnotationEditor(final String logName, final int annotationMode, final boolean readOnly, final String documentKey) {
		this.logName = logName;
		this.annotationMode = annotationMode;
		this.readOnly = readOnly;
		this.documentKey = documentKey;
		activeTool = null;
		view = null;
		securityEnabled = ViewerSettings.getFlag(logName, ViewerSettings.annotationSecurity);
	}

	public void setPrintOptions(final boolean done, final AwtRectangle transform, final boolean printing) {
		this.done = done;
		this.printing = printing;
		// A null transform keeps the previous baseTransform.
		if (transform != null) {
			baseTransform = new AwtRectangle(transform);
		}
	}

	/**
	 * returns a sorted annotation array built from the annotation set passed in
	 *
	 * @param bundle the annotations
	 * @param showPage - pass -1 for all
	 * @param type - pass -1 for all
	 * @param sortType - 1 sorts by page, position and order, anything else by order
	 * @return the sorted array
	 */
	public static final Annotation[] buildRows(final AnnotationSet bundle, final int showPage, final int type, final int sortType) {
		Annotation c;
		final AnnotationGroup localList = new AnnotationGroup("jiAnnotate3");

		Described it = null;

		// A null or empty bundle yields an empty array.
		if (bundle != null && bundle.size() > 0) {

			// Any negative type means all types, and any negative showPage means all pages.
			if (type >= 0) {
				it = bundle.keys();

				if (showPage >= 0) {
					while (it.hasNext()) {
						c = (Annotation) bundle.get(it.next());
						if (c.getPage(showPage) == showPage && c.getType() == type) {
							localList.add(c);
						}
					}
				} else {
					while (it.hasNext()) {
						c = (Annotation) bundle.get(it.next());

						if (c.getType() == type) {
							localList.add(c);
						}
					}
				}
			} else {

				if (showPage >= 0) {
					it = bundle.keys();
					while (it.hasNext()) {
						c = (Annotation) bundle.get(it.next());
						if (c.getPage(showPage) == showPage) {
							localList.add(c);
						}
					}

				} else { // show all pages
					it = bundle.keys();
					while (it.hasNext()) {
						c = (Annotation) bundle.get(it.next());
						localList.add(c);
					}
				}

			}

		}

		if (sortType == 1) {
			final AnnotationGroup sortedBundleName = new AnnotationGroup("sortdItems");

			for (int i = 0; i < localList.size(); i++) {
				final Annotation cur = (Annotation) localList.elementAt(i);
				// Zero-padding to ten digits makes string key order match numeric order, e.g. x 42
				// becomes "0000000042", which sorts before 130 as "0000000130". This holds for
				// non-negative values of up to ten digits.
				final String pageStr = "0000000000" + (cur.getPage(1));
				pageStr.substring(pageStr.length() - 10, pageStr.length());
				final LongPoint point = cur.getLocation();
				final String xStr = "0000000000" + (point.xCoord);
				final String tableX = xStr.substring(xStr.length() - 10, xStr.length());
				final String yStr = "0000000000" + point.yCoord;
				final String tableY = yStr.substring(yStr.length() - 10, yStr.length());
				final String orderStr = "0000000000" + (cur.getOrder());
				final String order = orderStr.substring(orderStr.length() - 10, orderStr.length());

				// the index keeps the keys unique
				sortedBundleName.put(
						"" + cur.getPage(1) + tableY + tableX + order + ":" + cur.getName() + ":" + (i),
						cur);
			}
			int i = 0;
			// copy sorted to local list
			final Annotation[] rows = (new Annotation[localList.size()]);
			final Described it2 = sortedBundleName.keys();
			while (it2.hasNext()) {
				rows[i++] = (Annotation) sortedBundleName.get(it2.next());
			}

			return rows;

		} else {

			final AnnotationGroup sortedList = new AnnotationGroup("sortdItems");

			for (int i = 0; i < localList.size(); i++) {
				final Annotation cur = (Annotation) localList.elementAt(i);

				final String orderStr = "0000000000" + (cur.getOrder());
				final String order = orderStr.substring(orderStr.length() - 10, orderStr.length());

				// the index keeps the keys unique
				sortedList.put("" + order + ":" + cur.getName() + ":" + (i), cur);
			}
			// copy sorted to local list
			final Annotation[] rows = (new Annotation[localList.size()]);

			final Described it2 = sortedList.keys();
			int i = 0;
			while (it2.hasNext()) {
				rows[i++] = (Annotation) sortedList.get(it2.next());
			}

			return rows;
		}

	}

	public static Annotation findAnnotationByName(final AnnotationSet bundle, final String name, final String nameFilter) {

		Annotation c;

		if (bundle != null && bundle.size() > 0) {

			final AnnotationGroup localList = new AnnotationGroup("newList");
			Described it = bundle.keys();
			int cnt = 0;
			int c2 = -2;
			while (it.hasNext()) {
				c = (Annotation) bundle.get(it.next());
				cnt = Math.max(cnt, c.getOrder());
			}
			it = bundle.keys();

			while (it.hasNext()) {

				// Ordered annotations are keyed by their order. Unordered ones get -2, -3, ... so
				// they do not collide with each other.
				c = (Annotation) bundle.get(it.next());

				if (c.isOrdered()) {
					localList.put("" + c.getOrder(), c);
				} else {
					localList.put("" + (c2--), c);
				}

			}

			final Described it1 = localList.keys();
			// Both names go through the same getContextName call, so they are compared in the same
			// form. The first match in key order wins.
			final String nameSearch = ViewerUtil.getContextName(name, 4, nameFilter);

			while (it1.hasNext()) {
				c = (Annotation) localList.get(it1.next());

				final String annotNameSearch = ViewerUtil.getContextName(c.getName(), 4, nameFilter);

				if (annotNameSearch.equals(nameSearch)) {

					return c;

				}

			}

		}
		// Returns null for a null or empty bundle, or when no name matches.
		return null;
	}

	// returns the annotation that has the long id passed in

	public static Annotation getAnnotationOnId(final AnnotationSet bundle, final long id, final String logName) {
		Annotation annot = null;
		if (bundle != null) {
			final int count = bundle.count();
			for (int i = 0; i < count; i++) {
				annot = (Annotation) bundle.elementAt(i);
				// At trace level 12 this logs one line per annotation tested.
				if (jiLogManager.isTrace(12)) {
					jiLogManager.logText(logName, "getAnnotationOnId:  " + id + "; testing annot " + annot.getId());
				}

				if (annot.getId() == id) {
					return annot;
				}
				// Cleared after each miss, so a scan without a match returns null.
				annot = null;
			}

		}
		return annot;
	}

	public final void drawAnnotations(ImageResult result, final Graphics g2, final AnnotationList annotations, final double zoom, final int rotation,
			int flip, final boolean active1, final int displayModes, final boolean active, final AnnotationContext annotationContext,
			final AwtRectangle viewBounds, final LongDimension clipDim, final boolean normal, final boolean hidden, final boolean annotationsOnly, final boolean isPrinting, int page,
			StatusListener2 listener, DataSourceLoader loader, boolean smoothen, boolean doID3) throws Exception {

		Rectangle savedClip = null;

		Described it;
		Annotation a;

		try {
			// dirty is true only while drawing and is cleared in finally, even on failure.
			dirty = true;
			// The clip is saved only for plain AWT graphics, so it can be restored in finally
			// after painting changes it.
			if (g2 != null && !(g2 instanceof RenderGraphics)) {
				savedClip = g2.getClipBounds();
			}

			if (annotations != null) {
				reset2();

				if (annotations.size() > 0) {

					this.zoom = zoom;

					if (g2 != null && g2 instanceof RenderGraphics) {
						((RenderGraphics) g2).setSmoothing(smoothen);
					}

					this.pageImage = result;

					this.rotation = rotation;
					this.flip = flip;
					// Burning requires both the active1 argument and the allowAnnotationInvert
					// property.
					burnEnabled = active1 && PropertyAccess.getBooleanProperty(ViewerSettings.allowAnnotationInvert, logName);
					this.displayMode = displayModes;
					active3 = active;
					anchorRect = viewBounds;
					clipRegion = clipDim;

					// page numbers below 1 are treated as page 1
					final int startPage = Math.max(page, 1);

					final AnnotationGroup alpha = new AnnotationGroup("newAnnotList");

					// annotations that are neither visible nor hidden
					if (isPrinting) {
						annotations.keys();
						annotations.size();
						it = annotations.keys();

						alpha.clear();

						// lowestCnt starts at the annotation count and highestCnt at 0, so the
						// range always spans at least those bounds. For example, 5 annotations
						// with orders 7 and 9 give a range of 5..9, and keys 5, 6 and 8 are simply
						// not found. Orders below the count or negative lower the start.
						int lowestCnt = annotations.size();
						int highestCnt = 0;
						while (it.hasNext()) {
							a = (Annotation) annotations.get(it.next());

							// The printing pass takes only annotations that are neither visible
							// nor hidden and lie on the page. It is the only pass that tolerates
							// null entries.
							if (a == null || a.isVisible() || a.isHidden()
									|| a.getPage(startPage) != startPage) {
								continue;
							} else {

								// The list is keyed by order, so two annotations with the same
								// order share one key and only one of them is drawn.
								alpha.put("" + a.getOrder(), a);

								highestCnt = Math.max(highestCnt, a.getOrder());
								lowestCnt = Math.min(lowestCnt, a.getOrder());
							}
						}

						if (alpha.size() > 0) {
							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);
						}
					}

					if (annotationsOnly) {
						it = annotations.keys();

						alpha.clear();

						int lowestCnt = annotations.size();
						int highestCnt = 0;

						while (it.hasNext()) {
							a = (Annotation) annotations.get(it.next());
							boolean go = a.getPage(startPage) == startPage && !a.isHidden() && a.isVisible();
							if (go) {
								// In burn mode with "show burn-only" set, only burn-only
								// annotations pass. annotationContext must be non-null here.
								if (annotationContext.isBurnMode()) {
									if (annotationContext.isShowBurnOnlyAnnots()) {
										go = a.isBurnOnly();
									}

								}
							}
							if (go) {
								// type 8 is drawn only when sticky notes are printed
								if (a.getType() != 8 || !active) {
									alpha.put("" + a.getOrder(), a);

									highestCnt = Math.max(highestCnt, a.getOrder());
									lowestCnt = Math.min(lowestCnt, a.getOrder());

								} else if (annotationContext.getPrintingStickyNotes()) {

									alpha.put("" + a.getOrder(), a);
									highestCnt = Math.max(highestCnt, a.getOrder());
									lowestCnt = Math.min(lowestCnt, a.getOrder());
								}

							}

						}
						if (alpha.size() > 0) {
							long startTime2 = System.currentTimeMillis();

							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);

							if (jiLogManager.isTrace(23)) {
								jiLogManager.logText(logName, "drawing annot list took " + (System.currentTimeMillis() - startTime2) + "ms");
							}
						} else {
							if (jiLogManager.isTrace(23)) {
								jiLogManager.logText(logName, "not drawing annot list");
							}
						}
					}

					if (hidden) {
						it = annotations.keys();

						alpha.clear();

						int lowestCnt = annotations.size();
						int highestCnt = 0;

						while (it.hasNext()) {
							a = (Annotation) annotations.get(it.next());

							// Takes only annotations flagged both visible and hidden.
							if (a.isVisible() && a.isHidden()
									&& a.getPage(startPage) == startPage) {
								alpha.put("" + a.getOrder(), a);

								highestCnt = Math.max(highestCnt, a.getOrder());
								lowestCnt = Math.min(lowestCnt, a.getOrder());
							}
						}

						if (alpha.size() > 0) {
							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);
						}

					}

					if (normal) {
						it = annotations.keys();

						alpha.clear();

						int lowestCnt = annotations.size();
						int highestCnt = 0;

						while (it.hasNext()) {
							a = (Annotation) annotations.get(it.next());
							boolean visibilty = true;
							// Takes every visible annotation on the page, whether or not it is
							// hidden.
							if (a.getPage(startPage) != startPage
									|| a.isVisible() == false) {
								visibilty = false;
							}

							if (visibilty) {
								alpha.put("" + a.getOrder(), a);

								highestCnt = Math.max(highestCnt, a.getOrder());
								lowestCnt = Math.min(lowestCnt, a.getOrder());
							}
						}

						if (alpha.size() > 0) {
							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);
						}

					}

				}
			}

		} catch (AnnotationComponent c) {
			// passed on for visual errors
			throw c;

		}

		catch (Exception ex) {
			jiLogManager.handleException(logName, ex);
		} finally {

			try {
				if (savedClip != null) {
					g2.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
				}
			} catch (Exception ex) {
				jiLogManager.handleException(logName, ex);

			}
			dirty = false;

		}

	}

	/**
	 * draws the annotations of the list whose keys run from startId to endId, in that order
	 */
	private final void drawAnnotationList(ImageResult r, final AnnotationGroup entityList1, final Graphics g2, final AnnotationContext annotationContext,
			int startId, final int endId, final int startPage, StatusListener2 listener, DataSourceLoader loader, boolean doID3) throws Exception {

		// There is one lookup per integer in the range, not one per annotation. Orders 3 and 1000
		// cost 998 lookups for two drawings. Ascending order means a higher order is painted over
		// a lower one.
		for (int z = startId; z <= endId; z++) {
			drawAnnotationById(r, entityList1, g2, annotationContext, startPage, listener, loader, "" + z, doID3);
		}

	}

	/**
	 * draws the annotation stored under the given key if it lies on the page
	 */
	private void drawAnnotationById(ImageResult r, final AnnotationGroup entityList1, final Graphics g2, final AnnotationContext annotationContext,
			int startPage,
			StatusListener2 listener, DataSourceLoader loader, String annotationName, boolean doID3) throws Exception {

		Annotation j;
		try {
			j = (Annotation) entityList1.get(annotationName);

			if (j != null) {

				if (j.getPage(startPage) == startPage) {

					long startTime2 = System.currentTimeMillis();
					paintAnnotation(r, g2, j, annotationContext, startPage, listener, loader, false, false, 0, doID3);
					if (jiLogManager.isTrace(23)) {
						jiLogManager.logText(logName, "drawing annot took " + (System.currentTimeMillis() - startTime2) + "ms");
					}

				}
			}
		} catch (AnnotationComponent c) {
			// passed on for visual errors
			throw c;

		}

		catch (Exception ex) {
			jiLogManager.handleException(logName, ex);
		}
	}

	public final void setViewMatrix(final AwtRectangle mat2, final AwtRectangle p,
			final AwtRectangle p2) {
		anchorRect = p2;
	}

	public final void drawSingleAnnotation(ImageResult result, final Graphics g2, final Annotation annots, final AnnotationList list, final double zoom, final int rotation,
			int flip, final boolean active1, final AwtRectangle mat1, AwtRectangle mat2, final int displayModes, final boolean active, final Document2 doc,
			final AwtRectangle viewBounds, final LongDimension clipDim, final AwtRectangle p, final boolean showVisible,
			final boolean showHidden, final boolean showWithPageView, final int allPages, final int focusPage2, int page, final
			StatusListener2 listener, DataSourceLoader loader, boolean forceShow, final boolean selectedOnly, final int zIndex, boolean smoothen, boolean doID3) throws Exception {

		Rectangle savedClip = null;

		try {

			if (g2 != null && !(g2 instanceof RenderGraphics)) {
				savedClip = g2.getClipBounds();
			}

			if (annots != null) {
				this.zoom = zoom;

				this.pageImage = result;

				this.rotation = rotation;
				this.flip = flip;
				burnEnabled = active1 && PropertyAccess.getBooleanProperty(ViewerSettings.allowAnnotationInvert, logName);
				this.displayMode = displayModes;
				active3 = active;
				anchorRect = viewBounds;
				clipRegion = clipDim;

				if (g2 != null && g2 instanceof RenderGraphics) {
					((RenderGraphics) g2).setSmoothing(smoothen);
				}

				// page numbers below 1 are treated as page 1
				final int startPage = Math.max(page, 1);

				// Showing with the page view starts hidden. The show flags can only clear
				// visibility, and forceShow overrides everything.
				boolean isVisible = !showWithPageView;
				if (!showVisible && annots.isVisible()) {
					isVisible = false;
				}
				if (!showHidden && !annots.isVisible()) {
					isVisible = false;
				}

				if (forceShow) {
					isVisible = true;
				}

				if (isVisible) {
					paintAnnotation(result, g2, annots, doc, startPage, listener, loader, forceShow, selectedOnly, zIndex, doID3);

				}

			}

		} catch (Exception ex) {
			try {

				if (savedClip != null) {
					g2.setClip(savedClip.x, savedClip.y, savedClip.width,
							savedClip.height);
				}

			} catch (Exception ex2) {
				jiLogManager.handleException(logName, ex2);

			}

			jiLogManager.handleException(logName, ex);
		}

	}

	/**
	 * @return true if the viewer is not in word wrap mode, false if there is no viewer
	 */
	public final boolean isEditable() {
		if (view != null) {
			return !view.isWordWrap();
		} else {
			return false;
		}

	}

	public final boolean isMoved() {
		return moved;

	}

	/**
	 * Reports dirty2, the edit flag. It does not report dirty, which is set only during drawing.
	 */
	public final boolean isDirty() {
		return this.dirty2;
	}

	public final void clearDirty() {
		dirty2 = false;

	}

}
