/*
 * Turns a byte stream of plain text into a page image that is written row by row to an ImageCanvas
 * as run lengths, either one-bit or 24-bit. sizeImage or sizeImageByCells runs first. It samples
 * the stream to learn its line-ending style, builds the font renderer, and measures the text in
 * fixed-size blocks through measureLines, which leaves the widest line in width and the total
 * height in height; it then sizes the ImageResult. renderDocument relies on those fields. It
 * copies the stream to a temporary file, decodes it with the configured charset, and reads it line
 * by line. For each line it draws every character's glyph into a shared line bitmap and, when
 * either scale differs from 1, scales that bitmap through altBmSize. distillText2Frame then
 * encodes the rows and sends them to the canvas. findText and findWords repeat the same line
 * layout through layoutLines and widthOf to turn text positions into page rectangles.
 */
package app.decode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.AnnotationGroup;
import app.document.Document2;
import app.document.ViewerSettings;
import app.filter.FilterContext2;
import font.FontRenderer;
import font.FontSpec;
import font.FontUtils;
import font.GlyphEntry;
import app.image.ColorMode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BOMInputStream;
import app.io.BinaryReader;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.SeekableInputStream;
import app.io.StreamFactory;
import ji.res.Messages;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.io.CacheManager;

import valritor.logging.jiLogManager;

/**
Renders plain text into a run-length encoded page image.
*/
public class TextPageRenderer {

	/**
	 * Set by cancel and cleared when renderDocument starts; isCancelled also honours a per-name
	 * load flag, and the render loop checks it once per line.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * Chosen in renderDocument from the page height and the canvas; when true, distillText2Frame
	 * widens its runs to int and sends them with putRunsInt.
	 */
	private boolean largeImage = false;
	/**
	 * Run-length buffers reused across rows and calls; each grows in steps of twice the current
	 * run width whenever a write would overrun it.
	 */
	private short[] rowBuffer = null;
	private int[] rowBufferInt = null;
	private int[] lineData = null;

	private int szBuf = 5120;
	/**
	 * Three bytes longer than a block, so that after a read of up to szBuf bytes three sentinel
	 * bytes still fit after the data.
	 */
	private byte[] buffer = new byte[szBuf + 3];

	/**
	 * Built once by initFont while null; dispose sets it back to null, so the next sizing or
	 * render builds it again.
	 */
	private FontRenderer fm = null;
	private String name = null;
	private String text = null;
	// true when the text uses at most one kind of line ending
	private boolean singleLineEnding = false;
	private boolean processed = false;
	private boolean decode = false;
	private boolean pad = false;
	/**
	 * Longest line in character cells seen by measureLines; renderDocument right-aligns lines to
	 * it when padding or when the name uses right-to-left text.
	 */
	private int maxLineLength = 0;
	/**
	 * width is the pixel width of the widest measured line and also the row stride of the unscaled
	 * line bitmap; height is the total measured text height.
	 */
	private int width = 0, height = 0;
	/**
	 * Pixel scale applied to the measured text; initFont can multiply these further when a target
	 * line height is set.
	 */
	private double widthScale = 1.0, heightScale = 1.0;
	private boolean sized = false;
	/**
	 * Clamped to zero or more; the left and right margins become runs in every encoded row, and
	 * the top and bottom margins become blank rows.
	 */
	private int marginLeft = 0, marginRight = 0, marginTop = 0, marginBottom = 0;
	/**
	 * A nonzero minWidth makes sizing use the fixed minWidth by minHeight page; xShift widens that
	 * page when text overflows it and is passed to tiled canvases and run decoding.
	 */
	private int minWidth = 0, minHeight = 0, xShift = 0;

	private FontSpec font = null;
	/**
	 * ARGB value painted for inked pixels in 24-bit output.
	 */
	private int color;

	private String fontName = null, fontFamily = null;
	/**
	 * intLineSpacing is the requested line pitch; newLineSpacing is the number of extra blank rows
	 * derived from it after each line; lineSpacingFrequency feeds shouldSpaceLine.
	 */
	private int fontSize = -1, intLineSpacing = 0, newLineSpacing = 0, lineSpacingFrequency = 0;

	/**
	 * lineCount numbers lines during measuring and is the key into lineLayouts; pageCounter counts
	 * form feeds in low-memory page mode.
	 */
	private int lineCount = 0, pageCounter = 1;
	/**
	 * Carried from one measureLines block to the next, so a line split across two blocks keeps its
	 * length, width and vertical position.
	 */
	private int curLineLength = 0, maxLineWidth = 0, maxLineHeight = 0;
	private double fontSizeMarker = 0.0;
	/**
	 * wDesired is a target line height in pixels (0 disables it); a depth of 1 selects monochrome
	 * output and any other value selects 24-bit.
	 */
	private int wDesired = 0, depth = 1;
	/**
	 * Countdown of unread bytes that readLine decrements; the render loop stops when it reaches
	 * zero or when eof is set.
	 */
	private long bytes = 0L;
	private boolean eof = false;
	private boolean textAntiAlias = true;
	/**
	 * Maps a line number, as a string, to a Position; when present, those lines are placed at
	 * absolute page coordinates scaled by layoutUpOneOrDownMultiplier.
	 */
	private AnnotationGroup lineLayouts;
	private double layoutUpOneOrDownMultiplier = 1.0;
	/**
	 * When set, readLine puts one leading space before every line, including an empty or missing
	 * one.
	 */
	private boolean textNoSpaceFix = true;
	// 1: skip the first line, 2: skip a blank first line, 3: render the first line into the top margin
	private int renderStyle = 0;
	/**
	 * With mixed line endings, readLine skips empty lines unless this is set.
	 */
	private boolean keepEmptyLines = false;
	/**
	 * Cache from a one-character string to its GlyphEntry, used only when the textUseType1Font
	 * setting and textAntiAlias both hold; dispose clears it and sets it to null.
	 */
	Hashtable htGlyph = new Hashtable();
	/**
	 * Running x position inside distillText2BitMap; it is kept as a field so a caller can still
	 * recover the width drawn before an exception.
	 */
	private int glyphOffset = 0;
	/**
	 * Value of layoutLines' line counter when the first kept line was read, so findText numbers
	 * spacing the same way renderDocument does.
	 */
	private int layoutFirstLine = 0;

	public TextPageRenderer (String name,double widthScale,double heightScale,
			int wDesired,double fontSizeMarker,int depth, Color foreground,
			boolean textNoSpaceFix, int renderStyle, boolean keepEmptyLines)
	{
		// Stores the scaling and style choices; the text colour comes from the foreground argument
		// or, when that is null, from the theme for this name.
		this.name = name;
		this.widthScale = widthScale;
		this.heightScale = heightScale;
		this.wDesired = wDesired;
		this.fontSizeMarker = fontSizeMarker;
		this.depth = depth;
		this.textNoSpaceFix = textNoSpaceFix;
		this.renderStyle = renderStyle;
		this.keepEmptyLines = keepEmptyLines;
		if (foreground != null)
			this.color = foreground.getRGB();
		else
			this.color = ThreadUtil.getTheme(name).getTextColor().getRGB();
	}

	public void setFont (FontSpec fontSpec)
	{
		// A null argument keeps the current font; a new one only takes effect if it is set before
		// initFont runs, because initFont builds the renderer once while fm is null.
		if (fontSpec != null)
			this.font = fontSpec.copy();
	}

	public String getFontName(){ return fontName; }
	public String getFontFamily(){ return fontFamily; }
	public int getFontSize(){ return fontSize; }
	public int getLineHeight(){
		// Returns 0 until a sizing or render call has built the renderer.
		if (fm != null)
			return fm.getHeight();
		return 0;
	}

	public void setPadLines(boolean pad) { this.pad = pad; }

	public void setFixedSize (int width,int height)
	{
		// A nonzero width switches both sizing methods to this fixed page size instead of the
		// measured one.
		this.minWidth = width;  this.minHeight = height;
	}

	public void setMargins (int left,int right,int top,int bottom)
	{
		this.marginLeft = Math.max(left,0);
		this.marginRight = Math.max(right,0);
		this.marginTop = Math.max(top,0);
		this.marginBottom = Math.max(bottom,0);
	}

	public void setSpacing (int line, int ign)
	{
		// Negative pitches clamp to 0; for example, setSpacing(20, 3) with a 14-pixel font gives 6
		// blank rows after each line and, on the scaled path, one extra row after every third
		// line.
		this.intLineSpacing = Math.max(line,0);
		this.lineSpacingFrequency = ign;
	}

