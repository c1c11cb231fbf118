package app.document;

import app.util.PrintJob;
import app.image.ImageViewer;
import app.image.PrintTask;
import ui.awt.ThreadUtil;

import valritor.logging.jiLogManager;

/**
 * Attempts to print using the print dialog box provided by the platform.
 */
public class NativePrintTask implements Runnable {

  //pointer to document being threaded
  private final DocumentView document;
  private final boolean collate;
  private final PrintJob printable;
  private final int pageLimit;
  private final boolean[] selectedPages;
  private final boolean preview;
  private final boolean withAnnotations;
  private final int threadCount;
  private final ImageViewer imageTarget;

  /**
   * task keeps the argument and activeRenderer the engine in use; comparing them tells a
   * caller-supplied renderer from a new one.
   */
  private final PrintTask task;
  private final PrintTask activeRenderer;
  /**
   * Creates new thread to handle print request.
   *
   * @param parent       pointer to owning document
   * @param imageTarget  connected image view
   * @param p            reference to printable object
   * @param collate      true if in print collate mode
   * @param autoWrapping unused
   * @param pageLimit    maximum page to print
   * @param selectedPages layout filter
   * @param preview      true if to display in print preview
   * @param annotate     true if to print annotations
   * @param threadCount  number of threads available
   * @param renderer     the printer engine preferred, or null for a new one
   */
  public NativePrintTask(
      final DocumentView parent,
      final ImageViewer imageTarget,
      final PrintJob p,
      final boolean collate,
      final boolean autoWrapping,
      final int pageLimit,
      final boolean[] selectedPages,
      final boolean preview,
      final boolean annotate,
      final int threadCount,
      final PrintTask renderer) {

    this.imageTarget = imageTarget;
    this.printable = p;
    this.document = parent;
    this.collate = collate;
    this.pageLimit = pageLimit;
    this.selectedPages = selectedPages;
    this.preview = preview;
    this.withAnnotations = annotate;
    this.threadCount = threadCount;
    this.task = renderer;

    if (renderer == null) {
      this.activeRenderer = new PrintTask();
    } else {
      this.activeRenderer = renderer;
    }

  }

  /**
   * Process print request.
   */
  @Override
  public void run() {

    try {

      String title = null;

      // The title follows the same page-count rule as PrintRunner.
      if (collate && document.isLoaded()) {
        title = document.getTitleWithCount(document.getPageNumber(true));
      } else if (pageLimit > 1) {
        title = document.getTitleWithCount(pageLimit);
      } else {
        title = document.getTitleWithCount(0);
      }

      activeRenderer.configure(imageTarget,
                         document.overlayImage,
                         document.pageData,
                         document.imageView,
                           document.thumbView,
                           document,
                           collate,
                           false,
                           pageLimit,
                           selectedPages,
                           preview,
                           withAnnotations,
                           document.settings,
                           document,
                           document.logName,
                           document.settings.getIntSetting(ViewerSettings.
          filenetSystem),
          title);

      // A caller-supplied renderer runs with no confirmation; only a newly created one asks
      // confirmPrint first.
      if (activeRenderer == task) {
        // run on the calling thread
        activeRenderer.run();
      } else if (activeRenderer.confirmPrint()) {
        // native dialog thread
        if (document.overlayImage != null) {
          document.loadPrintDocument(document);
        }

        document.contentPanel = ThreadUtil.createThread(document.logName,
            activeRenderer);
      } else {
        if (jiLogManager.isTrace(jiLogManager.TRACE_PRINT)) {
          jiLogManager.logText(document.logName,
                               "User cancelled native print dialog (Java 2)");
        }

        // A declined dialog still ends the print, reported as failed with a count of 1.
        document.endPrint(1, false);
      }
    } catch (final Exception e) {
      // Exceptions are printed and end the print as failed; imageRunner is cleared in every case.
      e.printStackTrace();
      document.endPrint(1, false);
    } finally {
      document.imageRunner = null;
    }
  }

}
