/*
 * Runs one print job from start to end. The constructor stores the print options, run() hands them
 * to printDocument, and printDocument drives everything through fields of the shared DocumentView.
 * It fires a start event, prepares imageOptions and both views, may start a layout2 job, then
 * walks the pages in range, collate or current-page mode. For each page it first calls
 * printPageWithLabel, which prints a labelled overlay page, and then prints the page itself
 * through imageOptions.printPage. Its finally block restores the views, drops imageOptions, closes
 * the document, calls endPrint with a success flag, shows a result message and fires the end
 * event.
 */
package app.document;

import app.image.ImageResult;
import ji.annotate.api.Annotation;
import app.annotate.AnnotationList;
import app.util.LayoutUtil;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import app.util.PrintJob;
import ui.awt.AnnotationGroup;
import ji.v1event.ViewEvent;
import app.graphic.Dialogs;

import valritor.logging.jiLogManager;

/**
 * Runnable which runs the print process.
 */
public class PrintRunner implements Runnable {

  // pointer to document being threaded
  private final DocumentView document;
  /**
   * Each option is stored once and passed unchanged to printDocument by run(): copies becomes
   * start, pageLimit becomes pageSkip, preview becomes overlay, withAnnotations becomes compact
   * and threadCount becomes renderThreads.
   */
  private final boolean collate;
  private final int copies;
  private final PrintJob printable;
  private final int pageLimit;
  private final boolean[] selectedPages;
  private final boolean preview;
  private final boolean withAnnotations;
  private final int threadCount;

  /**
   * Only stores the arguments and checks none of them. parent must not be null, because
   * printDocument calls document.lookupText before it tests document for null.
   */
  public PrintRunner(final DocumentView parent,
                     final PrintJob p,
                     final int copies,
                     final boolean collate,
                     final boolean autoWrapping,
                     final int pageLimit,
                     final boolean[] selectedPages,
                     final boolean preview,
                     final boolean annotate,
                     final int threadCount) {
    this.printable = p;
    this.copies = copies;
    document = parent;
    this.collate = collate;
    this.pageLimit = pageLimit;
    this.selectedPages = selectedPages;
    this.preview = preview;
    this.withAnnotations = annotate;
    this.threadCount = threadCount;

  }

  /**
   * Runs the print job with the settings given at construction.
   */
  @Override
  public void run() {
    // mono is always false here, so the reverse-order branches of printDocument run only when it
    // is called directly.
    printDocument(printable,
                  copies,
                  collate,
                  false,
                  pageLimit,
                  selectedPages,
                  preview,
                  withAnnotations,
                  threadCount);
  }

  /**
   * Manage orchestration of printing. Controls the print job using the render.
   *
   * @param p             reference to print job
   * @param start         copy count
   * @param collate       collate option
   * @param mono          true to print the pages in reverse order
   * @param pageSkip      page count of the print range
   * @param pageList      page selection flags
   * @param overlay       true when previewing
   * @param compact       annotation print option
   * @param renderThreads number of print passes
   */
  public void printDocument(final PrintJob p,
                            final int start,
                            final boolean collate,
                            final boolean mono,
                            final int pageSkip,
                            final boolean[] pageList,
                            final boolean overlay,
                            final boolean compact,
                            final int renderThreads) {

    // Read before any work so the trace at the end can report the total time, cleanup included.
    final long startTime = System.currentTimeMillis();

    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
      jiLogManager.logText(document.logName, "Printing 1.1 or PA");
    }

