package ji.toolkit;

import java.util.Arrays;
import java.util.Map;

import app.document.Document2;
import app.document.DocumentView;
import app.document.NativePrintTask;
import app.image.PrintTarget;
import app.image.PrintTask;

/**
 * A viewer without a window for server jobs: a document opened in a Document2 and printed by the
 * viewer's own print task, with the job's print target (a PDF or print service job) as the printer
 * engine. Print options: annotate=false prints without annotations.
 */
public class ViewerToolkit
{
	private final Document2 document;
	private final PrintManager printManager = new PrintManager();
	private Map<String, String> printOptions;

	public ViewerToolkit(Document2 document)
	{
		this.document = document;
	}

	public void setPrintOptions(Map<String, String> options)
	{
		printOptions = options;
	}

	public PrintManager getPrintManager()
	{
		return printManager;
	}

	/**
	 * Prints the toolkit's document.
	 */
	public class PrintManager
	{
		/**
		 * Prints the selected pages (all when none is selected) into the target, on the calling
		 * thread. The viewer's print task prints pages in document order, so reversed has no effect.
		 */
		public void print(boolean collated, boolean[] pages, boolean reversed, PrintTarget target)
		{
			DocumentView view = document.getDocumentView();
			boolean annotate = printOptions == null || !"false".equals(printOptions.get("annotate"));
			document.setPrintAnnotations(annotate); // the print task reads the document's printAnnotations
			if (pages == null || pages.length == 0) {
				pages = new boolean[document.getNumPages()];
				Arrays.fill(pages, true);
			}
			new NativePrintTask(view, view.imageOptions, null, collated, false, pages.length, pages, false, annotate, 1,
					(PrintTask) target).run();
		}
	}
}
