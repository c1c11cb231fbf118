package com.ibm.dv.render;

import java.awt.Graphics;
import java.net.URL;
import java.text.SimpleDateFormat;

import app.annotate.AnnotationDataParser;
import app.annotate.AnnotationEditor;
import app.annotate.AnnotationList;
import app.annotate.AnnotationUrlFactory;
import ui.awt.AwtRectangle;
import ui.awt.LongDimension;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.net.DataSourceLoader;
import ji.res.Messages;
import app.util.QueryParams;
import app.util.ViewerUtil;

/**
 * Holds the annotation list for one page and paints it over an ImageResult onto a Graphics. Both
 * drawing paths use the last view and page index given.
 */
public class AnnotationRenderer
{
	private final AnnotationEditor annotator;
	private final String                                                     parentId;
	private final AnnotationList												page;
	private ImageResult															view;
	private final boolean                                                   transparent;
	private Integer                                            pageIndex;
	private final DataSourceLoader	resourceLoader;
	private final SimpleFilterContext context;
	private final boolean fitToPage;

	public AnnotationRenderer(SimpleFilterContext context, boolean readOnly, String sessionID, int pageIndex, final URL attachmentUrl, ImageResult view, boolean transparent, boolean p4pLegacy) throws Exception
	{
		// attachmentUrl must not be null, because it is turned into text here. It becomes the URL
		// argument, so this constructor always takes the loading branch.
		this(context, readOnly, sessionID, Integer.valueOf(pageIndex), attachmentUrl.toExternalForm(), null, view, transparent, p4pLegacy);
	}

	public AnnotationRenderer(SimpleFilterContext context, boolean readOnly, String sessionID, Integer pageIndex, final String urlString, ImageResult view, boolean transparent, boolean p4pLegacy) throws Exception
	{
		// The string argument goes into the annotation-text slot, not the URL slot. So this
		// constructor always takes the text-parsing branch or the empty branch.
		this(context, readOnly, sessionID, pageIndex, null, urlString, view, transparent, p4pLegacy);
	}

	/**
	 * At most one source is used: URL first, then non-empty text, otherwise an empty list. In
	 * every branch page ends up non-null.
	 */
	private AnnotationRenderer(SimpleFilterContext context, boolean readOnly, String sessionID, Integer pageIndex, final String urlString, final String annotationData, ImageResult view, boolean transparent, boolean p4pLegacy) throws Exception
	{
		// Loading by URL builds a per-page annotation address, so a page index is required there.
		if (urlString != null && pageIndex == null)
			throw new IllegalArgumentException();

		this.fitToPage = p4pLegacy;
		this.context = context;
		this.pageIndex = pageIndex;
		this.transparent = transparent;
		this.view = view;
		this.parentId = context.getParentId();
		final ViewerSettings cfg = context.getDocumentConfig();
		resourceLoader = new DataSourceLoader(parentId);
		resourceLoader.setContext(context);
		annotator = new AnnotationEditor(parentId, null, cfg.getIntOption(ViewerSettings.filenetSystem), readOnly, sessionID, false, false);
		if (urlString != null)
		{
			// annotations are loaded from the given location
			boolean p4pLegacy2 = ViewerUtil.getViewerMode(false, parentId) == 1;
			final String url = QueryParams.removeQueryParam(urlString, cfg.getStringOption(ViewerSettings.attachmentParameterName));
			boolean suppressEmptyAnnotationWarnings = cfg.isSet(ViewerSettings.annotationSuppressEmptyMessages);
			String customAnnotationEncoding = cfg.getStringOption(ViewerSettings.annotationEncoding);
			final DocumentSource ds = resourceLoader.openDataSource(3, (URL) AnnotationUrlFactory.create(url, pageIndex, false), true, false, null, Messages.getString(1096, context.getParentId()), Messages.getString(1097, context.getParentId()), false, this, context, cfg.isSet(ViewerSettings.ramAnnots), null, customAnnotationEncoding, suppressEmptyAnnotationWarnings);
			AnnotationList annotations = annotator.parseAnnotations(ds, context, context, customAnnotationEncoding, p4pLegacy2, false, true, suppressEmptyAnnotationWarnings);
			// The parser may return null. An empty list keeps page non-null for the later calls.
			if (annotations == null)
			{
				annotations = new AnnotationList(context.getParentId());
			}
			final BinaryReader reader = context.getLocalDocumentSource().openWriter(false, true, 4096, context.getParentId(), true, true, false);
			this.page = view.filterContext.readAnnotations(reader, annotations, view, context, context, this.parentId, pageIndex, false, -1);
			AnnotationDataParser.applyToMatching(page, pageIndex, view, context, context);
		}
		else if (annotationData != null && !annotationData.isEmpty())
		{
			// annotations are supplied directly as text, one entry per line
			final ji.annotate.api.AnnotationList parsed = new AnnotationDataParser(context.getParentId(), cfg.getIntOption(ViewerSettings.filenetSystem), sessionID, readOnly, context, null, new SimpleDateFormat()).parseAnnotations(context, null, null, annotationData.split("\r\n"), false, true, false);
			// A parsed AnnotationList is used as is; any other container is copied into a new
			// list.
			if (parsed instanceof AnnotationList)
			{
				page = (AnnotationList) parsed;
			}
			else
			{
				page = new AnnotationList(context.getParentId());
				page.addAnnotations(parsed, context);
			}
		}
		else
		{
			page = new AnnotationList(context.getParentId());
		}
		annotator.setPrintOptions(false, null, false);
		// This runs after all three branches, so every list is bound to the same context.
		page.bindContext(context);
	}

	public void paintAnnotations(final Graphics g, final ImageResult view, int pageIndex, final AwtRectangle corners) throws Exception
	{
		// This replaces the stored index and view, so later render() calls draw with these values.
		this.pageIndex = Integer.valueOf(pageIndex);
		this.view = view;
		final BinaryReader reader = context.getLocalDocumentSource().openWriter(false, true, 4096, context.getParentId(), true, true, false);
		// The list is rebuilt from the stored one for this call only; this.page is not replaced.
		final AnnotationList page = view.filterContext.readAnnotations(reader, this.page, view, context, context, this.parentId, pageIndex, false, -1);
		renderAnnotated(g, page, corners);
	}

	public void render(final Graphics g) throws Exception
	{
		// The whole view is used as the drawing area.
		renderAnnotated(g, page, new AwtRectangle(0L, 0L, view.width, view.height));
	}
	private void renderAnnotated(final Graphics g, final AnnotationList page2, final AwtRectangle corners) throws Exception
	{
		final SimpleFilterContext ctx = context.withAnnotations(page2);
		// the editor sizes annotations to the page's canvas: on the server the context's component
		if (view.canvas == null)
			view.canvas = ctx.getComponent();
		page2.removeUnprintable(ctx); // a printed page leaves out those its Print right keeps off
		annotator.setTimeRange(corners.x, corners.y);
		// From render() both calls get the same list. From paintAnnotations() painting gets the stored
		// list and drawing gets the reloaded one.
		annotator.paintAnnotations(ctx.getComponent(), ctx, page, 1.0D, 0, 0, pageIndex, view, ctx);
		annotator.drawAnnotations(view, g, page2, 1.0D, 0, 0, transparent, 0, fitToPage, ctx, new AwtRectangle(0L, 0L, view.width, view.height), new LongDimension(view.width, view.height), false, false, true, true, pageIndex, null, resourceLoader, false, true);
	}

}
