/*
 * Holds offset, length and flags integers, all zero by default.
 */
package app.filter;

class Segment2 {
	int offset = 0;
	int length = 0;
	int flags = 0;
}
