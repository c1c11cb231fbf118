package ji.worker;

/**
 * Job information utilizing a percentage status.
 */
public class PercentageJob extends JobStatus implements Job {
	/**
	 * The percent complete.
	 */
	private final double percentage;

	/**
	 * Construct a new PercentageJob.
	 * 
	 * @param name
	 *            the job name.
	 * @param id
	 *            the unique ID of this job.
	 * @param percentage
	 *            the percentage complete.
	 */
	public PercentageJob(String name, long id, double percentage) {
		super(name, id);
		this.percentage = percentage;
	}

	@Override
	public String describe() {
		String percents = "";
		// A negative percentage is treated as unknown and left out. For example, 42.5 gives
		// "Percent complete: 42.5, " followed by the name.
		if (percentage > -1.0) {
			percents = "Percent complete: " + percentage + ", ";
		}
		return percents + super.describe();
	}

	/**
	 * Get the amount of work completed in terms of percentage.
	 * 
	 * @return the percentage.
	 */
	public double getPercentage() {
		return this.percentage;
	}
}
