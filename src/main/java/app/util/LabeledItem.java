/*
 * Numbered, labeled entry holding a list of items and display attributes. Each instance takes the
 * next value of a shared static counter as its serial, starting at 0. format() turns the number
 * and label into text through message 1325.
 */
package app.util;

import java.util.Vector;

import ji.res.Messages;

/**
 * Numbered, labeled entry with a list of items.
 */
public class LabeledItem {
	public int number;
	public Vector items;
	public long serial;
	private java.lang.String label;
	public int level;
	public double weight;
	public boolean enabled;
	public int priority;

	private static long nextSerial = 0;
		
	public LabeledItem(int number_, Vector items_, String label_, int level_, double weight_) {
		number = 0;
		serial = -1L;
		label = null;
		level = -1;
		weight = 0.0D;
		enabled = false;
		priority = -1;
		number = number_;
		items = items_;
		label = label_;
		level = level_;
		weight = weight_;
		// Post-increment: the first item gets serial 0, the next 1, and so on for the life of the
		// class.
		serial = nextSerial++;
	}

	public final String format(java.lang.String extent_) {
		return Messages.formatMessage(1325, extent_, new Object[] {
				"" + number, label
			});
	}
}
