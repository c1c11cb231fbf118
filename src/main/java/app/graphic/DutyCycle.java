package app.graphic;

public class DutyCycle
{
	private boolean enabled;
	private boolean started = true;
	private double[] levels = {0.3d, 0.7d};
	private int[] durations = {5, 5};
	private int phase;
	private double currentLevel;
	private int currentLength;
	private double nextLevel;
	private int nextLength;

	public DutyCycle(boolean enable, boolean start, double[] levels, int[] durations)
	{
		this.enabled = enable;
		this.started = start;
		this.levels = levels;
		this.durations = durations;
	}

	/**
	 * Sets the phase offset within the two-part cycle and which part is current.
	 */
	public final void advance(int step)
	{
		if (!enabled)
			return;
		// The sum of the durations must be nonzero. With {5,5}, step 17 gives 7, which is past the
		// first part, so phase becomes 2 and the second part is current. Step 5 stays in the first
		// part.
		phase = step % (durations[0] + durations[1]);
		currentLevel = levels[0];
		currentLength = durations[0];
		nextLevel = levels[1];
		nextLength = durations[1];
		if (phase > durations[0])
		{
			phase -= durations[0];
			if (phase < 0)
				phase = -phase;
			currentLevel = levels[1];
			currentLength = durations[1];
			nextLevel = levels[0];
			nextLength = durations[0];
		}
	}

	/**
	 * Returns the level at position i; before the phase offset the current level applies,
	 * after it the cycle alternates between the next and the current level.
	 */
	public double levelAt(int i)
	{
		double level = levels[0];
		if (!enabled)
			return level;
		level = currentLevel;
		if (i >= phase)
		{
			// advance must run first, or both lengths are zero. With phase 3 and lengths 5+5, i=5
			// gives 2 (next level) and i=10 gives 7 (current level).
			int ph = (i - phase) % (currentLength + nextLength);
			level = currentLevel;
			if (ph >= nextLength)
				level = currentLevel;
			else
				level = nextLevel;
		}
		return level;
	}
}
