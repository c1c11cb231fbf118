package app.image;

/**
 * An open-addressed set configured for counting colors. This set has a
 * maximum capacity which cannot be exceeded. Members may not be removed or
 * edited.
 */
public class ColorCounter {

	/**
	 * Zero marks an empty slot, so the color 0 is tracked by hasZero and never stored.
	 */
	private final int[] slots;
	private int count;
	private boolean hasZero;

	private final int maxColors;
	private final int mask;

	/**
	 * Creates a color counter configured to accept colors until we have counted
	 * at least {@code maxColors} different ones. The current size of the counter
	 * can be retrieved at any time by calling {@link #size()}.
	 * 
	 * @param maxColors Cannot be less than 2.
	 * 
	 * @throws IllegalArgumentException If {@code maxColors < 2}
	 * @throws IllegalArgumentException If {@code maxColors * 2} overflows
	 */
	public ColorCounter( final int maxColors ) {
		if( maxColors < 2 )
			throw new IllegalArgumentException( "Cannot count fewer than 2 colors." );

		final int slotCount = maxColors * 2; // Don't allow slots to fill more than halfway.
		// maxColors of 2^30 or more doubles past Integer.MAX_VALUE into a negative size.
		if( slotCount < 0 )
			throw new IllegalArgumentException( "Cannot count more than 2^31 colors." );

		this.slots = new int[ slotCount ];
		this.maxColors = maxColors;
		this.mask = slotCount - 1;
	}

	/**
	 * Adds all the specified colors into the color counter.
	 * 
	 * @param colors Cannot be {@code null}.
	 * @return True unless the maximum number of colors has been reached.
	 */
	public boolean addAll( final int[] colors ) {
		// Stops at the first false, so the remaining colors are not examined.
		if( count >= maxColors )
			return false;

		for( final int color : colors )
			if( !add( color ) ) return false;

		return true;
	}

	/**
	 * Adds a color to the color counter. Colors already counted are not
	 * counted again.
	 * 
	 * @param color The color to add.
	 * @return True unless the maximum number of colors has been reached.
	 */
	public boolean add( final int color ) {
		if( count >= maxColors )
			return false;

		if( color == 0 ) {

			if( hasZero )
				return true;

			hasZero = true;

			// The color that reaches maxColors is still counted but answers false. Every later add
			// also answers false.
			if( ++count >= maxColors )
				return false;

			return true;
		}

		for( int index = color & mask;; index = index >= maxColors - 1 ? 0 : index + 1 ) {

			// We have found our color - no need to re-add it.
			if( slots[ index ] == color )
				return true;

			// Empty slot - the color wasn't already present so add it.
			else if( slots[ index ] == 0 ) {

				slots[ index ] = color;

				if( ++count >= maxColors )
					return false;

				return true;
			}
		}
	}

	/**
	 * The number of unique colors we have counted so far.
	 */
	public int size() {
		return count;
	}

	/**
	 * Gets any color which has been previously counted by this color counter.
	 * 
	 * @return A previously-counted color.
	 * 
	 * @throws IllegalStateException If no colors have been counted.
	 */
	public int firstColor() {

		// Zero is checked first because it lives outside the slots.
		if( hasZero )
			return 0;

		if( count >= 1 )
			for( final int color : slots )
				if( color != 0 ) return color;

		throw new IllegalStateException( "No colors have been counted." );
	}

	/**
	 * Returns a copy of the set's contents as an array.
	 */
	public int[] toArray() {

		if( count == 0 )
			return new int[ 0 ];

		if( count == 1 && hasZero )
			return new int[] { 0 };

		final int[] colors = new int[ count ];

		// Index 0 is reserved for zero. Zero with slots holding 5 and 9 gives {0, 5, 9}, with the
		// others in slot order.
		int k = hasZero ? 1 : 0;
		for( final int color : slots )
			if( color != 0 ) colors[ k++ ] = color;

		assert k == count;

		return colors;
	}

}