    document.lookupText(57, "printstarted", false);
    // access turns false only when the main block throws; together with printStopped it decides
    // whether endPrint reports success.
    boolean access = true;
    // jobMode is not changed in this method, so it stays 0 and every jobMode == 0 test in the page
    // loop holds.
    int jobMode = 0;
    // Starts as true, so the page branches still run when jobReady is false and startJob is never
    // called. It turns false only if startJob returns false, and then no page branch runs at all.
    boolean started = true;
    // Stays -1 until a branch reads getPageNumber(true). The annotation summaries read it again
    // before they use it.
    int pageCount = -1;
    // Number of passes of the outer page loop. In the finally block the same variable is reused as
    // the page count passed to endPrint.
    int pages = renderThreads;
    // Passed to startJob. It is set from the print mode below and can be forced back to false by
    // the threading override.
    boolean reset = false;
    // Read once from settings, so trace lines for the whole job follow the setting as it was at
    // the start.
    boolean traceOverride = false;

    if (document != null && document.settings != null) {
      traceOverride = document.settings.isTraceEnabled();
    }

    // set printing mode
    if (!document.settings.isSingleThread()) {
      // Outside single-thread mode, renderThreads is replaced. For example, an icon mode of 3
      // gives 3 passes, while an icon mode of 0 or 1 gives 1 pass.
      if (ViewerUtil.getIconMode() > 1) {
        pages = ViewerUtil.getIconMode();
      } else {
        pages = 1;
      }
    }

