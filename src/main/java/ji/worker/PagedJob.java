package ji.worker;

/**
 * Job information utilizing pages completed and total pages to complete.
 * 
 */
public abstract class PagedJob extends JobStatus {

	/**
	 * Number of pages completed.
	 */
	private final int pagesCompleted;
	/**
	 * Total pages to convert.
	 */
	private final int totalPages;

	/**
	 * Construct a new PagedJob.
	 * 
	 * @param name
	 *            the name of the job.
	 * @param id
	 *            the unique ID of this job.
	 * @param pagesCompleted
	 *            the number of pages completed.
	 * @param totalPages
	 *            the total number of pages in the job.
	 */
	public PagedJob(String name, long id, int pagesCompleted, int totalPages) {
		super(name, id);
		this.pagesCompleted = pagesCompleted;
		this.totalPages = totalPages;
	}

	@Override
	public String describe() {
		String pagedNumbers = "";
		// Counts below zero are treated as unknown and left out. For example, (3, -1) gives
		// "Number pages completed: 3, " followed by the name.
		if (pagesCompleted > -1) {
			pagedNumbers = "Number pages completed: " + pagesCompleted + ", ";
		}
		if (totalPages > -1) {
			pagedNumbers += "Total pages required: " + totalPages + ", ";
		}

		return pagedNumbers + super.describe();
	}
}
