package app.filter;

import ji.res.Messages;

/**
 * Texts of the format filters by numeric id (descriptions, product and annotation type names).
 * The filters' own catalogue does not ship with the viewer, so a text is looked up the way
 * Messages does without a catalogue: the id stands for the text.
 */
public final class FilterText {

	private FilterText() {
	}

	public static String getText(int id, String parentId) {
		return Messages.getMessageFrom(id, parentId, null);
	}
}
