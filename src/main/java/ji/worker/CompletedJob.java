package ji.worker;

import java.net.URL;

/**
 * A completed job is one that has been produced in the output format, and is
 * ready to be downloaded at the resultUrl.
 */
public class CompletedJob extends PagedJob implements Job {

	/**
	 * A null URL appears as "null" in describe().
	 */
	private final URL resultUrl;

	/**
	 * Construct a new CompletedJob.
	 * 
	 * @param name
	 *            the job name
	 * @param id
	 *            the unique id of the job
	 * @param pagesCompleted
	 *            the number of pages completed while processing this job.
	 * @param totalPages
	 *            the total number of pages to process in this job.
	 * @param resultUrl
	 *            the URL of the converted data.
	 */
	public CompletedJob(String name, long id, int pagesCompleted, int totalPages, URL resultUrl) {
		super(name, id, pagesCompleted, totalPages);
		this.resultUrl = resultUrl;
	}

	@Override
	public String describe() {
		return resultUrl + ", " + super.describe();
	}

	/**
	 * Get the URL of where the converted data may be downloaded.
	 * 
	 * @return the URL.
	 */
	public URL getResultUrl() {
		return resultUrl;
	}

}
