/*
 * Lays out a string of code points for an annotation and, when asked, paints it into a LineBytes
 * image. renderText works in passes over the caller's arrays xb, yb, widthb and heightb. A layout
 * pass measures each code point with the font renderer and wraps rows at the image edge or the
 * annotation box. An alignment pass then shifts rows right or to the center, and a paint pass
 * copies glyph rows into a row buffer or straight into the bitmap. A last pass scales every slot
 * by the zoom and writes the overall bounds into imageRect, while adjustForRotation reshapes the
 * rectangles used by the image-edge wrap test and reportProgress forwards progress to a listener.
 */
package font;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import app.annotate.AnnotationContext;
import ji.annotate.api.Annotation;
import ui.awt.AwtRectangle;
import ui.awt.LongDimension;
import app.document.ViewerConfig;
import app.document.ViewerSettings;
import app.image.LineBytes;
import ji.res.Messages;
import ji.res.TextResources;
import app.util.CommonUtil;
import app.util.PropertyAccess;
import app.util.TextBreaker;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * class to convert text to an image buffer. lays out the text depending
 * on the params and sends the image buffer and any associated data back
 * to the caller.
 */
public class TextRenderer
{
  // divisor applied to the renderer's line height to get the line cushion
  public static int scale = 4;

  /**
   * Packed RGB passed to renderer.setColor with the selected run's start and end, so only the
   * selected part of a multibyte run is laid out in this color; the color is reset with -1, -1
   * right after layout.
   */
  private static final int highlightRgb = new Color(23, 63, 109).getRGB();

  /**
   * lays out the text, wrapping it at the boundaries of the annotation and the
   * image, and, if requested, renders it into an image buffer.
   */
  protected static final RenderResult renderText(LineBytes bitmapin,
                                                 String text,
                                                 ji.font.api.TextRenderer renderer,
                                                 int rotate,
                                                 int options,
                                                 double zoomfactor,
                                                 Dimension pageSize,
                                                 Dimension returnInt,
                                                 Rectangle imageRect,
                                                 Rectangle returnRect,
                                                 boolean invert,
                                                 int[] xb,
                                                 int[] yb,
                                                 int[] widthb,
                                                 int[] heightb,
                                                 String[] nameb,
                                                 int selectStart,
                                                 int selectEnd,
                                                 boolean draw,
                                                 StatusListener2 listener,
                                                 AnnotationContext docHandler,
                                                 String session,
                                                 boolean allowTransparent,
                                                 Dimension imageSize,
                                                 double scalex,
                                                 LongDimension boxDimension,
                                                 double xBox,
                                                 double yBox,
                                                 LongDimension unscaledBoxDimension,
                                                 Annotation annotation,
                                                 int annotationOrientation,
                                                 double scaleW,
                                                 double scaleH,
                                                 boolean bold,
                                                 boolean italic,
                                                 int leftRightBalance,
                                                 int topBottomBalance,
                                                 boolean appendRenderStart,
                                                 ImageFactory imageFactory)
          throws Exception
  {
    // Read before the bounds pass at the end overwrites imageRect with the laid-out extent; the
    // clip test adds this x to the pen position when checking it against the scaled image width.
    // imageRect, pageSize, returnInt and returnRect are all written by this method, so the caller
    // reads results from them.
    int startX = imageRect.x;
    AwtRectangle actualAnnotBoundary = annotation.getBounds();
    int roffset = 0;
    int goffset = 0;
    int boffset = 0;
    int aoffset = 0;
    // multibyte picks the code point split and the paint path: when true, each row is measured and
    // laid out as one run; when false, each code point is measured and laid out alone. It is also
    // turned on below for an underlined or enabled renderer.
    boolean multibyte = Messages.isTextMode(session);
    // wraplow decides whether an overflowing row with no break point before it still starts a new
    // row. It stays true except in text mode with letterWrapDynamicText off, where such a row
    // keeps growing past the edge.
    boolean wraplow = true;
    if (Messages.isTextMode(session)) {
      if (!PropertyAccess.getBooleanProperty(ViewerSettings.letterWrapDynamicText, session)) {
        wraplow = false;
      }
    }

    // A positive registry scale multiplies the zoom, for example zoom 0.5 with scale 2 gives 1.0;
    // zero or a negative scale leaves the zoom as given.
    double dscale = FontRegistry.getScale();
    if (renderer.isUnderlined() || renderer.isEnabled()) {
      multibyte = true;
    }

    // you have the correct rotated boundary dimensions of the image so let's unrotate the width and height to make this thing work
    switch (rotate) {
      // The swap writes to the width and height fields of the objects the caller passed in, so the
      // caller sees them swapped after the call.
      case 90:
      case 270:
        if (boxDimension != null) {
          long temp = boxDimension.width;
          boxDimension.width = boxDimension.height;
          boxDimension.height = temp;
        }
        if (unscaledBoxDimension != null) {
          long temp = unscaledBoxDimension.width;
          unscaledBoxDimension.width = unscaledBoxDimension.height;
          unscaledBoxDimension.height = temp;
        }
        break;
      default:
        break;
    }
    // Here new objects are built, so this second swap stays local; with rotate 90 and an
    // annotation rotation of 90 the local box ends up in its first orientation while the caller's
    // objects keep the first swap.
    if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
      switch (annotation.getAnnotationRotation()) {
        case 90:
        case 270:
          if (boxDimension != null) {
            boxDimension = new LongDimension(boxDimension.height, boxDimension.width);
          }
          if (unscaledBoxDimension != null) {
            unscaledBoxDimension = new LongDimension(unscaledBoxDimension.height, unscaledBoxDimension.width);
          }
          break;
        default:
          break;
      }
    }

    if (dscale > 0)
      zoomfactor = zoomfactor * dscale;

    GlyphEntry fontItem = new GlyphEntry();

    // An empty string becomes a single space before layout.
    if (TextUtil.isEmpty(text)) {
      text = " ";
    }

    // In the multibyte path the UTF-16 length is never below the code point count, so every index
    // up to len fits in isValidj.
    boolean[] isValidj = null;
    boolean[] breakj = null;
    if (!TextUtil.isEmpty(text))
      isValidj = new boolean[text.length() + 1];

