package ji.worker;

/**
 * A failed job is one whose status was reported as an error.
 */
public class FailedJob extends JobStatus implements Job {

	/**
	 * Construct a new FailedJob.
	 * 
	 * @param name
	 *            the job name.
	 * @param id
	 *            the numeric ID of this job.
	 */
	public FailedJob(String name, long id) {
		// No extra state, so describe() returns only the name.
		super(name, id);
	}
}