	public void setPageAttributes (AnnotationGroup layouts,double scaling)
	{
		// The layouts replace the normal line flow in both measuring and rendering; scaling
		// converts layout coordinates to pixels.
		this.lineLayouts = layouts;
		this.layoutUpOneOrDownMultiplier = scaling;
	}

	public final boolean loadText (BinaryReader din)
	{
		boolean isText;

		// Reads at most the first 20480 bytes with the platform default charset and classifies
		// them; the call also sets singleLineEnding and processed, and any exception yields false.
		this.text = "";
		try
		{
			din.seek(0L);
			byte[] buf = new byte[Math.min(20480,(int) din.remaining())];
			din.read(buf);
			this.text = new String(buf);
			isText = looksLikeText(this.text.toCharArray(),this.text.length());
		}
		catch (Exception ex)
		{
			isText = false;
		}
		return isText;
	}

	public final boolean looksLikeText (char[] buf,int length)
	{
	try {
		// numCR and numLF act as presence flags, not counts.
		int numNonText = 0, numCR = 0, numLF = 0;

		for (int i = 0; i < length; i++)
		{
			// Control bytes other than LF, CR and NUL count against the text; a sample is rejected
			// only when they exceed a third of it, so 11 of 30 characters fails and 10 of 30
			// passes.
			if (buf[i] < 32 && buf[i] != '\n' && buf[i] != '\r' && buf[i] != 0)
				numNonText++;

			if (buf[i] == '\r')
				numCR = 1;

			if (buf[i] == '\n')
				numLF = 1;
		}

		// singleLineEnding becomes true when the sample lacks CR, lacks LF, or lacks both; it is
		// left unchanged when both appear.
		if (numCR == 0)
			singleLineEnding = true;
		else
			if (numLF == 0)
				singleLineEnding = true;

		// processed is set before the ratio test, so sizeImage does not reload even a sample that
		// was judged not to be text.
		processed = true;
		if (numNonText > length/3)
			return false;

	} catch (Exception ex) {return false; }
		return true;
	}

	private final Graphics graphicsOf (FilterContext2 fc)
	{
		// Returns null when there is no context or component, which callers treat as "not
		// drawable" unless the viewer runs headless.
		Component comp = (fc == null) ? null : fc.getComponent();

		return createGraphics(comp);
	}

	private final Graphics createGraphics (Component comp)
	{
		Graphics g = null;

		// Takes a child copy of the component's Graphics and disposes the original; callers only
		// test the result for null and then dispose it.
		if (comp != null)
			g = comp.getGraphics();

		if (g != null)
		{
			Graphics copy = g.create();
			g.dispose();
			g = copy;
		}

		return g;
	}

