/*
 * Holds a position, size, depth and optional segment array. copy() builds new Segment2 objects, so
 * edits to the copy's segments leave the original untouched, and a null array stays null.
 */
package app.filter;

class ParseState {
	int position = 0;
	int size = 0;
	int depth = 0;
	Segment2[] segments = null;

	public ParseState copy() {
		ParseState clone = new ParseState();

		clone.position = position;
		clone.size = size;
		clone.depth = depth;

		if (segments != null) {
			clone.segments = new Segment2[segments.length];
			for (int i = 0; i < segments.length; i++) {
				clone.segments[i] = new Segment2();
				clone.segments[i].offset = segments[i].offset;
				clone.segments[i].length = segments[i].length;
				clone.segments[i].flags = segments[i].flags;
			}
		}

		return clone;
	}
}
