package ji.worker;

/**
 * The Job interface exposes methods for determining the unique ID of a job and
 * to obtain a human-readable description of the job's status.
 */
public interface Job {

	/**
	 * Get the unique ID of this job.
	 * 
	 * @return the unique ID.
	 */
	long getId();

	/**
	 * Get a human-readable description of this job's status.
	 * 
	 * @return the job status in human readable form.
	 */
	String describe();
}