	public final void sizeImage (ImageResult ii,BinaryReader din,Component compSizeTarget,
			StatusListener2 sl,boolean forceResize,int page,boolean PDFLowMem,boolean useGrowX)
	{
		try
		{
			// Measures the whole stream block by block, then sizes ii from the measured text, the
			// margins and the scales; measuring needs a Graphics from compSizeTarget or a headless
			// viewer.
			din.seek(0L);
			// The sample load decides singleLineEnding, which measureLines needs to count CR-only
			// line endings correctly.
			if (!processed)
				loadText(din);

			Graphics g = createGraphics(compSizeTarget);

			if (g != null)
				g.dispose();
			if (g != null || ViewerUtil.isHeadless())
			{
				initFont(compSizeTarget, sl);
				din.seek(0L);
				int szFile = (int) din.remaining();
				int byteCounter = 0;
				int wExtra = 0;

				width = 0;
				// Height starts at one line so that an empty stream still sizes to a single line.
				height = fm.getHeight();
				maxLineLength = 0;
				if (intLineSpacing > 0)
				{
					// For example, a pitch of 20 with a 14-pixel font leaves 6 extra rows; a
					// result of 1200 becomes 2 at the next step, and anything still above 100
					// becomes 0.
					newLineSpacing = Math.max(intLineSpacing - fm.getHeight(),0);
				}else {
					newLineSpacing = 0;}
				if (newLineSpacing > 200) newLineSpacing = newLineSpacing/600;
				if (newLineSpacing > 100) newLineSpacing = 0;

				// Resets the carried measuring state so that a second sizing call starts fresh.
				curLineLength = 0;  maxLineWidth = 0;  maxLineHeight = 0;
				lineCount = 0;
				pageCounter = 1;

				while (byteCounter < szFile)
				{
					try
					{
						int blockLength = din.read(buffer,0,szBuf);
						// pad the block end so look-ahead reads stay inside the buffer
						if (blockLength < buffer.length)
						{
							buffer[blockLength] = 'A';
							buffer[blockLength + 1] = 'A';
							buffer[blockLength + 2] = 'A';
						}

						// measureLines adds to the carried height, so its result already covers
						// every earlier block; that is why height is assigned rather than
						// maximised.
						Dimension measuredSize = measureLines(compSizeTarget, blockLength, fm.getCharWidth(), fm.getHeight(), page, PDFLowMem);
						width = Math.max(width,measuredSize.width);
						height = measuredSize.height;
						byteCounter += blockLength;
					}
					catch (Exception ex)
					{
						jiLogManager.handleException(name,ex);
					}
				}

				// A final line with no line ending and more than one cell adds one more line of
				// height.
				if (curLineLength > 1) height += fm.getHeight();
				// wExtra stays 0 in this method, so the width is at least two character widths.
				width = Math.max(width, wExtra + 2 * fm.getCharWidth());
				sized = true;
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(name,ex);
		}

		if (ii != null)
		{
			if (minWidth != 0)
			{
				// For example, marginLeft 10, scaled text width 500 and minWidth 400 give xShift
				// 110 and a page 510 wide.
				if (!useGrowX)
					xShift = Math.max(marginLeft + (int) Math.ceil(width * widthScale) - minWidth,0);

				ii.setWidth(minWidth + xShift);
				ii.setHeight(minHeight);
			}
			else
			{
				int newW = marginLeft + marginRight + (int) (width * widthScale);
				int newH = marginTop + marginBottom + (int) (height * heightScale);

				double wMultiplier = 1.0;
				// Without forceResize, the image only grows; when textKeepAspect is on, a width
				// change from 400 to 600 sets wMultiplier to 1.5, so a height of 800 becomes 1200
				// unless the measured height is larger.
				if (forceResize || ii.getWidth() < newW)
				{
					int oldW = ii.getWidth();
					ii.setWidth(newW);
					if (PropertyAccess.isEnabled(name,ViewerSettings.textKeepAspect))
						wMultiplier = (double) newW / oldW;
				}

				if (forceResize || ii.getHeight() < newH || wMultiplier != 1.0)
				{
					int hNew = (int) (ii.getHeight() * wMultiplier);
					if (hNew < newH)
						ii.setHeight(newH);
					else
						ii.setHeight(hNew);
				}
			}
		}
	}

	public final void sizeImageByCells (ImageResult ii,BinaryReader din,Component compSizeTarget,
			StatusListener2 sl,int CellHeight,int CellWidth)
	{
		try
		{
			// Unlike sizeImage, this method needs a real Graphics from compSizeTarget; a headless
			// viewer alone does not qualify.
			Graphics g = createGraphics(compSizeTarget);

			if (g != null)
				g.dispose();
			if (g != null)
			{
				initFont(compSizeTarget, sl);
				width = 0;
				height = fm.getHeight();
				if (intLineSpacing > 0)
				{
					newLineSpacing = Math.max(intLineSpacing - fm.getHeight(),0);
				}else {
					newLineSpacing = 0;
					}
				if (newLineSpacing > 200) newLineSpacing = newLineSpacing/600;
				if (newLineSpacing > 100) newLineSpacing = 0;

				Dimension measuredSize = null;

				int lineHeight = Math.max(1,newLineSpacing);
				int calculatedHeight = CellHeight*(fm.getHeight() + lineHeight);

				curLineLength = 0;  maxLineWidth = 0;  maxLineHeight = 0;
				lineCount = 0;
				pageCounter = 1;

				// With both cell counts positive, the size comes purely from the grid and the
				// stream is not read.
				if (CellWidth > 0 && CellHeight > 0)
					measuredSize = computeGridSize(compSizeTarget,fm.getCharWidth(),fm.getHeight(),CellHeight,CellWidth,0,0);
				else
				{
					din.seek(0L);
					int szFile = (int) din.remaining();
					int byteCounter = 0;

					width = 0;
					height = fm.getHeight();
					maxLineLength = 0;
					if (intLineSpacing > 0)
					{
						newLineSpacing = Math.max(intLineSpacing - fm.getHeight(),0);
					}else {
						newLineSpacing = 0;}
					if (newLineSpacing > 200) newLineSpacing = newLineSpacing/600;
					if (newLineSpacing > 100) newLineSpacing = 0;

					curLineLength = 0;  maxLineWidth = 0;  maxLineHeight = 0;
					lineCount = 0;
					pageCounter = 1;

					while (byteCounter < szFile)
					{
						try
						{
							int blockLength = din.read(buffer,0,szBuf);
							if (blockLength < buffer.length)
							{
								buffer[blockLength] = 'A';
								buffer[blockLength + 1] = 'A';
								buffer[blockLength + 2] = 'A';
							}

							Dimension dimBlock = measureLines(compSizeTarget, blockLength,fm.getCharWidth(),fm.getHeight(),0,false);
							width = Math.max(width,dimBlock.width);
							height = dimBlock.height;
							byteCounter += blockLength;
						}
						catch (Exception ex)
						{
							jiLogManager.handleException(name,ex);
						}
					}
					// Passes the measured height and width as fallbacks for whichever count is not
					// positive; for example, CellHeight 50 with CellWidth 0 gives a height of 50
					// lines and the measured text width.
					measuredSize = computeGridSize(compSizeTarget, fm.getCharWidth(),
								fm.getHeight(), CellHeight, CellWidth, height, width);
				}
				width = Math.max(width,measuredSize.width);
				height = measuredSize.height;
				// As in sizeImage, a trailing unterminated line of more than one cell adds a line.
				if (curLineLength > 1) height += fm.getHeight();
				sized = true;
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(name,ex);
		}

		if (ii != null)
		{
			if (minWidth != 0)
			{
				// The fixed size is applied without the xShift widening that sizeImage uses.
				ii.setWidth(minWidth);
				ii.setHeight(minHeight);
			}else
			{
				// Unlike sizeImage, this sets the size even when the image was already larger.
				int newW = marginLeft + marginRight + (int) (width * widthScale);
				int newH = marginTop + marginBottom + (int) (height * heightScale);
				ii.setWidth(newW);
				ii.setHeight(newH);
			}
		}
	}

	public final int getLineCount(){
		// Includes the extra increment that each measureLines call adds after its block.
		return lineCount;
	}

	private final Dimension measureLines (Component comp,int blockLength,int w,int h,int page,boolean PDFLowMem)
	{
		// Scans buffer[k, j) and updates the carried line state; it returns the widest line so far
		// and the accumulated height, never less than one line. Each cell is the character width
		// plus 5, a tab adds 8 cells, and a printable character adds its glyph or string width
		// less 4.
		int linesMeasured = 0;
		try
		{
			int wWay = 5 + w;
			int CellSpace = Math.max(1,newLineSpacing);
			int wExtra = 0;

			// A layout entry for the current line replaces the starting x and the running y.
			if (lineLayouts != null)
			{
				Position pos = (Position) lineLayouts.get(String.valueOf(lineCount));
				if (pos != null)
				{
					wExtra = (int) (pos.getX() * layoutUpOneOrDownMultiplier);
					curLineLength = wExtra / wWay;
					maxLineHeight = (int) (pos.getY() * layoutUpOneOrDownMultiplier);
				}
			}

			int k = 0;
			int j = blockLength;
			// limit measuring to the requested form-feed separated page
			if (PDFLowMem)
			{
				// Pages are numbered from 1 and separated by form feeds (byte 12); for the buffer
				// "ab\fcd\fe" and page 2 this yields k=3 and j=5, so only "cd" is measured.
				int i = 1;
				boolean found = false;

				for (int m = 0; m < blockLength; m++)
				{
					if (!found && i == page && buffer[m] != 12)
					{
						k = m;
						found = true;
					}

					if (i == page && buffer[m] != 12)
						j = m + 1;

					if (buffer[m] == 12)
					{
						if (found)
							break;

						i++;
					}
				}
			}
			boolean blank = true;
			for (int m = k; m < j; m++)
			{
				try
				{
					if (PDFLowMem && buffer[m] == 12)
						pageCounter++;

					if (buffer[m] != '\r' && buffer[m] != '\n')
					{
						if (buffer[m] == '\t')
						{
							wExtra += 8 * wWay;
							curLineLength += 8;
						}
						else if ((buffer[m] & 0xFF) >= 32)
						{
							if ((buffer[m] & 0xFF) > 32)
								blank = false;

							// In the cached-glyph mode, widths come from rendered glyphs and a
							// glyph that cannot be found counts 28 pixels.
							if (ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias)
							{
								GlyphEntry ge = null;
								if ((buffer[m] & 0xFF) != 32)
								{
									String glyph = "" + (char) (buffer[m] & 0xFF);
									ge = (GlyphEntry) htGlyph.get(glyph);
									if (ge == null)
									{
										ge = fm.getGlyph(comp, glyph, false, false, null);
										if (ge != null)
											htGlyph.put(glyph, ge);
									}
								}
								if (ge != null)
									wExtra += ge.width - 4;
								else
									wExtra += 28;
							}
							else
							{
								wExtra += fm.getStringWidth(comp,"" + (char) (buffer[m] & 0xFF),false,null) - 4;
							}
							curLineLength++;
						}

						maxLineLength = Math.max(maxLineLength,curLineLength);
					}
					else
					{
						// When textIgnoreBlankLines is on, a blank line adds no width but still
						// adds height.
						if (!blank || !PropertyAccess.getBooleanProperty(ViewerSettings.textIgnoreBlankLines, name))
						{
							maxLineLength = Math.max(maxLineLength,curLineLength);
							maxLineWidth = Math.max(maxLineWidth,wExtra + 2 * wWay);
						}
						curLineLength = 0;
						wExtra = 0;
						// Each line end adds the font height plus at least one row, so a 14-pixel
						// font with no extra spacing advances 15 pixels.
						maxLineHeight = maxLineHeight + h + CellSpace;
						linesMeasured++;
						lineCount++;

						if (lineLayouts != null)
						{
							Position pos = (Position) lineLayouts.get(String.valueOf(lineCount));
							if (pos != null)
							{
								wExtra = (int) (pos.getX() * layoutUpOneOrDownMultiplier);
								curLineLength = wExtra / wWay;
								maxLineHeight = (int) (pos.getY() * layoutUpOneOrDownMultiplier);
							}
						}

						// Look-ahead past the last data byte stops at the 'A' sentinels. With
						// mixed endings, "a\r\r\n" counts as one line because the extra CR and the
						// LF are swallowed; with CR-only text, each extra CR counts as another
						// empty line.
						if (m < blockLength - 1)
						{
							while (buffer[m + 1] == '\r')
							{
								m++;
								if (singleLineEnding)
								{
									lineCount++;
									maxLineHeight = maxLineHeight + h + CellSpace;
								}
							}

							if (!singleLineEnding && buffer[m + 1] == '\n')
								m++;
						}
						blank = true;
					}
				}
				catch (Exception ex)
				{
					jiLogManager.handleException(name,ex);
				}
			}
			// Counts the width of the last line when it has no line ending.
			if (!blank || !PropertyAccess.getBooleanProperty(ViewerSettings.textIgnoreBlankLines, name))
				maxLineWidth = Math.max(maxLineWidth,wExtra + 2 * wWay);
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(name,ex);
		}

		// lineCount is incremented once more per call, on top of the per-line counts.
		lineCount++;
		return new Dimension(maxLineWidth,Math.max(maxLineHeight,h));
	}

	private final Dimension computeGridSize (Component comp, int w, int h,
			int numRows, int numCols, int probHeight, int probWidth)
	{
		try
		{
			// For example, 80 columns at character width 7 give (80-1)*12 = 948 pixels; 50 rows of
			// 14-pixel text with 2 spacing rows give 800; a count that is not positive falls back
			// to the measured value.
			int rW = 5 + w;

			if (numRows > 0)
				maxLineHeight = numRows * (h + newLineSpacing);
			else
				maxLineHeight = probHeight;

			if (numCols > 0)
				maxLineWidth = numCols * rW - rW;
			else
				maxLineWidth = probWidth;
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(name, ex);
		}
		return new Dimension(maxLineWidth,maxLineHeight);
	}

	public int getMaxLineLength()
	{
		return maxLineLength;}

	private final void initLayout (FilterContext2 fc, StatusListener2 sl)
	{
		// Only the component matters for building the font; the context itself is not kept.
		Component comp = (fc == null) ? null : fc.getComponent();

		initFont(comp, sl);
	}

	private final void initFont (Component comp,StatusListener2 sl)
	{
		try
		{
			// Runs once while fm is null: it picks a font, builds the renderer and records the
			// font name, family and size.
			if (fm == null)
			{
				Font csFont = null;

				if (ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias
						&& FontUtils.isFontAvailable(FontUtils.defaultFontName))
				{
					csFont = FontUtils.deriveFont(
							FontUtils.loadFont(comp, FontUtils.defaultFontName, sl, name, jiLogManager.isTrace(jiLogManager.TRACE_FILTER)),
							0 | 1, FontUtils.defaultSize, comp, name, jiLogManager.isTrace(jiLogManager.TRACE_FILTER));
					if (csFont != null)
						fontName = csFont.getName();
				}

				if (font == null)
				{
					// In the cached-glyph mode, a font chosen here also multiplies widthScale by
					// 0.6.
					if (ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias)
					{
						font = FontUtils.createFontSpec(csFont, FontUtils.resolveFontName(name,
							FontUtils.defaultFontName), textAntiAlias, name);
						widthScale *= 0.6;
					}
					else
					{
						font = FontUtils.createFontSpec(csFont, FontUtils.defaultFontName, false, name);
					}
				}
				fm = FontUtils.createRenderer(comp, sl, name, font, 1.0,
						ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias);
				fontFamily = FontUtils.getFamilyName();
				// The font name comes from FontUtils only when no font was loaded in the
				// cached-glyph mode above.
				if (csFont == null)
					fontName = FontUtils.getFontName();
				fontSize = FontUtils.getFontSize();
				if (ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias)
				{
					fm.setSmoothing(false);
					fm.setCacheGlyphs(true);
				}
				// For example, wDesired 20 with a 16-pixel renderer sets heightScale to 1.25 and
				// multiplies widthScale by 1.25; a fontSizeMarker of 0.8 then brings heightScale
				// back to 1.0.
				if (wDesired > 0)
				{
					heightScale = (double) wDesired / fm.getHeight();
					widthScale *= heightScale;
					if (fontSizeMarker > 0.0)
						heightScale *= fontSizeMarker;
				}
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(name,ex);
		}
	}

	private int distillText2BitMap (byte[] bitmap,char[] rows,Component comp, StatusListener2 sl, boolean handleException) throws Exception
	{
		try
		{
			// Draws the glyphs of rows side by side into bitmap, one row per h pixels with a
			// stride of width; each glyph advances its width less 4. It returns the total width,
			// or -1 after an exception unless handleException asks for a rethrow.
			glyphOffset = 0;
			int h = fm.getHeight();
			int numRows = rows.length;
			for (int m = 0; m < numRows; m++)
			{
				char c;
				if (m >= numRows) {
					c = ' ';
				} else {
					c = rows[m];
				}
				if (c >= 32) {
					int w = fm.getStringWidth(comp, "" + c, false, sl);
					GlyphEntry ge;
					if (ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias) {
						String glyph = "" + c;
						ge = (GlyphEntry) htGlyph.get(glyph);
						// A cached entry that has neither a frame nor data is dropped and rendered
						// again.
						if (ge != null && ge.frame == null && ge.data == null) {
							htGlyph.remove(glyph);
							ge = null;
						}
						if (ge == null) {
							ge = fm.renderGlyph(comp, glyph,
									ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias,
									false, false, false, sl);
							if (ge != null) {
								htGlyph.put(glyph, ge);
							}
						}
					} else {
						ge = fm.renderGlyph(comp, "" + c,
								ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias,
								false, false, false, sl);
					}
					if (ge.frame != null) {
						try
						{
							for (int l = 0; l < h; l++)
							{
								byte[] tag = ge.frame.readLine(l);
								int d = l * width;
								// Copies only the first w-4 columns of each glyph row, which
								// matches the advance; the frame path also stops at the end of the
								// row it reads.
								for (int f = 0; f < w - 4; f++)
								{
									if (f < tag.length) bitmap[glyphOffset + f + d] = tag[f];
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					} else {
						try
						{
							byte[] bmTag = ge.data;
							for (int i = 0; i < h; i++)
							{
								int d = i * width;
								int q = i * w;
								for (int f = 0; f < w - 4; f++)
								{
									bitmap[glyphOffset + f + d] = bmTag[q + f];
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					glyphOffset += w - 4;
				}
			}
			return glyphOffset;
		} catch (Exception ex) {
			jiLogManager.handleException(name,ex);
			if (handleException) {
				throw ex;
			}
			return -1;
		}
	}

	// builds the source/target index tables used to scale a rendered text line
	private void getBitMapMappings (ImageBounds bmMap,int maxDimWideRez,int maxdimLengthRez)
	{
		// Builds the scaling tables only while they are null, so one ImageBounds must serve a
		// single render with unchanged scales. When shrinking, the tables map each source row or
		// column to its target; when enlarging, they map each target to its source. For example,
		// heightScale 0.5 with stride 800 puts source row 5 at target offset 2*800 = 1600.
		int h = fm.getHeight();
		if (widthScale != 1.0 || heightScale != 1.0)
		{
		try {

			if (heightScale < 1.0)
			{
				if (bmMap.indexStart == null)
				{
					bmMap.indexStart = new int[h];
					bmMap.sourceRowStart = new int[h];

					for (int i = 0; i < h; i++)
					{
						bmMap.indexStart[i] = (int) (i * heightScale) * maxDimWideRez;
						bmMap.sourceRowStart[i] = i * width;
					}
				}
				if (widthScale < 1.0)
				{
					if (bmMap.lineStart == null)
					{
						bmMap.lineStart = new int[width];
						// Target columns are capped at the last column of the target row.
						int ri = maxDimWideRez - 1;
						for (int i = 0; i < width; i++)
							bmMap.lineStart[i] = Math.min((int) (i * widthScale),ri);
					}
				}
				else if (bmMap.lineEnd == null)
				{
					bmMap.lineEnd = new int[maxDimWideRez];
					for (int i = 0; i < maxDimWideRez; i++)
						bmMap.lineEnd[i] = (int) (i / widthScale);
				}
			}
			else
			{
				if (bmMap.indexStart == null)
				{
					bmMap.indexStart = new int[maxdimLengthRez];
					bmMap.sourceRowStart = new int[maxdimLengthRez];

					for (int i = 0; i < maxdimLengthRez; i++)
					{
						bmMap.indexStart[i] = i * maxDimWideRez;
						bmMap.sourceRowStart[i] = (int) (i / heightScale) * width;
					}
				}
				if (widthScale < 1.0)
				{
					if (bmMap.lineStart == null)
					{
						bmMap.lineStart = new int[width];

						int ri = maxDimWideRez - 1;
						for (int i = 0; i < width; i++)
							bmMap.lineStart[i] = Math.min((int) (i * widthScale),ri);
					}
				}else if (bmMap.lineEnd == null)
				{
					bmMap.lineEnd = new int[maxDimWideRez];

					for (int i = 0; i < maxDimWideRez; i++)
						bmMap.lineEnd[i] = (int) (i / widthScale);
				}
			}
		}catch(Exception e){}
	} }


	/**
	 * Scales the source bitmap into target by OR-ing pixels, so any
	 * inked source pixel inks its target. With no scaling the source is returned as is. target
	 * is never cleared here; the caller must blank it between lines.
	 */
	private byte[] altBmSize (byte[] target,byte[] source,int maxDimWideRez,int maxdimLengthRez,ImageBounds bmMap)
	{
		// The source always has h rows with a stride of width, matching the line bitmap that
		// renderDocument fills.
		int h = fm.getHeight();
		getBitMapMappings(bmMap, maxDimWideRez, maxdimLengthRez);
		if (widthScale == 1.0 && heightScale == 1.0)
			return source;

		// A null target is allocated at the full stride by the scaled line height.
		if (target == null)
			target = new byte[maxDimWideRez * maxdimLengthRez];
		try {
		if (heightScale < 1.0)
		{
			if (widthScale < 1.0)
			{
				// Shrinking ORs several source pixels into one target pixel, so a thin stroke
				// survives; for example, two source rows that map to target row 2 both ink it.
				for (int j = 0; j < h; j++)
					for (int i = 0; i < width; i++)
						target[bmMap.lineStart[i] + bmMap.indexStart[j]] |= source[i + bmMap.sourceRowStart[j]];
			}else
			{
				for (int j = 0; j < h; j++)
					for (int i = 0; i < maxDimWideRez; i++)
						target[i + bmMap.indexStart[j]] |= source[bmMap.lineEnd[i] + bmMap.sourceRowStart[j]];
			}
		}
		else if (widthScale < 1.0)
		{
			for (int j = 0; j < maxdimLengthRez; j++)
				for (int i = 0; i < width; i++)
					target[bmMap.lineStart[i] + bmMap.indexStart[j]] |= source[i + bmMap.sourceRowStart[j]];
		}else
		{
			for (int j = 0; j < maxdimLengthRez; j++)
				for (int i = 0; i < maxDimWideRez; i++)
					target[i + bmMap.indexStart[j]] |= source[bmMap.lineEnd[i] + bmMap.sourceRowStart[j]];
		}
	}catch (Exception e)
	{}
	return target;
	}

	public final void renderDocument (BinaryReader stream,ImageCanvas ic,ImageResult ii,
		StatusListener2 sl, FilterContext2 fc) throws Exception
	{
		// Renders the page: top margin, then one line at a time, then the bottom margin and any
		// padding up to minHeight, reporting progress to sl; it relies on width and height from an
		// earlier sizing call.
		cancelled.set(false);

		// Progress is reported in steps of at least 5 percent, starting from -1 so the first
		// report comes at 4 percent.
		int curPercentageComplete = -1;
		int progressStep = 5;
		ImageBounds il = new ImageBounds();
		byte[] bmRender = null, bmBlank = null;

		try
		{
			StatusEvent se = new StatusEvent(this,4,"");
			StatusEvent sl1 = new StatusEvent(this,1,Messages.getString(315,name) + "...");

			Graphics gTest = graphicsOf(fc);
			if (gTest != null)
				gTest.dispose();
			if (gTest != null || ViewerUtil.isHeadless())
			{
				initLayout(fc, sl);

				int h = fm.getHeight();
				int imageHeight = ii.getHeight();
				int lineCounter = 0;
				int imageWidth = ii.getWidth();

				// The line total comes from the measured height and only drives the percentage.
				int totalLines = height / h;
				int rowsWritten = (int) (totalLines * heightScale);

				// Pages taller than 5000 rows start in large mode; for monochrome the canvas then
				// decides through hasAlpha, and 24-bit output never uses it.
				largeImage = imageHeight > 5000;

				if (depth == 1)
				{
					ic.saveAs(ColorMode.C_MONO,true,largeImage);
					largeImage = ic.hasAlpha();
				}
				else
				{
					largeImage = false;
					ic.saveAs(ColorMode.C_24BIT,false,largeImage);
				}

				int newLineHeight = (int) (h * heightScale);
				stream.seek(0L);
				// Slack of 10 character widths plus twice the unscaled line bitmap; for example,
				// width 600, h 16 and character width 8 give 80 + 19200 = 19280 bytes, and
				// blankLine is an all-zero copy used for clearing and for blank rows.
				byte[] iiHead = new byte[10 * fm.getCharWidth() + 2 * width * fm.getHeight()];
				byte[] blankLine = new byte[iiHead.length];

				int outputRow = 0;
				int lineWidth = 0;
				int szPending = (int) stream.remaining();

				// copy the text into a temporary file so it can be read through a character decoder
				String tempFile = CacheManager.getInstance(name).nextTempFileName();
				DataSink dos = StreamFactory.getInstance().openFile(tempFile,true,false,0,false,name);
				int szTemp = 2048;
				byte[] data = new byte[szTemp];
				// Copies in 2048-byte pieces and stops early if a read returns nothing.
				while (szPending > 0)
				{
					if (szPending < szTemp)
						szTemp = szPending;

					int bytesRead = stream.read(data,0,szTemp);
					if (bytesRead > 0)
					{
						dos.write(data,0,bytesRead);
						szPending -= bytesRead;
					}else
					{
						break;
					}
				}

				dos.close();
				// The reader buffer is clamped to between 1 and 102400 bytes, depending on the
				// temporary file's length.
				int szBuffer = (int) Math.max(1L, Math.min(102400L,FileUtils.lengthOf(tempFile,name)));

				DataSink dis = StreamFactory.getInstance().openFile(tempFile,false,true,szBuffer,false,name);

				String encoding = PropertyAccess.getString(name,ViewerSettings.textEncoding);
				if (encoding == null)
					encoding = ViewerUtil.getDefaultEncoding(name);

				SeekableInputStream sis = new SeekableInputStream(dis);

				InputStream sis2 = sis;

				// A byte-order mark, when present, is skipped and its charset replaces the
				// configured encoding.
				if (PropertyAccess.isEnabled(name,ViewerSettings.ProcessTextBOM))
				{
					BOMInputStream bom = new BOMInputStream(sis);

					if (bom.getBOM() != BOMInputStream.ByteOrderMark.NONE)
					{
						bom.skipBOM();
						encoding = bom.getBOM().getCharsetName();
					}

					sis2 = bom;
				}

				InputStreamReader isr = new InputStreamReader(sis2,encoding);
				BufferedReader br = new BufferedReader(isr,szBuffer);

				// With layouts, lines go to absolute positions, and the spacing rows and bottom
				// margin are not written.
				boolean twoWide = lineLayouts != null;

				// Render style 3 fills the top margin itself with the first line.
				if (renderStyle != 3)
				{
					try {
						for (int i = 0; i < marginTop; i++) {
							outputRow += distillText2Frame(ii, ic, blankLine, imageWidth, 1, outputRow, imageWidth, fc);
							rowsWritten++;
						}
					} catch (Exception exception) {
						jiLogManager.handleException(name, exception);
					}
				}
				rowsWritten++;
				// Counts down as readLine consumes characters.
				bytes = (int) dis.remaining();
				eof = false;
				boolean firstLine = true;
				// Style 1 reads and discards the first line before the loop.
				if (renderStyle == 1) {
					readLine(br,lineCounter);
					lineCounter++;
					firstLine = false;
				}
				while (!eof && bytes > 0 && !isCancelled())
				{
					char[] lineChars = readLine(br,lineCounter);
					if (isCancelled()) break;
					if (firstLine)
					{
						// A lone space counts as blank because readLine can put one space before
						// an empty line.
						boolean blankText = lineChars == null || lineChars.length == 0 || (lineChars.length == 1 && lineChars[0] == ' ');
						if (renderStyle == 2)
						{
							if (blankText)
							{
								lineCounter++;
								firstLine = false;
								continue;
							}
						}
						else if (renderStyle == 3)
						{
							// If the scaled line is taller than the margin, the middle marginTop
							// rows are copied; for example, a 20-row line in a 10-row margin uses
							// rows 5 to 14. Otherwise the margin gets blank rows first, so a
							// 30-row margin gets 10 blank rows and then the 20-row line.
							if (!blankText)
							{
								try {
									lineWidth = distillText2BitMap(iiHead, lineChars, fc == null ? null : fc.getComponent(), sl, false);
								} catch (Exception e) {
									// After a glyph failure, the width drawn so far is still used.
									lineWidth = glyphOffset;
								}
							}

							byte[] lineBitmap = null;
							boolean isData = false;
							if (lineWidth > 0) {
								lineBitmap = altBmSize(bmRender, iiHead, imageWidth, newLineHeight, il);
								isData = true;
							}

							if (newLineHeight > marginTop && isData) {
								if (marginTop > 0) {
									byte[] marginRows = new byte[marginTop * imageWidth];
									System.arraycopy(lineBitmap, (newLineHeight - marginTop) / 2 * imageWidth, marginRows, 0, marginTop * imageWidth);
									outputRow += distillText2Frame(ii, ic, marginRows, (int) (lineWidth * widthScale), marginTop, outputRow, imageWidth, fc);
								}
							} else {
								int ht = marginTop;
								if (isData) ht -= newLineHeight;

								for (int i = 0; i < ht; i++)
								{
									outputRow += distillText2Frame(ii, ic, blankLine, imageWidth, 1, outputRow, imageWidth, fc);
									rowsWritten++;
								}

								if (isData) {
									outputRow += distillText2Frame(ii, ic, lineBitmap, (int) (lineWidth * widthScale), newLineHeight, outputRow, imageWidth, fc);
									rowsWritten++;
								}
							}
							lineCounter++;
							firstLine = false;
							continue;
						}
					}
					firstLine = false;

					if (twoWide)
					{
						// Blank rows fill down to the layout's y, and the layout's x becomes
						// leading spaces; for example, x 120 with character width 8 and scale 1
						// gives 15 spaces.
						Position lPos = (Position) lineLayouts.get(String.valueOf(lineCounter));
						if (lPos != null)
						{
							int rowsToSkip = (int) (lPos.getY() * layoutUpOneOrDownMultiplier - outputRow);
							for (int i = 0; i < rowsToSkip; i++)
							{
								outputRow += distillText2Frame(ii, ic, blankLine, imageWidth, 1, outputRow, imageWidth, fc);
								rowsWritten++;
								totalLines++;
							}

							int shift = (int) (lPos.getX() * layoutUpOneOrDownMultiplier / (fm.getCharWidth() * widthScale));
							char[] slideShift = new char[shift + lineChars.length];
							for (int i = 0; i < shift; i++) slideShift[i] = ' ';
							System.arraycopy(lineChars,0,slideShift,shift,lineChars.length);
							lineChars = slideShift;
						}
					}
					if ((pad || Messages.isRightToLeft(name)) && !twoWide)
					{
						// Right-aligns the line to one cell past the longest line; for example, a
						// longest line of 40 and a line of 30 give 11 leading spaces.
						int gOff = Math.max(0, 1 + maxLineLength - lineChars.length);
						char[] paddedChars = new char[gOff + lineChars.length];
						for (int i = 0; i < gOff; i++) {
							paddedChars[i] = ' ';
						}
						System.arraycopy(lineChars,0,paddedChars,gOff,lineChars.length);
						lineChars = paddedChars;
					}
					if (ii.substituteFields)
					{
						// Each placeholder is first replaced by the ImageResult's value and then,
						// if any is still present, by "-"; the result is cut to maxLineChars.
						String spacedLineText = ViewerUtil.replaceAll(ViewerUtil.replaceAll(ViewerUtil.replaceAll(
								ViewerUtil.replaceAll(ViewerUtil.replaceAll(ViewerUtil.replaceAll(new String(lineChars),
								"<user>", ii.userName), "<user>", "-"), "<description>", ii.description),
								"<description>", "-"), "<page>", "" + ii.pageNumber), "<page>", "-");
						if (ii.displayFileName != null)
							spacedLineText = ViewerUtil.replaceAll(spacedLineText, "< file>", "" + ii.displayFileName);
						else if (ii.fileName != null)
							spacedLineText = ViewerUtil.replaceAll(spacedLineText, "< file>", "" + ii.fileName);
						spacedLineText = ViewerUtil.replaceAll(spacedLineText, "< file>", "-");
						if (fc instanceof Document2) {
							spacedLineText = ThreadUtil.replaceVariables(spacedLineText, ((Document2) fc).getVariables());
						}
						if (spacedLineText.length() > ii.maxLineChars) {
							spacedLineText = spacedLineText.substring(0,ii.maxLineChars);
						}

						lineChars = spacedLineText.toCharArray();
					}

					// The counter is incremented before drawing, so progress and shouldSpaceLine
					// see line numbers starting at 1.
					lineCounter++;
					int fe = lineChars.length;
					Component comp = (fc == null) ? null : fc.getComponent();
					lineWidth = 0;
					try
					{
						try
						{
							// Same glyph drawing as distillText2BitMap, into iiHead with a stride
							// of width.
							for (int m = 0; m < fe; m++)
							{
								char c;
								if (m >= fe)
									c = ' ';
								else
									c = lineChars[m];

								if (c >= 32)
								{
									int w = fm.getStringWidth(comp, "" + c, false, sl);

									GlyphEntry ge;
									if (ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias)
									{
										String glyph = "" + c;
										ge = (GlyphEntry) htGlyph.get(glyph);
										if (ge != null && ge.frame == null && ge.data == null)
										{
											htGlyph.remove(glyph);
											ge = null;
										}

										if (ge == null)
										{
											ge = fm.renderGlyph(comp, glyph,
													ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias,
													false, false, false, sl);
											if (ge != null)
												htGlyph.put(glyph, ge);
										}
									}else
									{
										ge = fm.renderGlyph(comp, "" + c,
												ViewerSettings.getInstance(name).isSet(ViewerSettings.textUseType1Font) && textAntiAlias,
												false, false, false, sl);
									}

									if (ge.frame != null)
									{
										try
										{
											for (int i = 0; i < h; i++)
											{
												byte[] tag = ge.frame.readLine(i);
												int d = i * width;
												for (int f = 0; f < w - 4; f++)
												{
													if (f < tag.length)
														iiHead[lineWidth + f + d] = tag[f];
												}
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}else {
										try
										{
											byte[] bmTag = ge.data;

											for (int i = 0; i < h; i++)
											{
												int d = i * width;
												int q = i * w;
												for (int f = 0; f < w - 4; f++)
												{
													iiHead[lineWidth + f + d] = bmTag[q + f];
												}
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}

									lineWidth += w - 4;
								}
							}
						}
						catch (Exception ex)
						{
							jiLogManager.handleException(name,ex);
							// Glyph failures are only logged for the first 100 lines; after that
							// the rethrow reaches the outer catch, which ends the render loop.
							if (lineCounter > 100) throw ex;
						}

						// Unscaled output writes h rows straight from iiHead and then clears it by
						// copying blankLine over it.
						if (widthScale == 1.0 && heightScale == 1.0)
						{
							outputRow += distillText2Frame(ii,ic,iiHead,lineWidth,h,outputRow,width,fc);
							System.arraycopy(blankLine,0,iiHead,0,blankLine.length);

							try
							{
								if (newLineSpacing > 0 && !twoWide)
									for (int i = 0; i < newLineSpacing; i++)
									{
										outputRow += distillText2Frame(ii,ic,blankLine,imageWidth,1,outputRow,imageWidth,fc);
										rowsWritten++;
									}
							}
							catch (Exception ex) {
								jiLogManager.handleException(name,ex);
							}
						} else {
							// bmRender is allocated once; because altBmSize ORs into it, it is
							// zeroed from bmBlank after every line.
							if (bmRender == null)
								bmRender = new byte[imageWidth * newLineHeight];

							try
							{
								bmRender = altBmSize(bmRender, iiHead,imageWidth,newLineHeight,il);
							}
							catch (Exception ex2)
							{
							}

							// A line that drew nothing still takes its full scaled height as blank
							// rows.
							if (lineWidth == 0)
							{
								try {
									for (int i = 0; i < newLineHeight; i++) {
										outputRow += distillText2Frame(ii, ic, blankLine,imageWidth,1,outputRow,imageWidth,fc);
										rowsWritten++;
									}
								} catch (Exception exception) {
									jiLogManager.handleException(name,exception);
								}
							}
							else
							{
								outputRow += distillText2Frame(ii,ic,bmRender,(int) (lineWidth * widthScale),newLineHeight,outputRow,imageWidth,fc);
							}

							if (bmBlank == null)
							{
								bmBlank = new byte[bmRender.length];
								for (int i = 0; i < bmBlank.length; i++)
									bmBlank[i] = 0;
							}
							System.arraycopy(bmBlank,0,bmRender,0,bmBlank.length);

							try
							{
								if (!twoWide) {
									if (newLineSpacing > 0) {
										for (int i = 0; i < newLineSpacing; i++) {
											outputRow += distillText2Frame(ii, ic, blankLine,imageWidth,1,outputRow,imageWidth,fc);
											rowsWritten++;
										}
									}
									// On the scaled path, shouldSpaceLine can add one more blank
									// row after this line.
									if (shouldSpaceLine(lineCounter)) {
										outputRow += distillText2Frame(ii, ic, blankLine,imageWidth,1,outputRow,imageWidth,fc);
										rowsWritten++;
									}
								}
							}
							catch (Exception ex)
							{
								jiLogManager.handleException(name,ex);
							}
						}
						if (sl != null)
						{
							int percentageComplete = 100 * lineCounter / Math.max(totalLines, 1);
							if (percentageComplete != curPercentageComplete
									&& percentageComplete >= curPercentageComplete + progressStep)
							{
								sl.statusChanged(sl1);
								curPercentageComplete = percentageComplete;
								se.setMessage("" + percentageComplete);
								sl.statusChanged(se);
							}
						}
					}
					catch (Exception ex)
					{
						// Any other exception in a line stops the render but keeps the rows
						// already written.
						break;
					}
				}

				try
				{
					if (!twoWide) {
						for (int i = 0; i < marginBottom; i++)
						{
							outputRow += distillText2Frame(ii, ic, blankLine,imageWidth,1,outputRow,imageWidth,fc);
							rowsWritten++;
						}
					}
				} catch (Exception exception) {
					jiLogManager.handleException(name,exception);
				}

				// Pads with blank rows until the fixed minimum height is reached.
				if (minHeight > 0)
					for (; outputRow < minHeight; rowsWritten++)
					{
						outputRow += distillText2Frame(ii,ic,blankLine,imageWidth,1,outputRow,imageWidth,fc);
					}

				if (sl != null)
				{
					se.setMessage("100");
					sl.statusChanged(se);
				}

				try
				{
					// Closes the readers and deletes the temporary copy; a failure here is only
					// logged.
					if (sis != null)
						sis.close();

					if (br != null)
						br.close();

					if (isr != null)
						isr.close();

					if (dis != null)
						dis.close();

					if (tempFile != null)
						FileUtils.deleteFile(tempFile,name);
				}
				catch (Exception ex)
				{
					jiLogManager.handleException(name,ex);
				}
			}

			// Clears the status text and resets the progress to 0 after rendering.
			if (sl != null)
			{
				sl1.setMessage("");
				sl.statusChanged(sl1);

				se.setMessage("0");
				sl.statusChanged(se);
			}
		}
		catch (Exception ex)
		{
			// rendering failures end the rendering without notification
		}
	}

	private boolean shouldSpaceLine(int lineCounter) {
		if (lineSpacingFrequency > 0) {
			return (lineCounter % lineSpacingFrequency) == 0;
		}
		if (lineSpacingFrequency < 0) {
			// a negative frequency spaces every line except each n-th one
			return (lineCounter % -lineSpacingFrequency) != 0;
		}
		return false;
	}

	// blank rows renderDocument writes after a rendered line, without layouts
	private int spacingAfter(int lineCounter) {
		if (lineLayouts != null)
			return 0;
		int rows = Math.max(newLineSpacing, 0);
		if ((widthScale != 1.0 || heightScale != 1.0) && shouldSpaceLine(lineCounter))
			rows++;
		return rows;
	}

	/**
	 * Sets htGlyph to null after clearing it, so dispose must be the last use of this renderer's
	 * glyph cache.
	 */
	private final void releaseGlyphCache() {
		try {
			if (htGlyph != null) {
				htGlyph.clear();
				htGlyph = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
		}
	}

	private final char[] readLine (BufferedReader br, int curLineS)
	{
		// Reads one line and expands each tab to eight spaces; it returns null only when
		// cancelled.
		String ret = "";

		try
		{
			ret = "";

			if (!singleLineEnding)
			{
				// With mixed endings, characters are read up to LF and a CR is kept as a
				// character, which draws nothing because it is below 32.
				while (!isCancelled())
				{
					int len = br.read();
					if (len == '\n')
					{
						bytes -= 1L;
						// An empty line is skipped and reading goes on to the next LF, unless
						// keepEmptyLines is set.
						if (ret.length() == 0 && !keepEmptyLines)
							continue;
						break;
					}
					if (len < 0)
					{
						// At end of stream, any partial text read so far is still returned with
						// eof set.
						eof = true;
						break;
					}
					bytes -= 1L;
					ret = ret + (char) len;
				}
			}else {
				// In single-ending mode, readLine splits on CR, LF or CRLF, and only the text
				// length is subtracted from bytes.
				ret = br.readLine();
				if (ret != null)
					bytes -= (long) ret.length();
			}
			if (ret != null) {
				int l = ret.length();
				char[] lar = ret.toCharArray();
				ret = "";

				for (int n = 0; n < l && !isCancelled(); n++) {
					if (lar[n] == '\t')
						ret = ret + "        ";
					else
						ret = ret + lar[n];
				}
			}else {
				// A missing line sets eof and then returns a lone space or an empty array.
				eof = true;
			}

			if (isCancelled()) return null;
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(name,ex);
		}
		if (textNoSpaceFix) {
			if (ret == null) return " ".toCharArray();
			return (" " + ret).toCharArray();
		}
		if (ret == null) return new char[0];
		return ret.toCharArray();
	}

	/**
	 * The places of term in the text, laid out as renderDocument lays the lines (layoutLines): one
	 * rectangle in page pixels a match, on its line's rows, from the width of the characters before
	 * it to the end of the last one it covers. Column layouts and padded lines are not measured.
	 */
	public final java.util.Vector<java.awt.geom.Rectangle2D> findText (BinaryReader stream, String term,
		boolean caseSensitive, boolean wholeWord, FilterContext2 fc, StatusListener2 sl) throws Exception
	{
		java.util.Vector<java.awt.geom.Rectangle2D> found = new java.util.Vector<java.awt.geom.Rectangle2D>();
		// An empty or null term gives an empty result without touching the stream.
		if (term == null || term.length() == 0)
			return found;
		java.util.List<char[]> lines = layoutLines(stream, fc, sl);
		Component comp = (fc == null) ? null : fc.getComponent();
		int lineHeight = (int) (fm.getHeight() * heightScale);
		String key = caseSensitive ? term : term.toLowerCase();
		// Numbering starts where renderDocument's does, so spacingAfter matches the rows actually
		// written.
		int lineCounter = layoutFirstLine;
		// Style 3 draws its first line inside the top margin, so rows start at 0.
		int row = renderStyle != 3 ? marginTop : 0;
		for (char[] line : lines)
		{
			String text = caseSensitive ? new String(line) : new String(line).toLowerCase();
			// The search resumes one character after each match, so overlapping matches are all
			// found; "aa" in "aaa" matches at 0 and at 1.
			for (int at = text.indexOf(key); at >= 0; at = text.indexOf(key, at + 1))
			{
				int end = at + key.length();
				// For a whole-word search, a letter or digit right before or after the match
				// rejects it.
				if (wholeWord && ((at > 0 && Character.isLetterOrDigit(text.charAt(at - 1)))
						|| (end < text.length() && Character.isLetterOrDigit(text.charAt(end)))))
					continue;
				// The leading space that readLine may add is part of line, as it is when drawn, so
				// x includes its width.
				double x = marginLeft + widthOf(line, 0, at, comp, sl) * widthScale;
				double w = widthOf(line, at, end, comp, sl) * widthScale;
				found.add(new java.awt.geom.Rectangle2D.Double(x, row, w, lineHeight));
			}
			row += lineHeight + spacingAfter(lineCounter++);
		}
		return found;
	}

	/** A word of a line: a run of characters that are not white space. */
	private static final java.util.regex.Pattern WORD = java.util.regex.Pattern.compile("\\S+");

	/** The words of the text, each with its box in page pixels, measured as findText measures a match. */
	public final java.util.ArrayList<app.filter.SearchHit> findWords (BinaryReader stream, FilterContext2 fc,
		StatusListener2 sl) throws Exception
	{
		java.util.ArrayList<app.filter.SearchHit> words = new java.util.ArrayList<app.filter.SearchHit>();
		java.util.List<char[]> lines = layoutLines(stream, fc, sl);
		Component comp = (fc == null) ? null : fc.getComponent();
		int lineHeight = (int) (fm.getHeight() * heightScale);
		int row = renderStyle != 3 ? marginTop : 0;
		for (char[] line : lines)
		{
			// Boxes are measured with widthOf in the same way as findText's matches.
			java.util.regex.Matcher word = WORD.matcher(new String(line));
			while (word.find())
			{
				app.filter.SearchHit hit = new app.filter.SearchHit();
				hit.setBounds(new java.awt.Rectangle((int) (marginLeft + widthOf(line, 0, word.start(), comp, sl) * widthScale),
						row, (int) (widthOf(line, word.start(), word.end(), comp, sl) * widthScale), lineHeight));
				hit.setKeywords(word.group());
				words.add(hit);
			}
			row += lineHeight;
		}
		return words;
	}

	/**
	 * The lines of the text in the stream as renderDocument lays them (render styles 0 to 2: below
	 * the top margin, one line of h * heightScale rows after another), with the layout's font set up.
	 */
	private java.util.List<char[]> layoutLines (BinaryReader stream, FilterContext2 fc, StatusListener2 sl) throws Exception
	{
		// Building the font first guarantees fm is ready when the callers read its height.
		initLayout(fc, sl);
		stream.seek(0L);
		// Loads the whole stream into memory, looping over short reads until a read returns
		// nothing.
		byte[] data = new byte[(int) stream.remaining()];
		int size = 0;
		while (size < data.length)
		{
			int n = stream.read(data, size, data.length - size);
			if (n <= 0)
				break;
			size += n;
		}
		String encoding = PropertyAccess.getString(name, ViewerSettings.textEncoding);
		if (encoding == null)
			encoding = ViewerUtil.getDefaultEncoding(name);
		BufferedReader br = new BufferedReader(new InputStreamReader(new java.io.ByteArrayInputStream(data, 0, size), encoding));
		// Sets the countdown so that readLine and the loop stop at the end of the text.
		bytes = size;
		eof = false;

		java.util.List<char[]> lines = new java.util.ArrayList<char[]>();
		int lineCounter = 0;
		// Styles 1 and 2 drop their first line here, as renderDocument does.
		if (renderStyle == 1)
		{
			readLine(br, lineCounter);
			lineCounter++;
		}
		boolean firstLine = true;
		while (!eof && bytes > 0 && !isCancelled())
		{
			char[] line = readLine(br, lineCounter);
			lineCounter++;
			// A null line means the read was cancelled.
			if (line == null)
				break;
			boolean blank = line.length == 0 || (line.length == 1 && line[0] == ' ');
			if (firstLine && renderStyle == 2 && blank)
			{
				firstLine = false;
				continue;
			}
			firstLine = false;
			if (lines.isEmpty())
				layoutFirstLine = lineCounter;
			lines.add(line);
		}
		return lines;
	}

	/**
	 * The drawn width of the characters from start to end: each glyph advances its width less 4,
	 * as renderDocument places them (control characters take none).
	 */
	private int widthOf (char[] line, int start, int end, Component comp, StatusListener2 sl)
	{
		// For example, " ab" with a 6-pixel space and 10-pixel letters gives (6-4) + (10-4) +
		// (10-4) = 14.
		int w = 0;
		for (int m = start; m < end && m < line.length; m++)
		{
			if (line[m] >= 32)
				w += fm.getStringWidth(comp, "" + line[m], false, sl) - 4;
		}
		return w;
	}

	// run-length encodes the given bitmap rows and writes them to the canvas
	private final int distillText2Frame (ImageResult ii,ImageCanvas ic,byte[] bm,int w,int hgt,
		int byteOffsetStart,int wid,Object frame) throws Exception
	{
		// Encodes hgt rows of bm (row stride wid, the first w bytes of each row) as alternating
		// runs that start with a zero run, where a nonzero byte is ink. A row beginning with ink
		// starts with a zero-length run, and isGap is true when the next run is ink. For example,
		// bytes 0,0,1,1,0 with wid 8 and no margins give runs 2,2,1,0,3.
		int rowIndex = byteOffsetStart;
		int rSize = w * 2;

		// A zero width writes nothing, yet still returns hgt, so callers advance their row count.
		if (rSize == 0) return hgt;

		if (rowBuffer == null)
			rowBuffer = new short[rSize];
		if (largeImage && rowBufferInt == null)
			rowBufferInt = new int[rSize];

		int currentRow = 0;
		short length = 1;

		for (int row = 0; row < hgt; row++)
		{
			int rowStart = row * wid;
			int all = 0;
			int rowOne = bm[rowStart];
			boolean isGap = false;
			if (marginLeft != 0)
			{
				int i = currentRow + 2;
				while (i > rowBuffer.length - 1)
				{
					short[] rowDataNew = new short[rowBuffer.length + rSize];
					System.arraycopy(rowBuffer,0,rowDataNew,0,rowBuffer.length);
					rowBuffer = rowDataNew;
				}
				// The left margin becomes a zero run followed by an empty ink run, which keeps the
				// alternation unchanged.
				rowBuffer[currentRow++] = (short) marginLeft;
				rowBuffer[currentRow++] = 0;
			}

			if (rowOne != 0)
			{
				rowBuffer[currentRow++] = 0;
				isGap = true;
			}

			for (int j = 1; j < w; j++)
			{
				try
				{
					int i = rowStart + j;
					if (i < bm.length)
					{
						int value = bm[i] & 0xFF;
						if (value != rowOne)
						{
							all += length;
							while (currentRow > rowBuffer.length - 1)
							{
								short[] rowDataNew = new short[rowBuffer.length + rSize];
								System.arraycopy(rowBuffer,0,rowDataNew,0,rowBuffer.length);
								rowBuffer = rowDataNew;
							}
							rowBuffer[currentRow++] = length;
							rowOne = value;
							length = 1;
							isGap = !isGap;
						}else {
							length++;
						}
					}
				}catch (Exception ex){
					jiLogManager.handleException(name,ex);
				}
			}
			// length is at least 1 here, so the last run is always written.
			if (length > 0) {
				try {
					while (currentRow > rowBuffer.length - 1) {
						short[] rowDataNew = new short[rowBuffer.length + rSize];
						System.arraycopy(rowBuffer, 0, rowDataNew, 0, rowBuffer.length);
						rowBuffer = rowDataNew;
					}
					rowBuffer[currentRow++] = length;
					all += length;
					isGap = !isGap;
				} catch (Exception ex2) {
					jiLogManager.handleException(name,ex2);
				}
			}
			if (marginRight != 0) {
				try {
					int i = currentRow + 4;
					while (i > rowBuffer.length - 1) {
						short[] rowDataNew = new short[rowBuffer.length + rSize];
						System.arraycopy(rowBuffer, 0, rowDataNew, 0, rowBuffer.length);
						rowBuffer = rowDataNew;
					}
					// The right margin is written as an empty ink run followed by a zero run, with
					// an empty zero run first when needed to keep the alternation.
					if (!isGap) {
						rowBuffer[currentRow++] = 0;
						isGap = !isGap;
					}
					rowBuffer[currentRow++] = 0;
					rowBuffer[currentRow++] = (short) marginRight;
				} catch (Exception ex3) {
					jiLogManager.handleException(name,ex3);
				}
			}
			try
			{
				// Whatever is left of the row up to wid is filled with a zero run, preceded by an
				// empty ink run when one is due.
				if (all < wid) {
					while (currentRow > rowBuffer.length - 1) {
						short[] rowDataNew = new short[rowBuffer.length + rSize];
						System.arraycopy(rowBuffer, 0, rowDataNew, 0, rowBuffer.length);
						rowBuffer = rowDataNew;
					}

					if (isGap) {
						rowBuffer[currentRow++] = 0;
						rowBuffer[currentRow++] = (short) (wid - all);
					} else {
						rowBuffer[currentRow++] = (short) (wid - all);
					}
				}

				if (depth == 1) {
					// Tiled canvases receive xShift as their x offset, and large images are
					// written as int runs.
					if (ic.isTiled()) ic.setXOffset(xShift);
					if (largeImage) {
						if (ic.isTiled()) {
							short[] ret = ic.readShorts(rowBuffer, currentRow, rowIndex);
							int l = ret.length;
							while (l > rowBufferInt.length - 1)
								rowBufferInt = new int[l + rSize];

							for (int i = 0; i < l; i++) rowBufferInt[i] = ret[i];
							ic.putRunsInt(rowBufferInt,l,rowIndex,false, true);
						} else {
							while (currentRow > rowBufferInt.length - 1)
								rowBufferInt = new int[currentRow + rSize];

							for (int i = 0; i < currentRow; i++) {
								rowBufferInt[i] = rowBuffer[i];
							}

							ic.putRunsInt(rowBufferInt, currentRow, rowIndex, false, true);
						}
					} else {
						ic.writeShortRow(rowIndex, rowBuffer, currentRow);
					}
				} else {
					// 24-bit output expands the runs into pixels, painting ink in color and
					// everything else opaque white.
					byte[] data = ViewerUtil.decodeRuns(rowBuffer, ii.getWidth(), -1, xShift);
					int[] argb = new int[data.length];
					int end = Math.min(data.length, argb.length);
					for (int i = 0; i < end; i++)
					{
						if (data[i] != 0)
							argb[i] = color;
						else
							argb[i] = 0xFFFFFFFF;
					}
					ic.putPixels(argb,1 * ii.getWidth(),rowIndex,rowIndex,true);
				}
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(name,ex);
			}
			// Each bitmap row becomes the next canvas row, and the row buffer and run length
			// restart.
			rowIndex++;
			currentRow = 0;
			length = 1;
		}

		return hgt;
	}

	public final void cancel ()
	{
		try
		{
			// The flag is set only when ThreadUtil allows cancelling; the render loop sees it at
			// its next line.
			if (ThreadUtil.isCancelAllowed())
				cancelled.set(true);
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(name,ex);
		}
	}

	public final void dispose (ImageResult ii)
	{
		// Afterwards fm is null, so the next sizing or render builds a new renderer.
		releaseGlyphCache();
		rowBuffer = null;
		rowBufferInt = null;
		fm = null;
	}

	private boolean isCancelled()
	{
		// Cancelled either by cancel() or by the viewer's load flag for this name.
		return cancelled.get() || ViewerUtil.isLoadFlagOne(name);
	}

	/**
	 * Scaling lookup tables that getBitMapMappings builds lazily; renderDocument creates one per
	 * render and passes it to every altBmSize call.
	 */
	private class ImageBounds
	{
		int[] lineEnd;
		int[] lineStart;
		int[] sourceRowStart;
		int[] indexStart;
	}

}
