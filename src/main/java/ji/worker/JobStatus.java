package ji.worker;

/**
 * An abstract class for providing job status information to the user.
 * 
 */
public abstract class JobStatus implements Job {

	/**
	 * The job name, returned by describe().
	 */
	private final String name;
	/**
	 * The numeric job ID.
	 */
	private final long id;

	/**
	 * Construct a new JobStatus.
	 * 
	 * @param name
	 *            the job name.
	 * @param id
	 *            the numeric job ID.
	 */
	public JobStatus(String name, long id) {
		// Subclasses prefix their own details to this name in describe().
		this.name = name;
		this.id = id;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public String describe() {
		// This is the end of the describe() chain in every subclass.
		return this.name;
	}

	/**
	 * Get the job name.
	 * 
	 * @return the job name.
	 */
	public String getName() {
		return this.name;
	}
}