    try {
      // fire start
      if (overlay) {
        // Event 12 marks the start of a preview and event 13 the start of a real print. The
        // finally block always fires event 11 to mark the end.
        document.fireEvent(new ViewEvent(this,
                                         12,
                                         document.getCurrentPage()));
      } else {
        document.fireEvent(new ViewEvent(this,
                                         13,
                                         document.getCurrentPage()));
      }

      // Every page loop checks printStopped before each page, so the flag must be cleared here or
      // a stop left over from the last job would end this one at once.
      document.printStopped = false;
      // Snapshot of the page shown before printing. It supplies the rotation, URL and source for
      // reloading imageOptions below.
      final ImageResult preprint = document.imageView.getCurrentPage();

      try {
        // Page spacing is set to 1 for the job. It is set back to 7 after the job, but only when
        // the job was neither stopped nor failed.
        document.copies = 1;
        document.imageOptions.resetForNewDocument();
        document.imageView.setPageSpacing(document.copies);
        document.imageView.setCursorHidden(document.hideCursor);
        document.thumbView.setPageSpacing(document.copies);
        document.imageView.setHorizontalLayout(true);
        document.thumbView.setHorizontalLayout(true);

        // Only a real print reloads the source. A preview keeps imageOptions as it is.
        if (!overlay) {
          if (document.lastRotation > 0) {
            document.imageOptions.setRowVisible(document.lastRotation, true);
            document.imageOptions.setMaskVisible(document.hasAnnotations);
            preprint.setRotation(document.lastRotation);
          }

          // The rotated copy becomes the newPage argument to loadSource. The original preprint
          // still supplies the URL and source.
          final ImageResult newPage = preprint.withRotation(true);

          document.imageOptions.loadSource(document.stream,
                                           preprint.pageUrl,
                                           preprint.pageUrl,
                                           preprint.source,
                                           document.items,
                                           document.items,
                                           false,
                                           document.filter,
                                           newPage,
                                           document.attributes,
                                           document.netLoader,
                                           null,
                                           document.source,
                                           document.imageView.isCompact(),
                                           false);

          // Items from the view are copied into imageOptions only when extended fonts are on or
          // annotations are to be printed (compact).
          if (document.settings.isExtendedFonts() || compact) {
            document.imageOptions.setItems(document.imageView.getItems(), -1);
          }
        }

        new AnnotationGroup("docsepproperties1");

        // Loaded before any page prints, because printPageWithLabel does nothing unless
        // overlayImage is non-null.
        if (document.overlayImage != null) {
          document.loadPrintDocument(document);
        }

        // Annotation, border and shadow settings are copied from the view only in threaded print
        // mode, and only for a real print.
        if (ThreadUtil.isPrintThreaded(document.logName) && !overlay) {

          document.imageOptions.applyAnnotation(document.imageView.getAnnotation(),
                                                document.imageView.getState(),
                                                false);
          document.imageOptions.setShowBorder(document.imageView.isWordWrap());
          document.imageOptions.setShowShadow(document.imageView.isScrollable());
        }

        document.imageOptions.setHasDocument(document.jobReady);
        document.imageOptions.setScrollLock(document.p86Tried);
        // reset is true only when neither advanced nor legacy print is active. The threading
        // override below can still clear it.
        reset = !LayoutUtil.isAdvancedPrint() && !LayoutUtil.isLegacyPrint();

        if (PropertyAccess.getBooleanProperty(ViewerSettings.printAcceleratorDisableThreading,
                                              document.logName)) {
          if (traceOverride) {
            jiLogManager.logText(document.logName,
                                 "p86: Threading disabled by override");
          }

          reset = false;
        }

        // A layout2 job is started only when jobReady is set. The title count is chosen in this
        // order: page count for collate on a loaded document, then pageSkip when above 1, else 0.
        // For example, pageSkip 5 without collate gives getTitleWithCount(5).
        if (document.jobReady) {

          if (traceOverride) {
            jiLogManager.logText(document.logName, "p86: StartDoc1...");
          }

          // The two accelerator properties call startDocument and endDocument on layout2 before
          // the job starts, independently of each other.
          if (PropertyAccess.getBooleanProperty(ViewerSettings.printAcceleratorReverseMono,
                                                document.logName)) {
            document.layout2.startDocument();
          }

          if (PropertyAccess.getBooleanProperty(ViewerSettings.printAcceleratorForgetSettings,
                                                document.logName)) {
            document.layout2.endDocument();
          }

          if (jobMode != 0) {
            if (traceOverride) {
              jiLogManager.logText(document.logName, "p86: StartDoc2...");
            }

            started = document.layout2.startJob(document.getTitleWithCount(0),
                                                reset);
            document.jobStarted = true;
          } else if (collate && document.isLoaded()) {
            if (traceOverride) {
              jiLogManager.logText(document.logName, "p86: StartDoc3...");
            }

            started = document.layout2.startJob(document.getTitleWithCount(
                document.getPageNumber(true)),
                                                reset);
            document.jobStarted = true;
          } else if (pageSkip > 1) {
            if (traceOverride) {
              jiLogManager.logText(document.logName, "p86: StartDoc4...");
            }

            started = document.layout2.startJob(document.getTitleWithCount(pageSkip),
                                                reset);
            document.jobStarted = true;
          } else {
            if (traceOverride) {
              jiLogManager.logText(document.logName, "p86: StartDoc5...");
            }

            started = document.layout2.startJob(document.getTitleWithCount(0),
                                                reset);
            document.jobStarted = true;
          }
        }

        if (traceOverride) {
          jiLogManager.logText(document.logName, "p86: StartDoc6...");
        }

        // Stays 0, so every printPage call below gets 0 for this argument. pageStart is set only
        // in current-page mode.
        int pageNoToPrint = 0;
        int pageStart = -1;
        // Clamped so the loop makes at least one pass, even when renderThreads is 0 or negative in
        // single-thread mode.
        pages = Math.max(pages, 1);

        // Repeats the chosen mode up to pages times while the document has more pages. Each break
        // inside the branches leaves this outer loop, or an inner one that is followed by a
        // matching check.
        for (int i = 0; i < pages && document.hasMorePages(); i++) {

          // Range mode is used for a real print with a positive pageSkip. pageList needs at least
          // pageCount entries, or indexing fails and the catch below ends the job as failed.
          if (started && pageSkip > 0 && jobMode == 0 && !overlay) {
            int pageStart2 = 0;

            // Reverse order: a label at index pageCount is printed first, then indices pageCount-1
            // down to 0. For example, with pageCount 3 the labels go to 3, 2, 1, 0 and seekTo gets
            // 3, 2, 1. The index-3 label prints only if pageData has more than 3 entries.
            if (mono) {
              pageCount = document.getPageNumber(true);

              if (traceOverride) {
                jiLogManager.logText(document.logName,
                                     "p86: Print Sep PageA...");
              }

              printPageWithLabel(p,
                                 start,
                                 collate,
                                 pageCount,
                                 document.getPageUrlAt(pageCount),
                                 pageCount);

              if (traceOverride) {
                jiLogManager.logText(document.logName,
                                     "p86: Print Sep PageB...");
              }

              for (int j = pageCount; j > 0 && !document.printStopped && document.
                   hasMorePages(); j--) {
                // Only pages flagged in pageList print. The label index is 0-based (j - 1), while
                // seekTo takes the 1-based j.
                if (pageList[j - 1]) {
                  printPageWithLabel(p,
                                     start,
                                     collate,
                                     j - 1,
                                     document.getPageUrlAt(j - 1),
                                     pageCount);

                  document.imageOptions.clearStyles();

                  document.imageOptions.seekTo(j, 2);

                  if (traceOverride) {
                    jiLogManager.logText(document.logName, "p86: Print PageA...");
                  }

                  if (p != null && document.jobReady) {
                    document.imageOptions.printPage(p,
                        null,
                        start,
                        p.getPageSize(),
                        true,
                        collate,
                        pageNoToPrint,
                        null,
                        compact);
                  }

                  if (traceOverride) {
                    jiLogManager.logText(document.logName, "p86: Print PageB...");
                  }

                  if (document.imageOptions != null) {
                    document.imageOptions.setAnimating(false);
                  }
                }

                // Auto-scroll ends the inner loop here. The checks after the loop then end the
                // outer loop too.
                if (document.imageOptions != null &&
                    document.imageOptions.isAutoScroll()) {
                  break;
                }

              }
            } else {
              // Forward order: indices 0 to pageCount-1, followed by a trailing label at index
              // pageCount once the loop finishes without auto-scroll.
              pageCount = document.getPageNumber(true);

              for (int j = 1; j < pageCount + 1 && !document.printStopped &&
                   document.hasMorePages(); j++) {
                if (pageList[j - 1]) {
                  if (traceOverride) {
                    jiLogManager.logText(document.logName,
                                         "p86: Print Sep PageC...");
                  }

                  printPageWithLabel(p,
                                     start,
                                     collate,
                                     j - 1,
                                     document.getPageUrlAt(j - 1),
                                     pageCount);

                  if (traceOverride) {
                    jiLogManager.logText(document.logName,
                                         "p86: Print Sep PageD...");
                  }

                  document.imageOptions.clearStyles();

                  document.imageOptions.seekTo(j, 2);

                  if (traceOverride) {
                    jiLogManager.logText(document.logName, "p86: Print PageC...");
                  }

                  if (p != null && document.jobReady) {
                    document.imageOptions.printPage(p,
                        null,
                        start,
                        p.getPageSize(),
                        true,
                        collate,
                        pageNoToPrint,
                        null,
                        compact);
                  }

                  if (document.settings.isTraceEnabled()) {
                    jiLogManager.logText(document.logName, "p86: Print PageD...");
                  }

                  if (document.imageOptions != null) {
                    document.imageOptions.setAnimating(false);
                  }

                }

                if (document.imageOptions != null &&
                    document.imageOptions.isAutoScroll()) {
                  break;
                }

              }

              if (document.imageOptions != null &&
                  document.imageOptions.isAutoScroll()) {
                break;
              }

              printPageWithLabel(p,
                                 start,
                                 collate,
                                 pageCount,
                                 document.getPageUrlAt(pageCount),
                                 pageCount);
            }

            if (document.imageOptions != null &&
                document.imageOptions.isAutoScroll()) {
              break;
            }

            // When each page is flushed, the job ends with an annotation summary of the selected
            // pages. For example, if pages 2 and 5 have annotations, this gives one
            // beginAnnotations, writeAnnotation for 2 and for 5, and one endAnnotations. If no
            // page has annotations, none of the three is called.
            if (document.jobReady && document.flushEachPage) {
              document.flushP86();

              boolean firstAnnotation = false;
              final AnnotationList annotate = document.imageView.getAnnotation();

              if (annotate != null) {
                // compact2 is the inverse of word wrap, read once for all pages.
                final boolean compact2 = !document.imageView.isWordWrap();

                pageCount = document.getPageNumber(true);

                for (int k = 0; k < pageCount && document.hasMorePages();
                     k++) {
                  if (pageList[k]) {
                    // pageList is 0-based, but getAnnotations and writeAnnotation take 1-based
                    // page numbers, hence k + 1.
                    final Annotation[] a = annotate.getAnnotations(k + 1,
                        8,
                        true,
                        document.imageView.
                        isAnnotationLocked(),
                        document.imageView.
                        getAnnotationText(),
                        compact2,
                        document.settings.
                        isOptionSet(ViewerSettings.
                                  annotationAllowHideAll));

                    // Authors and contents go into parallel arrays, so authors[m] and contents[m] always come
                    // from the same annotation.
                    final int annotationCount = a.length;
                    final String[] authors = new String[annotationCount];
                    final String[] contents = new String[annotationCount];

                    for (int m = 0; m < annotationCount; m++) {
                      authors[m] = a[m].getAuthor();
                      contents[m] = a[m].getContents();
                    }

                    if (annotationCount > 0) {
                      if (!firstAnnotation) {
                        p.beginAnnotations(document.settings);
                        firstAnnotation = true;
                      }

                      p.writeAnnotation(document.settings,
                                        k + 1,
                                        authors,
                                        contents,
                                        pageCount);
                    }
                  }
                }

                if (firstAnnotation) {
                  p.endAnnotations();
                }
              }
            }

          } else if (started && collate && jobMode == 0 && !overlay) {

            int pageStart2 = 0;

            // Collate mode ignores pageList and prints every page. This branch prints in reverse
            // order: a label at index pageCount first, then indices pageCount-1 down to 0.
            if (mono && document.hasMorePages()) {
              if (traceOverride) {
                jiLogManager.logText(document.logName, "p86: Print Sep PageE...");
              }

              pageCount = document.getPageNumber(true);

              printPageWithLabel(p,
                                 start,
                                 collate,
                                 pageCount,
                                 document.getPageUrlAt(pageCount),
                                 pageCount);

              if (traceOverride) {
                jiLogManager.logText(document.logName, "p86: Print Sep PageF...");
              }

              // Stops early when printStopped is set or no pages remain. Unlike the forward loop,
              // it has no auto-scroll check.
              for (int k = pageCount; k > 0 && !document.printStopped &&
                   document.hasMorePages(); k--) {
                printPageWithLabel(p,
                                   start,
                                   collate,
                                   k - 1,
                                   document.getPageUrlAt(k - 1),
                                   pageCount);

                document.imageOptions.clearStyles();

                document.imageOptions.seekTo(k, 2);

                if (traceOverride) {
                  jiLogManager.logText(document.logName, "p86: Print PageE...");
                }

                if (p != null && document.jobReady) {
                  document.imageOptions.printPage(p,
                      null,
                      start,
                      p.getPageSize(),
                      true,
                      collate,
                      pageNoToPrint,
                      null,
                      compact);
                }

                if (traceOverride) {
                  jiLogManager.logText(document.logName, "p86: Print PageF...");
                }

                if (document.imageOptions != null) {
                  document.imageOptions.setAnimating(false);
                }
              }
            } else if (document.hasMorePages()) {
              // Forward collate: indices 0 to pageCount-1, then a trailing label at index
              // pageCount.
              pageCount = document.getPageNumber(true);

              for (int j = 1; j < pageCount + 1 && !document.printStopped &&
                   document.hasMorePages(); j++) {
                if (traceOverride) {
                  jiLogManager.logText(document.logName,
                                       "p86: Print Sep PageG...");
                }

                printPageWithLabel(p,
                                   start,
                                   collate,
                                   j - 1,
                                   document.getPageUrlAt(j - 1),
                                   pageCount);

                if (traceOverride) {
                  jiLogManager.logText(document.logName,
                                       "p86: Print Sep PageH...");
                }

                document.imageOptions.clearStyles();

                document.imageOptions.seekTo(j, 2);

                if (traceOverride) {
                  jiLogManager.logText(document.logName, "p86: Print PageG...");
                }

                if (p != null && document.jobReady) {
                  document.imageOptions.printPage(p,
                      null,
                      start,
                      p.getPageSize(),
                      true,
                      collate,
                      pageNoToPrint,
                      null,
                      compact);
                }

                if (traceOverride) {
                  jiLogManager.logText(document.logName, "p86: Print PageH...");
                }

                if (document.imageOptions != null) {
                  document.imageOptions.setAnimating(false);
                }

                if (document.imageOptions != null &&
                    document.imageOptions.isAutoScroll()) {
                  break;
                }
              }

              if (document.imageOptions != null &&
                  document.imageOptions.isAutoScroll()) {
                break;
              }

              if (traceOverride) {
                jiLogManager.logText(document.logName, "p86: Print Sep PageI...");
              }

              // Reached only if the loop ended without auto-scroll. The label index pageCount
              // prints only when pageData has more than pageCount entries.
              printPageWithLabel(p,
                                 start,
                                 collate,
                                 pageCount,
                                 document.getPageUrlAt(pageCount),
                                 pageCount);

              if (traceOverride) {
                jiLogManager.logText(document.logName, "p86: Print Sep PageJ...");
              }
            }

            // This summary covers every page, not just the pages flagged in pageList, and it also
            // requires that pages remain.
            if (document.jobReady && document.flushEachPage && document.hasMorePages()) {
              document.flushP86();

              boolean firstAnnotation = false;
              final AnnotationList annotate = document.imageView.getAnnotation();

              if (annotate != null) {
                final boolean compact2 = !document.imageView.isWordWrap();
                // Read once before the loop instead of once for each page, as the range-mode
                // summary does.
                final boolean compact3 = document.settings.isOptionSet(ViewerSettings.
                    annotationAllowHideAll);

                pageCount = document.getPageNumber(true);

                for (int k = 0; k < pageCount && document.hasMorePages();
                     k++) {
                  final Annotation[] a = annotate.getAnnotations(k + 1,
                      8,
                      true,
                      document.imageView.
                      isAnnotationLocked(),
                      document.imageView.
                      getAnnotationText(),
                      compact2,
                      compact3);

                  final int annotationCount = a.length;
                  final String[] authors = new String[annotationCount];
                  final String[] contents = new String[annotationCount];

                  for (int m = 0; m < annotationCount; m++) {
                    authors[m] = a[m].getAuthor();
                    contents[m] = a[m].getContents();
                  }

                  if (annotationCount > 0) {
                    if (!firstAnnotation) {
                      p.beginAnnotations(document.settings);
                      firstAnnotation = true;
                    }

                    p.writeAnnotation(document.settings,
                                      k + 1,
                                      authors,
                                      contents,
                                      pageCount);
                  }
                }

                if (firstAnnotation) {
                  p.endAnnotations();
                }
              }
            }
          } else if (started && document.hasMorePages()) {

            // With no range and no collate only the current page prints. getCurrentPage() is
            // 1-based, hence the - 1 for the label index.
            boolean printIt = true;

            if (printIt) {
              // Auto-scroll ends the outer loop before anything in this pass is printed.
              if (document.imageOptions != null &&
                  document.imageOptions.isAutoScroll()) {
                break;
              }

              if (printIt && document.hasMorePages()) {
                pageCount = document.getPageNumber(true);

                printPageWithLabel(p,
                                   start,
                                   collate,
                                   document.getCurrentPage() - 1,
                                   document.getPageUrlAt(document.
                      getCurrentPage() - 1),
                                   pageCount);

                if (!overlay) {
                  // Only a real print moves imageOptions, to the 1-based current page. For
                  // example, current page 4 gives label index 3 and seekTo(4). In preview,
                  // printPage uses whatever page imageOptions is already on.
                  pageStart = document.getCurrentPage();
                  document.imageOptions.clearStyles();
                  document.imageOptions.seekTo(pageStart, 2);
                }

                if (document.hasMorePages()) {

                  if (traceOverride) {
                    jiLogManager.logText(document.logName,
                                         "p86: Print PageO...");
                  }

                  if (p != null && document.jobReady) {

                    document.imageOptions.printPage(p,
                        null,
                        start,
                        p.getPageSize(),
                        true,
                        collate,
                        pageNoToPrint,
                        null,
                        compact);
                  }

                  if (document.imageOptions != null) {
                    document.imageOptions.setAnimating(false);
                  }

                  if (traceOverride) {
                    jiLogManager.logText(document.logName,
                                         "p86: Print PageP...");
                  }
                }
              }
            }
          }

          // Run after every pass, whichever mode ran, so animation is off again before the next
          // pass or the cleanup.
          if (document.imageOptions != null) {
            document.imageOptions.setAnimating(false);
          }
        }
      } catch (final Exception e) {
        // The job is marked as failed and the error is reported in a dialog. Cleanup still runs,
        // and endPrint then reports failure.
        access = false;
        Dialogs.reportExceptionAt(e, "Print Problem", document, 5, null,
                                  document.logName);
      }

      try {

        // set back required values
        if (!document.printStopped && !document.printFailed) {
          // Spacing 7 comes back only when the job was neither stopped nor failed.
          if (document.imageView != null) {
            document.imageView.setPageSpacing(7);
          }

          if (document.thumbView != null) {
            document.thumbView.setPageSpacing(7);
          }
        }
      } catch (final Exception ee8) {
        jiLogManager.handleException(document.logName, ee8);
      }

      document.showMessage(""); // clear any earlier messages
    } finally {

      // Default page count for endPrint. It is replaced by the marker count when imageOptions
      // still exists.
      pages = 1;

      try {
        if (document.imageOptions != null) {
          pages = document.imageOptions.getMarkerCount();
        }
      } catch (final Exception ee3) {
        jiLogManager.handleException(document.logName, ee3);
      }

      try {
        if (document.imageOptions != null) {

          // flipPage runs for both preview and print, but only a print resets the view, offset and
          // width. imageOptions is then set to null, which the null checks elsewhere rely on.
          document.imageOptions.flipPage();
          if (!overlay) {
            document.imageOptions.resetView();
            document.imageOptions.resetOffset();
            document.imageOptions.fitToWidth();
            document.imageOptions.flush();
          }

          document.imageOptions = null;
        }
      } catch (final Exception ee2) {
        jiLogManager.handleException(document.logName, ee2);
      }

      document.releasePrintImages();

      if (traceOverride) {
        jiLogManager.logText(document.logName, "p86: Print CloseA...");
      }

      document.closeDocument();
      if (traceOverride) {
        jiLogManager.logText(document.logName, "p86: Print CloseB...");
      }

      try {
        if (document.imageView != null) {
          document.imageView.setHorizontalLayout(false);
        }

        if (document.thumbView != null) {
          document.thumbView.setHorizontalLayout(false);
        }
      } catch (final Exception ee7) {
        jiLogManager.handleException(document.logName, ee7);
      }

      // Success needs both no exception and no stop. For example, a stop requested during printing
      // gives false here and the message for 382 below. Otherwise the message for 381 is shown.
      document.endPrint(pages, access && !document.printStopped);

      // set success or failed messages
      if (document.printStopped || !access) {
        document.showMessage(document.localizedMessage(382)
                             + ".");
      } else {
        document.showMessage(document.localizedMessage(381)
                             + ".");
      }

      // NativePrintTask stores the print thread in this field. Clearing it marks that no print is
      // running.
      document.contentPanel = null;
      // printStopped is cleared only after it has been read here, so the next job starts
      // unflushed.
      document.printStopped = false;
      if (document.imageView != null) {
        // Both views are enabled again, whatever the outcome of the job.
        document.imageView.setEnabled(true);
      }

      if (document.thumbView != null) {
        document.thumbView.setEnabled(true);
      }

      // fire end
      document.fireEvent(new ViewEvent(this,
                                       11,
                                       document.getCurrentPage()));
    }