    // When the renderer is null, layout and painting are skipped and the method returns null.
    if (!TextUtil.isEmpty(text) && renderer != null) {

      boolean letterWrap;
      // Letter wrap comes from the lowest bit of options and, with allowResizeRotatedAnnotation
      // set, also from the lowest bit of the annotation's options. Without letter wrap the clip
      // test also hides code points past the image's right edge.
      if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation))
        letterWrap = ((options & 0x1) > 0) || ((annotation.getOptions() & 0x1) > 0) ? true : false;
      else
        letterWrap = ((options & 0x1) > 0);

      // Break data is only built when wrapping is not limited to spaces; when breakj is null the
      // backward scans below fall back to spaces.
      if (!PropertyAccess.getBooleanProperty(ViewerSettings.textannotationLineWrapOnSpacesOnly, session))
        breakj = TextBreaker.breakPositions(text, CommonUtil.parseLocale(session), false, session);

      int len;
      int[] textCodePoints; //text to be rendered as codepoints
      // len counts entries in textCodePoints, and every per-character array is indexed by that
      // position, not by UTF-16 index.
      if (multibyte) {
        len = TextUtil.countCodePoints(text);
        textCodePoints = TextUtil.toCodePoints(text);
      } else {
        textCodePoints = TextResources.splitText(text, session, false);
        len = textCodePoints.length;
      }
      StringBuilder currentReading = new StringBuilder();

      int lineWidth = 0;
      int maxLineWidth = 0;
      // Example: a renderer line height of 40 with scale 4 gives 10, while a height of 12 gives 3,
      // raised to the floor of 4. lineVSpacing is the running text height and grows by one spacing
      // per row; the pen and the row start half a line height in, for example at (5, 5) for a line
      // height of 10.
      int lineHeight = renderer.getLineHeight() / scale;
      if (lineHeight < scale)
        lineHeight = scale;
      int lineVSpacing = renderer.getSpacing() + lineHeight;
      int lineHStartPos = lineHeight / 2;
      int columnVStartPos = lineHeight / 2;

      int xstart = 0;
      boolean autowrap = PropertyAccess.getBooleanProperty(ViewerSettings.annotationAutoWrap, session);

      // endOfRowb marks each code point that begins a wrapped row. Alignment treats a marked index
      // as the first of a new row and the paint pass flushes the previous row there; newlines are
      // never marked.
      boolean[] endOfRowb = new boolean[textCodePoints.length];

      // get the cushion
      int roffset1 = (renderer.measureWidth(docHandler, "W", false, listener) - 4) / 4;
      int topmargin = (renderer.getSpacing() - 4) / 4;

      // check the rotation to see what direction the text is going in
      int directionOffset = annotationOrientation - annotation.getAnnotationRotation();
      while (directionOffset < 0) {
        directionOffset += 360;
      }

      // Without a box, autowrap is turned off for any annotation rotation, direction offset or
      // rotation offset.
      if (boxDimension == null) {
        // without a box only unrotated annotations are wrapped
        if (annotation.getAnnotationRotation() != 0.0) {
          autowrap = false;
        }
        if (directionOffset != 0) {
          autowrap = false;
        }
        if (annotation.getRotationOffset() != 0) {
          autowrap = false;
        }
      }

      // virtual, built from the annotation bounds, gives the row rectangle its origin; actual is
      // the page image scaled by scaleW and scaleH from the origin.
      AwtRectangle virtual = null;
      if (actualAnnotBoundary != null) {
        virtual = new AwtRectangle(actualAnnotBoundary);
      }
      AwtRectangle actual = null;
      if (imageSize != null) {
        actual = new AwtRectangle(0L, 0L, (int) (imageSize.width * scaleW), (int) (imageSize.height * scaleH));
      }
      boolean rotateAlign = false;
      boolean first = true;
      int docrotation = docHandler.getRotation();
      int rotationOffset = annotation.getRotationOffset();
      int annotationRotation = annotation.getAnnotationRotation();
      int forcedLines = 0;
      boolean wordforword = false;
      int singleWord = 0;
      // Layout pass. j can move backward: a wrap jumps it to the break point and the forced-line
      // case restarts it at 0 once, so later slots are written again with their new positions.
      for (int j = 0; j < len; j++) {
        isValidj[j] = true;

        // Each slot first gets the spacing as height and the current pen and row as position; the
        // guards let these three arrays be shorter than the text at this step.
        if (j < heightb.length)
          heightb[j] = renderer.getSpacing();
        if (j < xb.length)
          xb[j] = lineHStartPos;
        if (j < yb.length)
          yb[j] = columnVStartPos;
        boolean letterWrapOverride = false;

        // clip at the boundary of the box and the image
        if (docHandler != null && docHandler.getDocumentConfig().isSet(ViewerSettings.annotationTextClip)) {
          try {
            if (boxDimension != null && unscaledBoxDimension != null &&
                    xBox > 0.0 && yBox > 0.0 && annotation != null) {

              if ((int) (java.lang.Math.ceil(columnVStartPos * scalex)) > unscaledBoxDimension.height) {
                isValidj[j] = false;
              } else if (!letterWrap && (int) (java.lang.Math.ceil(lineHStartPos * scalex) + startX) > imageSize.width * scaleW) {
                isValidj[j] = false;
              }
            }
          } catch (Exception e) {
            jiLogManager.handleException(session, e);
          }
        }
        // Each carriage return and each line feed moves to a new row one spacing lower and
        // restarts the pen, so a CR LF pair advances two rows; the slot gets zero width.
        if ((textCodePoints[j] == '\n' || textCodePoints[j] == '\r')) {
          lineWidth = 0;
          lineVSpacing = lineVSpacing + renderer.getSpacing();
          columnVStartPos += renderer.getSpacing();
          lineHStartPos = lineHeight / 2;
          if (j < widthb.length) {
            widthb[j] = 0;
          }
        } else {
          currentReading.setLength(0);
          currentReading.appendCodePoint(textCodePoints[j]);
          // Each code point is measured alone, less the same 4 as the cushion.
          int nextCharWidth = renderer.measureWidth(docHandler, currentReading.toString(), multibyte, listener) - 4;

          // Image-edge wrap test. It runs from the second code point on, and also for the first
          // when resize of rotated annotations is on, the document and offset are unrotated and
          // the annotation is at 270 or 180.
          if (autowrap && actualAnnotBoundary != null && imageSize != null && ((j > 0)
                  || (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)
                  && (docrotation == 0 && rotationOffset == 0)
                  && (annotationRotation == 270 || annotationRotation == 180)))) {

            boolean needsBreak = false;
            boolean lineforlineforward = false;

            //we have a real annotation boundary & image size so let's do a more accurate calculation
            AwtRectangle stringBounds = new AwtRectangle(virtual.x, virtual.y, (long) (scalex * (lineWidth + nextCharWidth + roffset1)), (long) (scalex * (lineVSpacing + renderer.getSpacing() + topmargin)));

            AwtRectangle[] rectarray = {actual, stringBounds};
            //actual is the whole document image
            //virtual is the area on which we are allowed to write

            adjustForRotation(session, imageSize, unscaledBoxDimension, annotation, scaleW, scaleH, docrotation, rotationOffset, annotationRotation, rectarray);

            // Keeping the returned image rectangle is stable across iterations, since
            // adjustForRotation only ever replaces it with one rebuilt from imageSize.
            actual = rectarray[0];

            AwtRectangle bounds2 = rectarray[1];
            // If the row rectangle runs outside the image on any edge, the intersection differs
            // from it and a break is requested; the rotated-resize settings lift that request for
            // offset or rotated annotations.
            AwtRectangle temp = actual.intersection(bounds2);
            if (temp.x != bounds2.x) {
              needsBreak = true;
              if (rotationOffset != 0) {
                if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation) ||
                        ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeAnnotationRotatedDocument)) {
                  needsBreak = false;
                }
              }
            }
            if (temp.y != bounds2.y) {
              needsBreak = true;
              if (rotationOffset != 0) {
                if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation) ||
                        ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeAnnotationRotatedDocument)) {
                  needsBreak = false;
                }
              }
            }
            if (temp.width != bounds2.width) {
              needsBreak = true;
              if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
                if (rotationOffset == 0 && annotationRotation == 90) {
                  needsBreak = false;
                } else if ((docrotation == 0 && rotationOffset == 0)
                        && annotationRotation == 270) {
                  needsBreak = false;
                  lineforlineforward = true;
                  // Forced lines count how many spacings the overflow covers, plus one; for
                  // example an overflow of 300 - 240 = 60 with spacing 20 and scalex 1 gives 4.
                  forcedLines = (int) ((bounds2.width - temp.width) / ((double) renderer.getSpacing() * scalex) + 1);
                } else if ((docrotation == 0 && rotationOffset == 0)
                        && annotationRotation == 180) {
                  needsBreak = false;
                  wordforword = true;
                  // singleWord is the overflow in layout units; once wordforword is set it stays
                  // on for the rest of the layout.
                  singleWord = (int) ((bounds2.width - temp.width) / scalex);
                }

                if ((rotationOffset != 0) || (docrotation != 0 && annotationRotation != 0)) {
                  if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation) ||
                          ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeAnnotationRotatedDocument)) {
                    needsBreak = false;
                  }
                }
              }
            }
            if (wordforword) {

              // In word-for-word mode the box width over the zoom becomes the row limit and the
              // code point moves right by the overflow while it still fits; for example x 10,
              // shift 30 and width 8 fit under a limit of 100, otherwise a break is requested.
              if (boxDimension.width / zoomfactor > 0)
                maxLineWidth = (int) (boxDimension.width / zoomfactor);
              if (xb[j] + singleWord + nextCharWidth < maxLineWidth)
                xb[j] = xb[j] + singleWord;
              else
                needsBreak = true;
            }
            if (needsBreak) {

              // from character being tested, go backward till find a break, stopping at the start of the row
              int breakIndex = -1;
              // Scan back from the character before the one that overflowed and look for a break
              // point. The loop stops at k > 0, so a row is never broken before index 1. With
              // break data, only positions flagged in breakj count as break points. Without it, a
              // space or a zero code point counts. Reaching the start of a row or a newline ends
              // the scan with breakIndex still -1, which means no break point was found.
              for (int k = j - 1; k > 0; k--) {

                if (breakj != null && breakj.length > k) {
                  if (breakj[k]) {
                    breakIndex = k + 1;
                    break;
                  } else if (!endOfRowb[k] && textCodePoints[k] != '\n') {
                    continue;
                  }
                } else if (textCodePoints[k] == ' ' || textCodePoints[k] == 0) {
                  breakIndex = k + 1;
                  break;
                } else if (!endOfRowb[k] && textCodePoints[k] != '\n') {
                  continue;
                }
                break;
              }

              // With a break point, j moves to it and that code point is measured again; the code
              // points after it are laid out again on the new row by the following iterations.
              if (breakIndex > 0) {
                j = breakIndex;
                currentReading.setLength(0);
                currentReading.appendCodePoint(textCodePoints[j]);
                nextCharWidth = renderer.measureWidth(docHandler, currentReading.toString(), multibyte, listener) - 4;
              }

              // A new row starts when a break point was found, when wraplow is set, or when there
              // is no unscaled box; otherwise the row goes on past the edge.
              if (wraplow || breakIndex > 0 || unscaledBoxDimension == null) {
                // reset the current width to start of the line
                lineWidth = 0;
                columnVStartPos = columnVStartPos + renderer.getSpacing();
                lineHStartPos = lineHeight / 2;
                yb[j] = columnVStartPos;
                xb[j] = lineHStartPos;
                endOfRowb[j] = true;
                if (unscaledBoxDimension != null) {
                  // While the new row is inside the box it stays visible and the text height
                  // grows; past the box only growable annotations keep growing, so a fixed-height
                  // annotation keeps its height.
                  if (columnVStartPos < unscaledBoxDimension.height) {
                    isValidj[j] = true; // visible
                    lineVSpacing += renderer.getSpacing();
                  } else if (!annotation.isFixedHeight()) {
                    lineVSpacing += renderer.getSpacing();
                  }
                } else {
                  if (annotation.isFixedHeight()) {
                    isValidj[j] = true; // visible
                  }
                  lineVSpacing += renderer.getSpacing();
                }
              }
            }
            // Once per layout, the forced-line case sends the pen back to the first code point,
            // shifted down by forcedLines rows, and lays the whole text out again from there;
            // first stops a second restart. For example 4 forced lines at spacing 20 move the
            // first row down by 80.
            if (lineforlineforward && first) {
              // start over at the first character, shifted down by the forced lines
              j = 0;
              lineHStartPos = lineHeight / 2;
              columnVStartPos += (forcedLines * renderer.getSpacing());

              xb[j] = lineHStartPos;
              yb[j] = columnVStartPos;
              endOfRowb[j] = true;
              lineWidth = 0;
              if (unscaledBoxDimension != null) {
                if (columnVStartPos < unscaledBoxDimension.height) {
                  isValidj[j] = true; // visible
                  lineVSpacing = lineVSpacing + (forcedLines * renderer.getSpacing());
                } else if (!annotation.isFixedHeight()) {
                  lineVSpacing += (forcedLines * renderer.getSpacing());
                }
              }
              first = false;
            }
          }
          // Box-width wrap test in zoomed units, with half the cushion; fixed-height annotations
          // get a sixteenth of the code point width as slack. Example: row 200, code point 16,
          // half cushion 5 and slack 1 give 220, which at zoom 0.5 is 110 and exceeds a box of
          // 100, so the row wraps.
          if (autowrap && boxDimension != null && xBox > 0.0 && ((j > 0)
                  || (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)
                  && (docrotation == 0 && rotationOffset == 0)
                  && annotationRotation == 270))) {

            int cuttoff = 0;
            if (annotation.isFixedHeight()) {
              cuttoff = (int) ((double) nextCharWidth / 16);
            }
            if ((int) (zoomfactor * (lineWidth + nextCharWidth + (roffset1 / 2) - cuttoff)) > (int) boxDimension.width) {

              // go backward till find a break, stopping at the start of the row
              int breakIndex = -1;
              // Same backward scan as the image-edge test, except that without break data only a
              // space counts, not a zero code point.
              for (int k = j - 1; k > 0; k--) {
                if (breakj != null && breakj.length > k) {
                  if (breakj[k]) {
                    breakIndex = k + 1;
                    break;
                  } else if (!endOfRowb[k] && textCodePoints[k] != '\n') {
                    continue;
                  }
                } else if (textCodePoints[k] == ' ') {
                  breakIndex = k + 1;
                  break;
                } else if (!endOfRowb[k] && textCodePoints[k] != '\n') {
                  continue;
                }
                break;
              }

              if (breakIndex > 0) {
                j = breakIndex;
                currentReading.setLength(0);
                currentReading.appendCodePoint(textCodePoints[j]);
                nextCharWidth = renderer.measureWidth(docHandler, currentReading.toString(), multibyte, listener) - 4;
              }
              // Unlike the image-edge test, without wraplow a row with no break point is not
              // broken here, even without an unscaled box.
              if (wraplow || breakIndex > 0) {
                // reset the current width to start of the line
                lineWidth = 0;

                // adjust the start of the line to the current line
                columnVStartPos += renderer.getSpacing();
                yb[j] = columnVStartPos;
                lineHStartPos = lineHeight / 2;
                xb[j] = lineHStartPos;
                if (unscaledBoxDimension != null) {
                  if (columnVStartPos < unscaledBoxDimension.height) {
                    isValidj[j] = true; // visible
                    lineVSpacing += renderer.getSpacing();
                  } else {
                    if (!annotation.isFixedHeight())
                      lineVSpacing += renderer.getSpacing();
                  }
                } else {
                  if (annotation.isFixedHeight()) {
                    isValidj[j] = true; // visible
                  }
                  lineVSpacing += renderer.getSpacing();
                }
                endOfRowb[j] = true;
                // A space that starts the new row takes no width, so the row begins flush at its
                // start.
                if (textCodePoints[j] == ' ')
                  nextCharWidth = 0; // don't include space
              }
            }
          }
          // The width is recorded after any wrap, so the slot at j reflects the code point it now
          // holds.
          if (j < widthb.length) {
            widthb[j] = nextCharWidth;
          }
          lineHStartPos = lineHStartPos + nextCharWidth;
          lineWidth = lineWidth + nextCharWidth;
        }
        // maxLineWidth keeps the widest row seen, before zoom; it later sizes the image and the
        // alignment target.
        if (lineWidth > maxLineWidth) {
          maxLineWidth = lineWidth;
        }
      }
      // With appendRenderStart the last slot of each array holds the pen position after the last
      // code point, with zero width. Failures here are printed and ignored.
      if (appendRenderStart) {
        try {
          xb[xb.length - 1] = lineHStartPos;
          yb[xb.length - 1] = columnVStartPos;
          heightb[xb.length - 1] = renderer.getSpacing();
          widthb[xb.length - 1] = 0;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // That last slot is hidden when the final row lies below the box.
      try {
        if (boxDimension != null && unscaledBoxDimension != null &&
                xBox > 0.0 && yBox > 0.0) {
          if (columnVStartPos > unscaledBoxDimension.height) {
            isValidj[xb.length - 1] = false;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // move is the left margin, half a line height, taken off each row's free space when
      // aligning.
      int move = lineHeight / 2;
      int adjustAlignment = 0;
      boolean center = false;

      // With rotated-document resize and letter wrap the balance is forced to 1, which selects the
      // shifted alignment.
      if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeAnnotationRotatedDocument) && letterWrap) {
        leftRightBalance = 1;
      }
      switch (leftRightBalance) {
        // right align
        case 1:
          adjustAlignment = 1;
          break;
        default:
          break;
      }

      // For auto-sized documents the top-bottom balance decides instead: 0 and 1 pick unshifted or
      // shifted rows, swapped in fixed mode and for appended text with rotated-document resize and
      // letter wrap, and 2 centers. Other values keep the choice made from leftRightBalance.
      if (CommonUtil.isAutoSized(docHandler.getDocumentConfig())) {
        switch (topBottomBalance) {
          // left align
          case 0:
            if (Messages.isFixedMode(session)) {
              adjustAlignment = 1;
            } else {
              if (appendRenderStart && ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeAnnotationRotatedDocument) && letterWrap) {
                adjustAlignment = 1;
              } else {
                adjustAlignment = 0;
              }
            }
            center = false;
            break;
          // right align
          case 1:
            if (Messages.isFixedMode(session)) {
              adjustAlignment = 0;
            } else if (appendRenderStart && ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeAnnotationRotatedDocument) && letterWrap) {
              adjustAlignment = 0;
            } else {
              adjustAlignment = 1;
            }
            center = false;
            break;
          // center align
          case 2:
            center = true;
            adjustAlignment = 0;
            break;
          default:
            break;
        }
      }

      // linediff is the box width in layout units, for example 150 at zoom 0.5 gives 300; it is
      // the alignment target and the paint pass uses it for the last slot's start.
      int linediff = 0;
      if (boxDimension != null && boxDimension.width != 0 && zoomfactor != 0)
        linediff = (int) (boxDimension.width / zoomfactor);


      if (adjustAlignment != 0 || center) {

        // When the box lies partly outside the image, the target becomes the visible width times
        // xBox over the zoom.
        if (linediff > 0)
          maxLineWidth = linediff;

        if (unscaledBoxDimension == null)
          unscaledBoxDimension = new LongDimension(actualAnnotBoundary.width, actualAnnotBoundary.height);

        AwtRectangle bounds = new AwtRectangle(actualAnnotBoundary.x, actualAnnotBoundary.y, unscaledBoxDimension.width, unscaledBoxDimension.height);
        AwtRectangle temp = actual.intersection(bounds);
        if (temp.width != bounds.width) {
          maxLineWidth = (int) (temp.width * xBox / zoomfactor);
        }

        int previous = 0;
        // Each row ends at a newline, whose own slot is the row's last, or just before a code
        // point marked in endOfRowb. The free space is the target less the right edge of the last
        // code point and the margin, for example 200 - (120 + 10) - 5 = 65, halved to 32 when
        // centering. previous moves past the newline, or onto the marked code point that starts
        // the next row.
        for (int j = 0; j < xb.length - (appendRenderStart ? 1 : 0); j++) {

          //if its not a record separator
          boolean value = false;

          if ((textCodePoints[j] == '\n' || textCodePoints[j] == '\r')) {
            value = true;
          }

          if (value || endOfRowb[j]) {

            int lastIndex = j;
            if (endOfRowb[j])
              lastIndex = j - 1;

            int diff = 0;

            diff = maxLineWidth - (xb[lastIndex] + widthb[lastIndex]) - move;

            if (center) {
              diff /= 2;
            }

            boolean foundSpace = false;
            // Only the last character of the row, lastIndex, is checked for a space, because
            // foundSpace is set on the first pass either way. A trailing space's width is added to
            // the shift and then zeroed. Every character back to previous moves right by diff, and
            // positions are clamped at 0.
            for (int k = lastIndex; k >= previous; k--) {
              if (!foundSpace && textCodePoints[k] == ' ') {
                diff = diff + widthb[k];
                widthb[k] = 0;
                foundSpace = true;
              } else {
                foundSpace = true;
              }
              xb[k] = (xb[k] + diff);
              if (xb[k] < 0) {
                xb[k] = 0;
              }
            }
            if (value) {
              previous = j + 1;
            } else {
              previous = j;
            }
          }
        }
        // last one cannot be trusted
        if (xb != null && xb.length > 0) {

          // The final row has no newline or mark after it, so it is shifted here from previous
          // through the end of the arrays, including any trailing slot, with the free space
          // measured from the last slot.
          int diff = maxLineWidth - (xb[xb.length - 1] + widthb[xb.length - 1]) - move;

          if (center)
            diff /= 2;

          for (int k = xb.length - 1; k >= previous; k--) {
            xb[k] = xb[k] + diff;
            if (xb[k] < 0) {
              xb[k] = 0;
            }
          }
        }
      }

      // Painting starts at the first slot's x, or at the margin when there are no slots.
      int skipx = 0;
      if (xb.length > 0) {
        skipx += xb[0];
      } else {
        skipx += move;
      }
      // The image is the widest row plus a line height plus 2 wide and the text height tall, for
      // example 200 + 10 + 2 = 212.
      int capImageWidth = maxLineWidth + lineHeight + 2;
      int capImageHeight = lineVSpacing;

      // A fixed-height annotation without a box gets a box built from the layout size times the
      // zoom, so the clipping below applies; fixed-height images also gain one renderer line
      // height in width.
      if (boxDimension == null && annotation.isFixedHeight()) {
        // need to fake it since we don't know how long it'll be yet
        xBox = (int) (zoomfactor * (capImageWidth));
        yBox = (int) (zoomfactor * (lineVSpacing));
        boxDimension = new LongDimension((int) xBox, (int) yBox);
        capImageWidth = capImageWidth + renderer.getLineHeight();
      } else if (annotation.isFixedHeight()) {
        capImageWidth = capImageWidth + renderer.getLineHeight();
      }

      // tempImageWidth keeps the width before clipping; it is the row stride of the row buffer and
      // the width passed when storing its rows.
      int tempImageWidth = capImageWidth;
      // clip to unscaled size
      if (boxDimension != null && xBox > 0.0 && yBox > 0.0) {
        // Clip to the box size over the zoom, never below 1; for example a width of 212 with a box
        // of 150 at zoom 0.5 stays 212 because the limit is 300.
        capImageWidth = Math.max(Math.min(capImageWidth, (int) ((boxDimension.width / zoomfactor))), 1);
        capImageHeight = Math.max(Math.min(capImageHeight, (int) ((boxDimension.height / zoomfactor))), 1);
      }

      if (returnRect != null) {
        returnRect.width = capImageWidth;
        returnRect.height = capImageHeight;
      }

      // These sizes are still in layout units; scaling by the zoom happens after painting.
      fontItem.width = capImageWidth;
      fontItem.height = capImageHeight;
      fontItem.name = text;
      pageSize.width = fontItem.width;
      pageSize.height = fontItem.height;
      int offset = 0;
      int cursor = skipx;
      int imageY = 0;
      int vPos = 0;
      LineBytes fontMap = null;
      int maxRow = 0;
      // row buffer the text is rendered into and a blank buffer used to clear it
      byte[] spanData = null;
      byte[] undoBuffer = null;

      // One row buffer holds a band one spacing tall across the full unclipped width.
      int size = tempImageWidth * renderer.getSpacing();
      // Images are only prepared for appended rendering. A given bitmap is used as is and switches
      // painting off; otherwise a new one is made through the factory, which takes height before
      // width.
      if (appendRenderStart) {
        if (bitmapin != null) {
          fontItem.bitmap = bitmapin;
          draw = false;
        }
        if (draw) {
          if (fontItem.bitmap == null) {
            fontItem.bitmap = imageFactory.createImage(capImageHeight, capImageWidth, 1024l * 1024, session, allowTransparent, 1, false);
          }
          if (annotation != null) {
            annotation.setNeedsRedraw(false);
          }
        }
        if (fontItem.bitmap != null) {
          fontItem.bitmap.setEnabled(invert);
        }

        // Only growable annotations paint through the row buffer; undoBuffer stays all zero and is
        // copied over the row buffer after each flush to clear it. Fixed-height annotations leave
        // both null and paint glyph frames straight into the bitmap.
        if (!annotation.isFixedHeight()) {
          spanData = new byte[size];
          undoBuffer = new byte[size];
        }
      }

      // Paint pass. Rows are flushed lazily: a row's pixels go to the bitmap when the next row
      // begins, and the last row is flushed after the loop.
      for (int rendryIndex = 0; rendryIndex < len; rendryIndex++) {
        if (xb[rendryIndex] >= 0 && yb[rendryIndex] >= 0) {

          // The selection range is inclusive at both ends.
          boolean match = rendryIndex >= selectStart && rendryIndex <= selectEnd;

          int codePoint;
          if (rendryIndex >= len) {
            codePoint = ' ';
          } else {

            // A newline or a marked row start ends the current row. skipx becomes the next row's
            // starting x, taken from the following slot after a newline or from the marked slot
            // itself; the last slot uses linediff less its x.
            boolean value = (textCodePoints[rendryIndex] == '\n' || textCodePoints[rendryIndex] == '\r');

            if (!value && !endOfRowb[rendryIndex]) {
              codePoint = textCodePoints[rendryIndex];
            } else {

              fontMap = null;

              if (value) {
                if (rendryIndex == xb.length - 1) { // last one
                  skipx = linediff - xb[rendryIndex];
                } else {
                  skipx = xb[rendryIndex + 1];
                }
              } else {
                if (rendryIndex == xb.length - 1) { // last one
                  skipx = linediff - xb[rendryIndex];
                } else {
                  skipx = xb[rendryIndex];
                }
              }

              if (draw) {
                // flush the finished row into the image
                try {
                  // When bold and growable, a horizontal band of value 1 is set across the middle
                  // of the row buffer from skipx up to maxRow - 2; for example a spacing of 60
                  // gives gap 2 and rows 28 to 31.
                  boolean boldOuter = bold;
                  if (annotation.isFixedHeight()) {
                    boldOuter = false;
                  }
                  if (boldOuter) {
                    int gap = (int) (renderer.getSpacing() / 30.0);
                    int topGap = renderer.getSpacing() / 2 - gap;
                    int bottomGap = renderer.getSpacing() / 2 + gap;
                    int limit = maxRow - 1;
                    for (int f = topGap; f < bottomGap; f++) {
                      int rowNb = (f * tempImageWidth);
                      for (int c = skipx; c < limit; c++) {
                        spanData[c + rowNb] = 1;
                      }
                    }
                  }

                  if (boxDimension != null && yBox > 0.0) {
                    try {
                      if (spanData != null || fontMap != null) {
                        int finalHeight = 0;
                        // The flushed height is clipped at the image bottom: with height 100 and
                        // spacing 30, a row at 80 stores 20 lines, while a row at 90 overshoots by
                        // more than half a row, so it stores 10 lines and flags the annotation for
                        // redraw.
                        if (vPos + renderer.getSpacing() > capImageHeight + renderer.getSpacing() / 2) {
                          if (annotation != null) {
                            annotation.setNeedsRedraw(true);
                          }
                          finalHeight = capImageHeight - vPos;
                        } else if (vPos + renderer.getSpacing() > capImageHeight) {
                          finalHeight = capImageHeight - vPos;
                        } else {
                          finalHeight = renderer.getSpacing();
                        }
                        if (spanData != null) {
                          fontItem.bitmap.storeLines(vPos, spanData, tempImageWidth, finalHeight);
                        } else if (fontMap != null) {
                          byte[] bittmp = null;
                          for (int t = 0; t < finalHeight; t++) {

                            // Frame rows are shifted right by skipx into a padded row before
                            // storing.
                            if (skipx > 0) {
                              byte[] rowData = fontMap.readLine(t);
                              if (bittmp == null) {
                                //use the temp array, but fill it out
                                bittmp = new byte[Math.max(rowData.length, tempImageWidth) + skipx];
                              }
                              System.arraycopy(rowData, 0, bittmp, skipx, rowData.length);
                              fontItem.bitmap.storeLines(vPos + t, bittmp, tempImageWidth, 1);
                            } else {
                              fontItem.bitmap.storeLines(vPos + t, fontMap.readLine(t), tempImageWidth, 1);
                            }

                            reportProgress(listener, 100 * t / finalHeight, docHandler);
                          }
                        }
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  } else {
                    // Without a box the row buffer is stored maxRow wide and one spacing tall.
                    if (spanData != null) {
                      fontItem.bitmap.storeLines(vPos, spanData, maxRow, renderer.getSpacing());
                    }
                  }
                  if (spanData != null) {
                    System.arraycopy(undoBuffer, 0, spanData, 0, size);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              // After a flush the next row begins one spacing lower at skipx; in the forced-line
              // case the first row advances by forcedLines spacings to match the layout shift.
              maxRow = 0;
              if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
                if ((docrotation == 0 && rotationOffset == 0)
                        && annotationRotation == 270 && forcedLines != 0 && rendryIndex == 0) {
                  imageY += (tempImageWidth * renderer.getSpacing() * forcedLines);
                  cursor = skipx;
                  vPos += (renderer.getSpacing() * forcedLines);
                } else {
                  imageY += (tempImageWidth * renderer.getSpacing());
                  cursor = skipx;
                  vPos += renderer.getSpacing();
                }
              } else {
                imageY += (tempImageWidth * renderer.getSpacing());
                cursor = skipx;
                vPos += renderer.getSpacing();
              }

              // A newline draws nothing; a marked row start falls through and draws its own code
              // point on the new row.
              if (value || !endOfRowb[rendryIndex]) {
                continue;
              }
              codePoint = textCodePoints[rendryIndex];
            }
          }

          int glyphWidth = 0;
          StringBuilder wordReading = null;
          boolean bIsDrawableChar = false;
          int startChar = -1;
          int endChar = -1;
          // In the multibyte path the rest of the row, up to a newline or a marked row start, is
          // gathered into one run and rendryIndex moves to its end. Hidden code points are
          // skipped, and startChar and endChar give the selected part as positions within the run;
          // selected code points at positions 1 and 2 give 1 and 2, and a single one gives the
          // same value for both.
          if (multibyte) {
            wordReading = new StringBuilder();
            wordReading.appendCodePoint(textCodePoints[rendryIndex]);
            int tempChar = 0;
            if (rendryIndex >= selectStart && rendryIndex <= selectEnd)
              startChar = tempChar;
            tempChar++;
            if (isValidj[rendryIndex])
              bIsDrawableChar = true;
            // collect the rest of the row into one run
            while (rendryIndex + 1 < len && (textCodePoints[rendryIndex + 1] != '\n' && textCodePoints[rendryIndex + 1] != '\r') && !endOfRowb[rendryIndex + 1]) {
              rendryIndex++;
              if (isValidj[rendryIndex]) {

                if (rendryIndex >= selectStart && rendryIndex <= selectEnd) {
                  if (startChar < 0) {
                    startChar = tempChar;
                  } else {
                    endChar = tempChar;
                  }
                }
                wordReading.appendCodePoint(textCodePoints[rendryIndex]);
                bIsDrawableChar = true;
                tempChar++;
              }
            }
            if (startChar > -1 && endChar < 0)
              endChar = startChar;

            if (bIsDrawableChar) {
              glyphWidth = renderer.measureWidth(docHandler, wordReading.toString(), true, listener);
            }
          } else {
            bIsDrawableChar = true;
            currentReading.setLength(0);
            currentReading.appendCodePoint(codePoint);
            glyphWidth = renderer.measureWidth(docHandler, currentReading.toString(), false, listener);
          }

          // charWidth drops the same 4; glyph rows lie glyphWidth apart in the glyph data, but
          // only charWidth bytes of each are copied, and the cursor advances by charWidth.
          int charWidth = glyphWidth - 4;
          int tempChar2 = codePoint;

          if (draw) {

            int height = renderer.getSpacing();
            byte[] glyphData = null;

            if (multibyte) {
              if (bIsDrawableChar) {
                // The highlight color covers only the selected part of the run.
                renderer.setColor(highlightRgb, startChar, endChar);
                GlyphEntry item = renderer.layoutText(docHandler, wordReading.toString(), true, bold, italic, true, listener);
                if (item == null) {
                  jiLogManager.logText(session, "*** HELP! *** no font item!");
                } else {
                  renderer.setColor(highlightRgb, -1, -1);

                  // A frame is kept for row-by-row reading; otherwise the flat glyph data is
                  // copied into glyphData.
                  if (item.frame != null) {
                    fontMap = item.frame;
                  } else if (item.data != null) {
                    // not a frame so create a tmp array to copy it in
                    byte[] tmp = item.data;
                    glyphData = new byte[tmp.length];
                    System.arraycopy(tmp, 0, glyphData, 0, tmp.length);
                  }
                }
              }

            } else {
              currentReading.setLength(0);
              currentReading.appendCodePoint(tempChar2);
              GlyphEntry item = renderer.layoutText(docHandler, currentReading.toString(), false, bold, italic, false, listener);
              if (item != null) {
                if (item.frame != null) {
                  fontMap = item.frame;
                } else {
                  glyphData = new byte[item.data.length];
                  System.arraycopy(item.data, 0, glyphData, 0, glyphData.length);
                }
              }
            }

            if (bIsDrawableChar) {
              // For a selected single code point the glyph is copied and every zero byte in its
              // cell is then set to 200; copy failures are logged and the fill still runs.
              if (match && !multibyte && spanData != null) {
                // selected character: fill the empty pixels of its cell
                for (int p = 0; p < height; p++) {
                  int srcOffset = p * glyphWidth;
                  int dstOffset = p * tempImageWidth + cursor;
                  try {
                    System.arraycopy(glyphData, srcOffset, spanData, dstOffset, charWidth);
                  } catch (Exception e) {
                    jiLogManager.handleException(session, e);
                  }

                  for (int k = 0; k < charWidth; k++) {
                    if (spanData[dstOffset + k] == 0) {
                      spanData[dstOffset + k] = (byte) 200;
                    }
                  }
                }
              } else if (spanData != null) {
                // Unselected glyphs are copied row by row into the row buffer at the cursor; the
                // first failed copy ends the glyph.
                for (int p = 0; p < height; p++) {
                  int srcOffset = p * glyphWidth;
                  int dstOffset = p * tempImageWidth + cursor;
                  try {
                    System.arraycopy(glyphData, srcOffset, spanData, dstOffset, charWidth);
                  } catch (Exception e) {
                    break;
                  }
                }
              } else if (fontMap != null) {
                // Without a row buffer, frame rows go straight into the bitmap at the current row,
                // glyphWidth wide, shifted by skipx.
                byte[] paddedRow = null;
                for (int p = 0; p < height; p++) {
                  if (skipx > 0) {
                    byte[] rowData = fontMap.readLine(p);
                    if (paddedRow == null) {
                      //use the temp array, but fill it out
                      paddedRow = new byte[rowData.length + skipx];
                    }
                    System.arraycopy(rowData, 0, paddedRow, skipx, rowData.length);
                    fontItem.bitmap.storeLines(vPos + p, paddedRow, glyphWidth, 1);
                  } else {
                    fontItem.bitmap.storeLines(vPos + p, fontMap.readLine(p), glyphWidth, 1);
                  }

                  reportProgress(listener, 100 * p / height, docHandler);
                }
              }
            }

            // maxRow tracks the right edge of everything painted in the current row; it sets the
            // width of flushes and the end of the bold band.
            maxRow = Math.max(maxRow, cursor + charWidth);
          }
          cursor += charWidth;
        }
      }

      // get the last row
      if (draw && maxRow > 0 && (spanData != null || fontMap != null)) {
        try {
          int lastBlockHeight = 0;
          if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation) && forcedLines != 0) {
            lastBlockHeight = capImageHeight - vPos - (renderer.getSpacing() * forcedLines);
          } else {
            lastBlockHeight = capImageHeight - vPos - renderer.getSpacing();
          }

          lastBlockHeight = Math.min(lastBlockHeight, renderer.getSpacing());
          if (undoBuffer != null) {
            fontItem.bitmap.storeLines(vPos + renderer.getSpacing(), undoBuffer, maxRow, lastBlockHeight);
          } else {
            byte[] blank = new byte[maxRow];
            for (int k = 0; k < lastBlockHeight; k++) {
              fontItem.bitmap.storeLines((vPos + renderer.getSpacing() + k), blank, maxRow, 1);
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        try {
          boolean boldOuter = bold;
          if (annotation.isFixedHeight()) {
            boldOuter = false;
          }

          if (boldOuter) {
            int gap = (int) (renderer.getSpacing() / 30.0);
            // With annotationStrikethruSmallScale set and a zoom below 0.16, the gap becomes a
            // twentieth of the spacing, for example 3 instead of 2 for a spacing of 60.
            if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationStrikethruSmallScale, session) && zoomfactor < .16) {
              gap = (int) (renderer.getSpacing() / 10.0 / 2.0);
            }
            int topGap = renderer.getSpacing() / 2 - gap;
            int bottomGap = renderer.getSpacing() / 2 + gap;
            int limit = maxRow - 1;
            for (int f = topGap; f < bottomGap; f++) {
              int rowNb = (f * tempImageWidth);
              for (int c = skipx; c < limit; c++) {
                spanData[c + rowNb] = 1;
              }
            }
          }

          if (boxDimension != null && yBox > 0.0) {
            try {
              int finalHeight = 0;
              // Same bottom clipping and redraw flag as a flush in the middle of the text.
              if (vPos + renderer.getSpacing() > capImageHeight + renderer.getSpacing() / 2) {
                if (annotation != null) {
                  annotation.setNeedsRedraw(true);
                }
                finalHeight = capImageHeight - vPos;
              } else if (vPos + renderer.getSpacing() > capImageHeight) {
                finalHeight = capImageHeight - vPos;
              } else {
                finalHeight = renderer.getSpacing();
              }
              if (spanData != null) {
                fontItem.getBitmap().storeLines(vPos, spanData, tempImageWidth, finalHeight);
              } else if (fontMap != null) {
                byte[] paddedRow = null;
                for (int p = 0; p < finalHeight; p++) {
                  if (skipx > 0) {
                    byte[] rowData = fontMap.readLine(p);
                    if (paddedRow == null) {
                      //use the temp array, but fill it out
                      paddedRow = new byte[rowData.length + skipx];
                    }
                    System.arraycopy(rowData, 0, paddedRow, skipx, rowData.length);
                    fontItem.bitmap.storeLines(vPos + p, paddedRow, maxRow, 1);
                  } else {
                    fontItem.bitmap.storeLines(vPos + p, fontMap.readLine(p), maxRow, 1);
                  }
                  reportProgress(listener, 100 * p / finalHeight, docHandler);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else if (spanData != null) {
            fontItem.bitmap.storeLines(vPos, spanData, maxRow, renderer.getSpacing());
          } else if (fontMap != null) {
            int height = renderer.getSpacing();
            byte[] paddedRow = null;
            for (int p = 0; p < height; p++) {

              if (skipx > 0) {
                byte[] rowData = fontMap.readLine(p);
                if (paddedRow == null) {
                  //use the temp array, but fill it out
                  paddedRow = new byte[rowData.length + skipx];
                }
                System.arraycopy(rowData, 0, paddedRow, skipx, rowData.length);
                fontItem.bitmap.storeLines(vPos + p, paddedRow, maxRow, 1);
              } else {
                fontItem.bitmap.storeLines(vPos + p, fontMap.readLine(p), maxRow, 1);
              }

              reportProgress(listener, 100 * p / height, docHandler);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      try {

        // scale down to requested size
        if (zoomfactor != 0.0d) {
          if (fontItem.width <= 1 || fontItem.height <= 1) {
            if (rotate == 90 || rotate == 270) {
              int tempw = fontItem.width;
              fontItem.width = fontItem.height;
              fontItem.height = tempw;
            }
          } else {
            // Every slot and the image size are multiplied by the zoom and rounded, for example a
            // width of 212 at zoom 0.5 becomes 106; for 90 or 270 width and height are then
            // swapped.
            int finalWidth = (int) Math.round((double) fontItem.width * zoomfactor);
            int finalHeight = (int) Math.round((double) fontItem.height * zoomfactor);
            for (int i = 0; i < xb.length; i++) {
              // calculate final dimensions and location
              xb[i] = (int) Math.round(zoomfactor * xb[i]);
              yb[i] = (int) Math.round(zoomfactor * yb[i]);
              widthb[i] = (int) Math.round(zoomfactor * widthb[i]);
              heightb[i] = (int) Math.round(zoomfactor * heightb[i]);
            }

            fontItem.width = finalWidth;
            fontItem.height = finalHeight;

            if (rotate == 90 || rotate == 270) {
              int tempw = fontItem.width;
              fontItem.width = fontItem.height;
              fontItem.height = tempw;
            }
          }
          returnInt.width = fontItem.width;
          returnInt.height = fontItem.height;
        }

        if (fontItem.bitmap != null) {
          if (fontItem.width <= 1 || fontItem.height <= 1) {
            // A degenerate image keeps a zoom below 1 but gets 1.0 otherwise, so it is only
            // rotated.
            if (zoomfactor < 1)
              fontItem.bitmap.setTransform(rotate, options, zoomfactor);
            else
              fontItem.bitmap.setTransform(rotate, options, 1.0); // only a transform
          } else
            fontItem.bitmap.setTransform(rotate, options, zoomfactor);
        }


        if (fontItem.bitmap != null) {
          // The painted bitmap's bytes become the item's data.
          fontItem.data = fontItem.bitmap.readAllBytes();
        }

      } catch (Exception e) {
        e.printStackTrace();
      }

      // we now have information about the placement
      try {
        // work out the bounds
        if (xb.length > 0) {
          // The overall bounds of all slots, in zoomed units, replace imageRect, and each slot
          // gets a name when nameb is given.
          int minX = xb[0];
          int maxX = xb[0] + widthb[0];
          int minY = yb[0];
          int maxY = yb[0] + heightb[0];
          for (int n = 0; n < xb.length; n++) {
            minX = Math.min(minX, xb[n]);
            maxX = Math.max(maxX, xb[n] + widthb[n]);
            minY = Math.min(minY, yb[n]);
            maxY = Math.max(maxY, yb[n] + heightb[n]);
            if (nameb != null) { // name the character
              try {
                // The name joins the low 8 bits of the code point with the slot's position and
                // size, plus a 1002 suffix when selected. A slot with no code point, such as a
                // trailing slot past the text, throws here and gets a random number as its name.
                nameb[n] = "" + (textCodePoints[n] & 0xff) + xb[n] + yb[n] + widthb[n] + heightb[n];
                if (n >= selectStart && n <= selectEnd) {
                  nameb[n] = nameb[n] + "1002";
                }
              } catch (Exception ex) {
                nameb[n] = "" + java.lang.Math.random() * 10000.0;
              }
            }
          }
          imageRect.x = minX;
          imageRect.y = minY;
          imageRect.width = maxX - minX;
          imageRect.height = maxY - minY;

        } else {
          imageRect.x = 0;
          imageRect.y = 0;
          imageRect.width = 0;
          imageRect.height = 0;
        }

      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // Without appended rendering only the layout arrays are returned, in a font table. With it,
      // the item's data is cleared, the renderer is reset when painting, the listener gets a
      // closing status event, and the bitmap is returned.
      if (!appendRenderStart) {
        // return the layout data only
        return new RenderResult(new FontTable(xb, yb, widthb, heightb, nameb));
      } else {
        fontItem.clearData();
        if (draw) renderer.reset();
        if (listener != null) {
          listener.statusChanged(new StatusEvent(docHandler, 4, "0"));
        }
        return new RenderResult(fontItem.getBitmap());
      }

    }
    return null;
  }

  /**
   * Reshapes the two rectangles of the image-edge wrap test in place: slot 0 is the scaled image
   * and slot 1 the row rectangle, and nothing changes unless allowResizeAnnotationRotatedDocument
   * is set. For offsets 90 and 270 the image is rebuilt with width and height swapped, and the row
   * origin moves back by the box size or swaps axes. With rotated resize some cases take the
   * annotation's own size. Offset 90 on a document at 90, without rotated resize, turns (50, 30)
   * with box width 10 into (30, 40).
   */
  protected static void adjustForRotation(String session, Dimension imageSize,
                                          LongDimension unscaledBoxDimension, Annotation annotation, double scalex,
                                          double scaley, int docrotation, int rotationOffset, int annotationRotation, AwtRectangle[] rectarray) {
    if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeAnnotationRotatedDocument)) {
      if (rotationOffset == 0.0) {
        if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
          if (annotationRotation == 270) {
            rectarray[1] = new AwtRectangle(rectarray[1].x, rectarray[1].y, annotation.getWidth(), annotation.getHeight());
          } else if (annotationRotation == 180) {
            rectarray[1] = new AwtRectangle(rectarray[1].x, rectarray[1].y, annotation.getWidth(), annotation.getHeight());
          }
        }
      } else if (rotationOffset == 90.0) {
        if (docrotation != 0 && docrotation != 180) {

          rectarray[0] = new AwtRectangle(0L, 0L, (int) (imageSize.height * scaley), (int) (imageSize.width * scalex));

          if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
            if (annotationRotation == 270 || annotationRotation == 90) {
              rectarray[1] = new AwtRectangle(rectarray[1].y, rectarray[1].x - unscaledBoxDimension.width, rectarray[1].height, rectarray[1].width);
            } else {
              rectarray[1] = new AwtRectangle(rectarray[1].y, rectarray[1].x - unscaledBoxDimension.width, rectarray[1].width, rectarray[1].height);
            }
          } else {
            // only the position of the origin is changing
            rectarray[1] = new AwtRectangle(rectarray[1].y, rectarray[1].x - unscaledBoxDimension.width, rectarray[1].width, rectarray[1].height);
          }
        } else {
          rectarray[0] = new AwtRectangle(0L, 0L, (int) (imageSize.height * scaley), (int) (imageSize.width * scalex));
          if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
            if (annotationRotation != 0 && annotationRotation != 180) {
              rectarray[1] = new AwtRectangle(rectarray[1].x - annotation.getWidth(), rectarray[1].y, annotation.getWidth(), rectarray[1].height);
            } else {
              rectarray[1] = new AwtRectangle(rectarray[1].x - unscaledBoxDimension.height, rectarray[1].y, rectarray[1].height, rectarray[1].width);
            }
          } else {
            // only the position of the origin is changing
            rectarray[1] = new AwtRectangle(rectarray[1].x - unscaledBoxDimension.height, rectarray[1].y, rectarray[1].width, rectarray[1].height);
          }
        }
      } else if (rotationOffset == 180.0) {
        if ((docrotation == 90 || docrotation == 270)) {
          // only the position of the origin is changing
          rectarray[1] = new AwtRectangle(rectarray[1].x - unscaledBoxDimension.height, rectarray[1].y, rectarray[1].width, rectarray[1].height);
        } else {
          if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
            if (annotationRotation == 270 || annotationRotation == 90) {
              rectarray[1] = new AwtRectangle(rectarray[1].x - annotation.getWidth(), rectarray[1].y - unscaledBoxDimension.height, rectarray[1].height, rectarray[1].width);
            } else {
              rectarray[1] = new AwtRectangle(rectarray[1].x - unscaledBoxDimension.width, rectarray[1].y - unscaledBoxDimension.height, rectarray[1].width, rectarray[1].height);
            }
          } else {
            rectarray[1] = new AwtRectangle(rectarray[1].x - unscaledBoxDimension.width, rectarray[1].y - unscaledBoxDimension.height, rectarray[1].width, rectarray[1].height);
          }
        }
      } else if (rotationOffset == 270.0) {
        if ((docrotation == 90 || docrotation == 270)) {

          rectarray[0] = new AwtRectangle(0L, 0L, (int) (imageSize.height * scaley), (int) (imageSize.width * scalex));

          if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
            if (annotationRotation == 270 || annotationRotation == 90) {
              rectarray[1] = new AwtRectangle(rectarray[1].x, rectarray[1].y, annotation.getWidth(), annotation.getHeight());
            } else {
              rectarray[1] = new AwtRectangle(rectarray[1].y - unscaledBoxDimension.height, rectarray[1].x, rectarray[1].width, rectarray[1].height);
            }
          } else {
            // only the position of the origin is changing
            rectarray[1] = new AwtRectangle(rectarray[1].y - unscaledBoxDimension.height, rectarray[1].x, rectarray[1].width, rectarray[1].height);
          }
        } else {

          rectarray[0] = new AwtRectangle(0L, 0L, (int) (imageSize.height * scaley), (int) (imageSize.width * scalex));

          if (ViewerConfig.isBooleanSet(session, ViewerSettings.allowResizeRotatedAnnotation)) {
            if (annotationRotation == 180 || annotationRotation == 0) {
              rectarray[1] = new AwtRectangle(rectarray[1].x, rectarray[1].y, annotation.getWidth(), annotation.getHeight());
            } else {
              rectarray[1] = new AwtRectangle(rectarray[1].x, rectarray[1].y, rectarray[1].width, rectarray[1].height);
            }
          } else {
            // only the position of the origin is changing
            rectarray[1] = new AwtRectangle(rectarray[1].x, rectarray[1].y - unscaledBoxDimension.width, rectarray[1].width, rectarray[1].height);
          }
        }
      }
    }
  }

  /**
   * Sends the percentage as a string in a status event with the given source, for example row 5 of
   * 20 reports 25; nothing is sent without a listener.
   */
  public static final void reportProgress(StatusListener2 listener,
                                          int progress, Object server) {
    // report % done
    if (listener != null) {
      listener.statusChanged(new StatusEvent(server, 4, "" + progress));
    }
  }

  /**
   * results returned from the renderText method
   */
  static protected class RenderResult {

    /**
     * Exactly one of image and font is set, chosen by the constructor used, and the other is null;
     * the private constructors are reachable only from the enclosing class.
     */
    protected final LineBytes image;
    protected final FontTable font;

    private RenderResult(FontTable font) {
      this.font = font;
      this.image = null;
    }

    private RenderResult(LineBytes image) {
      this.image = image;
      this.font = null;
    }
  }

  /**
   * Supplied by the caller to create the bitmap for appended rendering; it is called with height
   * before width.
   */
  protected interface ImageFactory {
    LineBytes createImage(int height, int width, long maxSize, String session, boolean rowOrOrder, int bitsPerPixel, boolean bFlag);

  }
}
