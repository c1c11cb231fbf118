/*
 * Declares a condition applied to a conversation under a prefix, with its operator names listed as
 * constants.
 */
package app.conversation;

import java.util.List;

public interface Condition {

	String[] OPERATORS={"contains","notcontains","equal","notequal","minLength","maxLength","required","or","xor"};


	public void apply(Conversation conversation, String prefix);

	public boolean isRequired();

	public boolean isNegated();

	public List getArguments();

	public Editor getEditor();
}
