/*
 * Exception that carries a ViewoneMessage and answers every message query from it. Each accessor
 * delegates to the wrapped message when one is set. When none is set (only the String-and-cause
 * constructor leaves it unset), the accessors fall back to the Throwable's own message, -1 for the
 * constant, or null for the arguments. The factories and the int-constant constructor build a
 * ResourceMessage first, so the Throwable message always comes from that message's
 * getLogMessage().
 */
package app.util;

/**
 * Exception associated with a message constant that is used for error 
 * reporting
 */
public class CodedException extends Exception implements ViewoneMessage {

	private final static String defaultTag = null;

	private ViewoneMessage wrapped;

	public static final CodedException ofCode(
			final int code_, final int arg_, final String tag_) {
		// Wraps the single int argument in a one-element array and passes the null default tag.
		return new CodedException(new ResourceMessage(defaultTag, code_, new int[] {arg_}, tag_));
	}

	public static final CodedException ofMessage(
			final int code_, final String message_, final String tag_) {
		// A null message gives a null argument array rather than an array holding one null.
		return new CodedException(new ResourceMessage(code_, message_ == null ? null : new String[] {message_}, tag_));
	}

	public CodedException(ViewoneMessage vmsg) {
		super(vmsg.getLogMessage());
		wrapped = vmsg;
	}

	public CodedException(ViewoneMessage vmsg_, final Throwable cause_) {
		// Chaining to the String constructor sets the message and cause first; the wrapped message
		// can only be stored after that call returns.
		this(vmsg_.getLogMessage(), cause_);
		wrapped = vmsg_;
	}

	public CodedException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CodedException(
			final int constant_, final String[] msgArgs_) {
		this(new ResourceMessage(constant_, msgArgs_));
	}
	
	public ViewoneMessage getWrapped() {
		return wrapped;
	}

	@Override
	public String getMessageWithParentId(final String parentId) {

		if (wrapped == null) {
			return getMessage();
		}
		return wrapped.getMessageWithParentId(parentId);
	}

	@Override
	public String getMessageWithLanguage(String lang_) {

		if (wrapped == null) {
			return getMessage();
		}
		return wrapped.getMessageWithLanguage(lang_);
	}


	@Override
	public int getMessageConstant() {
		if (wrapped == null) {
			return -1;
		}
		return wrapped.getMessageConstant();
	}

	@Override
	public String[] getMessageArgs() {
		if (wrapped == null) {
			return null;
		}
		return wrapped.getMessageArgs();
	}

	@Override
	public String getLogMessage() {
		if (wrapped == null) {
			return getMessage();
		}
		return wrapped.getLogMessage();
	}

	@Override
	public String toString() {
		if (wrapped == null) {
			return super.toString();
		}
		return wrapped.getLogMessage();
	}

}
