package ji.conversation.control;

import java.util.EventObject;

/**
 * A change to a correspondence: its source and the type of change (1 load, 2 refresh and saved,
 * 5 responses updated, 8 refreshed, 9 save).
 */
public class CorrespondenceEvent extends EventObject {

	private final int type;

	public CorrespondenceEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