    // Logged only after the finally block completes, so the time includes the cleanup.
    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
      jiLogManager.logText(document.logName,
                           "Print took " +
                           (System.currentTimeMillis() - startTime) + "ms");
    }
  }

  /**
   * Print page with text label.
   *
   * @param p          reference to print job
   * @param pages      copy count
   * @param collate    collate option
   * @param pageNo     document page no
   * @param label      text to display against printed page
   * @param totalPages total page count
   */
  private final void printPageWithLabel(final PrintJob p,
                                        final int pages,
                                        final boolean collate,
                                        int pageNo,
                                        final String label,
                                        final int totalPages) {

    // Prints the overlay page at pageNo with label as its file name. Nothing is printed unless
    // overlayImage is set. A page counts as present when its pageData entry is non-null and its
    // text does not end with "-". Otherwise page 0 can stand in once, guarded by loading2.
    boolean hasPage = false;

    try {
      // Keeps the requested index so the printed page number stays correct after a fallback. For
      // example, if index 4 is missing and page 0 stands in, seekTo gets 1 but pageNumber is set
      // to 5.
      final int currentPage = pageNo;

      if (document.overlayImage != null) {

        if (pageNo < document.pageData.length &&
            document.pageData[pageNo] != null &&
            !document.pageData[pageNo].toString().endsWith("-")) {
          hasPage = true;
        }

        // The fallback is tried only while loading2 is false. loading2 is set here and again
        // before printing, and this class never clears it.
        if (!hasPage && !document.loading2) {
          document.loading2 = true;

          // The fallback needs pageNo between 1 and totalPages-1. The trailing label call with
          // pageNo equal to totalPages never falls back.
          if (pageNo > 0 && document.pageData != null &&
              pageNo < totalPages &&
              document.pageData[0] != null &&
              !document.pageData[0].toString().endsWith("-")) {
            // fall back to the first page
            hasPage = true;
            pageNo = 0;
          }
        }

        if (pageNo < document.pageData.length &&
            hasPage &&
            document.hasMorePages()) {
          document.loading2 = true;

          document.overlayImage.clearStyles();
          // seekTo takes 1-based page numbers, hence pageNo + 1.
          document.overlayImage.seekTo(pageNo + 1, 2);
          document.overlayImage.setFileName(label);
          document.overlayImage.getCurrentPage().pageNumber = currentPage + 1;

          if (p != null && document.jobReady) {
            document.overlayImage.printPage(p,
                                            null,
                                            pages,
                                            p.getPageSize(),
                                            true,
                                            collate,
                                            0,
                                            null,
                                            false);
            // Flushed after each label page, so the page is output before the matching
            // imageOptions page prints.
            document.flushP86();
          }
        }
      }
    } catch (final Exception e) {
      // Errors are printed and swallowed, so a failing label does not stop the page loop in the
      // caller.
      e.printStackTrace();
    }
  }
}
